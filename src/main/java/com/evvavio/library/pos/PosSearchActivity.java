/*
 * Lets the user search a DVR's POS transactions by text and open the recorded video of one.
 * onCreate finds the DVR from the extras, sets up the list and the optional column header, and
 * runs a first search at once. search builds the query on the UI thread, reads the records on a
 * worker thread, and posts the rows back through the main-looper handler, which replaces the
 * list's contents. getRowView builds both the header and each line from the same column settings.
 * A tap checks the camera and the playback permission, then starts StartPlaybackThread with a
 * short period around the transaction's time.
 */
package com.evvavio.library.pos;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvavio.library.R;
import com.evvavio.library.common.HttpRequest;
import com.evvavio.library.common.LibraryApp;
import com.evvavio.library.common.LibraryStopAppActivity;
import com.evvavio.library.playback.PlaybackView;
import com.evvavio.library.playback.StartPlaybackThread;
import com.evvavio.library.setting.Permissions;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.Camera;
import com.evvavio.library.structure.VigilDvr;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Searches the POS transactions of a DVR (extras cloudIndex, dvrIndex, isVCM; cameraNO -1 for
 * all cameras; searchString, the text to find) and lists them in the columns, font size and
 * colour of the POS settings. A transaction opens the playback of its camera at its time.
 */
public class PosSearchActivity extends LibraryStopAppActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private LibraryApp _app;
	private VigilDvr _dvr;
	private int _cameraNO;
	private EditText _etSearch;
	private ListView _lvPos;
	private TextView _tvEmpty;
	private ArrayAdapter<Map<String, String>> _adapter;
	private final Handler _handler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pos_search);
		_app = Settings.getInstance().getLibApp(this);
		Bundle bundle = getIntent().getExtras();
		_dvr = Settings.getInstance().getDvrList(bundle.getInt("cloudIndex"), bundle.getBoolean("isVCM")).get(bundle.getInt("dvrIndex"));
		// When the extra is absent the default is -1, which asks for all cameras.
		_cameraNO = bundle.getInt("cameraNO", -1);

		((TextView) findViewById(R.id.tv_title)).setText(R.string.pos_title);
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_pos_search).setOnClickListener(this);
		_etSearch = findViewById(R.id.et_pos_search);
		_etSearch.setText(bundle.getString("searchString", ""));
		_tvEmpty = findViewById(R.id.tv_pos_empty);
		_lvPos = findViewById(R.id.lv_pos);
		_lvPos.setOnItemClickListener(this);
		// Resource id 0 is enough because getView builds every row itself through getRowView,
		// which also refills recycled rows.
		_adapter = new ArrayAdapter<Map<String, String>>(this, 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return getRowView(getItem(position), (LinearLayout) convertView);
			}
		};
		_lvPos.setAdapter(_adapter);
		// The header reuses getRowView with a null row, so its columns, widths and font match
		// every line; ll_pos_header is filled in place.
		if (Settings.getInstance().isShowColumnHeader())
			getRowView(null, (LinearLayout) findViewById(R.id.ll_pos_header));
		search();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_left)
			onBackPressed();
		else if (v.getId() == R.id.btn_pos_search)
			search();
	}

	/** Asks the DVR for the transactions holding the text, one record each. */
	private void search() {
		final String url;
		try {
			// The trimmed text is URL-encoded as UTF-8, so a space or & cannot break the query; "a
			// b&c" becomes "a+b%26c". If encoding throws, the search is skipped and no dialog
			// appears.
			url = _dvr.getIP() + ":" + _dvr.getPort() + "/pos?cmd=search&camera=" + _cameraNO
					+ "&text=" + URLEncoder.encode(_etSearch.getText().toString().trim(), "UTF-8");
		} catch (Exception e) {
			return;
		}
		final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.library_waitForLoginDvr), true);
		new Thread() {
			@Override
			public void run() {
				// Stays empty on any failure, so a failed request shows the empty text just as a
				// search with no hits does.
				final List<Map<String, String>> rows = new ArrayList<>();
				HttpRequest request = new HttpRequest(_dvr);
				Vector<Object> content = request.getInputStream(url);
				try {
					// The first element is the request status, and only 0 goes on to read records;
					// errors while reading are caught, so the post below still runs and dismisses
					// the dialog.
					if ((Integer) content.get(0) == 0) {
						List<HashMap<String, String>> records = HttpRequest.readRecords(content);
						// the last record is the result
						if (!records.isEmpty() && "ok".equals(records.get(records.size() - 1).get("result")))
							rows.addAll(records.subList(0, records.size() - 1));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The connection is closed whether or not the records were read.
				request.stopHttp();
				_handler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						// Clearing first means each search replaces the earlier results instead of
						// adding to them.
						_adapter.clear();
						_adapter.addAll(rows);
						_lvPos.setVisibility(rows.isEmpty() ? View.GONE : View.VISIBLE);
						_tvEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
					}
				});
			}
		}.start();
	}

	/**
	 * One line of the shown columns (those of Settings.getPosInfoKey with flag "1"), the header
	 * when row is null.
	 */
	private View getRowView(Map<String, String> row, LinearLayout view) {
		if (view == null)
			view = new LinearLayout(this);
		view.removeAllViews();
		String[] keys = Settings.getInstance().getPosInfoKey();
		String[] flags = Settings.getInstance().getPosShowOrHideFlagArray();
		String[] titles = getResources().getStringArray(R.array.pos_columns);
		for (int i = 0; i < keys.length; i++) {
			// A column is shown only when its flag contains "1"; keys with no flag are hidden.
			if (i >= flags.length || !flags[i].contains("1"))
				continue;
			TextView text = new TextView(this);
			// titles is indexed with the same i as keys, so pos_columns must follow the order of
			// getPosInfoKey. A key missing from a row leaves the cell empty.
			text.setText(row == null ? titles[i] : row.get(keys[i]));
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Settings.getInstance().getFontSize());
			// the setting is an RGB colour
			text.setTextColor(Color.BLACK | Settings.getInstance().getFontColor());
			text.setPadding(4, 4, 4, 4);
			// Width 0 with weight 1 gives every shown column an equal share of the row.
			view.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		return view;
	}

	/** Plays back the transaction's camera around its time. */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Map<String, String> row = _adapter.getItem(position);
		// A negative index means no camera of this DVR matches the transaction's camera value.
		int index = _app.indexOfCamera(_dvr, row.get("camera"));
		if (index < 0) {
			_app.ToastMessage(R.string.library_message_camera_number);
			return;
		}
		if (!Permissions.getInstance().checkPermission(Permissions.VIEW_PLAYBACK, _dvr)) {
			_app.ToastMessage(Permissions.getInstance().getNoPermissionMessageResID(Permissions.VIEW_PLAYBACK));
			return;
		}
		String time = row.get("server_time");
		// A time of "… 08:12:30" gives the period 08:12:25 to 08:13:00. A time that does not parse
		// gives null, and the tap is then ignored without a message.
		String[] period = PlaybackView.getPeriodAround(time);
		if (period == null)
			return;
		Camera camera = _dvr.getCameraList().get(index);
		Settings.getInstance().getPosInfoVector().clear();
		ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.library_waitForLoginDvr), true);
		// The transaction time is passed as the moment to open at, so playback starts on that
		// frame rather than at the period's start.
		new StartPlaybackThread(_app, this, camera, false, 0, period[0], period[1], time, false, null, 35,
				null, progressDialog, null).start();
	}
}
