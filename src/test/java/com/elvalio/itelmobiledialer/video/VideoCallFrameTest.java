/*
 * Runs VideoCallFrameActivity under Robolectric with the shadow camera and the loopback sockets of
 * RtpTestSupport. Tests bring the preview and player surfaces up by hand through create(), which
 * records each view so tearDown can destroy the surfaces, remote video first, before destroying
 * the activities kept in screens. The main test feeds three camera frames, gathers each frame's
 * RTP packets at the far end, sends all of them back to the app's socket and waits until the
 * player reports three decoded frames. The other tests cover the speaker, mute and camera switch
 * buttons, closing when the call ends, and the "263" codec, which has no encoder. The private
 * fields camera, player and wifiLock are read by reflection through field().
 */
package com.elvalio.itelmobiledialer.video;

import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.view.SurfaceView;

import com.elvalio.itelmobiledialer.customview.CameraController;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;
import com.elvalio.mobiledialer.inaani.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two-way video call screen: camera frames (from the shadow camera) go through the H.264
 * encoder and packetizer to SIPProvider.videoRemoteAddress; the far end sends the stream back, as
 * the stand-in switch does, and the screen's player decodes it.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallFrameTest {

    private RtpTestSupport net;
    private VideoCallTestSupport.DialerCommands dialer;
    /**
     * The order of this list is the order tearDown destroys the surfaces in.
     */
    private final List<SurfaceView> created = new ArrayList<>();
    private final List<ActivityController<VideoCallFrameActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        net = new RtpTestSupport();
        dialer = new VideoCallTestSupport.DialerCommands();
    }

    @After
    public void tearDown() {
        // The host destroys the surfaces when the screen goes; that stops the camera, encoder and player.
        for (SurfaceView view : created)
            VideoCallTestSupport.destroySurface(view);
        for (ActivityController<VideoCallFrameActivity> screen : screens)
            screen.pause().stop().destroy();
        dialer.unregister();
        net.close();
        ShadowCamera.clearCameraInfo();
    }

    private VideoCallFrameActivity open(String codec) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoCallFrameActivity.class);
        intent.putExtra("number", "8801711000333");
        intent.putExtra("codec_type", codec);
        ActivityController<VideoCallFrameActivity> screen = Robolectric.buildActivity(VideoCallFrameActivity.class, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private void create(VideoCallFrameActivity activity, int id) {
        SurfaceView view = (SurfaceView) activity.findViewById(id);
        VideoCallTestSupport.createSurface(view);
        // Destroyed in the order the host uses: the remote video first.
        created.add(id == R.id.videoPlayer ? 0 : created.size(), view);
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on the given class, so renaming the private
        // field makes these tests throw NoSuchFieldException.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Waits for the far end to get count packets, then gives them. */
    private List<byte[]> farEndReceives(int count) throws Exception {
        return net.receive(count);
    }

    @Test
    public void cameraVideoIsSentAndTheReturnedStreamIsDecoded() throws Exception {
        VideoCallTestSupport.addCameras(true, true);
        VideoCallFrameActivity activity = open("264");
        // A static field, set after open() and before any surface is created.
        VideoCallFrameActivity.orientation = Configuration.ORIENTATION_LANDSCAPE;

        create(activity, R.id.cameraPreview);
        CameraController cameraController = activity.cameraController;
        assertTrue(cameraController.isOpen());
        // With both cameras present, the front one is the camera chosen.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, VideoCallFrameActivity.cameraId);
        Camera camera = (Camera) field(cameraController, CameraController.class, "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        create(activity, R.id.videoPlayer);
        // Read after the player's surface exists, and this same object is polled for decoded
        // frames later on.
        VideoPlayer player = (VideoPlayer) field(activity, VideoCallFrameActivity.class, "player");

        // The first frame: a key frame, SPS and PPS as single NAL unit packets, the IDR slice in
        // FU-A fragments; all of it under one timestamp, the marker on the last packet.
        List<byte[]> sent = new ArrayList<>();
        // Three frames with shifts 0, 3 and 6, so each picture differs from the one before.
        for (int n = 0; n < 3; n++) {
            shadowOf(camera).invokePreviewCallback(RtpTestSupport.yv12Frame(320, 240, n * 3));
            List<byte[]> packets = new ArrayList<>();
            // Takes packets one at a time, each wait bounded by the far end's 3 s timeout, until
            // the last packet carries the marker and is not SPS (type 7) or PPS (type 8); a frame
            // that never ends fails with its number.
            do {
                List<byte[]> more = farEndReceives(1);
                assertEquals("no video packet for frame " + n, 1, more.size());
                packets.addAll(more);
            } while (!RtpTestSupport.marker(packets.get(packets.size() - 1))
                    || (packets.get(packets.size() - 1)[12] & 0x1F) == 7 || (packets.get(packets.size() - 1)[12] & 0x1F) == 8);
            // Wait until the encoder took the frame before the next one comes.
            Thread.sleep(50);
            for (byte[] p : packets) {
                assertEquals(0x80, p[0] & 0xC0);
                assertEquals(99, p[1] & 0x7F);
                // No packet may exceed 1100 bytes, header included.
                assertTrue(p.length <= 1100);
                // All packets of one frame must carry the timestamp of that frame's first packet.
                assertEquals(RtpTestSupport.timestamp(packets.get(0)), RtpTestSupport.timestamp(p));
            }
            if (n == 0) {
                assertEquals(7, packets.get(0)[12] & 0x1F);
                assertEquals(8, packets.get(1)[12] & 0x1F);
                assertEquals(28, packets.get(2)[12] & 0x1F);
                // 0x85 is the FU header with the start bit (0x80) set and NAL type 5, the IDR
                // slice, so this is the slice's first fragment.
                assertEquals(0x85, packets.get(2)[13] & 0xFF);
            }
            sent.addAll(packets);
        }
        // Sequence numbers must run on without a gap across all three frames; the & 0xFFFF lets
        // 65535 be followed by 0.
        for (int i = 1; i < sent.size(); i++)
            assertEquals((RtpTestSupport.sequence(sent.get(i - 1)) + 1) & 0xFFFF, RtpTestSupport.sequence(sent.get(i)));

        // The far end sends the same stream back to the app's video socket.
        for (byte[] p : sent)
            net.farEnd.send(new DatagramPacket(p, p.length, net.appSocket.getLocalSocketAddress()));
        // Decoding runs off the test thread, so the count is polled every 50 ms for up to 10 s.
        long deadline = System.currentTimeMillis() + 10000;
        while (player.getFramesDecoded() < 3 && System.currentTimeMillis() < deadline)
            Thread.sleep(50);
        assertEquals(3, player.getFramesDecoded());

        // End: the dialer is told to hang up and the screen closes.
        activity.findViewById(R.id.endcall_button).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(dialer.commands.contains("reject"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void speakerMuteAndCameraSwitch() throws Exception {
        VideoCallTestSupport.addCameras(true, true);
        VideoCallFrameActivity activity = open("264");
        create(activity, R.id.cameraPreview);
        // Clears any commands sent while the screen and camera came up, so only the button presses
        // are compared below.
        dialer.commands.clear();

        // The first speaker tap must give stop_speaker, as the expected command list shows.
        activity.findViewById(R.id.speaker_button).performClick();
        activity.findViewById(R.id.mute_button).performClick();
        assertEquals(activity.getString(R.string.mute_on), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.mute_button).performClick();
        assertEquals(activity.getString(R.string.mute_off), ShadowToast.getTextOfLatestToast());
        // Idling delivers all three command broadcasts before the list is compared.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(Arrays.asList("stop_speaker", "start_mute", "stop_mute"), dialer.commands);

        activity.findViewById(R.id.cameraSwitchButton).performClick();
        // The switch moves from the front camera to the back one, which has id 0 in addCameras.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, VideoCallFrameActivity.cameraId);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(activity.cameraController.isOpen());
    }

    @Test
    public void callScreenClosesWhenTheCallEnds() throws Exception {
        VideoCallTestSupport.addCameras(true, false);
        VideoCallFrameActivity activity = open("264");
        create(activity, R.id.cameraPreview);
        create(activity, R.id.videoPlayer);
        // A display_status of "Call End" must close the call screen, just as call_finish does.
        VideoCallTestSupport.fromDialer("display_status", "Call End");
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callScreenBackFromTheBackgroundClosesWhenTheCallEnds() throws Exception {
        VideoCallTestSupport.addCameras(true, false);
        VideoCallFrameActivity activity = open("264");
        create(activity, R.id.cameraPreview);
        create(activity, R.id.videoPlayer);
        SurfaceView remote = (SurfaceView) activity.findViewById(R.id.videoPlayer);
        // Destroying and recreating the remote surface acts like leaving for the background and
        // coming back; the Wi-Fi lock must be held again afterwards.
        VideoCallTestSupport.destroySurface(remote);
        VideoCallTestSupport.createSurface(remote);
        assertTrue(((WifiManager.WifiLock) field(activity, VideoCallFrameActivity.class, "wifiLock")).isHeld());
        VideoCallTestSupport.fromDialer("call_finish", "");
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void h263HasNoEncoderAndTheScreenCloses() {
        VideoCallTestSupport.addCameras(true, false);
        VideoCallFrameActivity activity = open("263");
        create(activity, R.id.cameraPreview);
        // With codec "263", creating the preview surface shows this toast and finishes the screen.
        assertEquals("Video not available! Encoder is null.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
