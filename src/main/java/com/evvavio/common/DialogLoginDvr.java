/*
 * Asks for a DVR's username and password, then logs in on a LoginDvrServerThread using a copy of
 * the DVR that carries the typed credentials, while a progress dialog shows. The thread's reply
 * reaches showResult through MyHandler, with a result code in what and "cloud,dvr,vcmFlag" text in
 * obj. On success it updates the database, refreshes the tree element or list adapter, forwards
 * the result to the main activity and may open the DVR menu. On failure it toasts, may reopen the
 * login form, or offers cloud playback when the DVR supports it.
 */
package com.evvavio.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SPUtils;
import com.evvavio.library.common.DialogView;
import com.evvavio.library.common.LoginDvrServerThread;
import com.evvavio.library.common.Utils;
import com.evvavio.library.setting.CommonDatabase;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.Camera;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.vcm.TreeElement;
import com.evvavio.vcm.TreeViewAdapter;
import com.evvavio.vigilclientview2.R;
import com.evvavio.vigilclientview2.VigilClientApp;

import java.lang.ref.WeakReference;
import java.util.List;

public class DialogLoginDvr extends DialogView implements View.OnClickListener {
	
	private EditText _etUserName = null;
	private EditText _etPassWord = null;
	private Context _context = null;
	private VigilClientApp _app = null;
	private ProgressDialog _progressDialog = null;
	private VigilDvr _oldDvr = null;
	/**
	 * Set together with _treeElement by the tree constructor; showResult then marks that element
	 * as logged in.
	 */
	private TreeViewAdapter _adapter = null;
	/**
	 * Set by the list constructor; showResult only notifies it of a data change.
	 */
	private RecyclerView.Adapter<RecyclerView.ViewHolder> _recyclerAdapter = null;
	private TreeElement _treeElement = null;
	/**
	 * When true, success closes the dialog without opening the DVR menu.
	 */
	private boolean _isForPush = false;
	/**
	 * Set when the stored DVR lacked a username or password. On a tree success, the typed
	 * credentials are then copied to every DVR of that cloud that still lacks either one.
	 */
	private boolean _isNoUsernamePass = false;
	private String _username = "";
	private String _password = "";

	private View btnSave;

	/**
	 * Captured at login so that failures can offer cloud playback.
	 */
	private boolean mIsSupportCr = false;

	public DialogLoginDvr(VigilClientApp app, Context context) {
		super(context, R.layout.dialog_login_vcm_dvr);
		_adapter = null;
		_context = context;
		_app = app;
	}
	
	public DialogLoginDvr(VigilClientApp app, Context context,  
			RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, boolean isForPush) {
		super(context, R.layout.dialog_login_vcm_dvr);
		_adapter = null;
		_context = context;
		_recyclerAdapter = adapter;
		_isForPush = isForPush;
		_app = app;
	}

	public DialogLoginDvr(VigilClientApp app, Context context,  
			TreeViewAdapter adapter, TreeElement treeElement, boolean isForPush) {
		super(context, R.layout.dialog_login_vcm_dvr);
		_context = context;
		_adapter = adapter;
		_treeElement = treeElement;
		_isForPush = isForPush;
		_app = app;
	}
	
	public void showDialog(VigilDvr oldDvr) {
		_oldDvr = oldDvr;
		super.showBegin(true);

		TextView title = dialog.findViewById(R.id.tv_title);
		// The title is formatted with the DVR name.
		title.setText(_context.getString(R.string.loginDVR, oldDvr.getDvrName()));
		
		View btnCancel = dialog.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(this);
		
		btnSave = dialog.findViewById(R.id.btn_save);
		btnSave.setOnClickListener(this);

		_etUserName = dialog.findViewById(R.id.et_add_vigil_userName);
		_etPassWord = dialog.findViewById(R.id.et_add_vigil_pass);

		// Stored credentials prefill the fields only when they are non-empty.
		if (oldDvr.getUserName() != null && !oldDvr.getUserName().isEmpty()) {
			_etUserName.setText(oldDvr.getUserName());
		}
		if (oldDvr.getPassword() != null && !oldDvr.getPassword().isEmpty()) {
			_etPassWord.setText(oldDvr.getPassword());
		}
		// Clears the failure flag that showResult sets when a VCM login fails for a
		// playback-capable DVR.
		SPUtils.getInstance().put("VCM_LOGIN_DVR_FAIL",false);
		super.showEnd();
	}

