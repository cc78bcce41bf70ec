/*
 * Exercises outgoing voice calls through CallsHost. The app is launched with saved credentials and
 * dials a number, and the test watches the call screen, SIP state, audio settings and balance.
 * Where an OtherPhone is registered, it answers, counts RTP packets, records DTMF and hangs up.
 * tearDown closes only what a test created, so tests without an OtherPhone still clean up.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.host.AppHost;
import stubs.host.HostContextImpl;
import stubs.host.HostTabHost;
import stubs.phone.OtherPhone;

/** Voice calls from the dialpad and the More page, through the switch stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostTabHost.class, HostContextImpl.class})
public class VoiceCallTest {

    private AppHost host;
    private OtherPhone other;

    @After
    public void tearDown() throws Exception {
        if (other != null) other.close();
        if (host != null) host.close();
    }

    @Test
    public void callToAnotherAccountCarriesSoundAndDtmfAndEndsWithTheFarEndsHangUp() throws Exception {
        host = CallsHost.launch("12", "15555550100", "s3cret");
        other = new OtherPhone("15555550101", "pass101", 5060);
        assertTrue(other.register());

        CallsHost.dial(host, "15555550101");
        assertTrue(host.screen().contains("CallFrameGUIActivity"));
        assertTrue(other.awaitCall(5000));
        other.answer();
        assertTrue(CallsHost.await(host, "Connected", 3000));
        // The timer showing 00:01 means the call has run at least a second, giving audio time to
        // flow before the RTP count is read.
        assertTrue(CallsHost.await(host, "00:01", 3000));
        assertTrue("the microphone's RTP reaches the far end", other.rtpPackets.get() > 0);

        host.act("tap mute_button");
        assertTrue(SIPProvider.audioMuted);
        host.act("tap speaker_button");
        assertTrue(((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        // handle opens the in-call keypad. The two digits reach the far end as DTMF and also echo
        // in the number field.
        host.act("tap handle");
        host.act("tap cp_five");
        host.act("tap cp_hash");
        host.settle(500);
        assertEquals("5#", other.dtmf.toString());
        assertTrue(host.screen().contains("[enternumber] 5#"));

        other.hangUp();
        host.settle(1000);
        assertFalse(host.screen().contains("CallFrameGUIActivity"));
        // The speakerphone is turned off again when the call ends.
        assertFalse(((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
    }

    @Test
    public void endedCallIsChargedLoggedAndRedialled() throws Exception {
        host = CallsHost.launch("12", "15555550100", "s3cret");
        // The balance is read before the call, so the charge can be checked as a difference.
        assertTrue(host.screen().contains("Balance:25.00 USD"));
        CallsHost.dial(host, "447700900123");
        assertTrue(CallsHost.await(host, "Connected", 3000));
        host.act("tap endcall_button");
        // The call is charged 0.05: the balance goes from 25.00 to 24.95 once the call ends.
        assertTrue(CallsHost.await(host, "Balance:24.95 USD", 3000));
        assertFalse(host.screen().contains("CallFrameGUIActivity"));

        host.act("tap tab 0");
        // Tab 0 lists the ended call, and tab 2's call button then refills the dialpad with the
        // last number dialled.
        assertTrue(host.screen().contains("[pcl_name] 447700900123"));
        host.act("tap tab 2");
        host.act("tap call");
        assertTrue(host.screen().contains("[number] edit: 447700900123"));
    }

    @Test
    public void moreCallsTheOperatorsExtensions() throws Exception {
        host = CallsHost.launch("12", "15555550100", "s3cret");
        host.act("tap tab 4");
        // Each More item is paired with the extension its call must reach.
        String[][] items = {{"IVR", "4440001"}, {"Support", "4440003"}, {"Voice mail", "4440002"}};
        for (String[] item : items) {
            host.act("tap " + item[0]);
            assertTrue(item[0], CallsHost.await(host, "[numtview] " + item[1], 3000));
            assertTrue(CallsHost.await(host, "Connected", 3000));
            host.act("tap endcall_button");
            host.settle(500);
            // Ending each call returns to the More page, so the next item can be tapped.
            assertTrue(host.screen().contains("MorePageActivity"));
        }
    }
}
