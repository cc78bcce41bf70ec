package com.elvalio.itelmobiledialer.dialer;

import android.app.Application;
import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import data.chat.local.db.ChatDatabase;
import stubs.host.AppHost;

/** Runs the app in the start host with a fresh process state; the tests seed the settings first. */
abstract class HostSession {

    AppHost host;
    Application app;
    SharedPreferences prefs;

    /** The settings a user of that operator has, before the app starts. */
    void seed(String opCode, String username, String password) throws Exception {
        // Static state outlives a test in the same JVM, so registration, balance and the network
        // settings are reset here; otherwise one test's login would show in the next.
        RootActivity.showSplash = true;
        SIPProvider.registered = false;
        SIPProvider.balance = null;
        SIPProvider.currency = null;
        SIPProvider.setStunInfo(null);
        // Nulling the cached instances makes the next getInstance build them anew against this
        // test's application.
        clear(TelephonyInfo.class, "instance");
        clear(ChatDatabase.class, "instance");
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("MobileDialer", 0);
        // commit writes synchronously, so the settings are stored before start() launches the app
        // that reads them.
        prefs.edit().putString("op_code", opCode).putString("username", username).putString("password", password).commit();
    }

    /**
     * Only for static fields: set(null, ...) needs no instance.
     */
    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    void start() throws Exception {
        host = new AppHost();
        host.launch();
    }

    /** Waits up to the time given for the screen to show the text. */
    boolean shows(String text, long millis) throws Exception {
        // The deadline is wall-clock time, so how many 200 ms settles fit depends on how long each
        // takes; the screen is still checked once even when millis is 0.
        long end = System.currentTimeMillis() + millis;
        while (!host.screen().contains(text)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            host.settle(200);
        }
        return true;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @After
    public void closeHost() throws Exception {
        // host stays null when a test fails before start().
        if (host != null) {
            host.close();
        }
    }
}
