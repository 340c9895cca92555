/*
 * Shows either VCM groups or cloud accounts from Settings, chosen by the "isVCM" intent extra,
 * with a top bar that switches between a normal mode (add and delete buttons) and a delete mode (a
 * done button). refresh rebuilds the list and the top bar on create and on every resume, so
 * changes made on the add, edit or delete screens appear on return. _isDeleteMode is shared by the
 * top bar and the adapter, and each change to it is followed by notifyDataSetChanged so rows show
 * or hide their delete buttons. Tapping a row opens the VCM edit screen with that row's fields, or
 * the DVR list of that cloud.
 */
package com.evvavio.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvavio.cloud.AddCloudWithAccountActivity;
import com.evvavio.library.common.LibraryStopAppActivity;
import com.evvavio.library.common.Utils;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.VCMGroup;
import com.evvavio.library.structure.VigilCloud;
import com.evvavio.vcm.AddEditVCMActivity;
import com.evvavio.vigilclientview2.R;
import com.evvavio.vigilclientview2.VigilClientApp;

import java.util.List;

public class ConfigVCMCloudActivity extends LibraryStopAppActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private TextView btnDone;
	private FrameLayout btnRight1, btnRight2;
	private MyAdapter _adapter;
	/**
	 * Read by getView to decide whether each row shows its delete button; set by btn_right2 and
	 * cleared by btn_done or by showTopButton when the list is empty.
	 */
	private boolean _isDeleteMode = false;
	private VigilClientApp _app;
	/**
	 * Fixed for the life of the activity; only the matching list below is loaded, so the other
	 * stays null.
	 */
	private boolean _isVCM = false;
	private List<VigilCloud> _cloudList;
	private List<VCMGroup> _vcmList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topbar_listview);
		_app = (VigilClientApp) getApplicationContext();

		// A missing extra means cloud mode.
		_isVCM = this.getIntent().getBooleanExtra("isVCM", false);

		// _isVCM must be set before this, because initView and initTopBar both branch on it.
		refresh();
	}

	private void initTopBar() {
		// title
		TextView tv_title = this.findViewById(R.id.tv_title);
		if (_isVCM) {
			tv_title.setText(getString(R.string.title_vcm));
		} else {
			tv_title.setText(getString(R.string.title_cloud));
		}

		// button left

		FrameLayout btnLeft = this.findViewById(R.id.btn_left);
		btnLeft.setOnClickListener(this);

		btnRight1 = this.findViewById(R.id.btn_right1);
		btnRight2 = this.findViewById(R.id.btn_right2);
		btnDone = this.findViewById(R.id.btn_done);

		btnRight1.setOnClickListener(this);
		btnRight2.setOnClickListener(this);
		btnDone.setOnClickListener(this);

		// Must run after the three buttons are looked up above, since it sets their visibility.
		showTopButton();
	}

	public void initView() {
		final ListView listView = this.findViewById(R.id.listView);
		listView.setOnItemClickListener(this);

		if (_isVCM) {
			// Lists are fetched again and a new adapter is set on each refresh, so counts follow
			// the current Settings.
			_vcmList = Settings.getInstance().getVCMGroup();
		} else {
			_cloudList = Settings.getInstance().getVigilCloud();
		}

		_adapter = new MyAdapter();
		listView.setAdapter(_adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_done:
			_isDeleteMode = false;

			btnRight1.setVisibility(View.VISIBLE);
			btnRight2.setVisibility(View.VISIBLE);
			btnDone.setVisibility(View.INVISIBLE);
			// Redraws rows so their delete buttons are hidden again.
			_adapter.notifyDataSetChanged();
			break;
		case R.id.btn_left:
			this.finish();
			break;
		case R.id.btn_right1:

			Intent i = new Intent();
			i.setClass(this, _isVCM ? AddEditVCMActivity.class : AddCloudWithAccountActivity.class);
			startActivity(i);
			break;
		case R.id.btn_right2:
			_isDeleteMode = true;
			btnRight1.setVisibility(View.INVISIBLE);
			btnRight2.setVisibility(View.INVISIBLE);
			btnDone.setVisibility(View.VISIBLE);
			_adapter.notifyDataSetChanged();
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (_isVCM) {
			Intent i = new Intent();
			i.setClass(this, AddEditVCMActivity.class);
			i.putExtra("position", position);
			i.putExtra("isEdit", true);
			i.putExtra("VCMName", _vcmList.get(position).getName());
			i.putExtra("VCMIp", _vcmList.get(position).getIP());
			// The port is passed as a String built by concatenation.
			i.putExtra("VCMPort", "" + _vcmList.get(position).getPort());
			i.putExtra("VCMUsername", _vcmList.get(position).getUserName());
			i.putExtra("VCMPassword", _vcmList.get(position).getPassword());
			i.putExtra("UseVCMLogin", _vcmList.get(position).isUseVCMLogin());
			i.putExtra("VCMGroup", _vcmList.get(position).getVcmGroup());

			startActivity(i);
		} else {
			Intent i = new Intent();
			i.setClass(this, DVRListActivity.class);
			i.putExtra("ComeFrom", 1);
			// Cloud rows use 1-based indexes, so the first row (position 0) is sent as CloudIndex
			// 1.
			i.putExtra("CloudIndex", position + 1);
			startActivity(i);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the list after returning from the add, edit, DVR-list or delete flows.
		refresh();
	}

	public void refresh() {
		initView();
		initTopBar();
	}

	private void showTopButton() {
		boolean isEmpty;
		// Emptiness is read from Settings rather than from the cached lists.
		isEmpty = _isVCM ? Settings.getInstance().getVCMGroup().isEmpty() : Settings.getInstance().getVigilCloud()
				.isEmpty();

		if (_isDeleteMode) {
			btnRight1.setVisibility(View.INVISIBLE);
			btnRight2.setVisibility(View.INVISIBLE);
			btnDone.setVisibility(View.VISIBLE);

			// If the last item was deleted, delete mode ends and the recursive call takes the else
			// branch once, which hides btnRight2 because there is nothing left to delete.
			if (isEmpty) {
				_isDeleteMode = false;
				showTopButton();
			}
		} else {
			btnRight1.setVisibility(View.VISIBLE);
			if (isEmpty) {
				btnRight2.setVisibility(View.GONE);
			} else {
				btnRight2.setVisibility(View.VISIBLE);
			}
			btnDone.setVisibility(View.INVISIBLE);
		}
	}

	private class MyAdapter extends BaseAdapter {

		/**
		 * Reused for each row's text and cleared before every use.
		 */
		private final StringBuffer sb = new StringBuffer();

		public MyAdapter() {

		}

		@Override
		public int getCount() {
			if (_isVCM) {
				return _vcmList.size();
			} else {
				return _cloudList.size();
			}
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(ConfigVCMCloudActivity.this).inflate(R.layout.list_item_with_name_arrow,
						parent, false);
				holder.tv = view.findViewById(R.id.tv);
				holder.tvLabel = view.findViewById(R.id.tv_label);
				holder.btn = view.findViewById(R.id.btn);
				holder.img_arrow = view.findViewById(R.id.img_arrow);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				view = convertView;
			}

			// Rows are recycled, so the arrow is reset here in case the view was last drawn in
			// delete mode.
			holder.img_arrow.setVisibility(View.VISIBLE);
			if (_isDeleteMode) {
				holder.btn.setVisibility(View.VISIBLE);
				holder.img_arrow.setVisibility(View.INVISIBLE);
				holder.btn.setOnClickListener(null);
				holder.btn.setOnClickListener(new View.OnClickListener() {
					// for delete item
					@Override
					public void onClick(View v) {
						// Drops rapid repeated taps so the dialog is not opened twice.
						if (Utils.isFastDoubleClick()) {
							return;
						}

						// Deletion is refused with a toast while any DVR refresh is still counted
						// as running.
						if (_app.getLibraryApp()._refreshingDvrCount > 0) {
							_app.getLibraryApp().ToastMessage(com.evvavio.library.R.string.messagerefreshing);
							return;
						}

						// action 2 deletes a VCM, action 1 a cloud; cloud indexes are 1-based
						new DialogConfirm(ConfigVCMCloudActivity.this, _isVCM ? DialogConfirm.TASK_DELETE_VCM : DialogConfirm.TASK_DELETE_CLOUD,
								_isVCM ? position : position + 1,
								_isVCM ? R.string.messageDeleteVCM : R.string.messageDeleteCloud).showDialog();
					}
				});
			} else {
				holder.btn.setVisibility(View.INVISIBLE);
			}

			sb.setLength(0);
			if (_isVCM) {
				sb.append(_vcmList.get(position).getName());
			} else {
				sb.append(_cloudList.get(position).getCloudName());
			}

			sb.append("(");
			// Shows the DVR count in brackets, for example a VCM named "A" with 3 DVRs gives
			// "A(3)"; cloud rows query index position + 1.
			sb.append(Settings.getInstance().getDvrList(_isVCM ? position : position + 1, _isVCM).size());
			sb.append(")");
			holder.tv.setText(sb.toString());
			// Only cloud rows set the email label; in VCM mode tvLabel keeps whatever text the
			// layout or a recycled row left in it.
			if (!_isVCM) {
				holder.tvLabel.setText(_cloudList.get(position).getEmail());

			}

			return view;
		}

		private class ViewHolder {
			public TextView tv;
			public ImageButton btn;
			public ImageView img_arrow;
			public TextView tvLabel;
		}
	}

}
