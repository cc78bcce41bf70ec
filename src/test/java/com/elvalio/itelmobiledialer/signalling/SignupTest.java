/*
 * Drives signup through DialerService, starting with an empty password. The test waits for
 * SIPProvider to become active and sends request 101 with a wrong PIN, expecting "failed". It then
 * sends request 100, expecting "sms_ack", "pin_received" and a four-character TEMP_PIN in
 * preferences. Finally it sends 101 with that PIN, expecting "success", the PIN stored as
 * password, an account on the switch, and then a registration with balance "0.00". The signup
 * receiver collects each reply's requesttype, and reply polls that list through
 * ServiceHarness.await.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Signup for a new number: request, PIN from the switch, PIN verification, then registration. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {

    private ServiceHarness h;
    /**
     * Holds every requesttype seen, so reply passes for any earlier reply of that type, not only
     * the latest one.
     */
    private final List<String> replies = Collections.synchronizedList(new ArrayList<String>());
    private final BroadcastReceiver signup = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            replies.add(intent.getStringExtra("requesttype"));
        }
    };

    @After
    public void tearDown() throws Exception {
        LocalBroadcastManager.getInstance(h.app).unregisterReceiver(signup);
        h.close();
    }

    private boolean reply(final String type) throws Exception {
        return h.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The check is on the whole list, so the "failed" reply to the first 101 request
                // stays visible for the rest of the test.
                return replies.contains(type);
            }
        }, 5000);
    }

    @Test
    public void signsUpWithThePinFromTheSwitch() throws Exception {
        h = new ServiceHarness("15555550199", "");
        // The receiver is registered before start, so a signup broadcast sent while the service
        // starts up is not missed.
        LocalBroadcastManager.getInstance(h.app).registerReceiver(signup, new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
        h.start();
        assertTrue(h.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SIPProvider.current() != null && SIPProvider.current().isActive();
            }
        }, 10000));

        // Request 101 with "0000" goes out before any PIN has been requested, and must come back
        // "failed".
        SIPProvider.current().sendRequest(101, "0000");
        assertTrue("wrong PIN refused", reply("failed"));

        SIPProvider.current().sendRequest(100, null);
        assertTrue(reply("sms_ack"));
        assertTrue(reply("pin_received"));
        SharedPreferences prefs = h.app.getSharedPreferences("MobileDialer", 0);
        // The "" default makes a missing PIN fail the length check instead of throwing on null.
        String pin = prefs.getString("TEMP_PIN", "");
        assertEquals(4, pin.length());

        SIPProvider.current().sendRequest(101, pin);
        assertTrue(reply("success"));
        // The accepted PIN is saved as the account's password.
        assertEquals(pin, prefs.getString("password", ""));
        assertNotNull(h.standIn.sipSwitch.account("15555550199"));

        SIPProvider.current().register();
        assertTrue(h.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SIPProvider.registered;
            }
        }, 5000));
        // The balance is compared as a string, so "0" or "0.0" would not match.
        assertEquals("0.00", SIPProvider.balance);
    }
}
