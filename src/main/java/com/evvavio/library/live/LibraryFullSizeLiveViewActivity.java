package com.evvavio.library.live;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.evvavio.library.R;
import com.evvavio.library.common.LibraryApp;
import com.evvavio.library.common.LibraryStopAppActivity;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.Camera;
import com.evvavio.library.structure.VigilDvr;

import java.util.List;

/**
 * One camera large as a screen of its own: the FullSizeLiveView of the camera in the extra
 * "Camera". Its top bar goes back and to full screen; a tap on the picture brings the bars back.
 */
public class LibraryFullSizeLiveViewActivity extends LibraryStopAppActivity implements View.OnClickListener {
	/** Set by the main screen: the toolbar may change to the DVR's other cameras. */
	public static boolean _isNeedChooseCamera = false;
	/** Message the main screen's handler reads to close the alarm popup left behind. */
	private static final int TASK_CLOSE_ALARM = 6;

	private LibraryApp _app;
	private FullSizeLiveView _liveView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_app = Settings.getInstance().getLibApp(this);
		Bundle extras = getIntent().getExtras();
		Camera camera = extras == null ? null : (Camera) extras.getSerializable("Camera");
		if (camera == null || camera.getDvr() == null) {
			finish();
			return;
		}
		_liveView = new FullSizeLiveView(_app, this);
		setContentView(_liveView);
		_liveView.setTopBarBackListener(this, R.drawable.btn_back_bg);
		_liveView.setCamera(getSettingsCamera(camera));
		_liveView.showFlag();
		_liveView.setToolbar();
		_liveView._mainToolbar._fullSizeToolbar.checkAudio();
		Handler mainHandler = _app.getHandlerForMainActivity();
		if (mainHandler != null)
			mainHandler.sendEmptyMessage(TASK_CLOSE_ALARM);
	}

	/** The extra is a copy: the same camera of the DVR the settings hold, when there is one. */
	private static Camera getSettingsCamera(Camera camera) {
		List<VigilDvr> dvrList = Settings.getInstance().getDvrList(camera.getCloudIndex(), camera.isVCM());
		int dvrIndex = camera.getDvrIndex();
		if (dvrList == null || dvrIndex < 0 || dvrIndex >= dvrList.size() || !LibraryApp.isSameDvr(dvrList.get(dvrIndex), camera.getDvr()))
			return camera;
		List<Camera> cameras = dvrList.get(dvrIndex).getCameraList();
		for (int i = 0; cameras != null && i < cameras.size(); i++) {
			if (cameras.get(i).getNumber() != null && cameras.get(i).getNumber().equals(camera.getNumber()))
				return cameras.get(i);
		}
		return camera;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (_app._isAutoDisconnected) {
			_liveView.showSignalLossText(true, R.string.library_messageAutoDisconnect);
		} else {
			_liveView.setIsH264(true);
			_liveView.show264Image();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		_liveView.stopAudioTalkThread();
		_liveView.getMainToolbar().showAudioTalkView(false);
		_liveView.stopThreadByForce();
		_liveView.stopPosThread();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_back) {
			finish();
		} else if (id == R.id.btn_right2 || id == R.id.btn_showBar) {
			boolean isHide = id == R.id.btn_right2;
			_liveView.setIsHideToolbar(isHide);
			_liveView.setTopBarVisibility(isHide ? View.GONE : View.VISIBLE);
			if (isHide)
				_liveView.hideToolbar();
			else
				_liveView.showToolbar();
			Settings.getInstance().setShowBar(this, isHide);
		}
	}

	@Override
	public void onBackPressed() {
		if (_liveView != null && _liveView.getMainToolbar().doKeyDown())
			return;
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
			return;
		if (requestCode == FullSizeLiveView.REQUEST_AUDIO_TALK)
			_liveView._mainToolbar.onGrantedPermission(requestCode);
		else if (requestCode == FullSizeLiveView.REQUEST_SNAPSHOT)
			_liveView._mainToolbar._fullSizeToolbar.onGrantedPermission(requestCode);
	}

	/** The network went away. */
	public void stopForNet() {
		_liveView.stopThreadByForce();
		_liveView.showSignalLossText(true, R.string.library_NoNetwork);
	}

	/** The network came back. */
	public void restartForNet() {
		_liveView.show264Image();
	}

	/** The relay-disconnect period ended: a camera reached through the relay stops. */
	public void stopForRelay() {
		if (FullSizeLiveView.isRelay(_liveView.getCamera())) {
			_liveView.stopThreadByForce();
			_liveView.showSignalLossText(true, R.string.library_messageAutoDisconnectRelay);
		}
	}
}
