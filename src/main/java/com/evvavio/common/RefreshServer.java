/*
 * Keeps the in-memory DVR, VCM and cloud lists, the on-screen live views and the stored database
 * in step when servers are deleted, edited or re-fetched. It also reacts to connectivity changes.
 * Deletes and list refreshes first check whether any affected DVR is registered for push. If one
 * is, PushServer sends a request and the work resumes in MyHandler when the reply arrives;
 * otherwise local removal runs at once. Local removal clears matching VideoViews and the full-size
 * view, prunes the camera maps in Settings and in every ViewGroups, then persists and sends
 * message 0 to the caller's handler.
 */
package com.evvavio.common;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.blankj.utilcode.util.SPUtils;
import com.evvavio.library.R;
import com.evvavio.library.common.Encryption;
import com.evvavio.library.common.LibraryApp;
import com.evvavio.library.live.FullSizeLiveView;
import com.evvavio.library.live.LiveViewContainer;
import com.evvavio.library.live.VideoView;
import com.evvavio.library.live.VideoViewUI;
import com.evvavio.library.setting.CommonDatabase;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.Camera;
import com.evvavio.library.structure.VCMGroup;
import com.evvavio.library.structure.ViewGroups;
import com.evvavio.library.structure.VigilCloud;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.live.MainActivity;
import com.evvavio.push.PushServer;
import com.evvavio.vigilclientview2.VigilClientApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class RefreshServer {

    /**
     * Operation ids carried by MyHandler to pick the method that handles a push-server reply.
     * MODIFY_DVR and REFRESH_DVR_LIST each have their own method. The three delete ids share
     * showDeleteDvrResult, which uses the id only to choose the failure toast.
     */
    private static final int MODIFY_DVR = 0;
    private static final int DELETE_DVR = 1;
    private static final int DELETE_CLOUD = 2;
    private static final int DELETE_VCM = 3;
    private static final int REFRESH_DVR_LIST = 4;

    /**
     * updateDvrList on this helper stores the result of a list refresh, while _commonDB takes
     * deletes and single-DVR updates.
     */
    private final DatabaseHelper _helper;
    private final VigilClientApp _app;
    private final CommonDatabase _commonDB;
    /**
     * Only refreshForDeleteDvr shows this dialog. Cancelling it sets the field back to null, so
     * every dismiss first checks for null and isShowing.
     */
    private ProgressDialog _progressDialog = null;
    /**
     * Lets the first Wi-Fi or mobile broadcast handled by networkReceiver pass without a
     * reconnect. Only later ones start the auto-disconnect timer and the VigilConnect refresh.
     */
    private boolean _isFirstTime = true;
    private Context _context;
    /**
     * Each method that walks the container reads it again from Settings, so the value taken in the
     * constructor is only a starting point.
     */
    private LiveViewContainer _container;
    /**
     * Full-size single-camera view registered through setLiveView. When its camera belongs to a
     * removed or failed DVR, delete1X1LiveView switches the layout through _handler.
     */
    private FullSizeLiveView _liveView;
    /**
     * Receives message 0 from delete1X1LiveView. It stays null until set1X1Handle is called, and
     * until then the full-size view is never switched away.
     */
    private Handler _handler;

    /**
     * The context is kept for showing the progress dialog and for system service lookups.
     * setContext can replace it later.
     */
    public RefreshServer(VigilClientApp app, Context context) {
        _context = context;
        _app = app;
        _container = Settings.getInstance().getLiveViewContainer();
        _commonDB = new CommonDatabase(_context);
        _helper = new DatabaseHelper(app);
    }

    /**
     * Finishes refreshDvrList. With nothing to delete, the new list goes straight into the
     * settings slot at cloudIndex and the database. Otherwise, if at least one deleted DVR is
     * registered for push, the push server is told first, and deleteDvrListOnly runs only on a
     * code 0 reply. If none is registered, deleteDvrListOnly runs directly. No progress dialog is
     * shown on this path.
     */
    private void deleteDvrList(List<VigilDvr> deleteDvrList, boolean isVCM, int cloudIndex, List<VigilDvr> newDvrList, Handler mainHandler) {
        if (deleteDvrList.isEmpty()) {
            Settings.getInstance().getDvrGroup(isVCM).set(cloudIndex, newDvrList);
            _helper.updateDvrList(isVCM, cloudIndex, newDvrList);
            mainHandler.sendEmptyMessage(0);
            VideoView._isRefreshing = false;
            return;
        }
        boolean hasRegisteredForPush = false;
        for (int i = 0; i < deleteDvrList.size(); i++) {
            if (deleteDvrList.get(i).hasRegisteredForPush()) {
                hasRegisteredForPush = true;
                break;
            }
        }
        if (hasRegisteredForPush) {
            MyHandler myHandler = new MyHandler(this, REFRESH_DVR_LIST, isVCM, cloudIndex, 0, mainHandler, deleteDvrList, newDvrList);
            deleteDvrForPush(deleteDvrList, myHandler);
        } else {
            deleteDvrListOnly(deleteDvrList, isVCM, cloudIndex, newDvrList, mainHandler);
        }
    }

    /**
     * Local part of a list refresh. Each view, full-size view and map entry whose camera matches a
     * deleted DVR by VCM flag, cloud index and DVR index is cleared. newDvrList then replaces the
     * group at cloudIndex in Settings and the database. Only the current container is walked, not
     * every fragment as in clearDVR.
     */
    private void deleteDvrListOnly(List<VigilDvr> deleteDvrList, boolean isVCM, int cloudIndex, List<VigilDvr> newDvrList, Handler mainHandler) {
        // clear dvr's containers and update
        _container = Settings.getInstance().getLiveViewContainer();
        int index = 0;
        while (_container != null && index < _container.getChildCount()) {
            if (_container.getChildAt(index) instanceof VideoView) {
                VideoView view = (VideoView) _container.getChildAt(index);
                //The DVR isn't needed to refresh.
                if (this.isNeedToClear(view.getCamera(), isVCM, cloudIndex, deleteDvrList)) {
                    view.clear(true);
                }
            }
            index++;
        }
        if (_liveView != null && _liveView.getCamera() != null) {
            this.delete1X1LiveView(this.isNeedToClear(_liveView.getCamera(), isVCM, cloudIndex, deleteDvrList));
        }

        // delete dvr's information from hash map
        HashMap<Integer, Camera> cameraHashMap = Settings.getInstance().getLiveViewNetInfoMap();
        // Entries are removed through the key iterator so the map can shrink while it is walked
        // without a ConcurrentModificationException.
        Iterator<Integer> iterator = cameraHashMap.keySet().iterator();
        while (iterator.hasNext()) {
            if (this.isNeedToClear(cameraHashMap.get(iterator.next()), isVCM, cloudIndex, deleteDvrList)) {
                iterator.remove();
            }
        }

        // Each saved view group keeps its own camera map, so deleted cameras are pruned there as
        // well as in the global map.
        List<ViewGroups> viewGroupsList = Settings.getInstance().getViewGroups();
        for (ViewGroups viewGroups : viewGroupsList) {
            HashMap<Integer, Camera> map = viewGroups.getLiveViewNetInfoMap();
            iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                if (this.isNeedToClear(map.get(iterator.next()), isVCM, cloudIndex, deleteDvrList)) {
                    iterator.remove();
                }
            }
        }

        // List.set overwrites the slot rather than inserting, so the group at cloudIndex must
        // already exist in the DVR group list.
        Settings.getInstance().getDvrGroup(isVCM).set(cloudIndex, newDvrList);
        _helper.updateDvrList(isVCM, cloudIndex, newDvrList);
        mainHandler.sendEmptyMessage(0);
        VideoView._isRefreshing = false;
    }

    /**
     * Entry point for deleting either one local DVR (cloudIndex 0, not VCM) or a whole VCM group
     * or Vigil cloud. For a group, all its DVRs are sent to the push server if any one of them is
     * registered. For a single DVR, only that DVR is sent, and only if it is registered. The
     * dialog shown first is closed by deleteDvrOnly or by the failure path in showDeleteDvrResult.
     */
    void refreshForDeleteDvr(boolean isVCM, int cloudIndex, int dvrIndex, Handler mainHandler) {
        VideoView._isRefreshing = true;
        showProgress();
        List<VigilDvr> dvrs = null;
        boolean hasRegisterForPush = false;
        // VCM Server or Vigil Cloud
        if (isVCM || cloudIndex > 0) {
            dvrs = Settings.getInstance().getDvrList(cloudIndex, isVCM);
            for (VigilDvr dvr : dvrs) {
                if (dvr.hasRegisteredForPush()) {
                    hasRegisterForPush = true;
                    break;
                }
            }
        } else if (cloudIndex == 0) {//only one Dvr Server
            // dvrs stays null when this DVR is not registered. That is harmless because dvrs is
            // only read on the push branch.
            VigilDvr dvr = Settings.getInstance().getDvrList(cloudIndex, false).get(dvrIndex);
            if (dvr.hasRegisteredForPush()) {
                hasRegisterForPush = true;
                dvrs = new ArrayList<VigilDvr>();
                dvrs.add(dvr);
            }
        }
        if (hasRegisterForPush) {
            // Example: isVCM false with cloudIndex 2 gives DELETE_CLOUD, isVCM false with
            // cloudIndex 0 keeps DELETE_DVR, and any VCM gives DELETE_VCM whatever its cloudIndex.
            int id = DELETE_DVR;
            if (isVCM) {
                id = DELETE_VCM;
            } else if (cloudIndex != 0) {
                id = DELETE_CLOUD;
            }
            MyHandler myHandler = new MyHandler(this, id, isVCM, cloudIndex, dvrIndex, mainHandler, null, null);
            deleteDvrForPush(dvrs, myHandler);
        } else {
            deleteDvrOnly(isVCM, cloudIndex, dvrIndex, mainHandler);
        }
    }

    /**
     * Clears matching cameras in every live view container fragment, not just the current one, and
     * switches away from the full-size view if it matches. Camera maps, settings and the database
     * are left untouched. Null containers in the fragment list are skipped by the loop condition.
     */
    public void clearDVR(boolean isVCM, int cloudIndex, int dvrIndex) {
        List<LiveViewContainer> groupViewList = Settings.getInstance().getLiveViewContainerFragments();
        int i = 0;
        while (i < groupViewList.size()) {
            LiveViewContainer container = groupViewList.get(i);
            int index = 0;
            while (container != null && index < container.getChildCount()) {
                if (container.getChildAt(index) instanceof VideoView) {
                    VideoView view = (VideoView) container.getChildAt(index);
                    //The DVR isn't needed to refresh.
                    if (this.isNeedToClear(view.getCamera(), isVCM, cloudIndex, dvrIndex)) {
                        view.clear(true);
                    }
                }
                index++;
            }
            i++;
        }
        if (_liveView != null && _liveView.getCamera() != null) {
            this.delete1X1LiveView(this.isNeedToClear(_liveView.getCamera(), isVCM, cloudIndex, dvrIndex));
        }
    }

    /**
     * Local removal, run after the push server confirms or when no push call was needed. The
     * index-based isNeedToClear matches a whole group for VCM or cloud deletes and one DVR for
     * local deletes. Settings are then shrunk and renumbered, the database and app state are
     * updated, and the dialog and refresh flag are cleared.
     */
    private void deleteDvrOnly(boolean isVCM, int cloudIndex, int dvrIndex, Handler mainHandler) {
        /* delete and update related camera classes which are on the view.*/
        _container = Settings.getInstance().getLiveViewContainer();
        int index = 0;
        while (_container != null && index < _container.getChildCount()) {
            if (_container.getChildAt(index) instanceof VideoView) {
                VideoView view = (VideoView) _container.getChildAt(index);
                //The DVR isn't needed to refresh.
                if (this.isNeedToClear(view.getCamera(), isVCM, cloudIndex, dvrIndex)) {
                    view.clear(true);
                }
            }
            index++;
        }
        if (_liveView != null && _liveView.getCamera() != null) {
            this.delete1X1LiveView(this.isNeedToClear(_liveView.getCamera(), isVCM, cloudIndex, dvrIndex));
        }

        /* delete and update related camera classes which are on the hash map.*/
        HashMap<Integer, Camera> cameraHashMap = Settings.getInstance().getLiveViewNetInfoMap();
        Iterator<Integer> iterator = cameraHashMap.keySet().iterator();
        while (iterator.hasNext()) {
            int key = iterator.next();
            Camera value = cameraHashMap.get(key);
            if (this.isNeedToClear(value, isVCM, cloudIndex, dvrIndex)) {
                iterator.remove();
            }
        }

        List<ViewGroups> viewGroupsList = Settings.getInstance().getViewGroups();
        for (ViewGroups viewGroups : viewGroupsList) {
            HashMap<Integer, Camera> map = viewGroups.getLiveViewNetInfoMap();
            iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                int key = iterator.next();
                Camera value = map.get(key);
                if (this.isNeedToClear(value, isVCM, cloudIndex, dvrIndex)) {
                    iterator.remove();
                }
            }
        }

        // These arrays are filled before the settings entries are removed below, because that
        // removal drops the group or cloud they are read from. For a local DVR they stay filled
        // with nulls.
        String[] vcmInfo = new String[5];
        String[] cloudInfo = new String[3];
        if (isVCM || cloudIndex > 0) {
            if (isVCM) {
                VCMGroup group = Settings.getInstance().getVCMGroup().get(cloudIndex);
                // The stored preference keyed by the VCM group name goes with the group, so a
                // failed remote delete keeps it.
                SPUtils.getInstance().remove(group.getName());

                vcmInfo[0] = group.getName();
                vcmInfo[1] = group.getIP();
                vcmInfo[2] = group.getPort() + "";
                vcmInfo[3] = Encryption.Encrypt(group.getUserName());
                vcmInfo[4] = Encryption.Encrypt(group.getPassword());
            } else {
                // Vigil clouds sit in DVR groups from cloudIndex 1 on, with slot 0 holding the
                // single local DVR list, so the cloud list is read one lower. For example,
                // cloudIndex 2 reads cloud entry 1. VCM groups use cloudIndex directly.
                VigilCloud cloud = Settings.getInstance().getVigilCloud().get(cloudIndex - 1);
                cloudInfo[0] = cloud.getEmail();
                cloudInfo[1] = Encryption.Encrypt(cloud.getCloudName());
                cloudInfo[2] = Encryption.Encrypt(cloud.getPassword());
            }
        }
        _commonDB.deleteDvrInfo(isVCM, cloudIndex, dvrIndex, vcmInfo, cloudInfo);

        // Removing a group shifts each later group down one slot, so every DVR in those groups
        // gets its cloud index lowered by one to match its new position. Example: deleting cloud 2
        // moves the old group 3 into slot 2, and its DVRs go from cloud index 3 to 2. The loop
        // starts at cloudIndex because that slot now holds the old next group.
        if (isVCM || cloudIndex > 0) {
            Settings.getInstance().getDvrGroup(isVCM).remove(cloudIndex);
            //Update cloud or vcm info
            if (isVCM) {
                Settings.getInstance().removeVCM(cloudIndex);
            } else {
                Settings.getInstance().removeVigilCloud(cloudIndex - 1);
            }
            int i = cloudIndex;
            while (i < Settings.getInstance().getDvrGroup(isVCM).size()) {
                List<VigilDvr> dvrList = Settings.getInstance().getDvrList(i, isVCM);
                for (VigilDvr dvr : dvrList) {
                    dvr.setCloudIndex(dvr.getCloudIndex() - 1);
                }
                i++;
            }
        } else if (cloudIndex == 0) {
            // Same renumbering inside the local list. Removing DVR 1 of four moves the old DVRs 2
            // and 3 to positions 1 and 2 and lowers their DVR index to match.
            Settings.getInstance().getDvrList(cloudIndex, false).remove(dvrIndex);
            int i = dvrIndex;
            while (i < Settings.getInstance().getDvrList(cloudIndex, false).size()) {
                VigilDvr dvr = Settings.getInstance().getDvrList(cloudIndex, false).get(i);
                dvr.setDvrIndex(dvr.getDvrIndex() - 1);
                i++;
            }
        }

        _commonDB.updateViewGroup(null);
        if (isVCM) {
            // The app tracks one selected VCM by index. Deleting that VCM drops its cached tree,
            // and deleting an earlier one lowers the index so it still points at the same VCM.
            // Example: with VCM 3 selected, deleting VCM 1 changes the index to 2.
            if (cloudIndex == _app.getVcmIndex()) {
                _app.setVCMTreeList(null);
            } else if (cloudIndex < _app.getVcmIndex()) {
                _app.setVcmIndex(_app.getVcmIndex() - 1);
            }
            _app.getLibraryApp().ToastMessage(com.evvavio.vigilclientview2.R.string.messageDeleteVCMSuccess);
        } else if (cloudIndex == 0) {
            _app.getLibraryApp().ToastMessage(com.evvavio.vigilclientview2.R.string.messageDelDVROK);
        } else {
            _app.getLibraryApp().ToastMessage(com.evvavio.vigilclientview2.R.string.messageDeleteCloudSuccess);
        }
        // Message 0 is the only message this class sends to mainHandler. It goes out here before
        // the dialog is closed.
        mainHandler.sendEmptyMessage(0);
        if (_progressDialog != null && _progressDialog.isShowing()) {
            _progressDialog.dismiss();
        }
        VideoView._isRefreshing = false;
    }

    /**
     * List form, used by list refreshes. It returns true only when the camera has the same VCM
     * flag and cloud index and its DVR index equals that of some DVR in dvrList. A null camera or
     * an empty list gives false.
     */
    private boolean isNeedToClear(Camera value, boolean vcm, int cloudIndex, List<VigilDvr> dvrList) {
        if (value == null) {
            return false;
        }
        if (vcm != value.isVCM()) {
            return false;
        }
        if (cloudIndex != value.getCloudIndex()) {
            return false;
        }
        for (VigilDvr dvr : dvrList) {
            if (value.getDvrIndex() == dvr.getDvrIndex()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Index form, used by deletes. Once the VCM flag and cloud index match, any camera in a VCM
     * group or a cloud (cloudIndex above 0) counts, because the whole group is being removed. Only
     * in the local list (cloudIndex 0) must the DVR index match as well. Example: deleting local
     * DVR 2 clears a camera at cloud 0, DVR 2, non-VCM, but not one at DVR 1.
     */
    private boolean isNeedToClear(Camera value, boolean vcm, int cloudIndex, int dvrIndex) {
        if (value == null) {
            return false;
        }
        if (vcm != value.isVCM()) {
            return false;
        }
        if (cloudIndex != value.getCloudIndex()) {
            return false;
        }
        if (vcm) {
            return true;
        } else {
            if (cloudIndex == 0) {
                return (dvrIndex == value.getDvrIndex());
            } else {//Cloud DVRs
                return true;
            }
        }
    }

    /**
     * Serializes the DVRs with the app's JSON helper and posts them to the push server's
     * DeleteDvrInfo path. The reply comes back to handler as a message, and every result method
     * treats what code 0 as success.
     */
    private void deleteDvrForPush(List<VigilDvr> dvrs, MyHandler handler) {
        String dvrsList = _app.getDvrJSONString(dvrs);
        PushServer request = new PushServer(handler, "/VigilServerSubscription/DeleteDvrInfo", dvrsList, "Post");
        request.getHTMLContent();
    }

    /**
     * Refreshes the DVR's cameras everywhere, including the current container and the global
     * camera map.
     */
    public void refreshSingleDvrForUI(int cloudIndex, int dvrIndex, boolean isVCM) {
        this.refreshSingleDvrForUI(cloudIndex, dvrIndex, isVCM, true);
    }

    /**
     * Re-reads camera info for one DVR in each place that shows it. Cameras whose info still
     * resolves are redrawn, and the rest are cleared or removed. With refreshContainer false, the
     * current container and the global map are skipped, but the full-size view, every view group
     * map and the database update still run.
     */
    public void refreshSingleDvrForUI(int cloudIndex, int dvrIndex, boolean isVCM, boolean refreshContainer) {
        VideoView._isRefreshing = true;
        _container = Settings.getInstance().getLiveViewContainer();
        int count = 0;
        // The loop condition includes refreshContainer, so a false value skips the whole walk
        // without a separate check.
        while (refreshContainer && _container != null && count < _container.getChildCount()) {
            if (_container.getChildAt(count) instanceof VideoViewUI) {
                VideoView view = (VideoView) _container.getChildAt(count);
                if (view.getCamera() != null && view.getDvr().getIP() != null) {
                    if (view.getCloudIndex() == cloudIndex && view.getDvrIndex() == dvrIndex && view.isVCM() == isVCM) {
                        if (_app.getLibraryApp().refreshCameraInfo(view.getCamera(), cloudIndex, dvrIndex, isVCM)) {
                            view.showFlag();
                            view.showImage(true);
                        } else {
                            view.clear(true);
                        }
                    }
                }
            }
            count++;
        }
        // When the full-size camera fails to refresh, delete1X1LiveView switches the layout away
        // instead of clearing the view in place.
        if (_liveView != null && _liveView.getCamera() != null) {
            if (_liveView.getCloudIndex() == cloudIndex && _liveView.getDvrIndex() == dvrIndex && _liveView.isVCM() == isVCM) {
                if (_app.getLibraryApp().refreshCameraInfo(_liveView.getCamera(), cloudIndex, dvrIndex, isVCM)) {
                    _liveView.showFlag();
                    _liveView.show264Image();
                } else {
                    this.delete1X1LiveView(true);
                }
            }
        }

        HashMap<Integer, Camera> cameraHashMap = Settings.getInstance().getLiveViewNetInfoMap();
        Iterator<Integer> iterator = cameraHashMap.keySet().iterator();
        // Only cameras whose refresh fails are removed here; cameras that refresh successfully
        // stay in the map.
        while (refreshContainer && iterator.hasNext()) {
            Camera value = cameraHashMap.get(iterator.next());
            if (value != null && value.getCloudIndex() == cloudIndex && value.getDvrIndex() == dvrIndex && value.isVCM() == isVCM) {
                if (!_app.getLibraryApp().refreshCameraInfo(value, cloudIndex, dvrIndex, isVCM)) {
                    iterator.remove();
                }
            }
        }

        List<ViewGroups> viewGroupsList = Settings.getInstance().getViewGroups();
        for (ViewGroups viewGroups : viewGroupsList) {
            HashMap<Integer, Camera> map = viewGroups.getLiveViewNetInfoMap();
            iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                Camera value = map.get(iterator.next());
                if (value != null && value.getCloudIndex() == cloudIndex && value.getDvrIndex() == dvrIndex && value.isVCM() == isVCM) {
                    if (!_app.getLibraryApp().refreshCameraInfo(value, cloudIndex, dvrIndex, isVCM)) {
                        iterator.remove();
                    }
                }
            }
        }

        _commonDB.updateDvr(isVCM, cloudIndex, dvrIndex);
        VideoView._isRefreshing = false;
    }

    /**
     * Merges two lists for one group. Entries of newDvrList with no usable match in dvrList are
     * collected for deletion. dvrList, with its matched entries replaced or patched, becomes the
     * stored list. The VCM flag and cloud index come from the first DVR of newDvrList, or of
     * dvrList when newDvrList is empty. When both are empty, the method sends message 0 and
     * returns at once.
     */
    public void refreshDvrList(List<VigilDvr> newDvrList, List<VigilDvr> dvrList, Handler mainHandler) {
        VideoView._isRefreshing = true;
        List<VigilDvr> deleteDvrList = new ArrayList<VigilDvr>();
        boolean isVCM = false;
        int cloudIndex = 0;
        if (!newDvrList.isEmpty()) {
            isVCM = newDvrList.get(0).isVCM();
            cloudIndex = newDvrList.get(0).getCloudIndex();
        } else if (dvrList.isEmpty()) {
            mainHandler.sendEmptyMessage(0);
            VideoView._isRefreshing = false;
            return;
        } else {
            isVCM = dvrList.get(0).isVCM();
            cloudIndex = dvrList.get(0).getCloudIndex();
        }

        // Each dvrList entry is renumbered to its position and marked not updated, so matching
        // starts fresh. DVR indexes later copied onto newDvrList entries are these positions.
        // Example: a three-entry dvrList gets indexes 0, 1 and 2 under the chosen cloud index.
        for (int i = 0; i < dvrList.size(); i++) {
            dvrList.get(i).setCloudIndex(cloudIndex);
            dvrList.get(i).setDvrIndex(i);
            dvrList.get(i).setIsUpdated(false);
        }

        // Each newDvrList entry claims at most one dvrList entry: the first one that
        // LibraryApp.isSameDvr accepts and that is neither updated nor has a put value. A
        // duplicate that comes later finds that entry taken and, unless another entry matches,
        // goes to the delete list.
        for (int index = 0; index < newDvrList.size(); index++) {
            boolean loginSame = true;
            boolean isCompared = false;
            for (int i = 0; i < dvrList.size(); i++) {
                if (LibraryApp.isSameDvr(newDvrList.get(index), dvrList.get(i))) {
                    if (!dvrList.get(i).isHasPutValue() && !dvrList.get(i).isUpdated()) {
                        isCompared = true;
                        // Credentials are compared only when the dvrList entry has both a
                        // non-empty user name and a non-empty password; a blank on either keeps
                        // loginSame true. A newDvrList entry that is not logged in is kept but
                        // only patched, never swapped in.
                        if (newDvrList.get(index).isLoggedIn()) {
                            loginSame = true;
                            if (dvrList.get(i).getUserName() != null && !dvrList.get(i).getUserName().isEmpty() && dvrList.get(i).getPassword() != null && !dvrList.get(i).getPassword().isEmpty()) {
                                if (!dvrList.get(i).getUserName().equals(newDvrList.get(index).getUserName()) || !dvrList.get(i).getPassword().equals(newDvrList.get(index).getPassword())) {
                                    loginSame = false;
                                }
                            }
                            // a logged-in DVR with changed credentials is also deleted
                            isCompared = loginSame;
                        } else {
                            loginSame = false;
                        }
                        // On a match, the newDvrList object takes the place of the dvrList entry.
                        // It keeps that entry's name, position index, CR settings and serial, so
                        // locally held values and the ordering survive the refresh.
                        if (loginSame) {
                            String dvrName = dvrList.get(i).getDvrName();
                            newDvrList.get(index).setDvrName(dvrName);
                            int dvrIndex = dvrList.get(i).getDvrIndex();
                            newDvrList.get(index).setDvrIndex(dvrIndex);
                            boolean isCRSupport = dvrList.get(i).isCRSupport();
                            newDvrList.get(index).setCRSupport(isCRSupport);
                            String crip = dvrList.get(i).getcrip();
                            newDvrList.get(index).setcrip(crip);
                            int crport = dvrList.get(i).getcrport();
                            newDvrList.get(index).setcrport(crport);
                            String serial = dvrList.get(i).getSerial();
                            newDvrList.get(index).setSerial(serial);
                            dvrList.set(i, newDvrList.get(index));
                        } else {
                            // Otherwise the dvrList entry stays, and only its GUID, DIO list and
                            // push flag are taken from the newDvrList entry.
                            dvrList.get(i).setGuid(newDvrList.get(index).getGuid());
                            dvrList.get(i).setDioList(newDvrList.get(index).getDioList());
                            dvrList.get(i).setIsPush(newDvrList.get(index).isPush());
                            dvrList.get(i).hasPutValue();
                        }
                        // Marks the dvrList slot as used so no later newDvrList entry can match it
                        // again.
                        dvrList.get(i).setIsUpdated(true);
                        break;
                    }
                }
            }
            // isCompared is still false when no free match was found, or it was reset above. In
            // either case the newDvrList entry goes to the delete list.
            if (!isCompared) {
                deleteDvrList.add(newDvrList.get(index));
            }
        }

        // dvrList is passed as the list to store, so its patched and swapped entries replace the
        // group at cloudIndex once the deletion step finishes.
        this.deleteDvrList(deleteDvrList, isVCM, cloudIndex, dvrList, mainHandler);
    }

    public void set1X1Handle(Handler _handler) {
        this._handler = _handler;
    }

    public void setLiveView(FullSizeLiveView view) {
        this._liveView = view;
    }

    /**
     * Acts only when a handler is registered and is1X1 is true. It then sets the stored layout to
     * "2,4" and sends message 0 to that handler.
     */
    private void delete1X1LiveView(boolean is1X1) {
        if (_handler != null && is1X1) {
            Settings.getInstance().setCurrentLayout("2,4");
            _handler.sendEmptyMessage(0);
        }
    }

    /**
     * Compares the package of the top activity in the most recent running task with this app's
     * package. An empty name or a different package counts as running in the background.
     */
    private boolean isRunningBackground() {
        ActivityManager am = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
        //get the info from the currently running task
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        String packageName = taskInfo.get(0).topActivity.getPackageName();
        return TextUtils.isEmpty(packageName) || !packageName.equals(_context.getPackageName());
    }

    /**
     * unRegisterReceiver must be called on the same context, since Android throws when the
     * receiver is not registered there.
     */
    public void registerReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkReceiver, intentFilter);
    }

    public void unRegisterReceiver(Context context) {
        context.unregisterReceiver(networkReceiver);
    }

    /**
     * Ignores broadcasts while the app is in the background. Lost connectivity stops the full-size
     * and playback streams, clears the net type, shows a toast and stops the container's image
     * thread. A live connection records Wi-Fi or mobile, then restarts whichever views are active.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isRunningBackground()) {
                return;
            }
            String action = intent.getAction();
            if (action.equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();

                // No active network and a network reported as unavailable are handled the same
                // way.
                if (info == null || !info.isAvailable()) {
                    if (_app.getLibraryApp().isFullSizeLiveViewActivity()) {
                        _app.getLibraryApp().stopShowFullSizeViewForNet();
                    }
                    if (_app.getLibraryApp().isPlaybackActivity()) {
                        _app.getLibraryApp().stopPlaybackForNet();
                    }
                    _app.getNetworkUtils().setNetType("");
                    _app.getLibraryApp().ToastMessage(com.evvavio.vigilclientview2.R.string.library_NoNetwork);
                    if (Settings.getInstance().getLiveViewContainer() != null) {
                        Settings.getInstance().getLiveViewContainer().stopShowImageThread();
                    }
                } else {
                    // Only Wi-Fi and mobile networks set the net type and can trigger the
                    // reconnect. Other types go straight to restarting the views.
                    if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_MOBILE) {//Wifi 3G
                        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                            _app.getNetworkUtils().setNetType("WIFI");
                        } else {
                            _app.getLibraryApp().ToastMessage(R.string.library_messageAutoDisconnect3G2);
                            _app.getNetworkUtils().setNetType("3G");
                        }
                        // The main activity gets message 1 only when it is on top, its handler
                        // exists and the reported net state is not "3G".
                        if (_app.getLibraryApp().getHandlerForMainActivity() != null && _app.getLibraryApp().getTopActivity() instanceof MainActivity) {
                            if (!"3G".equals(_app.getNetworkUtils().getNetState())) {
                                _app.getLibraryApp().getHandlerForMainActivity().sendEmptyMessage(1);
                            }
                        }
                        // Later connect broadcasts start the auto-disconnect timer with 0, mark
                        // the network as changed and refresh every VigilConnect DVR in use.
                        if (_isFirstTime) {
                            _isFirstTime = false;
                        } else {
                            _app.getNetworkUtils().startAutoDisconnectTimer(0);
                            _app.getNetworkUtils().setIsNetworkChanged(true);
                            refreshVigilConnectDVR();
                        }
                    }
                    // Container live views restart unless the full-size activity is showing or the
                    // layout is "1,1". The full-size view restarts separately, and only when the
                    // net state is not "3G".
                    if (!_app.getLibraryApp().isFullSizeLiveViewActivity()) {
                        if (!Settings.getInstance().getCurrentLayout().equals("1,1")) {
                            if (Settings.getInstance().getLiveViewContainer() != null) {
                                Settings.getInstance().getLiveViewContainer().restartLiveViews();
                            }
                        }
                    }
                    if (_app.getLibraryApp().isFullSizeLiveViewActivity()) {
                        if (!"3G".equals(_app.getNetworkUtils().getNetState())) {
                            _app.getLibraryApp().restartFullSizeViewForNet();
                        }
                    }
                    if (_app.getLibraryApp().isPlaybackActivity()) {
                        _app.getLibraryApp().restartPlaybackForNet();
                    }
                }
            }
        }
    };

    /**
     * Gathers the distinct DVRs behind cameras in the global map and every view group as
     * "cloud,dvr,vcm" strings, then parses each one back and asks the library to refresh that DVR.
     * Example: a camera at cloud 1, DVR 3, not VCM yields "1,3,0", which parses to cloudIndex 1,
     * dvrIndex 3, isVCM false.
     */
    private void refreshVigilConnectDVR() {
        Vector<String> dvrList = new Vector<String>();
        HashMap<Integer, Camera> cameraHashMap = Settings.getInstance().getLiveViewNetInfoMap();
        Iterator<Integer> iterator = cameraHashMap.keySet().iterator();
        while (iterator.hasNext()) {
            addVigilDvrList(cameraHashMap.get(iterator.next()), dvrList);
        }
        List<ViewGroups> viewGroupsList = Settings.getInstance().getViewGroups();
        for (ViewGroups viewGroups : viewGroupsList) {
            HashMap<Integer, Camera> map = viewGroups.getLiveViewNetInfoMap();
            iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                addVigilDvrList(map.get(iterator.next()), dvrList);
            }
        }
        // The count is set before any refresh starts and equals the number of refreshDvrInfo calls
        // made below.
        _app.getLibraryApp()._refreshingDvrCount = dvrList.size();
        for (int i = 0; i < dvrList.size(); i++) {
            String[] dvrStr = dvrList.get(i).trim().split(",");
            int cloudIndex = Integer.parseInt(dvrStr[0]);
            int dvrIndex = Integer.parseInt(dvrStr[1]);
            boolean isVCM = "1".equals(dvrStr[2]);
            _app.getLibraryApp().refreshDvrInfo(cloudIndex, dvrIndex, false, isVCM);
        }
    }

    /**
     * Slot 0 of the vector must hold a DVR JSON string in the form getDvrJSONString makes, and
     * slot 1 the VigilDvr. The push server is told only when the DVR's current JSON differs from
     * that string. The request runs on a ModifyDvrInfoThread, and its reply reaches a MyHandler
     * with id MODIFY_DVR, which needs no main handler.
     */
    public void modifyDvrInfo(Vector<Object> vector) {
        String dvrString = (String) vector.get(0);
        VigilDvr dvr = (VigilDvr) vector.get(1);
        List<VigilDvr> dvrList = new ArrayList<VigilDvr>();
        dvrList.add(dvr);
        String dvrStr = _app.getDvrJSONString(dvrList);
        if (!dvrString.equals(dvrStr)) {
            MyHandler myHandler = new MyHandler(this, MODIFY_DVR, dvr.isVCM(), dvr.getCloudIndex(), dvr.getDvrIndex(), null, null, null);
            ModifyDvrInfoThread thread = new ModifyDvrInfoThread(dvr, myHandler);
            thread.start();
        }
    }

    /**
     * Code 0 is the success reply; any other code shows the failure toast.
     */
    private void showModifyDvrResult(int code) {
        if (code == 0)//for push
        {
            _app.getLibraryApp().ToastMessage(com.evvavio.vigilclientview2.R.string.messageModifyDvrOk);
        } else {
            _app.getLibraryApp().ToastMessage(com.evvavio.vigilclientview2.R.string.messageModifyDvr);
        }
    }

    /**
     * On code 0, the local delete runs and handles its own toast, dialog and flag. On failure
     * nothing local is removed: the dialog is closed, a toast chosen by id is shown and the
     * refresh flag is cleared.
     */
    private void showDeleteDvrResult(int code, int id, boolean isVCM, int cloudIndex, int dvrIndex, Handler mainHandler) {
        if (code == 0) {
            deleteDvrOnly(isVCM, cloudIndex, dvrIndex, mainHandler);
        } else {
            if (_progressDialog != null && _progressDialog.isShowing()) {
                _progressDialog.dismiss();
            }
            switch (id) {
                case DELETE_DVR:
                    _app.getLibraryApp().ToastMessage(com.evvavio.vigilclientview2.R.string.messageDelDVR);
                    break;
                case DELETE_VCM:
                    _app.getLibraryApp().ToastMessage(com.evvavio.vigilclientview2.R.string.messageDeleteVCMFailed);
                    break;
                case DELETE_CLOUD:
                    _app.getLibraryApp().ToastMessage(com.evvavio.vigilclientview2.R.string.messageDeleteCloudFailed);
                    break;
            }
            VideoView._isRefreshing = false;
        }
    }

    /**
     * On failure the merged dvrList from refreshDvrList is not stored, so the group keeps its old
     * list. The toast names either a VCM refresh or a plain refresh.
     */
    private void showRefreshDvrListResult(int code, boolean isVCM, int cloudIndex, Handler mainHandler, List<VigilDvr> deleteDvrList, List<VigilDvr> newDvrList) {
        if (code == 0) {
            deleteDvrListOnly(deleteDvrList, isVCM, cloudIndex, newDvrList, mainHandler);
        } else {
            if (isVCM) {
                _app.getLibraryApp().ToastMessage(R.string.library_messageRefreshVCMFailed);
            } else {
                _app.getLibraryApp().ToastMessage(com.evvavio.vigilclientview2.R.string.messageRefreshFailed);
            }
            VideoView._isRefreshing = false;
        }
    }

    /**
     * Sends the PUT to ModifyDvrInfo off the calling thread. The reply is delivered through the
     * handler, which runs on the looper of the thread that created it.
     */
    private class ModifyDvrInfoThread extends Thread {
        private VigilDvr _vigilDvr;
        private Handler _hDvrHandler;

        private ModifyDvrInfoThread(VigilDvr vigilDvr, Handler dvrHandler) {
            this._vigilDvr = vigilDvr;
            this._hDvrHandler = dvrHandler;
        }

        @Override
        public void run() {
            List<VigilDvr> dvrList = new ArrayList<>();
            dvrList.add(_vigilDvr);
            String UrlPathAddr = "/VigilServerSubscription/ModifyDvrInfo";
            String dvrString = _app.getDvrJSONString(dvrList);
            PushServer request = new PushServer(_hDvrHandler, UrlPathAddr, dvrString, "Put");
            request.getHTMLContent();
        }
    }

    /**
     * Receives push-server replies. It holds the server only through a weak reference, so a
     * pending request does not keep it reachable, and a reply arriving after the server is
     * collected is ignored. The constructor arguments are kept for whichever result method _id
     * selects, with msg.what passed as the code.
     */
    static class MyHandler extends Handler {
        private final WeakReference<RefreshServer> _outer;
        private int _id = 0;
        private boolean _isVCM = false;
        private int _cloudIndex = 0;
        private int _dvrIndex = 0;
        private List<VigilDvr> _deleteDvrList;
        private List<VigilDvr> _newDvrList;
        private Handler _mainHandler;

        public MyHandler(RefreshServer server, int id, boolean isVCM, int cloudIndex, int dvrIndex, Handler mainHandler, List<VigilDvr> deleteDvrList, List<VigilDvr> newDvrList) {
            _outer = new WeakReference<RefreshServer>(server);
            _id = id;
            _isVCM = isVCM;
            _cloudIndex = cloudIndex;
            _dvrIndex = dvrIndex;
            _mainHandler = mainHandler;
            _deleteDvrList = deleteDvrList;
            _newDvrList = newDvrList;
        }

        @Override
        public void handleMessage(Message msg) {
            RefreshServer server = _outer.get();
            if (server != null) {
                if (_id == MODIFY_DVR) {
                    server.showModifyDvrResult(msg.what);
                } else if (_id == REFRESH_DVR_LIST) {
                    server.showRefreshDvrListResult(msg.what, _isVCM, _cloudIndex, _mainHandler, _deleteDvrList, _newDvrList);
                } else {
                    server.showDeleteDvrResult(msg.what, _id, _isVCM, _cloudIndex, _dvrIndex, _mainHandler);
                }
            }
        }
    }

    /**
     * Shows an untitled, indeterminate dialog that outside touches cannot close but the back key
     * can. Cancelling it sets the field to null, so later dismiss checks skip it.
     */
    private void showProgress() {
        _progressDialog = ProgressDialog.show(_context, "", _context.getResources().getString(com.evvavio.vigilclientview2.R.string.library_waitForLoginDvr), true);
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
     * Replaces the context used for the progress dialog and for system service lookups.
     */
    public void setContext(Context context) {
        this._context = context;
    }

    /**
     * Adds one key per VigilConnect DVR, and indexOf keeps keys unique, so a DVR with cameras in
     * several maps is refreshed once. DVRs with a traversal address starting "[T]" are left out
     * while the net state is "3G". A null camera or DVR throws inside the try block, is logged and
     * is skipped.
     */
    private void addVigilDvrList(Camera value, Vector<String> dvrList) {
        try {
            if (!value.getDvr().isVigilConnect()) {
                return;
            }
            if (value.getDvr().getTraversalIp() != null && value.getDvr().getTraversalIp().startsWith("[T]")) {
                if (_app.getLibraryApp().getNetworkUtils().getNetState().equals("3G")) {
                    return;
                }
            }
            String key = value.getCloudIndex() + "," + value.getDvrIndex() + "," + ((value.isVCM()) ? "1" : "0");
            if (dvrList.indexOf(key) < 0) {
                dvrList.addElement(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
