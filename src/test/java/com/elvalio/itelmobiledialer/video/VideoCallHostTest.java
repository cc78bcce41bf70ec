/*
 * Runs the whole app through AppHost, with the tab host, context and camera shadowed, and checks
 * video calls from end to end: one placed from the dialpad's video button, one received from an
 * OtherPhone on a second account and then answered or declined, and an operator code with which
 * the same button adds a contact instead. launch() resets SIPProvider's static registration,
 * balance and STUN state, allows calls in DialerService, stores the account in the MobileDialer
 * preferences, starts the host and waits for "Registered". await() polls the host's screen text
 * every 100 ms for up to 5 s. tearDown closes the other phone if a test made one, then the host.
 */
package com.elvalio.itelmobiledialer.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;
import com.elvalio.mobiledialer.inaani.R;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.host.AppHost;
import stubs.host.HostCamera;
import stubs.host.HostContextImpl;
import stubs.host.HostTabHost;
import stubs.phone.OtherPhone;

/** Video calls from the start: the dialpad's video button, a call from another account, and an operator without video. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostTabHost.class, HostContextImpl.class, HostCamera.class})
public class VideoCallHostTest {

    private AppHost host;
    private OtherPhone other;

    @After
    public void tearDown() throws Exception {
        if (other != null) other.close();
        host.close();
    }

    private void launch(String opCode) throws Exception {
        // These statics carry over from earlier tests in the same process, so they are reset
        // before each launch.
        SIPProvider.registered = false;
        SIPProvider.balance = null;
        SIPProvider.setStunInfo(null);
        DialerService.callAllowed = true;
        // commit() writes at once, so the values are already stored when the host launches and
        // reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit().putString("op_code", opCode)
                .putString("username", "15555550100").putString("password", "s3cret").putString("PIN", "1234").commit();
        host = new AppHost();
        host.launch();
        await("Registered");
    }

    private void await(String text) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!host.screen().contains(text) && System.currentTimeMillis() < end) host.settle(100);
        // The awaited text is the assertion message, so a timeout names what never appeared.
        assertTrue(text, host.screen().contains(text));
    }

    @Test
    public void videoCallFromTheDialpadIsAnsweredAndEnded() throws Exception {
        launch("12");
        host.act("type number 447700900123");
        // With op code "12" this button starts a video call; with "34" the last test shows it adds
        // a contact instead.
        host.act("tap add_contact");
        await("== VideoCallFrameActivity");
        assertTrue(SIPProvider.videoRemoteAddress != null);
        // The camera's frames go out as RTP; the switch sends them back and the player decodes them.
        VideoCallFrameActivity screen = (VideoCallFrameActivity) VideoCallFrameActivity.cameraPreviewView.getContext();
        Field player = VideoCallFrameActivity.class.getDeclaredField("player");
        player.setAccessible(true);
        // Waits up to 4 s, settling 100 ms at a time, for at least three decoded frames.
        for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end
                && ((VideoPlayer) player.get(screen)).getFramesDecoded() < 3; ) host.settle(100);
        assertTrue(((VideoPlayer) player.get(screen)).getFramesDecoded() >= 3);
        host.act("tap mute_button");
        assertTrue(SIPProvider.audioMuted);
        host.act("tap cameraSwitchButton");
        assertEquals(0, VideoCallFrameActivity.cameraId);
        // Kept so that the check after the 5 s settle proves decoding went on while the keypad
        // drawer was open.
        int decoded = ((VideoPlayer) player.get(screen)).getFramesDecoded();
        host.act("tap keypad_button");
        assertTrue(((MultiDirectionSlidingDrawer) screen.findViewById(R.id.dialpad_drawer)).isOpened());
        // The controls hide 5 s after the screen opens; a tap on the video brings them back.
        host.settle(5000);
        assertTrue(((VideoPlayer) player.get(screen)).getFramesDecoded() > decoded);
        assertFalse(host.screen().contains("endcall_button"));
        host.act("tap videoPlayer");
        host.act("tap endcall_button");
        host.settle(500);
        assertFalse(host.screen().contains("VideoCallFrameActivity"));
        // After the call ends the current call status must be back to 0.
        assertEquals(0, SIPProvider.current().getCallStatus());
    }

    @Test
    public void videoCallFromAnotherAccountIsAnsweredOrDeclined() throws Exception {
        launch("12");
        other = new OtherPhone("15555550101", "pass101", 5060);
        assertTrue(other.register());
        other.call("15555550100", true);
        await("== IncomingVideoCallAcitivity");
        host.act("tap Answer");
        // 200 is the SIP answer for an accepted call; 603 below is the SIP Decline answer.
        assertEquals(200, other.awaitAnswer(3000));
        await("== VideoCallFrameActivity");
        // Waits up to 3 s for the other phone to count at least one video RTP packet from the app.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end && other.videoRtpPackets.get() == 0; ) host.settle(100);
        assertTrue(other.videoRtpPackets.get() > 0);
        other.hangUp();
        host.settle(800);
        assertFalse(host.screen().contains("VideoCallFrameActivity"));

        other.call("15555550100", true);
        await("== IncomingVideoCallAcitivity");
        host.act("tap Decline");
        assertEquals(603, other.awaitAnswer(3000));
        host.settle(500);
        assertFalse(host.screen().contains("IncomingVideoCallAcitivity"));
    }

    @Test
    public void withoutTheOperatorsVideoTheButtonAddsAContact() throws Exception {
        launch("34");
        host.act("type number 447700900123");
        host.act("tap add_contact");
        host.settle(300);
        assertFalse(host.screen().contains("VideoCall"));
        // The last intent the app sent outside itself must be an insert-or-edit contact request.
        Intent contact = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, contact.getAction());
    }
}
