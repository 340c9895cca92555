/*
 * Fetches the DVR's subscription from the push server with a GET through PushServer. The reply
 * comes back on MyHandler and reaches showSettings, which parses it into the settings plus camera
 * and input name lists and then shows Save. Row taps flip a setting's check in memory, and save
 * wraps all settings into the encrypted body and records in a static whether any setting is
 * checked. _currentDvr must be set before the screen starts, and markSubscribed reads both
 * statics, so it has to run after save and before _currentDvr is replaced.
 */
package com.evvavio.push;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvavio.library.common.Encryption;
import com.evvavio.library.common.LibraryStopAppActivity;
import com.evvavio.library.setting.CommonDatabase;
import com.evvavio.library.structure.AlarmSettingItem;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.vigilclientview2.R;
import com.evvavio.vigilclientview2.VigilClientApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The push subscription of one DVR, _currentDvr (set by the caller before it starts this screen):
 * its alarm settings as the push server lists them, each checked when subscribed. Save returns the
 * subscription as the "JSONString" extra, the body the caller posts to
 * /AlarmSettingsSubscription/SetSubscription: the DVR entry, token and platform of
 * VigilClientApp.getDvrJSONString plus "AlarmSettings" [{AlarmSettingId, IsChecked}], in the
 * "jsonkey" envelope; when the server accepts it, the caller calls markSubscribed. Back returns nothing.
 */
