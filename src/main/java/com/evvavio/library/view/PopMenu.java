package com.evvavio.library.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvavio.library.R;
import com.evvavio.library.structure.PopItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A drop-down list of PopItem titles under an anchor view. A tap on a row goes to the listener
 * given at construction; the caller dismisses the menu.
 */
public class PopMenu extends PopupWindow {
    private final List<PopItem> _items = new ArrayList<>();
    private final BaseAdapter _adapter;

    public PopMenu(Activity activity, int width, List<PopItem> items, AdapterView.OnItemClickListener listener) {
        super(activity);
        final LayoutInflater inflater = LayoutInflater.from(activity);
        ListView listView = (ListView) inflater.inflate(R.layout.pop_menu, null);
        _items.addAll(items);
        _adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return _items.size();
            }

            @Override
            public Object getItem(int position) {
                return _items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) (convertView != null ? convertView : inflater.inflate(R.layout.pop_menu_item, parent, false));
                tv.setText(_items.get(position).getTitle());
                return tv;
            }
        };
        listView.setAdapter(_adapter);
        listView.setOnItemClickListener(listener);

        setContentView(listView);
        setWidth(width);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable with a background, so a tap outside or the back key closes the menu.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0));
    }

    /**
     * Shows the given items, width wide, below the anchor moved by the offsets.
     */
    public void showAsDropDown(View anchor, int width, int xOff, int yOff, List<PopItem> items) {
        _items.clear();
        _items.addAll(items);
        _adapter.notifyDataSetChanged();
        setWidth(width);
        showAsDropDown(anchor, xOff, yOff);
    }
}
