package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;

/**
 * Starts the system contact picker and reads the numbers of the picked contact.
 */
public class ContactPicker {
    private static ContactPicker instance;

    public static synchronized ContactPicker getInstance() {
        if (instance == null) {
            instance = new ContactPicker();
        }
        return instance;
    }

    /** Opens the contact picker; the result comes back to activity with requestCode. */
    public void pickContact(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI), requestCode);
    }

    /** The first phone number (the default one if set) of the picked contact, or null. */
    public String getPhoneNumber(Context context, Uri uri) {
        ArrayList<String> numbers = getNumbers(context, uri);
        // getNumbers puts the name at index 0, so the first number sits at index 1; a list of
        // fewer than two entries holds no number.
        return numbers.size() < 2 ? null : numbers.get(1);
    }

    /**
     * The picked contact's display name followed by its phone numbers (default number first), or
     * an empty list when the contact cannot be read. A picked phone row gives its contact's name
     * and that one number.
     */
    public ArrayList<String> getNumbers(Context context, Uri uri) {
        ArrayList<String> result = new ArrayList<String>();
        if (context == null || uri == null) {
            return result;
        }
        Cursor cursor = null;
        try {
            // A picked phone row is read directly for its one number; any other Uri is taken as a
            // contact row and its numbers are looked up by contact id.
            boolean phoneRow = ContactsContract.AUTHORITY.equals(uri.getAuthority())
                    && Phone.CONTENT_ITEM_TYPE.equals(context.getContentResolver().getType(uri));
            if (phoneRow) {
                cursor = context.getContentResolver().query(uri,
                        new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // A missing name is stored as "" so the number stays at index 1.
                    result.add(nonNull(cursor.getString(0)));
                    result.add(cursor.getString(1));
                }
                return result;
            }
            cursor = context.getContentResolver().query(uri,
                    new String[]{Contacts._ID, Contacts.DISPLAY_NAME}, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return result;
            }
            String contactId = cursor.getString(0);
            result.add(nonNull(cursor.getString(1)));
            // The first cursor is closed here because the variable is reused; the finally block
            // only closes the last one.
            cursor.close();
            cursor = context.getContentResolver().query(Phone.CONTENT_URI, new String[]{Phone.NUMBER},
                    Phone.CONTACT_ID + " = ?", new String[]{contactId}, Phone.IS_SUPER_PRIMARY + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                String number = cursor.getString(0);
                // Null and empty numbers are skipped.
                if (number != null && number.length() > 0) {
                    result.add(number);
                }
            }
        } catch (RuntimeException e) {
            // no permission or an unknown Uri: nothing picked
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
