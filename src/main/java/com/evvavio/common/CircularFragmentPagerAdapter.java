/*
 * Pager adapter whose pages are the live view containers themselves. Its own copy of the list,
 * replaced by initData, sets the page count and where each page sits.
 */
package com.evvavio.common;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.evvavio.library.live.LiveViewContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages over the grid's live view containers, one container per page. After initData and
 * notifyDataSetChanged every page is rebuilt.
 */
public class CircularFragmentPagerAdapter extends PagerAdapter {
	private final List<LiveViewContainer> _pages = new ArrayList<>();

	public CircularFragmentPagerAdapter(List<LiveViewContainer> pages) {
		initData(pages);
	}

	/**
	 * Copies the list, so changes to the caller's list show only after another initData.
	 */
	public void initData(List<LiveViewContainer> pages) {
		_pages.clear();
		_pages.addAll(pages);
	}

	@Override
	public int getCount() {
		return _pages.size();
	}

	@Override
	public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
		return view == object;
	}

	@NonNull
	@Override
	public Object instantiateItem(@NonNull ViewGroup container, int position) {
		LiveViewContainer page = _pages.get(position);
		// A View can have only one parent, so addView would throw for a page still attached
		// elsewhere; it is detached first.
		if (page.getParent() instanceof ViewGroup)
			((ViewGroup) page.getParent()).removeView(page);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(@NonNull Object object) {
		// A page no longer in the list gets POSITION_NONE, so the pager destroys it; a kept page
		// moves to its new index.
		int position = _pages.indexOf(object);
		return position < 0 ? POSITION_NONE : position;
	}
}
