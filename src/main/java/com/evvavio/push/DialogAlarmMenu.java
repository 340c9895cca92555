/*
 * Shows an action menu for one alarm item and carries out the chosen action. showDialog stores the
 * item and menu type (current, history or suppressed), builds the title and picks which rows are
 * visible. onClick then acts on the chosen row. Acknowledge and suppression requests go to the
 * push server as encrypted JSON, and weak-referenced Handlers refresh the hosting
 * AlarmHistoryActivity with the result. Live opens a full-size live view, and playback starts
 * either against the camera's recorder or through a CR balance server. showDialog must run before
 * any click, and setFragment must be called before the acknowledge-all or clear-all rows are used.
 */
package com.evvavio.push;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.evvavio.common.DatabaseHelper;
import com.evvavio.library.common.DialogConfirm;
import com.evvavio.library.common.DialogView;
import com.evvavio.library.common.Encryption;
import com.evvavio.library.common.Utils;
import com.evvavio.library.crs.BalanceModel;
import com.evvavio.library.crs.CRModel;
import com.evvavio.library.crs.CRSocket;
import com.evvavio.library.live.LibraryFullSizeLiveViewActivity;
import com.evvavio.library.playback.StartPlaybackThread;
import com.evvavio.library.setting.CommonDatabase;
import com.evvavio.library.setting.Permissions;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.AlarmHistoryItem;
import com.evvavio.library.structure.Camera;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.vigilclientview2.R;
import com.evvavio.vigilclientview2.VigilClientApp;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Menu dialog built on the dialog_alarm layout; it registers itself as the click listener for
 * every row.
 */
public class DialogAlarmMenu extends DialogView implements View.OnClickListener {
    private static final String TAG = "DialogAlarmMenu";
    private final DatabaseHelper mHelper;
    private Context _context = null;
    private final VigilClientApp _app;
    /**
     * Static, so it is shared by every instance and can be read by the static EndTimeHandler;
     * onClick overwrites it from _item on every click.
     */
    private static Camera _camera = null;
    private VigilDvr mDvr;
    /**
     * Menu types: CURRENT shows acknowledge, acknowledge all, live, playback and suppress; HISTORY
     * shows the same rows without the two acknowledge rows; SUPPRESS shows only edit, clear and
     * clear all.
     */
    private static final int CURRENT = 0;
    private static final int HISTORY = 1;
    private static final int SUPPRESS = 2;
    private int _type = CURRENT;
    private AlarmHistoryItem _item = null;
    private EndTimeHandler _handlerEndTime = null;
    private AcknowledgeHandler _handlerAcknowledge = null;
    private SuppressHandler _suppressHandler = null;
    private FragmentAlarm _fragment = null;
    private boolean _isClearAll = false;
    /**
     * True when the last click was live or playback on a current alarm; showAcknowledgeResult then
     * leaves the progress dialog open, because the playback start was handed that same dialog.
     */
    private boolean _isCurrentPlaybackClick = false;
    /**
     * At most one progress dialog is tracked at a time; it is set to null on cancel and on
     * acknowledge or suppress results so the next showProgressDialog creates a fresh one.
     */
    private ProgressDialog _progressDialog = null;
    /**
     * When non-empty, this replaces the whole dialog title.
     */
    private String _siteName = "";

    /**
     * Settings are read straight away so onClick can look up stored DVRs by serial number.
     */
    public DialogAlarmMenu(VigilClientApp vigilClientApp, Context context) {
        super(context, R.layout.dialog_alarm);
        _app = vigilClientApp;
        _context = context;

        mHelper = new DatabaseHelper(vigilClientApp);
        mHelper.readSettings();
    }

    public DialogAlarmMenu(VigilClientApp vigilClientApp, Context context, String siteName) {
        this(vigilClientApp, context);
        _siteName = siteName;
    }