	public void onLoginDVR(final VigilDvr dvr, String username, String password,
						   final boolean isNoUsernamePass) {
		_oldDvr = dvr;
		_isNoUsernamePass = isNoUsernamePass;
		_progressDialog = ProgressDialog.show(_context, "", _context.getResources()
				.getString(R.string.library_waitForLoginDvr), true);
		_progressDialog.setCanceledOnTouchOutside(false);
		_progressDialog.setCancelable(true);
		_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Nulling the dialog on cancel makes showResult ignore the late reply,
						// apart from re-enabling Save.
						_progressDialog = null;
					}
				});
		mIsSupportCr = dvr.isCRSupport();
		MyHandler handler = new MyHandler(this);
		// The login runs on a fresh VigilDvr copy, so this method does not write the typed
		// credentials into the stored DVR.
		VigilDvr td = new VigilDvr();
		td.setUserName(username);
		td.setPassword(password);
		td.setDvrName(dvr.getDvrName());
		td.setAlias(dvr.getAlias());
		td.setIP(dvr.getIP());
		td.setPort(dvr.getPort());
		td.setSerial(dvr.getSerial());
		td.setGuid(dvr.getGuid());
		td.setCloudIndex(dvr.getCloudIndex());
		td.setDvrIndex(dvr.getDvrIndex());
		td.setIsPush(dvr.isPush());
		td.setRegisteredForPush(dvr.hasRegisteredForPush());
		td.setDvrIndex(dvr.getDvrIndex());
		td.setVcmPath(dvr.getVcmPath());
		td.setIsVigilConnect(dvr.isVigilConnect());

		td.setCRSupport(dvr.isCRSupport());
		td.setcrip(dvr.getcrip());
		td.setcrport(dvr.getcrport());
		LoginDvrServerThread thread = new LoginDvrServerThread(_app.getLibraryApp(), td, handler, false);
		thread.start();
	}

	@Override
	public void onClick(View v) {
		//prevent quickly double click
        if (Utils.isFastDoubleClick()) {
            return;
        }
		switch (v.getId()) {
		case R.id.btn_cancel:
			super.closeDialog(false);
			break;
		case R.id.btn_save:
			if (!checkInputDvrInfo()) {
				return;
			}
			// Save stays disabled until showResult runs.
			btnSave.setEnabled(false);
			// Computed from the stored DVR before the typed values are used, so it reflects what
			// was saved before this attempt.
			boolean isNoUsernamePass = _oldDvr.getUserName() == null || _oldDvr.getUserName().isEmpty()
					|| _oldDvr.getPassword() == null || _oldDvr.getPassword().isEmpty();
			_username = _etUserName.getText().toString();
			_password = _etPassWord.getText().toString();
			onLoginDVR(_oldDvr, _etUserName.getText().toString(), _etPassWord.getText().toString(), isNoUsernamePass);
			// The login form closes while the login runs; a later username error may reopen it.
			closeAllDialog();
		default:
			break;
		}
	}

	static class MyHandler extends Handler 
	{
        private final WeakReference<DialogLoginDvr> _outer; 

		public MyHandler(DialogLoginDvr dialog)
		{  
			_outer = new WeakReference<>(dialog);
		}  

		@Override
		public void handleMessage(Message msg) 
		{
			DialogLoginDvr dialog = _outer.get();
			if (dialog != null)
			{
				dialog.showResult(msg);
			}
		}
	}
	
	private void showResult(Message msg) {
        btnSave.setEnabled(true);
		if (_progressDialog == null) {
			return;
		}
		_progressDialog.dismiss();
		// Parses obj as "cloudIndex,dvrIndex,vcmFlag"; for example "2,5,1" gives cloud 2, DVR 5
		// and a VCM DVR.
		String [] parts = (((String)msg.obj)).split(",");
		int cloudIndex = Integer.parseInt(parts[0]);
		int dvrIndex = Integer.parseInt(parts[1]);
		boolean isVcm = (parts[2].equals("1"));
		// Code 0 means success; any other code is a string resource id used for the toast.
		if (msg.what == 0) //login dvr success
		{
			try
			{
				CommonDatabase database = new CommonDatabase(_context);
				// A database failure is only printed, and the login is still reported as
				// successful.
				database.updateDvr(isVcm, cloudIndex, dvrIndex);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			_app.getLibraryApp().ToastMessage(com.evvavio.library.R.string.library_messageLoginDvrSuccess);
			if (_adapter != null && _treeElement != null) {
				// Replaces the first character of the element's value with "1"; for example "0abc"
				// becomes "1abc".
				_treeElement.setValue("1" + _treeElement.getValue().substring(1));
				_adapter.notifyDataSetChanged();
				if (_isNoUsernamePass) {
					List<VigilDvr> dvrs = Settings.getInstance().getDvrList(cloudIndex, isVcm);
					for (VigilDvr dvr : dvrs) {
						if (dvr.getUserName() == null || dvr.getUserName().isEmpty()
							|| dvr.getPassword() == null || dvr.getPassword().isEmpty()) {
							dvr.setUserName(_username);
							dvr.setPassword(_password);
						}
					}
					new CommonDatabase(_context).updateVCMDvrAccount(cloudIndex, dvrs);
				}
			}
			Handler _handler = _app.getLibraryApp().getHandlerForMainActivity();
			if (_handler != null)
			{
				Message message = new Message();
				message.what = 2;
				// Forwards the result to the main activity as what 2 with ",0" appended, so
				// "2,5,1" becomes "2,5,1,0".
				message.obj = msg.obj + ",0";
				_handler.sendMessage(message);
			}
			if (_recyclerAdapter != null) {
				_recyclerAdapter.notifyDataSetChanged();
			}
			if (!_isForPush) {
				super.closeDialog(false);
				// Opens the menu for the entry at dvrIndex in Settings' DVR list for this cloud.
				_app.showDvrMenu(_context, Settings.getInstance().getDvrList(cloudIndex, isVcm).get(dvrIndex), 0);
			}
			super.closeDialog(false);
		} else if (msg.what == R.string.library_messageNoVigilConnect) {
			// With no Vigil Connect data, a VCM DVR that supports playback gets the cloud playback
			// offer and the failure flag; a VCM DVR without it gets a generic failure toast.
			if (isVcm) {
				if(mIsSupportCr) {
					SPUtils.getInstance().put("VCM_LOGIN_DVR_FAIL",true);
					showCrDiaolog("vigil connect data not found","Failed to connect to camera. Do you want to view playback from the Cloud?","Yes",_oldDvr);
				}else{
					_app.getLibraryApp().ToastMessage(R.string.VCMDvrLoginFailed);
				}
			} else {
				_app.getLibraryApp().ToastMessage(msg.what);
			}
		}else{
			// Any other failure on a playback-capable DVR only offers cloud playback and skips the
			// toast.
			if(mIsSupportCr) {
				showCrDiaolog("vigil connect data not found","Failed to connect to camera. Do you want to view playback from the Cloud?","Yes",_oldDvr);
				return;
			}

			// A username error on a VCM DVR reopens the login form if it is no longer showing,
			// then toasts.
			if (msg.what == R.string.library_messageUserNameError && !this.dialog.isShowing() && _oldDvr!=null && isVcm) {
				showDialog(_oldDvr);
			}
			_app.getLibraryApp().ToastMessage(msg.what);
		}
	}

	/**
	 * Lets other code show the same cloud playback offer for a given DVR.
	 */
	public void diaologMenuRefreshBtn(VigilDvr dvr) {
		showCrDiaolog("vigil connect data not found","Failed to connect to camera. Do you want to view playback from the Cloud?","Yes",dvr);
	}

	/**
	 * Uses the library's DialogConfirm, not the one in this package. Confirming opens period
	 * selection for a Camera bound to the given DVR, and the title argument is not passed on.
	 */
	private void showCrDiaolog(String title, String msg,String ok,VigilDvr dvr){
		final VigilDvr mDvr = dvr;

		com.evvavio.library.common.DialogConfirm crDiaolog = new com.evvavio.library.common.DialogConfirm(_context, msg,
				new com.evvavio.library.common.DialogConfirm.OnCallbackListener() {
			@Override
			public void onCallBack() {

				Camera camera = new Camera();
				camera.setDvr(mDvr);

				_app.getLibraryApp().showSelectPeriodDialog(_context,camera);
			}
		});
		crDiaolog.setOk_btn(ok);
		crDiaolog.showDialog();
	}
	
	/**
	 * Both fields must be non-empty; the first empty one produces a toast and blocks the login.
	 */
	private boolean checkInputDvrInfo() {
		if (_etUserName.getText().toString().isEmpty()) {
			_app.getLibraryApp().ToastMessage(com.evvavio.library.R.string.library_messageMustInputUserName);
			return false;
		}
		if (_etPassWord.getText().toString().isEmpty()) {
			_app.getLibraryApp().ToastMessage(R.string.messageMustInputPassword);
			return false;
		}
		return true;
	}
}
