package com.evvavio.library.live;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evvavio.library.R;
import com.evvavio.library.common.HttpRequest;
import com.evvavio.library.common.LibraryApp;
import com.evvavio.library.common.MLog;
import com.evvavio.library.setting.Permissions;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.Camera;
import com.evvavio.library.structure.VigilDvr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * One camera large: its live H.264 stream through FullSizeLiveSocket, or the DVR's JPEG live
 * picture when the stream is not to be had, with the camera name, size and codec, the time, FPS
 * and kbps, a spinner and the signal-loss texts, its own top bar and its toolbar. The toolbar
 * changes the camera, saves a snapshot, switches SD/HD, talks to the DVR, shows the POS text and
 * the relays; on the main screen its last entries go to the screen's handler (0 view groups,
 * 1 layout, 2 alarms, 3 hide the main toolbar, 5 clear all).
 */
public class FullSizeLiveView extends RelativeLayout implements View.OnClickListener {
	private static final String TAG = "FullSizeLiveView";
	/** Pause between two JPEG pictures, ms. */
	private static final int JPEG_INTERVAL = 200;
	private static final int TIMEOUT = 10000;
	/** How long a stream that reported its end must stay without a picture before it is replaced, ms. */
	private static final int FALLBACK_DELAY = 2000;
	static final int REQUEST_AUDIO_TALK = 101;
	static final int REQUEST_SNAPSHOT = 103;
	/** Message the main screen's handler reads to resume the relay cameras. */
	private static final int TASK_RELAY_RESTART_SHOW_IMAGE = 110;

	private final LibraryApp _app;
	private final Activity _activity;
	/** Any message: the H.264 stream gave up, show the DVR's JPEG live picture. */
	final Handler _httpHandler;
	/** Any message: start the H.264 stream again with a new socket. */
	final Handler _h264Handler;
	public final MainToolbar _mainToolbar;

	private final ImageView _image;
	private final ImageView _noImage;
	private final View _topBar;
	private final ImageView _imgTitle;
	private final TextView _title;
	private final TextView _cameraName;
	private final TextView _time;
	private final ImageView _safeIcon;
	private final ImageView _traversalIcon;
	private final TextView _pos;
	private final ProgressBar _progressBar;
	private final TextView _signalLoss;
	private final View _relayResume;
	private final View _toolbar;
	private final View _audioTalkView;
	private final RelayListViewModel _relayList;

	private Camera _camera;
	private int _indexKey = 0;
	private Handler _handler;
	private View.OnClickListener _topBarListener;
	private FullSizeLiveSocket _socket;
	private VideoView.LiveImageThread _imageThread;
	private PosThread _posThread;
	private AudioTalkThread _talkThread;
	private Bitmap _currentImage;
	private boolean _isH264 = true;
	/** True from show264Image until a stop: the picture is wanted. */
	private boolean _isToShow = false;
	private boolean _hasFirstImageShown = false;
	/** The screen hid its bars (full screen). */
	private boolean _isHideToolbar = false;
	private int _frameCount = 0;

