package com.evvavio.library.playback;

import com.evvavio.library.R;

/**
 * Playback of a session the DVR answered with "NEWsession:". Such a session may be dropped by
 * the DVR ("could not add"), so the screen then opens a new one for the same period, and
 * StartPlaybackThread retries it while the DVR keeps refusing.
 */
public class LibraryPlaybackActivityForServerPush extends LibraryPlaybackActivity {

	@Override
	boolean isToRenewSession(int what) {
		return what == R.string.library_addDvrFailed;
	}

	/** Ends the frames of this session before the screen is replaced. */
	public void stopSession() {
		_playbackView.stop();
	}
}