public class AlarmSettingsActivity extends LibraryStopAppActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * onCreate reads this at once for the title, so starting the screen while it is null fails
	 * there.
	 */
	public static VigilDvr _currentDvr;
	/** Whether a setting is checked in the subscription saved last. */
	private static boolean _isAnyChecked;

	private VigilClientApp _app;
	private ProgressDialog _progressDialog = null;
	private final List<AlarmSettingItem> _settings = new ArrayList<>();
	private final List<String> _cameraNames = new ArrayList<>();
	private final List<String> _inputNames = new ArrayList<>();
	private MyAdapter _adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topbar_listview);
		_app = (VigilClientApp) getApplicationContext();

		((TextView) findViewById(R.id.tv_title)).setText(_currentDvr.getDvrName());
		findViewById(R.id.btn_left).setOnClickListener(this);
		TextView btnSave = findViewById(R.id.btn_done);
		btnSave.setText(R.string.alarm_settings_save);
		btnSave.setOnClickListener(this);

		ListView listView = findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		_adapter = new MyAdapter();
		listView.setAdapter(_adapter);

		loadSettings();
	}

	private void loadSettings() {
		// The progress dialog doubles as the waiting flag: cancelling it nulls the field and
		// closes the screen, and showSettings drops any reply that arrives after that.
		_progressDialog = ProgressDialog.show(this, "", getString(R.string.library_waitForLoginDvr), true);
		_progressDialog.setCanceledOnTouchOutside(false);
		_progressDialog.setCancelable(true);
		_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				_progressDialog = null;
				finish();
			}
		});
		String url = "/AlarmSettingsSubscription/GetSubscription?token=" + _app.getRegistrationId()
				+ "&Platform=Android&DvrSerialNo=" + _currentDvr.getSerial();
		new PushServer(new MyHandler(this), url, null, "Get").getHTMLContent();
	}

	@SuppressWarnings("unchecked")
	private void showSettings(Message msg) {
		if (_progressDialog == null) {
			return;
		}
		_progressDialog.dismiss();
		_progressDialog = null;
		// Any non-zero what is treated as a failure: the screen shows a toast and closes.
		if (msg.what != 0) {
			_app.getLibraryApp().ToastMessage(R.string.messageAlarmSettingNotReady);
			finish();
			return;
		}
		// Slots 0, 1 and 2 hold the settings, the camera names and the input names; the names are
		// looked up by number minus 1.
		Vector<Object> result = ParseJson.getAlarmSettings((String) msg.obj);
		_settings.addAll((List<AlarmSettingItem>) result.get(0));
		_cameraNames.addAll((List<String>) result.get(1));
		_inputNames.addAll((List<String>) result.get(2));
		// Save is made visible only here, once the reply has loaded.
		findViewById(R.id.btn_done).setVisibility(View.VISIBLE);
		_adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Checks change only in memory; nothing reaches the server until save and the caller's
		// post.
		_settings.get(position).setIsChecked(!_settings.get(position).isChecked());
		_adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_done:
			save();
			break;
		}
	}

	private void save() {
		boolean isAnyChecked = false;
		String body;
		try {
			List<VigilDvr> dvrs = new ArrayList<>();
			dvrs.add(_currentDvr);
			// The DVR entry comes from getDvrJSONString inside an encrypted jsonkey envelope; it
			// is decrypted, given the settings, and encrypted again into a new envelope.
			JSONObject json = new JSONObject(Encryption.Decrypt(new JSONObject(_app.getDvrJSONString(dvrs)).getString("jsonkey")));
			JSONArray settings = new JSONArray();
			for (AlarmSettingItem item : _settings) {
				JSONObject setting = new JSONObject();
				setting.put("AlarmSettingId", item.getAlarmSettingId());
				// These are sent as the strings "true" and "false", not as JSON booleans.
				setting.put("IsChecked", item.isChecked() ? "true" : "false");
				settings.put(setting);
				// With no settings, or none checked, this stays false.
				isAnyChecked |= item.isChecked();
			}
			json.put("AlarmSettings", settings);
			body = new JSONObject().put("jsonkey", Encryption.Encrypt(json.toString())).toString();
		} catch (JSONException e) {
			_app.getLibraryApp().ToastMessage(R.string.messageAlarmSettingNotReady);
			return;
		}

		_isAnyChecked = isAnyChecked;
		Intent intent = new Intent();
		intent.putExtra("JSONString", body);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * The caller calls this when the push server accepted the saved subscription: the DVR has one
	 * there now (so deleting it must remove it there), and it pushes alarms when one of its settings
	 * is checked.
	 */
	public static void markSubscribed(Context context) {
		_currentDvr.setRegisteredForPush(true);
		_currentDvr.setIsPush(_isAnyChecked);
		// The DVR's changed flags are saved, and the row is located by the DVR's VCM flag, group
		// index and position.
		new CommonDatabase(context).updateDvr(_currentDvr.isVCM(), _currentDvr.getCloudIndex(), _currentDvr.getDvrIndex());
	}

	/** "Entrance, Till" for the cameras "1,2"; a camera without a name shows its number. */
	private String cameraNames(String numbers) {
		StringBuilder sb = new StringBuilder();
		// With names ["Entrance", "Till"], "1, ,3" gives "Entrance, " followed by the
		// alarm_settings_camera text for 3. Blanks are skipped, 3 is past the end of the list, and
		// 0 or text that is not a number falls back the same way; null gives "".
		for (String number : numbers == null ? new String[0] : numbers.split(",")) {
			if (number.trim().isEmpty()) {
				continue;
			}
			int index;
			try {
				index = Integer.parseInt(number.trim()) - 1;
			} catch (NumberFormatException e) {
				index = -1;
			}
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(index >= 0 && index < _cameraNames.size() ? _cameraNames.get(index)
					: getString(R.string.alarm_settings_camera, number.trim()));
		}
		return sb.toString();
	}

	private String inputName(String number) {
		try {
			// With one input name, "2" is past the end of the list and shows as "2"; a null number
			// makes parseInt throw NumberFormatException, and the method returns that null.
			int index = Integer.parseInt(number) - 1;
			if (index >= 0 && index < _inputNames.size()) {
				return _inputNames.get(index);
			}
		} catch (NumberFormatException e) {
			// shown as given
		}
		return number;
	}

	static class MyHandler extends Handler {
		/**
		 * The reference is weak, so a pending reply does not keep a closed screen in memory; once
		 * the screen is collected, the reply is dropped.
		 */
		private final WeakReference<AlarmSettingsActivity> _outer;

		MyHandler(AlarmSettingsActivity activity) {
			_outer = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AlarmSettingsActivity outer = _outer.get();
			if (outer != null) {
				outer.showSettings(msg);
			}
		}
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return _settings.size();
		}

		@Override
		public Object getItem(int position) {
			return _settings.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every branch below sets both the icon and the text.
			View view = convertView != null ? convertView : LayoutInflater.from(AlarmSettingsActivity.this)
					.inflate(R.layout.list_item_alarm_setting, parent, false);
			AlarmSettingItem item = _settings.get(position);
			ImageView img = view.findViewById(R.id.img_type);
			String text;
			// as the alarm lists show them: "0" an input, "1" motion, "2" video loss, else analytics
			if ("0".equals(item.getAlarmType())) {
				img.setImageResource(R.drawable.alarm_type_io);
				text = inputName(item.getInputNumber());
			} else if ("1".equals(item.getAlarmType())) {
				img.setImageResource(R.drawable.alarm_type_mo);
				text = cameraNames(item.getCameraNumbers());
			} else if ("2".equals(item.getAlarmType())) {
				img.setImageResource(R.drawable.alarm_type_ns);
				text = cameraNames(item.getCameraNumbers());
			} else {
				img.setImageResource(R.drawable.alarm_type_va);
				// Analytics rows read as the name, then the type text from
				// AlarmListAdapter.getVaType, then the camera names in parentheses.
				text = item.getVAName() + " " + AlarmListAdapter.getVaType(item.getAlarmType()) + "("
						+ cameraNames(item.getCameraNumbers()) + ")";
			}
			((TextView) view.findViewById(R.id.tv)).setText(text);
			((CheckBox) view.findViewById(R.id.cb_checked)).setChecked(item.isChecked());
			return view;
		}
	}
}
