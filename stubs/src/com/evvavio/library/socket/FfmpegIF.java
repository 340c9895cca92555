// Stand-in for the library's native (JNI) video decoder, which is not in the tree: it decodes the
// DVR's frames into an RGB565 buffer. This one decodes H.264 with jcodec (the stand-in DVR's codec);
// for H.265 and MPEG-4 it yields no picture.
package com.evvavio.library.socket;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.nio.ByteBuffer;

public class FfmpegIF {
	private static H264Decoder _decoder;
	private static int _type;
	private static byte[][] _planes;
	private static int _planeWidth, _planeHeight;

	/** Returns 0: ready for the codec type (264 H.264, 265 H.265, 4 MPEG-4). */
	public static synchronized int DecodeInit(int width, int height, int type) {
		_decoder = new H264Decoder();
		_type = type;
		_planes = null;
		return 0;
	}

	/** Returns 1, the value that tells the callers the decoder needs DecodeInit again. */
	public static synchronized int DecodeRelease() {
		_decoder = null;
		_planes = null;
		return 1;
	}

	/**
	 * Decodes one frame into out, RGB565 (little-endian), width pixels a row, at most height rows.
	 * Returns "width,height" of the decoded picture, or "" for none.
	 */
	public static synchronized String Decoding(byte[] data, int length, byte[] out, int width, int height) {
		if (_decoder == null || _type != 264)
			return "";
		try {
			ByteBuffer frame = ByteBuffer.wrap(data, 0, length);
			VideoCodecMeta meta = _decoder.getCodecMeta(frame.duplicate());
			if (meta != null && (meta.getSize().getWidth() > _planeWidth || meta.getSize().getHeight() > _planeHeight || _planes == null)) {
				_planeWidth = (meta.getSize().getWidth() + 15) & ~15;
				_planeHeight = (meta.getSize().getHeight() + 15) & ~15;
				_planes = Picture.create(_planeWidth, _planeHeight, ColorSpace.YUV420).getData();
			}
			if (_planes == null)
				return "";
			Picture picture = _decoder.decodeFrame(frame, _planes);
			if (picture == null)
				return "";
			int w = picture.getCroppedWidth(), h = picture.getCroppedHeight();
			Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
			ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
			byte[] px = rgb.getPlaneData(0);
			int x0 = picture.getCrop() == null ? 0 : picture.getCrop().getX();
			int y0 = picture.getCrop() == null ? 0 : picture.getCrop().getY();
			for (int y = 0; y < Math.min(h, height); y++) {
				for (int x = 0; x < Math.min(w, width); x++) {
					int i = 3 * ((y + y0) * picture.getWidth() + x + x0), o = 2 * (y * width + x);
					if (o + 1 >= out.length)
						return w + "," + h;
					int c = (((px[i] + 128) >> 3) << 11) | (((px[i + 1] + 128) >> 2) << 5) | ((px[i + 2] + 128) >> 3);
					out[o] = (byte) c;
					out[o + 1] = (byte) (c >> 8);
				}
			}
			return w + "," + h;
		} catch (RuntimeException e) {
			return "";
		}
	}
}
