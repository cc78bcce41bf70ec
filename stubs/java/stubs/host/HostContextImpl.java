/*
 * Stand-in host, not part of the app: as the system does, a startService() call queues the service's creation and
 * start on the main looper in the order of the call, so a bindService() that follows is answered by a created service.
 */
package stubs.host;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextImpl extends ShadowContextImpl {

    @Override
    @Implementation
    protected ComponentName startService(Intent service) {
        ComponentName component = super.startService(service);
        Intent intent = new Intent(service);
        new Handler(Looper.getMainLooper()).post(() -> AppHost.startService(intent));
        return component;
    }

    @Override
    @Implementation
    protected ComponentName startForegroundService(Intent service) {
        // Unlike Android, the service need not call startForeground() afterwards.
        return startService(service);
    }
}
