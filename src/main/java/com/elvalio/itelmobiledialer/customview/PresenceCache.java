/*
 * Process-wide cache of presence rows from ChatDatabase, indexed both by id and by number.
 * getInstance creates the singleton, which starts loader 6276, and restarts that loader on a later
 * call if it has been reset. The loader reads the presence cursor in the background and tags it
 * with PRESENCE_URI through setNotificationUri. onLoadFinished rebuilds both maps, onLoaderReset
 * empties them, and loadState tracks which phase applies.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import data.chat.local.db.ChatDatabase;
import data.chat.local.db.PresenceRecord;

import java.util.HashMap;

public class PresenceCache {

	private static PresenceCache instance;
	private Context context;
	private ChatDatabase database;

	/**
	 * The application context is kept; the loaderManager is the one of the latest getInstance call
	 * that (re)started the loader.
	 */
	private LoaderManager loaderManager;
	private PresenceLoaderCallbacks callbacks;

	/**
	 * Both maps hold the same record objects, keyed by row id and by number respectively.
	 */
	private HashMap<Long, PresenceRecord> presenceById = null;
	private HashMap<String, PresenceRecord> presenceByNumber = null;

	// -1: not loaded, 1: loading, 0: loaded
	private int loadState = -1;

	private PresenceCache(Context context, LoaderManager loaderManager) {

		this.context = context.getApplicationContext();
		this.loaderManager = loaderManager;
		this.database = ChatDatabase.getInstance(context);

		presenceById = new HashMap<Long, PresenceRecord>();
		presenceByNumber = new HashMap<String, PresenceRecord>();

		callbacks = new PresenceLoaderCallbacks();
		// The same loader id is used for the restart in getInstance and is checked in both
		// callbacks.
		this.loaderManager.initLoader(6276, null, callbacks);
	}

	/**
	 * Not synchronized. If the loader has been reset (state -1), the later call restarts it with
	 * the caller's manager.
	 */
	public static PresenceCache getInstance(Context context, LoaderManager loaderManager) {

		if(instance==null) {
			instance = new PresenceCache(context, loaderManager);
		}
		else if(instance.loadState==-1){
			instance.loaderManager = loaderManager;
			instance.loaderManager.restartLoader(6276, null, instance.callbacks);
		}
		return instance;
	}

	private class PresenceLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {

			// Marked as loading as soon as the loader is created, which stops getInstance from
			// restarting it.
			loadState = 1;
			return new AbstractCursorLoader(context) {
				@Override
				public Object loadInBackground() {

					Cursor c = null;
					try {
						// If this throws SQLException, null is returned, so onLoadFinished just
						// clears the maps and marks the cache as loaded.
						c = database.getPresenceCursor();
					}
					catch (SQLException ex) {
						ex.printStackTrace();
					}

					if (c != null) {
						int count = c.getCount();

						setNotificationUri(c, ChatDatabase.PRESENCE_URI);
					}

					return c;
				}
			};
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {

			// Callbacks for any other loader id are ignored.
			if(6276==loader.getId()) {
				loadState = -1;
				presenceById.clear();
				presenceByNumber.clear();
			}
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor c) {

			if(6276==loader.getId()) {
				// A reload replaces the whole cache, so rows deleted since drop out.
				presenceById.clear();
				presenceByNumber.clear();
				if (c != null && c.moveToFirst()) {
					// Duplicate numbers keep the last row.
					do {
						PresenceRecord presenceRecord = new PresenceRecord();

						// Columns are looked up by name; the int id is widened to long to form the
						// map key.
						presenceRecord.id = c.getInt(c.getColumnIndex("_id"));
						presenceRecord.number = c.getString(c.getColumnIndex("number"));
						presenceRecord.presenceState = c.getInt(c.getColumnIndex("presencestate"));
						presenceRecord.presenceNote = c.getString(c.getColumnIndex("presencenote"));

						synchronized (presenceById) {
							presenceById.put((long) presenceRecord.id, presenceRecord);
						}
						synchronized (presenceByNumber) {
							presenceByNumber.put(presenceRecord.number, presenceRecord);
						}
					} while (c.moveToNext());
				}
				// The cache is marked loaded even when the cursor was null or empty.
				loadState = 0;
			}
		}
	}
}
