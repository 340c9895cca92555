/*
 * Lists either the VCM groups or the cloud accounts held in the Settings singleton, one row each,
 * and routes a tapped row to the matching screen with its index. The mode flag read in onCreate
 * drives the title, the row count, the row texts, the DVR counts and the launch target. The
 * adapter keeps no data of its own: getCount and getView read Settings each time, and onResume
 * redraws the list.
 */
package com.evvavio.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvavio.common.DVRListActivity;
import com.evvavio.library.common.LibraryStopAppActivity;
import com.evvavio.library.setting.Settings;
import com.evvavio.vcm.VCMTreeActivity;
import com.evvavio.vigilclientview2.R;

/**
 * Notification settings: lists the VCM groups or the cloud accounts, chosen by the "isVCM" extra.
 * A VCM row opens its tree for push, a cloud row its DVR list in notification mode; the DVRs there
 * lead to their alarm settings.
 */
public class VCMCloudListActivity extends LibraryStopAppActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Stays false when the extra is absent, so the screen then lists cloud accounts.
	 */
	private boolean _isVCM = false;
	private MyAdapter _adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topbar_listview);
		_isVCM = getIntent().getBooleanExtra("isVCM", false);

		((TextView) findViewById(R.id.tv_title)).setText(_isVCM ? R.string.title_vcm : R.string.title_cloud);
		findViewById(R.id.btn_left).setOnClickListener(this);

		ListView listView = findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		_adapter = new MyAdapter();
		listView.setAdapter(_adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// DVR counts change when a list is refreshed or logged in elsewhere.
		_adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_left) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		if (_isVCM) {
			intent.setClass(this, VCMTreeActivity.class);
			intent.putExtra("isForPush", true);
			// The VCM index is the row position itself, with no offset.
			intent.putExtra("VCMIndex", position);
		} else {
			intent.setClass(this, DVRListActivity.class);
			intent.putExtra("ComeFrom", DVRListActivity.FOR_NOTIFICATION);
			// cloud indexes are 1-based; 0 is the local server list
			intent.putExtra("CloudIndex", position + 1);
		}
		startActivity(intent);
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The count is read live, so rows follow any change made to these lists on other
			// screens.
			return _isVCM ? Settings.getInstance().getVCMGroup().size() : Settings.getInstance().getVigilCloud().size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused instead of inflating a new one.
			View view = convertView != null ? convertView : LayoutInflater.from(VCMCloudListActivity.this)
					.inflate(R.layout.list_item_with_name_arrow, parent, false);
			String name = _isVCM ? Settings.getInstance().getVCMGroup().get(position).getName()
					: Settings.getInstance().getVigilCloud().get(position).getCloudName();
			// The same index rule as onItemClick: the VCM at position 0 counts DVR list 0, while
			// the cloud row at position 1 counts DVR list 2.
			int count = Settings.getInstance().getDvrList(_isVCM ? position : position + 1, _isVCM).size();
			((TextView) view.findViewById(R.id.tv)).setText(name + "(" + count + ")");
			((TextView) view.findViewById(R.id.tv_label)).setText(_isVCM ? ""
					: Settings.getInstance().getVigilCloud().get(position).getEmail());
			return view;
		}
	}
}
