package com.evvavio.library.live;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvavio.library.R;
import com.evvavio.library.common.HttpRequest;
import com.evvavio.library.common.MLog;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.Camera;
import com.evvavio.library.structure.VigilDvr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * The relay (digital output) list of one DVR, shown in the container it is given: one row per
 * relay the DVR lists (/relay?cmd=list, kept as the DVR's DIO list) with its state, which a tap
 * switches on the DVR (/relay?cmd=set&relay=N&state=0|1).
 */
public class RelayListViewModel {
	private static final String TAG = "RelayListViewModel";
	private static final int TIMEOUT = 10000;
	private static final int COLOR_ON = 0xFF2E7D32;
	private static final int COLOR_OFF = 0xFF757575;

	private final Activity _activity;
	private final LinearLayout _container;
	private final View _topSpace;
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private final List<TextView> _stateViews = new ArrayList<>();
	private VigilDvr _dvr;

	public RelayListViewModel(Activity activity, LinearLayout container) {
		_activity = activity;
		_container = container;
		_topSpace = new View(activity);
		_topSpace.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				activity.getResources().getDimensionPixelSize(R.dimen.top_bar_height)));
	}

	/** The space under the top bar, shown while the bar is. */
	public void setTopSpaceVisibility(boolean isVisible) {
		_topSpace.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Lists the relays of the DVR and fetches their states.
	 *
	 * @param camera the camera the list was asked from, or null for the DVR alone
	 */
	public void showRelayList(int cloudIndex, int dvrIndex, Camera camera, boolean isVCM) {
		List<VigilDvr> dvrList = Settings.getInstance().getDvrList(cloudIndex, isVCM);
		if (dvrList == null || dvrIndex < 0 || dvrIndex >= dvrList.size())
			return;
		_dvr = dvrList.get(dvrIndex);
		_container.removeAllViews();
		_stateViews.clear();
		if (_topSpace.getParent() != null)
			((ViewGroup) _topSpace.getParent()).removeView(_topSpace);
		_container.addView(_topSpace);
		TextView title = newText(camera == null ? _dvr.getDvrName() : _dvr.getDvrName() + " - " + camera.getName());
		title.setTextColor(Color.BLACK);
		_container.addView(title);
		if (isEmptyRelay()) {
			TextView none = newText(_activity.getString(R.string.live_noRelay));
			none.setTextColor(Color.DKGRAY);
			_container.addView(none);
		} else {
			request(_dvr, "cmd=list", -1);
		}
		adjustRelayListView();
		_container.setVisibility(View.VISIBLE);
	}

	private TextView newText(String text) {
		TextView view = new TextView(_activity);
		view.setText(text);
		view.setPadding(24, 16, 24, 16);
		return view;
	}

	private void addRow(final int relay, String name) {
		LinearLayout row = new LinearLayout(_activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		TextView nameView = newText(name);
		nameView.setTextColor(Color.BLACK);
		row.addView(nameView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		final TextView state = newText(_activity.getString(R.string.live_relayOff));
		state.setTextColor(Color.WHITE);
		state.setBackgroundColor(COLOR_OFF);
		state.setTag(Boolean.FALSE);
		state.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				request(_dvr, "cmd=set&relay=" + relay + "&state=" + (Boolean.TRUE.equals(state.getTag()) ? "0" : "1"), relay);
			}
		});
		row.addView(state);
		_stateViews.add(state);
		_container.addView(row);
	}

	private void showState(int relay, boolean isOn) {
		if (relay < 1 || relay > _stateViews.size())
			return;
		TextView state = _stateViews.get(relay - 1);
		state.setTag(isOn);
		state.setText(isOn ? R.string.live_relayOn : R.string.live_relayOff);
		state.setBackgroundColor(isOn ? COLOR_ON : COLOR_OFF);
	}

	/**
	 * Sends one relay command to the DVR in the background; the states in the reply are shown.
	 *
	 * @param relay the relay switched, or -1 for the list
	 */
	private void request(final VigilDvr dvr, final String query, final int relay) {
		new Thread("Relay") {
			@Override
			public void run() {
				HttpRequest http = new HttpRequest(dvr);
				Vector<Object> result = http.getInputStream(dvr.getIP() + ":" + dvr.getPort() + "/relay?" + query, TIMEOUT);
				List<HashMap<String, String>> read = null;
				try {
					if ((Integer) result.get(0) == 0)
						read = HttpRequest.readRecords(result);
				} catch (IOException e) {
					MLog.e(TAG, "request: " + e);
				}
				final List<HashMap<String, String>> records = read;
				_handler.post(new Runnable() {
					@Override
					public void run() {
						if (dvr != _dvr)
							return;
						boolean isOk = false;
						List<String> names = new ArrayList<>();
						for (int i = 0; records != null && i < records.size(); i++) {
							HashMap<String, String> record = records.get(i);
							isOk |= "ok".equals(record.get("result"));
							if (relay == -1 && record.containsKey("name"))
								names.add(record.get("name"));
						}
						if (isOk && relay == -1) {
							dvr.setDioList(names);
							for (int i = 0; i < names.size(); i++)
								addRow(i + 1, names.get(i));
						}
						for (int i = 0; isOk && i < records.size(); i++) {
							HashMap<String, String> record = records.get(i);
							if (record.containsKey("relay") && record.containsKey("state"))
								showState(Integer.parseInt(record.get("relay")), "1".equals(record.get("state")));
						}
						if (!isOk)
							Settings.getInstance().getLibApp(null).ToastMessage(R.string.live_relayFailed);
					}
				});
			}
		}.start();
	}

	public void dismissRelayList() {
		_dvr = null;
		_stateViews.clear();
		_container.removeAllViews();
		_container.setVisibility(View.GONE);
	}

	public boolean isShowing() {
		return _container.getVisibility() == View.VISIBLE;
	}

	/** True when no DVR with relays is shown. */
	public boolean isEmptyRelay() {
		return _dvr == null || !_dvr.isDio();
	}

	/** Fits the list to the screen as it now is: two thirds of the narrower side wide. */
	public void adjustRelayListView() {
		ViewGroup.LayoutParams params = _container.getLayoutParams();
		if (params == null)
			return;
		int width = Math.min(_activity.getResources().getDisplayMetrics().widthPixels,
				_activity.getResources().getDisplayMetrics().heightPixels);
		params.width = width * 2 / 3;
		_container.setLayoutParams(params);
	}
}
