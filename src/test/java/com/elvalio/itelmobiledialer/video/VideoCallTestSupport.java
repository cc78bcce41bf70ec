/*
 * Gives the video screen tests their shared helpers: registering cameras with the shadow camera,
 * recording the commands the screens broadcast to the dialer service, sending broadcasts as the
 * service would, and firing a SurfaceView's callbacks by hand. All broadcasts go through the
 * application's LocalBroadcastManager, whose delivery is posted to the main looper, so the tests
 * idle that looper before checking results. A DialerCommands receiver registers itself when it is
 * created and must be unregistered in tearDown.
 */
package com.elvalio.itelmobiledialer.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Cameras for the shadow camera, and a listener for what the call screens tell the dialer service. */
class VideoCallTestSupport {

    static void addCameras(boolean front, boolean back) {
        // Cleared first so camera ids always start at 0.
        ShadowCamera.clearCameraInfo();
        int id = 0;
        // The back camera is added first, so it gets id 0 when present; the front camera gets id 1
        // alongside it or id 0 alone. For example, addCameras(true, false) gives a single front
        // camera with id 0.
        if (back) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id++, info);
        }
        if (front) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = 270;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /** Collects the from_call commands sent on the dialer service's local broadcast. */
    static class DialerCommands extends BroadcastReceiver {
        final List<String> commands = new ArrayList<>();

        DialerCommands() {
            // Registered on creation for the action the call screens use to reach the dialer
            // service.
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this,
                    new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("from_call");
            // Broadcasts on this action without a from_call extra are ignored.
            if (command != null)
                commands.add(command);
        }

        void unregister() {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
        }
    }

    /** What the dialer service sends to the call screens. */
    static void fromDialer(String key, String value) {
        Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
        intent.putExtra(key, value);
        // Sent on the action the call screens listen on; the key is the command name and the value
        // is its argument.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
    }

    /** The host would create the surface once the window is shown; here the callbacks are called directly. */
    static void createSurface(SurfaceView view) {
        SurfaceHolder holder = view.getHolder();
        // The callbacks are iterated over a copy, so a callback that adds or removes callbacks
        // while it runs cannot break the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks()))
            callback.surfaceCreated(holder);
    }

    static void destroySurface(SurfaceView view) {
        SurfaceHolder holder = view.getHolder();
        // Iterates over a copy for the same reason as createSurface.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks()))
            callback.surfaceDestroyed(holder);
    }
}
