/*
 * Tests the ringing screen of an outgoing video call: the local preview while ringing, the
 * hand-off to the call screen when the dialer sends video_accept, the end button, a call_finish
 * from the dialer, and a phone with no camera. Cameras are registered with the shadow camera
 * before ring() builds the activity. ring() then fires the preview surface's created callbacks by
 * hand, so the checks see a screen whose preview surface exists. tearDown destroys the activity,
 * unregisters the command receiver and empties the static camera list.
 */
package com.elvalio.itelmobiledialer.video;

import android.content.Intent;
import android.view.SurfaceView;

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

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ringing screen of an outgoing video call. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingVideoCallTest {

    private VideoCallTestSupport.DialerCommands dialer;
    private ActivityController<OutgoingVideoCallerAcitivity> screen;

    @Before
    public void setUp() {
        dialer = new VideoCallTestSupport.DialerCommands();
    }

    @After
    public void tearDown() {
        if (screen != null)
            screen.pause().stop().destroy();
        dialer.unregister();
        // The shadow camera list is static, so it is emptied here for the next test.
        ShadowCamera.clearCameraInfo();
    }

    private OutgoingVideoCallerAcitivity ring() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OutgoingVideoCallerAcitivity.class);
        intent.putExtra("number", "8801711000111");
        intent.putExtra("from_dialer", "outgoing");
        screen = Robolectric.buildActivity(OutgoingVideoCallerAcitivity.class, intent).setup();
        OutgoingVideoCallerAcitivity activity = screen.get();
        // Runs after setup() so the callbacks registered while the activity was created are there
        // to be fired.
        VideoCallTestSupport.createSurface((SurfaceView) activity.findViewById(R.id.initialCameraPreview));
        return activity;
    }

    @Test
    public void previewWhileRingingThenCallScreenWhenAnswered() {
        // With both cameras, addCameras gives the back camera id 0 and the front camera id 1, so
        // the expected id 1 below means the front camera was opened.
        VideoCallTestSupport.addCameras(true, true);
        OutgoingVideoCallerAcitivity activity = ring();
        assertNotNull(activity.camera);
        assertTrue(activity.previewStarted);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // The value "264" is the codec the dialer reports; it must reappear as the codec_type
        // extra of the call screen's intent.
        VideoCallTestSupport.fromDialer("video_accept", "264");
        shadowOf(activity.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoCallFrameActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("264", next.getStringExtra("codec_type"));
        assertEquals("8801711000111", next.getStringExtra("number"));
        assertTrue(activity.isFinishing());
        // The camera is handed over to the call screen.
        assertEquals(null, activity.camera);
    }

    @Test
    public void aPhoneWithOnlyAFrontCameraOpensItByItsIndex() {
        // With only a front camera, addCameras gives it id 0, so the expected 0 shows the camera
        // is found by its index and not by a fixed id.
        VideoCallTestSupport.addCameras(true, false);
        OutgoingVideoCallerAcitivity activity = ring();
        assertTrue(activity.previewStarted);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Merely ringing must broadcast no command to the dialer service.
        assertEquals(Arrays.asList(), dialer.commands);
    }

    @Test
    public void endButtonRejectsTheCall() {
        VideoCallTestSupport.addCameras(true, true);
        OutgoingVideoCallerAcitivity activity = ring();
        activity.findViewById(R.id.endcall_button).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(Arrays.asList("reject"), dialer.commands);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ringingScreenClosesWhenTheCallEnds() {
        VideoCallTestSupport.addCameras(true, true);
        OutgoingVideoCallerAcitivity activity = ring();
        VideoCallTestSupport.fromDialer("call_finish", "");
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutACameraTheCallIsRejected() {
        // No camera is registered, so opening one fails and the screen takes its failure path.
        VideoCallTestSupport.addCameras(false, false);
        OutgoingVideoCallerAcitivity activity = ring();
        // Idling delivers the reject broadcast and runs any posted work before the toast, the
        // command and the finishing state are checked.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Failed camera open!!", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("reject"), dialer.commands);
        assertTrue(activity.isFinishing());
        assertFalse(activity.previewStarted);
    }
}
