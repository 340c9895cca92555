/*
 * Shows a per-DVR menu with display all, camera select, relay, POS, refresh and playback entries,
 * hiding those the DVR cannot use. A tap first does its local action, if any, then closes the
 * dialog and passes the tapped view id to the caller's callback. Relay, POS and playback have no
 * local action here, so the caller handles them from that id.
 */
package com.evvavio.common;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.evvavio.library.common.DialogView;
import com.evvavio.library.setting.Permissions;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.vigilclientview2.R;
import com.evvavio.vigilclientview2.VigilClientApp;

import java.util.ArrayList;
import java.util.List;

public class DialogDvrMenu extends DialogView implements View.OnClickListener {

	private final VigilDvr _dvr;
	private final VigilClientApp _app;
	private final Context _context;
	private final OnCallBackListener _onCallBackListener;
	
	public interface OnCallBackListener {
		void onCallBack(int viewId);
	}
	
	public DialogDvrMenu(final Context context, final VigilDvr dvr, final OnCallBackListener onCallBackListener) {
		super(context, R.layout.dialog_mode_select);
		_context = context;
		_dvr = dvr;
		_app = (VigilClientApp)(context.getApplicationContext());
		_onCallBackListener = onCallBackListener;
	}

	@Override
	public void showDialog() {
		super.showBegin(false);

		dialog.setCanceledOnTouchOutside(true);

		View btnDisplayAllBtn = dialog.findViewById(R.id.btn_displayAll);
		View btnCameraSelectBtn = dialog.findViewById(R.id.btn_cameraSelect);
		View btnRelay = dialog.findViewById(R.id.btn_relay);
		View btnPOS = dialog.findViewById(R.id.btn_pos);
		View btnRefresh = dialog.findViewById(R.id.btn_refresh);
		View btnCRPlay = dialog.findViewById(R.id.btn_play_back);

		btnDisplayAllBtn.setOnClickListener(this);
		btnCameraSelectBtn.setOnClickListener(this);
		btnRelay.setOnClickListener(this);
		btnPOS.setOnClickListener(this);
		btnRefresh.setOnClickListener(this);
		btnCRPlay.setOnClickListener(this);

		// Counts hidden groups among cameras, relay and POS; the playback button is not counted.
		int hideButton = 0;
		// A null or empty camera list hides both display modes as one group.
		if (_dvr.getCameraList() == null || _dvr.getCameraList().isEmpty()) {
			hideButton++;
			btnDisplayAllBtn.setVisibility(View.GONE);
			btnCameraSelectBtn.setVisibility(View.GONE);
		}

		// permission 3: relay
		if (!_dvr.isDio() || !Permissions.getInstance().checkPermission(
				Permissions.RELAY, _dvr.getCloudIndex(), _dvr.getDvrIndex(), _dvr.isVCM())) {
			// Relay needs both DIO support and the relay permission for this DVR's cloud and
			// index.
			hideButton++;
			btnRelay.setVisibility(View.GONE);
		}
		// permission 4: POS
		if (!_dvr.isPos() || !Permissions.getInstance().checkPermission(
				Permissions.POS, _dvr.getCloudIndex(), _dvr.getDvrIndex(), _dvr.isVCM())) {
			// POS likewise needs both POS support and the POS permission.
			hideButton++;
			btnPOS.setVisibility(View.GONE);
		}

		if (_dvr.isCRSupport()) {
			btnCRPlay.setVisibility(View.VISIBLE);
		} else {
			btnCRPlay.setVisibility(View.GONE);
		}

		// Only when all three groups are hidden does refresh get item_refresh_bg. For example, no
		// cameras and no relay permission with POS shown gives a count of 2 and item_bottom_bg.
		if (hideButton==3) {
			btnRefresh.setBackgroundResource(com.evvavio.library.R.drawable.item_refresh_bg);
		} else {
			btnRefresh.setBackgroundResource(com.evvavio.library.R.drawable.item_bottom_bg);
		}
		super.showEnd();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_cameraSelect:
				_app.setDisplayAll(false);
				break;
			case R.id.btn_displayAll:
				_app.setDisplayAll(true);
				break;
			case R.id.btn_refresh:
				// The app is initialized with the hosting activity before the refresh check, so
				// the context must be an Activity.
				_app.initialize((Activity)_context);
				// While another refresh is running this returns early, so the dialog stays open
				// and the callback is not called.
				if (_app.getLibraryApp()._refreshingDvrCount > 0)
				{
					_app.getLibraryApp().ToastMessage(com.evvavio.library.R.string.messagerefreshing);
					return;
				}
				String jsonString = null;
				// Only a push-registered DVR sends its JSON with the refresh; otherwise null is
				// passed.
				if (_dvr.hasRegisteredForPush())
				{
					List<VigilDvr> dvrs = new ArrayList<>();
					dvrs.add(_dvr);
					jsonString = _app.getDvrJSONString(dvrs);
				}
				_app.getLibraryApp().refreshDvrInfo(_dvr.getCloudIndex(), _dvr.getDvrIndex(), true, _dvr.isVCM(), jsonString);
				break;
			default:
				break;
		}
		// Every other path, including unknown ids, closes the dialog and reports the tapped id.
		closeDialog(false);
		_onCallBackListener.onCallBack(view.getId());
	}
}
