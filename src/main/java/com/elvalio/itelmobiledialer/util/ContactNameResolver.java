package com.elvalio.itelmobiledialer.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import data.chat.local.db.PhoneNumberItem;

/**
 * Reads the device contacts: names and photos by number, the contact list, numbers and the
 * favourite star of a contact. Lookups give null (or an empty list) when nothing matches or the
 * contacts cannot be read.
 */
public class ContactNameResolver {

    /** A contact data row opened from the contacts app (see RootActivity.resolveIntent). */
    public static class Contact {
        public Uri uri;
        public String mimeType;
        public String number;
        public String summary;
        public String details;
        public String name;
    }

    private static final String[] LIST_PROJECTION = new String[]{
            Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_THUMBNAIL_URI, Contacts.STARRED,
            Contacts.HAS_PHONE_NUMBER};
    /**
     * Contacts with no display name or no phone number are left out.
     */
    private static final String LIST_SELECTION = Contacts.DISPLAY_NAME + " IS NOT NULL AND "
            + Contacts.HAS_PHONE_NUMBER + " = 1";
    /**
     * COLLATE LOCALIZED sorts names by the device locale.
     */
    private static final String LIST_ORDER = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

    private static Cursor query(Context context, Uri uri, String[] projection, String selection,
                                String[] selectionArgs, String order) {
        // A null context, or a query that throws, gives null, so every caller must handle a null
        // cursor.
        if (context == null) {
            return null;
        }
        try {
            return context.getContentResolver().query(uri, projection, selection, selectionArgs, order);
        } catch (RuntimeException e) {
            // no permission or no contacts provider
            return null;
        }
    }

    /** The given column of the first phone lookup row for the number, or null. */
    private static String lookup(Context context, String number, String column) {
        if (number == null || number.trim().length() == 0) {
            return null;
        }
        // Uri.encode keeps characters such as '#', '/' and spaces in the number from breaking the
        // path.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = query(context, uri, new String[]{column}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // When several contacts share the number, only the first row is used.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The contact name saved for the number, or null when there is none. */
    public static String resolveName(Context context, String number) {
        String name = lookup(context, number, PhoneLookup.DISPLAY_NAME);
        // An empty name is reported as null, like no name.
        return name == null || name.length() == 0 ? null : name;
    }

    /** The photo of the contact saved for the number, or null. */
    public static Bitmap getContactPhoto(Context context, String number) {
        String id = lookup(context, number, PhoneLookup._ID);
        if (id == null) {
            return null;
        }
        // PhoneLookup._ID is the contact id, so it addresses the row in Contacts.
        Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(id));
        InputStream in = null;
        try {
            in = Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
            // Null when the contact has no photo; the stream is closed in finally either way.
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    /** The photo Uri of the contact saved for the number, or null. */
    public static Uri getContactImageUri(Context context, String number) {
        String uri = lookup(context, number, PhoneLookup.PHOTO_URI);
        return uri == null ? null : Uri.parse(uri);
    }

    /** The photo Uri of the device owner's profile, or null. */
    public static Uri getPhotoUri(Context context) {
        Cursor cursor = query(context, ContactsContract.Profile.CONTENT_URI,
                new String[]{Contacts.PHOTO_URI}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            String uri = cursor.moveToFirst() ? cursor.getString(0) : null;
            return uri == null ? null : Uri.parse(uri);
        } finally {
            cursor.close();
        }
    }

    public static boolean isFavourite(Context context, String contactId) {
        Cursor cursor = query(context, Contacts.CONTENT_URI, new String[]{Contacts.STARRED},
                Contacts._ID + " = ?", new String[]{contactId}, null);
        if (cursor == null) {
            return false;
        }
        try {
            // STARRED is 1 for a starred contact; no row means not a favourite.
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        } finally {
            cursor.close();
        }
    }

    /** The phone numbers of a contact with their type and type label. */
    public static ArrayList<PhoneNumberItem> getPhoneNumbers(Context context, String contactId) {
        ArrayList<PhoneNumberItem> numbers = new ArrayList<PhoneNumberItem>();
        Cursor cursor = query(context, Phone.CONTENT_URI,
                new String[]{Phone.NUMBER, Phone.TYPE, Phone.LABEL},
                Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
        if (cursor == null) {
            return numbers;
        }
        try {
            while (cursor.moveToNext()) {
                PhoneNumberItem item = new PhoneNumberItem();
                item.number = cursor.getString(0);
                item.type = cursor.getInt(1);
                // For a custom type, Phone.getTypeLabel uses the stored label instead of the type
                // name.
                item.typeLabel = Phone.getTypeLabel(context.getResources(), item.type, cursor.getString(2));
                numbers.add(item);
            }
        } finally {
            cursor.close();
        }
        return numbers;
    }

    /** Contacts that have a phone number, sorted by display name. */
    public static Cursor getContactsCursor(Context context) {
        // The caller owns the returned cursor and must close it; it may be null.
        return query(context, Contacts.CONTENT_URI, LIST_PROJECTION, LIST_SELECTION, null, LIST_ORDER);
    }

    /** Contacts with a phone number matching the search text (name or number), sorted by name. */
    public static Cursor searchContacts(Context context, String query) {
        // The same filter and order as the full list apply, so results still need a name and a
        // phone number.
        Uri uri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(query));
        return query(context, uri, LIST_PROJECTION, LIST_SELECTION, null, LIST_ORDER);
    }
}
