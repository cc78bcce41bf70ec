/*
 * Lists the stored SMS log from ChatDatabase and lets the user forward or reply to an entry. The
 * cursor adapter binds each row's number, content and formatted time into an SmsLogView. Tapping a
 * row saves its shown number and text and opens a dialog. Forward returns the text under "compose"
 * and Reply returns the number under "to1", both on the launching intent with RESULT_OK; these are
 * the keys SmsActivity reads.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.customview.SmsLogView;
import com.elvalio.itelmobiledialer.util.AppForeground;
import com.elvalio.itelmobiledialer.util.DurationFormatter;
import com.elvalio.mobiledialer.inaani.R;
import data.chat.local.db.ChatDatabase;

public class SmsLogActivity extends ListActivity {

	private static class SmsLogAdapter extends CursorAdapter {

		private int numberIndex;
		private int contentIndex;
		private int timeIndex;

		public SmsLogAdapter(final Context context, final Cursor cursor) {

			super(context, cursor);
			// Column positions are resolved once here so bindView needs no lookup per row; a
			// missing column gives -1.
			numberIndex = cursor.getColumnIndex("number");
			contentIndex = cursor.getColumnIndex("content");
			timeIndex = cursor.getColumnIndex("time");

		}

		@Override
		public void bindView(final View view, final Context context, final Cursor cursor) {

			SmsLogView logView = (SmsLogView) view;
			logView.numberText.setText(cursor.getString(numberIndex));
			logView.contentText.setText(cursor.getString(contentIndex));
			logView.dateText.setText(DurationFormatter.formatTime(cursor.getLong(timeIndex)));
		}

		@Override
		public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {

			LayoutInflater inflater = LayoutInflater.from(context);

			// The sms_log layout's root must be an SmsLogView, because bindView and
			// onListItemClick cast to it.
			return inflater.inflate(R.layout.sms_log, parent, false);
		}

	}

	private String number;
	private String content;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ChatDatabase db = ChatDatabase.getInstance(this);

		Cursor cursor = db.getSmsLog();

		SmsLogAdapter adapter = new SmsLogAdapter(this, cursor);
		setListAdapter(adapter);

		setContentView(R.layout.sms_log_list);

		// Hands the cursor to the activity, which deactivates, requeries and closes it along with
		// the activity's stop, restart and destroy.
		startManagingCursor(cursor);

	}

	@Override
	protected Dialog onCreateDialog(final int id) {

		// Shows the fields saved by the last tap; the "\r\n" after the number adds a line break to
		// the title.
		return new AlertDialog.Builder(this).setTitle(number + "\r\n").setIcon(R.drawable.icon).setMessage(content).setPositiveButton("Forward", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {

				Intent in = getIntent();
				in.putExtra("compose", content);
				setResult(RESULT_OK, in);
				finish();
			}
		}).setNeutralButton("Reply", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {

				Intent in = getIntent();
				in.putExtra("to1", number);
				setResult(RESULT_OK, in);
				finish();
			}
		}).setNegativeButton("Done", null).create();
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {

		super.onListItemClick(l, v, position, id);

		SmsLogView logView = (SmsLogView) v;

		// Values come from the row's views, so they match what is shown.
		number = logView.numberText.getText().toString();
		String date = logView.dateText.getText().toString();
		content = logView.contentText.getText().toString();

		// Discards the cached dialog 0 so the new number and content appear.
		removeDialog(0);
		showDialog(0);

	}

	@Override
	protected void onPause() {

		super.onPause();
		AppForeground.paused = true;
	}

	@Override
	protected void onResume() {

		super.onResume();
	}
}
