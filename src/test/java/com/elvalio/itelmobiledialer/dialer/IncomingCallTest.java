/*
 * Checks how the app handles a call placed to it by a second registered account. setUp launches
 * the app through CallsHost with saved credentials and registers an OtherPhone, which then calls
 * the app's number. Each test drives the call screen through host actions and reads the SIP
 * responses and requests that arrive at the far end. tearDown closes both the phone and the host
 * after every test.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.host.AppHost;
import stubs.host.HostContextImpl;
import stubs.host.HostTabHost;
import stubs.phone.OtherPhone;

/** A call from another account: the call screen offers accept and decline. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostTabHost.class, HostContextImpl.class})
public class IncomingCallTest {

    private AppHost host;
    private OtherPhone other;

    @Before
    public void setUp() throws Exception {
        host = CallsHost.launch("12", "15555550100", "s3cret");
        other = new OtherPhone("15555550101", "pass101", 5060);
        assertTrue(other.register());
    }

    @After
    public void tearDown() throws Exception {
        other.close();
        host.close();
    }

    @Test
    public void acceptedCallConnectsAndHangingUpEndsItAtTheCaller() throws Exception {
        other.call("15555550100", false);
        assertTrue(CallsHost.await(host, "Incoming Call", 3000));
        assertTrue(host.screen().contains("[numtview] 15555550101"));
        host.act("tap accept_button");
        // 200 is the SIP OK that the calling phone receives once accept_button is tapped.
        assertEquals(200, other.awaitAnswer(3000));
        assertTrue(CallsHost.await(host, "Connected", 3000));
        assertFalse(host.screen().contains("[accept_button]"));
        host.act("tap endcall_button");
        assertTrue(other.awaitRequest("BYE", 3000));
        host.settle(500);
        // Once the BYE has arrived and the host has settled, the call screen must be gone from the
        // screen dump.
        assertFalse(host.screen().contains("CallFrameGUIActivity"));
    }

    @Test
    public void declinedCallEndsAtTheCaller() throws Exception {
        other.call("15555550100", false);
        assertTrue(CallsHost.await(host, "Incoming Call", 3000));
        host.act("tap decline_button");
        // 603 is the SIP Decline status that the caller gets when decline_button is tapped.
        assertEquals(603, other.awaitAnswer(3000));
        host.settle(500);
        assertFalse(host.screen().contains("CallFrameGUIActivity"));
        // Tab 0 lists calls, and the declined caller shows there under the contact name saved for
        // its number rather than as digits.
        host.act("tap tab 0");
        assertTrue(host.screen().contains("[pcl_name] Bob Baker"));
    }
}
