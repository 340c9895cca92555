/*
 * Shows how many DVR servers, cloud entries and VCM groups are configured and opens the screen
 * that edits each list, refreshing the counts when that screen returns. It also toggles push
 * notifications: a tap on the switch must pass several checks, then shows a cancelable progress
 * dialog and posts a register or unregister request through PushServer. The reply reaches
 * openNotificationRoot through MyHandler, which flips and saves the push flag on success. showUI
 * always draws the switch from the stored flag.
 */
package com.evvavio.setting;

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
import com.evvavio.common.ConfigVCMCloudActivity;
import com.evvavio.common.DVRListActivity;
import com.evvavio.common.DatabaseHelper;
import com.evvavio.library.common.LibraryStopAppActivity;
import com.evvavio.library.common.Utils;
import com.evvavio.library.setting.Settings;
import com.evvavio.live.MainActivity;
import com.evvavio.push.PushServer;
import com.evvavio.vigilclientview2.R;
import com.evvavio.vigilclientview2.VigilClientApp;

import java.lang.ref.WeakReference;

public class ServerConfigurationActivity extends LibraryStopAppActivity implements View.OnClickListener{
    private ImageView _cb_notification = null;
    private TextView _tv_description = null;
    /**
     * Application context cast to VigilClientApp; it supplies toasts, the registration id and the
     * push request body.
     */
    private VigilClientApp _app = null;
    /**
     * Non-null only while a push request is pending and its dialog has not been cancelled.
     */
    private ProgressDialog _progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_configuration);
        _app = (VigilClientApp) getApplicationContext();

        initTopBar();
        initView();
    }
    private void initTopBar() {
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.menu_server_configuration);
        findViewById(R.id.btn_left).setOnClickListener(this);
    }

    private void initView() {

        RelativeLayout rl_vigilServer = findViewById(R.id.rl_vigilServer);
        RelativeLayout rl_cloud = findViewById(R.id.rl_cloud);
        RelativeLayout rl_vcm = findViewById(R.id.rl_vcm);
        rl_vigilServer.setOnClickListener(this);
        rl_cloud.setOnClickListener(this);
        rl_vcm.setOnClickListener(this);
        TextView tv_vigilServer = findViewById(R.id.tv_vigilServer);
        TextView tv_cloud = findViewById(R.id.tv_cloud);
        TextView tv_vcm = findViewById(R.id.tv_vcm);
        // A null list counts as zero. The same counter is reset and reused for each of the three
        // labels, and each count is formatted into its string resource.
        int count = 0;
        if (Settings.getInstance().getDvrList(0, false) != null) {
            count = Settings.getInstance().getDvrList(0, false).size();
        }
        tv_vigilServer.setText(getResources().getString(R.string.menu_vigil_server, count));
        count = 0;
        if (Settings.getInstance().getVigilCloud() != null) {
            count = Settings.getInstance().getVigilCloud().size();
        }
        tv_cloud.setText(getResources().getString(R.string.configuration_cloud, count));
        count = 0;
        if (Settings.getInstance().getVCMGroup() != null) {
            count = Settings.getInstance().getVCMGroup().size();
        }
        tv_vcm.setText(getResources().getString(R.string.configuration_vcm, count));

        _cb_notification = findViewById(R.id.cb_switch);
        _cb_notification.setOnClickListener(this);
        _tv_description = findViewById(R.id.tv_description);
        // Also called from openNotificationRoot and from the cancel listener, so the switch image
        // always matches the stored flag.
        showUI(Settings.getInstance().isPush());
    }
    private void showUI(boolean isChecked){
        if(isChecked){
            _tv_description.setVisibility(View.VISIBLE);
            _cb_notification.setImageResource(com.evvavio.library.R.drawable.switch_on);
        }else{
            // INVISIBLE rather than GONE keeps the description's space, so the layout does not
            // shift when the switch toggles.
            _tv_description.setVisibility(View.INVISIBLE);
            _cb_notification.setImageResource(com.evvavio.library.R.drawable.switch_off);
        }
    }
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.rl_vigilServer:
                intent = new Intent();
                intent.setClass(this, DVRListActivity.class);
                // All three child screens are started with request code 1, which onActivityResult
                // uses to reload the counts.
                intent.putExtra("ComeFrom", DVRListActivity.FOR_SETTINGS);
                intent.putExtra("CloudIndex", 0);
                startActivityForResult(intent, 1);
                break;
            case R.id.rl_cloud:
                intent = new Intent();
                intent.putExtra("isVCM", false);
                intent.setClass(this, ConfigVCMCloudActivity.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.rl_vcm:
                intent = new Intent();
                intent.putExtra("isVCM", true);
                intent.setClass(this, ConfigVCMCloudActivity.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.cb_switch:
                // Ignores a tap that follows the previous one too quickly, so one gesture cannot
                // send two requests.
                if(Utils.isFastDoubleClick()){
                    return;
                }

                // Push needs Google Play services, a non-empty registration id and isHasDelOldPush
                // true. Any failed check shows a toast and leaves the flag unchanged.
                int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
                if (ConnectionResult.SUCCESS != resultCode) {
                    _app.getLibraryApp().ToastMessage("No Google Play Service.");
                    return;
                }

                if(_app.getRegistrationId().isEmpty()) {
                    _app.getLibraryApp().ToastMessage(R.string.registrationFailed);
                    return;
                }

                // The handler is created in onClick on the UI thread, so the reply is handled on
                // that thread.
                MyHandler handler = new MyHandler(this);
				if (_app.isHasDelOldPush()){
					_progressDialog = ProgressDialog
							.show(ServerConfigurationActivity.this, "",
									getResources().getString(
											R.string.library_waitForLoginDvr),
									true);
					_progressDialog.setCanceledOnTouchOutside(false);
					// Back can cancel the dialog, but touches outside it cannot.
					_progressDialog.setCancelable(true);
					_progressDialog
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									// A reply that arrives later still updates the stored flag
									// in openNotificationRoot. The switch is redrawn from the
									// stored flag as it is now.
									showUI(Settings.getInstance().isPush());
									_progressDialog = null;
								}
							});
					// The endpoint follows the current flag: if push is on the request
					// unregisters, otherwise it registers. The flag itself changes only after a
					// success reply.
					String service = "/Subscriber/Register";
					if (Settings.getInstance().isPush())
						service = "/Subscriber/Unregister";
					PushServer pushServer = new PushServer(handler, service,
							_app.getJSONString(), "Post");
					pushServer.getHTMLContent();
				} else {
        		_app.getLibraryApp().ToastMessage(R.string.registrationFailed);
        	}
                break;
			default:
				break;
        }
    }
    /**
     * Handles the push server reply, also after the dialog was cancelled. what 0 means success,
     * which flips the push flag and saves it. Any other value shows a failure message. Both paths
     * redraw the switch from the stored flag.
     */
    private void openNotificationRoot(Message msg) {
        if (_progressDialog != null)
            _progressDialog.dismiss();
        if(msg.what == 0) {
            Settings.getInstance().setIsPush(!Settings.getInstance().isPush());
            DatabaseHelper databaseHelper = new DatabaseHelper(_app);
            databaseHelper.saveSettingInfo();
        } else {
            _app.getLibraryApp().ToastMessage(R.string.messagePushFailed);
        }
        showUI(Settings.getInstance().isPush());
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The edit-DVR result code is checked before the request code. That result is passed up to
        // the caller and this screen closes instead of reloading.
        if (resultCode == MainActivity.RESULT_CODE_FOR_EDIT_DVR) {
            setResult(MainActivity.RESULT_CODE_FOR_EDIT_DVR, data);
            finish();
        } else if (requestCode == 1) {
            // reload data
            initTopBar();
            // Rebuilds the labels and click listeners so counts changed by the child screen
            // appear.
            initView();
        }
    }

    /**
     * Static with a WeakReference, so it does not hold the activity strongly. Once the activity is
     * gone, a late reply is dropped and the push flag stays as it was.
     */
    static class MyHandler extends Handler {
        private final WeakReference<ServerConfigurationActivity> _outer;

        public MyHandler(ServerConfigurationActivity outer) {
            _outer = new WeakReference<>(outer);
        }

        @Override
        public void handleMessage(Message msg) {
            ServerConfigurationActivity serviceConfig = _outer.get();
            if (serviceConfig != null) {
                serviceConfig.openNotificationRoot(msg);
            }
        }
    }
}
