/*
 * Replaces the history list's adapter with a new LogCursorAdapter over a fresh history cursor,
 * grouped by the "time" column; it is posted to the activity's handler.
 */
package com.elvalio.itelmobiledialer.topup;

class HistoryAdapterSetter implements Runnable {
	final TopUpLogReportActivity activity;

	HistoryAdapterSetter(TopUpLogReportActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		TopUpLogReportActivity.LogCursorAdapter adapter = activity.new LogCursorAdapter(activity.dbHelper.getHistoryCursor(), "time");
		activity.historyList.setAdapter(adapter);
	}

}
