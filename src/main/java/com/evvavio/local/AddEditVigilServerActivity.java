/*
 * Adds a new server entry or edits a stored one, and can also open its camera list or its alarm
 * settings. The user fills a form in one of two modes: Vigil Connect, which needs an alias, or
 * direct, which needs a host and port. A QR scan can fill the alias. On save, generateDVR builds a
 * fresh VigilDvr from the fields, and checkInputDvrInfo validates it. loginDVR then starts a
 * LoginDvrServerThread whose reply comes back through MyHandler to showResult. showResult writes
 * the entry to the database and returns its position to the caller. The alarm-settings screen
 * hands back JSON, which is posted to the push server, and MyHandler routes that reply to
 * showSaveAlarmSettingsResult.
 */
package com.evvavio.local;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.zxing.client.android.CaptureActivity;
import com.evvavio.common.DatabaseHelper;
import com.evvavio.library.common.DialogConfirm;
import com.evvavio.library.common.LibraryApp;
import com.evvavio.library.common.LibraryStopAppActivity;
import com.evvavio.library.common.LoginDvrServerThread;
import com.evvavio.library.common.RuntimePermissionUtils;
import com.evvavio.library.common.Utils;
import com.evvavio.library.setting.CommonDatabase;
import com.evvavio.library.setting.Permissions;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.live.MainActivity;
import com.evvavio.push.AlarmSettingsActivity;
import com.evvavio.push.PushServer;
import com.evvavio.setting.DialogVigilConnectMessage;
import com.evvavio.vigilclientview2.R;
import com.evvavio.vigilclientview2.VigilClientApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Serves as its own click, switch-change and runtime-permission callback, so every button, switch
 * and grant lands in the methods below.
 */
public class AddEditVigilServerActivity extends LibraryStopAppActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RuntimePermissionUtils.GrantedToDo {

    /**
     * Rows that onCheckedChanged swaps when Vigil Connect is toggled: alias is shown in Vigil
     * Connect mode, host and port otherwise.
     */
    private View _itemAlias, _itemHost, _itemPort;
    /**
     * Non-null only while a login reply is awaited. Cancelling the dialog sets it to null, and
     * showResult then drops the reply.
     */
    private ProgressDialog _progressDialog;
    private VigilClientApp _app;
    /**
     * True unless the starting intent carries isEdit=true.
     */
    private boolean _isAdd;
    /**
     * In edit mode, _oldDvr is the stored entry and _currentDvr starts as that same object.
     * generateDVR replaces _currentDvr with a new object on every save, while _oldDvr keeps the
     * stored values.
     */
    private VigilDvr _currentDvr, _oldDvr;
    private EditText _etDvrName;
    private EditText _etUserName;
    private EditText _etAlias;
    private EditText _etPassWord;
    private EditText _etDvrIp;
    private EditText _etDvrPort;
    private Switch _cbUseSiteName;
    private Switch _cbVigilConnect;
    private static final int SCAN_REQUEST_CODE = 1000;
    private View _ll_description, tv_switch, tv_switch_s;
    /**
     * Holds the typed description while the site-name switch is on, so it can be put back when the
     * switch is turned off.
     */
    private String _description;
    private ImageView _imgLineAlias,_imgLineHost,_imgLinePort;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initTopBar and initView look up their views.
        setContentView(R.layout.activity_add_edit_vigil_server);
        _app = (VigilClientApp) getApplicationContext();

        initTopBar();

