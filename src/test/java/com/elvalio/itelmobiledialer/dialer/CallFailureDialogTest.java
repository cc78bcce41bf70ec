/*
 * Checks the message the app shows for each way a call is refused: an unavailable number, a
 * destination with no rate, a busy line and a callee who declines. A second registered phone,
 * OtherPhone, makes 15555550101 busy by holding an answered call. After hanging up, it receives
 * the app's call and declines it. The refused helper dials, waits up to 3 s for the dialog, checks
 * its text, taps OK and checks that neither the dialog nor the call screen remains.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.host.AppHost;
import stubs.host.HostContextImpl;
import stubs.host.HostTabHost;
import stubs.phone.OtherPhone;

/** The switch's refusals open DialogActivity with their message; its button closes it and the call screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostTabHost.class, HostContextImpl.class})
public class CallFailureDialogTest {

    private AppHost host;
    private OtherPhone other;

    @After
    public void tearDown() throws Exception {
        // other is set only once the test reaches the busy case, so it can still be null here.
        if (other != null) other.close();
        host.close();
    }

    private void refused(String number, String message) throws Exception {
        CallsHost.dial(host, number);
        // The call screen, when it came up, finishes 200 ms after the refusal, uncovering the dialog.
        assertTrue(message, CallsHost.await(host, "== DialogActivity", 3000));
        assertTrue(host.screen().contains(message));
        host.act("tap OK");
        host.settle(500);
        assertFalse(host.screen().contains("DialogActivity"));
        assertFalse(host.screen().contains("CallFrameGUIActivity"));
    }

    @Test
    public void refusalsAreExplained() throws Exception {
        host = CallsHost.launch("12", "15555550100", "s3cret");
        refused("15555550102", "The number is temporarily not available.");
        refused("9991234567", "There is no rate for this destination.");

        other = new OtherPhone("15555550101", "pass101", 5060);
        assertTrue(other.register());
        other.call("447700900123", false);
        assertEquals(200, other.awaitAnswer(10000));
        refused("15555550101", "The number is busy.");
        other.hangUp();
        host.settle(300);
        CallsHost.dial(host, "15555550101");
        assertTrue(other.awaitCall(10000));
        other.decline();
        // A declined call shows its text on the call screen, not in DialogActivity.
        assertTrue(CallsHost.await(host, "Call rejected by user", 3000));
    }
}
