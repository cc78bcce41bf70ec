/*
 * Each test launches the app with operator 34, a PIN preference and dialer integration turned on.
 * It sets the network type through the shadow ConnectivityManager and then dials. A VoIP call is
 * recognised by the call screen showing the number and Connected, and is ended before the next
 * dial. A call-through call is recognised as an ACTION_CALL intent the host caught leaving the
 * app, which phoneCall then replays as the system's broadcast.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elvalio.mobiledialer.inaani.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.host.AppHost;
import stubs.host.HostContextImpl;
import stubs.host.HostTabHost;

/**
 * Where a dialled number goes with an operator that offers call-through (operator 34): VoIP or the phone network
 * through the access number, by the network and the user's preferences, the "always ask" dialog, and the phone's own
 * dialer handing its calls to the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostTabHost.class, HostContextImpl.class})
public class CallRoutingTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // Turns on integration with the phone's own dialer, so the app answers NEW_OUTGOING_CALL
        // broadcasts.
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit()
                .putInt("integratewithdialer", R.id.integrate_native_yes).commit();
        // The extra pairs become string preferences, here key PIN with value 1234.
        host = CallsHost.launch("34", "15555550100", "s3cret", "PIN", "1234");
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /**
     * The phone call the app handed to the system last, or null. The phone then places it, telling the apps
     * (NEW_OUTGOING_CALL) as it does: the app lets its own call through without asking.
     */
    private String phoneCall() throws Exception {
        host.settle(500);
        // host.outside holds the intents the app started outside itself; only the last one is
        // examined, and it is removed.
        if (host.outside.isEmpty()) return null;
        Intent call = host.outside.remove(host.outside.size() - 1);
        if (!Intent.ACTION_CALL.equals(call.getAction())) return null;
        // The number sent is the tel: URI's scheme-specific part, decoded, for example
        // 18005550123,447700900124.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, call.getData().getSchemeSpecificPart()), null);
        host.settle(300);
        // A dialog here would mean the app treated its own call-through call as a call from the
        // phone's dialer.
        assertFalse(host.screen().contains("OutgoingCallDialogue"));
        return call.getDataString();
    }

    private void voipCallThenEnd(String number) throws Exception {
        assertTrue(CallsHost.await(host, "[numtview] " + number, 3000));
        assertTrue(CallsHost.await(host, "Connected", 3000));
        host.act("tap endcall_button");
        host.settle(300);
    }

    @Test
    public void networkAndPreferenceChooseTheRoute() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        CallsHost.dial(host, "447700900123");
        // With no route preference set, a call on Wi-Fi goes over VoIP.
        voipCallThenEnd("447700900123");

        CallsHost.setPref("wifion", R.id.wifi_on_call_through);
        CallsHost.dial(host, "447700900124");
        // Call-through dials the access number, a comma, then the dialled number; the comma shows
        // as %2C in the URI string.
        assertEquals("tel:18005550123%2C447700900124", phoneCall());

        network(ConnectivityManager.TYPE_MOBILE);
        CallsHost.dial(host, "447700900125");
        voipCallThenEnd("447700900125");
        CallsHost.setPref("gon", R.id.g_on_call_through);
        CallsHost.dial(host, "+44 7700 900126");
        // Spaces are removed from the dialled number, while the leading plus stays.
        assertEquals("tel:18005550123%2C+447700900126", phoneCall());

        host.act("tap tab 0");
        // The call log keeps the number as it was typed, spaces included.
        assertTrue(host.screen().contains("[pcl_name] +44 7700 900126"));
    }

    @Test
    public void alwaysAskOffersBothRoutes() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        CallsHost.setPref("alwaysask", R.id.always_ask_yes);
        CallsHost.dial(host, "447700900127");
        assertTrue(host.screen().contains("How do you want to place this call?"));
        host.act("tap VoIP");
        voipCallThenEnd("447700900127");

        CallsHost.dial(host, "447700900128");
        host.act("tap Call-through");
        assertEquals("tel:18005550123%2C447700900128", phoneCall());
    }

    @Test
    public void nativeDialerCallsAreOffered() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        Intent dialled = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "447700900129");
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(dialled, null);
        host.settle(500);
        // A call from the phone's dialer is offered to the app. Tapping No lets the phone place it
        // unchanged, without the access number.
        assertTrue(host.screen().contains("Do you want to call using Inaani Dialer"));
        host.act("tap No");
        assertEquals("tel:447700900129", phoneCall());
        // The next call of the phone's dialer is offered again.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "447700900130"), null);
        host.settle(500);
        // Declining once does not turn the offer off for later calls.
        assertTrue(host.screen().contains("== OutgoingCallDialogue"));
        host.act("tap Yes");
        voipCallThenEnd("447700900130");
    }
}
