/*
 * Opens a DVR's camera list, logging in first when the cameras are not yet loaded or need a
 * refresh. showCameraList looks up the DVR in Settings by server and group index. If the DVR has
 * no saved credentials it opens the login dialog; otherwise it shows a cancellable progress dialog
 * and starts a login thread that reports back through MyHandler to showResult. On success
 * showResult calls showCameraList again with getData false, so the cameras now cached on the DVR
 * are shown rather than fetched again. _progressDialog, _cameraList and _position are shared
 * between these calls.
 */
package com.evvavio.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.evvavio.library.common.LoginDvrServerThread;
import com.evvavio.library.live.VideoView;
import com.evvavio.library.setting.Permissions;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.Camera;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.live.MainActivity;
import com.evvavio.vcm.TreeElement;
import com.evvavio.vigilclientview2.R;
import com.evvavio.vigilclientview2.VigilClientApp;

import java.lang.ref.WeakReference;
import java.util.List;

public class DvrButtonListener {
    /**
     * Must be a MainActivity whenever cameras are displayed, because both display branches cast
     * it.
     */
    private Context _context;
    private VigilClientApp _app;
    private ProgressDialog _progressDialog = null;
    private List<Camera> _cameraList = null;
    /**
     * Index into the app's tree list, or -1 when no tree row is linked to the current DVR.
     */
    private int _position = -1;

    public DvrButtonListener(VigilClientApp app, Context context) {
        _app = app;
        _context = context;
    }

    public void showCameraList(int serverIndex, int groupIndex, boolean remote, boolean getData) {
        // Reuses the position stored by the previous call, so a caller can reopen the same tree
        // row without passing it again.
        showCameraList(serverIndex, groupIndex, _position, remote, getData);
    }

