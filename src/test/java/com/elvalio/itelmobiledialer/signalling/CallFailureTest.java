/*
 * Checks how call failures turn into DialogActivity launches, using ServiceHarness, which starts
 * DialerService against test provisioning and switch servers and offers await polling and checks
 * on messages the service sent. Each test first registers through registeredService, which also
 * empties the queue of started activities, so awaitDialog sees only dialogs caused by the test's
 * own steps. One test feeds SIP failure texts straight into onCallFailed; the others place real
 * calls with sendOutgoing and let the switch refuse them, connect and charge one, or accept video
 * and echo an RTP packet. The dialog type is read from the intent's KEY_DIALOG_TYPE extra.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * Failure responses map to the DialogActivity types through DialerService.onCallFailed, both as
 * given and as the switch stand-in sends them; a rated number is answered and echoed.
 */
@RunWith(RobolectricTestRunner.class)
public class CallFailureTest {

    /**
     * Created by registeredService and closed in tearDown when set.
     */
    private ServiceHarness h;

    @After
    public void tearDown() throws Exception {
        if (h != null) h.close();
    }

    /**
     * Fails the test unless registration happens within 10 seconds, then drains the
     * started-activity queue so screens from startup are not taken for failure dialogs.
     */
    private DialerService registeredService(String user, String password) throws Exception {
        h = new ServiceHarness(user, password);
        DialerService service = h.start();
        assertTrue(h.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SIPProvider.registered;
            }
        }, 10000));
        drainStartedActivities(service);
        return service;
    }

    private void drainStartedActivities(DialerService service) {
        // Each getNextStartedActivity call removes one intent, so the loop ends once the queue is
        // empty.
        while (shadowOf(h.app).getNextStartedActivity() != null) {
            // earlier screens
        }
    }

    /** The next DialogActivity started within the time, or null. */
    private Intent awaitDialog(long millis) throws Exception {
        // A one-slot array lets the anonymous Callable hand the intent out, since it may only
        // capture effectively final locals.
        final Intent[] found = new Intent[1];
        h.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent i;
                // Consumes started intents, skipping other screens, until a DialogActivity one
                // appears; skipped intents are gone for later calls.
                while ((i = shadowOf(h.app).getNextStartedActivity()) != null) {
                    if (i.getComponent() != null && i.getComponent().getClassName().equals(DialogActivity.class.getName())) {
                        found[0] = i;
                        return true;
                    }
                }
                return false;
            }
        }, millis);
        // Null on timeout, since the await result is not checked here.
        return found[0];
    }

    /**
     * Calls the failure handler directly, then expects a dialog within one second; the assertion
     * message names the code.
     */
    private DialogActivity.DialogType typeFor(DialerService service, int code, String response) throws Exception {
        service.onCallFailed(code, response);
        Intent i = awaitDialog(1000);
        assertNotNull("dialog for " + code, i);
        return (DialogActivity.DialogType) i.getSerializableExtra("KEY_DIALOG_TYPE");
    }

    /**
     * Builds a minimal SIP response whose Reason header carries the cause and a quoted text, e.g.
     * failure(403, "Something else") gives status line "SIP/2.0 403 X" and "Reason:
     * SIP;cause=403;text="Something else"".
     */
    private static String failure(int code, String reason) {
        return "SIP/2.0 " + code + " X\r\nCall-ID: 1\r\nReason: SIP;cause=" + code + ";text=\"" + reason + "\"\r\nContent-Length: 0\r\n\r\n";
    }

    @Test
    public void mapsResponsesToDialogTypes() throws Exception {
        DialerService service = registeredService("15555550100", "s3cret");
        // All five 403s differ only in the Reason text, which alone picks the type; both balance
        // texts lead to INSUFFICIENT_BALANCE.
        assertEquals(DialogActivity.DialogType.INVALID_NUMBER, typeFor(service, 403, failure(403, "Originating client not found")));
        assertEquals(DialogActivity.DialogType.CALL_LIMIT_EXCEED, typeFor(service, 403, failure(403, "crossed max allowed concurrent number of call")));
        assertEquals(DialogActivity.DialogType.INSUFFICIENT_BALANCE, typeFor(service, 403, failure(403, "Client  balance is Zero or Negative")));
        assertEquals(DialogActivity.DialogType.INSUFFICIENT_BALANCE, typeFor(service, 403, failure(403, "Client Does not have sufficient balance to make call")));
        assertEquals(DialogActivity.DialogType.DESTINATION_NOT_ALLOWED, typeFor(service, 403, failure(403, "Client Does Not Have Rate For 99")));
        // Responses without a Reason header map by status code alone; 404 gives INVALID_NUMBER, as
        // one 403 text does.
        assertEquals(DialogActivity.DialogType.BUSY, typeFor(service, 486, "SIP/2.0 486 Busy Here\r\nContent-Length: 0\r\n\r\n"));
        assertEquals(DialogActivity.DialogType.TIME_OUT, typeFor(service, 408, "SIP/2.0 408 Request Timeout\r\n\r\n"));
        assertEquals(DialogActivity.DialogType.TEMPORARILY_NOT_AVAILABLE, typeFor(service, 480, "SIP/2.0 480 Temporarily Unavailable\r\n\r\n"));
        assertEquals(DialogActivity.DialogType.SERVICE_UNAVAILABLE, typeFor(service, 503, "SIP/2.0 503 Service Unavailable\r\n\r\n"));
        assertEquals(DialogActivity.DialogType.INVALID_NUMBER, typeFor(service, 404, "SIP/2.0 404 Not Found\r\n\r\n"));
        // Code 4004 with an empty response still gives a dialog.
        assertEquals(DialogActivity.DialogType.LIMITED_CONNECTIVITY, typeFor(service, 4004, ""));
        // A 403 text that matches none of the above falls back to ERROR_REASON, with the text
        // carried in KEY_DIALOG_MESSAGE.
        service.onCallFailed(403, failure(403, "Something else"));
        Intent other = awaitDialog(1000);
        assertEquals(DialogActivity.DialogType.ERROR_REASON, other.getSerializableExtra("KEY_DIALOG_TYPE"));
        assertTrue(other.getStringExtra("KEY_DIALOG_MESSAGE").contains("Something else"));
    }

    /**
     * Dials through the live SIPProvider and waits up to 5 seconds for the switch's answer to come
     * back as a dialog.
     */
    private DialogActivity.DialogType callAndFail(String number) throws Exception {
        SIPProvider.current().sendOutgoing(new ByteArray(number));
        Intent i = awaitDialog(5000);
        assertNotNull("dialog for " + number, i);
        return (DialogActivity.DialogType) i.getSerializableExtra("KEY_DIALOG_TYPE");
    }

    @Test
    public void switchRefusalsShowTheRightDialog() throws Exception {
        registeredService("15555550100", "s3cret");
        // Each call ends in its dialog before the next is placed, so the awaits don't mix results.
        assertEquals(DialogActivity.DialogType.DESTINATION_NOT_ALLOWED, callAndFail("9991234567"));
        assertEquals(DialogActivity.DialogType.INVALID_NUMBER, callAndFail("15555559999"));
        assertEquals(DialogActivity.DialogType.TEMPORARILY_NOT_AVAILABLE, callAndFail("15555550101"));
    }

    @Test
    public void zeroBalanceIsRefused() throws Exception {
        registeredService("15555550102", "pass102");
        // The same number that connects for the first account is refused for this one.
        assertEquals(DialogActivity.DialogType.INSUFFICIENT_BALANCE, callAndFail("447700900123"));
    }

    @Test
    public void ratedNumberIsAnsweredAndCharged() throws Exception {
        registeredService("15555550100", "s3cret");
        // The same number the zero-balance account is refused on connects for this account.
        SIPProvider.current().sendOutgoing(new ByteArray("447700900123"));
        assertTrue("connected", h.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return h.sawFromDialer("display_status", "Connected") && SIPProvider.callInProgress;
            }
        }, 5000));
        assertEquals(3, SIPProvider.current().getCallStatus());
        SIPProvider.current().endCall();
        // The end waits for both end messages and for the switch to have charged the account below
        // its starting 25.0.
        assertTrue("ended", h.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return h.sawFromDialer("display_status", "Call End") && h.sawFromDialer("call_finish", "Call End")
                        && h.standIn.sipSwitch.account("15555550100").balance < 25.0;
            }
        }, 5000));
        // The charge is 0.05, leaving 24.95; the delta absorbs floating-point error.
        assertEquals(24.95, h.standIn.sipSwitch.account("15555550100").balance, 0.0001);
    }

    @Test
    public void videoCallIsAcceptedAndItsRtpEchoed() throws Exception {
        registeredService("15555550100", "s3cret");
        // Set before dialing; with it the call is expected to come back video-accepted.
        SIPProvider.current().pendingAction = 1;
        SIPProvider.current().sendOutgoing(new ByteArray("447700900123"));
        assertTrue("video accepted", h.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the video_accept message with value "264" and for the video socket to
                // exist.
                return h.sawFromDialer("video_accept", "264") && SIPProvider.videoRtpSocket != null;
            }
        }, 5000));
        // A 13-byte packet; only its length and second byte are checked on its return.
        byte[] rtp = new byte[]{(byte) 0x80, 99, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0x65};
        java.net.DatagramSocket video = SIPProvider.videoRtpSocket;
        // Sent from the app's own video socket to the remote address, so the echo comes back to
        // that socket.
        video.send(new java.net.DatagramPacket(rtp, rtp.length, SIPProvider.videoRemoteAddress));
        // receive blocks, so the 3-second timeout turns a lost echo into a SocketTimeoutException
        // rather than a hang.
        video.setSoTimeout(3000);
        java.net.DatagramPacket back = new java.net.DatagramPacket(new byte[100], 100);
        video.receive(back);
        assertEquals(rtp.length, back.getLength());
        assertEquals(99, back.getData()[1]);
        SIPProvider.current().endCall();
        assertTrue(h.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Ending the call releases the video path, setting the socket field back to null.
                return SIPProvider.videoRtpSocket == null && h.sawFromDialer("call_finish", "Call End");
            }
        }, 5000));
    }
}
