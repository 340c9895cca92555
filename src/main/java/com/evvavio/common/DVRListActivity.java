/*
 * Shows the servers of one cloud entry, or of the local list, in one of three modes chosen by the
 * "ComeFrom" extra: browsing a cloud with a refresh button, picking a server for alarm-push
 * settings, or managing local servers (add, edit, delete). Views are not built in onCreate; every
 * onResume calls refresh, which reloads the list, rebuilds the adapter and reconciles the
 * live-view camera map with the reloaded servers. Background work reports back two ways: the cloud
 * login result arrives through EventBus in onEventMainThread, and later steps post to MyHandler,
 * whose id or server picks the activity method to run. The caller learns of a refresh or a cloud
 * deletion through result codes 101 and 100.
 */
package com.evvavio.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.BusUtils;
import com.evvavio.library.common.LibraryApp;
import com.evvavio.library.common.LibraryStopAppActivity;
import com.evvavio.library.common.LoginCloudThread;
import com.evvavio.library.setting.Permissions;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.setting.SortType;
import com.evvavio.library.structure.Camera;
import com.evvavio.library.structure.VigilCloud;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.live.MainActivity;
import com.evvavio.local.AddEditVigilServerActivity;
import com.evvavio.push.AlarmSettingsActivity;
import com.evvavio.push.PushServer;
import com.evvavio.vigilclientview2.R;
import com.evvavio.vigilclientview2.VigilClientApp;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Registered with EventBus from onCreate until onDestroy, so it receives the cloud login results
 * posted while the screen exists.
 */
