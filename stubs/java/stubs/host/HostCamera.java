/*
 * Stand-in host, not part of the app: the phone's camera. Robolectric's camera keeps no handle on the camera the app
 * opened; this one does, so that AppHost can hand the app preview frames while it previews.
 */
package stubs.host;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class HostCamera extends ShadowCamera {

    static volatile Camera opened;

    @Implementation
    protected static Camera open(int cameraId) {
        opened = ShadowCamera.open(cameraId);
        return opened;
    }

    @Implementation
    protected static Camera open() {
        opened = ShadowCamera.open();
        return opened;
    }
}
