/*
 * Shows pushed alarms from the static _itemList in a dialog, through an AlarmListAdapter that is
 * created on the first show and then reused. isContains lets callers skip an alarm whose info
 * string is already listed. Clicking an item closes the dialog and opens the alarm's menu in
 * AlarmHistoryActivity, starting that activity if the context is not already one. close clears the
 * shared list, thumbnail decoding and notifications, and tells the app the dialog is hidden;
 * closeOnly just dismisses.
 */
package com.evvavio.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.evvavio.library.common.DialogView;
import com.evvavio.library.push.GetThumbnailThread;
import com.evvavio.library.structure.AlarmHistoryItem;
import com.evvavio.vigilclientview2.R;
import com.evvavio.vigilclientview2.VigilClientApp;

import java.util.ArrayList;

public class DialogShowAlarm extends DialogView implements View.OnClickListener {
	private Context _context = null;
	/**
	 * Static, so it is shared by every instance; close and clearAlarm both empty it.
	 */
	public static final ArrayList<AlarmHistoryItem> _itemList = new ArrayList<>();
	public View _btn_close = null;
	private ScrollView _scrollView = null;
	private AlarmListAdapter _adapter = null;
	private VigilClientApp _app = null;
	/**
	 * List type handed to the adapter for this push dialog.
	 */
	private static final int ALARM_PUSH = -1;
	
	private DialogShowAlarm(Context context) {
		super(context, R.layout.dialog_alarm_show);
		_context = context;
	}

	// create alarm alert dialog.
	public DialogShowAlarm(Context context, VigilClientApp app) {
		this(context);
		_app = app;
	}

	public static boolean isContains(AlarmHistoryItem tempItem) {
		for (int i = 0; i < _itemList.size(); i++) {
			AlarmHistoryItem item = _itemList.get(i);
			if (item.getStringInfo().equals(tempItem.getStringInfo()))
				return true;
		}
		return false;
	}
	
	public static void clearAlarm() {
		_itemList.clear();
		GetThumbnailThread.setIsNotDecoding();
	}

	@Override
	public void showDialog() {
		Activity act = (Activity) _context;
		// Nothing is shown over a finishing activity or one that is not the app's top activity.
		if (act.isFinishing() || (_app.getLibraryApp().getTopActivity() != _context))
			return;
		
		super.showBegin(false);

		_btn_close = dialog.findViewById(R.id.btn_close);
		_btn_close.setOnClickListener(this);

		LinearLayout ll_list = dialog.findViewById(R.id.ll_list);

		_scrollView = dialog.findViewById(com.evvavio.library.R.id.scrollView);
		if (_adapter == null)
			_adapter = new AlarmListAdapter(_app, _context, this, ALARM_PUSH, ll_list);
		_adapter.setListView(_itemList);

		super.showEnd();
	}

	/**
	 * Needs the adapter, so showDialog must have run at least once.
	 */
	public void updateListView() {
		_adapter.setListView(_itemList);
		
		if (_scrollView != null)
			_scrollView.scrollTo(0, 0);
	}

	private Intent intent = null;
	
	public void onItemClick(AlarmHistoryItem item) {
		close();

		// Static hand-off read by AlarmHistoryActivity; FragmentAlarm.updateListView opens the
		// menu for _chosenItem.
		AlarmHistoryActivity._chosenItem = item;
		AlarmHistoryActivity._isToRefreshData = true;

		if (_context.getClass().getName().equals("com.evvavio.push.AlarmHistoryActivity")) {
			((AlarmHistoryActivity) _context).showMenu(true);
		} else {
			if (intent == null)
				intent = new Intent();
			// Resets the activity's static loading state before launching it so it loads from the
			// start.
			AlarmHistoryActivity._isLoading = false;
			AlarmHistoryActivity._dataCount = 0;
			intent.setClass(_context, AlarmHistoryActivity.class);
			_context.startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_close) {
			close();
		}
	}

	public void close() {
		_itemList.clear();
		GetThumbnailThread.setIsNotDecoding();
		MyFirebaseMessagingService.clearNotification(_context);
		super.closeDialog(false);
		_app.hideAlarmDialog();
	}

	/**
	 * Unlike close, leaves the alarm list and notifications as they are.
	 */
	public void closeOnly() {
		super.closeDialog(false);
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}
}