        initView();
    }

    private void initTopBar() {
        TextView title = findViewById(R.id.tv_title);
        // Edit mode later overwrites this title with the stored DVR name in initView.
        title.setText(R.string.addDVR);

        FrameLayout buttonLeft = findViewById(R.id.btn_left);
        buttonLeft.setOnClickListener(this);

        // The second right-hand button is the QR scan button; it starts the camera-permission
        // request.
        FrameLayout buttonRight2 = findViewById(R.id.btn_right2);
        buttonRight2.setVisibility(View.VISIBLE);
        ImageButton imgRight2 = findViewById(R.id.img_right2);
        imgRight2.setImageResource(R.drawable.btn_scan_bg);
        buttonRight2.setOnClickListener(this);
    }

    private void initView() {
        // A missing extra means add mode.
        _isAdd = !getIntent().getBooleanExtra("isEdit", false);
        View rl_cameraList = findViewById(R.id.rl_cameraList);
        View rl_notification = findViewById(R.id.rl_notification);
        TextView tv_space = findViewById(R.id.tv_space);

        ImageView img_line_space = findViewById(R.id.img_line_space);
        tv_switch = findViewById(R.id.tv_switch);
        tv_switch_s = findViewById(R.id.tv_switch_s);

        _ll_description = findViewById(R.id.ll_description);
        _etDvrName = findViewById(R.id.et_description);
        _cbVigilConnect = findViewById(R.id.cb_vigilConnect);
        _cbUseSiteName = findViewById(R.id.cb_site_name);

        _etAlias = findViewById(R.id.et_alias);
        _etUserName = findViewById(R.id.et_userName);
        _etPassWord = findViewById(R.id.et_password);
        _etDvrIp = findViewById(R.id.et_host);
        _etDvrPort = findViewById(R.id.et_port);
        _itemAlias = findViewById(R.id.ll_alias);
        _itemHost = findViewById(R.id.ll_host);
        _itemPort = findViewById(R.id.ll_port);

        _imgLineAlias = findViewById(R.id.img_line_alias);
        _imgLineHost = findViewById(R.id.img_line_host);
        _imgLinePort = findViewById(R.id.img_line_port);

        findViewById(R.id.btn_save).setOnClickListener(this);
        _cbVigilConnect.setOnCheckedChangeListener(this);
        // The listeners are attached before the setChecked calls below, so those calls run
        // onCheckedChanged whenever they change a switch's state.
        _cbUseSiteName.setOnCheckedChangeListener(this);

        // A new entry has no cameras or alarm settings yet, so those rows and their spacer are
        // hidden.
        if (_isAdd) {
            rl_cameraList.setVisibility(View.GONE);
            rl_notification.setVisibility(View.GONE);
            tv_space.setVisibility(View.GONE);
            img_line_space.setVisibility(View.GONE);

            _cbUseSiteName.setChecked(true);
        } else {
            rl_cameraList.setVisibility(View.VISIBLE);
            rl_cameraList.setOnClickListener(this);
            rl_notification.setVisibility(View.VISIBLE);
            rl_notification.setOnClickListener(this);
            tv_space.setVisibility(View.VISIBLE);
            img_line_space.setVisibility(View.VISIBLE);

            // Edit mode expects DVRId to equal some stored entry's getDvrIndex, because the lines
            // after the loop dereference _currentDvr. Without the extra, 0 is used.
            int oldIndex = getIntent().getIntExtra("DVRId", 0);
            // Arguments (0, false) are the cloud index and VCM flag, matching how showResult calls
            // getDvrList(cloudIndex, isVCM).
            List<VigilDvr> dvrs = Settings.getInstance().getDvrList(0, false);
            // The loop does not break, so if several entries share the index, the last one wins.
            for (int i = 0; i < dvrs.size(); i++) {
                VigilDvr dvr = dvrs.get(i);
                if (dvr.getDvrIndex() == oldIndex) {
                    _oldDvr = dvr;
                    _currentDvr = dvr;
                }
            }

            TextView title = findViewById(R.id.tv_title);
            title.setText(_currentDvr.getDvrName());

            _etDvrName.setText(_currentDvr.getDvrName());
            _etUserName.setText(_currentDvr.getUserName());
            _etPassWord.setText(_currentDvr.getPassword());
            _etDvrIp.setText(_currentDvr.getIP());
            _etDvrPort.setText(_currentDvr.getPort());
            _etAlias.setText(_currentDvr.getAlias());
            _etDvrIp = findViewById(R.id.et_host);
            _etDvrPort = findViewById(R.id.et_port);
            // Seeds _description with the stored name, so turning the site-name switch off
            // restores it.
            _description = _currentDvr.getDvrName();

            // If this changes the switch, onCheckedChanged shows the alias row and fills the alias
            // from the stored alias, or from the serial when the alias is null or empty.
            _cbVigilConnect.setChecked(_currentDvr.isVigilConnect());

            // The switch is on when the stored name equals the site name. onCheckedChanged then
            // writes the site name into the field, which is the same text.
            _cbUseSiteName.setChecked(_currentDvr.getDvrName().equals(_currentDvr.getSiteName()));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Each branch both swaps the row visibility and adjusts the field contents, so switching
        // by user tap, by initView or by showScanResult all give the same layout.
        switch (compoundButton.getId()) {
            case R.id.cb_vigilConnect:
                if (isChecked) {
                    _itemAlias.setVisibility(View.VISIBLE);
                    _itemHost.setVisibility(View.GONE);
                    _itemPort.setVisibility(View.GONE);
                    _imgLineAlias.setVisibility(View.VISIBLE);
                    _imgLineHost.setVisibility(View.GONE);
                    _imgLinePort.setVisibility(View.GONE);
                    // In edit mode, the alias field is refilled from storage each time the switch
                    // is turned on. This replaces whatever the user had typed there.
                    if (!_isAdd){
                        if (_currentDvr.getAlias() != null && !_currentDvr.getAlias().isEmpty()){
                            _etAlias.setText(_currentDvr.getAlias());
                        }else{
                            _etAlias.setText(_currentDvr.getSerial());
                        }
                    }
                } else {
                    _itemAlias.setVisibility(View.GONE);
                    _itemHost.setVisibility(View.VISIBLE);
                    _itemPort.setVisibility(View.VISIBLE);
                    _imgLineAlias.setVisibility(View.GONE);
                    _imgLineHost.setVisibility(View.VISIBLE);
                    _imgLinePort.setVisibility(View.VISIBLE);
                }
                break;
            // Site-name mode disables the name field. The current text is saved to _description
            // first, before the field is cleared (add) or set to the stored site name (edit).
            case R.id.cb_site_name:
                if (isChecked) {
                    _ll_description.setVisibility(View.GONE);
                    _etDvrName.setTextColor(ContextCompat.getColor(this, com.evvavio.library.R.color.LTgray));
                    _etDvrName.setEnabled(false);
                    _description = _etDvrName.getText().toString();
                    tv_switch.setVisibility(View.VISIBLE);
                    tv_switch_s.setVisibility(View.GONE);
                    if (_isAdd) {
                        _etDvrName.setText("");
                    } else {
                        _etDvrName.setText(_currentDvr.getSiteName());
                    }
                } else {
                    // Turning the switch off re-enables the field and puts the saved description
                    // back.
                    _etDvrName.requestFocus();
                    _ll_description.setVisibility(View.VISIBLE);
                    tv_switch.setVisibility(View.GONE);
                    tv_switch_s.setVisibility(View.VISIBLE);

                    _etDvrName.setTextColor(ContextCompat.getColor(this, com.evvavio.library.R.color.black));
                    _etDvrName.setEnabled(true);
                    _etDvrName.setText(_description);
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_left:
                finish();
                break;
            // Returns instead of breaking. The scanner starts only from onGrantedPermission with
            // request code 100, which must match the code passed here.
            case R.id.btn_right2:
                RuntimePermissionUtils.getInstance().grantPermission(this, Manifest.permission.CAMERA, 100, this);
                return;
            case R.id.btn_save:
                // generateDVR runs first because checkInputDvrInfo compares the rebuilt
                // _currentDvr against the stored list. The order is then validation, network check
                // and login.
                generateDVR();
                boolean isVigilConnect = _cbVigilConnect.isChecked();
                if (!checkInputDvrInfo(isVigilConnect))
                    return;
                if (_app.getNetworkUtils().isNotNetwork()) {
                    _app.getLibraryApp().ToastMessage(R.string.network_error);
                    return;
                }
                // In Vigil Connect mode the login starts only when the message dialog's callback
                // fires; otherwise it starts at once.
                if (_cbVigilConnect.isChecked()) {
                    new DialogVigilConnectMessage(_app.getLibraryApp(), this, new DialogVigilConnectMessage.OnCallBackListener() {
                        @Override
                        public void onCallBack() {
                            loginDVR();
                        }
                    }).showDialog();
                } else {
                    loginDVR();
                }
                break;
            // Returns the entry's index with RESULT_CODE_FOR_EDIT_DVR so the caller can show its
            // cameras. _currentDvr is the stored entry unless a save has already rebuilt it.
            case R.id.rl_cameraList:
                Intent resultIntent = new Intent();
                resultIntent.putExtra("dvrIndex", _currentDvr.getDvrIndex());
                setResult(MainActivity.RESULT_CODE_FOR_EDIT_DVR,resultIntent);
                finish();
                break;
            // Three checks in order, each ending with a toast: push enabled, server version not
            // older than the threshold per LibraryApp.isOldVersion, and the ALARM permission for
            // this DVR.
            case R.id.rl_notification:
                if (!Settings.getInstance().isPush()){
                    _app.getLibraryApp().ToastMessage(R.string.messageNoOpenPush);
                    return;
                }

                if (LibraryApp.isOldVersion(_currentDvr.getServiceVersion(), "7.70.1500")) {
                    _app.getLibraryApp().ToastMessage(R.string.oldVersion);
                    return;
                }

                if (!Permissions.getInstance().checkPermission(Permissions.ALARM, _currentDvr)){
                    _app.getLibraryApp().ToastMessage(Permissions.getInstance().getNoPermissionMessageResID(Permissions.ALARM));
                    return;
                }
                Intent intent = new Intent();
                // The DVR is handed over through a static field of AlarmSettingsActivity, set
                // before that activity starts.
                AlarmSettingsActivity._currentDvr = _currentDvr;
                intent.setClass(this, AlarmSettingsActivity.class);
                startActivityForResult(intent, MainActivity.REQUEST_CODE_ALARM_SETTINGS);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCAN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String result = data.getExtras().getString("SCAN_RESULT");

                if (result == null) {
                    _app.getLibraryApp().ToastMessage("Not Vigil Connect Server.");
                    return;
                }

                String serial = "";
                if (result.startsWith("SN:")) {
                    serial = result.substring(3);
                } else {
                    if (result.contains("//")) {
                        // The serial runs from "//" to the first dot after it; without such a dot the text is rejected.
                        int end = result.indexOf(".", result.indexOf("//"));
                        if (end < 0) {
                            _app.getLibraryApp().ToastMessage("Not Vigil Connect Server.");
                            return;
                        }
                        serial = result.substring(result.indexOf("//") + 2, end);
                    } else if (result.length() > 12) {
                        serial = result.substring(0, 12);
                    } else {
                        _app.getLibraryApp().ToastMessage("Not Vigil Connect Server.");
                        return;
                    }
                }

                // Switches to Vigil Connect mode and puts the serial in the alias field.
                showScanResult(serial);
            }
        }else if (requestCode == MainActivity.REQUEST_CODE_ALARM_SETTINGS) {
            if (data == null)
                return;

            Bundle extras = data.getExtras();
            if (extras == null)
                return;

            MyHandler handler = new MyHandler(this, -1);
            String jsonString = extras.getString("JSONString");
            PushServer request = new PushServer(handler, "/AlarmSettingsSubscription/SetSubscription",
                    jsonString, "Post");
            request.getHTMLContent();
        }
    }

    /**
     * A what value of 0 means saved: the subscription is marked and confirmed. Any other value
     * shows the not-ready message.
     */
    private void showSaveAlarmSettingsResult(int result) {
        if (result == 0){//OK
            AlarmSettingsActivity.markSubscribed(this);
            _app.getLibraryApp().ToastMessage(R.string.messageAlarmSettingSaved);
        }else {
            _app.getLibraryApp().ToastMessage(R.string.messageAlarmSettingNotReady);
        }
    }

    /**
     * Checks run in order and stop at the first failure, showing its toast. The name check is
     * skipped in site-name mode, where the field may be empty.
     */
    private boolean checkInputDvrInfo(boolean vigilConnect) {

        if (!_cbUseSiteName.isChecked()) {
            if (_etDvrName.getText().toString().trim().isEmpty()) {
                _app.getLibraryApp().ToastMessage(R.string.messageMustInputDvrDescription);
                return false;
            }
        }

        // The servers are read from the database here when this screen opened before they were.
        if (Settings.getInstance().getDvrList(0, false) == null) {
            new DatabaseHelper(_app).readAllSettings();
        }

        // Add mode: the trimmed field text, as it is saved, must differ from every stored DVR name.
        for (int i = 0; _isAdd && i < Settings.getInstance().getDvrList(0, false).size(); i++) {
            if (_etDvrName.getText().toString().trim().equals(Settings.getInstance().getDvrList(0, false).get(i).getDvrName())) {
                _app.getLibraryApp().ToastMessage(com.evvavio.library.R.string.messageDvrNameExists);
                return false;
            }
        }

        // In edit mode, the loop skips the list position equal to the old entry's getDvrIndex.
        // This treats the DVR index as its position in the list, as generateDVR and showResult
        // also do.
        for (int i = 0; !_isAdd && i < Settings.getInstance().getDvrList(0, false).size(); i++) {
            if (i != _oldDvr.getDvrIndex()) {
                if (_etDvrName.getText().toString().trim().equals(Settings.getInstance().getDvrList(0, false).get(i).getDvrName())) {
                    _app.getLibraryApp().ToastMessage(com.evvavio.library.R.string.messageDvrNameExists);
                    return false;
                }
            }
        }

        if (_etUserName.getText().toString().trim().isEmpty()) {
            _app.getLibraryApp().ToastMessage(com.evvavio.library.R.string.library_messageMustInputUserName);
            return false;
        }

        // Only a whitespace-only password is rejected. generateDVR stores the password untrimmed,
        // so leading and trailing spaces are kept.
        if (_etPassWord.getText().toString().trim().isEmpty()) {
            _app.getLibraryApp().ToastMessage(R.string.messageMustInputPassword);
            return false;
        }

        // Only the fields of the active mode are required: the alias in Vigil Connect mode, host
        // and port otherwise.
        if (vigilConnect) {
            if (_etAlias.getText().toString().trim().isEmpty()) {
                _app.getLibraryApp().ToastMessage(R.string.messageMustInputAlias);
                return false;
            }
        } else {
            if (_etDvrIp.getText().toString().trim().isEmpty()) {
                _app.getLibraryApp().ToastMessage(R.string.messageMustInputDvrIp);
                return false;
            }

            if (_etDvrPort.getText().toString().trim().isEmpty()) {
                _app.getLibraryApp().ToastMessage(R.string.messageMustInputDvrPort);
                return false;
            }

            // Allowed ports are 1 to 65535, so 0 and 65536 fail. The untrimmed text is parsed, so
            // input like " 80" throws NumberFormatException and gets the same message.
            try {
                if (Integer.parseInt(_etDvrPort.getText().toString()) <= 0 || Integer.parseInt(_etDvrPort.getText().toString()) > 65535) {
                    _app.getLibraryApp().ToastMessage(R.string.messageMustInputDvrPort2);
                    return false;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                _app.getLibraryApp().ToastMessage(R.string.messageMustInputDvrPort2);
                return false;
            }
        }

        // check for a DVR that is already in the list
        List<VigilDvr> dvrList = Settings.getInstance().getDvrList(0, false);
        for (int j = 0; j < dvrList.size(); j++) {
            if (LibraryApp.isSameDvr(dvrList.get(j), _currentDvr)) {
                if (_isAdd) {    // add, not allowed to match an existing DVR
                    _app.getLibraryApp().ToastMessage(R.string.library_messageVigilDvrExists);
                    return false;
                } else {    // edit, only allowed if the match is this DVR itself
                    VigilDvr tmpDvr = dvrList.get(j);
                    // The duplicate found must be this same entry, with an equal DVR index, for
                    // the edit to pass.
                    if ((tmpDvr.getDvrIndex() != _currentDvr.getDvrIndex())) {
                        _app.getLibraryApp().ToastMessage(R.string.library_messageVigilDvrExists);
                        return false;
                    }
                }
            }
        }

        return true;
    }

    @Override
    public void onGrantedPermission(int requestCode) {
        // Code 100 is the camera request made by the scan button. The scanner's result returns
        // under SCAN_REQUEST_CODE to onActivityResult.
        if (requestCode == 100){
            Intent intent = new Intent();
            intent.putExtra("isQRCode", true);
            intent.putExtra("FROM_ACTIVITY_KEY", "FROM_VIEWLITE_APP");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(this, CaptureActivity.class);
            startActivityForResult(intent, SCAN_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. On a grant, the request code is passed on
        // unchanged; a denial goes to the superclass.
        if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            onGrantedPermission(requestCode);
        }else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The push JSON of the DVR before the edit, or null. It is built in generateDVR and passed to
     * the login thread in edit mode.
     */
    private String jsonString = null;

    /**
     * Returns early when the dialog is gone because the user cancelled, so a late login reply is
     * dropped.
     */
    private void showResult(Message msg) {
        if (_progressDialog == null ){
            return;
        }

        _progressDialog.dismiss();

        int cloudIndex, dvrIndex;
        boolean isVCM;
        // msg.obj is "cloudIndex,dvrIndex,flag", where only "1" as the flag sets isVCM. For
        // example, "0,3,1" gives cloud 0, DVR 3, and VCM true.
        String[] argsCloudDvr = ((String) msg.obj).split(",");

        cloudIndex = Integer.parseInt(argsCloudDvr[0]);
        dvrIndex = Integer.parseInt(argsCloudDvr[1]);
        isVCM = "1".equals(argsCloudDvr[2]);

        //Login Success
        if (msg.what == 0) {
            // when login success , insert this DVR into Database ;
            try {
                // A database exception is only printed. The success toast and the result intent
                // still follow.
                CommonDatabase db = new CommonDatabase(this);
                if (_isAdd) {
                    db.addDvr(false, 0, dvrIndex);
                } else {
                    db.updateDvr(false, 0, dvrIndex);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (_isAdd) {
                _app.getLibraryApp().ToastMessage(com.evvavio.library.R.string.library_messageAddDvrSuccess);
            } else {
                _app.getLibraryApp().ToastMessage(com.evvavio.library.R.string.library_messageSaveDvrSuccess);
            }

            // Return the saved DVR's position to the caller.
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isDelete", false);
            bundle.putBoolean("isVCM", isVCM);
            bundle.putInt("cloudIndex", cloudIndex);
            bundle.putInt("dvrIndex", dvrIndex);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);

            finish();
        }
        else {
            if (_isAdd) {
                // In add mode, a positive what is a string resource id to show. Anything else,
                // other than 0, gets the generic add-failed message.
                if (msg.what > 0) {
                    if (msg.what == R.string.library_messageVersion) {
                        // The version message asks for confirmation and then retries the login
                        // with the extra arguments (true, "1"). It sets up the progress dialog the
                        // same way loginDVR does, and the fast-double-click guard keeps a second
                        // tap from starting another thread.
                        new DialogConfirm(this, getString(R.string.library_messageVersion), new DialogConfirm.OnCallbackListener() {
                            @Override
                            public void onCallBack() {
                                if (Utils.isFastDoubleClick())
                                    return;
                                _progressDialog = ProgressDialog.show(AddEditVigilServerActivity.this, "", getResources().getString(R.string.library_waitForLoginDvr), true);
                                _progressDialog.setCanceledOnTouchOutside(false);
                                _progressDialog.setCancelable(true);
                                _progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        _progressDialog = null;
                                    }
                                });
                                MyHandler handler = new MyHandler(AddEditVigilServerActivity.this, 0);
                                LoginDvrServerThread thread = new LoginDvrServerThread(_app.getLibraryApp(), _currentDvr, handler,true, "1");
                                thread.start();
                            }
                        }).showDialog();
                    } else {
                        _app.getLibraryApp().ToastMessage(msg.what);

                        switch (msg.what){
                            // When the site name is empty, the switch is turned off so the user
                            // can type a description instead.
                            case R.string.messageSiteNameEmpty:
                                _cbUseSiteName.setChecked(false);
                                break;
                        }
                    }
                } else {
                    _app.getLibraryApp().ToastMessage(R.string.library_addDvrFailed);
                }
            } else {
                // In edit mode, only positive what values produce a message.
                if (msg.what > 0) {
                    _app.getLibraryApp().ToastMessage(msg.what);

                    // Also names the other stored entry, one with a different GUID, that has the
                    // same serial.
                    if (msg.what == R.string.library_messageVigilDvrExists) {
                        for (int i = 0; i < Settings.getInstance().getDvrList(0, false).size(); i++) {
                            VigilDvr dvr = Settings.getInstance().getDvrList(0, false).get(i);
                            if (dvr.getSerial() != null && _currentDvr.getSerial() != null && !dvr.getGuid().equals(_currentDvr.getGuid())) {
                                if (Settings.getInstance().getDvrList(0, false).get(i).getSerial().equals(_currentDvr.getSerial())) {
                                    _app.getLibraryApp().ToastMessage(dvr.getDvrName());
                                    break;
                                }
                            }
                        }
                    }

                    // alias unchanged but no Vigil Connect: mark the stored DVR for a new login
                    if (_oldDvr.getAlias() != null && _currentDvr.getAlias() != null && _oldDvr.getAlias().equals(_currentDvr.getAlias())) {
                        // The order matters: cached server state is cleared first, then the entry
                        // is flagged for a new login, then the flag is written to the database.
                        // dvrIndex is used as the list position.
                        if(msg.what == R.string.library_messageNoVigilConnect) {
                            _app.getRefreshServer(this).clearDVR(isVCM, cloudIndex, dvrIndex);
                            Settings.getInstance().getDvrList(cloudIndex, isVCM).get(dvrIndex).setIsNeedLogin(true);

                            CommonDatabase db = new CommonDatabase(this);
                            db.updateDvr(isVCM, cloudIndex, dvrIndex);
                        }
                    }
                }
            }
        }
    }

    /**
     * If the switch was off, setChecked first runs onCheckedChanged, which in edit mode fills the
     * stored alias. The scanned serial is written after that, so it is what stays.
     */
    private void showScanResult(String result) {
        _cbVigilConnect.setChecked(true);
        _etAlias.setText(result);
    }

    /**
     * Builds a new object each time, so any field not set here is left at VigilDvr's default. The
     * inactive mode's fields are left unset: IP and port in Vigil Connect mode, the alias
     * otherwise.
     */
    private void generateDVR() {
        _currentDvr = new VigilDvr();
        if (_cbVigilConnect.isChecked())
            _currentDvr.setAlias(_etAlias.getText().toString().trim());
        else {
            _currentDvr.setIP(_etDvrIp.getText().toString().trim().replace(" ", ""));
            _currentDvr.setPort(_etDvrPort.getText().toString().trim().replace(" ", ""));
        }

        _currentDvr.setCloudIndex(0);
        _currentDvr.setDvrName(_etDvrName.getText().toString().trim());
        _currentDvr.setUserName(_etUserName.getText().toString().trim());
        _currentDvr.setPassword(_etPassWord.getText().toString());
        _currentDvr.setIsVigilConnect(_cbVigilConnect.isChecked());

        // A new entry gets a fresh random GUID and the next list position as its index: with 3
        // stored entries, the index is 3. If the list is null, the index is not set here.
        if (_isAdd) {
            _currentDvr.setGuid(UUID.randomUUID().toString());
            if (Settings.getInstance().getDvrList(0, false) != null){
                _currentDvr.setDvrIndex(Settings.getInstance().getDvrList(0, false).size());
            }
        } else {
            // Edit mode carries over the identity and push state that the form does not show, so
            // the rebuilt entry keeps the same GUID, index, serial and registration.
            _currentDvr.setSerial(_oldDvr.getSerial());
            _currentDvr.setGuid(_oldDvr.getGuid());
            _currentDvr.setDvrIndex(_oldDvr.getDvrIndex());
            _currentDvr.setIsPush(_oldDvr.isPush());
            _currentDvr.setVcmPath(_oldDvr.getVcmPath());
            _currentDvr.setRegisteredForPush(_oldDvr.hasRegisteredForPush());

            if (!_isAdd && _currentDvr.hasRegisteredForPush()){
                List<VigilDvr> oldDvrs = new ArrayList<>();
                oldDvrs.add(_oldDvr);
                // In edit mode jsonString, the DVR's push JSON before the edits, is built only when
                // the DVR is registered for push, and it is handed to the login thread in loginDVR.
                jsonString = _app.getDvrJSONString(oldDvrs);
            }
        }
    }

    private void loginDVR() {
        // The dialog can be cancelled but not closed by tapping outside it. Cancelling sets
        // _progressDialog to null, which makes showResult ignore the reply.
        _progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.library_waitForLoginDvr), true);
        _progressDialog.setCanceledOnTouchOutside(false);
        _progressDialog.setCancelable(true);
        _progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                _progressDialog = null;
            }
        });

        MyHandler handler = new MyHandler(this, 0);
        // Add mode uses the constructor with the true flag. Edit mode passes jsonString instead,
        // which is null unless the DVR is registered for push.
        if (_isAdd) {
            LoginDvrServerThread thread = new LoginDvrServerThread(_app.getLibraryApp(), _currentDvr, handler, true);
            thread.start();
        } else {
            LoginDvrServerThread thread = new LoginDvrServerThread(_app.getLibraryApp(), _currentDvr, handler, jsonString);
            thread.start();
        }
    }

    /**
     * Holds the activity only weakly, so a finished activity can be collected and its late replies
     * are dropped. Id -1 routes to alarm-settings results and id 0 to login results; any other id
     * is ignored.
     */
    static class MyHandler extends Handler {
        private int _id;
        private final WeakReference<AddEditVigilServerActivity> _outer;

        public MyHandler(AddEditVigilServerActivity activity, int id) {
            _outer = new WeakReference<AddEditVigilServerActivity>(activity);
            _id = id;
        }

        @Override
        public void handleMessage(Message msg) {
            AddEditVigilServerActivity outer = _outer.get();
            if (outer == null) {
                return;
            }
           if (_id == -1){
                outer.showSaveAlarmSettingsResult(msg.what);
            }else if (_id == 0){
               outer.showResult(msg);
           }
        }
    }
}
