/*
 * Drives the app's screens through AppHost, with the HostTabHost and HostContextImpl shadows.
 * launch resets statics, writes the login to preferences, optionally stores one top-up log row,
 * starts the host and waits for "Registered". Tests act with commands such as "tap id", "type id
 * text", "back" and "tap tab 4", and check host.screen(), where a view shows as its id in brackets
 * followed by its text. shows and toasted poll in 200 ms settle steps. loggedStatus reads the
 * status column of the history cursor's first row.
 */
package com.elvalio.itelmobiledialer.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.inaani.R;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import data.chat.local.db.ChatDatabase;
import data.chat.local.db.TopUpLogEntry;
import stubs.host.AppHost;
import stubs.host.HostContextImpl;
import stubs.host.HostTabHost;

/** Top-up from the README start: the dialpad's button, the history from the dialogue and the More page, a refused login. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostTabHost.class, HostContextImpl.class})
public class TopUpJobTest {

    private AppHost host;
    private Context app;

    /** A fresh process signed in as that switch account; the top-up stand-in knows only some accounts. */
    private void launch(String user, String password, TopUpLogEntry stored) throws Exception {
        // Statics outlive one test in the JVM, so launch resets them before starting the host.
        RootActivity.showSplash = true;
        SIPProvider.registered = false;
        SIPProvider.setStunInfo(null);
        // Clears the static fields tEngine and instance through reflection, so the next
        // getInstance calls build new objects for this application.
        for (Object[] f : new Object[][] { { TopUpEngine.class, "tEngine" }, { ChatDatabase.class, "instance" } }) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the host reads these values when it launches.
        app.getSharedPreferences("MobileDialer", 0).edit().putString("op_code", "12")
                .putString("username", user).putString("password", password).commit();
        // The row is stored before launch, so the history already has it when first shown.
        if (stored != null) {
            ChatDatabase.getInstance(app).insert(stored);
        }
        host = new AppHost();
        host.launch();
        // Passes the screen text as the failure message, and allows 20 s for start-up and
        // registration.
        assertTrue(host.screen(), shows("Registered", 20000));
    }

    @After
    public void tearDown() throws Exception {
        if (host != null) host.close();
        TopUpEngine.getInstance(app).disconnect(); // its connection would outlive the stand-in
    }

    private boolean shows(String text, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The text is checked before the first settle, so text already on screen returns at once.
        while (!host.screen().contains(text)) {
            if (System.currentTimeMillis() > end) return false;
            host.settle(200);
        }
        return true;
    }

    private boolean toasted(String text) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Only the latest toast is checked, and getTextOfLatestToast is null until a toast
        // appears.
        while (ShadowToast.getTextOfLatestToast() == null || !ShadowToast.getTextOfLatestToast().contains(text)) {
            if (System.currentTimeMillis() > end) return false;
            host.settle(200);
        }
        return true;
    }

    private int loggedStatus() {
        Cursor c = ChatDatabase.getInstance(app).getHistoryCursor();
        try {
            // Fails when the history is empty; only the first row the cursor returns is read, and
            // finally closes the cursor even when the assertion throws.
            assertTrue(c.moveToFirst());
            return c.getInt(c.getColumnIndex("status"));
        } finally {
            c.close();
        }
    }

    @Test
    public void topUpFromTheDialpad() throws Exception {
        launch("15555550100", "s3cret", null);
        host.act("tap topup");
        // Answering yes opens the top-up form; the other tests answer no to open the history
        // instead.
        host.act("tap dialogue_yes");
        assertTrue(shows("Bangladesh", 5000));
        host.act("tap topup_country");
        host.act("tap Kenya");
        assertTrue(shows("Airtel Kenya", 5000));
        host.act("tap topup_operator");
        host.act("tap Safaricom");
        assertTrue(shows("[topup_amount] edit", 5000));
        // Amount 5 is below operator 7's minimum of 10, so continue shows the range toast and the
        // form stays, ready for 100.
        host.act("type topup_amount 5");
        host.act("type mobile_number 254712345678");
        host.act("tap button_continue");
        assertTrue(toasted("between 10 and 5000 KES"));
        host.act("type topup_amount 100");
        host.act("tap button_continue");
        // The cost for 100 KES is 100 / 129.50 + 0.25 = 1.022, shown as 1.02 USD.
        assertTrue(shows("[cost] Cost: 1.02 USD", 5000));
        String confirm = host.screen();
        for (String shown : new String[] { "[mobile_number] 254712345678", "[topup_amount] 100 KES", "[country] Kenya",
                "[operator] Safaricom", "[service_type] Airtime" }) {
            assertTrue(shown, confirm.contains(shown));
        }
        host.act("tap confirm_button");
        assertTrue(toasted("Top-up of 100 KES to 254712345678 accepted"));
        assertTrue(shows("[status] Registered", 3000));
        // The accepted top-up is logged with status 2, matching the "Registered" status shown.
        assertEquals(2, loggedStatus());
    }

    @Test
    public void historyRefreshedFromTheServer() throws Exception {
        launch("15555550100", "s3cret", null);
        host.act("tap topup");
        host.act("tap dialogue_yes");
        // No country or operator is picked here; the form's preselected choice is used, which the
        // history later shows as Amount: 20.
        assertTrue(shows("Grameenphone", 5000));
        host.act("type mobile_number 8801712345678");
        host.act("tap button_continue");
        assertTrue(shows("[cost]", 5000));
        host.act("tap confirm_button");
        assertTrue(toasted("accepted"));
        host.act("tap topup");
        host.act("tap dialogue_no");
        // Answering no opens the history, which lists today's top-up under its number.
        assertTrue(shows("[pcl_header] Today", 5000));
        assertTrue(host.screen().contains("[pcl_name] 8801712345678"));
        assertEquals(2, loggedStatus());
        host.act("back");
        host.settle(5000); // the stand-in's processing time
        // Tab 4 and its Top-up entry open the history from the More page, which refreshes from the
        // server.
        host.act("tap tab 4");
        host.act("tap Top-up");
        assertTrue(shows("[pcl_duration] Amount: 20", 5000));
        host.settle(1000);
        // After the server's processing time and one more settle, the refreshed status 1 has
        // replaced the stored 2.
        assertEquals(1, loggedStatus());
    }

    @Test
    public void refusedLoginClosesTheTopUpAndTheHistoryShowsTheStoredList() throws Exception {
        TopUpLogEntry earlier = new TopUpLogEntry();
        // The stored entry has status 2, so the final check shows that it is listed unchanged.
        earlier.requestId = 1001;
        earlier.number = "254712345678";
        earlier.amount = "100";
        earlier.status = 2;
        earlier.time = System.currentTimeMillis();
        launch("15555550102", "pass102", earlier); // a switch account the top-up server does not know
        host.act("tap topup");
        host.act("tap dialogue_yes");
        assertTrue(toasted(app.getString(R.string.login_failed)));
        // The refused login closes the top-up screen, so MobileTopUpActivity is no longer on
        // screen.
        assertFalse(host.screen().contains("MobileTopUpActivity"));
        host.act("tap topup");
        host.act("tap dialogue_no");
        assertTrue(shows("[pcl_name] 254712345678", 5000));
        assertEquals(2, loggedStatus());
    }
}
