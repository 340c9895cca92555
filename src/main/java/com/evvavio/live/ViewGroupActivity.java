/*
 * Lists the groups held by Settings, each row showing a name, a layout and camera-count label, and
 * a delete button. Saving checks the typed name, copies the current layout and camera map into a
 * new group, adds it to Settings and then to the database, and refreshes the list. Choosing a
 * group copies its layout and cameras into the current ones in Settings and finishes with
 * RESULT_OK, leaving the caller to act on it.
 */
package com.evvavio.live;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvavio.common.DatabaseHelper;
import com.evvavio.common.DialogConfirm;
import com.evvavio.library.common.LibraryStopAppActivity;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.Camera;
import com.evvavio.library.structure.ViewGroups;
import com.evvavio.vigilclientview2.R;
import com.evvavio.vigilclientview2.VigilClientApp;

import java.util.HashMap;
import java.util.List;

/**
 * The saved view groups: a tap shows a group (its layout and cameras become the current ones and
 * the main screen is told "isShowViewGroup"), the add button saves the current view under a new
 * name, the delete button of a row deletes that group.
 */
public class ViewGroupActivity extends LibraryStopAppActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private VigilClientApp _app;
	private List<ViewGroups> _viewGroups;
	private MyAdapter _adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_app = (VigilClientApp) getApplicationContext();
		setContentView(R.layout.activity_topbar_listview);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.live_viewGroups);
		findViewById(R.id.btn_left).setOnClickListener(this);
		FrameLayout btnAdd = findViewById(R.id.btn_right1);
		btnAdd.setVisibility(View.VISIBLE);
		btnAdd.setOnClickListener(this);
		// The list is held as returned, not copied; the adapter, the duplicate-name check and
		// onItemClick all read it.
		_viewGroups = Settings.getInstance().getViewGroups();
		ListView listView = findViewById(R.id.listView);
		_adapter = new MyAdapter();
		listView.setAdapter(_adapter);
		listView.setOnItemClickListener(this);
		if (_viewGroups.isEmpty())
			_app.getLibraryApp().ToastMessage(R.string.live_noViewGroup);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right1:
			showSaveDialog();
			break;
		}
	}

	private void showSaveDialog() {
		final EditText name = new EditText(this);
		name.setSingleLine(true);
		name.setHint(R.string.live_viewGroupName);
		new AlertDialog.Builder(this).setTitle(R.string.live_saveViewGroup).setView(name)
				.setPositiveButton(R.string.library_btnOK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Surrounding spaces are trimmed, so " Lobby " is both saved and compared
						// as "Lobby".
						saveCurrentView(name.getText().toString().trim());
					}
				}).setNegativeButton(R.string.library_btnNo, null).show();
	}

	/** The current layout and cameras as a new group, in the settings and the database. */
	private void saveCurrentView(String name) {
		// A name of only spaces is empty after trimming, so it is refused here.
		if (name.isEmpty()) {
			_app.getLibraryApp().ToastMessage(R.string.live_viewGroupNameEmpty);
			return;
		}
		for (ViewGroups group : _viewGroups) {
			// Names are compared exactly, so "Lobby" and "lobby" can both exist.
			if (name.equals(group.getName())) {
				_app.getLibraryApp().ToastMessage(R.string.live_viewGroupExists);
				return;
			}
		}
		ViewGroups group = new ViewGroups();
		group.setName(name);
		group.setLayoutString(Settings.getInstance().getCurrentLayout());
		// The map is copied so that later changes to the live cameras do not alter the saved
		// group; the Camera objects themselves are shared, not copied.
		group.setLiveViewNetInfoMap(new HashMap<Integer, Camera>(Settings.getInstance().getLiveViewNetInfoMap()));
		Settings.getInstance().addViewGroup(group);
		// The group is added to Settings before this call, which is given nothing about the group.
		new DatabaseHelper(_app).addViewGroup();
		_adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ViewGroups group = _viewGroups.get(position);
		Settings.getInstance().setCurrentLayout(group.getLayoutString());
		HashMap<Integer, Camera> map = Settings.getInstance().getLiveViewNetInfoMap();
		// The current map is refilled in place rather than replaced, so anything holding that map
		// sees the group's cameras. The group's own map is only read, so later live-view edits
		// leave it intact.
		map.clear();
		map.putAll(group.getLiveViewNetInfoMap());
		Intent intent = new Intent();
		intent.putExtra("isShowViewGroup", true);
		setResult(RESULT_OK, intent);
		finish();
	}

	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return _viewGroups.size();
		}

		@Override
		public Object getItem(int position) {
			return _viewGroups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.list_item_with_name_arrow, parent, false);
			ViewGroups group = _viewGroups.get(position);
			((TextView) convertView.findViewById(R.id.tv)).setText(group.getName());
			((TextView) convertView.findViewById(R.id.tv_label)).setText(getString(R.string.live_cameras,
					group.getLayoutString().replace(',', 'x'), group.getLiveViewNetInfoMap().size()));
			// INVISIBLE rather than GONE keeps the arrow's space in the row.
			convertView.findViewById(R.id.img_arrow).setVisibility(View.INVISIBLE);
			View delete = convertView.findViewById(R.id.btn);
			delete.setVisibility(View.VISIBLE);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// position is captured when the row is bound; notifyDataSetChanged in the
					// callback rebinds every row, so the remaining rows get their new positions.
					new DialogConfirm(ViewGroupActivity.this, DialogConfirm.TASK_DELETE_VIEW, position, new DialogConfirm.OnCallbackListener() {
						@Override
						public void onCallBack() {
							notifyDataSetChanged();
						}
					}, R.string.live_deleteViewGroup).showDialog();
				}
			});
			return convertView;
		}
	}
}
