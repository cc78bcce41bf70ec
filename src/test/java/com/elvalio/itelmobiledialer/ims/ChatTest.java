/*
 * Tests instant messaging between this app and ImPeer accounts on the same switch. setUp clears
 * the ChatDatabase singleton, loads the contacts file, seeds credentials, launches AppHost and
 * registers the peer carol. Tests drive the chat screens through host actions and check what the
 * peer receives as MESSAGE or NOTIFY requests, what the screen shows and what the messages table
 * stores. Group tests start from carolMakesTeam, which returns the group id; said and members read
 * later group notices. store seeds history rows directly, and jpeg builds single-colour pictures.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.SipMessage;
import com.elvalio.mobiledialer.inaani.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import data.chat.local.db.ChatDatabase;
import data.chat.local.db.ChatMessage;
import stubs.contacts.ContactsStandIn;
import stubs.host.AppHost;
import stubs.host.HostContextImpl;
import stubs.host.HostMicrophone;
import stubs.host.HostTabHost;
import stubs.peer.ImPeer;

/**
 * HostMicrophone joins the shadows used by the dialer tests, for the recordings made with
 * recordSound.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostTabHost.class, HostContextImpl.class, HostMicrophone.class})
public class ChatTest {

    private Application app;
    private AppHost host;
    private ImPeer carol;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The database singleton is cleared so each test opens a fresh database instead of one
        // left behind by an earlier test.
        Field instance = ChatDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Contacts come from the text file loaded by ContactsStandIn, so the names tapped in the
        // lists map to the peers' numbers.
        ContactsStandIn.install(new File("stubs/java/stubs/contacts/contacts.txt"));
        app.getSharedPreferences("MobileDialer", 0).edit().putString("op_code", "12")
                .putString("username", "15555550100").putString("password", "s3cret").commit();
        host = new AppHost();
        host.launch();
        // A 200 answer to the peer's REGISTER means it can now send and receive through the
        // switch.
        carol = new ImPeer("15555550102", 5060, "inaani.test");
        assertEquals(200, carol.register("pass102"));
        // Two seconds let the app register and load its lists before the first tap.
        host.settle(2000);
    }

    @After
    public void tearDown() throws Exception {
        carol.close();
        host.close();
    }

    @Test
    public void chatSendsToTheOtherAccountShowsItsAnswerAndNotifiesWhenClosed() throws Exception {
        host.act("tap tab 3");
        host.act("tap Carol Chen");
        host.settle(500);
        assertTrue(host.screen(), host.screen().contains("[name] Carol Chen") && host.screen().contains("[number] 15555550102"));
        host.act("type message_out Hello Carol");
        host.act("tap button_send");
        host.settle(1000);
        SipMessage got = carol.next("MESSAGE", 5000);
        assertNotNull(got);
        assertEquals("Hello Carol", got.bodyText());
        host.settle(500);
        // deliverystatus 200 is stored against the sent text once the peer's 200 answer reaches
        // the app.
        android.database.Cursor sent = ChatDatabase.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT deliverystatus FROM messages WHERE messagecontent = ?", new String[]{"Hello Carol"});
        assertTrue(sent.moveToFirst());
        assertEquals(200, sent.getInt(0));
        sent.close();

        // With a null group, sendText sends a one-to-one text to the app's number.
        assertEquals(200, carol.sendText("15555550100", null, "Hi back"));
        host.settle(800);
        assertTrue(host.screen(), host.screen().contains("[message_he] Hi back"));

        // After leaving the chat screen the next text cannot be shown there, so it must raise a
        // notification and a count of 1 in the list.
        host.act("back");
        host.settle(300);
        assertEquals(200, carol.sendText("15555550100", null, "Are you there?"));
        host.settle(800);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
        assertTrue(host.screen(), host.screen().contains("[notification] 1"));
    }

    @Test
    public void groupFromAddPeopleReachesTheOtherMember() throws Exception {
        host.act("tap tab 3");
        host.act("tap Carol Chen");
        host.settle(500);
        // The group is built from the open chat's menu: the other contact is ticked, a name is
        // typed and OK is pressed. The peer then gets an op=created notice naming the group and
        // the third member.
        host.act("tap imageViewMenu");
        host.act("tap textViewAddPeople");
        host.settle(300);
        host.act("tap Bob Baker");
        host.act("type people_group_name Team");
        host.act("tap people_ok");
        host.settle(1500);
        SipMessage created = carol.next("MESSAGE", 5000);
        assertNotNull(created);
        assertTrue(created.bodyText(), created.bodyText().contains("op=created")
                && created.bodyText().contains("name=Team") && created.bodyText().contains("15555550101"));
        host.settle(800);
        assertTrue(host.screen(), host.screen().contains("[name] Team")
                && host.screen().contains("A group has been created."));
        // The group id is cut from the creation notice with the same pattern carolMakesTeam uses.
        // A null recipient together with that id sends the text to the group.
        assertEquals(200, carol.sendText(null, created.bodyText().replaceAll("(?s).*group=(\\w+).*", "$1"), "Hello team"));
        host.settle(800);
        assertTrue(host.screen(), host.screen().contains("[message_he] Hello team"));
    }

    @Test
    public void aContactsPictureIsFetchedWhileAGroupChatIsOpen() throws Exception {
        carolMakesTeam();
        host.act("tap tab 3");
        host.act("tap Team");
        assertTrue(host.screen(), host.screen().contains("[name] Team"));
        byte[] hers = Files.readAllBytes(jpeg(new File(app.getCacheDir(), "hers.jpg"), 0x3355cc).toPath());
        // uploadPicture returns 0 here. The app must then fetch the picture while the group chat
        // is open and store it byte for byte in ProfilePicManager's file for that number.
        assertEquals(0, carol.uploadPicture("http://127.0.0.1:9700/", "pass102", hers));
        host.settle(2000);
        assertArrayEquals(hers, Files.readAllBytes(ProfilePicManager.getProfilePicFile(app, "15555550102").toPath()));
    }

    @Test
    public void fileVideoAndVoiceNoteReachTheOtherAccountAndHerVoiceNoteShowsInTheChat() throws Exception {
        // The 70000 bytes come from a seeded Random, so every run sends the same content.
        // fileCarolGets joins MESSAGE bodies until that many bytes have arrived.
        byte[] data = new byte[70000];
        new Random(6).nextBytes(data);
        File chosen = new File(app.getCacheDir(), "report.pdf");
        Files.write(chosen.toPath(), data);
        host.act("tap tab 3");
        host.act("tap Carol Chen");
        // A [file]: reference to a file that does not exist must be refused with a toast before
        // anything is sent.
        host.act("type message_out [file]:" + new File(app.getCacheDir(), "missing.jpg"));
        host.act("tap button_send");
        assertEquals("The file is not valid and cannot be sent.", ShadowToast.getTextOfLatestToast());
        host.act("tap button_filetransfer");
        host.act("tap Choose file");
        // answer returns the chosen file to the app as the picker's result.
        host.act("answer " + chosen);
        assertArrayEquals(data, fileCarolGets(data.length));
        host.settle(500);
        android.database.sqlite.SQLiteDatabase db = ChatDatabase.getInstance(app).getReadableDatabase();
        assertEquals(200, android.database.DatabaseUtils.longForQuery(db,
                "SELECT deliverystatus FROM messages WHERE messagecontent = ?", new String[]{"[file]:" + chosen}));
        assertTrue(host.screen(), host.screen().contains("[message_multimedia_me]"));

        // A file named like a recording shows with a play control. Its stored content is the path
        // after the seven-character [file]: prefix, which is why substring(7) is used.
        assertEquals(200, carol.sendFile("15555550100", "RECORDING_20261213_060000.m4a", "See you at six".getBytes()));
        host.settle(800);
        assertTrue(host.screen(), host.screen().contains("[play_pause_textview_he] Play"));
        String received = android.database.DatabaseUtils.stringForQuery(db,
                "SELECT messagecontent FROM messages WHERE messagetype = 1", null);
        assertEquals("See you at six", new String(Files.readAllBytes(new File(received.substring(7)).toPath())));

        // The clip and the sound take bytes 0 to 40000 and 40000 to 50000 of the same data, so
        // each can be told apart at the far end.
        File clip = new File(app.getCacheDir(), "VID_0600.mp4"), sound = new File(app.getCacheDir(), "heard.m4a");
        Files.write(clip.toPath(), java.util.Arrays.copyOf(data, 40000));
        Files.write(sound.toPath(), java.util.Arrays.copyOfRange(data, 40000, 50000));
        host.act("tap Video");
        host.act("answer " + clip);
        assertArrayEquals(Files.readAllBytes(clip.toPath()), fileCarolGets(40000));
        host.act("tap button_sound");
        // Two holds are made. The count below shows that only one recording was stored as sent,
        // and its bytes are what the peer receives.
        host.act("hold recordSound 0.5 " + sound);
        host.act("hold recordSound 1.2 " + sound);
        assertArrayEquals(Files.readAllBytes(sound.toPath()), fileCarolGets(10000));
        host.settle(500);
        // Exactly one row with messagetype 0 and a path under Recordings must have status 200.
        assertEquals(1, android.database.DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM messages WHERE messagetype = 0"
                + " AND messagecontent LIKE ? AND deliverystatus = 200", new String[]{"[file]:%/Recordings/RECORDING_%.m4a"}));
    }

    @Test
    public void aCancelledVideoLeavesTheSentPhoto() throws Exception {
        host.act("tap tab 3");
        host.act("tap Carol Chen");
        host.act("tap button_filetransfer");
        host.act("tap Camera");
        // The camera result is answered with a JPEG, and the shot is saved into the public
        // Pictures directory, which then holds one file.
        host.act("answer " + jpeg(new File(app.getCacheDir(), "snap.jpg"), 0x3355cc));
        File[] shot = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, shot.length);
        host.act("tap Video");
        // An empty answer cancels the video capture, and the photo taken before must still exist.
        host.act("answer");
        assertTrue(shot[0].exists());
    }

    // Joins MESSAGE bodies until length bytes have arrived, or until 5 seconds pass with no new
    // message. The caller compares the result with the file it sent.
    private byte[] fileCarolGets(int length) throws Exception {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        for (SipMessage m; got.size() < length && (m = carol.next("MESSAGE", 5000)) != null; ) got.write(m.body);
        return got.toByteArray();
    }

    @Test
    public void chatIsRefusedWhenTheOperatorHasNoIm() throws Exception {
        // IM is turned off in the stun info the app holds, and the broadcast then asks the dialer
        // to start a chat with the peer.
        SIPProvider.getStunInfo().IM = false;
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("startims", "15555550102"));
        host.settle(500);
        assertEquals("Instant messaging is not available.", ShadowToast.getTextOfLatestToast());
        assertFalse(host.screen(), host.screen().contains("SendMessageActivity"));
        // Turned back on because getStunInfo serves shared static state, which later tests in the
        // same process would otherwise see switched off.
        SIPProvider.getStunInfo().IM = true;
    }

    /** Carol makes a group "Team" of herself, this account and Bob; gives its id once this account is told. */
    private String carolMakesTeam() throws Exception {
        // The peer asks the switch to create the group with this account and the second contact;
        // 200 means it was accepted.
        assertEquals(200, carol.groupControl("op=create members=15555550100;15555550101 name=Team"));
        host.settle(800);
        // With (?s) the pattern keeps only the word after group=. For example, a body holding
        // "op=created group=g7 name=Team" gives "g7".
        return said(carol, "op=created").replaceAll("(?s).*group=(\\w+).*", "$1");
    }

    /** The body of the next group message the peer gets that holds the text. */
    private static String said(ImPeer peer, String text) throws Exception {
        // Skips messages without the text and gives up with an AssertionError once 5 seconds pass
        // with no message.
        for (SipMessage m; (m = peer.next("MESSAGE", 5000)) != null; ) {
            if (m.bodyText().contains(text)) return m.bodyText();
        }
        throw new AssertionError("no message with " + text);
    }

    private static String members(String body) {
        // Keeps the rest of the line after members=; a line members=a;b gives a;b. If no such line
        // exists, the body is returned unchanged.
        return body.replaceAll("(?s).*members=([^\\r\\n]*).*", "$1");
    }

    @Test
    public void groupMenuRenamesAddsRemovesAndLeavesThroughTheSwitch() throws Exception {
        carolMakesTeam();
        host.act("tap tab 3");
        host.act("tap Team");
        host.act("tap imageViewMenu");
        host.act("tap textViewChangeGroupName");
        host.act("type editTextGroupName Crew");
        host.act("tap buttonOK");
        // Each menu action reaches the peer as a group notice, checked in turn: rename, then add,
        // then remove.
        assertTrue(said(carol, "event=rename").contains("name=Crew"));
        host.act("tap imageViewMenu");
        host.act("tap textViewAddPeople");
        host.act("type people_number_input 15555550103");
        host.act("tap people_add_number");
        host.act("tap people_ok");
        // The member list keeps its creation order, with the added number appended last.
        assertEquals("15555550102;15555550100;15555550101;15555550103", members(said(carol, "event=add")));
        host.act("tap imageViewMenu");
        host.act("tap textViewRemovePeople");
        host.act("tap Bob Baker");
        host.act("tap people_ok");
        // Removing the other contact drops just that number from the list.
        assertEquals("15555550102;15555550100;15555550103", members(said(carol, "event=remove")));
        host.settle(500);
        assertTrue(host.screen(), host.screen().contains("[name] Crew") && host.screen().contains("You changed the group name.")
                && host.screen().contains("You added someone to this group.") && host.screen().contains("You removed someone from the group."));
        host.act("tap imageViewMenu");
        host.act("tap textViewLeaveChat");
        // Leaving removes this account from the list and closes the chat screen.
        assertEquals("15555550102;15555550103", members(said(carol, "event=leave")));
        assertFalse(host.screen(), host.screen().contains("SendMessageActivity"));
    }

    @Test
    public void anotherMembersGroupChangesAreKeptAsTheirTexts() throws Exception {
        String group = carolMakesTeam();
        host.act("tap tab 3");
        host.act("tap Team");
        for (String change : new String[]{"op=rename name=Crew", "op=add members=15555550103", "op=remove members=15555550103",
                "op=remove members=15555550100"}) {
            assertEquals(200, carol.groupControl(change + " group=" + group));
            host.settle(500);
        }
        assertEquals(app.getString(R.string.you_have_been_kicked), ShadowToast.getTextOfLatestToast());
        assertFalse(host.screen(), host.screen().contains("SendMessageActivity"));
        android.database.Cursor c = ChatDatabase.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT messagecontent FROM messages WHERE groupid = ? ORDER BY _id", new String[]{group});
        StringBuilder texts = new StringBuilder();
        while (c.moveToNext()) texts.append(c.getString(0)).append('|');
        c.close();
        // Each change is stored as a generic text in _id order, starting with the join message.
        assertEquals("Carol Chen added you to this group.|A member changed the group name.|A member added someone to the group."
                + "|A member removed someone from the group.|You were removed from the group.|", texts.toString());
    }

    @Test
    public void aTextInTheGroupAfterAForwardFromItGoesToTheGroup() throws Exception {
        String group = carolMakesTeam();
        host.act("tap tab 3");
        host.act("tap Team");
        assertEquals(200, carol.sendText(null, group, "Hi team"));
        host.settle(800);
        host.act("long contact_name_he");
        host.act("tap option_forward");
        // Forward opens an outside contact picker. The test answers the last collected intent as
        // the top activity's result, choosing the first contact.
        shadowOf((Activity) ReflectionHelpers.callInstanceMethod(host, "top")).receiveResult(host.outside.get(host.outside.size() - 1),
                Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/1")));
        host.settle(500);
        host.act("back");
        host.act("type message_out Back in the team");
        host.act("tap button_send");
        SipMessage got;
        while ((got = carol.next("MESSAGE", 5000)) != null && !got.bodyText().equals("Back in the team")) ;
        assertNotNull(got);
        // After forwarding and going back, the next text still goes to the group, as its
        // X-Group-Id header carrying the group id shows.
        assertEquals(group, got.header("X-Group-Id"));
    }

    @Test
    public void membersDialogMessageOptionsAndEmoticonPad() throws Exception {
        carolMakesTeam();
        host.act("tap tab 3");
        host.act("tap Team");
        host.act("tap contact_info_bar");
        // The members dialog counts the creator, this account and the other contact, giving 3.
        assertTrue(host.screen(), host.screen().contains("[members_dialog_title] Team (3 members)"));
        // Tapping a member opens a one-to-one chat with that member.
        host.act("tap Carol Chen  (15555550102)");
        host.settle(300);
        assertTrue(host.screen(), host.screen().contains("[name] Carol Chen"));
        assertEquals(200, carol.sendText("15555550100", null, "Hi back"));
        host.settle(800);
        host.act("long contact_name_he");
        host.act("tap option_copy");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hi back", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        host.act("long contact_name_he");
        host.act("tap option_forward");
        Intent pick = host.outside.get(host.outside.size() - 1);
        shadowOf((Activity) ReflectionHelpers.callInstanceMethod(host, "top")).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/1")));
        host.settle(500);
        // Forward opens the picked contact's chat with the copied text already in the input field.
        assertTrue(host.screen(), host.screen().contains("[name] Bob Baker") && host.screen().contains("edit: Hi back"));
        host.act("tap button_emoticon");
        // The emoticon is appended as text, so the message sent is the forwarded text followed by
        // :D.
        host.act("tap :D");
        // The second contact's peer is registered only for this check and is closed by
        // try-with-resources.
        try (ImPeer bob = new ImPeer("15555550101", 5060, "inaani.test")) {
            assertEquals(200, bob.register("pass101"));
            host.act("tap button_send");
            SipMessage got = bob.next("MESSAGE", 5000);
            assertNotNull(got);
            assertEquals("Hi back:D", got.bodyText());
        }
    }

    @Test
    public void historyPagesInFiftyAtATimeWhenScrolledToTheTop() throws Exception {
        // Sixty incoming rows with status 200 are stored one second apart, which fixes their
        // order.
        for (int i = 1; i <= 60; i++) store("Message " + i, 1, 200);
        host.act("tap tab 3");
        host.act("tap Carol Chen");
        host.settle(500);
        SendMessageActivity chat = (SendMessageActivity) ReflectionHelpers.callInstanceMethod(host, "top");
        // Only the newest 50 load at first. Scrolling to row 0 loads the remaining 10 and keeps
        // the previous top row in view, now at position 10.
        assertEquals(50, chat.messageList.getCount());
        chat.messageList.setSelection(0);
        host.settle(800);
        assertEquals(60, chat.messageList.getCount());
        assertEquals(10, chat.messageList.getFirstVisiblePosition());
        // A second scroll to the top loads nothing more: the count stays at 60, and the oldest
        // message is shown.
        chat.messageList.setSelection(0);
        host.settle(800);
        assertEquals(60, chat.messageList.getCount());
        assertTrue(host.screen(), host.screen().contains("[message_he] Message 1\n"));
    }

    @Test
    public void eachDeliveryStatusHasItsIcon() throws Exception {
        // Each status maps to the icon at the same index below: 404 failed, 200 success, 100
        // pending and -1 trying.
        int[] statuses = {404, 200, 100, -1};
        for (int status : statuses) store("Sent " + status, 0, status);
        host.act("tap tab 3");
        host.act("tap Carol Chen");
        host.settle(500);
        SendMessageActivity chat = (SendMessageActivity) ReflectionHelpers.callInstanceMethod(host, "top");
        int[] icons = {R.drawable.ims_sending_failed, R.drawable.ims_sending_success, R.drawable.ims_sending_pending,
                R.drawable.ims_sending_trying};
        for (int i = 0; i < statuses.length; i++) {
            // Rows are built through the adapter for each position, so the check does not depend
            // on which rows are on screen.
            View row = chat.messageList.getAdapter().getView(i, null, chat.messageList);
            assertEquals("Sent " + statuses[i], ((TextView) row.findViewById(R.id.message_me)).getText().toString());
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.delivery_status)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void ownStatusReachesAWatcherAndTheContactsIsShown() throws Exception {
        // The peer subscribes to this account's presence, so each change reaches it as a NOTIFY.
        assertEquals(200, carol.subscribe("15555550100"));
        host.act("tap tab 3");
        host.act("tap ims_my_status");
        host.act("tap Busy");
        host.act("type ims_status_note In a meeting");
        host.act("tap OK");
        SipMessage n;
        while ((n = carol.next("NOTIFY", 5000)) != null && !n.bodyText().contains("In a meeting")) ;
        assertNotNull(n);
        assertTrue(n.bodyText(), n.bodyText().contains("status=busy"));

        // The peer's presence appears as the note in the contact list and as the state icon in the
        // chat. A later change updates the icon without reopening the chat.
        assertEquals(200, carol.publish("away", "Out for lunch"));
        host.settle(800);
        assertTrue(host.screen(), host.screen().contains("[ims_contact_note] Out for lunch"));
        host.act("tap Carol Chen");
        host.settle(500);
        ImageView state = (ImageView) ((Activity) ReflectionHelpers.callInstanceMethod(host, "top")).findViewById(R.id.state);
        assertEquals(android.R.drawable.presence_away, shadowOf(state.getDrawable()).getCreatedFromResId());
        assertEquals(200, carol.publish("busy", "Driving"));
        host.settle(800);
        assertEquals(android.R.drawable.presence_busy, shadowOf(state.getDrawable()).getCreatedFromResId());
    }

    // Counter shared by the store calls in one test, giving each row its own timestamp and call
    // id.
    private long stored;

    private void store(String text, int direction, int status) {
        ChatMessage m = new ChatMessage();
        m.content = text;
        m.user = "15555550102";
        m.status = status;
        // Timestamps step by 1000 ms from a fixed base; for example, the third row stored gets the
        // base plus 2000.
        m.timestamp = 1700000000000L + stored++ * 1000;
        m.direction = direction;
        m.read = 1;
        m.callId = "seed" + stored;
        ChatDatabase.getInstance(app).saveMessage(m);
    }

    // Writes a 40x40 picture filled with one colour as a JPEG and returns the same file.
    static File jpeg(File file, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        // Walks the pixels row by row: index i is column i % 40 and row i / 40.
        for (int i = 0; i < 40 * 40; i++) {
            image.setRGB(i % 40, i / 40, rgb);
        }
        ImageIO.write(image, "jpg", file);
        return file;
    }

    @Test
    public void ownPictureIsAnnouncedToWatchersAndAContactsPictureShowsInTheChat() throws Exception {
        carol.subscribe("15555550100");
        host.act("tap tab 3");
        host.act("tap ims_my_picture");
        host.act("answer " + jpeg(new File(app.getCacheDir(), "mine.jpg"), 0x33aa33));
        host.settle(2000);
        assertEquals(app.getString(R.string.upload_successfull), ShadowToast.getTextOfLatestToast());
        // The hash of the uploaded picture is kept under mypichash and must appear in a NOTIFY as
        // a pichash line ending in CRLF.
        String hash = app.getSharedPreferences("MobileDialer", 0).getString("mypichash", "");
        assertFalse(hash.isEmpty());
        SipMessage notify = carol.next("NOTIFY", 3000);
        while (notify != null && !notify.bodyText().contains("pichash=" + hash + "\r\n")) {
            notify = carol.next("NOTIFY", 3000);
        }
        assertNotNull(notify);

        host.act("tap Carol Chen");
        assertEquals(200, carol.sendText("15555550100", null, "See my picture"));
        host.settle(1000);
        byte[] hers = Files.readAllBytes(jpeg(new File(app.getCacheDir(), "hers.jpg"), 0x3355cc).toPath());
        assertEquals(0, carol.uploadPicture("http://127.0.0.1:9700/", "pass102", hers));
        host.settle(2000);
        assertArrayEquals(hers, Files.readAllBytes(ProfilePicManager.getProfilePicFile(app, "15555550102").toPath()));
        ImageView avatar = ((Activity) ReflectionHelpers.callInstanceMethod(host, "top")).findViewById(R.id.contact_image_he);
        Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        // JPEG is lossy, so the centre pixel is compared with the uploaded colour within a
        // tolerance: the red and blue differences together must stay under 24.
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - 0x33) + Math.abs(Color.blue(pixel) - 0xcc) < 24);
    }
}
