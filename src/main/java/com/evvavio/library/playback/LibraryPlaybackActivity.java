package com.evvavio.library.playback;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evvavio.library.R;
import com.evvavio.library.common.LibraryApp;
import com.evvavio.library.common.LibraryStopAppActivity;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.Camera;

import java.util.List;

/**
 * Plays back one session that StartPlaybackThread opened (extras session, total, frameNum,
 * timeFrom, timeTo, smartString, Threshold, isShowSmart, isPause, Camera). With isPause it shows
 * the frame found for the requested time, otherwise it plays from frameNum.
 */
public class LibraryPlaybackActivity extends LibraryStopAppActivity implements View.OnClickListener {
	public static boolean _isNeedChooseCamera = false;
	static final int RENEW_SLEEP_TIME = 1000;
	private static final int MAX_RENEW_COUNT = 5;

	protected LibraryApp _app;
	protected PlaybackView _playbackView;
	private String _timeFrom;
	private String _timeTo;
	private String _smartString;
	private int _threshold;
	private boolean _isShowSmart;
	private int _renewCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playback);
		_app = Settings.getInstance().getLibApp(this);

		Bundle bundle = getIntent().getExtras();
		Camera camera = (Camera) bundle.getSerializable("Camera");
		_timeFrom = bundle.getString("timeFrom");
		_timeTo = bundle.getString("timeTo");
		_smartString = bundle.getString("smartString");
		_threshold = bundle.getInt("Threshold");
		_isShowSmart = bundle.getBoolean("isShowSmart");

		((TextView) findViewById(R.id.tv_title)).setText(camera.getName() != null ? camera.getName() : camera.getDvr().getDvrName());
		findViewById(R.id.btn_left).setOnClickListener(this);
		_playbackView = new PlaybackView(_app, this);
		((FrameLayout) findViewById(R.id.fl_playback)).addView(_playbackView);
		_playbackView.setSession(camera, bundle.getInt("session"), bundle.getInt("total"));
		List<Camera> cameras = camera.getDvr().getCameraList();
		_playbackView.setCameraButtonVisibility(_isNeedChooseCamera && cameras != null && cameras.size() > 1);
		if (bundle.getBoolean("isPause"))
			_playbackView.showFrame(bundle.getInt("frameNum"));
		else
			_playbackView.play(bundle.getInt("frameNum"));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_left)
			onBackPressed();
	}

	@Override
	public void onBackPressed() {
		_playbackView.stop();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		_playbackView.stop();
		super.onDestroy();
	}

	/** Another screen replaces this one: its frames stop. */
	public void hideLiveView() {
		_playbackView.stop();
		_playbackView.setVisibility(View.INVISIBLE);
	}

	public void stopPlayback() {
		_playbackView.stop();
	}

	public void restartPlayback() {
		_playbackView.restart();
	}

	/** true when the DVR's answer asks for a new session rather than an error text. */
	boolean isToRenewSession(int what) {
		return false;
	}

	/**
	 * Opens a new session for the same period after the DVR lost this one; StartPlaybackThread
	 * answers with startWithNewSession. Gives up after a few tries.
	 */
	public void getNewSession(int sleepTime) {
		if (_renewCount++ >= MAX_RENEW_COUNT) {
			_app.ToastMessage(R.string.library_addDvrFailed);
			return;
		}
		StartPlaybackThread thread = new StartPlaybackThread(_app, this, _playbackView.getCamera(), false, 0,
				_timeFrom, _timeTo, null, _isShowSmart, _smartString, _threshold, null, null, null);
		thread.setIsPatchForCubeCamera(sleepTime);
		thread.start();
	}

	public void startWithNewSession(int session) {
		_renewCount = 0;
		_playbackView.setSession(session);
		_playbackView.restart();
	}

	/**
	 * Lists the DVR's cameras; another one is played back for the same period from the time
	 * shown, in a new screen that replaces this one.
	 */
	void chooseCamera() {
		final Camera current = _playbackView.getCamera();
		final List<Camera> cameras = current.getDvr().getCameraList();
		String[] names = new String[cameras.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = cameras.get(i).getName();
		}
		new AlertDialog.Builder(this).setTitle(R.string.playback_camera).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Camera camera = cameras.get(which);
				if (camera.getNumber().equals(current.getNumber()))
					return;
				Settings.getInstance().getPosInfoVector().clear();
				ProgressDialog progressDialog = ProgressDialog.show(LibraryPlaybackActivity.this, "",
						getString(R.string.library_waitForLoginDvr), true);
				new StartPlaybackThread(_app, LibraryPlaybackActivity.this, camera, false, 0, _timeFrom, _timeTo,
						_playbackView.getCurrentTime(), _isShowSmart, _smartString, _threshold, null, progressDialog, null).start();
			}
		}).show();
	}
}
