package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.SipMessage;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import data.chat.local.db.ChatDatabase;
import stubs.contacts.ContactsStandIn;
import stubs.host.AppHost;
import stubs.host.HostContextImpl;
import stubs.host.HostTabHost;
import stubs.peer.ImPeer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostTabHost.class, HostContextImpl.class})
public class ChatTest {

    private Application app;
    private AppHost host;
    private ImPeer carol;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field instance = ChatDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ContactsStandIn.install(new File("stubs/java/stubs/contacts/contacts.txt"));
        app.getSharedPreferences("MobileDialer", 0).edit().putString("op_code", "12")
                .putString("username", "15555550100").putString("password", "s3cret").commit();
        host = new AppHost();
        host.launch();
        carol = new ImPeer("15555550102", 5060, "inaani.test");
        assertEquals(200, carol.register("pass102"));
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
        android.database.Cursor sent = ChatDatabase.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT deliverystatus FROM messages WHERE messagecontent = ?", new String[]{"Hello Carol"});
        assertTrue(sent.moveToFirst());
        assertEquals(200, sent.getInt(0));
        sent.close();

        assertEquals(200, carol.sendText("15555550100", null, "Hi back"));
        host.settle(800);
        assertTrue(host.screen(), host.screen().contains("[message_he] Hi back"));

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
        assertEquals(200, carol.sendText(null, created.bodyText().replaceAll("(?s).*group=(\\w+).*", "$1"), "Hello team"));
        host.settle(800);
        assertTrue(host.screen(), host.screen().contains("[message_he] Hello team"));
    }

    @Test
    public void chatIsRefusedWhenTheOperatorHasNoIm() throws Exception {
        SIPProvider.getStunInfo().IM = false;
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("startims", "15555550102"));
        host.settle(500);
        assertEquals("Instant messaging is not available.", ShadowToast.getTextOfLatestToast());
        assertFalse(host.screen(), host.screen().contains("SendMessageActivity"));
        SIPProvider.getStunInfo().IM = true;
    }
}
