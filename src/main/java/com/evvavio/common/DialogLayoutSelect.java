/*
 * Lets the user pick one of four grid layouts and stores the choice as the current layout in
 * Settings. It then closes and calls back without arguments, so the caller learns the choice only
 * by reading Settings.
 */
package com.evvavio.common;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.evvavio.library.common.DialogView;
import com.evvavio.library.setting.Settings;
import com.evvavio.vigilclientview2.R;

public class DialogLayoutSelect extends DialogView implements View.OnClickListener {
	private OnCallBackListener _onCallBackListener;

	public interface OnCallBackListener {
		void onCallBack();
	}

	public DialogLayoutSelect(final Context context,
							  final OnCallBackListener onCallBackListener) {
		super(context, R.layout.dialog_layout_select);
		_onCallBackListener = onCallBackListener;
	}

	@Override
	public void showDialog() {
		super.showBegin(false);
		// Tapping outside dismisses without a choice and without calling back.
		dialog.setCanceledOnTouchOutside(true);
		LinearLayout btnLayout12Btn = dialog.findViewById(R.id.btn_layout12);
		LinearLayout btnLayout22Btn = dialog.findViewById(R.id.btn_layout22);
		LinearLayout btnLayout23Btn = dialog.findViewById(R.id.btn_layout23);
		LinearLayout btnLayout24Btn = dialog.findViewById(R.id.btn_layout24);

		btnLayout12Btn.setOnClickListener(this);
		btnLayout22Btn.setOnClickListener(this);
		btnLayout23Btn.setOnClickListener(this);
		btnLayout24Btn.setOnClickListener(this);
		super.showEnd();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_layout12:
				// The layout is stored as the comma-separated text shown, such as "2,3".
				createNewLayout("1,2");
				break;
			case R.id.btn_layout22:
				createNewLayout("2,2");
				break;
			case R.id.btn_layout23:
				createNewLayout("2,3");
				break;
			case R.id.btn_layout24:
				createNewLayout("2,4");
				break;
			default:
				break;
		}
		// Closes and calls back even for an unknown id, where no layout is set.
		closeDialog(false);
		_onCallBackListener.onCallBack();
	}

	private void createNewLayout(String layout) {
		Settings.getInstance().setCurrentLayout(layout);
	}
}