    /**
     * Lets an existing menu be reused with a new host context and site label.
     */
    public void setSiteName(Context context, String siteName) {
        _context = context;
        _siteName = siteName;
    }

    /**
     * The context must be an Activity, or the cast throws; nothing is shown while that Activity is
     * finishing. The stored type and item drive every later click.
     */
    public void showDialog(int type, AlarmHistoryItem item) {
        if (((Activity) _context).isFinishing())
            return;
        super.showBegin(false);
        dialog.setCancelable(true);

        _type = type;
        _item = item;

        ImageView img = dialog.findViewById(R.id.img_title);
        TextView txt = dialog.findViewById(R.id.txt_title);
        String title = item.getCameraName();

        // Alarm type "0" titles the dialog with the input name, and "1" and "2" keep the camera
        // name. Any other code uses the video-analytics form, e.g. VA name "Door" on camera "Cam1"
        // gives "Door <type text>(Cam1)".
        if ("0".equals(item.getAlarmType())) {
            img.setImageResource(R.drawable.alarm_type_io);
            title = item.getInputName();
        } else if ("1".equals(item.getAlarmType()))
            img.setImageResource(R.drawable.alarm_type_mo);
        else if ("2".equals(item.getAlarmType()))
            img.setImageResource(R.drawable.alarm_type_ns);
        else {
            img.setImageResource(R.drawable.alarm_type_va);
            title = item.getVAName() + " " + AlarmListAdapter.getVaType(item.getAlarmType()) + "(" + title + ")";
        }

        // Suppressed items append their until-time after two spaces, and skip it when it is null;
        // the other types append the start time.
        if (_type == SUPPRESS) {
            if (item.getUntilTime() != null)
                title += "  " + item.getUntilTime();
        } else
            title += "  " + item.getStartTime();

        // A site name overrides everything built above, dropping the alarm name and time, e.g.
        // site "Lobby" with camera "Cam1" gives "Lobby(Cam1)".
        if (_siteName != null && !_siteName.isEmpty()) {
            title = _siteName + "(" + item.getCameraName() + ")";
        }

        txt.setText(title);
        RelativeLayout rlAcknowledge = dialog.findViewById(R.id.rl_acknowledge);
        RelativeLayout rlAcknowledgeAll = dialog.findViewById(R.id.rl_acknowledgeAll);
        RelativeLayout rlLive = dialog.findViewById(R.id.rl_live);
        RelativeLayout rlPlayback = dialog.findViewById(R.id.rl_playback);
        RelativeLayout rlSuppress = dialog.findViewById(R.id.rl_suppress);

        RelativeLayout rlEdit = dialog.findViewById(R.id.rl_edit);
        RelativeLayout rlClear = dialog.findViewById(R.id.rl_clear);
        RelativeLayout rlClearAll = dialog.findViewById(R.id.rl_clearAll);

        // All rows get the listener, but rows hidden below can't be clicked, so the menu type
        // decides which onClick branches can run.
        rlAcknowledge.setOnClickListener(this);
        rlAcknowledgeAll.setOnClickListener(this);
        rlLive.setOnClickListener(this);
        rlPlayback.setOnClickListener(this);
        rlSuppress.setOnClickListener(this);

        rlEdit.setOnClickListener(this);
        rlClear.setOnClickListener(this);
        rlClearAll.setOnClickListener(this);
        if (type == CURRENT) {
            rlAcknowledge.setVisibility(View.VISIBLE);
            rlAcknowledgeAll.setVisibility(View.VISIBLE);
            rlLive.setVisibility(View.VISIBLE);
            rlPlayback.setVisibility(View.VISIBLE);
            rlSuppress.setVisibility(View.VISIBLE);

            rlEdit.setVisibility(View.GONE);
            rlClear.setVisibility(View.GONE);
            rlClearAll.setVisibility(View.GONE);
        } else if (type == HISTORY) {
            rlAcknowledge.setVisibility(View.GONE);
            rlAcknowledgeAll.setVisibility(View.GONE);
            rlLive.setVisibility(View.VISIBLE);
            rlPlayback.setVisibility(View.VISIBLE);
            rlSuppress.setVisibility(View.VISIBLE);

            rlEdit.setVisibility(View.GONE);
            rlClear.setVisibility(View.GONE);
            rlClearAll.setVisibility(View.GONE);
        } else if (type == SUPPRESS) {
            rlAcknowledge.setVisibility(View.GONE);
            rlAcknowledgeAll.setVisibility(View.GONE);
            rlLive.setVisibility(View.GONE);
            rlPlayback.setVisibility(View.GONE);
            rlSuppress.setVisibility(View.GONE);

            rlEdit.setVisibility(View.VISIBLE);
            rlClear.setVisibility(View.VISIBLE);
            rlClearAll.setVisibility(View.VISIBLE);
        }

        // Called only after all rows are configured, so the dialog appears with the right rows.
        super.showEnd();
    }

