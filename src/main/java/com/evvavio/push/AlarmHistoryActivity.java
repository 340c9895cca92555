/*
 * Shows push alarms in three tabs (current, history and suppressed), each a FragmentAlarm page in
 * a ViewPager kept in step with a radio group. loadData sends up to three server requests through
 * PushServer. Each reply comes back through its own MyHandler, which parses the JSON and calls the
 * matching draw method. Each draw method bumps _dataCount, and dismissDialog finishes the batch
 * once it equals _refreshCount: it closes the wait dialog, opens a pending _chosenItem's menu,
 * clears the loading flags and deletes stale thumbnails. The History tab pages 30 items at a time
 * and can be filtered by DVR.
 */
package com.evvavio.push;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.evvavio.library.common.CommonPagerAdapter;
import com.evvavio.library.common.LibraryStopAppActivity;
import com.evvavio.library.common.Utils;
import com.evvavio.library.push.GetThumbnailThread;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.AlarmHistoryItem;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.vigilclientview2.R;
import com.evvavio.vigilclientview2.VigilClientApp;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmHistoryActivity extends LibraryStopAppActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, ViewPager.OnPageChangeListener {
    private VigilClientApp _app;

    private RadioGroup _radioGroup;
    private RadioButton _rbCurrent;
    private RadioButton _rbHistory;
    private RadioButton _rbSuppress;
    private ViewPager _viewPager;
    private FragmentAlarm _fragmentCurrent;
    private FragmentAlarm _fragmentHistory;
    private FragmentAlarm _fragmentSuppress;

    private ImageButton _btnPrePage;
    private ImageButton _btnNextPage;

    private ProgressDialog _progressDialog;
    /**
     * Static, so code outside this instance can ask for a reload; loadData runs only while it is
     * true, and dismissDialog clears it once a batch completes.
     */
    public static boolean _isToRefreshData = true;

    /**
     * True while a loadData batch is outstanding; it stops a second loadData from starting
     * overlapping requests until dismissDialog clears it.
     */
    public static boolean _isLoading;
    /**
     * Number of server replies received in the current batch, counted by the draw methods whether
     * the request succeeded or failed.
     */
    public static int _dataCount;
    /**
     * How many replies the current batch expects: 3 or 2 from loadData, 1 from a button click, or
     * whatever resetCount sets.
     */
    private int _refreshCount = 3;

    /**
     * These values double as ViewPager positions, because setFragment adds the fragments in this
     * order and onCheckedChanged passes _currentType straight to setCurrentItem.
     */
    private static final int CURRENT = 0;
    private static final int HISTORY = 1;
    private static final int SUPPRESS = 2;
    private int _currentType = CURRENT;

    /**
     * Set on back press so that a reply arriving while the activity closes does not open a new
     * wait dialog.
     */
    private boolean _isFinish = false;
    /**
     * When false, showProgressDialog does nothing, so a load runs silently; dismissDialog sets it
     * back to true when a batch completes.
     */
    private boolean _isShowWait = true;

    /**
     * Page number (from 1) and item count of the last History page drawn; a count of 30 means a
     * full page, which is taken to mean a next page may exist.
     */
    private int _pageIndexHistory = 1;
    private int _pageSizeHistory = 0;

    private FrameLayout _btnFilter = null;
    private DialogDvrFilter _dialogDvrFilter = null;
    private List<VigilDvr> _pushDvrList = null;
    /**
     * Extra query text added to the History request; the default "SelectedAll" adds nothing, and
     * any other value comes from DialogDvrFilter.
     */
    private String _dvrFilterParam = "SelectedAll";

    /**
     * Static alarm whose menu should open after the next load completes; onResume forces a reload
     * while it is set.
     */
    public static AlarmHistoryItem _chosenItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _app = (VigilClientApp) getApplicationContext();
        _app.initialize(this);

        setContentView(R.layout.activity_alarmhistory);

        initTopBar();
        setView();

        setPageButtonVisibility(false, false);

        _dataCount = 0;
    }

    private void initTopBar() {
        TextView txtTitle = findViewById(R.id.tv_title);
        txtTitle.setText(R.string.alarms);

        FrameLayout btnClose = findViewById(R.id.btn_left);
        btnClose.setOnClickListener(this);

        FrameLayout btnRefresh = findViewById(R.id.btn_right2);
        btnRefresh.setVisibility(View.VISIBLE);
        ImageButton imgBtnRight2 = findViewById(R.id.img_right2);
        imgBtnRight2.setImageResource(R.drawable.btn_refresh_bg);
        btnRefresh.setOnClickListener(this);

        _btnFilter = findViewById(R.id.btn_right1);
        ImageButton imgBtnRight1 = findViewById(com.evvavio.library.R.id.img_right1);
        imgBtnRight1.setImageResource(R.drawable.btn_filter_bg);
        _btnFilter.setOnClickListener(this);
    }

    private void setView() {
        _radioGroup = findViewById(R.id.radioGroup);
        _rbCurrent = findViewById(R.id.rb_current);
        _rbHistory = findViewById(R.id.rb_history);
        _rbSuppress = findViewById(R.id.rb_suppress);

        _viewPager = findViewById(R.id.vp_pager);

        _btnPrePage = findViewById(R.id.btn_prePage);
        _btnNextPage = findViewById(R.id.btn_nextPage);
        _btnPrePage.setOnClickListener(this);
        _btnNextPage.setOnClickListener(this);

        setListener();
        setFragment();
    }

    /**
     * GONE rather than INVISIBLE, so hidden paging buttons take no space in the layout.
     */
    private void setPageButtonVisibility(boolean isShowPrePage, boolean isShowNextPage) {
        int visibilityPre = isShowPrePage ? View.VISIBLE : View.GONE;
        _btnPrePage.setVisibility(visibilityPre);

        int visibilityNext = isShowNextPage ? View.VISIBLE : View.GONE;
        _btnNextPage.setVisibility(visibilityNext);
    }

    private void setListener() {
        _radioGroup.setOnCheckedChangeListener(this);
        _viewPager.addOnPageChangeListener(this);
    }

    private void setFragment() {
        List<Fragment> fragments = new ArrayList<>();

        _fragmentCurrent = FragmentAlarm.newInstance(CURRENT);
        _fragmentHistory = FragmentAlarm.newInstance(HISTORY);
        _fragmentSuppress = FragmentAlarm.newInstance(SUPPRESS);

        fragments.add(_fragmentCurrent);
        fragments.add(_fragmentHistory);
        fragments.add(_fragmentSuppress);

        CommonPagerAdapter adapter = new CommonPagerAdapter(getSupportFragmentManager(), fragments);
        _viewPager.setAdapter(adapter);
        // A limit of 2 keeps all three fragments alive, so updateListView can fill a tab the user
        // is not viewing.
        _viewPager.setOffscreenPageLimit(2);

        // Checking the Current radio button triggers onCheckedChanged, which sets _currentType and
        // the paging buttons before the first page is shown.
        _rbCurrent.setChecked(true);
        _viewPager.setCurrentItem(0);
    }

    private void showProgressDialog() {
        // A wait dialog is skipped when the load is silent, when one is already showing (so one
        // dialog covers a whole batch), or when the activity is closing.
        if (!_isShowWait) return;
        if (_progressDialog != null) return;
        if (_isFinish) return;

        _progressDialog = ProgressDialog.show(this, "", this.getResources().getString(R.string.library_waitForLoginDvr), true);
        _progressDialog.setCanceledOnTouchOutside(false);
        _progressDialog.setCancelable(true);

        _progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clearing the field after the user cancels lets a later load open a new dialog;
                // the pending requests keep running and are still counted.
                _progressDialog = null;
            }
        });
    }

    public void getCurrentData() {
        showProgressDialog();

        // Each request gets its own handler carrying its tab id and page number, so a reply is
        // routed to the right draw method.
        MyHandler handler = new MyHandler(this, CURRENT, 1);
        String para = "/HistoryAlarm/Current?" + "token=" + _app.getRegistrationId() + "&Platform=Android";
        para += "&pageIndex=1&pageSize=30";

        PushServer session = new PushServer(handler, para, null, "Get");
        session.getHTMLContent();
    }

    public void getHistoryData() {
        getHistoryData(1);
    }

    /**
     * pageIndex starts at 1, and each page holds up to 30 items. For example, pageIndex 3 asks for
     * items 61 to 90.
     */
    private void getHistoryData(int pageIndex) {
        showProgressDialog();

        MyHandler handler = new MyHandler(this, HISTORY, pageIndex);

        String para = "/HistoryAlarm/History?" + "token=" + _app.getRegistrationId() + "&Platform=Android";
        para += "&pageIndex=" + pageIndex + "&pageSize=30";
        // The filter text is appended unchanged, so it must already be in query form.
        if (!_dvrFilterParam.isEmpty() && !_dvrFilterParam.equals("SelectedAll")) {
            para += _dvrFilterParam;
        }

        PushServer session = new PushServer(handler, para, null, "Get");
        session.getHTMLContent();
    }

    public void getSuppressData() {
        showProgressDialog();

        MyHandler handler = new MyHandler(this, SUPPRESS, 1);

        String para = "/Suppression/getList?" + "token=" + _app.getRegistrationId() + "&Platform=Android";
        para += "&pageIndex=1&pageSize=30";

        PushServer session = new PushServer(handler, para, null, "Get");
        session.getHTMLContent();
    }

    private void dismissDialog() {
        // Restoring the wait dialog here means a silent load started by resetCount or
        // loadDataBackground affects only that one batch.
        if (_dataCount == _refreshCount) {
            _isShowWait = true;
        }

        if (_dataCount == _refreshCount) {
            // Resetting the count, showing the menu for _chosenItem, clearing the loading flags
            // and deleting thumbnails also happen when no dialog was open (a load without the
            // wait dialog, or one the user cancelled).
            _dataCount = 0;

            if (_progressDialog != null) {
                _progressDialog.dismiss();
                _progressDialog = null;
            }
            if (_chosenItem != null) {
                showMenu();
                _chosenItem = null;
            }

            _isLoading = false;
            _isToRefreshData = false;

            // Runs after the batch, so thumbnails named in the app's thumbnail list (which
            // loadData empties before requesting) are kept and every other file in that folder is
            // deleted.
            deleteThumbnailFromSdCard();
        }
    }

    private void drawCurrent(List<AlarmHistoryItem> alarmList) {
        // Counted before the null check, so a failed request still completes the batch and the
        // wait dialog still closes.
        _dataCount++;

        if (alarmList != null) {
            _fragmentCurrent.updateListView(alarmList);
            _rbCurrent.setText(getString(R.string.current) + "(" + alarmList.size() + ")");
        }

        dismissDialog();
    }

    private void drawHistory(List<AlarmHistoryItem> alarmList, int pageIndex) {
        _dataCount++;

        if (alarmList != null) {
            _fragmentHistory.updateListView(alarmList);

            _rbHistory.setText(getString(R.string.history));//不显示数字

            // The Next button depends on this size. For example, 30 items on page 2 shows both
            // Prev and Next, while 12 items on page 2 shows only Prev.
            _pageSizeHistory = alarmList.size();
            _pageIndexHistory = pageIndex;

            // The buttons change only while History is the visible tab; onCheckedChanged rebuilds
            // them from these saved values when the user switches back.
            if (_currentType == HISTORY) {
                boolean isShowPrevPage = pageIndex > 1;
                boolean isShowNextPage = _pageSizeHistory < 30 ? false : true;

                setPageButtonVisibility(isShowPrevPage, isShowNextPage);
            }
        }

        dismissDialog();
    }

    private void drawSuppress(List<AlarmHistoryItem> alarmList) {
        _dataCount++;

        if (alarmList != null) {
            _fragmentSuppress.updateListView(alarmList);
            _rbSuppress.setText(getString(R.string.suppress) + "(" + alarmList.size() + ")");
        }

        dismissDialog();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Lets outside code set how many replies the next batch waits for and run it without a wait
     * dialog. _dataCount is zeroed so old counts cannot end the batch early.
     */
    public void resetCount(int count) {
        _dataCount = 0;
        _isShowWait = false;
        _refreshCount = count;
    }

    @Override
    public void onClick(View v) {
        // Ignores rapid repeated taps.
        if (Utils.isFastDoubleClick()) return;

        _chosenItem = null;

        // Every button below sends at most one request, so the batch is reset to expect a single
        // reply.
        _dataCount = 0;
        _refreshCount = 1;

        switch (v.getId()) {
            case R.id.btn_left:
                onBackPressed();
                break;
            case R.id.btn_right1:
                if (!Settings.getInstance().isPush()) {
                    _app.getLibraryApp().ToastMessage(R.string.messageNoOpenPush);
                    return;
                }
                // The DVR list is built once and cached, so DVRs added later are not offered until
                // the activity is recreated.
                if (_pushDvrList == null) {
                    _pushDvrList = getPushDvr();
                }

                if (_pushDvrList.size() < 2) { //这里只有一台DVR时, 不弹出过滤DVR对话框, 不影响什么功能, 只是针对一台DVR时, 过滤出来的DVR列表少于两条
                    _app.getLibraryApp().ToastMessage(R.string.messageNoDvrFilter);
                    return;
                }

                // The filter dialog is created once and reused, so the user's choices stay across
                // openings until onDestroy clears them.
                if (_dialogDvrFilter == null) {
                    _dialogDvrFilter = new DialogDvrFilter(this, new DialogDvrFilter.OnFilterDvrListener() {
                        @Override
                        public void onFilter(String param) {
                            // An empty string means the user confirmed with no DVR chosen; the
                            // dialog stays open so they can choose.
                            if (param.isEmpty()) {
                                _app.getLibraryApp().ToastMessage(R.string.error_no_select_filter_dvr);
                                return;
                            }
                            _dialogDvrFilter.closeDialog();

                            _dvrFilterParam = param;
                            // A new filter always reloads History from page 1.
                            getHistoryData();
                        }
                    });
                    _dialogDvrFilter.setListData(_pushDvrList);
                }

                _dialogDvrFilter.showDialog();
                break;
            case R.id.btn_right2:
                if (Settings.getInstance().isPush()) {
                    // An explicit refresh always shows the wait dialog and reloads only the
                    // visible tab.
                    _isShowWait = true;
                    if (_currentType == CURRENT) getCurrentData();
                    if (_currentType == HISTORY) getHistoryData();
                    if (_currentType == SUPPRESS) getSuppressData();
                } else {
                    _app.getLibraryApp().ToastMessage(com.evvavio.library.R.string.refresh_no_push);
                }
                break;
            case R.id.btn_nextPage:
                // Next is followed only after a full page; otherwise the button is hidden, because
                // a short page is taken as the last one.
                if (_pageSizeHistory >= 30) {
                    int nextPage = _pageIndexHistory + 1;
                    getHistoryData(nextPage);
                } else {
                    setPageButtonVisibility(_pageIndexHistory <= 1 ? false : true, false);
                }
                break;
            case R.id.btn_prePage:
                if (_pageIndexHistory > 1) {
                    int prePage = _pageIndexHistory - 1;
                    getHistoryData(prePage);
                } else {
                    setPageButtonVisibility(false, _pageSizeHistory < 30 ? false : true);
                }
                break;
        }
    }

    /**
     * Collects push-enabled DVRs from both getDvrGroup(false) and getDvrGroup(true), removing
     * duplicates by serial. The first DVR seen with a given serial is kept, so the false group
     * takes precedence over the true group.
     */
    private List<VigilDvr> getPushDvr() {
        List<VigilDvr> dvrList = new ArrayList<>();
        Map<String, VigilDvr> map = new HashMap<>();

        for (List<VigilDvr> itemList : Settings.getInstance().getDvrGroup(false)) {
            for (VigilDvr dvr : itemList) {
                if (!map.containsKey(dvr.getSerial())) {
                    if (dvr.isPush()) {
                        map.put(dvr.getSerial(), dvr);
                        dvrList.add(dvr);
                    }
                }
            }
        }

        for (List<VigilDvr> itemList : Settings.getInstance().getDvrGroup(true)) {
            for (VigilDvr dvr : itemList) {
                if (!map.containsKey(dvr.getSerial())) {
                    if (dvr.isPush()) {
                        map.put(dvr.getSerial(), dvr);
                        dvrList.add(dvr);
                    }
                }
            }
        }

        return dvrList;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.rb_current) {
            _currentType = CURRENT;
            setPageButtonVisibility(false, false);
        } else if (checkedId == R.id.rb_history) {
            _currentType = HISTORY;
            // Rebuilds History's paging buttons from the last drawn page, since they are hidden on
            // the other tabs.
            setPageButtonVisibility(_pageIndexHistory > 1, _pageSizeHistory < 30 ? false : true);
        } else if (checkedId == R.id.rb_suppress) {
            _currentType = SUPPRESS;
            setPageButtonVisibility(false, false);
        }

        _viewPager.setCurrentItem(_currentType);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        pageSelected(position);
    }

    /**
     * Keeps the radio group in step with swipes; performClick checks the matching button, which
     * runs onCheckedChanged. The DVR filter applies only to History, so its button and any open
     * filter dialog are hidden on the other tabs.
     */
    private void pageSelected(int position) {
        _viewPager.setCurrentItem(position);

        if (position == CURRENT) {
            if (_dialogDvrFilter != null && _dialogDvrFilter.isShowing()) {
                _dialogDvrFilter.closeDialog();
            }

            _rbCurrent.performClick();

            _btnFilter.setVisibility(View.GONE);
        } else if (position == HISTORY) {
            _rbHistory.performClick();

            _btnFilter.setVisibility(View.VISIBLE);
        } else if (position == SUPPRESS) {
            if (_dialogDvrFilter != null && _dialogDvrFilter.isShowing()) {
                _dialogDvrFilter.closeDialog();
            }

            _rbSuppress.performClick();

            _btnFilter.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (_app.getLibraryApp().getHandlerForMainActivity() != null) {
            _app.getLibraryApp().getHandlerForMainActivity().sendEmptyMessage(3);// notify the main activity's handler
        }
        // Alarms still waiting to be shown as pop-ups are cleared, since this screen now lists
        // them.
        DialogShowAlarm.clearAlarm();// 消除现有未处理的告警

        // A pending chosen alarm forces a fresh load, so its menu opens against current data when
        // dismissDialog runs.
        if (_chosenItem != null) {
            _isLoading = false;
            _isToRefreshData = true;
        }

        loadData();
    }

    /**
     * Forces a full reload without the wait dialog, even when a load is already marked as in
     * progress.
     */
    public void loadDataBackground() {
        _isShowWait = false;
        _isLoading = false;
        _isToRefreshData = true;
        loadData();
    }

    public void loadData() {
        // Only one batch runs at a time, and nothing is sent unless a refresh was requested, so
        // returning to the screen after a finished load does not fetch again by default.
        if (!_isLoading && _isToRefreshData) {
            _app.getLibraryApp().getThumbnailList().clear();

            _isLoading = true;
            _viewPager.setCurrentItem(0);// 刷新数据默认显示第一页
            // Without push enabled, the Current request is skipped, so the batch waits for two
            // replies (History and Suppress) instead of three.
            _refreshCount = 2;
            if (Settings.getInstance().isPush()) {
                _refreshCount = 3;
                getCurrentData();
            }
            getHistoryData();
            getSuppressData();
        }
    }

    private void deleteThumbnailFromSdCard() {
        File[] fileList = new File(GetThumbnailThread.getFilePath()).listFiles();
        // listFiles returns null when the path is missing or not a folder, so there is nothing to
        // delete.
        if (fileList == null) return;

        for (File file : fileList) {
            String fileName = file.getName();
            if (!_app.getLibraryApp().getThumbnailList().contains(fileName)) {
                file.delete();
            }
        }
    }

    @Override
    public void onBackPressed() {
        _isFinish = true;
        super.onBackPressed();
    }

    public void setViewerPage(int page) {
        _viewPager.setCurrentItem(page);
        _chosenItem = null;
    }

    public void showMenu() {
        showMenu(false);
    }

    /**
     * Looks for _chosenItem first in the Current list and then in the History list, and switches
     * to the tab that shows its menu. If neither list has it, the item goes to the alarm pop-up
     * queue, or to History's menu when isShowHistory is true.
     */
    public void showMenu(boolean isShowHistory) {
        if (_fragmentCurrent.showMenu(_chosenItem)) {
            setViewerPage(CURRENT);
            return;
        }

        if (_fragmentHistory.showMenu(_chosenItem)) {
            setViewerPage(HISTORY);
            return;
        }

        if (!isShowHistory) {
            // Queues the item for the alarm pop-up dialog before asking the app to show it.
            DialogShowAlarm._itemList.add(_chosenItem);
            _app.popAlarmDialog();
        } else {
            _fragmentHistory.showCurrentMenu(_chosenItem);
            setViewerPage(HISTORY);
        }
    }

    /**
     * Holds the activity only weakly, so a slow request does not keep a closed activity in memory;
     * replies that arrive after it is collected are dropped.
     */
    static class MyHandler extends Handler {
        private final WeakReference<AlarmHistoryActivity> _outer;
        private final int _id;
        private final int _pageIndex;

        public MyHandler(AlarmHistoryActivity activity, int id, int pageIndex) {
            _outer = new WeakReference<>(activity);
            this._id = id;
            this._pageIndex = pageIndex;
        }

        @Override
        public void handleMessage(Message msg) {
            AlarmHistoryActivity outer = _outer.get();
            if (outer == null) {
                return;
            }

            if (_id == CURRENT) {
                // what 0 means success with the JSON text in obj. Any other value is passed on as
                // a null list, so the batch count still advances.
                if (msg.what == 0) {
                    List<AlarmHistoryItem> alarmList = ParseJson.getAlarmHistory((String) msg.obj);
                    outer.drawCurrent(alarmList);
                } else {
                    outer.drawCurrent(null);
                }
            }

            if (_id == HISTORY) {
                if (msg.what == 0) {
                    List<AlarmHistoryItem> alarmList = ParseJson.getAlarmHistory((String) msg.obj);
                    outer.drawHistory(alarmList, _pageIndex);
                } else {
                    // The page index is ignored on failure, because drawHistory reads it only when
                    // the list is not null.
                    outer.drawHistory(null, -1);
                }
            }

            if (_id == SUPPRESS) {
                if (msg.what == 0) {
                    List<AlarmHistoryItem> alarmList = ParseJson.getSuppressionList((String) msg.obj);
                    outer.drawSuppress(alarmList);
                } else {
                    outer.drawSuppress(null);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // An open dialog is dismissed so it does not outlive its window, and the filter selections
        // are cleared.
        if (_progressDialog != null) {
            _progressDialog.dismiss();
            _progressDialog = null;
        }
        if (_dialogDvrFilter != null) {
            _dialogDvrFilter.clearSelected();
        }
    }
}
