package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loader for a cursor that does not come from a ContentProvider. Subclasses return the cursor from
 * loadInBackground; the loader keeps the last cursor, closes the one it replaces, and reloads when
 * the Uri given to setNotificationUri is notified.
 * Raw on purpose: subclasses override loadInBackground with an Object return type.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class AbstractCursorLoader extends AsyncTaskLoader {

    private Cursor lastCursor;
    // Created here, on the main thread, because ContentObserver needs a Looper for its Handler.
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

    public AbstractCursorLoader(Context context) {
        super(context);
    }

    /**
     * Watches the given Uri from the loader thread: a notifyChange on it reloads the loader.
     */
    protected void setNotificationUri(Cursor cursor, Uri uri) {
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        cursor.registerContentObserver(observer);
    }

    @Override
    public void deliverResult(Object data) {
        Cursor cursor = (Cursor) data;
        // After a reset nobody takes the result, so the cursor is closed here instead of being
        // delivered.
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        Cursor oldCursor = lastCursor;
        lastCursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // The old cursor is closed only after the new one is delivered, so the client never holds
        // a closed cursor. It is kept when the same cursor is delivered again.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (lastCursor != null) {
            deliverResult(lastCursor);
        }
        // takeContentChanged is true when the observer reported a change while the loader was
        // stopped.
        if (takeContentChanged() || lastCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // A cancelled load's cursor arrives in onCanceled and is closed there.
        cancelLoad();
    }

    @Override
    public void onCanceled(Object data) {
        Cursor cursor = (Cursor) data;
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        // Once reset, the next start has no cursor and loads again.
        super.onReset();
        onStopLoading();
        if (lastCursor != null && !lastCursor.isClosed()) {
            lastCursor.close();
        }
        lastCursor = null;
    }
}