    public void showCameraList(int serverIndex, int groupIndex, int position, boolean remote, boolean getData) {
        _position = position;
        VigilDvr dvr = Settings.getInstance().getDvrList(serverIndex, remote).get(groupIndex);
        boolean isNeedRefresh = false;
        if (getData) {
            // Only a caller asking for data can force a reload; showResult passes false, so a DVR
            // still flagged as not refreshed cannot send it back into another login.
            isNeedRefresh = dvr.isNotRefreshed();
        }
        _cameraList = dvr.getCameraList();
        // A null list, an empty list and a requested refresh all lead to a login instead of a
        // display.
        if (_cameraList == null || _cameraList.size() == 0 || isNeedRefresh) {
            if (dvr.getUserName() == null || dvr.getUserName().isEmpty()
                    || dvr.getPassword() == null || dvr.getPassword().isEmpty()) {
                new DialogLoginDvr(_app, _context).showDialog(dvr);
            } else {
                _progressDialog = ProgressDialog.show(_context, "", _context.getResources().getString(R.string.library_waitForLoginDvr), true);
                _progressDialog.setCanceledOnTouchOutside(false);
                _progressDialog.setCancelable(true);
                _progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clearing the field here is what makes showResult ignore a login result
                        // that arrives after the user cancelled.
                        _progressDialog = null;
                    }
                });
                new LoginDvrServerThread(_app.getLibraryApp(), dvr, new MyHandler(this), false).start();
            }
        } else {
            if (_position >= 0 && remote) {
                TreeElement element = _app.getVCMTreeList().get(_position);
                // Replaces the first character of the tree row's value with "1", so "0abc" becomes
                // "1abc".
                element.setValue("1" + element.getValue().substring(1));
            }

            // 1: live view permission; without it only a message is shown, cameras are still listed
            if (!Permissions.getInstance().checkPermission(Permissions.VIEW_LIVE, serverIndex, groupIndex, remote)) {
                _app.getLibraryApp().ToastMessage(Permissions.getInstance().getNoPermissionMessageResID(Permissions.VIEW_LIVE));
            }
            if (_app.isDisplayAll()) {
                ((MainActivity) _context).displayAll(remote, serverIndex, groupIndex);
                ((MainActivity) _context).showCameraMenu(false);
            } else {
                // In per-camera mode a null list shows nothing; this branch is reached with null
                // only when getData was false and a refresh was pending.
                if (_cameraList == null) {
                    return;
                }
                VideoView cameraView[] = new VideoView[_cameraList.size()];
                for (int i = 0; i < cameraView.length; i++) {
                    cameraView[i] = new VideoView(_app.getLibraryApp(), _context, true, true,R.layout.view_liveview);
                    // The camera's number string must hold an integer, since it is parsed into the
                    // view's index key.
                    cameraView[i].setIndexKey(Integer.parseInt(_cameraList.get(i).getNumber()));
                    cameraView[i].setCamera(_cameraList.get(i));
                    // Checked per camera against that view's DVR; a camera without live permission
                    // shows a note in place of starting its stream.
                    if (!Permissions.getInstance().checkPermission(Permissions.VIEW_LIVE, cameraView[i].getDvr())) {
                        cameraView[i].showSmallText(R.string.library_note_live_permission);
                    } else {
                        cameraView[i].postShow();
                    }
                }
                ((MainActivity) _context).addDvrCamera(cameraView);
            }

        }
    }

    static class MyHandler extends Handler {
        private final WeakReference<DvrButtonListener> _outer;

        public MyHandler(DvrButtonListener outer) {
            //使用弱引用持有外部类引用
            _outer = new WeakReference<DvrButtonListener>(outer);
        }

        //处理消息队列
        @Override
        public void handleMessage(Message msg) {
            // The handler holds the listener only weakly, so a result that arrives after the
            // listener has been collected is dropped.
            DvrButtonListener outer = _outer.get();
            if (outer != null) {
                outer.showResult(msg);
            }
        }
    }

    private void showResult(Message msg) {
        // No dialog means the user cancelled, and the result is then discarded.
        if (_progressDialog == null) return;
        _progressDialog.dismiss();
        // The login thread sends "serverIndex,groupIndex,remoteFlag"; for example "2,0,1" selects
        // group 0 of server 2 in the remote list.
        String[] dataStr = ((String) msg.obj).split(",");
        int serverIndex = Integer.parseInt(dataStr[0]);
        int groupIndex = Integer.parseInt(dataStr[1]);
        boolean remote = "1".equals(dataStr[2]);
        // A zero code means the login succeeded; any other code is a string resource id that is
        // shown as a toast.
        if (msg.what == 0) {
            VigilDvr dvr = Settings.getInstance().getDvrList(serverIndex, remote).get(groupIndex);
            _cameraList = dvr.getCameraList();
            _app.getRefreshServer(_context).refreshSingleDvrForUI(serverIndex, groupIndex, remote, !_app.isDisplayAll());
            if (_cameraList == null || _cameraList.isEmpty()) {
                _app.getLibraryApp().ToastMessage(R.string.library_messageNoCameraData);
            } else {
                showCameraList(serverIndex, groupIndex, _position, remote, false);
                if (_position >= 0 && remote) {
                    TreeElement element = _app.getVCMTreeList().get(_position);
                    element.setValue("1" + element.getValue().substring(1));
                }
            }
        } else {
            if (msg.what == R.string.library_messageNoVigilConnect) {
                if (remote) {
                    _app.getLibraryApp().ToastMessage(R.string.VCMDvrLoginFailed);
                } else
                    _app.getLibraryApp().ToastMessage(msg.what);
            } else
                _app.getLibraryApp().ToastMessage(msg.what);

            // A user name error reopens the login dialog so the user can enter credentials again.
            if (msg.what == R.string.library_messageUserNameError) {
                VigilDvr dvr = Settings.getInstance().getDvrList(serverIndex, remote).get(groupIndex);
                new DialogLoginDvr(_app, _context).showDialog(dvr);
            }
        }
    }

}
