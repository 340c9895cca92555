/*
 * Shows a yes/no confirmation dialog whose yes action depends on a task mode fixed at
 * construction. Yes either starts a server-side delete through the app's refresh server, deletes a
 * stored view group, or just invokes the caller's callback, and then closes the dialog; no only
 * closes it. A delete's result arrives later through MyHandler, which calls showResult so the
 * hosting activity refreshes its list. The message is a string resource, formatted with a VCM name
 * when the five-argument constructor supplies one.
 */
package com.evvavio.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.evvavio.library.common.DialogView;
import com.evvavio.library.setting.Settings;
import com.evvavio.vigilclientview2.R;
import com.evvavio.vigilclientview2.VigilClientApp;

import java.lang.ref.WeakReference;

public class DialogConfirm extends DialogView implements View.OnClickListener {
	public static final int TASK_DELETE_VIGIL_SERVER = 0;
	public static final int TASK_DELETE_CLOUD = 1;
	public static final int TASK_DELETE_VCM = 2;
	public static final int TASK_DELETE_VIEW = 3;
	public static final int TASK_CLEAR_ALL = 4;
	public static final int TASK_EXIT = 5;
	public static final int TASK_ADD_SAME_VCM = 6;	
	/**
	 * Holds one of the TASK_ constants and picks the branch onClick runs for the yes button.
	 */
	private int _taskMode = 0; 
	private VigilClientApp _app = null;
	/**
	 * For TASK_DELETE_VIGIL_SERVER this is the server index, for TASK_DELETE_CLOUD and
	 * TASK_DELETE_VCM the cloud or VCM index, and for TASK_DELETE_VIEW the view group id.
	 */
	private int _position = 0;
	private OnCallbackListener _onCallbackListener = null;
	private Context _context = null;
	private final int _messageId;
	/**
	 * When non-null, showDialog formats _messageId with it as the argument instead of showing the
	 * plain resource.
	 */
	private String _vcmName;
	
	public interface OnCallbackListener
	{
		void onCallBack();
	}
	
	public DialogConfirm(Context context, final int taskMode, final int position, 
						 final OnCallbackListener onCallbackListener, final int messageId)
	{
		super(context, R.layout.dialog_confirm);
		_context = context;
		_taskMode = taskMode;
		_position = position;
		_onCallbackListener = onCallbackListener; 
		_messageId = messageId;
		// Assumes the application context is a VigilClientApp; the cast fails otherwise.
		_app = (VigilClientApp)(context.getApplicationContext());
	}
	
	public DialogConfirm(Context context, final int taskMode, final int position,
			final int messageId)
	{
		this(context, taskMode, position, null, messageId);
	}

	public DialogConfirm(Context context, final int taskMode,
			final OnCallbackListener onCallbackListener, final int messageId,
			String vcmName) {
		// Position is fixed at 0, so this form fits the modes that only call back.
		this(context, taskMode, 0, onCallbackListener, messageId);
		_vcmName = vcmName;
	}
	
	@Override
	public void showDialog()
	{
		super.showBegin(false);

		View btnYes = dialog.findViewById(R.id.btn_yes);
		View btnNo = dialog.findViewById(R.id.btn_no);
		btnYes.setOnClickListener(this);
		btnNo.setOnClickListener(this);
		TextView content = dialog.findViewById(R.id.tv_content);
		if (_vcmName==null)
		{
			content.setText(_messageId);
		}
		else
		{
			content.setText(_context.getString(_messageId, _vcmName));
		}

		super.showEnd();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.btn_yes:
			switch (_taskMode)
			{
			case TASK_DELETE_VIGIL_SERVER:
				// A Vigil server delete is non-VCM with cloud index 0 and the server at _position.
				deleteDvr(false, 0, _position);
				break;
			case TASK_DELETE_CLOUD:
				deleteDvr(false, _position, 0);
				break;
			case TASK_DELETE_VCM:
				deleteDvr(true, _position, 0);
				break;
			case TASK_DELETE_VIEW:
				// The view group is removed from the database first, then from the in-memory
				// Settings, before the caller is notified.
				DatabaseHelper db = new DatabaseHelper(_app);
				db.deleteViewGroup(_position);
				Settings.getInstance().removeViewGroup(_position);
				_onCallbackListener.onCallBack();
				break;
			case TASK_CLEAR_ALL:
				_onCallbackListener.onCallBack();
				break;
			case TASK_EXIT:
				_onCallbackListener.onCallBack();
				break;
			case TASK_ADD_SAME_VCM:
				_onCallbackListener.onCallBack();
				break;
			default:
				break;
			}
			// The dialog closes right after a delete is started; its outcome comes back later
			// through MyHandler.
			closeDialog(false);
			break;
		case R.id.btn_no:
			closeDialog(false);
			break;
		default:
			break;
		}
	}

	/**
	 * Casts the context to the activity that lists the deleted item: DVRListActivity for server
	 * deletes, ConfigVCMCloudActivity for cloud and VCM deletes. The dialog therefore has to be
	 * opened from the matching activity.
	 */
	private void showResult()
	{
		
		if (_taskMode == TASK_DELETE_VIGIL_SERVER)
		{
			((DVRListActivity)_context).refresh();
		}
		else
		{
			((ConfigVCMCloudActivity)_context).refresh();
		}
	}
	
	private void deleteDvr(boolean vcm, int cloudIndex, int dvrIndex)
	{
		// While any DVR refresh is running, a toast is shown and nothing is deleted.
		if (_app.getLibraryApp()._refreshingDvrCount > 0)
		{
			_app.getLibraryApp().ToastMessage(com.evvavio.library.R.string.messagerefreshing);
			return;
		}
		_app.getRefreshServer(_context).refreshForDeleteDvr(vcm, cloudIndex, dvrIndex, new MyHandler(this));
	}
	
	/**
	 * Holds the dialog weakly so a pending refresh does not keep it alive; the message content is
	 * ignored.
	 */
	static class MyHandler extends Handler 
	{
        private final WeakReference<DialogConfirm> _outer; 
		
		public MyHandler(DialogConfirm outer)
		{  
			_outer = new WeakReference<>(outer);
		}  
	
		@Override
		public void handleMessage(Message msg)
		{
			DialogConfirm outer = _outer.get();
			if (outer != null)
			{
				outer.showResult();
			}
		}
	}
}
