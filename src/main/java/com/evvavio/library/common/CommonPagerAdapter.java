/*
 * Fragment pager adapter over the caller's list, which it keeps without copying.
 */
package com.evvavio.library.common;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages over a fixed list of fragments.
 */
public class CommonPagerAdapter extends FragmentPagerAdapter {
	private final List<Fragment> _fragments;

	public CommonPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		// Only the visible fragment is resumed; the others stay at most started.
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		_fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return _fragments.get(position);
	}

	@Override
	public int getCount() {
		return _fragments.size();
	}
}
