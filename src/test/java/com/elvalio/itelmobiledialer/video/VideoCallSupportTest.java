/*
 * Checks VideoCallSupport's gate: isSupported follows the cameras known to the shadow camera,
 * isAvailable needs a camera and the static enabled flag, and configure writes a codec choice into
 * the preferences. tearDown empties the camera list and sets enabled back to false, since both are
 * static.
 */
package com.elvalio.itelmobiledialer.video;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Video calls are offered only on a device with a camera, once the dialer service enabled them. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallSupportTest {

    @After
    public void tearDown() {
        ShadowCamera.clearCameraInfo();
        VideoCallSupport.enabled = false;
    }

    @Test
    public void noCameraNoVideo() {
        // Emptied again so the test holds without a camera whatever ran before it.
        ShadowCamera.clearCameraInfo();
        VideoCallSupport.enabled = true;
        assertFalse(VideoCallSupport.isSupported());
        assertFalse(VideoCallSupport.isAvailable());
    }

    @Test
    public void cameraAndEnabledGiveVideo() {
        VideoCallTestSupport.addCameras(true, false);
        assertTrue(VideoCallSupport.isSupported());
        // A camera alone makes video supported but not yet available, since enabled is not set.
        assertFalse(VideoCallSupport.isAvailable());
        VideoCallSupport.enabled = true;
        assertTrue(VideoCallSupport.isAvailable());

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        VideoCallSupport.configure(prefs);
        // configure must store "ffmpeg" under the H.264 codec key.
        assertEquals("ffmpeg", prefs.getString("video_selected_codec_for_next_run_for_h264", null));
    }
}
