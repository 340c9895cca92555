package com.evvavio.library.common;

import com.evvavio.library.structure.VigilDvr;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The DVR's live stream on its live port. The client sends one line,
 * "LIVE camera:N,stream:main|sub|rapid,user:U,password:P" (values URL-encoded). The DVR answers
 * "NOST" (refused) or repeats: "SYNC", a 40-byte group header (group size at 0, time at 12, a
 * 396-byte trailer after the frame when byte 32 is not 0), and per frame a 40-byte frame header
 * (payload size at 0, codec tag at 16, e.g. "264K" for an H.264 key frame) and the payload.
 * Numbers are little-endian; the time is a double, seconds since 1970. Playback's raw frames use
 * the same frame header.
 */
public class SimpleSocket {

	/** Held by whoever uses the one shared decoder (FfmpegIF): live, playback and thumbnails. */
	public static final Object lock = new Object();

	/** Set while the live stream goes through the DVR's relay (traversal) address. */
	public static boolean _isTraversal = false;

	public static byte[] getRequestBuffer(String cameraNum, boolean isSubStream, boolean isRapid) {
		String stream = isSubStream ? "sub" : isRapid ? "rapid" : "main";
		return ("camera:" + cameraNum + ",stream:" + stream).getBytes();
	}

	/** Sends the live request with the DVR's account; false when it could not be sent. */
	public static boolean traversalVideo(InputStream in, DataOutputStream out, VigilDvr dvr, byte[] request, boolean isVideo) {
		try {
			String account = ",user:" + URLEncoder.encode(String.valueOf(dvr.getUserName()), "UTF-8")
					+ ",password:" + URLEncoder.encode(String.valueOf(dvr.getPassword()), "UTF-8");
			out.write(("LIVE " + new String(request) + account + "\r\n").getBytes("UTF-8"));
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The UDP path carries nothing: NATTraversalIF never opens a session here. */
	public static boolean udpTraversal(byte[] request) {
		return false;
	}

	/** Exactly length bytes from the DVR, or null when the stream ends first or there is no stream. */
	public static byte[] receiveDataFromDvr(InputStream in, DataOutputStream out, int length, boolean isVideo) {
		if (in == null || length < 0)
			return null;
		byte[] buffer = new byte[length];
		try {
			for (int n = 0, k; n < length; n += k) {
				k = in.read(buffer, n, length - n);
				if (k <= 0)
					return null;
			}
		} catch (IOException e) {
			return null;
		}
		return buffer;
	}

	/** Whether buffer starts with the ASCII text s. */
	public static boolean compareCharString(byte[] buffer, String s) {
		return compareFrameType(buffer, s, 0);
	}

	/** Whether buffer holds the ASCII text type at offset. */
	public static boolean compareFrameType(byte[] buffer, String type, int offset) {
		if (buffer == null || buffer.length < offset + type.length())
			return false;
		for (int i = 0; i < type.length(); i++) {
			if (buffer[offset + i] != type.charAt(i))
				return false;
		}
		return true;
	}

	public static boolean isJPEG(byte[] buffer, int offset) {
		return compareFrameType(buffer, "JPEG", offset);
	}

	/** The little-endian int at offset. */
	public static int getImageValue(byte[] buffer, int offset) {
		return ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(offset);
	}

	/** The payload size a 40-byte frame header gives. */
	public static int getImageSize(byte[] header) {
		return getImageValue(header, 0);
	}

	/** The little-endian double at offset. */
	public static double byteToDouble(byte[] buffer, int offset) {
		return ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getDouble(offset);
	}

	/** "yyyy-MM-dd HH:mm:ss" of a time in seconds since 1970. */
	public static String getTimeStamp(double seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date((long) (seconds * 1000)));
	}

	/** The height to show for a decoded size: H.264 codes whole 16-line blocks, so 1080 lines arrive as 1088. */
	public static int getRealHeight(int width, int height) {
		return height == 1088 ? 1080 : height;
	}
}
