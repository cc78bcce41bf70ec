package com.elvalio.itelmobiledialer.dialer;

import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.robolectric.RuntimeEnvironment;

import stubs.host.AppHost;

/** The app started in the host with an account of the switch stand-in, as the user left it set up. */
class CallsHost {

    static AppHost launch(String opCode, String username, String password, String... extra) throws Exception {
        // These statics outlive a test in the same JVM; reset so registration, balance or STUN
        // data does not carry over.
        SIPProvider.registered = false;
        SIPProvider.balance = null;
        SIPProvider.currency = null;
        SIPProvider.setStunInfo(null);
        DialerService.callAllowed = true;
        SharedPreferences.Editor prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit()
                .putString("op_code", opCode).putString("username", username).putString("password", password);
        // extra holds key, value pairs; a trailing key without a value is ignored.
        for (int i = 0; i + 1 < extra.length; i += 2) {
            prefs.putString(extra[i], extra[i + 1]);
        }
        prefs.commit();
        AppHost host = new AppHost();
        host.launch();
        // Returns after at most 20 s whether or not Registered appeared.
        await(host, "Registered", 20000);
        return host;
    }

    /** Lets the app run until the screen shows the text; false after the time. */
    static boolean await(AppHost host, String text, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Checks before the first wait, so text already shown returns at once; each round runs the
        // app 100 ms.
        while (!host.screen().contains(text)) {
            if (System.currentTimeMillis() > end) return false;
            host.settle(100);
        }
        return true;
    }

    /** Types the number on the dialpad and presses call. */
    static void dial(AppHost host, String number) throws Exception {
        host.act("type number " + number);
        host.act("tap call");
    }

    static void setPref(String key, int value) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit().putInt(key, value).commit();
    }
}
