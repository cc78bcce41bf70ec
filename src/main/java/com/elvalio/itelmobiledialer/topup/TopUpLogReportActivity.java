/*
 * Lists the locally logged top-ups grouped under date headers and refreshes their statuses from
 * the server each time the screen resumes. onResume loads the request ids from ChatDatabase, posts
 * a CheckTopUpStatusTask and registers statusReceiver. On TOP_UP_CHECK_STATUS the receiver writes
 * each status from the session's statusList into the database. On either action it posts
 * HistoryAdapterSetter, which rebuilds the adapter from a fresh cursor.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.ContactNameResolver;
import com.elvalio.mobiledialer.inaani.R;

import java.text.DateFormat;
import java.util.Date;

import data.chat.local.db.ChatDatabase;

public class TopUpLogReportActivity extends Activity {
	ListView historyList;
	TopUpEngine topUpSession;
	ChatDatabase dbHelper;
	/**
	 * Loaded from the database on every onResume, before the status task is created.
	 */
	String requestIds[];
	Handler handler;

	/**
	 * Inherits the cursor, rowPositions and headerLabels from DateGroupedCursorAdapter; view type
	 * 0 is a log row and any other type is a date header.
	 */
	class LogCursorAdapter extends DateGroupedCursorAdapter {
		public LogCursorAdapter(Cursor cursor, String dateColumn) {
			super(cursor, dateColumn);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			int type = getItemViewType(position);
			LogViewHolder holder = null;

			// With an empty cursor the passed view is returned as it is, which may be null.
			if (cursor.getCount() <= 0) {
				return view;
			}

			if (type == 0) {

				if (view == null) {
					view = getLayoutInflater().inflate(R.layout.mtu_log_items, null);

					holder = new LogViewHolder();
					holder.viewType = type;
					holder.nameView = (TextView) view.findViewById(R.id.pcl_name);
					holder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
					holder.numberView = (TextView) view.findViewById(R.id.pcl_number);
					holder.timeView = (TextView) view.findViewById(R.id.pcl_time);
					holder.durationView = (TextView) view.findViewById(R.id.pcl_duration);

					view.setTag(holder);
				} else {

					holder = (LogViewHolder) view.getTag();
					// A recycled view that held the other type gets its holder fields looked up
					// again.
					if (holder.viewType != type) {
						holder.viewType = type;
						holder.nameView = (TextView) view.findViewById(R.id.pcl_name);
						holder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
						holder.numberView = (TextView) view.findViewById(R.id.pcl_number);
						holder.timeView = (TextView) view.findViewById(R.id.pcl_time);
						holder.durationView = (TextView) view.findViewById(R.id.pcl_duration);
					}
				}
				// Converts the list position to a cursor row by subtracting the value rowPositions
				// holds for that position.
				cursor.moveToPosition(position - rowPositions.get(position));
				String remoteNumber = cursor.getString(cursor.getColumnIndex("number"));
				String amount = cursor.getString(cursor.getColumnIndex("amount"));
				int status = cursor.getInt(cursor.getColumnIndex("status"));
				long timestamp = cursor.getLong(cursor.getColumnIndex("time"));
				long rowId = cursor.getLong(cursor.getColumnIndex("_id"));

				String remoteName = ContactNameResolver.resolveName(TopUpLogReportActivity.this, remoteNumber);
				// With a contact name, the name is shown above the number. Otherwise the number
				// takes the name slot and "Unknown" the number slot.
				if (remoteName != null && !remoteName.equals("")) {
					holder.nameView.setText(remoteName);
					holder.numberView.setText(remoteNumber);
				} else {
					holder.nameView.setText(remoteNumber);
					holder.numberView.setText("Unknown");
				}
				holder.timeView.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(timestamp)));

				// Status 1 shows the success icon, 0 the failure icon, and any other value the
				// pending icon.
				if (status == 1) {
					holder.typeIcon.setBackgroundResource(R.drawable.ic_mtu_success);
				} else if (status == 0) {
					holder.typeIcon.setBackgroundResource(R.drawable.ic_mtu_failure);
				} else {
					holder.typeIcon.setBackgroundResource(R.drawable.ic_mtu_pending);
				}
				holder.durationView.setText("Amount: " + amount);
			} else {

				if (view == null) {
					view = getLayoutInflater().inflate(R.layout.mtu_log_header, null);

					holder = new LogViewHolder();
					holder.viewType = type;
					holder.timeView = (TextView) view.findViewById(R.id.pcl_header);
					view.setTag(holder);
				} else {

					holder = (LogViewHolder) view.getTag();
					if (holder.viewType != type) {
						holder.viewType = type;
						holder.timeView = (TextView) view.findViewById(R.id.pcl_header);
					}
				}
				holder.timeView.setText(headerLabels.get(position));
			}
			return view;
		}
	}

	static class LogViewHolder {
		int viewType;
		TextView nameView;
		ImageView typeIcon;
		TextView numberView;
		TextView durationView;
		TextView timeView;
	}

	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS")) {
				// statusList entries carry string status and id, parsed here and written to the
				// row with that request id.
				for (int i = 0; i < topUpSession.statusList.size(); i++) {
					int status = Integer.parseInt(topUpSession.statusList.get(i).status);
					int requestId = Integer.parseInt(topUpSession.statusList.get(i).topUpId);
					dbHelper.updateStatus(status, requestId);
				}
				refreshList(TopUpLogReportActivity.this);
				TopUpEngine.progressDialog.dismiss();
			} else if (action.equals("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED")) {
				// On login failure no statuses are updated; the list is rebuilt from the local log
				// alone.
				refreshList(TopUpLogReportActivity.this);
			}
		}
	};

	/**
	 * Posting to the handler runs the adapter swap on the main thread.
	 */
	static void refreshList(TopUpLogReportActivity activity) {
		activity.handler.post(new HistoryAdapterSetter(activity));
	}

	@Override
	public void onBackPressed() {
		// Closes the shared progress dialog before leaving the screen.
		TopUpEngine.progressDialog.dismiss();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mtu_log);
		topUpSession = TopUpEngine.getInstance(this);
		dbHelper = ChatDatabase.getInstance(this);
		handler = new Handler();
		historyList = (ListView) findViewById(R.id.topup_history);
	}

	@Override
	protected void onPause() {
		// Paired with the registration in onResume, so replies arriving while paused are not
		// handled here.
		unregisterReceiver(statusReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		requestIds = dbHelper.getHistoryNumbers();
		CheckTopUpStatusTask checkTopUpStatusTask = new CheckTopUpStatusTask(this);
		// started after the receiver for its reply is registered below
		handler.post(() -> checkTopUpStatusTask.execute(new String[] { "" }));
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS");
		intentFilter.addAction("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(statusReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(statusReceiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
		super.onResume();
	}

}
