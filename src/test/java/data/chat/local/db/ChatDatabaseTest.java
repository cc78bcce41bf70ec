/*
 * Tests ChatDatabase under Robolectric by driving its public methods and checking what comes back.
 * Covered areas are messages and groups, presence and contacts, call and SMS logs, top-ups and
 * transfers, change notifications and reopening. Before each test, setUp clears the static
 * singleton by reflection and takes a new instance for the fresh application. After each test,
 * tearDown closes it and deletes chat.db, so every test starts with empty tables. The message and
 * column helpers build rows and read cursors; column closes the cursor it reads.
 */
package data.chat.local.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatDatabaseTest {

    private Application app;
    /**
     * Shared by every test and replaced in each setUp, so no state carries from one test to the
     * next.
     */
    private ChatDatabase db;

    @Before
    public void setUp() throws Exception {
        // Each test has a fresh application: drop the instance bound to the previous one.
        Field instance = ChatDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so set takes null as its receiver; the second null is the value
        // stored.
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        db = ChatDatabase.getInstance(app);
    }

    @After
    public void tearDown() {
        db.close();
        // Without the delete, the next test's new instance would open the same file and see this
        // test's rows.
        app.deleteDatabase("chat.db");
    }

    /**
     * Builds a row with the given fields; status and callId are derived, so tests only pass what
     * they check.
     */
    private static ChatMessage message(String user, String groupId, String content, long time, int direction, int read) {
        ChatMessage m = new ChatMessage();
        m.user = user;
        m.groupId = groupId;
        m.content = content;
        m.timestamp = time;
        m.direction = direction;
        m.read = read;
        // An outgoing row (direction 1) starts at 200 and any other at -1, so "hello" (direction
        // 0) reads -1 until updateMessageStatus sets it.
        m.status = direction == 1 ? 200 : -1;
        // The call id comes from the time, so a test can address a message by it, e.g. "call-2000"
        // for the message saved at 2000.
        m.callId = "call-" + time;
        return m;
    }

    private static List<String> column(Cursor c, String name) {
        List<String> values = new ArrayList<>();
        // Rewinds before the loop, so every row is read wherever the caller left the cursor.
        c.moveToPosition(-1);
        while (c.moveToNext()) {
            values.add(c.getString(c.getColumnIndexOrThrow(name)));
        }
        // Closes the cursor it was given, so a caller must not use that cursor afterwards.
        c.close();
        return values;
    }

    // ---------------------------------------------------------------- messages

    @Test
    public void oneToOneChat_latestPageOldestFirst_andUnreadCount() {
        db.saveMessage(message("8801711111111", "", "hi", 1000, 1, 0));
        db.saveMessage(message("8801711111111", "", "hello", 2000, 0, 1));
        db.saveMessage(message("8801711111111", "", "how are you", 3000, 1, 0));
        db.saveMessage(message("8801722222222", "", "other chat", 1500, 1, 0));
        // Three rows have read 0 (hi, how are you, other chat); "hello" has read 1 and is not
        // counted.
        assertEquals(3, db.getNewMessageCount());

        // The number is asked in a spaced, plus-prefixed form and still matches the stored
        // 8801711111111. A limit of 2 keeps the newest two messages (2000 and 3000) and returns
        // them oldest first.
        Cursor c = db.getMessages("+880 1711 111111", 2);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("hello", c.getString(c.getColumnIndexOrThrow("messagecontent")));
        assertEquals(0, c.getShort(c.getColumnIndexOrThrow("messagetype")));
        assertEquals(-1, c.getInt(c.getColumnIndexOrThrow("deliverystatus")));
        assertEquals(2000, c.getLong(c.getColumnIndexOrThrow("date")));
        c.moveToNext();
        assertEquals("how are you", c.getString(c.getColumnIndexOrThrow("messagecontent")));
        assertEquals("8801711111111", c.getString(c.getColumnIndexOrThrow("number")));
        assertTrue(c.getLong(c.getColumnIndexOrThrow("_id")) > 0);
        c.close();

        // Opening the chat marked its messages read; the other chat is still unread.
        assertEquals(1, db.getNewMessageCount());

        // Addresses "hello" through the call id the helper derived from its time.
        db.updateMessageStatus("call-2000", 200);
        c = db.getMessages("8801711111111", 50);
        // The full chat is ordered 1000, 2000, 3000, so position 1 is "hello", whose status was
        // just set.
        c.moveToPosition(1);
        assertEquals(200, c.getInt(c.getColumnIndexOrThrow("deliverystatus")));
        assertEquals(3, c.getCount());
        c.close();

        // Group mode asks with a null number.
        assertEquals(0, db.getMessages(null, 50).getCount());
    }

    @Test
    public void groupChat_messagesSystemNoticeAndGroupInfo() {
        assertFalse(db.hasGroup("g1"));
        // Members are passed as one semicolon-separated string and come back split into an array.
        db.saveGroup("g1", "Friends", "8801711111111;8801722222222", 0);
        assertTrue(db.hasGroup("g1"));
        assertEquals("Friends", db.getGroupName("g1"));
        assertArrayEquals(new String[]{"8801711111111", "8801722222222"}, db.getGroupMembers("g1"));
        assertEquals(0, db.isGroupEditable("g1"));
        // No active flag is passed to saveGroup, yet a new group reads as active (1).
        assertEquals(1, db.isGroupActive("g1"));

        db.saveGroupMessage(message("8801711111111", "g1", "group hi", 1000, 1, 0));
        db.saveMessage(message("8801711111111", "", "private", 1100, 1, 0));
        db.saveSystemMessage("sms1", "g1", "A group has been created");

        // Only the group's own rows come back: the group message and the system notice, not the
        // private message saved in between.
        Cursor c = db.getGroupMessages("g1", 50);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("group hi", c.getString(c.getColumnIndexOrThrow("messagecontent")));
        c.moveToNext();
        // The system notice reads back as message type 2.
        assertEquals(2, c.getShort(c.getColumnIndexOrThrow("messagetype")));
        c.close();
        // Reading the group leaves only the private message unread.
        assertEquals(1, db.getNewMessageCount());

        // The last two arguments set editable to 1 and active to 0, as the next asserts show.
        db.updateGroupInfo("g1", "Old friends", "8801711111111", 1, 0);
        assertEquals("Old friends", db.getGroupName("g1"));
        assertArrayEquals(new String[]{"8801711111111"}, db.getGroupMembers("g1"));
        assertEquals(1, db.isGroupEditable("g1"));
        assertEquals(0, db.isGroupActive("g1"));

        assertNull(db.getGroupName("unknown"));
        // An unknown group gives an empty array, not null.
        assertEquals(0, db.getGroupMembers("unknown").length);
    }

    // ---------------------------------------------------------------- presence, contacts

    @Test
    public void presence_updateSubscriptionAndNumbers() {
        db.setUsername("8801700000000");
        assertEquals("8801712345678", db.normalizeNumber("01712345678"));
        // Spaces, dashes and a leading plus are removed.
        assertEquals("8801712345678", db.normalizeNumber("+880 1712-345678"));
        assertEquals("8801712345678", db.normalizeNumber("008801712345678"));
        assertNull(db.normalizeNumber(null));

        assertEquals(0, db.getPresenceStatus("8801712345678"));
        assertFalse(db.containsNumber("01712345678"));
        // An unknown number comes back as given, not normalized.
        assertEquals("01712345678", db.resolveNumber("01712345678"));

        // Presence state 2 counts as presence but not as online; only state 1 makes
        // getOnlineStatus return 1.
        db.updateStatus("8801712345678", 2, "in a meeting");
        assertEquals(2, db.getPresenceStatus("01712345678"));
        assertEquals(0, db.getOnlineStatus("8801712345678"));
        db.updateStatus("8801712345678", 1, "");
        assertEquals(1, db.getOnlineStatus("8801712345678"));
        assertEquals(0, db.getPresenceStatus(null));
        // A status update alone is enough to make the number subscribed and known to
        // containsNumber.
        assertTrue(db.isSubscribed("8801712345678"));
        assertTrue(db.containsNumber("01712345678"));
        assertEquals("8801712345678", db.resolveNumber("01712345678"));

        Cursor c = db.getPresenceCursor();
        assertTrue(c.moveToFirst());
        assertEquals("8801712345678", c.getString(c.getColumnIndexOrThrow("number")));
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("presencestate")));
        assertEquals("", c.getString(c.getColumnIndexOrThrow("presencenote")));
        c.close();

        db.unsubscribe("8801712345678");
        assertFalse(db.isSubscribed("8801712345678"));
        // Unsubscribing removes the number from the presence cursor as well.
        assertEquals(0, db.getPresenceCursor().getCount());

        // No hash is stored until updateContactPic is called.
        assertNull(db.getContactPicHash("8801712345678"));
        db.updateContactPic("8801712345678", "abc123");
        assertEquals("abc123", db.getContactPicHash("8801712345678"));
    }

    // ---------------------------------------------------------------- logs

    @Test
    public void callLog_newestFirst_andLastDialedNumber() {
        // With no call logged, the result is an empty string, not null.
        assertEquals("", db.getLastDialedNumber());
        db.saveCallLog("111", 2, 1000, 65000);
        db.saveCallLog("222", 1, 3000, 5000);
        db.saveCallLog("333", 2, 2000, 0);
        db.saveCallLog("444", 3, 4000, 0);

        // Rows come newest first: 444 (4000), 222 (3000), 333 (2000), 111 (1000).
        Cursor c = db.getCallLogs();
        c.moveToFirst();
        // Position 3 is the oldest call, 111. readAt leaves the cursor there, so the next three
        // asserts also read that row.
        assertEquals("65000", readAt(c, 3, "duration"));
        // The duration is stored in milliseconds and mininsec holds whole seconds: 65000 gives 65.
        assertEquals(65, c.getInt(c.getColumnIndexOrThrow("mininsec")));
        assertEquals(2, c.getInt(c.getColumnIndexOrThrow("type")));
        assertEquals(1000, c.getLong(c.getColumnIndexOrThrow("time")));
        assertEquals(Arrays.asList("444", "222", "333", "111"), column(c, "number"));
        // The newest type-2 entry wins: 333 at 2000 over 111 at 1000, although 222 and 444 are
        // newer with other types.
        assertEquals("333", db.getLastDialedNumber());
    }

    /**
     * Moves the cursor and leaves it at that position for later reads.
     */
    private static String readAt(Cursor c, int position, String name) {
        c.moveToPosition(position);
        return c.getString(c.getColumnIndexOrThrow(name));
    }

    @Test
    public void smsLog_newestFirst() {
        db.saveSmsLog("111", "first", 1000);
        db.saveSmsLog("222", "second", 2000);
        Cursor c = db.getSmsLog();
        c.moveToFirst();
        assertEquals("second", c.getString(c.getColumnIndexOrThrow("content")));
        assertEquals(2000, c.getLong(c.getColumnIndexOrThrow("time")));
        // Rows come newest first; column also closes the cursor.
        assertEquals(Arrays.asList("222", "111"), column(c, "number"));
    }

    // ---------------------------------------------------------------- money

    @Test
    public void topUp_insertAndStatusUpdate() {
        TopUpLogEntry entry = new TopUpLogEntry();
        entry.requestId = 17;
        entry.number = "8801712345678";
        entry.amount = "50";
        entry.status = 2;
        entry.time = 1000;
        // Status 2 is the only status getHistoryNumbers reports, so entry 17 is listed and entry
        // 18 (status 1) is not.
        db.insert(entry);
        TopUpLogEntry done = new TopUpLogEntry();
        done.requestId = 18;
        done.number = "8801722222222";
        done.amount = "20";
        done.status = 1;
        done.time = 2000;
        db.insert(done);

        assertArrayEquals(new String[]{"17"}, db.getHistoryNumbers());
        // This overload takes the status first, then the request id.
        db.updateStatus(1, 17);
        assertEquals(0, db.getHistoryNumbers().length);

        Cursor c = db.getHistoryCursor();
        assertEquals(2, c.getCount());
        // History is newest first, so position 1 holds entry 17 (time 1000) after entry 18 (time
        // 2000).
        c.moveToPosition(1);
        assertEquals("8801712345678", c.getString(c.getColumnIndexOrThrow("number")));
        assertEquals("50", c.getString(c.getColumnIndexOrThrow("amount")));
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("status")));
        assertEquals(1000, c.getLong(c.getColumnIndexOrThrow("time")));
        c.close();
    }

    @Test
    public void transfer_insertAndStatusUpdate() {
        assertEquals(0, db.getStoredAccounts().length);
        // The record's first argument is the id that getStoredAccounts returns as text; the fourth
        // is the status, 2 here.
        db.insertTransfer(new TransferRecord(501, "8801712345678", "Ann", 2, 1000));
        db.insertTransfer(new TransferRecord(502, "8801722222222", "Bob", 2, 2000));
        assertArrayEquals(new String[]{"501", "502"}, db.getStoredAccounts());
        // Setting 501 to 0 drops it from the list, leaving 502.
        db.updateTransferStatus(501, 0);
        assertArrayEquals(new String[]{"502"}, db.getStoredAccounts());
    }

    // ---------------------------------------------------------------- loaders' refresh, life cycle

    private static class Counter extends ContentObserver {
        int changes;

        Counter() {
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        public void onChange(boolean selfChange) {
            changes++;
        }
    }

    private Counter watch(Uri uri) {
        Counter counter = new Counter();
        // Descendant URIs are watched too, so a change on a child of the URI also counts.
        app.getContentResolver().registerContentObserver(uri, true, counter);
        return counter;
    }

    @Test
    public void writes_notifyTheUrisTheLoadersWatch() {
        Counter messages = watch(ChatDatabase.MESSAGE_URI);
        Counter presence = watch(ChatDatabase.PRESENCE_URI);
        Counter calls = watch(ChatDatabase.CALL_LOG_URI);

        db.saveMessage(message("8801711111111", "", "hi", 1000, 1, 0));
        db.updateStatus("8801711111111", 1, "");
        db.saveCallLog("111", 2, 1000, 0);
        // Delivers the queued notifications. Each write has notified exactly its own URI once.
        ShadowLooper.idleMainLooper();
        assertEquals(1, messages.changes);
        assertEquals(1, presence.changes);
        assertEquals(1, calls.changes);

        // A cursor handed to a loader is told about the change too.
        Cursor cursor = db.getMessages("8801711111111", 50);
        Counter cursorObserver = new Counter();
        cursor.registerContentObserver(cursorObserver);
        // A group message also notifies MESSAGE_URI, raising that count to 2.
        db.saveGroupMessage(message("8801711111111", "g1", "group", 2000, 1, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(2, messages.changes);
        // Only asks for at least one change, since the cursor may be notified more than once.
        assertTrue(cursorObserver.changes > 0);
        cursor.close();
    }

    @Test
    public void closeAndFlush_keepTheDataAndReopen() {
        db.saveSmsLog("111", "kept", 1000);
        db.flush();
        db.close();
        // Data flushed before close is read back through getInstance after the close.
        assertEquals(1, ChatDatabase.getInstance(app).getSmsLog().getCount());
        // Nothing is asserted here; the test passes as long as these two calls return without an
        // exception.
        db.loadGroups();
        db.loadMessages();
    }
}
