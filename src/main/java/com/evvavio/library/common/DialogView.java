package com.evvavio.library.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of every dialog. The Dialog with its layout is made once at construction, so a key
 * listener set before the first show stays, and the same instance can be shown again. A subclass
 * shows itself with showBegin, then finds and wires its views in dialog, then showEnd.
 */
public class DialogView {
	public Dialog dialog;
	private static final List<DialogView> _shownDialogs = new ArrayList<>();

	public DialogView(Context context, int layoutResId) {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layoutResId);
		Window window = dialog.getWindow();
		if (window != null)
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void showDialog() {
		showBegin(false);
		showEnd();
	}

	/**
	 * @param isInput true for a dialog with text fields: the soft keyboard shows with it
	 */
	protected void showBegin(boolean isInput) {
		Window window = dialog.getWindow();
		if (window != null) {
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			window.setSoftInputMode(isInput ? WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
					: WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
	}

	protected void showEnd() {
		Activity owner = dialog.getOwnerActivity();
		if (owner != null && owner.isFinishing())
			return;
		if (!dialog.isShowing())
			dialog.show();
		// Dialogs closed by the back key leave the list here.
		for (DialogView view : new ArrayList<>(_shownDialogs)) {
			if (!view.dialog.isShowing())
				_shownDialogs.remove(view);
		}
		if (!_shownDialogs.contains(this))
			_shownDialogs.add(this);
	}

	/**
	 * @param isAll true closes every dialog shown, false only this one
	 */
	protected void closeDialog(boolean isAll) {
		if (isAll) {
			closeAllDialog();
			return;
		}
		_shownDialogs.remove(this);
		if (dialog.isShowing())
			dialog.dismiss();
	}

	protected void closeAllDialog() {
		for (DialogView view : new ArrayList<>(_shownDialogs)) {
			view.closeDialog(false);
		}
	}
}