    @Override
    public void onClick(View v) {
        // With push turned off, only live and playback go on; every other row shows the
        // refresh_no_push toast and stops.
        if ((!Settings.getInstance().isPush() && v.getId() != R.id.rl_live && v.getId() != R.id.rl_playback)) {
            _app.getLibraryApp().ToastMessage(com.evvavio.library.R.string.refresh_no_push);
            return;
        }
        // Worked out before any branch runs so showAcknowledgeResult can see it when the
        // acknowledge reply arrives later.
        _isCurrentPlaybackClick = _type == CURRENT && (v.getId() == R.id.rl_live ||
                v.getId() == R.id.rl_playback);
        // The stored DVR for the serial replaces the item's DVR, so the stored credentials and
        // flags are used. If no row is found, mDvr stays null; the item's DVR is kept, but
        // playback is later refused.
        _camera = _item.getCamera();
        if (_camera != null && _camera.getDvr() !=  null) {
            mDvr = mHelper.readSerialDvrFromDb(_camera.getDvr().getSerial());
            if (mDvr != null) {
                _camera.setDvr(mDvr);
            }
        } else {
            Log.e(TAG, "onClick: _camera== null || _camera.getDvr() == null");
        }
        // Edit, clear and clear all need no camera; any other row without a camera shows a message
        // that depends on which row was clicked.
        if (_camera == null && (v.getId() != R.id.rl_edit && v.getId() != R.id.rl_clear && v.getId() != R.id.rl_clearAll)) {
            if (v.getId() == R.id.rl_live)
                _app.getLibraryApp().ToastMessage(R.string.error_alarm_not_fond_live);
            else if (v.getId() == R.id.rl_playback)
                _app.getLibraryApp().ToastMessage(R.string.error_alarm_not_fond_playback);
            else
                _app.getLibraryApp().ToastMessage(R.string.error_alarm_not_fond_dvr);
            return;
        }


        // An acknowledge is sent for the acknowledge row, and also for live, playback or suppress
        // on a current alarm. Permission checks come first, so a denied live or playback sends
        // nothing. After this block the live, playback and suppress branches below still run.
        if (v.getId() == R.id.rl_acknowledge || (_type == CURRENT && (v.getId() == R.id.rl_live
                || v.getId() == R.id.rl_playback || v.getId() == R.id.rl_suppress))) {
            // 2 = playback permission, 1 = live view permission
            if (((_type == CURRENT) && (v.getId() == R.id.rl_playback)) &&
                    (_camera.getDvr() != null && !Permissions.getInstance().checkPermission(Permissions.VIEW_PLAYBACK, _camera.getDvr()))) {
                _app.getLibraryApp().ToastMessage(Permissions.getInstance().getNoPermissionMessageResID(Permissions.VIEW_PLAYBACK));
                return;
            } else if (((_type == CURRENT) && (v.getId() == R.id.rl_live)) &&
                    (_camera.getDvr() != null && !Permissions.getInstance().checkPermission(Permissions.VIEW_LIVE, _camera.getDvr()))) {
                _app.getLibraryApp().ToastMessage(Permissions.getInstance().getNoPermissionMessageResID(Permissions.VIEW_LIVE));
                return;
            }

            // Only an explicit acknowledge shows progress here; the playback paths show their own.
            if (v.getId() == R.id.rl_acknowledge) {
                showProgressDialog();
            }
            if (_handlerAcknowledge == null)
                _handlerAcknowledge = new AcknowledgeHandler(this);

            PushServer push = new PushServer(_handlerAcknowledge, "/Acknowledgement/Acknowledge", getJSONString(), "Post");
            push.getHTMLContent();

            super.closeDialog(false);
        } else if (v.getId() == R.id.rl_acknowledgeAll) {
            showProgressDialog();
            if (_handlerAcknowledge == null)
                _handlerAcknowledge = new AcknowledgeHandler(this);

            // The body comes from the fragment, so setFragment must have been called before this
            // row is used.
            PushServer push = new PushServer(_handlerAcknowledge, "/Acknowledgement/Acknowledge", _fragment.getJSONString(), "Post");
            push.getHTMLContent();

            super.closeDialog(false);
        }
        // A separate if rather than else, so it runs after the acknowledge branch above. The
        // permission check repeats here because history-type clicks skip that branch.
        if (v.getId() == R.id.rl_live) {
            if (_camera == null) {
                _app.getLibraryApp().ToastMessage(R.string.library_messageNoCameraData);
                return;
            }

            if (_camera.getDvr() != null && !Permissions.getInstance().checkPermission(Permissions.VIEW_LIVE, _camera.getDvr())) {
                _app.getLibraryApp().ToastMessage(Permissions.getInstance().getNoPermissionMessageResID(Permissions.VIEW_LIVE));
                return;
            }

            Intent intent = new Intent();
            intent.setClass(_context, LibraryFullSizeLiveViewActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putSerializable("Camera", _camera);
            intent.putExtras(mBundle);
            _context.startActivity(intent);

            // A current-type dialog was already closed by the acknowledge branch.
            if (_type != CURRENT)
                super.closeDialog(false);
        }
        if (v.getId() == R.id.rl_playback) {
            // Takes the camera from _item again, so the checks below do not rely on the earlier
            // assignment.
            _camera = _item.getCamera();
            if (_camera == null) {
                _app.getLibraryApp().ToastMessage(R.string.library_messageNoCameraData);
                return;
            }

            // Playback needs the stored DVR that was found by serial number above; without it the
            // toast is shown and nothing starts.
            if (mDvr == null) {
                _app.getLibraryApp().ToastMessage(R.string.library_messageNoCameraData);
                return;
            }

            if (_camera.getDvr() != null && !Permissions.getInstance().checkPermission(Permissions.VIEW_PLAYBACK, _camera.getDvr())) {
                _app.getLibraryApp().ToastMessage(Permissions.getInstance().getNoPermissionMessageResID(Permissions.VIEW_PLAYBACK));
                return;
            }

            if (_type != CURRENT)
                super.closeDialog(false);

            // A CR-capable DVR lets the user pick a source in a confirm dialog; otherwise playback
            // goes straight to the camera.
            if (mDvr != null && mDvr.isCRSupport()) {
                String title = "Please select a way to view playback";
                showCrDialog(title);
            } else {
                goCameraPlayBack();
            }
        } else if (v.getId() == R.id.rl_suppress) {
            // The suppress view gets this menu and the item; suppress and edit open the same view.
            DialogSuppressView dialogView = new DialogSuppressView(_app, _context, this, _item);
            dialogView.showDialog();

            super.closeDialog(false);
        } else if (v.getId() == R.id.rl_edit) {
            DialogSuppressView dialogView = new DialogSuppressView(_app, _context, this, _item);
            dialogView.showDialog();

            super.closeDialog(false);
        } else if (v.getId() == R.id.rl_clear || v.getId() == R.id.rl_clearAll) {
            // Set before the double-click guard, so the flag reflects the latest click even when
            // that click is then ignored.
            if (v.getId() == R.id.rl_clearAll)
                _isClearAll = true;
            else
                _isClearAll = false;

            if (Utils.isFastDoubleClick())
                return;

            showProgressDialog();

            String jsonString = "";

            // Clear all takes the fragment's cancel body, and a single clear builds one for _item;
            // both post to the same endpoint as toSuppress.
            if (_isClearAll)
                jsonString = _fragment.getCancelJSONString();
            else
                jsonString = getCancelJSONString();

            if (_suppressHandler == null)
                _suppressHandler = new SuppressHandler(this);

            PushServer push = new PushServer(_suppressHandler, "/Suppression/Suppress", jsonString, "Post");
            push.getHTMLContent();

            super.closeDialog(false);
        }
    }

    /**
     * Moves the time 5 seconds earlier in the same format, e.g. 10:00:00 becomes 09:59:55.
     * Unparsable input returns an empty string.
     */
    private String getNewStartTime(String startTimeStr) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date startDate = sdf.parse(startTimeStr);
            startDate.setTime(startDate.getTime() - 5000);
            return sdf.format(startDate);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * OK leads to CR playback and the other button leads to direct camera playback; neither path
     * runs until the user chooses.
     */
    private void showCrDialog(String title) {
        DialogConfirm dialog = new DialogConfirm(_context, title, new DialogConfirm.OnCallbackListener() {
            @Override
            public void onCallBack() {
                goToCrPlayBack();
            }
        }, new DialogConfirm.OnNoCallbackListener() {
            @Override
            public void onCallBack() {
                goCameraPlayBack();
            }
        });
        dialog.setOk_btn(_context.getString(R.string.cr_cloud));
        dialog.setCancle_btn("VIGIL Camera");
        dialog.showDialog();
    }

    /**
     * The progress dialog is shown first. The socket is built with its callback before the balance
     * servers are read, and getBalances is called only after setParams. An empty server list
     * dismisses progress and shows a toast without touching the socket.
     */
    private void goToCrPlayBack() {
        showProgressDialog();

        CRSocket socket = new CRSocket(new CRSocket.CRSocketCallback() {
            @Override
            public void completeRequestBalances(final List<CRModel> crModels, final int result) {
                // The Runnable runs on the main thread, as the camera playback does, so the
                // callback thread ends once it has posted it.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A non-zero result means the balance request failed.
                        if (result != 0) {
                            if (_progressDialog != null) _progressDialog.dismiss();
                            ToastUtils.showShort(R.string.library_CR_failed);
                            Log.e(TAG, "run() called Failed to Load CR");
                            return;
                        }
                        // Playback window: from 5 s before the start to 5 s after the end, or to
                        // start + 30 s when there is no end. E.g. start 10:00:00 with no end gives
                        // 09:59:55 to 10:00:30.
                        String startTimeStr = _item.getStartTime();
                        String start = getNewStartTime(startTimeStr);
                        String endStr = _item.getEndTime();
                        String endTimeStr;
                        if (endStr.isEmpty()) {
                            endTimeStr = getNewEndTime(startTimeStr, 30000);
                        } else {
                            endTimeStr = getNewEndTime(endStr);
                        }
                        // Only the first returned model is checked, and only to abort when it is
                        // null.
                        CRModel crModel = crModels.get(0);
                        if (crModel == null) {
                            Log.e(TAG, "run() called crModel == null");
                            if (_progressDialog != null) _progressDialog.dismiss();
                            ToastUtils.showShort(R.string.library_CR_failed);
                            return;
                        }


                        // The DVR object is changed in place for CR access: it takes the stored
                        // user name and password, switches to https and turns off smart search and
                        // live. The same object is reused by goCameraPlayBack, which sets its own
                        // flags again.
                        String userName = SPUtils.getInstance().getString("VCM_USER_NAME");
                        String password = SPUtils.getInstance().getString("VCM_PASSWORD");

                        _camera.getDvr().setUserName(userName);
                        _camera.getDvr().setPassword(password);
                        _camera.getDvr().setIsVigilConnect(false);
                        _camera.getDvr().setHttpHeader("https://");
                        _camera.getDvr().setSupportSmartSearch(false);
                        _camera.getDvr().setSupportShowLive(false);
                        _camera.getDvr().setDstMac(null);
                        _camera.getDvr().setCRSupport(mDvr.isCRSupport());

                        Log.d(TAG, "run: mCRDvr.getDvr() = " + _camera.getDvr().toString());
                        showPlayback(_camera, start, endTimeStr, startTimeStr);
                    }
                });
            }
        });

        // The camera's cloud index selects the balance servers, and only the first server's IP and
        // port are used.
        CommonDatabase database = new CommonDatabase(_context);
        Vector<BalanceModel> balanceModels = database.getBalanceServers(_camera.getCloudIndex());
        if (balanceModels.size() == 0) {
            if (_progressDialog != null) _progressDialog.dismiss();
            _app.getLibraryApp().ToastMessage(R.string.library_fail_connect_cr_server);
            return;
        }

        BalanceModel balanceModel = balanceModels.get(0);
        // The port is stored as text and parsed here.
        socket.setParams(balanceModel.getBalanceIP(), Integer.parseInt(balanceModel.getBalancePort()));
        socket.getBalances();
    }

    /**
     * Uses the same window rules as the CR path. It puts back the http header and the smart-search
     * and live flags, which the CR path may have switched off on this shared DVR object.
     */
    private void goCameraPlayBack() {
        showProgressDialog();
        String startTimeStr = _item.getStartTime();
        String start = getNewStartTime(startTimeStr);
        String endStr = _item.getEndTime();
        String end;
        if (endStr.isEmpty()) {
            end = getNewEndTime(startTimeStr, 30000);
        } else {
            end = getNewEndTime(endStr);
        }
        _camera.getDvr().setHttpHeader("http://");
        _camera.getDvr().setSupportSmartSearch(true);
        _camera.getDvr().setSupportShowLive(true);
        showPlayback(_camera, start, end, startTimeStr);
    }

    /**
     * Asks the push server for this alarm by token, platform and alarm GUID. The EndTimeHandler
     * then works out an end time and starts playback.
     */
    private void getEndTime(String startTime, String currentTime) {
        _handlerEndTime = new EndTimeHandler(this, startTime, currentTime);

        String param = "?token=" + _app.getRegistrationId() + "&platform=Android" + "&alarmGuid=" + _item.getAlarmGuid();
        String path = "/HistoryAlarm/GetOneAlarm" + param;
        PushServer push = new PushServer(_handlerEndTime, path, null, "Get");
        push.getHTMLContent();
    }

    /**
     * Moves the time 5 seconds later, e.g. 10:00:30 becomes 10:00:35; unparsable input returns an
     * empty string.
     */
    @SuppressWarnings("ConstantConditions")
    private String getNewEndTime(String endTimeStr) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date endDate = sdf.parse(endTimeStr);
            endDate.setTime(endDate.getTime() + 5000);
            return sdf.format(endDate);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Adds an offset in milliseconds, e.g. 30000 turns 10:00:00 into 10:00:30; unparsable input
     * returns an empty string.
     */
    private String getNewEndTime(String startTimeStr, long time) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date startDate = sdf.parse(startTimeStr);
            startDate.setTime(startDate.getTime() + time);
            return sdf.format(startDate);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Holds the menu weakly so a pending reply does not keep it alive; it does nothing if the menu
     * is gone or the static camera is null.
     */
    static class EndTimeHandler extends Handler {
        private String _timeFrom;
        private String _currentTime;
        private final WeakReference<DialogAlarmMenu> _outer;

        public EndTimeHandler(DialogAlarmMenu dialog, String timeFrom, String currentTime) {
            _timeFrom = timeFrom;
            _currentTime = currentTime;
            _outer = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            DialogAlarmMenu outer = _outer.get();
            if (outer == null || _camera == null)
                return;
            // An empty end time from the reply falls back to start + 35 s, e.g. 10:00:00 gives
            // 10:00:35.
            String endTime = ParseJson.getEndTime((String) msg.obj);

            if (endTime.isEmpty())
                endTime = getEndTimeFromStart();

            outer.showPlayback(_camera, _timeFrom, endTime, _currentTime);
        }

        /**
         * Returns an empty string when _timeFrom can't be parsed.
         */
        private String getEndTimeFromStart() {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date startDate = sdf.parse(_timeFrom);
                startDate.setTime(startDate.getTime() + 35000);
                return sdf.format(startDate);
            } catch (Exception e) {
                return "";
            }
        }
    }

    /**
     * Clears the shared POS info list before each new session, then starts the playback thread
     * with the current progress dialog, so that dialog must be shown before this call.
     */
    private void showPlayback(Camera camera, String startTime, String endTime, String currentTime) {
        Settings.getInstance().getPosInfoVector().clear();
        StartPlaybackThread thread = new StartPlaybackThread(_app.getLibraryApp(), _context,
                camera, false, 0, startTime, endTime, currentTime, false,
                "", 35, null, _progressDialog, null);
        thread.start();
    }

    /**
     * Passes msg.what, the request's result code, to the menu if it still exists.
     */
    static class AcknowledgeHandler extends Handler {
        private final WeakReference<DialogAlarmMenu> _outer;

        public AcknowledgeHandler(DialogAlarmMenu dialog) {
            _outer = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            DialogAlarmMenu outer = _outer.get();
            if (outer != null)
                outer.showAcknowledgeResult(msg.what);
        }
    }

    /**
     * Passes the whole message to the menu if it still exists; only msg.what is read there.
     */
    static class SuppressHandler extends Handler {
        private final WeakReference<DialogAlarmMenu> _outer;

        public SuppressHandler(DialogAlarmMenu dialog) {
            _outer = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            DialogAlarmMenu outer = _outer.get();
            if (outer != null)
                outer.showSuppressResult(msg);
        }
    }

    /**
     * A null body shows the no-suppress message and sends no request.
     */
    public void toSuppress(String jsonString) {
        if (jsonString == null) {
            _app.getLibraryApp().ToastMessage(R.string.messageNoSuppress);
            return;
        }

        showProgressDialog();

        if (_suppressHandler == null)
            _suppressHandler = new SuppressHandler(this);

        PushServer push = new PushServer(_suppressHandler, "/Suppression/Suppress", jsonString, "Post");
        push.getHTMLContent();
    }

    /**
     * Progress is always dismissed, and any non-zero code shows the failure toast. On success a
     * current menu refreshes the current and suppressed lists with resetCount(2), and the other
     * types refresh only the suppressed list with resetCount(1). The context must be an
     * AlarmHistoryActivity.
     */
    private void showSuppressResult(Message msg) {
        if (_progressDialog != null) {
            _progressDialog.dismiss();
            _progressDialog = null;
        }

        if (0 != msg.what) {
            _app.getLibraryApp().ToastMessage(R.string.suppressFailed);
            return;
        }

        if (_type == CURRENT) {
            ((AlarmHistoryActivity) _context).resetCount(2);

            ((AlarmHistoryActivity) _context).getCurrentData();
            ((AlarmHistoryActivity) _context).getSuppressData();
        } else {
            ((AlarmHistoryActivity) _context).resetCount(1);

            ((AlarmHistoryActivity) _context).getSuppressData();
        }
    }

    /**
     * Does nothing while a dialog is already showing, so repeated requests share one dialog.
     * Touches outside can't cancel it, but the back key can, and cancelling clears the field.
     */
    private void showProgressDialog() {
        if ((_progressDialog != null) && _progressDialog.isShowing()) {
            return;
        }

        _progressDialog = ProgressDialog.show(_context, "", _context.getResources().getString(R.string.library_waitForLoginDvr), true);
        _progressDialog.setCanceledOnTouchOutside(false);
        _progressDialog.setCancelable(true);
        _progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                _progressDialog = null;
            }
        });
    }

    /**
     * Source of the JSON for acknowledge all and clear all.
     */
    public void setFragment(FragmentAlarm f) {
        _fragment = f;
    }

    /**
     * Builds a one-entry SuppressionList with TimeInterval "0" plus the token and platform. It
     * then puts the encrypted text of that JSON under "jsonkey", so the server receives only the
     * wrapper.
     */
    private String getCancelJSONString() {
        String param = "";
        try {
            //----------------------------SuppressionList------------------------------
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("DvrGuid", _item.getDvrGuid());
            jsonObject.put("AlarmGuid", _item.getAlarmGuid());
            jsonObject.put("DvrSerialNo", _item.getDvrSerialNo());
            jsonObject.put("AlarmSettingId", _item.getAlarmSettingId());
            jsonObject.put("TimeInterval", "0");

            JSONArray jsonOne = new JSONArray();
            jsonOne.put(jsonObject);

            JSONObject json = new JSONObject();
            json.put("SuppressionList", jsonOne);
            json.put("Token", _app.getRegistrationId());
            json.put("Platform", "Android");

            param = json.toString();

            JSONObject jsonAll = new JSONObject();
            jsonAll.put("jsonkey", Encryption.Encrypt(param));
            param = jsonAll.toString();
        } catch (Exception e) {
        }
        return param;
    }

    /**
     * When the click was live or playback on a current alarm, the progress dialog stays open for
     * the playback flow. Code 0 refreshes the current and history lists with resetCount(2); other
     * codes change nothing.
     */
    private void showAcknowledgeResult(int code) {
        if (_progressDialog != null) {
            if (_progressDialog.isShowing() && !_isCurrentPlaybackClick) {
                _progressDialog.dismiss();
                _progressDialog = null;
            }
        }

        if (code == 0) {
            ((AlarmHistoryActivity) _context).resetCount(2);

            ((AlarmHistoryActivity) _context).getCurrentData();
            ((AlarmHistoryActivity) _context).getHistoryData();
        }
    }

    /**
     * Builds a one-entry AcknowledgementList for _item with ShouldPush "1" and IsAcknowledge
     * "true", wrapped and encrypted the same way as the cancel JSON.
     */
    private String getJSONString() {
        String param = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("DvrGuid", _item.getDvrGuid());
            jsonObject.put("AlarmGuid", _item.getAlarmGuid());
            jsonObject.put("ShouldPush", "1");
            jsonObject.put("IsAcknowledge", "true");

            JSONArray jsonOne = new JSONArray();
            jsonOne.put(jsonObject);

            JSONObject json = new JSONObject();
            json.put("AcknowledgementList", jsonOne);
            json.put("Token", _app.getRegistrationId());
            json.put("Platform", "Android");

            param = json.toString();

            JSONObject jsonAll = new JSONObject();
            jsonAll.put("jsonkey", Encryption.Encrypt(param));
            param = jsonAll.toString();
        } catch (Exception e) {
        }
        return param;
    }

    /**
     * Public entry for closing the menu from outside, for example from the suppress view it opens.
     */
    public void close() {
        super.closeDialog(false);
    }
}
