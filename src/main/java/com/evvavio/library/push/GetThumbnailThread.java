package com.evvavio.library.push;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evvavio.library.common.HttpRequest;
import com.evvavio.library.common.LibraryApp;
import com.evvavio.library.common.SimpleSocket;
import com.evvavio.library.playback.PlaybackView;
import com.evvavio.library.playback.StartPlaybackThread;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.socket.FfmpegIF;
import com.evvavio.library.structure.Camera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * Shows the recorded picture of a camera at a time in an ImageView, e.g. an alarm's snapshot.
 * A cached picture is shown at once. Without a session (session < 0) the thread opens one
 * around the time through StartPlaybackThread, which starts a new GetThumbnailThread with the
 * session and the frame of that time; that one fetches the frame, decodes it with the shared
 * decoder, shows it and caches it.
 */
public class GetThumbnailThread extends Thread {
	/** Set after a thumbnail used the shared decoder: live and playback then set it up again. */
	public static boolean _isHasGetThumbnail = false;
	private static volatile boolean _isDecoding = false;

	private final LibraryApp _app;
	private final Context _context;
	private final Camera _camera;
	private final int _session;
	private final String _time;
	private final int _frameNum;
	private final ImageView _imageView;
	private final ProgressBar _pbWait;
	private final Handler _handler = new Handler(Looper.getMainLooper());

	public GetThumbnailThread(LibraryApp app, Context context, Camera camera, int session, String time, int frameNum,
							  ImageView imageView, ProgressBar pbWait) {
		_app = app;
		_context = context;
		_camera = camera;
		_session = session;
		_time = time;
		_frameNum = frameNum;
		_imageView = imageView;
		_pbWait = pbWait;
	}

	public static boolean isDecoding() {
		return _isDecoding;
	}

	public static void setIsNotDecoding() {
		_isDecoding = false;
	}

	/** The folder of the cached thumbnails, inside the image folder. */
	public static String getFilePath() {
		return Settings.getInstance().getImagePath() + "/thumbnail";
	}

	@Override
	public void run() {
		String name = getFileName();
		File file = new File(getFilePath(), name);
		if (file.exists()) {
			show(BitmapFactory.decodeFile(file.getPath()), name);
		} else if (_session < 0) {
			startSession();
		} else {
			Bitmap bitmap = getFrame();
			if (bitmap != null && Settings.getInstance().getImagePath() != null) {
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			show(bitmap, name);
		}
	}

	/** e.g. "VD20240001_2_20240115081230.jpg" */
	private String getFileName() {
		String dvr = _camera.getDvr().getSerial() != null ? _camera.getDvr().getSerial() : _camera.getDvr().getGuid();
		return (dvr + "_" + _camera.getNumber() + "_" + _time.replaceAll("[^0-9]", "")).replaceAll("[^A-Za-z0-9_-]", "_") + ".jpg";
	}

	private void startSession() {
		final String[] period = PlaybackView.getPeriodAround(_time);
		if (period == null) {
			show(null, null);
			return;
		}
		// StartPlaybackThread answers on the looper of the thread that builds it.
		_handler.post(new Runnable() {
			@Override
			public void run() {
				new StartPlaybackThread(_app, _context, _camera, false, 0, period[0], period[1], _time, false, null, 35,
						_imageView, null, _pbWait).start();
			}
		});
	}

	/**
	 * Fetches frame _frameNum of the session in raw form: a 30-byte time block, the 40-byte frame
	 * header and the frame. A JPEG frame is decoded as it is, any other with the shared decoder.
	 */
	private Bitmap getFrame() {
		String url = _camera.getDvr().getIP() + ":" + _camera.getDvr().getPort() + "/playback?cmd=getImage&session=" + _session
				+ "&quality=" + Settings.getInstance().getImageQuality();
		if (_camera.getDvr().getDstMac() != null && !_camera.getDvr().getDstMac().isEmpty()
				&& _camera.getDvr().getDstPort() != null && !_camera.getDvr().getDstPort().isEmpty()) {
			url += "&dstmac=" + _camera.getDvr().getDstMac() + "&dstport=" + _camera.getDvr().getDstPort();
		}
		url += "&frame=" + _frameNum + "&raw=1&andTime=1";
		HttpRequest request = new HttpRequest(_camera.getDvr());
		Vector<Object> content = request.getInputStream(url, 30000);
		if ((Integer) content.get(0) != 0)
			return null;
		byte[] data;
		try (InputStream in = (InputStream) content.get(1)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			data = out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			request.stopHttp();
		}
		if (data.length < 70)
			return null;
		byte[] header = new byte[40];
		System.arraycopy(data, 30, header, 0, 40);
		int size = Math.min(SimpleSocket.getImageSize(header), data.length - 70);
		if (size <= 0)
			return null;
		byte[] frame = new byte[size];
		System.arraycopy(data, 70, frame, 0, size);
		if (SimpleSocket.isJPEG(header, 16))
			return BitmapFactory.decodeByteArray(frame, 0, size);
		int type = SimpleSocket.compareFrameType(header, "265", 16) ? 265 : SimpleSocket.compareFrameType(header, "MP4", 16) ? 4 : 264;
		return decode(frame, type);
	}

	/**
	 * Decodes one frame with the decoder live view and playback share. It is set up for this
	 * frame, and _isHasGetThumbnail makes them set it up again for their streams.
	 */
	private static Bitmap decode(byte[] frame, int type) {
		int width = 800;
		int height = SimpleSocket.getRealHeight(800, 600);
		byte[] pixels = new byte[width * height * 2];
		String size;
		_isDecoding = true;
		try {
			synchronized (SimpleSocket.lock) {
				if (Settings.FFmpegInitValue == 0)
					FfmpegIF.DecodeRelease();
				Settings.FFmpegInitValue = FfmpegIF.DecodeInit(width, height, type);
				if (Settings.FFmpegInitValue != 0) {
					Settings.FFmpegInitValue = FfmpegIF.DecodeRelease();
					return null;
				}
				_isHasGetThumbnail = true;
				size = FfmpegIF.Decoding(frame, frame.length, pixels, width, height);
				if (size.contains(",") && !size.equals(width + "," + height)) {
					String[] wh = size.split(",");
					width = Integer.parseInt(wh[0]);
					height = SimpleSocket.getRealHeight(width, Integer.parseInt(wh[1]));
					pixels = new byte[width * height * 2];
					size = FfmpegIF.Decoding(frame, frame.length, pixels, width, height);
				}
				SimpleSocket.lock.notifyAll();
			}
		} finally {
			_isDecoding = false;
		}
		if (!size.contains(","))
			return null;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
		return bitmap;
	}

	/** On the UI thread: the picture (none leaves the view as it is) and its name in the list kept. */
	private void show(final Bitmap bitmap, final String name) {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				if (_pbWait != null)
					_pbWait.setVisibility(View.GONE);
				if (bitmap != null) {
					_imageView.setImageBitmap(bitmap);
					_app.getThumbnailList().add(name);
				}
			}
		});
	}
}
