/*
 * Shows the DVRs of one VCM group as an expandable tree, either to open a DVR's menu or, in push
 * mode, to edit its alarm subscription. The flat tree list lives on the application object, so
 * onResume reuses it when the same VCM index returns and rebuilds it otherwise, and onPause saves
 * the scroll position that onResume restores. A refresh logs in to the VCM through VCMSocket, and
 * VCMHandler passes the result to showVCMResult. The refresh server then merges the new DVR list,
 * and MyHandler calls refreshVCM. That method clears the cached list and reruns onResume to
 * rebuild everything.
 */
package com.evvavio.vcm;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.evvavio.common.DialogLoginDvr;
import com.evvavio.library.common.LibraryApp;
import com.evvavio.library.common.LibraryStopAppActivity;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.VCMGroup;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.live.MainActivity;
import com.evvavio.push.AlarmSettingsActivity;
import com.evvavio.push.PushServer;
import com.evvavio.vigilclientview2.R;
import com.evvavio.vigilclientview2.VigilClientApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class VCMTreeActivity extends LibraryStopAppActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView lv_tree;
    private TreeViewAdapter treeViewAdapter;
    /**
     * Flat list of the visible rows, the same object the application holds, so changes made here
     * survive leaving and reopening the activity.
     */
    private ArrayList<TreeElement> mRootList;

    private VigilClientApp _app;
    private ProgressDialog _progressDialog;

    private View _btnRight1, _btnRight2;
    private ImageButton _imgRight1, _imgRight2;

    /**
     * True when opened for alarm push settings; it decides the top-bar buttons and what a leaf
     * click does.
     */
    private boolean _isForPush;
    private int _vcmIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tree_main);

        _app = (VigilClientApp)getApplicationContext();

        // Both extras are read straight from the intent; the activity expects to be started with
        // isForPush and VCMIndex set.
        Bundle data = getIntent().getExtras();
        _isForPush = data.getBoolean("isForPush");
        _vcmIndex = data.getInt("VCMIndex");

        initTopBar();
        lv_tree = this.findViewById(R.id.lv_tree);
        lv_tree.setBackgroundColor(Color.WHITE);
        lv_tree.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        boolean isNewTree = false;
        // A cached tree is kept only while the same VCM index is shown; switching groups or a
        // cleared cache starts a fresh empty list and registers it with the application.
        if ((_app.getVCMTreeList() == null) || (_vcmIndex != _app.getVcmIndex())) {
            mRootList = new ArrayList<>();
            isNewTree = true;

            _app.setVcmIndex(_vcmIndex);
            _app.setVCMTreeList(mRootList);
        } else {
            mRootList = _app.getVCMTreeList();
        }

        // A new adapter is built on each resume around the current list and the button whose icon
        // shows the expand or collapse state.
        treeViewAdapter = new TreeViewAdapter(this, (VigilClientApp) getApplicationContext(), mRootList, _isForPush,
                getExpandImageView(_isForPush));
        lv_tree.setAdapter(treeViewAdapter);

        // A new tree starts with _isExpandAll set to true, so the simulated click on the expand
        // button runs collapseAllNode. The tree therefore opens collapsed, with the expand-all
        // icon showing.
        if (isNewTree) {
            showTree();
            treeViewAdapter._isExpandAll = true;
            onClick(getExpandBtnView(_isForPush));
        } else {
            // A reused tree keeps its expanded state, so only row lengths are recomputed and the
            // scroll offset saved in onPause is restored.
            treeViewAdapter.getItemLength(mRootList, _isForPush);
            lv_tree.setSelectionFromTop(_app.getVcmFirstVisiblePosition(), _app.getVcmTopY());
            treeViewAdapter.checkExpandAnyNode();
        }
    }

    private void initTopBar() {

        TextView txtVCMName = findViewById(R.id.tv_title);
        // The title is the group name followed by its DVR count in parentheses, for example
        // "Office(12)"; refreshVCM calls this again so the count follows a refresh.
        txtVCMName.setText(Settings.getInstance().getVCMGroup().get(_vcmIndex).getName() + "("+Settings.getInstance().getDvrList(_vcmIndex, true).size()+")");

        /* left */
        FrameLayout btn_left = findViewById(R.id.btn_left);
        btn_left.setOnClickListener(this);

        /* right */
        _btnRight2 = findViewById(R.id.btn_right2);
        _btnRight2.setVisibility(View.VISIBLE);
        _imgRight2 = findViewById(R.id.img_right2);
        _btnRight2.setOnClickListener(this);

        // In push mode the second button is the expand toggle and the first is never set up, so
        // _btnRight1 and _imgRight1 stay null. Otherwise the second button refreshes and the first
        // toggles expansion.
        if (_isForPush)
            _imgRight2.setImageResource(R.drawable.btn_expand_all_bg);
        else {
            _imgRight2.setImageResource(R.drawable.btn_refresh_bg);

            _btnRight1 = findViewById(R.id.btn_right1);
            _btnRight1.setVisibility(View.VISIBLE);
            _imgRight1 = findViewById(com.evvavio.library.R.id.img_right1);
            _imgRight1.setImageResource(R.drawable.btn_expand_all_bg);
            _btnRight1.setOnClickListener(this);
        }
    }

    /**
     * Returns whichever image shows the expand state for the current mode, matching the branches
     * in initTopBar.
     */
    private ImageButton getExpandImageView(boolean isForPush)
    {
        if (isForPush)
            return _imgRight2;
        else
            return _imgRight1;
    }

    private View getExpandBtnView(boolean isForPush){
        if(isForPush){
            return _btnRight2;
        }else
            return _btnRight1;
    }

    /**
     * Builds the tree rows from the group's DVR list; each node is a pair of path-plus-name and a
     * comma string of login flag, cloud index and DVR index.
     */
    private void showTree() {
        List<VigilDvr> dvrList = Settings.getInstance().getDvrList(_vcmIndex, true);
        Vector<Vector<String>> nodes = new Vector<>();

        for(int i = 0; i < dvrList.size(); ++i){
            Vector<String> vItem = new Vector<>();
            vItem.add(dvrList.get(i).getVcmPath()+(dvrList.get(i).getDvrName()));
            // For a logged-in DVR with cloud index 0 and DVR index 5 the second entry is "1,0,5".
            vItem.add((dvrList.get(i).isLoggedIn() ? "1," : "0,") + dvrList.get(i).getCloudIndex() + "," + dvrList.get(i).getDvrIndex());
            nodes.add(vItem);
        }

        Vector<TreeElement> tree = TreeElement.getTree(nodes);
        // The list is refilled in place rather than replaced because the application keeps a
        // reference to this exact object.
        mRootList.clear();
        for (TreeElement element : tree) {
            mRootList.add(element);
        }
    }

    /** On screen rotation, reinitialize and redraw the list */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Layout-dependent values are reinitialised first, so row lengths are recomputed against
        // the new screen size before the list redraws.
        _app.getLibraryApp().initialize();
        treeViewAdapter.getItemLength(mRootList, _isForPush);
        treeViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.btn_left) {
            this.finish();
        } else if (view.getId() == R.id.btn_right1 || (view.getId() == R.id.btn_right2 && _isForPush)) {
            // The toggle inverts the current state, and the icon is set to the action the next
            // press will take.
            if (treeViewAdapter._isExpandAll) {
                getExpandImageView(_isForPush).setImageResource(R.drawable.btn_expand_all_bg);
                treeViewAdapter.collapseAllNode();
            }
            else {
                getExpandImageView(_isForPush).setImageResource(R.drawable.btn_collapse_all_bg);
                treeViewAdapter.expandAllNode();
            }
            treeViewAdapter.notifyDataSetChanged();

        } else if (view.getId() == R.id.btn_right2 && (!_isForPush)) {

            // The progress dialog must exist before the login starts, because showVCMResult drops
            // any result that arrives while _progressDialog is null.
            showProgress();
            refreshData();
        }
    }

    private void refreshData()
    {
        VigilClientApp app = (VigilClientApp) this.getApplicationContext();
        // The handler holds only a weak reference, so a result arriving after the activity is gone
        // is silently dropped.
        Handler h = new VCMHandler(this);
        VCMGroup vcm = Settings.getInstance().getVCMGroup().get(_vcmIndex);
        new VCMSocket(app, h, vcm, _vcmIndex).loginVCM();
    }

    private void showProgress() {
        _progressDialog = ProgressDialog.show(this, "", this.getResources().getString(R.string.library_waitForLoginDvr), true);
        _progressDialog.setCanceledOnTouchOutside(false);
        // Back can cancel the dialog but an outside touch cannot; cancelling goes through
        // MyCancelListener.
        _progressDialog.setCancelable(true);
        _progressDialog.setOnCancelListener(new MyCancelListener());
    }

    static class VCMHandler extends Handler {
        private final WeakReference<VCMTreeActivity> _outer;

        VCMHandler(VCMTreeActivity outer) {
            _outer = new WeakReference<>(outer);
        }

        @Override
        public void handleMessage(Message msg) {
            VCMTreeActivity f = _outer.get();
            if (f != null)
                f.showVCMResult(msg);
        }
    }

    private void showVCMResult(Message msg)
    {
        // A null dialog means the user cancelled, so the result of that login is ignored.
        if (null == _progressDialog)
            return;

        if (msg.what == -1000) {
            _progressDialog.dismiss();
            _app.getLibraryApp().ToastMessage(R.string.messageLoginVCMFailed2);
        } else if (0 != msg.what) {

            VCMGroup vcm = Settings.getInstance().getVCMGroup().get(_vcmIndex);
            if (!SPUtils.getInstance().contains(vcm.getName())) {
                SPUtils.getInstance().put(vcm.getName(), false);
                refreshData();
            } else {
                _progressDialog.dismiss();
                _app.getLibraryApp().ToastMessage(R.string.messageLoginVCMFailed);
            }

        } else {

            @SuppressWarnings("unchecked")
            List<VigilDvr> newDvrList = (List<VigilDvr>) msg.obj;
            for(int n=0; n<newDvrList.size(); ++n)
                newDvrList.get(n).setCloudIndex(_vcmIndex);

            VigilClientApp app = (VigilClientApp) this.getApplicationContext();

            // The refresh server compares the stored list with the new one; MyHandler with id 1
            // then calls refreshVCM to rebuild the view.
            app.getRefreshServer(this).refreshDvrList(
                    Settings.getInstance().getDvrList(_vcmIndex, true),
                    newDvrList, new MyHandler(this, 1));
        }
    }

    public void showDiaologDvr(VigilDvr dvr) {
        new DialogLoginDvr(_app, this, null, null, false).showDialog(dvr);
    }

    private class MyCancelListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            // Clearing the field is how later login results learn the wait was abandoned.
            _progressDialog = null;
        }

    }

    @Override
    protected void onPause() {
        _app.setVcmFirstVisiblePosition(lv_tree.getFirstVisiblePosition());
        // The top pixel offset of the first visible row is saved alongside its position so
        // onResume can restore the exact scroll; an empty list saves 0.
        _app.setVcmTopY(lv_tree.getChildAt(0) != null ? lv_tree.getChildAt(0).getTop() : 0);

        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A leaf row is a single DVR; any other row is a folder that toggles open or closed.
        if (mRootList.get(position).isHasChild() == false) {
            // 点击末端节点
            VigilDvr dvr = treeViewAdapter.getDvr(position);
            if (dvr == null)   // gone from the DVR list since the tree was built
                return;
            // A logged-in DVR with at least one camera is usable at once; otherwise the login
            // dialog opens and gets the adapter and row so it can update them.
            if (dvr.isLoggedIn() && (dvr.getCameraList().size() != 0))
            {
                if (!treeViewAdapter._isForPush) {
                    _app.showDvrMenu(this, dvr, position);
                } else {

                    // DVRs whose service version is older than 7.70.1500 are refused alarm
                    // settings with a toast.
                    if (LibraryApp.isOldVersion(dvr.getServiceVersion(), "7.70.1500")) {
                        _app.getLibraryApp().ToastMessage(R.string.oldVersion);
                    } else {
                        Intent intent = new Intent();
                        // The chosen DVR is handed to AlarmSettingsActivity through a static field
                        // rather than the intent.
                        AlarmSettingsActivity._currentDvr = dvr;
                        intent.setClass(this, AlarmSettingsActivity.class);
                        this.startActivityForResult(intent, MainActivity.REQUEST_CODE_ALARM_SETTINGS);
                    }
                }
            } else
            {
                new DialogLoginDvr(_app, this, treeViewAdapter, mRootList.get(position), treeViewAdapter._isForPush).showDialog(dvr);
            }
        } else {
            // 点击始端节点
            if (mRootList.get(position).isExpanded()) { // 闭合

                mRootList.get(position).setExpanded(false);
                TreeElement element = mRootList.get(position);
                ArrayList<TreeElement> temps = new ArrayList<>();
                // Collapsing removes every following row at a deeper level until a row at the same
                // or a higher level is reached. For example, a level-0 row at position 2 followed
                // by levels 1, 2 and 0 removes positions 3 and 4.
                for (int i = position + 1; i < mRootList.size()
                        && element.getLevel() < mRootList.get(i).getLevel(); i++) {
                    temps.add(mRootList.get(i));
                }
                mRootList.removeAll(temps);
                treeViewAdapter.getItemLength(mRootList, treeViewAdapter._isForPush);
                treeViewAdapter.notifyDataSetChanged();

                // When every root node is closed, the toggle switches to expand-all so its next
                // press expands.
                if (treeViewAdapter.checkRootNodesIsAllCollapse(mRootList)) {
                    getExpandImageView(_isForPush).setImageResource(R.drawable.btn_expand_all_bg);
                    treeViewAdapter._isExpandAll = false;
                }
            } else { // 展开
                TreeElement element = mRootList.get(position);
                element.setExpanded(true);
                treeViewAdapter.expandNode(element, position, false);
                treeViewAdapter.getItemLength(mRootList, treeViewAdapter._isForPush);
                treeViewAdapter.setNodeCount(element);
                treeViewAdapter.notifyDataSetChanged();

                // After expanding, the list scrolls so that at most CAN_SEE_NEW_COUNT of the newly
                // shown rows come into view.
                if (treeViewAdapter._nodeCount > TreeViewAdapter.CAN_SEE_NEW_COUNT)
                    lv_tree.smoothScrollToPosition(position + TreeViewAdapter.CAN_SEE_NEW_COUNT);
                else
                    lv_tree.smoothScrollToPosition(position + treeViewAdapter._nodeCount);

                if (treeViewAdapter.checkRootNodesIsAllExpand(mRootList)) {
                    getExpandImageView(_isForPush).setImageResource(R.drawable.btn_collapse_all_bg);
                    treeViewAdapter._isExpandAll = true;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == MainActivity.REQUEST_CODE_ALARM_SETTINGS) {
            // alarm settings returned
            if (null == data)
                return;

            // The edited subscription comes back as a JSON string and is posted to the push
            // server; MyHandler with id 0 reports the outcome.
            Bundle extras = data.getExtras();
            if (extras == null) {
                return;
            }

            Handler h = new MyHandler(this, 0);
            String sendData = extras.getString("JSONString");

            PushServer server = new PushServer(h, "/AlarmSettingsSubscription/SetSubscription", sendData, "Post");
            server.getHTMLContent();
        }
    }

    private void showSaveAlarmSettingsResult(int msgWhat) {
        // A what of 0 counts as saved and marks the subscription; any other value shows the
        // not-ready message.
        if (0 == msgWhat) {
            AlarmSettingsActivity.markSubscribed(this);
            _app.getLibraryApp().ToastMessage(R.string.messageAlarmSettingSaved);
        } else {
            _app.getLibraryApp().ToastMessage(R.string.messageAlarmSettingNotReady);
        }

    }

    /**
     * Routes push-server results back to the activity by id: 0 for an alarm-settings save, and any
     * other id for a finished DVR list refresh.
     */
    static class MyHandler extends Handler {

        private final WeakReference<VCMTreeActivity> _outer;
        private int _id = 0;

        public MyHandler(VCMTreeActivity outer, int id) {
            _outer = new WeakReference<>(outer);
            _id = id;
        }

        @Override
        public void handleMessage(Message msg) {

            VCMTreeActivity f = _outer.get();
            if (null == f)
                return;

            if (_id == 0)
                f.showSaveAlarmSettingsResult(msg.what);
            else
                f.refreshVCM();
        }

    }

    private void refreshVCM(){

        initTopBar();

        // Clearing the cached list makes onResume take the new-tree path, rebuilding rows from the
        // refreshed DVR list and collapsing them.
        _app.setVCMTreeList(null);
        onResume();

        // the progress dialog may have been cancelled while refreshing
        if (_progressDialog != null)
            _progressDialog.dismiss();
        _app.getLibraryApp().ToastMessage(com.evvavio.library.R.string.library_messageRefreshVCMSuccess);
    }

    /** Reloads the tree UI */
    public void refresh() {
        // While the VCM index is unchanged onResume reuses the cached list, so this rebinds a new
        // adapter to the current rows and restores the saved scroll.
        onResume();
    }
}
