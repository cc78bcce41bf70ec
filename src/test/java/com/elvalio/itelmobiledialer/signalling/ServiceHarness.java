/*
 * Runs one DialerService under Robolectric against an OperatorStandIn. The constructor starts the
 * OperatorStandIn on OS-chosen ports, writes the login and provisioning URL into the
 * "MobileDialer" preferences, clears SIPProvider's static state, and registers two local-broadcast
 * receivers. Calls go in this order: constructor, start, then command, await and the saw checks,
 * and close last; command uses controller, so it cannot run before start. Each receiver appends
 * the broadcast's extras to a synchronized list. The saw methods scan that list under its lock,
 * and await drives the main looper so that queued broadcasts reach the lists.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.operator.OperatorStandIn;

/**
 * Starts the operator stand-in on free 127.0.0.1 ports and DialerService under Robolectric, and
 * records the service's local broadcasts.
 */
class ServiceHarness {

    /**
     * This is a relative path, so it resolves against the working directory of the test process.
     */
    static final String DATA_DIR = "stubs/java/stubs/operator";

    final OperatorStandIn standIn;
    final Application app;
    /**
     * Holds the extras of every dialpad broadcast in arrival order; an entry is null when the
     * intent carried no extras.
     */
    final List<Bundle> dialpad = Collections.synchronizedList(new ArrayList<Bundle>());
    final List<Bundle> fromDialer = Collections.synchronizedList(new ArrayList<Bundle>());
    ServiceController<DialerService> controller;

    private final BroadcastReceiver dialpadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dialpad.add(intent.getExtras());
        }
    };
    private final BroadcastReceiver fromDialerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            fromDialer.add(intent.getExtras());
        }
    };

    ServiceHarness(String username, String password) throws Exception {
        // Port 0 for both ports makes the OS pick free ones, so repeated or parallel runs don't
        // collide on a fixed port.
        standIn = new OperatorStandIn(0, 0, new File(DATA_DIR));
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the values are in place before start creates the service
        // and reads them.
        app.getSharedPreferences("MobileDialer", 0).edit()
                .putString("op_code", "12")
                .putString("username", username)
                .putString("password", password)
                .putString("provisioning_url", standIn.provisioningUrl())
                .commit();
        // These are statics and outlive a single test in the same JVM; resetting them keeps an
        // earlier registration or balance from satisfying this test's checks.
        SIPProvider.registered = false;
        SIPProvider.balance = null;
        SIPProvider.currency = null;
        SIPProvider.setStunInfo(null);
        LocalBroadcastManager.getInstance(app).registerReceiver(dialpadReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        LocalBroadcastManager.getInstance(app).registerReceiver(fromDialerReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
    }

    DialerService start() {
        // create() runs onCreate only; no onStartCommand happens until command calls it.
        controller = Robolectric.buildService(DialerService.class).create();
        return controller.get();
    }

    void command(String extra) {
        Intent intent = new Intent(app, DialerService.class);
        // The caller chooses only the extra's key; every command carries an empty string as its
        // value.
        intent.putExtra(extra, "");
        // This calls onStartCommand directly on the instance from start, with flags 0 and start id
        // 1, so no new service is built per command.
        controller.get().onStartCommand(intent, 0, 1);
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    boolean await(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // idle() runs every task already due on the main looper, which delivers pending local
            // broadcasts before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
            // The short sleep lets background threads post their work to the looper before the
            // next idle.
            Thread.sleep(20);
        }
        // A last idle and check after the deadline, so a condition that became true during the
        // final sleep still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.call();
    }

    /** Whether a dialpad broadcast carried key=value. */
    boolean sawDialpad(String key, Object value) {
        synchronized (dialpad) {
            for (Bundle b : dialpad) {
                // Null bundles are skipped. The match uses value.equals, so a null value throws,
                // and an Integer 1 does not match a stored Long 1.
                if (b != null && b.containsKey(key) && value.equals(b.get(key))) return true;
            }
        }
        return false;
    }

    /**
     * Does the same scan as sawDialpad, over the broadcasts from the dialer.
     */
    boolean sawFromDialer(String key, Object value) {
        synchronized (fromDialer) {
            for (Bundle b : fromDialer) {
                if (b != null && b.containsKey(key) && value.equals(b.get(key))) return true;
            }
        }
        return false;
    }

    void close() throws Exception {
        if (controller != null) {
            // destroy runs the service's onDestroy.
            controller.destroy();
            // the provider shuts down on its own thread
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return SIPProvider.socket == null;
                }
            }, 3000);
        }
        // The receivers stay registered through destroy, so broadcasts sent during shutdown are
        // still recorded; the OperatorStandIn closes after the socket wait.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(dialpadReceiver);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(fromDialerReceiver);
        standIn.close();
    }
}