	public FullSizeLiveView(LibraryApp app, Activity activity) {
		super(activity);
		_app = app;
		_activity = activity;
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setBackgroundColor(Color.BLACK);
		inflate(activity, R.layout.view_fullsize_liveview, this);
		_image = findViewById(R.id.img_fullLive);
		_noImage = findViewById(R.id.img_fullNoImage);
		_topBar = findViewById(R.id.ll_fullTopBar);
		_imgTitle = findViewById(R.id.img_fullTitle);
		_title = findViewById(R.id.tv_fullTitle);
		_cameraName = findViewById(R.id.tv_fullCameraName);
		_time = findViewById(R.id.tv_fullTime);
		_safeIcon = findViewById(R.id.img_safe);
		_traversalIcon = findViewById(R.id.img_traversal);
		_pos = findViewById(R.id.tv_pos);
		_progressBar = findViewById(R.id.pb_full);
		_signalLoss = findViewById(R.id.tv_signalLoss);
		_relayResume = findViewById(R.id.btn_relayResume);
		_toolbar = findViewById(R.id.hsv_fullToolbar);
		_audioTalkView = findViewById(R.id.ll_audioTalk);
		_relayList = new RelayListViewModel(activity, findViewById(R.id.ll_fullRelayListContainer));
		_relayList.setTopSpaceVisibility(false);
		_image.setOnClickListener(this);
		_relayResume.setOnClickListener(this);
		_httpHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				whenNoFrame(new Runnable() {
					@Override
					public void run() {
						showJpegImage();
					}
				});
				return true;
			}
		});
		_h264Handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				whenNoFrame(new Runnable() {
					@Override
					public void run() {
						if (_isToShow && _isH264 && _imageThread == null)
							startSocket();
					}
				});
				return true;
			}
		});
		_mainToolbar = new MainToolbar();
	}

	// ---- camera ----

	public void setIndexKey(int indexKey) {
		_indexKey = indexKey;
	}

	public void setCamera(Camera camera) {
		_camera = camera;
	}

	public Camera getCamera() {
		return _camera;
	}

	public VigilDvr getDvr() {
		return _camera == null ? null : _camera.getDvr();
	}

	public int getCloudIndex() {
		return _camera == null ? -1 : _camera.getCloudIndex();
	}

	public int getDvrIndex() {
		return _camera == null ? -1 : _camera.getDvrIndex();
	}

	public boolean isVCM() {
		return _camera != null && _camera.isVCM();
	}

	public MainToolbar getMainToolbar() {
		return _mainToolbar;
	}

	/** The main screen's handler for the toolbar entries that act on the screen. */
	public void setHandler(Handler handler) {
		_handler = handler;
	}

	static boolean isRelay(Camera camera) {
		return camera != null && camera.getDvr() != null && camera.getDvr().getTraversalIp() != null
				&& !camera.getDvr().getTraversalIp().isEmpty();
	}

	/** After a DVR was refreshed: the texts and the toolbar follow the camera as it now is. */
	public void refreshUI(int cloudIndex, int dvrIndex, boolean isVCM) {
		if (_camera != null && getCloudIndex() == cloudIndex && getDvrIndex() == dvrIndex && isVCM() == isVCM) {
			showFlag();
			setToolbar();
			_mainToolbar._fullSizeToolbar.checkAudio();
		}
	}

	// ---- stream ----

	public void setIsH264(boolean isH264) {
		_isH264 = isH264;
	}

	/** Starts the picture: the H.264 stream, or the JPEG pictures once the stream gave up. */
	public void show264Image() {
		stopStream();
		if (getDvr() == null)
			return;
		_isToShow = true;
		showSignalLossText(false, 0);
		if (!Permissions.getInstance().checkPermission(Permissions.VIEW_LIVE, getDvr())) {
			showSignalLossText(true, R.string.library_permission_view_live);
			return;
		}
		if (isRelay(_camera)) {
			if (_app.isRelayDisconnect()) {
				showSignalLossText(true, R.string.library_messageAutoDisconnectRelay);
				return;
			}
			_app.startRelayDisconnectTimerForRelay(_app.getHandlerForMainActivity());
		} else {
			_app.stopRelayDisconnectTimer();
		}
		if (_isH264)
			startSocket();
		else
			showJpegImage();
	}

	/**
	 * A socket stopped here may still report its end or ask for a restart: only a stream that then
	 * shows no picture for a while has really ended.
	 */
	private void whenNoFrame(final Runnable action) {
		final int frameCount = _frameCount;
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (_frameCount == frameCount)
					action.run();
			}
		}, FALLBACK_DELAY);
	}

	private void startSocket() {
		stopStream();
		showProgressBar(!_hasFirstImageShown);
		_socket = new FullSizeLiveSocket(_app, this);
		_socket.show264Image();
	}

	/** The H.264 stream gave up: the DVR's JPEG live picture instead. */
	private void showJpegImage() {
		if (!_isToShow || _imageThread != null || _camera == null)
			return;
		_isH264 = false;
		stopStream();
		showProgressBar(!_hasFirstImageShown);
		_mainToolbar._fullSizeToolbar.setSdHd(false);
		final VideoView.LiveImageThread thread = new VideoView.LiveImageThread(_camera, JPEG_INTERVAL);
		thread._listener = new VideoView.LiveImageThread.OnImageListener() {
			private boolean _isFirst = true;

			@Override
			public void onImage(Bitmap bitmap) {
				if (_imageThread != thread)
					return;
				setTimeText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
				showProgressBar(false);
				showSignalLossText(false, 0);
				setShowImage(false);
				if (_isFirst || _currentImage == null || _currentImage.getWidth() != bitmap.getWidth()
						|| _currentImage.getHeight() != bitmap.getHeight()) {
					_isFirst = false;
					setCameraNameText(_camera.getName() + " (" + bitmap.getWidth() + " X " + bitmap.getHeight() + ")   JPEG");
					setSafeIconVisibility(isRelay(_camera) ? View.VISIBLE : View.GONE);
				}
				countH264Frame();
				setImageBitmap(bitmap);
			}

			@Override
			public void onError(int strRes) {
				if (_imageThread == thread && !_hasFirstImageShown) {
					showProgressBar(false);
					showSignalLossText(true, strRes);
				}
			}
		};
		_imageThread = thread;
		thread.start();
	}

	/** Stops the stream; the socket, stopped by force, does not restart itself. */
	private void stopStream() {
		if (_socket != null) {
			_socket.stopThreadByForce();
			_socket.stopThread();
			_socket = null;
		}
		if (_imageThread != null) {
			_imageThread.stopThread();
			_imageThread = null;
		}
		showProgressBar(false);
	}

	public void stopThread() {
		_isToShow = false;
		stopStream();
	}

	/** Stops at once (as stopThread: the socket never restarts itself once stopped here). */
	public void stopThreadByForce() {
		stopThread();
	}

	public boolean hasFirstImageShown() {
		return _hasFirstImageShown;
	}

	public void setHasFirstImageNotShown() {
		_hasFirstImageShown = false;
		_frameCount = 0;
	}

	/** One more picture shown. */
	public void countH264Frame() {
		_frameCount++;
		_hasFirstImageShown = true;
	}

	/** Stops and empties the view; true also forgets the camera. */
	public void clear(boolean isClearCamera) {
		stopThread();
		showHidePosInfo(false);
		stopPosThread();
		stopAudioTalkThread();
		dismissRelayList();
		_currentImage = null;
		_image.setImageBitmap(null);
		setHasFirstImageNotShown();
		setShowImage(true);
		_cameraName.setText("");
		_time.setText("");
		_safeIcon.setVisibility(View.GONE);
		_traversalIcon.setVisibility(View.GONE);
		if (isClearCamera)
			_camera = null;
	}

	// ---- picture and texts ----

	/** The picture of a new stream or size. */
	public void setImageBitmap(Bitmap bitmap) {
		_currentImage = bitmap;
		_image.setImageBitmap(bitmap);
	}

	/** The next picture in the same bitmap: only redrawn. */
	public void setImageBitmapOnly(Bitmap bitmap) {
		if (bitmap != _currentImage)
			setImageBitmap(bitmap);
		else
			_image.invalidate();
	}

	/** Shows or hides the placeholder that stands for a picture not there yet. */
	public void setShowImage(boolean isShow) {
		_noImage.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	public void setTimeText(String text) {
		_time.setText(text);
	}

	public void setCameraNameText(String text) {
		_cameraName.setText(text);
	}

	/** Gray around the picture once a stream shows. */
	public void setGrayBackground() {
		setBackgroundColor(Color.DKGRAY);
	}

	/** Lays the picture out again for a new size. */
	public void resetLayout() {
		_image.requestLayout();
	}

	/** The icon of a stream reached through the DVR's relay address. */
	public void setSafeIconVisibility(int visibility) {
		_safeIcon.setVisibility(visibility);
	}

	/** The icon of a stream reached through UDP traversal. */
	public void setTraversalIconVisibility(int visibility) {
		_traversalIcon.setVisibility(visibility);
	}

	public void showProgressBar(boolean isShow) {
		_progressBar.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	/** A text in place of the picture; the relay text comes with the button that resumes it. */
	public void showSignalLossText(boolean isShow, int strRes) {
		if (isShow) {
			showProgressBar(false);
			_signalLoss.setText(strRes);
		}
		_signalLoss.setVisibility(isShow ? View.VISIBLE : View.GONE);
		_relayResume.setVisibility(isShow && strRes == R.string.library_messageAutoDisconnectRelay ? View.VISIBLE : View.GONE);
	}

	public void setSdHdButtonEnable() {
		_mainToolbar._fullSizeToolbar.setSdHd(true);
	}

	/** The camera name, the title and the relay icon of the camera. */
	public void showFlag() {
		if (_camera == null)
			return;
		_title.setText(_camera.getName());
		if (!_hasFirstImageShown)
			_cameraName.setText(_camera.getName());
		_safeIcon.setVisibility(isRelay(_camera) ? View.VISIBLE : View.GONE);
	}

	// ---- bars ----

	/** The app's logo in place of the title, as on the main screen. */
	public void showImgTitle() {
		_imgTitle.setVisibility(View.VISIBLE);
		_title.setVisibility(View.GONE);
	}

	/** The top bar's back and full-screen buttons go to the screen's listener. */
	public void setTopBarBackListener(View.OnClickListener listener, int drawableRes) {
		_topBarListener = listener;
		findViewById(R.id.btn_back).setOnClickListener(listener);
		((ImageView) findViewById(R.id.img_back)).setImageResource(drawableRes);
		View fullScreen = findViewById(R.id.btn_right2);
		fullScreen.setOnClickListener(listener);
		fullScreen.setVisibility(View.VISIBLE);
	}

	public void setTopBarVisibility(int visibility) {
		_topBar.setVisibility(visibility);
	}

	public void setIsHideToolbar(boolean isHideToolbar) {
		_isHideToolbar = isHideToolbar;
	}

	public void hideToolbar() {
		_mainToolbar.hideToolbar();
	}

	public void showToolbar() {
		_mainToolbar.showToolbar();
	}

	/** Which entries the toolbar offers for this camera, on this screen. */
	public void setToolbar() {
		if (_camera == null)
			return;
		VigilDvr dvr = getDvr();
		List<Camera> cameras = getCameraList();
		boolean isChangeCamera = cameras != null && cameras.size() > 1
				&& (_handler != null || LibraryFullSizeLiveViewActivity._isNeedChooseCamera);
		setVisible(R.id.btn_prevCamera, isChangeCamera);
		setVisible(R.id.btn_nextCamera, isChangeCamera);
		setVisible(R.id.btn_pos, _camera.isPos() && Permissions.getInstance().checkPermission(Permissions.POS, dvr));
		setVisible(R.id.btn_fullRelay, dvr != null && dvr.isDio() && Permissions.getInstance().checkPermission(Permissions.RELAY, dvr));
		for (int id : new int[]{R.id.btn_fullViewGroup, R.id.btn_fullLayout, R.id.btn_fullAlarm, R.id.btn_hideBar, R.id.btn_fullClearAll}) {
			setVisible(id, _handler != null);
		}
	}

	private void setVisible(int id, boolean isVisible) {
		findViewById(id).setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.img_fullLive) {
			// a tap on the picture brings hidden bars back
			if (_isHideToolbar && _topBarListener != null) {
				View showBar = new View(getContext());
				showBar.setId(R.id.btn_showBar);
				_topBarListener.onClick(showBar);
			} else if (_toolbar.getVisibility() != View.VISIBLE) {
				setTopBarVisibility(View.VISIBLE);
				showToolbar();
			}
		} else if (id == R.id.btn_relayResume) {
			_app.startRelayDisconnectTimerForRelay(_app.getHandlerForMainActivity());
			Handler mainHandler = _app.getHandlerForMainActivity();
			if (_handler != null && mainHandler != null)
				mainHandler.sendEmptyMessage(TASK_RELAY_RESTART_SHOW_IMAGE);
			else
				show264Image();
		}
	}

	// ---- other cameras ----

	/** The cameras of the camera's DVR, as the settings hold them. */
	private List<Camera> getCameraList() {
		if (_camera == null || _camera.getDvr() == null)
			return null;
		List<VigilDvr> dvrList = Settings.getInstance().getDvrList(getCloudIndex(), isVCM());
		if (dvrList != null && getDvrIndex() >= 0 && getDvrIndex() < dvrList.size()
				&& LibraryApp.isSameDvr(dvrList.get(getDvrIndex()), getDvr()))
			return dvrList.get(getDvrIndex()).getCameraList();
		return getDvr().getCameraList();
	}

	/** Shows the camera step places on in the DVR's list. */
	private void changeCamera(int step) {
		List<Camera> cameras = getCameraList();
		if (cameras == null || cameras.isEmpty())
			return;
		int index = 0;
		for (int i = 0; i < cameras.size(); i++) {
			if (cameras.get(i).getNumber() != null && cameras.get(i).getNumber().equals(_camera.getNumber()))
				index = i;
		}
		Camera camera = cameras.get((index + step + cameras.size()) % cameras.size());
		_mainToolbar.readyToChangeCamera();
		boolean isShowPos = _pos.getVisibility() == View.VISIBLE;
		clear(false);
		setCamera(camera);
		// the main screen's full-size view shows the camera of key 1
		if (_indexKey != 0 && "1,1".equals(Settings.getInstance().getCurrentLayout()))
			Settings.getInstance().getLiveViewNetInfoMap().put(1, camera);
		setIsH264(true);
		showFlag();
		setToolbar();
		_mainToolbar._fullSizeToolbar.checkAudio();
		show264Image();
		if (isShowPos && camera.isPos())
			showHidePosInfo(true);
	}

	// ---- relays ----

	public void showRelayList(int cloudIndex, int dvrIndex, Camera camera, boolean isVCM) {
		_relayList.showRelayList(cloudIndex, dvrIndex, camera, isVCM);
	}

	public void dismissRelayList() {
		_relayList.dismissRelayList();
	}

	public void adjustRelayListView() {
		_relayList.adjustRelayListView();
	}

	// ---- POS ----

	/** Shows the DVR's POS text over the picture, fetched while shown. */
	public void showHidePosInfo(boolean isShow) {
		_pos.setVisibility(isShow ? View.VISIBLE : View.GONE);
		if (isShow) {
			Settings.getInstance().setIsShowPosInfo(true);
			if (_posThread == null && _camera != null) {
				Settings.getInstance().getPosInfoVector().clear();
				_pos.setText("");
				_posThread = new PosThread(_camera);
				_posThread.start();
			}
		}
	}

	public void stopPosThread() {
		if (_posThread != null) {
			_posThread.stopThread();
			_posThread = null;
		}
	}

	public void setDefaultPosTop(int top) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _pos.getLayoutParams();
		params.topMargin = top;
		_pos.setLayoutParams(params);
	}

	/** The lines of Settings' POS vector in the columns, colour and size the POS settings give. */
	private void showPosText() {
		Settings settings = Settings.getInstance();
		String[] keys = settings.getPosInfoKey();
		String[] shown = settings.getPosShowOrHideFlagArray();
		int width = settings.getColumnWidth();
		StringBuilder text = new StringBuilder();
		if (settings.isShowColumnHeader()) {
			for (int i = 0; i < keys.length; i++) {
				if (i < shown.length && "1".equals(shown[i]))
					text.append(column(keys[i], width));
			}
			text.append('\n');
		}
		for (Vector<String> line : settings.getPosInfoVector()) {
			for (int i = 0; i < keys.length; i++) {
				if (i < shown.length && "1".equals(shown[i]))
					text.append(column(line.get(i), width));
			}
			text.append('\n');
		}
		_pos.setTypeface(Typeface.MONOSPACE);
		// a POS line to a line, so that the columns line up
		_pos.setHorizontallyScrolling(true);
		_pos.setTextColor(0xFF000000 | settings.getFontColor());
		_pos.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.getFontSize());
		_pos.setText(text.toString().trim());
	}

	private static String column(String value, int width) {
		String text = value == null ? "" : value;
		if (text.length() >= width)
			text = text.substring(0, Math.max(0, width - 1));
		StringBuilder b = new StringBuilder(text);
		while (b.length() < width)
			b.append(' ');
		return b.toString();
	}

	/**
	 * Asks the DVR for the camera's new POS lines (/pos?cmd=live, after the last index seen) every
	 * POS refresh period; the lines stay for the dwell time, the newest number of lines.
	 */
	private class PosThread extends Thread {
		private final Camera _posCamera;
		private volatile boolean _isToRun = true;
		private int _last = 0;

		PosThread(Camera camera) {
			super("Pos");
			_posCamera = camera;
		}

		@Override
		public void run() {
			while (_isToRun) {
				VigilDvr dvr = _posCamera.getDvr();
				Vector<Object> result = new HttpRequest(dvr).getInputStream(dvr.getIP() + ":" + dvr.getPort()
						+ "/pos?cmd=live&camera=" + _posCamera.getNumber() + "&last=" + _last, TIMEOUT);
				try {
					if ((Integer) result.get(0) == 0) {
						final List<HashMap<String, String>> records = HttpRequest.readRecords(result);
						post(new Runnable() {
							@Override
							public void run() {
								if (_posThread == PosThread.this)
									addPosLines(records);
							}
						});
					}
					Thread.sleep(Math.max(1, Settings.getInstance().getPosRefreshSeconds()) * 1000L);
				} catch (IOException e) {
					MLog.e(TAG, "PosThread: " + e);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		private void addPosLines(List<HashMap<String, String>> records) {
			Settings settings = Settings.getInstance();
			long now = System.currentTimeMillis();
			String[] keys = settings.getPosInfoKey();
			Vector<Vector<String>> lines = settings.getPosInfoVector();
			for (HashMap<String, String> record : records) {
				if (!record.containsKey("idx"))
					continue;
				_last = Math.max(_last, Integer.parseInt(record.get("idx")));
				Vector<String> line = new Vector<>();
				for (String key : keys)
					line.add(record.get(key));
				line.add(String.valueOf(now));
				lines.add(line);
			}
			// the lines older than the dwell time go, and the oldest beyond the number of lines
			while (!lines.isEmpty() && (lines.size() > settings.getNumberOfLines()
					|| now - Long.parseLong(lines.get(0).lastElement()) > settings.getDwelltime() * 1000L))
				settings.removePosInfoVector(0);
			showPosText();
		}

		void stopThread() {
			_isToRun = false;
			interrupt();
		}
	}

	// ---- audio talk ----

	public void stopAudioTalkThread() {
		if (_talkThread != null) {
			_talkThread.stopThread();
			_talkThread = null;
		}
		Settings.getInstance().getTalkData().clear();
	}

	/**
	 * Records the microphone (8 kHz, 16-bit mono PCM) and sends it to the DVR as the body of
	 * POST /audiotalk?cmd=talk&camera=N, with the DVR's account as for its other requests.
	 */
	private static class AudioTalkThread extends Thread {
		private static final int RATE = 8000;
		private final Camera _talkCamera;
		private volatile boolean _isToRun = true;

		AudioTalkThread(Camera camera) {
			super("AudioTalk");
			_talkCamera = camera;
		}

		@Override
		public void run() {
			VigilDvr dvr = _talkCamera.getDvr();
			int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 1600);
			AudioRecord recorder = null;
			HttpURLConnection connection = null;
			List<byte[]> talkData = Settings.getInstance().getTalkData();
			try {
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, size);
				String header = dvr.getHttpHeader() == null ? "http://" : dvr.getHttpHeader();
				connection = (HttpURLConnection) new URL(header + dvr.getIP() + ":" + dvr.getPort()
						+ "/audiotalk?cmd=talk&camera=" + _talkCamera.getNumber()).openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setChunkedStreamingMode(size);
				connection.setRequestProperty("Content-Type", "audio/L16; rate=" + RATE);
				if (dvr.getUserName() != null) {
					String account = dvr.getUserName() + ":" + (dvr.getPassword() == null ? "" : dvr.getPassword());
					connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(account.getBytes("UTF-8"), Base64.NO_WRAP));
				}
				OutputStream out = connection.getOutputStream();
				recorder.startRecording();
				while (_isToRun) {
					byte[] buffer = new byte[size];
					int n = recorder.read(buffer, 0, size);
					if (n > 0) {
						synchronized (talkData) {
							talkData.add(n == size ? buffer : java.util.Arrays.copyOf(buffer, n));
						}
					}
					synchronized (talkData) {
						while (!talkData.isEmpty())
							out.write(talkData.remove(0));
					}
					out.flush();
				}
				out.close();
				MLog.d(TAG, "audio talk ended: " + connection.getResponseCode());
			} catch (Exception e) {
				MLog.e(TAG, "AudioTalkThread: " + e);
			} finally {
				if (recorder != null) {
					if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
						recorder.stop();
					recorder.release();
				}
				if (connection != null)
					connection.disconnect();
			}
		}

		void stopThread() {
			_isToRun = false;
		}
	}

	private boolean isGranted(String permission) {
		return ContextCompat.checkSelfPermission(_activity, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The toolbar: the entries that act on the screen (view groups, layout, alarms, hiding the
	 * bars, clearing all), the audio talk, and the camera tools of _fullSizeToolbar.
	 */
	public class MainToolbar implements View.OnClickListener {
		public final FullSizeToolbar _fullSizeToolbar;

		MainToolbar() {
			for (int id : new int[]{R.id.btn_fullViewGroup, R.id.btn_fullLayout, R.id.btn_fullAlarm, R.id.btn_hideBar,
					R.id.btn_fullClearAll, R.id.btn_audioTalk, R.id.btn_stopTalk}) {
				findViewById(id).setOnClickListener(this);
			}
			_fullSizeToolbar = new FullSizeToolbar();
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_fullViewGroup) {
				send(0);
			} else if (id == R.id.btn_fullLayout) {
				send(1);
			} else if (id == R.id.btn_fullAlarm) {
				send(2);
			} else if (id == R.id.btn_hideBar) {
				hideToolbar();
				setTopBarVisibility(View.GONE);
				send(3);
			} else if (id == R.id.btn_fullClearAll) {
				send(5);
			} else if (id == R.id.btn_audioTalk) {
				if (_talkThread != null) {
					stopAudioTalkThread();
					showAudioTalkView(false);
				} else if (isGranted(Manifest.permission.RECORD_AUDIO)) {
					startAudioTalk();
				} else {
					ActivityCompat.requestPermissions(_activity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_TALK);
				}
			} else if (id == R.id.btn_stopTalk) {
				stopAudioTalkThread();
				showAudioTalkView(false);
			}
		}

		private void send(int entry) {
			if (_handler != null)
				_handler.sendEmptyMessage(entry);
		}

		private void startAudioTalk() {
			if (_camera == null || !isEnableAudio())
				return;
			stopAudioTalkThread();
			showAudioTalkView(true);
			_talkThread = new AudioTalkThread(_camera);
			_talkThread.start();
		}

		/** The microphone was allowed (request 101): the talk starts. */
		public void onGrantedPermission(int requestCode) {
			if (requestCode == REQUEST_AUDIO_TALK)
				startAudioTalk();
		}

		/** The camera can talk and the account may. */
		public boolean isEnableAudio() {
			return _camera != null && _camera.isAudioTalk() && getDvr() != null && getDvr().isPermissionAudioTalk();
		}

		public void showAudioTalkView(boolean isShow) {
			_audioTalkView.setVisibility(isShow ? View.VISIBLE : View.GONE);
		}

		/** Back closes the talk first: true when it did. */
		public boolean doKeyDown() {
			if (_audioTalkView.getVisibility() == View.VISIBLE) {
				stopAudioTalkThread();
				showAudioTalkView(false);
				return true;
			}
			return false;
		}

		/** Ends what belongs to the camera shown before another one comes. */
		public void readyToChangeCamera() {
			stopAudioTalkThread();
			showAudioTalkView(false);
		}

		public void showToolbar() {
			_toolbar.setVisibility(View.VISIBLE);
		}

		void hideToolbar() {
			_toolbar.setVisibility(View.GONE);
			showAudioTalkView(false);
			stopAudioTalkThread();
		}
	}

	/** The camera tools: other camera, snapshot, SD/HD, POS, relays and the talk entry. */
	public class FullSizeToolbar implements View.OnClickListener {
		FullSizeToolbar() {
			for (int id : new int[]{R.id.btn_prevCamera, R.id.btn_nextCamera, R.id.btn_snapshot, R.id.btn_sdHd,
					R.id.btn_pos, R.id.btn_fullRelay}) {
				findViewById(id).setOnClickListener(this);
			}
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_prevCamera) {
				changeCamera(-1);
			} else if (id == R.id.btn_nextCamera) {
				changeCamera(1);
			} else if (id == R.id.btn_snapshot) {
				takeSnapshot();
			} else if (id == R.id.btn_sdHd) {
				if (_camera == null)
					return;
				_camera.setIsSubstream(!_camera.isSubstream());
				Settings.getInstance().setIsSd(_camera.isSubstream());
				setSdHd(false);
				setHasFirstImageNotShown();
				show264Image();
			} else if (id == R.id.btn_pos) {
				if (_pos.getVisibility() == View.VISIBLE) {
					showHidePosInfo(false);
					stopPosThread();
					Settings.getInstance().setIsShowPosInfo(false);
				} else {
					showHidePosInfo(true);
				}
			} else if (id == R.id.btn_fullRelay) {
				if (_relayList.isShowing())
					dismissRelayList();
				else
					showRelayList(getCloudIndex(), getDvrIndex(), _camera, isVCM());
			}
		}

		/** The SD/HD entry names the stream shown; it works while an H.264 stream shows. */
		void setSdHd(boolean isEnabled) {
			TextView sdHd = findViewById(R.id.btn_sdHd);
			sdHd.setText(_camera != null && _camera.isSubstream() ? R.string.live_sd : R.string.live_hd);
			sdHd.setEnabled(isEnabled);
		}

		/** The talk entry is offered when the camera can talk and the account may. */
		public void checkAudio() {
			setVisible(R.id.btn_audioTalk, _mainToolbar.isEnableAudio());
		}

		/** Saves the picture shown; below Android 13 once storage may be written (request 103). */
		private void takeSnapshot() {
			if (_currentImage == null) {
				_app.ToastMessage(R.string.live_noImage);
			} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2 && !isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				ActivityCompat.requestPermissions(_activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_SNAPSHOT);
			} else {
				saveSnapshot();
			}
		}

		/** Storage may be written (request 103): the snapshot is saved. */
		public void onGrantedPermission(int requestCode) {
			if (requestCode == REQUEST_SNAPSHOT)
				saveSnapshot();
		}

		/** The picture as "<camera>_<yyyyMMdd_HHmmss>.jpg" in the image folder of the settings. */
		private void saveSnapshot() {
			if (_currentImage == null || _camera == null)
				return;
			File dir = new File(Settings.getInstance().getImagePath());
			String name = (_camera.getName() + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()))
					.replaceAll("[^A-Za-z0-9_-]", "_") + ".jpg";
			File file = new File(dir, name);
			try {
				if (!dir.isDirectory() && !dir.mkdirs())
					throw new IOException("no folder " + dir);
				try (FileOutputStream out = new FileOutputStream(file)) {
					if (!_currentImage.compress(Bitmap.CompressFormat.JPEG, 90, out))
						throw new IOException("not encoded");
				}
				MediaScannerConnection.scanFile(_activity, new String[]{file.getPath()}, null, null);
				_app.ToastMessage(_activity.getString(R.string.live_snapshotSaved, name));
			} catch (IOException e) {
				MLog.e(TAG, "saveSnapshot: " + e);
				_app.ToastMessage(R.string.live_snapshotFailed);
			}
		}
	}
}
