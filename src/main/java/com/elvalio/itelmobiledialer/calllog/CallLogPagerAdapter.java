/*
 * Serves ViewPager pages from a caller-supplied fragment list, one page per entry in list order;
 * the list is kept by reference, not copied.
 */
package com.elvalio.itelmobiledialer.calllog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class CallLogPagerAdapter extends FragmentPagerAdapter {

	ArrayList<Fragment> fragments = null;

	public CallLogPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	// Page count
	@Override
	public int getCount() {
		return fragments.size();
	}

	// Fragment for the given page
	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}


}
