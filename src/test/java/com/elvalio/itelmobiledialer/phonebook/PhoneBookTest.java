/*
 * Exercises the phone book under Robolectric, with shadows for the tab host and the context,
 * contacts installed from contacts.txt, and AppHost, which launches the app, takes text commands
 * such as "tap tab 1" and returns the screen as text. setUp resets the ChatDatabase singleton and
 * records every intent sent on the dialer GUI action, so tests can check commands the UI emits.
 * The end-to-end tests call launch first, which saves a login before the app starts; the others
 * build CustomLinearLayout or ShowDetailsFragment directly. tearDown puts back the static
 * SIPProvider and VideoCallSupport values that tests change.
 */
package com.elvalio.itelmobiledialer.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.video.VideoCallSupport;
import com.elvalio.mobiledialer.inaani.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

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
public class PhoneBookTest {

    private Application app;
    // Assigned only in launch, so tearDown closes it only when a test launched the app.
    private AppHost host;
    // Appended in delivery order by the receiver from setUp, so the last element is the latest
    // command the UI sent.
    private final List<Intent> commands = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field instance = ChatDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, hence the null target; clearing it keeps an instance from an
        // earlier test from being reused.
        instance.set(null, null);
        // A relative path, resolved against the working directory the tests run from.
        ContactsStandIn.install(new File("stubs/java/stubs/contacts/contacts.txt"));
        // Registered on the application's LocalBroadcastManager, which delivers on the main
        // thread, so tests must idle the main looper before reading commands.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                commands.add(intent);
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
    }

    @After
    public void tearDown() throws Exception {
        if (host != null) host.close();
        // Static values outlive the test instance, so each is put back to its default before the
        // next test.
        SIPProvider.registered = false;
        SIPProvider.setStunInfo(null);
        VideoCallSupport.enabled = false;
    }

    private void launch() throws Exception {
        // commit writes synchronously, so the operator code, username and password are stored
        // before the app starts and reads them.
        app.getSharedPreferences("MobileDialer", 0).edit().putString("op_code", "12")
                .putString("username", "15555550100").putString("password", "s3cret").commit();
        host = new AppHost();
        host.launch();
        // Gives startup two seconds before the first command.
        host.settle(2000);
    }

    @Test
    public void contactsTabSearchesOpensAContactAndReTappingGoesBack() throws Exception {
        launch();
        host.act("tap tab 1");
        String list = host.screen();
        // The screen text lists entries in list order: the name starting with a digit must come
        // before a name starting with D, and the side index shows both a "#" and a "D" entry.
        assertTrue(list, list.indexOf("2nd Street Pizza") < list.indexOf("Dave Dunn") && list.contains("[] #")
                && list.contains("[] D"));
        // Typing "ca" filters the list, so a contact whose name lacks those letters disappears.
        host.act("type search_text ca");
        host.settle(300);
        assertFalse(host.screen(), host.screen().contains("Bob Baker"));
        // Opens a matching contact, whose details show its display name and a Home number type.
        host.act("tap Carol Chen");
        host.settle(300);
        assertTrue(host.screen(), host.screen().contains("[display_name] Carol Chen") && host.screen().contains("[type] Home"));
        host.act("tap tab 1");
        host.settle(300);
        // Tapping the active tab once leaves the details, so no display_name field remains.
        assertFalse(host.screen(), host.screen().contains("display_name"));
        host.act("tap tab 1");
        host.settle(300);
        // The second tap shows the full list again, including the name the search had filtered
        // out.
        assertTrue(host.screen(), host.screen().contains("[contact_name] Bob Baker"));
    }

    @Test
    public void contactsAppImRowOpensTheChat() throws Exception {
        launch();
        // AppHost keeps its screens in a stack field; the root entry's ActivityController is
        // reached by reflection so the view intent reaches the running activity as a new intent
        // rather than a fresh launch.
        Field stack = AppHost.class.getDeclaredField("stack");
        stack.setAccessible(true);
        Object root = ((List<?>) stack.get(host)).get(0);
        Field controller = root.getClass().getDeclaredField("controller");
        controller.setAccessible(true);
        // Bob Baker's third data row is this app's IM row (contacts.txt).
        ((org.robolectric.android.controller.ActivityController<?>) controller.get(root))
                .newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("content://com.android.contacts/data/3")));
        // Gives the activity time to resolve the data row and open SendMessageActivity for that
        // contact.
        host.settle(1500);
        assertTrue(host.screen(), host.screen().contains("SendMessageActivity") && host.screen().contains("[name] Bob Baker"));
    }

    @Test
    public void sideIndexGroupsNamesByFirstLetterAndDigitsUnderHash() {
        // Five names in this order: two starting with a or A, one with B, two with digits. Each
        // index entry holds letter, first row and last row, so the A names share "A 0 1" whatever
        // their case, B is "B 2 2", and both digit names fall under "# 3 4".
        MatrixCursor names = new MatrixCursor(new String[]{"display_name"});
        for (String n : new String[]{"alan", "Alice", "Bob", "7 Eleven", "9 Lives"}) names.addRow(new Object[]{n});
        // A layout built with a null attribute set, used only to call buildIndexFromCursor.
        ArrayList<Object[]> index = new CustomLinearLayout(app, null).buildIndexFromCursor(names, "display_name");
        assertEquals(3, index.size());
        assertEquals("A 0 1", index.get(0)[0] + " " + index.get(0)[1] + " " + index.get(0)[2]);
        assertEquals("B 2 2", index.get(1)[0] + " " + index.get(1)[1] + " " + index.get(1)[2]);
        assertEquals("# 3 4", index.get(2)[0] + " " + index.get(2)[1] + " " + index.get(2)[2]);
    }

    @Test
    public void sideIndexLoadedBeforeLayoutShowsOnceLaidOut() {
        CustomLinearLayout side = new CustomLinearLayout(app, null);
        ArrayList<Object[]> index = new ArrayList<Object[]>();
        index.add(new Object[]{"A", 0, 1});
        index.add(new Object[]{"B", 2, 2});
        // The index is loaded before the view has any size.
        side.loadSideIndex(index);
        side.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // After measure and layout at 40 by 400, each of the two entries must have become a child
        // view.
        side.layout(0, 0, 40, 400);
        assertEquals(2, side.getChildCount());
    }

    @Test
    public void editBeforeAContactIsShownDoesNothing() {
        // No arguments are set on the fragment, so no contact is being shown.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ShowDetailsFragment fragment = new ShowDetailsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.getView().findViewById(R.id.edit).performClick();
        // getNextStartedActivity returns null when nothing was started, so the edit click must not
        // launch anything.
        assertEquals(null, org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity());
    }

    // Hosts ShowDetailsFragment for the contact with _id 2 in a fresh activity, idles the looper
    // so work posted during creation runs, and returns its number list laid out at 480 by 800.
    // Each call starts over, so static flags changed between calls are read again.
    private ListView details() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ShowDetailsFragment fragment = new ShowDetailsFragment();
        Bundle args = new Bundle();
        args.putString("name", "Carol Chen");
        args.putLong("_id", 2);
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        ListView numbers = fragment.getView().findViewById(R.id.phoneno);
        // A ListView makes row views only during layout; without measure and layout getChildAt
        // would return null.
        numbers.measure(0, 0);
        numbers.layout(0, 0, 480, 800);
        return numbers;
    }

    private static int shown(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void numberButtonsFollowRegistrationOperatorFlagsAndAppUsers() {
        // Records a status for the first number, whose row the assertions below treat as an app
        // user's; the second row is another number.
        ChatDatabase.getInstance(app).updateStatus("15555550102", 1, "");
        StunInfo flags = new StunInfo();
        flags.SMS = true;
        flags.VIDEO = true;
        // The operator flags allow SMS and video; they are set globally through SIPProvider.
        SIPProvider.setStunInfo(flags);

        // Unregistered: SMS and IM stay hidden even though the flags allow SMS.
        SIPProvider.registered = false;
        ListView rows = details();
        assertEquals(View.GONE, shown(rows.getChildAt(0), R.id.sms_button));
        assertEquals(View.GONE, shown(rows.getChildAt(0), R.id.ims_button));

        // Registered: the app user's row shows SMS and IM but no video while VideoCallSupport is
        // off, and the other row shows SMS only.
        SIPProvider.registered = true;
        rows = details();
        View appUser = rows.getChildAt(0);
        View other = rows.getChildAt(1);
        assertEquals(View.VISIBLE, shown(appUser, R.id.sms_button));
        assertEquals(View.VISIBLE, shown(appUser, R.id.ims_button));
        assertEquals(View.GONE, shown(appUser, R.id.video_call_button));
        assertEquals(View.VISIBLE, shown(other, R.id.sms_button));
        assertEquals(View.GONE, shown(other, R.id.ims_button));

        // With video support on the video button appears; tapping IM then sends a command whose
        // startims extra is that row's number, caught by the setUp receiver once the looper is
        // idled.
        VideoCallSupport.enabled = true;
        rows = details();
        assertEquals(View.VISIBLE, shown(rows.getChildAt(0), R.id.video_call_button));
        rows.getChildAt(0).findViewById(R.id.ims_button).performClick();
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("15555550102", commands.get(commands.size() - 1).getStringExtra("startims"));

        // Clearing the operator's SMS flag hides SMS again even while registered.
        flags.SMS = false;
        rows = details();
        assertEquals(View.GONE, shown(rows.getChildAt(1), R.id.sms_button));
    }
}
