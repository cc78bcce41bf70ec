/*
 * Stand-in host, not part of the app: the phone's media store (authority media), just the part a camera app and a
 * query for a recorded file's path use: the camera inserts the file it recorded (its _data path) and gets the
 * item's Uri; a query on that Uri answers the _id and _data columns asked for.
 */
package stubs.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public class HostMediaStore extends ContentProvider {

    private final List<String> paths = new ArrayList<>();

    /** Registers the stand-in for the media store's authority. */
    static void install() {
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only _data is kept, unlike the real media store.
        paths.add(values.getAsString(MediaStore.MediaColumns.DATA));
        return ContentUris.withAppendedId(uri, paths.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection and sort order are ignored, unlike the real provider.
        long id = ContentUris.parseId(uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        if (id < 1 || id > paths.size()) {
            return cursor;
        }
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            row[i] = MediaStore.MediaColumns.DATA.equals(projection[i]) ? paths.get((int) id - 1)
                    : MediaStore.MediaColumns._ID.equals(projection[i]) ? id : null;
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
