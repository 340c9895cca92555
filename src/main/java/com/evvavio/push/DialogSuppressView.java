/*
 * Lets the user pick a suppression duration in days, hours and minutes for one alarm, and hands
 * DialogAlarmMenu an encrypted JSON request. showDialog finds the pickers, so it must run before
 * onClick. OK builds the request from the picker totals, passes it to toSuppress and closes;
 * Cancel only closes.
 */
package com.evvavio.push;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.evvavio.library.common.DialogView;
import com.evvavio.library.common.Encryption;
import com.evvavio.library.common.Utils;
import com.evvavio.library.structure.AlarmHistoryItem;
import com.evvavio.vigilclientview2.R;
import com.evvavio.vigilclientview2.VigilClientApp;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogSuppressView extends DialogView implements View.OnClickListener {
	
	private final VigilClientApp _app;
	private final DialogAlarmMenu _menu;
	private final AlarmHistoryItem _item;
	private NumberPicker _days = null;
	private NumberPicker _hours = null;
	private NumberPicker _minutes = null;
	
	public DialogSuppressView(VigilClientApp app, Context context, DialogAlarmMenu menu, AlarmHistoryItem item) {
		super(context, R.layout.dialog_suppress);
		this._app = app;
		this._menu = menu;
		this._item = item;
	}

	@Override
	public void showDialog() {
		super.showBegin(false);
		
		dialog.findViewById(R.id.btn_ok).setOnClickListener(this);
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
		
		_days = dialog.findViewById(R.id.days);
		_hours = dialog.findViewById(R.id.hours);
		_minutes = dialog.findViewById(R.id.minutes);
		
		_days.getChildAt(0).setFocusable(false);
		_hours.getChildAt(0).setFocusable(false);
		_minutes.getChildAt(0).setFocusable(false);
		
		// Upper limits of 15 days, 23 hours and 59 minutes give a largest interval of 1296000 +
		// 82800 + 3540 = 1382340 seconds.
		_days.setMaxValue(15);
		_hours.setMaxValue(23);
		_minutes.setMaxValue(59);

		super.showEnd();
	}

	@Override
	public void onClick(View v) {
		// Ignores rapid repeat taps so a request is not sent twice.
		if (Utils.isFastDoubleClick())
			return;
		if (v.getId() == R.id.btn_cancel)
			super.closeDialog(false);
		if (v.getId() == R.id.btn_ok) {
			_menu.toSuppress(getJSONString());
			super.closeDialog(false);
		}
	}
	
	private String getJSONString() {
		String jsonString = "";
		String timeInterval = getTimeInterval();
		// A zero duration yields null instead of a request, and that null is what toSuppress
		// receives.
		if (timeInterval.equals("0")) {
			return null;
		}
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("DvrGuid", _item.getDvrGuid());
			jsonObject.put("AlarmGuid", _item.getAlarmGuid());
			jsonObject.put("DvrSerialNo", _item.getDvrSerialNo());
			jsonObject.put("AlarmSettingId", _item.getAlarmSettingId());
			jsonObject.put("TimeInterval", timeInterval);

			JSONArray jsonArray = new JSONArray();
			jsonArray.put(jsonObject);

			JSONObject child = new JSONObject();
			child.put("SuppressionList", jsonArray);
			child.put("Token", _app.getRegistrationId());
			child.put("Platform", "Android");

			// The inner object is serialized, encrypted, and wrapped under "jsonkey".
			jsonString = child.toString();
			
			jsonObject = new JSONObject();
			jsonObject.put("jsonkey", Encryption.Encrypt(jsonString));
			
			jsonString = jsonObject.toString();
		} catch (Exception ignored) {}

		return jsonString;
	}
	
	/**
	 * Total in seconds as a string; for example, 1 day, 2 hours and 30 minutes gives 86400 + 7200
	 * + 1800 = "95400".
	 */
	private String getTimeInterval() {
		int day = 24 * 60 * 60;
		int hour = 60 * 60;
		int min = 60;
		return "" + (_days.getValue() * day + _hours.getValue() * hour + _minutes.getValue() * min);
	}

}
