/*
 * Tests ContactNameResolver.resolveName against a fake contacts provider that Robolectric
 * registers under ContactsContract.AUTHORITY. Any contacts query from the application context
 * therefore reaches OneContactProvider. That provider answers only phone_lookup queries whose
 * number's digits are 5551234, returning "Alice". The tests check a dashed saved number, an
 * unknown number, and empty or null input.
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactNameResolverTest {

    /** A contacts provider that knows one contact, "Alice", at 5551234. */
    public static class OneContactProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // With no projection, the cursor has only the display name column.
            String[] columns = projection != null ? projection : new String[]{PhoneLookup.DISPLAY_NAME};
            MatrixCursor cursor = new MatrixCursor(columns);
            // Matches a URI with exactly two path segments whose first is phone_lookup, such as
            // the form PhoneLookup.CONTENT_FILTER_URI takes with a number appended.
            boolean lookup = uri.getPathSegments().size() == 2
                    && "phone_lookup".equals(uri.getPathSegments().get(0));
            // Non-digits are stripped before comparing, so "555-1234" becomes 5551234 and matches.
            if (lookup && "5551234".equals(uri.getLastPathSegment().replaceAll("\\D", ""))) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // Fills the display name column and leaves every other requested column null.
                    row[i] = PhoneLookup.DISPLAY_NAME.equals(columns[i]) ? "Alice" : null;
                }
                cursor.addRow(row);
            }
            // An unmatched query gives an empty cursor with the requested columns, not null.
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // These members do nothing; only query is used by the tests.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Context context;

    @Before
    public void setUp() {
        // Routes every content URI under the contacts authority to the fake provider.
        Robolectric.setupContentProvider(OneContactProvider.class, ContactsContract.AUTHORITY);
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void savedNumberGivesContactName() {
        assertEquals("Alice", ContactNameResolver.resolveName(context, "555-1234"));
    }

    @Test
    public void unknownNumberGivesNull() {
        assertNull(ContactNameResolver.resolveName(context, "5559999"));
    }

    @Test
    public void emptyNumberGivesNull() {
        assertNull(ContactNameResolver.resolveName(context, ""));
        assertNull(ContactNameResolver.resolveName(context, null));
    }
}
