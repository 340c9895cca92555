/*
 * Shows the push-notification switch plus entry rows for server, cloud and VCM lists, with the
 * list sizes in their labels. A tap on the switch checks for Google Play services, a registration
 * id and isHasDelOldPush. It then shows a cancellable progress dialog and posts a Register or
 * Unregister request to PushServer. The reply comes back through MyHandler to
 * openNotificationRoot; only a reply with what == 0 flips isPush and saves it.
 */
package com.evvavio.setting;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.evvavio.common.DVRListActivity;
import com.evvavio.common.DatabaseHelper;
import com.evvavio.library.common.LibraryStopAppActivity;
import com.evvavio.library.common.Utils;
import com.evvavio.library.setting.Settings;
import com.evvavio.push.PushServer;
import com.evvavio.vigilclientview2.R;
import com.evvavio.vigilclientview2.VigilClientApp;

import java.lang.ref.WeakReference;

public class NotificationActivity extends LibraryStopAppActivity implements View.OnClickListener {
    private VigilClientApp _app;
	private RelativeLayout _rlContent = null;
	private ImageView _cb_notification = null;
	private ProgressDialog _progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);
		_app = (VigilClientApp) getApplicationContext();
		initTopBar();
		initView();
	}
	
	private void initTopBar(){
			((TextView)findViewById(R.id.tv_title)).setText(R.string.notification);
			findViewById(R.id.btn_left).setOnClickListener(this);
	}

	private void initView() {
		_cb_notification = findViewById(R.id.cb_switch);
		_cb_notification.setOnClickListener(this);
		_rlContent = findViewById(R.id.rl_content);
		showUI(Settings.getInstance().isPush());
		// Each label gets a list size as its format argument, so with 3 servers the label shows
		// that count of 3.
		String str_dvr_server = getResources().getString(R.string.menu_vigil_server, Settings.getInstance().getDvrList(0, false).size());
		String str_cloud = getResources().getString(R.string.menu_cloud, Settings.getInstance().getVigilCloud().size());
		String str_vcm = getResources().getString(R.string.menu_vcm, Settings.getInstance().getVCMGroup().size());
		TextView dvr = findViewById(R.id.tv_dvrList);
		TextView cloud = findViewById(R.id.tv_cloudList);
		TextView vcm = findViewById(R.id.tv_vcmList);
		dvr.setText(str_dvr_server);
		cloud.setText(str_cloud);
		vcm.setText(str_vcm);
		RelativeLayout rl_dvr  = findViewById(R.id.rl_dvrList);
		RelativeLayout rl_cloud  = findViewById(R.id.rl_cloudList);
		RelativeLayout rl_vcm  = findViewById(R.id.rl_vcmList);
		rl_dvr.setOnClickListener(this);
		rl_cloud.setOnClickListener(this);
		rl_vcm.setOnClickListener(this);
	}

	private void showUI(boolean isChecked) {
		if (isChecked) {
			_rlContent.setVisibility(View.VISIBLE);
            _cb_notification.setImageResource(com.evvavio.library.R.drawable.switch_on);
		} else {
			// INVISIBLE hides the rows but keeps their space, so the layout does not shift when
			// the switch is toggled.
			_rlContent.setVisibility(View.INVISIBLE);
            _cb_notification.setImageResource(com.evvavio.library.R.drawable.switch_off);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.btn_left:
				onBackPressed();
				break;
			case R.id.cb_switch:
				// Repeated quick taps are ignored, so two requests are not sent back to back.
				if (Utils.isFastDoubleClick())
					return;
				if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS)
					_app.getLibraryApp().ToastMessage("No Google Play Service.");
				else if (!_app.getRegistrationId().isEmpty() && _app.isHasDelOldPush()) {
					// Requires a non-empty registration id and that the old push registration has
					// been removed; otherwise only the registrationFailed message is shown.
					_progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.library_waitForLoginDvr), true);
					_progressDialog.setCanceledOnTouchOutside(false);
					_progressDialog.setCancelable(true);
					// Cancelling only closes the dialog and redraws from the unchanged setting;
					// the request keeps running, and its later reply is still applied.
					_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showUI(Settings.getInstance().isPush());
							_progressDialog = null;
						}
					});
					MyHandler hr = new MyHandler(NotificationActivity.this);
					// The endpoint follows the current state (on means Unregister, off means
					// Register), and the stored state flips only after a successful reply.
					String args = Settings.getInstance().isPush() ? "/Subscriber/Unregister" : "/Subscriber/Register";
					new PushServer(hr, args, _app.getJSONString(), "Post").getHTMLContent();
				} else {
					_app.getLibraryApp().ToastMessage(R.string.registrationFailed);
				}
				break;
			case R.id.rl_dvrList:
				Intent intent = new Intent();
				intent.setClass(this, DVRListActivity.class);
				// FOR_NOTIFICATION tells the list where it was opened from, and CloudIndex 0
				// selects the first cloud entry.
				intent.putExtra("ComeFrom", DVRListActivity.FOR_NOTIFICATION);
				intent.putExtra("CloudIndex", 0);
				startActivity(intent);
				break;
			case R.id.rl_vcmList:
			case R.id.rl_cloudList:
				Intent listIntent = new Intent();
				// One list activity serves both rows; isVCM is true only for the VCM row.
				listIntent.putExtra("isVCM",view.getId() == R.id.rl_vcmList);
				listIntent.setClass(this, VCMCloudListActivity.class);
				startActivity(listIntent);
				break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Every back navigation, including btn_left, saves the setting info.
		DatabaseHelper _db = new DatabaseHelper(_app);
		_db.saveSettingInfo();
	}

	@SuppressLint("HandlerLeak")
	static class MyHandler extends Handler {
		/**
		 * Held weakly so that a pending reply does not keep a finished screen alive; if the screen
		 * is gone, the reply is dropped and isPush is not changed.
		 */
		private final WeakReference<NotificationActivity> _outer;

		public MyHandler(NotificationActivity activity) {
			_outer = new WeakReference<NotificationActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			NotificationActivity outer = _outer.get();
			if (outer != null)
				outer.openNotificationRoot(msg);
		}
	}

	private void openNotificationRoot(Message msg) {
		// The dialog is null after a cancel, so only a dialog that is still open gets dismissed.
		if (_progressDialog != null) _progressDialog.dismiss();
		if (msg.what == 0) {
			// A what of 0 counts as success: the switch state is flipped and saved right away.
			Settings.getInstance().setIsPush(!Settings.getInstance().isPush());
			DatabaseHelper _db = new DatabaseHelper(_app);
			_db.saveSettingInfo();
		} else
			_app.getLibraryApp().ToastMessage(R.string.messagePushFailed);
		// Redraws in every case, so a failure shows the unchanged state again.
		showUI(Settings.getInstance().isPush());
	}
}
