// Stand-in for the library's native (JNI) UDP NAT traversal, which is not in the tree: it reaches
// a DVR behind a NAT through its "[U]"/"[F]" traversal address. There is no traversal service
// here, so a session never connects and the live view falls back to TCP.
package com.evvavio.library.socket;

public class NATTraversalIF {

	/** Returns -1: no session opens. */
	public static int UDPTraversal(String traversalIp, int port) {
		return -1;
	}

	/** Returns 0, not connected (1 would be connected). */
	public static int IsConnected() {
		return 0;
	}

	/** Returns 0; a running session would answer 72. */
	public static int SetContinueTransferFlag() {
		return 0;
	}

	public static void CloseUDPTraversal() {
	}
}
