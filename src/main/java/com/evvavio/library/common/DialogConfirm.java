/*
 * Confirmation dialog. showDialog wires both buttons and fills in the message and any button texts
 * set beforehand. onClick closes the dialog, then calls the listener for the button pressed.
 */
package com.evvavio.library.common;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.evvavio.library.R;

/**
 * A yes/no question with a text message. Yes calls OnCallbackListener, No calls
 * OnNoCallbackListener when there is one; both close the dialog. The button texts may be set
 * before showDialog.
 */
public class DialogConfirm extends DialogView implements View.OnClickListener {
	private final String _message;
	private final OnCallbackListener _onCallbackListener;
	private final OnNoCallbackListener _onNoCallbackListener;
	/**
	 * Null keeps the text the layout gives the button.
	 */
	private String _okText;
	private String _cancelText;

	public interface OnCallbackListener {
		void onCallBack();
	}

	public interface OnNoCallbackListener {
		void onCallBack();
	}

	public DialogConfirm(Context context, String message, OnCallbackListener onCallbackListener) {
		this(context, message, onCallbackListener, null);
	}

	public DialogConfirm(Context context, String message, OnCallbackListener onCallbackListener,
						 OnNoCallbackListener onNoCallbackListener) {
		super(context, R.layout.dialog_confirm);
		_message = message;
		_onCallbackListener = onCallbackListener;
		_onNoCallbackListener = onNoCallbackListener;
	}

	public void setOk_btn(String text) {
		_okText = text;
	}

	public void setCancle_btn(String text) {
		_cancelText = text;
	}

	@Override
	public void showDialog() {
		// false keeps the soft keyboard hidden, as there is no text field.
		super.showBegin(false);
		View btnYes = dialog.findViewById(R.id.btn_yes);
		View btnNo = dialog.findViewById(R.id.btn_no);
		btnYes.setOnClickListener(this);
		btnNo.setOnClickListener(this);
		if (_okText != null && btnYes instanceof TextView)
			((TextView) btnYes).setText(_okText);
		if (_cancelText != null && btnNo instanceof TextView)
			((TextView) btnNo).setText(_cancelText);
		((TextView) dialog.findViewById(R.id.tv_content)).setText(_message);
		super.showEnd();
	}

	@Override
	public void onClick(View v) {
		// The dialog is closed and off the shown list before a listener runs, so the listener may
		// show another dialog, or this one again.
		closeDialog(false);
		// Only btn_yes and btn_no are wired, so any other click here is No; without a No listener,
		// the click only closes the dialog.
		if (v.getId() == R.id.btn_yes) {
			if (_onCallbackListener != null)
				_onCallbackListener.onCallBack();
		} else if (_onNoCallbackListener != null) {
			_onNoCallbackListener.onCallBack();
		}
	}
}
