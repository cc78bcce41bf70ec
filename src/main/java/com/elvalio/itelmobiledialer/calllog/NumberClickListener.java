/*
 * Click handler for a call log row body: it broadcasts the row's number on the dialer GUI action
 * with the shownumber extra, then returns to the root dialpad tab. Because of the cast, the
 * fragment must be hosted in CallLogActivity.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

class NumberClickListener implements android.view.View.OnClickListener {
	final CallLogFragment.CallLogCursorAdapter adapter;
	final String number;

	NumberClickListener(CallLogFragment.CallLogCursorAdapter adapter, String number) {
		this.adapter = adapter;
		this.number = number;

	}

	public void onClick(View v) {
		CallLogActivity activity = (CallLogActivity) adapter.fragment.getActivity();
		Intent numberIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		numberIntent.putExtra("shownumber", number);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(numberIntent);
		activity.returnToRoot();
	}

}
