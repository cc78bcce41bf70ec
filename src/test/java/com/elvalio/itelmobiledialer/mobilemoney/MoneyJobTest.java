/*
 * Drives the whole app through AppHost on a single test. It waits for SIP registration, opens
 * mobile money from the More tab, quotes and confirms a transfer to Uganda, and then uses check
 * status. The host is polled by screen text, and ChatDatabase by the count of stored transfers
 * awaiting a status. Static state in the app and the singletons are reset before launch and
 * disconnected after.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import data.chat.local.db.ChatDatabase;
import stubs.host.AppHost;
import stubs.host.HostContextImpl;
import stubs.host.HostTabHost;

/** Mobile money from the README start: More -> mobile money, a transfer done, check status, back out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostTabHost.class, HostContextImpl.class})
public class MoneyJobTest {

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        // The host is null if the test failed before creating it. The session is a singleton, so
        // it is disconnected here to keep the next test from starting connected.
        if (host != null) host.close();
        MobileMoneySession.getInstance(RuntimeEnvironment.getApplication()).disconnect();
    }

    // Settles the host 200 ms per pass until its screen text contains text. It returns false on
    // timeout rather than throwing, so the calling assertTrue reports the failure.
    private boolean shows(String text, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!host.screen().contains(text)) {
            if (System.currentTimeMillis() > end) return false;
            host.settle(200);
        }
        return true;
    }

    /** Waits for that many stored transfers awaiting a status. */
    private boolean awaiting(ChatDatabase store, int count, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The count must match exactly, so waiting for 0 passes only once every stored transfer is
        // cleared.
        while (store.getStoredAccounts().length != count) {
            if (System.currentTimeMillis() > end) return false;
            host.settle(100);
        }
        return true;
    }

    @Test
    public void transferFromTheMorePage() throws Exception {
        // Static fields keep their values across tests in one JVM, so these are set to a known
        // start.
        RootActivity.showSplash = true;
        SIPProvider.registered = false;
        SIPProvider.setStunInfo(null);
        MoneyTransferActivity.transferInProgress = false;
        // Nulling the static instance by reflection makes ChatDatabase.getInstance below build a
        // fresh store.
        Field db = ChatDatabase.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the credentials are in place before the app reads them
        // at launch.
        app.getSharedPreferences("MobileDialer", 0).edit().putString("op_code", "12")
                .putString("username", "15555550100").putString("password", "s3cret").commit();
        host = new AppHost();
        host.launch();
        // The message argument dumps the screen if registration never shows.
        assertTrue(host.screen(), shows("Registered", 20000));

        host.act("tap tab 4");
        host.act("tap Mobile money");
        assertTrue(shows("[money_continue]", 5000));
        host.act("tap money_country");
        host.act("tap Uganda");
        host.act("type money_receiver_phone 256772345678");
        host.act("type money_receiver_name Amani");
        host.act("type money_amount 10");
        host.act("tap money_continue");
        // 10 USD becomes 37000 UGX, 3700 per USD. The fee of 0.20 is 2% of the amount, making a
        // total of 10.20.
        assertTrue(shows("Amani receives 37000.00 UGX. Fee 0.20 USD, total 10.20 USD.", 5000));
        host.act("back");
        assertTrue(shows("[money_continue]", 3000));
        host.act("tap money_continue");
        assertTrue(shows("37000.00 UGX", 5000)); // the form kept its country
        host.act("tap money_confirm");
        ChatDatabase store = ChatDatabase.getInstance(app);
        assertTrue(awaiting(store, 1, 3000));
        // The new transfer is stored under id 5001 while it awaits its status.
        assertEquals("5001", store.getStoredAccounts()[0]); // stored pending
        assertTrue(shows("Transfer 5001 to Amani (256772345678) is done", 10000));
        assertEquals(0, store.getStoredAccounts().length); // then done
        host.act("tap OK");
        assertTrue(shows("== tab MorePageActivity", 3000));

        host.act("tap Mobile money");
        assertTrue(shows("[money_continue]", 5000));
        host.act("back");
        assertTrue(shows("[check_status]", 3000));
        store.updateTransferStatus(5001, 2); // its final status not seen yet
        host.act("tap check_status");
        // Tapping check_status clears the stored transfer, leaving none waiting.
        assertTrue(awaiting(store, 0, 5000));
        assertTrue(shows("No transfers are waiting for a status.", 3000));
        host.act("back");
        assertTrue(shows("== tab MorePageActivity", 3000));
    }
}
