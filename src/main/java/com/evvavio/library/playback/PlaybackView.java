package com.evvavio.library.playback;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvavio.library.R;
import com.evvavio.library.common.LibraryApp;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.Camera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * Shows the frames of one playback session and steers GetPlaybackImagesThread. Each command
 * (play, step, fast forward, rewind, seek, HD/SD) starts a new thread at the current frame and
 * stops the one before; messages of a thread that is no longer current are dropped.
 */
public class PlaybackView extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	private static final int FAST_STEP = 4;
	private static final int MAX_FAST_STEP = 16;
	private static boolean _isHD = true;

	private final LibraryApp _app;
	private final LibraryPlaybackActivity _activity;
	private Camera _camera;
	private int _session;
	private int _total;
	private int _frame = 1;
	private String _timeText = "";
	private String _sizeString = "";
	private String _encodeType = "JPEG";
	// 0 paused or showing single frames, 1 playing, >1 fast forward, <-2 rewind
	private int _step = 0;
	private int _stepBeforeStop = 0;
	private GetPlaybackImagesThread _thread;
	private Bitmap _bitmap;

	private final ImageView _imgPlayback;
	private final View _pbPlayback;
	private final TextView _tvMessage;
	private final TextView _tvTime;
	private final SeekBar _sbPlayback;
	private final Button _btnPlay;
	private final Button _btnHd;
	private final View _btnCamera;

	public PlaybackView(LibraryApp app, LibraryPlaybackActivity activity) {
		super(activity);
		_app = app;
		_activity = activity;
		setOrientation(VERTICAL);
		LayoutInflater.from(activity).inflate(R.layout.view_playback, this, true);
		_imgPlayback = findViewById(R.id.img_playback);
		_pbPlayback = findViewById(R.id.pb_playback);
		_tvMessage = findViewById(R.id.tv_playback_message);
		_tvTime = findViewById(R.id.tv_playback_time);
		_sbPlayback = findViewById(R.id.sb_playback);
		_btnPlay = findViewById(R.id.btn_play);
		_btnHd = findViewById(R.id.btn_hd);
		_btnCamera = findViewById(R.id.btn_camera);
		int[] buttons = {R.id.btn_rewind, R.id.btn_step_back, R.id.btn_play, R.id.btn_step_forward,
				R.id.btn_fast_forward, R.id.btn_hd, R.id.btn_snapshot, R.id.btn_camera};
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}
		_sbPlayback.setOnSeekBarChangeListener(this);
		_btnHd.setText(_isHD ? R.string.playback_hd : R.string.playback_sd);
	}

	/**
	 * The period played back around a moment ("yyyy-MM-dd HH:mm:ss"), as for an alarm: from 5 s
	 * before to 30 s after. Null when the time does not parse.
	 */
	public static String[] getPeriodAround(String time) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			long millis = sdf.parse(time).getTime();
			return new String[]{sdf.format(new Date(millis - 5000)), sdf.format(new Date(millis + 30000))};
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * true asks for raw frames (H.264 and the like, decoded here), false for JPEG pictures.
	 */
	public static boolean isHD() {
		return _isHD;
	}

	public void setSession(Camera camera, int session, int total) {
		_camera = camera;
		_session = session;
		_total = total;
		_sbPlayback.setMax(Math.max(total - 1, 0));
	}

	/** A new session for the same period: the same frames go on from the current one. */
	public void setSession(int session) {
		_session = session;
	}

	public Camera getCamera() {
		return _camera;
	}

	/** "yyyy-MM-dd HH:mm:ss" of the frame shown, null before the first one. */
	public String getCurrentTime() {
		return _timeText.isEmpty() ? null : _timeText;
	}

	public void setCameraButtonVisibility(boolean isVisible) {
		_btnCamera.setVisibility(isVisible ? VISIBLE : GONE);
	}

	public void play(int frame) {
		startThread(frame, 1);
	}

	public void showFrame(int frame) {
		startThread(frame, -1);
	}

	/** Stops the frames and keeps what was running for restart(). */
	public void stop() {
		if (_thread != null)
			_stepBeforeStop = _step;
		stopThread();
		setStep(0);
	}

	public void restart() {
		startThread(_frame, _stepBeforeStop == 0 ? -1 : _stepBeforeStop);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_play) {
			if (_step == 1)
				stop();
			else
				play(_frame >= _total ? 1 : _frame);
		} else if (id == R.id.btn_step_forward) {
			if (_frame < _total)
				showFrame(_frame + 1);
		} else if (id == R.id.btn_step_back) {
			if (_frame > 1)
				showFrame(_frame - 1);
		} else if (id == R.id.btn_fast_forward) {
			if (_frame < _total)
				startThread(_frame, _step > 1 ? Math.min(_step * 2, MAX_FAST_STEP) : FAST_STEP);
		} else if (id == R.id.btn_rewind) {
			if (_frame > 1)
				startThread(_frame, _step < -2 ? Math.max(_step * 2, -MAX_FAST_STEP) : -FAST_STEP);
		} else if (id == R.id.btn_hd) {
			_isHD = !_isHD;
			_btnHd.setText(_isHD ? R.string.playback_hd : R.string.playback_sd);
			startThread(_frame, _step == 0 ? -1 : _step);
		} else if (id == R.id.btn_snapshot) {
			saveSnapshot();
		} else if (id == R.id.btn_camera) {
			_activity.chooseCamera();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/** The bar runs over frames 1..total; playing goes on from the chosen frame. */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		startThread(seekBar.getProgress() + 1, _step == 1 ? 1 : -1);
	}

	private void startThread(int frame, int step) {
		stopThread();
		ShowHandler handlerForShowJPEG = new ShowHandler(this);
		ShowHandler handlerForShowH264 = new ShowHandler(this);
		_thread = new GetPlaybackImagesThread(_app, _camera, _sizeString, frame, 0,
				handlerForShowJPEG, handlerForShowH264);
		handlerForShowJPEG._thread = _thread;
		handlerForShowH264._thread = _thread;
		_thread.setValue(_session, _total, false, _encodeType);
		_thread.setStep(step);
		setStep(step == -1 ? 0 : step);
		_tvMessage.setVisibility(GONE);
		_pbPlayback.setVisibility(VISIBLE);
		_thread.start();
	}

	private void stopThread() {
		if (_thread != null) {
			_thread.setIsStop(true);
			_thread = null;
		}
	}

	private void setStep(int step) {
		_step = step;
		_btnPlay.setText(step == 1 ? R.string.playback_pause : R.string.playback_play);
	}

	private void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			showImage((Vector<?>) msg.obj);
			break;
		case 200:
			// A broken or ended stream; a single frame always ends this way.
			if (_thread.getStep() != -1) {
				stopThread();
				setStep(0);
			}
			break;
		case 365:
			// The last frame was read while fast forwarding; its picture still comes and ends
			// the thread in showImage.
			setStep(0);
			break;
		case -9:
			stopThread();
			_activity.getNewSession(LibraryPlaybackActivity.RENEW_SLEEP_TIME);
			break;
		case -1:
		case 300:
			showMessage(R.string.playback_noImage);
			break;
		case 10:
			showMessage(R.string.library_messageTimeOut);
			break;
		default:
			if (_activity.isToRenewSession(msg.what)) {
				stopThread();
				_activity.getNewSession(LibraryPlaybackActivity.RENEW_SLEEP_TIME);
			} else {
				showMessage(msg.what);
			}
			break;
		}
	}

	/**
	 * JPEG: [Bitmap or null, time, type]. Raw: [Bitmap, ByteBuffer over the decoded pixels, time,
	 * type]; the thread reuses both, so the pixels are copied in here.
	 */
	private void showImage(Vector<?> vector) {
		Bitmap bitmap = (Bitmap) vector.get(0);
		String timeStamp;
		if (vector.get(1) instanceof ByteBuffer) {
			ByteBuffer buffer = (ByteBuffer) vector.get(1);
			buffer.rewind();
			bitmap.copyPixelsFromBuffer(buffer);
			timeStamp = (String) vector.get(2);
			_encodeType = (String) vector.get(3);
			_sizeString = _thread.getSizeString();
		} else {
			timeStamp = (String) vector.get(1);
			_encodeType = (String) vector.get(2);
		}
		_pbPlayback.setVisibility(GONE);
		if (bitmap == null) {
			showMessage(R.string.playback_noImage);
			return;
		}
		_tvMessage.setVisibility(GONE);
		_bitmap = bitmap;
		_imgPlayback.setImageBitmap(bitmap);
		_imgPlayback.invalidate();
		// "yyyy-MM-dd HH:mm:ss" then the frame number from character 21
		if (timeStamp != null && timeStamp.length() > 21) {
			_timeText = timeStamp.substring(0, 19);
			_frame = Integer.parseInt(timeStamp.substring(21).trim());
		}
		_tvTime.setText(_timeText + "   " + _frame + " / " + _total);
		_sbPlayback.setProgress(_frame - 1);
		int step = _thread.getStep();
		if ((step > 0 && _frame >= _total) || (step < -2 && _frame <= 1)) {
			stopThread();
			setStep(0);
		}
	}

	private void showMessage(int resId) {
		_pbPlayback.setVisibility(GONE);
		_tvMessage.setText(resId);
		_tvMessage.setVisibility(VISIBLE);
		if (_step != 0) {
			stopThread();
			setStep(0);
		}
	}

	/** Saves the frame shown as a JPEG in the image folder, named by camera and frame time. */
	private void saveSnapshot() {
		if (_bitmap == null)
			return;
		String name = (_camera.getName() == null ? "" : _camera.getName() + "_")
				+ _timeText.replaceAll("[^0-9]", "") + "_" + _frame + ".jpg";
		boolean isSaved = false;
		try {
			File dir = new File(Settings.getInstance().getImagePath());
			dir.mkdirs();
			try (OutputStream out = new FileOutputStream(new File(dir, name.replaceAll("[\\\\/:*?\"<>| ]", "_")))) {
				isSaved = _bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		_app.ToastMessage(isSaved ? R.string.playback_imageSaved : R.string.playback_imageNotSaved);
	}

	/** Both handlers of one thread; they pass on only what the current thread sends. */
	private static class ShowHandler extends Handler {
		private final WeakReference<PlaybackView> _outer;
		private GetPlaybackImagesThread _thread;

		ShowHandler(PlaybackView view) {
			super(Looper.getMainLooper());
			_outer = new WeakReference<>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			PlaybackView view = _outer.get();
			if (view != null && view._thread != null && view._thread == _thread)
				view.handleMessage(msg);
		}
	}
}
