package com.elvalio.itelmobiledialer.video;

import android.content.SharedPreferences;
import android.hardware.Camera;

/**
 * Decides whether this device can make video calls. The dialer service checks it once at start
 * and sets enabled; the contact screens offer the video button only while it is available.
 */
public class VideoCallSupport {

    /**
     * Stays false until the dialer service sets it, so isAvailable is false before then.
     */
    public static boolean enabled = false;

    /**
     * Video calls need a camera to send from; the H.264 encoder and decoder are Java code and are
     * always there.
     */
    public static boolean isSupported() {
        try {
            // Checked on every call; a camera query that throws counts as no camera.
            return Camera.getNumberOfCameras() > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean isAvailable() {
        return enabled && isSupported();
    }

    /**
     * Records the codec library the next H.264 call encodes with, which the call screen logs.
     */
    public static void configure(SharedPreferences prefs) {
        // commit writes synchronously, so the value is stored before this method returns.
        prefs.edit().putString("video_selected_codec_for_next_run_for_h264", "ffmpeg").commit();
    }
}
