package com.elvalio.itelmobiledialer.calllog;

import android.content.Intent;
import android.view.View;

/**
 * Opens the detail screen for a row with request code 101; the detail screen answers with result
 * code 101, the code CallLogActivity checks, when it started a call or message.
 */
class DetailClickListener implements android.view.View.OnClickListener {
	final CallLogFragment.CallLogCursorAdapter adapter;
	final String number;
	final long date;
	
	DetailClickListener(CallLogFragment.CallLogCursorAdapter adapter, String number, long date) {
		this.adapter = adapter;
		this.number = number;
		this.date = date;

	}

	public void onClick(View v) {
		Intent intent = new Intent(adapter.fragment.getActivity(), LogDetailActivity.class);
		intent.putExtra("number", number);
		intent.putExtra("date", date);
		adapter.fragment.startActivityForResult(intent, 101);
	}

}
