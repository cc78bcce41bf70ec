/*
 * Tests the call-log tab and its detail screen, using calls written straight into the chat
 * database and contacts loaded from a text file. The first test drives the whole app through
 * AppHost. It checks row order, names and formatted durations, a tap that puts the number on the
 * dialpad, and the detail screen opened from a row. From there it sends an SMS. The other tests
 * build CallLogActivity or LogDetailActivity alone with Robolectric and check the row icons, the
 * create-contact intent for an unknown number and the result returned on call.
 */
package com.elvalio.itelmobiledialer.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

import com.elvalio.mobiledialer.inaani.R;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import data.chat.local.db.ChatDatabase;
import stubs.contacts.ContactsStandIn;
import stubs.host.AppHost;
import stubs.host.HostContextImpl;
import stubs.host.HostTabHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostTabHost.class, HostContextImpl.class})
public class CallLogTest {

    private Application app;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // ChatDatabase keeps a static singleton. Clearing it by reflection makes getInstance open
        // a fresh database rather than reuse one an earlier test left behind.
        Field instance = ChatDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ContactsStandIn.install(new File("stubs/java/stubs/contacts/contacts.txt"));
    }

    @After
    public void tearDown() throws Exception {
        if (host != null) host.close();
    }

    @Test
    public void callLogTabListsCallsNewestFirstAndPutsTheNumberOnTheDialpad() throws Exception {
        // The app starts with this account already saved in the MobileDialer preferences.
        app.getSharedPreferences("MobileDialer", 0).edit().putString("op_code", "12")
                .putString("username", "15555550100").putString("password", "s3cret").commit();
        long now = System.currentTimeMillis();
        ChatDatabase db = ChatDatabase.getInstance(app);
        // The last argument is the duration in milliseconds: 3725000 is 3725 s, shown as 1:02:05,
        // and 65000 is 65 s, shown as 1:05. This call started two hours ago, the next one a minute
        // ago.
        db.saveCallLog("15555559999", 1, now - 7200000, 3725000);
        db.saveCallLog("15555550101", 2, now - 60000, 65000);
        host = new AppHost();
        host.launch();
        host.settle(2000);
        host.act("tap tab 0");
        host.settle(500);
        String log = host.screen();
        // The call from a minute ago is newer and shows under its contact name, Bob Baker, so its
        // row must come before the two-hour-old unknown number, which shows as the bare number.
        assertTrue(log, log.indexOf("[pcl_name] Bob Baker") < log.indexOf("[pcl_name] 15555559999"));
        assertTrue(log, log.contains("[pcl_duration] 1:05") && log.contains("[pcl_duration] 1:02:05"));

        host.act("tap Bob Baker");
        host.settle(500);
        assertTrue(host.screen(), host.screen().contains("[number] edit: 15555550101"));

        host.act("tap tab 0");
        // Back on the log tab, pcl_next on the first row, the newest call, opens that call's
        // detail screen.
        host.act("tap pcl_next");
        host.settle(500);
        assertTrue(host.screen(), host.screen().contains("LogDetailActivity")
                && host.screen().contains("[c_number] Number: 15555550101"));

        // An SMS started there opens the dialpad's SMS screen, whose message goes out.
        host.act("tap c_sms");
        host.settle(1500);
        assertTrue(host.screen(), host.screen().contains("== SmsActivity") && host.screen().contains("[to1] edit: 15555550101"));
        host.act("type compose hi");
        host.act("tap sms_send");
        host.settle(1500);
        // The message typed on the dialpad's SMS screen is recorded in the database's SMS log.
        assertEquals(1, db.getSmsLog().getCount());
    }

    @Test
    public void rowIconFollowsTheCallType() {
        long now = System.currentTimeMillis();
        ChatDatabase db = ChatDatabase.getInstance(app);
        db.saveCallLog("5550177", 3, now - 3000, 0);
        db.saveCallLog("5550142", 2, now - 2000, 1000);
        db.saveCallLog("5550199", 1, now - 1000, 1000);
        CallLogActivity activity = Robolectric.buildActivity(CallLogActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.widget.ListView list = activity.findViewById(android.R.id.list);
        // A ListView adds row views only once it is measured and laid out; without these calls
        // getChildCount would be 0.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Rows run newest first, the reverse of insertion, so type 1 shows the incoming icon, 2
        // the outgoing one and 3 the missed one.
        int[] expected = {android.R.drawable.sym_call_incoming, android.R.drawable.sym_call_outgoing,
                android.R.drawable.sym_call_missed};
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            View icon = list.getChildAt(i).findViewById(R.id.pcl_type);
            assertEquals(expected[i], shadowOf(icon.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void unknownNumberOffersCreatingAContactWithIt() {
        Intent intent = new Intent(app, LogDetailActivity.class).putExtra("number", "15555559999").putExtra("date", 0L);
        LogDetailActivity activity = Robolectric.buildActivity(LogDetailActivity.class, intent).setup().get();
        // 15555559999 is not in the contacts file, so the existing-contact section is hidden and
        // creating a contact is offered.
        assertEquals(View.GONE, activity.findViewById(R.id.existing_contact).getVisibility());
        activity.findViewById(R.id.c_create_new).performClick();
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("15555559999", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void callFromTheDetailScreenAnswersTheCodeTheCallLogReturnsOn() {
        Intent intent = new Intent(app, LogDetailActivity.class).putExtra("number", "15555550101").putExtra("date", 0L);
        LogDetailActivity activity = Robolectric.buildActivity(LogDetailActivity.class, intent).setup().get();
        // 15555550101 is a contact, so the section shows. Calling returns result 101 to the log
        // and finishes the screen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.existing_contact).getVisibility());
        activity.onClick(activity.findViewById(R.id.c_call));
        assertEquals(101, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
