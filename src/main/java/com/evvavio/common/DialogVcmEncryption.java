/*
 * Shows a yes/no dialog with a fixed string resource message and reports the choice to the caller.
 * Yes calls onOkCallBack and no calls onNoCallBack, each after the dialog has closed. The dialog
 * performs no action of its own, so whatever follows is left entirely to the listener.
 */
package com.evvavio.common;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.evvavio.library.common.DialogView;
import com.evvavio.vigilclientview2.R;
import com.evvavio.vigilclientview2.VigilClientApp;

public class DialogVcmEncryption extends DialogView{
	public static final int TASK_DELETE_VIGIL_SERVER = 0;
	public static final int TASK_DELETE_CLOUD = 1;
	public static final int TASK_DELETE_VCM = 2;
	public static final int TASK_DELETE_VIEW = 3;
	public static final int TASK_CLEAR_ALL = 4;
	public static final int TASK_EXIT = 5;
	public static final int TASK_ADD_SAME_VCM = 6;	
	private int _taskMode = 0; 
	private VigilClientApp _app = null;
	private int _position = 0;
	private OnCallbackListener _onCallbackListener = null;
	private Context _context = null;
	private final int _messageId;
	private String _vcmName;
	
	/**
	 * Both methods are called directly, so the listener passed in must be non-null and implement
	 * both.
	 */
	public interface OnCallbackListener
	{
		void onOkCallBack();
		void onNoCallBack();
	}
	
	public DialogVcmEncryption(Context context,
							   final OnCallbackListener onCallbackListener, final int messageId)
	{
		// Reuses the confirm layout, which supplies btn_yes, btn_no and tv_content.
		super(context, R.layout.dialog_confirm);
		_context = context;
		_onCallbackListener = onCallbackListener; 
		_messageId = messageId;
	}
	
	@Override
	public void showDialog()
	{
		super.showBegin(false);

		View btnYes = dialog.findViewById(R.id.btn_yes);
		View btnNo = dialog.findViewById(R.id.btn_no);
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is closed before the callback runs, so the callback sees it already
				// dismissed.
				closeDialog(false);
				_onCallbackListener.onOkCallBack();
			}
		});
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog(false);
				_onCallbackListener.onNoCallBack();
			}
		});
		TextView content = dialog.findViewById(R.id.tv_content);
		// The message id is shown as is, without formatting arguments.
		content.setText(_messageId);

		super.showEnd();
	}
}