public class DVRListActivity extends LibraryStopAppActivity implements View.OnClickListener {
    /**
     * Values of the "ComeFrom" extra; FOR_NOTIFICATION also turns on _isForPush, which changes
     * item backgrounds and click handling.
     */
    public static final int FOR_CHOOSE_CLOUD = 0;
    public static final int FOR_NOTIFICATION = 1;
    public static final int FOR_SETTINGS = 2;
    private static final String TAG = "DVRListActivity";
    private static final int VIEW_TYPE_DVR = 0;
    /**
     * Result codes handed back to the caller; 100 carries the deleted cloud index, 101 carries
     * _cloudIndex + 1.
     */
    private static final int RESULT_CODE_DELETE = 100;
    private static final int RESULT_CODE_REFRESH = 101;
    /**
     * Backing list of the adapter: refilled by initTopBar, sorted in place by refreshSortStatus
     * and passed to refreshDvrList when the cloud is refreshed.
     */
    private List<VigilDvr> _dataList = new ArrayList<>();
    private MyAdapter _adapter = null;
    private ProgressDialog _progressDialog = null;
    private VigilClientApp _app = null;
    /**
     * 0 selects the local servers, titled with vigil_server; a value n above 0 selects cloud entry
     * n - 1 of getVigilCloud(). Clicks and login results are ignored while it is -1.
     */
    private int _cloudIndex = -1;
    /**
     * Records whether the last background result was a refresh or a delete, so onBackPressed knows
     * which result to return.
     */
    private int _refreshResult = -1;
    private int _comeFrom = FOR_CHOOSE_CLOUD;
    private FrameLayout btnRight1, btnRight2;
    private boolean _isForPush = false;
    /**
     * Set only from the settings-mode buttons; while true, taps on rows do nothing and each row
     * shows its delete button.
     */
    private boolean _isDeleteMode = false;
    private TextView btnDone;
    private LinearLayoutCompat sortLL;
    private ImageView sortTime, sortAZ, sortZA;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_dvr_list);
        _app = (VigilClientApp) getApplicationContext();
        EventBus.getDefault().register(this);
        _comeFrom = getIntent().getIntExtra("ComeFrom", FOR_CHOOSE_CLOUD);
        _isForPush = _comeFrom == FOR_NOTIFICATION;

        // Defaults to 0, the local list, when the extra is absent.
        _cloudIndex = getIntent().getIntExtra("CloudIndex", 0);
    }


    /**
     * Reloads _dataList from Settings for the current index, sets the title and wires the top
     * buttons for the mode. For _cloudIndex 2 the title comes from getVigilCloud().get(1).
     */
    private void initTopBar() {
        _dataList.clear();
        List<VigilDvr> tempList = Settings.getInstance().getDvrList(_cloudIndex, false);
        if (tempList != null && !tempList.isEmpty()) {
            _dataList.addAll(tempList);
        }

        String cloudName = _cloudIndex > 0 ? Settings.getInstance().getVigilCloud().get(_cloudIndex - 1).getCloudName() : getString(R.string.vigil_server);
        TextView tv = findViewById(R.id.tv_title);
        tv.setText(cloudName);

        FrameLayout btnLeft = findViewById(R.id.btn_left);

        btnLeft.setOnClickListener(this);

        // In browse mode the second right button becomes the cloud refresh button.
        if (_comeFrom == FOR_CHOOSE_CLOUD) {
            btnRight2 = findViewById(R.id.btn_right2);
            btnRight2.setVisibility(View.VISIBLE);
            ImageButton img_refresh = findViewById(R.id.img_right2);
            img_refresh.setImageResource(R.drawable.btn_refresh_bg);
            btnRight2.setOnClickListener(this);
        }
        // In settings mode the three buttons must be looked up before showTopButton, which sets
        // their visibility.
        if (_comeFrom == FOR_SETTINGS) {
            btnRight1 = findViewById(R.id.btn_right1);
            btnRight2 = findViewById(R.id.btn_right2);
            btnDone = findViewById(R.id.btn_done);

            btnRight1.setOnClickListener(this);
            btnRight2.setOnClickListener(this);
            btnDone.setOnClickListener(this);
            showTopButton();
        }
    }

    /**
     * Runs on every refresh, so a new adapter replaces the old one each time the screen resumes.
     * The sort bar is shown only when Settings holds servers for this index.
     */
    private void initView() {
        if (_dataList == null) {
            _dataList = new ArrayList<>();
        }
        RecyclerView listView = findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(this));

        _adapter = new MyAdapter(this);
        listView.setAdapter(_adapter);
        listView.setHasFixedSize(true);

        listView.setItemAnimator(new DefaultItemAnimator());

        List<VigilDvr> d = Settings.getInstance().getDvrList(_cloudIndex, false);
        sortLL = findViewById(R.id.sortLL);
        if (d != null && !d.isEmpty()) {
            sortLL.setVisibility(View.VISIBLE);
        } else {
            sortLL.setVisibility(View.GONE);
        }
        sortTime = findViewById(R.id.sortTime);
        // Each sort button ignores taps while already selected; otherwise it stores the new order,
        // re-sorts the list, posts "REFRESH_SORT_STATUS" on BusUtils for other listeners and
        // redraws the rows.
        sortTime.setOnClickListener(v -> {
            if (sortTime.isSelected()) {
                return;
            }
            Settings.getInstance().setSortType(SortType.TIME);
            refreshSortStatus();
            BusUtils.post("REFRESH_SORT_STATUS");
            _adapter.notifyDataSetChanged();
        });
        sortAZ = findViewById(R.id.sortAZ);
        sortAZ.setOnClickListener(v -> {
            if (sortAZ.isSelected()) {
                return;
            }
            Settings.getInstance().setSortType(SortType.AZ);
            refreshSortStatus();
            BusUtils.post("REFRESH_SORT_STATUS");
            _adapter.notifyDataSetChanged();
        });
        sortZA = findViewById(R.id.sortZA);
        sortZA.setOnClickListener(v -> {
            if (sortZA.isSelected()) {
                return;
            }
            Settings.getInstance().setSortType(SortType.ZA);
            refreshSortStatus();
            BusUtils.post("REFRESH_SORT_STATUS");
            _adapter.notifyDataSetChanged();
        });

        // Applies the stored order to the freshly loaded list and marks its button.
        refreshSortStatus();
    }

    /**
     * Sorts _dataList in place by the stored order and marks exactly one of the three buttons
     * selected; any other type leaves list and buttons unchanged. Needs initView to have looked up
     * the three buttons first.
     */
    public void refreshSortStatus() {
        SortType type = Settings.getInstance().getSortType();
        if (type == SortType.TIME) {
            Log.d(TAG, "refreshSortStatus: type = " + type.name());
            Settings.getInstance().sorTime(_dataList);
            sortTime.setSelected(true);
            sortAZ.setSelected(false);
            sortZA.setSelected(false);
        } else if (type == SortType.AZ) {
            Log.d(TAG, "refreshSortStatus: type = " + type.name());
            Settings.getInstance().sorAZ(_dataList);
            sortAZ.setSelected(true);
            sortTime.setSelected(false);
            sortZA.setSelected(false);
        } else if (type == SortType.ZA) {
            Log.d(TAG, "refreshSortStatus: type = " + type.name());
            Settings.getInstance().sorZA(_dataList);
            sortZA.setSelected(true);
            sortTime.setSelected(false);
            sortAZ.setSelected(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Leaves delete mode and redraws the rows so their delete buttons hide.
            case R.id.btn_done: {
                _isDeleteMode = false;
                showTopButton();
                _adapter.notifyDataSetChanged();
            }
            break;
            case R.id.btn_left: {
                onBackPressed();
            }
            break;
            // Request code 1 also serves row edits; onActivityResult refreshes the list for it.
            case R.id.btn_right1: {
                Intent intent = new Intent();
                intent.setClass(this, AddEditVigilServerActivity.class);
                startActivityForResult(intent, 1);
            }
            break;
            // In browse mode this logs into cloud entry _cloudIndex - 1 again with its stored
            // email and password; the outcome arrives in onEventMainThread. In settings mode the
            // same button starts delete mode.
            case R.id.btn_right2: {
                if (_comeFrom == FOR_CHOOSE_CLOUD) {
                    showProgress();
                    new LoginCloudThread(Settings.getInstance().getVigilCloud().get(_cloudIndex - 1).getEmail(),
                            Settings.getInstance().getVigilCloud().get(_cloudIndex - 1).getPassword()).start();
                }
                if (_comeFrom == FOR_SETTINGS) {
                    _isDeleteMode = true;
                    showTopButton();
                    _adapter.notifyDataSetChanged();
                }
            }
            break;
        }
    }


    /**
     * A RESULT_CODE_FOR_EDIT_DVR result from any child screen is passed on to this screen's caller
     * and this screen closes, before the request code is looked at.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == MainActivity.RESULT_CODE_FOR_EDIT_DVR) {
            setResult(MainActivity.RESULT_CODE_FOR_EDIT_DVR, intent);
            onBackPressed();
            return;
        }

        switch (requestCode) {
            case 1: {
                refresh();
                break;
            }

            // The alarm screen returns its settings as "JSONString", which is posted to the
            // subscription endpoint; the handler id -1 routes the reply to
            // showSaveAlarmSettingsResult with msg.what.
            case MainActivity.REQUEST_CODE_ALARM_SETTINGS: {
                if (intent == null) {
                    return;
                }
                Bundle b = intent.getExtras();
                if (b == null) {
                    return;
                }

                MyHandler theHandler = new MyHandler(DVRListActivity.this, -1);

                String jsonString = b.getString("JSONString");
                PushServer theServer = new PushServer(
                        theHandler,
                        "/AlarmSettingsSubscription/SetSubscription",
                        jsonString,
                        "Post");
                theServer.getHTMLContent();

                break;
            }
        }
    }

    /**
     * Called on the main thread by EventBus with the login results: each vector holds a cloud name
     * at index 0 and its server list at index 1. A null dialog means the user cancelled the wait,
     * so a late result is dropped.
     */
    public void onEventMainThread(List<Vector<Object>> theParameters) {
        if (_progressDialog == null) {
            return;
        }

        if (_cloudIndex == -1) {
            _progressDialog.cancel();
            _app.getLibraryApp().ToastMessage(R.string.messageLoginCloudFailed);
            return;
        }

        if (theParameters == null || theParameters.isEmpty()) {
            _progressDialog.cancel();
            _app.getLibraryApp().ToastMessage(R.string.messageLoginCloudFailed);
            return;
        }

        // Finds the entry whose name matches this screen's cloud entry, the first match wins.
        Vector<Object> theResponse = null;
        for (int i = 0; i < theParameters.size(); i++) {
            if (Settings.getInstance().getVigilCloud().get(_cloudIndex - 1).getCloudName().equals(theParameters.get(i).get(0))) {
                theResponse = theParameters.get(i);
                break;
            }
        }

        // No entry for this cloud: the refresh server deletes it and replies through a handler
        // whose id is the cloud index, which leads to showDeleteCloudResult. Here _cloudIndex is
        // at least 1, so the id never clashes with -1 or -2.
        if (theResponse == null) {
            _app.getRefreshServer(this).refreshForDeleteDvr(false, _cloudIndex, 0, new MyHandler(DVRListActivity.this, _cloudIndex));
            return;
        }

        @SuppressWarnings("unchecked")
        List<VigilDvr> theDvrs = (List<VigilDvr>) theResponse.get(1);

        // Stamps this screen's index on every returned server before it is merged into _dataList;
        // the handler id -2 then leads to refreshCloud.
        for (int i = 0; i < theDvrs.size(); i++) {
            theDvrs.get(i).setCloudIndex(_cloudIndex);
        }
        _app.getRefreshServer(this)
                .refreshDvrList(_dataList, theDvrs, new MyHandler(DVRListActivity.this, -2));
    }

    /**
     * A result of 0 marks the subscription saved; any other value shows the not-ready message.
     */
    private void showSaveAlarmSettingsResult(int theResult) {
        if (theResult == 0) {
            AlarmSettingsActivity.markSubscribed(this);
            _app.getLibraryApp().ToastMessage(R.string.messageAlarmSettingSaved);
        } else {
            _app.getLibraryApp().ToastMessage(R.string.messageAlarmSettingNotReady);
        }
    }

    /**
     * The dialog can be cancelled with back but not by touching outside. Cancelling, by the user
     * or by cancel() below, clears _progressDialog, which tells onEventMainThread to ignore later
     * results.
     */
    private void showProgress() {
        _progressDialog = ProgressDialog.show(
                this,
                "",
                getResources().getString(R.string.library_waitForLoginDvr),
                true);
        _progressDialog.setCanceledOnTouchOutside(false);
        _progressDialog.setCancelable(true);
        _progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface theDialog) {
                _progressDialog = null;
            }
        });
    }

    /**
     * Marks the result as delete so onBackPressed does not replace it with the refresh result,
     * returns the deleted index and closes the screen.
     */
    private void showDeleteCloudResult(int cloudIndex) {
        _refreshResult = RESULT_CODE_DELETE;

        Intent intent = new Intent();
        intent.putExtra("cloudIndex", cloudIndex);
        setResult(RESULT_CODE_DELETE, intent);

        if (_progressDialog != null) {
            _progressDialog.cancel();
        }
        _app.getLibraryApp().ToastMessage(R.string.messageRefreshSuccessfulAndDeleteCloud);
        onBackPressed();
    }

    /**
     * Reloads the list from Settings through initTopBar and redraws it; the screen stays open, and
     * result 101 is set when the user leaves.
     */
    private void refreshCloud() {
        _refreshResult = RESULT_CODE_REFRESH;
        initTopBar();
        _adapter.notifyDataSetChanged();
        if (_progressDialog != null) {
            _progressDialog.cancel();
        }
        _app.getLibraryApp().ToastMessage(R.string.messageRefreshSuccessful);
    }

    /**
     * After a refresh the caller gets the index plus one, so for _cloudIndex 2 the "cloudIndex"
     * extra is 3.
     */
    @Override
    public void onBackPressed() {
        if (_refreshResult == RESULT_CODE_REFRESH) {
            Intent intent = new Intent();
            intent.putExtra("cloudIndex", _cloudIndex + 1);
            setResult(RESULT_CODE_REFRESH, intent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, whatever closes the screen.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Rebuilds the views, then points every camera in the live-view map at the current server
     * object found by its cloud index, VCM flag and server index. Cameras their server no longer
     * includes are collected and removed after the loop, because removing while iterating the key
     * set would throw ConcurrentModificationException.
     */
    public void refresh() {
        initTopBar();
        initView();
        HashMap<Integer, Camera> theMap = Settings.getInstance().getLiveViewNetInfoMap();
        if (theMap == null) {
            return;
        }
        Vector<Integer> theKeys = new Vector<Integer>();
        for (Integer theKey : theMap.keySet()) {
            Camera theCamera = theMap.get(theKey);
            VigilDvr d = theCamera.getDvr();
            int index = d.getCloudIndex();
            int dvrIndex = d.getDvrIndex();
            Log.d(TAG, "refresh: getDvrList = " + Settings.getInstance().getDvrList(index, d.isVCM()));
            Log.d(TAG, "refresh: dvrIndex = " + dvrIndex + " key= " + theKey);
            theCamera.setDvr(Settings.getInstance().getDvrList(index, d.isVCM()).get(dvrIndex));
            if (!theCamera.getDvr().isIncludeCamera(theCamera)) {
                theKeys.add(theKey);
            }
        }

        for (int i = 0; i < theKeys.size(); i++) {
            Settings.getInstance().getLiveViewNetInfoMap().remove(theKeys.get(i));
        }
    }

    /**
     * Delete mode shows only Done, and drops straight back to normal mode when the local list
     * (index 0) is empty. Normal mode hides the delete button when there are no local servers.
     */
    private void showTopButton() {
        if (_isDeleteMode) {
            btnRight1.setVisibility(View.INVISIBLE);
            btnRight2.setVisibility(View.INVISIBLE);
            btnDone.setVisibility(View.VISIBLE);

            if (Settings.getInstance().getDvrList(0, false).isEmpty()) {
                _isDeleteMode = false;
                showTopButton();
            }

        } else {
            btnRight1.setVisibility(View.VISIBLE);
            if (Settings.getInstance().getDvrList(0, false) == null || Settings.getInstance().getDvrList(0, false).isEmpty()) {
                btnRight2.setVisibility(View.GONE);
            } else
                btnRight2.setVisibility(View.VISIBLE);
            btnDone.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs each time the screen comes into view, so changes made by child screens show up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Holds the activity weakly so a pending message does not keep a closed screen alive; messages
     * that arrive after the activity is gone are dropped. A handler built with a server always
     * opens the password dialog; otherwise id -1 reports an alarm save, -2 a cloud refresh and any
     * other id the deleted cloud index.
     */
    static class MyHandler extends Handler {
        private final WeakReference<DVRListActivity> _outer;
        private VigilDvr _dvr;
        private int _id;

        public MyHandler(DVRListActivity theActivity, VigilDvr theDvr) {
            _outer = new WeakReference<DVRListActivity>(theActivity);
            _dvr = theDvr;
        }

        public MyHandler(DVRListActivity theActivity, int id) {
            _outer = new WeakReference<DVRListActivity>(theActivity);
            _id = id;
        }

        @Override
        public void handleMessage(Message msg) {
            DVRListActivity theOuter = _outer.get();
            if (theOuter != null) {
                if (_dvr == null) {
                    if (_id == -1) {
                        theOuter.showSaveAlarmSettingsResult(msg.what);
                    } else if (_id == -2) {
                        theOuter.refreshCloud();
                    } else {
                        theOuter.showDeleteCloudResult(_id);
                    }
                } else {
                    theOuter.showPasswordDialog(_dvr);
                }
            }
        }
    }

    /**
     * Marks the server logged out and clears its cameras, redraws the list, then asks for the
     * password again.
     */
    private void showPasswordDialog(VigilDvr dvr) {
        dvr.setIsLoggedIn(false);
        dvr.setCameraList(null);
        _adapter.notifyDataSetChanged();
        new DialogLoginDvr(_app, this, _adapter, false).showDialog(dvr);
    }

    private class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater listContainer;
        /**
         * Reused for every row; cleared at the start of each bind.
         */
        private final StringBuffer sb;


        public MyAdapter(Context context) {
            listContainer = LayoutInflater.from(context);
            sb = new StringBuffer();
        }

        public class DvrViewHolder extends RecyclerView.ViewHolder {
            public final View item;
            public final ImageView img_loginStatus;
            public final TextView tv_name;
            public final ImageButton btn;
            public final ImageView img_arrow;

            public DvrViewHolder(View itemView) {
                super(itemView);
                this.item = itemView.findViewById(R.id.rl_vigilServer);
                this.img_loginStatus = itemView.findViewById(R.id.icon);
                this.tv_name = itemView.findViewById(R.id.tv);
                this.btn = itemView.findViewById(R.id.btn);
                this.img_arrow = itemView.findViewById(R.id.img_arrow);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            RecyclerView.ViewHolder vh;
            view = listContainer.inflate(R.layout.list_item_with_name_arrow, parent, false);
            vh = new DvrViewHolder(view);
            return vh;
        }

        /**
         * Row text is the server name followed by the site name in brackets when the site name is
         * set and differs ignoring case. Name "Front" with site "front" shows "Front"; with site
         * "Lobby" it shows "Front(Lobby)".
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            sb.setLength(0);
            sb.append(_dataList.get(position).getDvrName());
            if (_dataList.get(position).getSiteName() != null && !_dataList.get(position).getSiteName().isEmpty() && !_dataList.get(position).getSiteName().toLowerCase().equals(_dataList.get(position).getDvrName().toLowerCase())) {
                sb.append("(" + _dataList.get(position).getSiteName() + ")");
            }
            // Icon: offline when not logged in, online-open when push is on and the user has alarm
            // permission for the server, plain online otherwise.
            if (!_dataList.get(position).isLoggedIn()) {
                ((DvrViewHolder) holder).img_loginStatus.setImageResource(R.drawable.menu_offline);
            } else if (_dataList.get(position).isPush()
                    && Permissions.getInstance().checkPermission(Permissions.ALARM, _dataList.get(position))
                    ) {
                ((DvrViewHolder) holder).img_loginStatus.setImageResource(R.drawable.menu_online_open);
            } else {
                ((DvrViewHolder) holder).img_loginStatus.setImageResource(R.drawable.menu_online);
            }

            DvrViewHolder theDvrHolder = (DvrViewHolder) holder;
            theDvrHolder.tv_name.setText(sb.toString());

            // Outside settings mode the status icon is forced visible and made square at
            // icon_size2.
            if (_comeFrom != FOR_SETTINGS) {
                theDvrHolder.img_loginStatus.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) theDvrHolder.img_loginStatus.getLayoutParams();

                params.width = getResources().getDimensionPixelSize(R.dimen.icon_size2);
                params.height = params.width;
                theDvrHolder.img_loginStatus.setLayoutParams(params);
            }

            // In push mode rows that are logged out or already pushing get the item background;
            // other rows are plain white.
            if (_isForPush) {
                if (!_dataList.get(position).isLoggedIn()) {
                    theDvrHolder.item.setBackgroundResource(com.evvavio.library.R.drawable.item_bg);
                } else if (_dataList.get(position).isPush()) {
                    theDvrHolder.item.setBackgroundResource(com.evvavio.library.R.drawable.item_bg);
                } else {
                    theDvrHolder.item.setBackgroundColor(Color.WHITE);
                }
            } else {
                if (_comeFrom == FOR_SETTINGS) {
                    if (_isDeleteMode) {
                        theDvrHolder.btn.setVisibility(View.VISIBLE);
                        theDvrHolder.img_arrow.setVisibility(View.INVISIBLE);
                        theDvrHolder.btn.setOnClickListener(null);
                        // The confirm dialog receives the server's own index, not its position in
                        // the sorted list.
                        theDvrHolder.btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new DialogConfirm(DVRListActivity.this, DialogConfirm.TASK_DELETE_VIGIL_SERVER, _dataList.get(position).getDvrIndex(), R.string.messageDeleteDvr).showDialog();
                            }
                        });
                    } else {
                        theDvrHolder.btn.setVisibility(View.INVISIBLE);
                        theDvrHolder.img_arrow.setVisibility(View.VISIBLE);
                    }
                }
            }

            // The old listener is cleared before a new one is attached, since recycled rows keep
            // the listener from their previous bind.
            theDvrHolder.item.setOnClickListener(null);
            theDvrHolder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored in delete mode and while no list index is set.
                    if (_cloudIndex == -1 || _isDeleteMode) {
                        return;
                    }

                    VigilDvr theDvr = _dataList.get(position);
                    // Local servers (cloud index 0, not VCM) open without a login prompt
                    if (!theDvr.isLoggedIn() && !(theDvr.getCloudIndex() == 0 && !theDvr.isVCM())) {
                        new DialogLoginDvr(_app, DVRListActivity.this, _adapter, _isForPush).showDialog(theDvr);

                        return;
                    }

                    // Push mode: servers whose service version isLoldVersion reports as older than
                    // "7.70.1500" are refused; otherwise the server is handed to the alarm screen
                    // through its static field before it starts.
                    if (_isForPush) {
                        String theDvrVersion = theDvr.getServiceVersion();
                        if (LibraryApp.isOldVersion(theDvrVersion, "7.70.1500")) {
                            _app.getLibraryApp().ToastMessage(R.string.oldVersion);
                            return;
                        }
                        Intent intent = new Intent();
                        AlarmSettingsActivity._currentDvr = theDvr;
                        intent.setClass(DVRListActivity.this, AlarmSettingsActivity.class);
                        startActivityForResult(intent, MainActivity.REQUEST_CODE_ALARM_SETTINGS);
                    } else {
                        // Settings mode opens the editor for the tapped server by its index, under
                        // request code 1. Otherwise the handler is registered for password
                        // prompts, so a failed login can lead to showPasswordDialog, and the
                        // server menu opens.
                        if (_comeFrom == FOR_SETTINGS) {
                            Intent intent = new Intent();
                            intent.setClass(DVRListActivity.this, AddEditVigilServerActivity.class);
                            intent.putExtra("isEdit", true);
                            intent.putExtra("DVRId", _dataList.get(position).getDvrIndex());
                            startActivityForResult(intent, 1);
                        } else {
                            MyHandler theHandler = new MyHandler(DVRListActivity.this, theDvr);
                            _app.getLibraryApp().setHandlerForPassword(theHandler);
                            _app.showDvrMenu(DVRListActivity.this, theDvr, 0);
                        }
                    }
                }
            });
        }


        @Override
        public int getItemCount() {
            return _dataList.size();
        }

        /**
         * The id is the row position, so ids change when the list is re-sorted.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return VIEW_TYPE_DVR;
        }
    }

}
