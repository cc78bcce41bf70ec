package data.chat.local.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.elvalio.itelmobiledialer.util.AppUtil;

import java.util.ArrayList;

/**
 * The app's local store: chat messages and groups, presence and subscriptions, contact picture
 * hashes, the call log, the SMS log, the top-up log and money transfers.
 *
 * One instance per process. It is used from loader threads, the service's threads and the UI
 * thread, so every method is synchronized. Cursors are returned with their first window filled
 * and with the notification Uri that the screens' loaders watch; each write that a screen shows
 * calls notifyChange on that Uri.
 */
public class ChatDatabase extends SQLiteOpenHelper {

    public static final Uri MESSAGE_URI = Uri.parse("content://data.chat.local.db/messages");
    public static final Uri PRESENCE_URI = Uri.parse("content://data.chat.local.db/presence");
    public static final Uri CALL_LOG_URI = Uri.parse("content://data.chat.local.db/calllog");
    public static final Uri SMS_LOG_URI = Uri.parse("content://data.chat.local.db/smslog");
    public static final Uri TOP_UP_URI = Uri.parse("content://data.chat.local.db/topup");

    private static final String DATABASE_NAME = "chat.db";
    /**
     * onUpgrade does nothing, so raising this number would change no existing table; schema
     * changes in onCreate reach new installs only.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_MESSAGES = "messages";
    private static final String TABLE_GROUPS = "chatgroups";
    private static final String TABLE_CONTACTS = "contacts";
    private static final String TABLE_CALL_LOG = "calllog";
    private static final String TABLE_SMS_LOG = "smslog";
    private static final String TABLE_TOP_UP = "topup";
    private static final String TABLE_TRANSFERS = "transfers";
    private static final String TABLE_PROPERTIES = "properties";

    private static ChatDatabase instance;

    private final Context context;
    private String username;

    public static synchronized ChatDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton holds no activity or service
            // alive.
            instance = new ChatDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private ChatDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        // Writes go to the write-ahead log first; flush() copies them into chat.db.
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A groupid of '' marks 1:1 messages, and every message query relies on it. This is why
        // group ids pass through nonNull.
        db.execSQL("CREATE TABLE " + TABLE_MESSAGES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " messagecontent TEXT, number TEXT, date INTEGER, messagetype INTEGER,"
                + " deliverystatus INTEGER, read INTEGER DEFAULT 0, callid TEXT, groupid TEXT DEFAULT '')");
        // This index matches the 1:1 query (number, groupid, ordered by date); the next one
        // matches the group query.
        db.execSQL("CREATE INDEX messages_number ON " + TABLE_MESSAGES + " (number, groupid, date)");
        db.execSQL("CREATE INDEX messages_group ON " + TABLE_MESSAGES + " (groupid, date)");
        db.execSQL("CREATE TABLE " + TABLE_GROUPS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " groupid TEXT UNIQUE, groupname TEXT, members TEXT, membership INTEGER, subscribed INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_CONTACTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " number TEXT UNIQUE, presencestate INTEGER DEFAULT 0, presencenote TEXT, pichash TEXT,"
                + " subscribed INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE " + TABLE_CALL_LOG + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " number TEXT, duration TEXT, mininsec INTEGER, type INTEGER, time INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_SMS_LOG + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " number TEXT, content TEXT, time INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_TOP_UP + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " requestid INTEGER, number TEXT, amount TEXT, status INTEGER, time INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_TRANSFERS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " code INTEGER, phonenumber TEXT, recipientname TEXT, status INTEGER, time INTEGER)");
        // The name primary key keeps one row per property.
        db.execSQL("CREATE TABLE " + TABLE_PROPERTIES + " (name TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    private void notifyChange(Uri uri) {
        context.getContentResolver().notifyChange(uri, null);
    }

    /**
     * Runs the query and fills the cursor's first window while the lock is held, so the rows are
     * read before another thread can close the database.
     */
    private Cursor query(Uri notificationUri, String sql, String... args) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        cursor.getCount();
        // Loaders watching this Uri reload when a write calls notifyChange on it.
        cursor.setNotificationUri(context.getContentResolver(), notificationUri);
        return cursor;
    }

    private String queryString(String sql, String... args) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try {
            // Returns null both when there is no row and when the value is NULL.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private String[] queryStrings(String sql, String... args) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try {
            ArrayList<String> values = new ArrayList<>();
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
            return values.toArray(new String[0]);
        } finally {
            cursor.close();
        }
    }

    private static String nonNull(String value) {
        // A null bind argument makes Android throw IllegalArgumentException, and "" matches the ''
        // used for 1:1 messages and system notices.
        return value == null ? "" : value;
    }

    // ---------------------------------------------------------------- life cycle

    /** Writes the write-ahead log back into the database file. */
    public synchronized void flush() {
        Cursor cursor = getWritableDatabase().rawQuery("PRAGMA wal_checkpoint(FULL)", null);
        try {
            cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /** Closes the database; the next call on this instance opens it again. */
    @Override
    public synchronized void close() {
        // Being synchronized, close cannot run while another method is in the middle of a query.
        super.close();
    }

    /** Opens the group table (creating the schema on first use) off the main thread at service start. */
    public synchronized void loadGroups() {
        // Opening the database runs onCreate for every table at once; loadMessages does the same.
        getWritableDatabase();
    }

    /** Opens the message table (creating the schema on first use) off the main thread at service start. */
    public synchronized void loadMessages() {
        getWritableDatabase();
    }

    /** Keeps the own account name; its country prefix completes national numbers in normalizeNumber. */
    public synchronized void setUsername(String username) {
        ContentValues values = new ContentValues();
        values.put("name", "username");
        values.put("value", username);
        // With name as primary key, an existing username row is replaced rather than duplicated.
        getWritableDatabase().insertWithOnConflict(TABLE_PROPERTIES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        this.username = username;
    }

    /** The account name given to setUsername, else the one the app signed up with. */
    private String getUsername() {
        // The value is cached after the first read. An empty stored name stays cached as "", so
        // the preferences are read again on every call.
        if (username == null) {
            username = nonNull(queryString("SELECT value FROM " + TABLE_PROPERTIES + " WHERE name = ?", "username"));
        }
        if (username.length() == 0) {
            return context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("username", "");
        }
        return username;
    }

    // ---------------------------------------------------------------- messages

    /**
     * The latest limit messages of the 1:1 chat with number, oldest first. Opening the chat marks
     * its messages read.
     */
    public synchronized Cursor getMessages(String number, int limit) {
        // The number is normalized here, as insertMessage does, so both sides compare the same
        // form.
        number = nonNull(normalizeNumber(number));
        ContentValues values = new ContentValues();
        values.put("read", 1);
        getWritableDatabase().update(TABLE_MESSAGES, values, "number = ? AND groupid = '' AND read = 0",
                new String[]{number});
        // The inner query takes the newest limit rows and the outer one puts them oldest first;
        // _id breaks ties between equal dates. With 120 messages and limit 50, it returns the 71st
        // to 120th.
        return query(MESSAGE_URI, "SELECT * FROM (SELECT _id, messagecontent, number, date, messagetype, deliverystatus"
                        + " FROM " + TABLE_MESSAGES + " WHERE number = ? AND groupid = '' ORDER BY date DESC, _id DESC LIMIT ?)"
                        + " ORDER BY date ASC, _id ASC",
                number, String.valueOf(limit));
    }

    /** The latest limit messages of a group chat, oldest first. Opening the chat marks them read. */
    public synchronized Cursor getGroupMessages(String groupId, int limit) {
        groupId = nonNull(groupId);
        ContentValues values = new ContentValues();
        values.put("read", 1);
        getWritableDatabase().update(TABLE_MESSAGES, values, "groupid = ? AND read = 0", new String[]{groupId});
        return query(MESSAGE_URI, "SELECT * FROM (SELECT _id, messagecontent, number, date, messagetype, deliverystatus"
                        + " FROM " + TABLE_MESSAGES + " WHERE groupid = ? AND groupid != '' ORDER BY date DESC, _id DESC LIMIT ?)"
                        + " ORDER BY date ASC, _id ASC",
                groupId, String.valueOf(limit));
    }

    public synchronized void saveMessage(ChatMessage message) {
        // "" is the 1:1 marker that getMessages filters on.
        insertMessage(message, "");
    }

    public synchronized void saveGroupMessage(ChatMessage message) {
        insertMessage(message, nonNull(message.groupId));
    }

    private void insertMessage(ChatMessage message, String groupId) {
        ContentValues values = new ContentValues();
        values.put("messagecontent", message.content);
        values.put("number", nonNull(normalizeNumber(message.user)));
        values.put("date", message.timestamp);
        values.put("messagetype", message.direction);
        values.put("deliverystatus", message.status);
        values.put("read", message.read);
        // The call id is the key that updateMessageStatus matches on.
        values.put("callid", message.callId);
        values.put("groupid", groupId);
        getWritableDatabase().insert(TABLE_MESSAGES, null, values);
        notifyChange(MESSAGE_URI);
    }

    /** A group notice (message type 2), such as "group created". */
    public synchronized void saveSystemMessage(String smsId, String groupId, String text) {
        ContentValues values = new ContentValues();
        values.put("messagecontent", text);
        // The empty number keeps the notice out of 1:1 chats, and read 1 keeps it out of the
        // unread count.
        values.put("number", "");
        values.put("date", System.currentTimeMillis());
        values.put("messagetype", 2);
        values.put("deliverystatus", 200);
        values.put("read", 1);
        values.put("callid", smsId);
        values.put("groupid", nonNull(groupId));
        getWritableDatabase().insert(TABLE_MESSAGES, null, values);
        notifyChange(MESSAGE_URI);
    }

    /** Sets the delivery status (100/200/404/1000) of the sent message with that call id. */
    public synchronized void updateMessageStatus(String callId, int status) {
        ContentValues values = new ContentValues();
        values.put("deliverystatus", status);
        // Only sent messages (type 0) are changed, and screens are told only when a row actually
        // changed.
        if (getWritableDatabase().update(TABLE_MESSAGES, values, "callid = ? AND messagetype = 0",
                new String[]{nonNull(callId)}) > 0) {
            notifyChange(MESSAGE_URI);
        }
    }

    /** Number of received messages not read yet. */
    public synchronized int getNewMessageCount() {
        // This counts unread rows of 1:1 and group chats alike.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_MESSAGES, "read = 0");
    }

    // ---------------------------------------------------------------- groups

    public synchronized boolean hasGroup(String groupId) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_GROUPS, "groupid = ?",
                new String[]{nonNull(groupId)}) > 0;
    }

    /** Stores a group the user has just joined or created; members are joined by ";". */
    public synchronized void saveGroup(String groupId, String groupName, String members, int membership) {
        ContentValues values = new ContentValues();
        values.put("groupid", groupId);
        values.put("groupname", groupName);
        values.put("members", members);
        values.put("membership", membership);
        values.put("subscribed", 1);
        // Rejoining a group replaces its old row and sets subscribed back to 1.
        getWritableDatabase().insertWithOnConflict(TABLE_GROUPS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void updateGroupInfo(String groupId, String groupName, String members, int membership, int subscribed) {
        ContentValues values = new ContentValues();
        values.put("groupname", groupName);
        values.put("members", members);
        values.put("membership", membership);
        values.put("subscribed", subscribed);
        SQLiteDatabase db = getWritableDatabase();
        // Updating first keeps the row's _id; the insert only runs for a group not stored yet.
        if (db.update(TABLE_GROUPS, values, "groupid = ?", new String[]{nonNull(groupId)}) == 0) {
            values.put("groupid", groupId);
            db.insert(TABLE_GROUPS, null, values);
        }
    }

    /** The group's name, or null for an unknown group. */
    public synchronized String getGroupName(String groupId) {
        return queryString("SELECT groupname FROM " + TABLE_GROUPS + " WHERE groupid = ?", nonNull(groupId));
    }

    /** The group's members; empty for an unknown group. */
    public synchronized String[] getGroupMembers(String groupId) {
        String members = queryString("SELECT members FROM " + TABLE_GROUPS + " WHERE groupid = ?", nonNull(groupId));
        if (members == null || members.length() == 0) {
            return new String[0];
        }
        // split drops trailing empty strings, so "a;b;" gives [a, b]. The length check above
        // avoids "".split giving [""].
        return members.split(";");
    }

    /** The membership flag: 1 when the user may change the group's members. */
    public synchronized int isGroupEditable(String groupId) {
        String value = queryString("SELECT membership FROM " + TABLE_GROUPS + " WHERE groupid = ?", nonNull(groupId));
        // A NULL column reads as null, which maps to 0.
        return value == null ? 0 : Integer.parseInt(value);
    }

    /** The subscribed flag: 1 while the user is still in the group. */
    public synchronized int isGroupActive(String groupId) {
        String value = queryString("SELECT subscribed FROM " + TABLE_GROUPS + " WHERE groupid = ?", nonNull(groupId));
        return value == null ? 0 : Integer.parseInt(value);
    }

    // ---------------------------------------------------------------- contacts, presence, pictures

    /**
     * A phone number in the form the server uses: digits only, without "+" or "00"; a national
     * number (one leading 0) gets the country prefix of the own number. Other user names are
     * returned trimmed; null stays null.
     */
    public synchronized String normalizeNumber(String number) {
        return AppUtil.normalizeNumber(number, getUsername());
    }

    /** The stored app user for these digits, or null. */
    private String findContact(String number) {
        String normalized = normalizeNumber(number);
        // An empty number returns null without a query, so "" never matches a contact.
        if (normalized == null || normalized.length() == 0) {
            return null;
        }
        return queryString("SELECT number FROM " + TABLE_CONTACTS + " WHERE number = ?", normalized);
    }

    /** True when the number belongs to a known app user. */
    public synchronized boolean containsNumber(String digits) {
        return findContact(digits) != null;
    }

    /** The app user's number as the server knows it; other numbers come back unchanged. */
    public synchronized String resolveNumber(String digits) {
        String stored = findContact(digits);
        return stored != null ? stored : digits;
    }

    /** 1 when the contact is online, else 0. */
    public synchronized int getOnlineStatus(String number) {
        // Only state 1 counts; busy and away give 0.
        return getPresenceStatus(number) == 1 ? 1 : 0;
    }

    /** 1 online, 2 busy, 3 away, 4 offline, 0 unknown. */
    public synchronized int getPresenceStatus(String number) {
        String value = queryString("SELECT presencestate FROM " + TABLE_CONTACTS + " WHERE number = ?",
                nonNull(normalizeNumber(number)));
        return value == null ? 0 : Integer.parseInt(value);
    }

    /** A presence update from the server: the contact is subscribed and has this state and note. */
    public synchronized void updateStatus(String user, int status, String note) {
        ContentValues values = new ContentValues();
        values.put("presencestate", status);
        values.put("presencenote", note);
        values.put("subscribed", 1);
        upsertContact(user, values);
        notifyChange(PRESENCE_URI);
    }

    private void upsertContact(String number, ContentValues values) {
        String normalized = nonNull(normalizeNumber(number));
        SQLiteDatabase db = getWritableDatabase();
        // Updating in place keeps the columns not in values, such as pichash or presence, which a
        // replace would wipe.
        if (db.update(TABLE_CONTACTS, values, "number = ?", new String[]{normalized}) == 0) {
            values.put("number", normalized);
            db.insert(TABLE_CONTACTS, null, values);
        }
    }

    /** Presence of the subscribed contacts: _id, number, presencestate, presencenote. */
    public synchronized Cursor getPresenceCursor() {
        return query(PRESENCE_URI, "SELECT _id, number, presencestate, presencenote FROM " + TABLE_CONTACTS
                + " WHERE subscribed = 1");
    }

    public synchronized boolean isSubscribed(String number) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_CONTACTS, "number = ? AND subscribed = 1",
                new String[]{nonNull(normalizeNumber(number))}) > 0;
    }

    /**
     * Drops the contact's subscription and the presence it no longer receives. The presence
     * screens are told once, by refreshSubscriptions, after a batch.
     */
    public synchronized void unsubscribe(String number) {
        ContentValues values = new ContentValues();
        values.put("subscribed", 0);
        values.put("presencestate", 0);
        values.putNull("presencenote");
        // The contact's row stays, together with its picture hash.
        getWritableDatabase().update(TABLE_CONTACTS, values, "number = ?", new String[]{nonNull(normalizeNumber(number))});
    }

    /** Tells the presence loaders to reload after a batch of subscription changes. */
    public synchronized void refreshSubscriptions() {
        notifyChange(PRESENCE_URI);
    }

    /** Hash of the contact's stored profile picture, or null. */
    public synchronized String getContactPicHash(String number) {
        return queryString("SELECT pichash FROM " + TABLE_CONTACTS + " WHERE number = ?", nonNull(normalizeNumber(number)));
    }

    public synchronized void updateContactPic(String number, String hash) {
        ContentValues values = new ContentValues();
        values.put("pichash", hash);
        upsertContact(number, values);
    }

    // ---------------------------------------------------------------- call log, SMS log

    /**
     * Adds a call to the log. type: 1 incoming, 2 outgoing, 3 missed; time: start in ms;
     * duration: length in ms (column "duration"), whose whole seconds go in column "mininsec".
     */
    public synchronized void saveCallLog(String number, int type, long time, long duration) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        // The length in ms is stored as text, with whole seconds as an integer: 65432 ms gives
        // "65432" and 65.
        values.put("duration", String.valueOf(duration));
        values.put("mininsec", (int) (duration / 1000));
        values.put("type", type);
        values.put("time", time);
        getWritableDatabase().insert(TABLE_CALL_LOG, null, values);
        notifyChange(CALL_LOG_URI);
    }

    /** Calls, newest first: _id, number, duration, mininsec, type, time. */
    public synchronized Cursor getCallLogs() {
        return query(CALL_LOG_URI, "SELECT _id, number, duration, mininsec, type, time FROM " + TABLE_CALL_LOG
                + " ORDER BY time DESC, _id DESC");
    }

    /** The number of the newest outgoing call, or "" when there is none. */
    public synchronized String getLastDialedNumber() {
        // The text "2" compares equal to the INTEGER column because SQLite applies the column's
        // numeric affinity.
        return nonNull(queryString("SELECT number FROM " + TABLE_CALL_LOG + " WHERE type = ? ORDER BY time DESC, _id DESC LIMIT 1",
                "2"));
    }

    /** Adds a sent SMS to the log. */
    public synchronized void saveSmsLog(String number, String content, long time) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("content", content);
        values.put("time", time);
        getWritableDatabase().insert(TABLE_SMS_LOG, null, values);
        notifyChange(SMS_LOG_URI);
    }

    /** Sent SMS, newest first: _id, number, content, time. */
    public synchronized Cursor getSmsLog() {
        return query(SMS_LOG_URI, "SELECT _id, number, content, time FROM " + TABLE_SMS_LOG + " ORDER BY time DESC, _id DESC");
    }

    // ---------------------------------------------------------------- top-up log

    public synchronized void insert(TopUpLogEntry entry) {
        ContentValues values = new ContentValues();
        values.put("requestid", entry.requestId);
        values.put("number", entry.number);
        values.put("amount", entry.amount);
        values.put("status", entry.status);
        values.put("time", entry.time);
        getWritableDatabase().insert(TABLE_TOP_UP, null, values);
        notifyChange(TOP_UP_URI);
    }

    /** Sets the status (1 success, 0 failure, else pending) of the top-up with that request id. */
    public synchronized void updateStatus(int status, int requestId) {
        // Note the argument order here: status first, then request id, unlike the presence
        // updateStatus.
        if (setStatus(TABLE_TOP_UP, "requestid", requestId, status)) {
            notifyChange(TOP_UP_URI);
        }
    }

    /** false when no row of the table has the id in that column. */
    private boolean setStatus(String table, String column, int id, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // The id is bound as text and compared numerically through the column's INTEGER affinity.
        return getWritableDatabase().update(table, values, column + " = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /** Request ids of the top-ups still pending, to ask the server for their status. */
    public synchronized String[] getHistoryNumbers() {
        // A NULL status fails NOT IN, so such rows are not returned. Results come oldest first.
        return queryStrings("SELECT requestid FROM " + TABLE_TOP_UP + " WHERE status NOT IN (0, 1) ORDER BY time");
    }

    /** Top-ups, newest first: _id, number, amount, status, time. */
    public synchronized Cursor getHistoryCursor() {
        return query(TOP_UP_URI, "SELECT _id, number, amount, status, time FROM " + TABLE_TOP_UP + " ORDER BY time DESC, _id DESC");
    }

    // ---------------------------------------------------------------- money transfers

    public synchronized void insertTransfer(TransferRecord record) {
        ContentValues values = new ContentValues();
        values.put("code", record.code);
        values.put("phonenumber", record.phoneNumber);
        values.put("recipientname", record.recipientName);
        values.put("status", record.status);
        values.put("time", record.time);
        // Transfers have no notification Uri, so no screen is told.
        getWritableDatabase().insert(TABLE_TRANSFERS, null, values);
    }

    public synchronized void updateTransferStatus(int code, int status) {
        // The result is ignored; an unknown code changes nothing.
        setStatus(TABLE_TRANSFERS, "code", code, status);
    }

    /** Codes of the transfers still pending (status 2), to ask the server for their status. */
    public synchronized String[] getStoredAccounts() {
        // Here only status 2 counts as pending, unlike top-ups, where any status other than 0 or 1
        // does.
        return queryStrings("SELECT code FROM " + TABLE_TRANSFERS + " WHERE status = ? ORDER BY time", "2");
    }
}
