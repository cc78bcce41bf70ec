/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), not part of the app: a host run under
 * Robolectric has no address book, so this one holds the few contacts of a small data file (contacts.txt) in an
 * SQLite database and answers the queries the app makes: contacts (list, filter, one contact, starred update),
 * phones, phone lookup by number, data rows (the contacts app's rows for this app) and the empty profile.
 * Install it with ContactsStandIn.install(file) in the host or a test.
 */
package stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.robolectric.Robolectric;

public class ContactsStandIn extends ContentProvider {

    static final String PHONE = "vnd.android.cursor.item/phone_v2";
    static final String CALL = "vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_call";
    static final String IM = "vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_im";

    private static File dataFile = new File("stubs/java/stubs/contacts/contacts.txt");
    private SQLiteDatabase db;

    /** Registers the stand-in for the contacts authority, filled from the given data file. */
    public static ContactsStandIn install(File file) {
        dataFile = file;
        return Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, starred INTEGER,"
                + " has_phone_number INTEGER, photo_uri TEXT, photo_thumb_uri TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT,"
                + " data2 TEXT, data3 TEXT, digits TEXT)");
        db.execSQL("CREATE VIEW data_v AS SELECT data._id, contact_id, mimetype, data1, data2, data3, digits,"
                + " display_name, starred, photo_uri, photo_thumb_uri, data1 AS number, contact_id AS raw_contact_id, 0 AS is_super_primary"
                + " FROM data JOIN contacts ON contacts._id = contact_id");
        try {
            List<String> lines = Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8);
            for (String line : lines) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\|");
                ContentValues c = new ContentValues();
                c.put("display_name", f[0].trim());
                c.put("starred", Integer.parseInt(f[1].trim()));
                long id = db.insert("contacts", null, c);
                boolean phone = false;
                for (String n : f[2].split(",")) {
                    n = n.trim();
                    ContentValues d = new ContentValues();
                    d.put("contact_id", id);
                    if (n.startsWith("call:") || n.startsWith("im:")) {
                        String number = n.substring(n.indexOf(':') + 1);
                        d.put("mimetype", n.startsWith("call:") ? CALL : IM);
                        d.put("data1", number);
                        d.put("data2", "Inaani");
                        d.put("data3", n.startsWith("call:") ? "Call " + number : "Chat with " + number);
                        d.put("digits", number.replaceAll("\\D", ""));
                    } else {
                        int colon = n.lastIndexOf(':');
                        d.put("mimetype", PHONE);
                        d.put("data1", n.substring(0, colon));
                        d.put("data2", n.substring(colon + 1));
                        d.put("digits", n.substring(0, colon).replaceAll("\\D", ""));
                        phone = true;
                    }
                    db.insert("data", null, d);
                }
                ContentValues p = new ContentValues();
                p.put("has_phone_number", phone ? 1 : 0);
                db.update("contacts", p, "_id = ?", new String[]{String.valueOf(id)});
            }
        } catch (Exception e) {
            throw new IllegalStateException("contacts stand-in: " + dataFile, e);
        }
        return true;
    }

    /**
     * Rewrites COLLATE LOCALIZED to NOCASE. Sorting here is therefore case-insensitive, not
     * locale-aware as on the platform provider.
     */
    private static String order(String order) {
        return order == null ? null : order.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
    }

    private static String and(String a, String b) {
        return a == null ? b : "(" + a + ") AND (" + b + ")";
    }

    private static String[] args(String[] a, String... more) {
        int n = a == null ? 0 : a.length;
        String[] all = new String[n + more.length];
        for (int i = 0; i < n; i++) all[i] = a[i];
        System.arraycopy(more, 0, all, n, more.length);
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> s = uri.getPathSegments();
        String first = s.isEmpty() ? "" : s.get(0);
        if (first.equals("profile")) {
            // The profile always comes back empty with the asked columns, whereas the platform
            // provider returns the device owner's profile when one exists.
            return new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
        }
        if (first.equals("contacts")) {
            if (s.size() >= 3 && s.get(1).equals("filter")) {
                String q = "%" + s.get(2) + "%";
                String digits = s.get(2).replaceAll("\\D", "");
                return db.query("contacts", projection, and(selection, "display_name LIKE ? OR _id IN"
                                + " (SELECT contact_id FROM data WHERE mimetype = '" + PHONE + "' AND digits LIKE ?)"),
                        args(selectionArgs, q, digits.isEmpty() ? "-" : "%" + digits + "%"), null, null, order(sortOrder));
            }
            if (s.size() >= 2) {
                if (s.size() >= 3) {
                    // Any contact URI with a third segment gives null here. The platform provider
                    // answers a contact's photo query with a cursor.
                    return null; // photo: none stored
                }
                return db.query("contacts", projection, and(selection, "_id = ?"), args(selectionArgs, s.get(1)),
                        null, null, order(sortOrder));
            }
            return db.query("contacts", projection, selection, selectionArgs, null, null, order(sortOrder));
        }
        if (first.equals("phone_lookup") && s.size() >= 2) {
            String digits = s.get(1).replaceAll("\\D", "");
            String[] p = projection == null ? new String[]{"_id", "display_name", "number"} : projection;
            StringBuilder cols = new StringBuilder();
            for (String c : p) {
                cols.append(cols.length() == 0 ? "" : ", ").append(c.equals("_id") ? "contact_id AS _id" : c);
            }
            return db.rawQuery("SELECT " + cols + " FROM data_v WHERE mimetype = ? AND digits = ? LIMIT 1",
                    new String[]{PHONE, digits});
        }
        if (first.equals("data")) {
            if (s.size() >= 2 && s.get(1).equals("phones")) {
                return db.query("data_v", projection, and(selection, "mimetype = ?"), args(selectionArgs, PHONE),
                        null, null, order(sortOrder));
            }
            if (s.size() >= 2) {
                return db.query("data_v", projection, and(selection, "_id = ?"), args(selectionArgs, s.get(1)),
                        null, null, order(sortOrder));
            }
            return db.query("data_v", projection, selection, selectionArgs, null, null, order(sortOrder));
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!uri.getPathSegments().isEmpty() && uri.getPathSegments().get(0).equals("contacts")) {
            int n = db.update("contacts", values, selection, selectionArgs);
            getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
            return n;
        }
        return 0;
    }

    /**
     * getType, insert and delete ignore their arguments in this stub. The platform provider
     * returns MIME types, creates rows and deletes rows.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
