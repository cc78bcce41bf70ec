/*
 * Hosts the call log as a one-page ViewPager inside a parent RootActivity, and sends the user back
 * to that parent's dialpad tab on Back or when a launched screen returns result code 101.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.inaani.R;

import java.util.ArrayList;

public class CallLogActivity extends FragmentActivity {
	private ViewPager pager;
	private FragmentPagerAdapter adapter;

	public void returnToRoot() {
		// getParent is cast to RootActivity, so this activity works only when embedded in one.
		RootActivity parent = (RootActivity) getParent();
		parent.selectDialpadTab();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// LogDetailActivity sets 101 after it starts a call or SMS, so the call log hands control
		// back to the dialpad.
		if (resultCode == 101) {
			returnToRoot();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.calllog_activity_layout);

		ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
		CallLogFragment callLogFragment = new CallLogFragment();
		fragmentList.add(callLogFragment);

		pager = (ViewPager) findViewById(R.id.viewPager);
		adapter = new CallLogPagerAdapter(getSupportFragmentManager(), fragmentList);
		pager.setAdapter(adapter);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnToRoot();
			return true;
		}
		// Other keys return false without calling super, so they are left unhandled here.
		return false;
	}
}
