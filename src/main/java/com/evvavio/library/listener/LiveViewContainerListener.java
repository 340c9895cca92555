package com.evvavio.library.listener;

/**
 * What a live-view page tells its screen about the cameras it shows through a relay (traversal).
 */
public interface LiveViewContainerListener {
	/** Shows (true) or hides the button that resumes the relay cameras. */
	void pauseBtnShow(boolean show);

	/** true: relay cameras are streaming, (re)start the relay-disconnect timer; false: stop it. */
	void startRelayDisconnectTimer(boolean start);
}
