/*
 * Shows a dialog that lists DVRs, each with a checkbox, plus an "all" checkbox, and on OK reports
 * the choice to a listener as a string. setListData must run before showDialog: it stores the list
 * and copies each item's selected flag into _selectedStatusList. showDialog writes that copy back
 * onto the items, so toggles from an earlier showing that were never confirmed are dropped. The
 * "all" box and the row adapter keep each other in step. Toggling "all" sets every item, while a
 * row change recomputes "all" with its listener detached so that the rows are not overwritten.
 */
package com.evvavio.push;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvavio.library.common.DialogView;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.vigilclientview2.R;

import java.util.List;

class DialogDvrFilter extends DialogView implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	private Context _context = null;
	private List<VigilDvr> _data = null;
	private OnFilterDvrListener _onFilterDvrListener = null;
	private MyAdapter _adapter = null;
	private CheckBox _cbAll = null;

	/**
	 * Passed to the listener in place of a serial list when the "all" box is checked on OK.
	 */
	static final String SELECTED_ALL = "SelectedAll";
	
	/**
	 * Reused across OK clicks and emptied at the start of each one.
	 */
	private StringBuffer _sb = null;
	/**
	 * Indexed in parallel with _data; holds the selection as of setListData or the last OK that
	 * produced a non-empty string.
	 */
	private boolean[] _selectedStatusList = null;
	
	DialogDvrFilter(Context context, OnFilterDvrListener onFilterDvrListener) {
		super(context, R.layout.dialog_dvr_filter);

		_context = context;
		_onFilterDvrListener = onFilterDvrListener;
		_sb = new StringBuffer();
	}
	
	void setListData(List<VigilDvr> data) {
		_data = data;
		// A fresh array per list keeps the snapshot the same length as _data.
		_selectedStatusList = new boolean[_data.size()];
		saveSelectedStatus();
	}

	@Override
	public void showDialog() {
		super.showBegin(false);
		
		dialog.setCanceledOnTouchOutside(true);
		
		Button btnOK = dialog.findViewById(R.id.btn_ok);
		btnOK.setOnClickListener(this);
		
		_cbAll = dialog.findViewById(R.id.cb_all);
		// Restoring first makes the "all" box reflect the saved state. The listener is attached
		// only after setChecked, so this initial check does not push its value onto every row.
		initSelectedStatus();
		_cbAll.setChecked(isAllSelected());
		_cbAll.setOnCheckedChangeListener(this);
		
		View allView = dialog.findViewById(R.id.rl_all);
		allView.setOnClickListener(this);
		
		ListView listView = dialog.findViewById(R.id.listView);
		_adapter = new MyAdapter(_context);
		listView.setAdapter(_adapter);
		
		super.showEnd();
	}
	
	/**
	 * Clears only the items' flags; the snapshot is untouched, so the next showDialog restores the
	 * confirmed selection.
	 */
	void clearSelected() {
		for (VigilDvr dvr:_data) {
			dvr.setIsSelected(false);
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Writes the new "all" state onto every DVR, then repaints the rows.
		if (buttonView.getId() == R.id.cb_all) {
			for (VigilDvr dvr:_data) {
				dvr.setIsSelected(isChecked);
			}
			_adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_ok) {
			// Example: with A, B, C where A and C are selected, the result is "&dvrSerialNos=A|C".
			// The first selected serial gets the prefix and each later one a "|" separator. With
			// nothing selected the string stays empty, the snapshot is kept, and the listener
			// still gets "".
			_sb.setLength(0);
			if (_cbAll.isChecked()) {
				_sb.append(SELECTED_ALL);
			} else {
				for (int i = 0; i < _data.size(); i++) {
					if (_data.get(i).isSelected()) {
						if (_sb.toString().isEmpty()) {
							_sb.append("&dvrSerialNos=");
							_sb.append(_data.get(i).getSerial());
						} else {
							_sb.append("|");
							_sb.append(_data.get(i).getSerial());
						}
					}
				}
			}
			
			if (!(_sb.toString().isEmpty())) {
				saveSelectedStatus();
			}
			
			if (_onFilterDvrListener != null) {
				_onFilterDvrListener.onFilter(_sb.toString());
			}
		} else if (id == R.id.rl_all) {
			// Tapping the "all" row flips the checkbox, which then fires onCheckedChanged.
			_cbAll.setChecked(!_cbAll.isChecked());
		}
	}

	private void saveSelectedStatus() {
		for (int i = 0; i < _data.size(); i++) {
			_selectedStatusList[i] = _data.get(i).isSelected();
		}
	}

	private void initSelectedStatus() {
		for (int i = 0; i < _selectedStatusList.length; i++) {
			_data.get(i).setIsSelected(_selectedStatusList[i]);
		}
	}

	/**
	 * Returns true for an empty list.
	 */
	private boolean isAllSelected() {
		for (VigilDvr dvr : _data) {
			if (!dvr.isSelected())
				return false;
		}
		return true;
	}
	
	void closeDialog() {
		super.closeDialog(false);
	}
	
	boolean isShowing() {
		return dialog.isShowing();
	}
	
	/**
	 * Rows read straight from _data, so flag changes show only after notifyDataSetChanged.
	 */
	private class MyAdapter extends BaseAdapter {
		private Context context = null;
		
		MyAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return _data.size();
		}

		@Override
		public Object getItem(int position) {
			return _data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		private class ViewHolder {
			TextView tv;
			CheckBox cb;
			View item;
			ImageView line;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View v;
			
			if (convertView == null) {
				holder = new ViewHolder();
				
				LayoutInflater inflater = LayoutInflater.from(context);
		        v = inflater.inflate(R.layout.list_item_dvr_filter, parent, false);

		        holder.tv = v.findViewById(R.id.tv);
		        holder.cb = v.findViewById(R.id.cb);
		        
		        v.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				v = convertView;
			}

	        holder.tv.setText(_data.get(position).getDvrName());
	        // Detaching first stops a recycled view's old listener, bound to its previous
	        // position, from writing this row's value into that other item.
	        holder.cb.setOnCheckedChangeListener(null);
	        holder.cb.setChecked(_data.get(position).isSelected());
	        holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        	@Override
	        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        		_data.get(position).setIsSelected(isChecked);
	        		notifyDataSetChanged();
					// Detached while it is set so that syncing the "all" box does not trigger the
					// every-item update in onCheckedChanged.
					_cbAll.setOnCheckedChangeListener(null);
					_cbAll.setChecked(isAllSelected());
					_cbAll.setOnCheckedChangeListener(DialogDvrFilter.this);
				}
			});
	        
	        holder.item = v.findViewById(R.id.item);
	        holder.item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping anywhere on the row toggles the item the same way as its checkbox.
					_data.get(position).setIsSelected(!(_data.get(position).isSelected()));
					MyAdapter.this.notifyDataSetChanged();
					
					_cbAll.setOnCheckedChangeListener(null);
					_cbAll.setChecked(isAllSelected());
					_cbAll.setOnCheckedChangeListener(DialogDvrFilter.this);
				}
			});
	        
	        holder.line = v.findViewById(R.id.item_line);
	        // The divider is hidden only under the last row.
	        if (position == _data.size() - 1)
	        	holder.line.setVisibility(View.GONE);
	        else
	        	holder.line.setVisibility(View.VISIBLE);
	        
			return v;
		}
	}
	
	/**
	 * Receives SELECTED_ALL, a "&dvrSerialNos=" list, or an empty string.
	 */
	interface OnFilterDvrListener {
		void onFilter(String selectedStr);
	}
}
