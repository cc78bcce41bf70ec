/*
 * Lists call log rows from the chat database, loading them off the UI thread through a loader and
 * binding each row with a call-type icon, a formatted duration, a contact name and two click
 * targets. onActivityCreated creates the handler and adapter, then posts the loader start.
 * onResume restarts the loader, so each return to the screen reloads the rows. Finished cursors
 * reach the adapter through swapCursor, and bindView posts one name lookup per row to the handler.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.customview.AbstractCursorLoader;
import com.elvalio.itelmobiledialer.util.DurationFormatter;
import com.elvalio.mobiledialer.inaani.R;

import data.chat.local.db.ChatDatabase;

public class CallLogFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	static class CallLogViewHolder {
		TextView name;
		ImageView icon;
		TextView duration;
		LinearLayout body;
		ImageButton nextButton;
	}

	public static class CallLogCursorLoader extends AbstractCursorLoader {
		public CallLogCursorLoader(Context context) {
			super(context);
		}

		// Loads the call log cursor in the background
		@Override
		public Object loadInBackground() {
			Cursor cursor;
			try {
				cursor = ChatDatabase.getInstance(getContext()).getCallLogs();
			} catch (SQLException e) {
				// A SQLException becomes a null cursor, which reaches onLoadFinished and leaves
				// the list empty.
				e.printStackTrace();
				cursor = null;
			}
			if (cursor != null) {
				// Forces the query to run while still on the loader thread
				cursor.getCount();
			}

			return cursor;
		}
	}

	CallLogCursorAdapter adapter;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// bindView posts name lookups to this handler, so it must exist before any row binds;
		// created on the UI thread, it runs posted work there.
		handler = new Handler();
		adapter = new CallLogCursorAdapter(null);
		
		setListAdapter(adapter);
		
		// Posting defers initLoader until after onActivityCreated has returned.
		handler.post(new LoaderInitializer(this));
		
		ListView listView = getListView();
		registerForContextMenu(listView);
		listView.setFastScrollEnabled(true);
	}
	
	/**
	 * The Cursor argument is ignored; the cursor always arrives later through swapCursor.
	 */
	class CallLogCursorAdapter extends CursorAdapter {
		// Owning fragment, used by the row listeners
		final CallLogFragment fragment = CallLogFragment.this;

		public CallLogCursorAdapter(Cursor c) {
			// autoRequery is false, so new data arrives only through loader results, such as the
			// restart in onResume.
			super(CallLogFragment.this.getActivity(), null, false);
		}

		// Binds a call log row
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			if (cursor == null) {
				return;
			}
			// The tag is set in newView, so every row passed here must have been created by that
			// method.
			CallLogViewHolder callLogViewholder = (CallLogViewHolder) view.getTag();
			String number = cursor.getString(cursor.getColumnIndex("number"));
			String duration = cursor.getString(cursor.getColumnIndex("duration"));
			int durationInSec = cursor.getInt(cursor.getColumnIndex("mininsec"));
			int type = cursor.getInt(cursor.getColumnIndex("type"));
			long date = cursor.getLong(cursor.getColumnIndex("time"));

			// Types 1, 2 and 3 map to incoming, outgoing and missed icons; any other type leaves
			// the icon a recycled row already had.
			if (type == 1) {
				callLogViewholder.icon.setBackgroundResource(android.R.drawable.sym_call_incoming);
			} else if (type == 2) {
				callLogViewholder.icon.setBackgroundResource(android.R.drawable.sym_call_outgoing);
			} else if (type == 3) {
				callLogViewholder.icon.setBackgroundResource(android.R.drawable.sym_call_missed);
			}
			
			// The name is set on a later handler turn, so a recycled row can show its previous
			// name until the posted update runs.
			handler.post(new ContactNameUpdater(this, number, callLogViewholder));
			
			// The duration column is parsed as a long; a null or non-numeric value throws
			// NumberFormatException.
			callLogViewholder.duration.setText(DurationFormatter.formatDuration(Long.parseLong(duration), durationInSec).toString());

			// Listeners are replaced on every bind so that recycled rows act on their current
			// number and date.
			callLogViewholder.body.setOnClickListener(new NumberClickListener(this, number));
			callLogViewholder.nextButton.setOnClickListener(new DetailClickListener(this, number, date));
		}

		// Creates a call log row view
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflating without a parent means layout params on the row's XML root are not
			// applied.
			View view = getLayoutInflater().inflate(R.layout.phone_calllog_items, null);
			
			CallLogViewHolder callLogViewholder = new CallLogViewHolder();
			callLogViewholder.name = (TextView) view.findViewById(R.id.pcl_name);
			callLogViewholder.icon = (ImageView) view.findViewById(R.id.pcl_type);
			callLogViewholder.duration = (TextView) view.findViewById(R.id.pcl_duration);
			callLogViewholder.body = (LinearLayout) view.findViewById(R.id.pcl_body);
			callLogViewholder.nextButton = (ImageButton) view.findViewById(R.id.pcl_next);
			
			view.setTag(callLogViewholder);

			return view;
		}

	}

	private Handler handler = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void swapCursor(Cursor cursor) {
		adapter.swapCursor(cursor);
	}

	// Loader finished
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		swapCursor(data);
	}

	// Loader reset: the adapter drops its cursor
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Uses id 0, the same id LoaderInitializer starts, so the earlier load is discarded and
		// the log is re-queried.
		LoaderManager.getInstance(this).restartLoader(0, null, this);
	}

	// Creates the call log loader
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		return new CallLogCursorLoader(getActivity());
	}

}
