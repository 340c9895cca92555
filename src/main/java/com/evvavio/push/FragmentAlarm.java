/*
 * A fragment that shows one type of alarm history through AlarmListAdapter, with the type set by
 * newInstance. onCreateView creates _app and the adapter, which every other method uses.
 * updateListView replaces the shown items; if AlarmHistoryActivity._chosenItem has kind "0" and is
 * in this list, it opens that item's menu, clears the hand-off and switches the pager to this
 * type. Two builders turn all current items into encrypted requests: an acknowledgement and a
 * suppression cancel.
 */
package com.evvavio.push;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.evvavio.library.common.Encryption;
import com.evvavio.library.structure.AlarmHistoryItem;
import com.evvavio.vigilclientview2.R;
import com.evvavio.vigilclientview2.VigilClientApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentAlarm extends Fragment {
	private int _type;
	/**
	 * A local copy; updateListView copies into it, so later changes to the caller's list do not
	 * alter the rows.
	 */
	private final List<AlarmHistoryItem> _currentData = new ArrayList<>();
	private ScrollView _scrollView = null;
	private AlarmListAdapter _adapter = null;
	private VigilClientApp _app = null;
	
	public static FragmentAlarm newInstance(int type) {
		FragmentAlarm f = new FragmentAlarm();
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		f.setArguments(bundle);
		return f;
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_app = (VigilClientApp) getActivity().getApplicationContext();
		View v = inflater.inflate(R.layout.fragment_alarm, container, false);

		_type = getArguments().getInt("type");
		LinearLayout ll_list = v.findViewById(R.id.ll_list);
		
		_scrollView = v.findViewById(com.evvavio.library.R.id.scrollView);
		_adapter = new AlarmListAdapter(_app, getActivity(), this, _type, ll_list);
		_adapter.setListView(_currentData);
		
	    return v;
	}
	
	public void updateListView(List<AlarmHistoryItem> data) {
		_currentData.clear();
		_currentData.addAll(data);
		_adapter.setListView(_currentData);
		
		if (_scrollView != null)
			_scrollView.scrollTo(0, 0);

		AlarmHistoryItem item = AlarmHistoryActivity._chosenItem;
		// _chosenItem is cleared only when this fragment holds it, so another fragment can still
		// match it.
		if (item != null && item.getAlarmKind().equals("0")) {
			if (showMenu(item)) {
				AlarmHistoryActivity._chosenItem = null;
				if (getActivity() instanceof AlarmHistoryActivity)
					((AlarmHistoryActivity) getActivity()).setViewerPage(_type);
			}
		}
	}

	/**
	 * Marks every current item ShouldPush "1" and IsAcknowledge "true"; an empty list gives an
	 * empty AcknowledgementList.
	 */
	public String getJSONString() {
		String jsonString = "";
		try {
			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < _currentData.size(); i++) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("DvrGuid", _currentData.get(i).getDvrGuid());
				jsonObject.put("AlarmGuid", _currentData.get(i).getAlarmGuid());
				jsonObject.put("ShouldPush", "1");
				jsonObject.put("IsAcknowledge", "true");
				jsonArray.put(jsonObject);
			}

			JSONObject child = new JSONObject();
			child.put("AcknowledgementList", jsonArray);
			child.put("Token", _app.getRegistrationId());
			child.put("Platform", "Android");

			jsonString = child.toString();
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("jsonkey", Encryption.Encrypt(jsonString));
			
			jsonString = jsonObject.toString();
		} catch (Exception ignored) {}

		return jsonString;
	}
	
	/**
	 * Same entry fields as DialogSuppressView's request, but with TimeInterval "0" for every item.
	 */
	public String getCancelJSONString() {
		String jsonString = "";
		String timeInterval = "0";
		try {
			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < _currentData.size(); i++) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("DvrGuid", _currentData.get(i).getDvrGuid());
				jsonObject.put("AlarmGuid", _currentData.get(i).getAlarmGuid());
				jsonObject.put("DvrSerialNo", _currentData.get(i).getDvrSerialNo());
				jsonObject.put("AlarmSettingId", _currentData.get(i).getAlarmSettingId());
				jsonObject.put("TimeInterval", timeInterval);

				jsonArray.put(jsonObject);
			}

			JSONObject child = new JSONObject();
			child.put("SuppressionList", jsonArray);
			child.put("Token", _app.getRegistrationId());
			child.put("Platform", "Android");

			jsonString = child.toString();
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("jsonkey", Encryption.Encrypt(jsonString));
			
			jsonString = jsonObject.toString();
		} catch (Exception ignored) {}

		return jsonString;
	}

	/**
	 * Matches by AlarmGuid and opens the menu for the list's own instance, not the argument.
	 */
	public boolean showMenu(AlarmHistoryItem item) {
		for (int i = 0; i < _currentData.size(); i++) {
			if (_currentData.get(i).getAlarmGuid().equals(item.getAlarmGuid())) {
				_adapter.showMenu(_currentData.get(i));
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Opens the menu without checking that the item is in the list.
	 */
	public void showCurrentMenu(AlarmHistoryItem item) {
		_adapter.showMenu(item);
	}
}
