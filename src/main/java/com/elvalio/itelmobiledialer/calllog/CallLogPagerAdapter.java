package com.elvalio.itelmobiledialer.calllog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.l;

import java.util.ArrayList;

/**
 * Serves a fixed list of fragments, one page each.
 */
public class CallLogPagerAdapter extends l {

	ArrayList<Fragment> fragments = null;

	public CallLogPagerAdapter(androidx.fragment.app.f fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	// Page count
	@Override
	public int d() {
		return fragments.size();
	}

	// Fragment for the given page
	@Override
	public Fragment p(int position) {
		return fragments.get(position);
	}


}
