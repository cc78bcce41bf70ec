/*
 * Wraps bindService for DialerService. connect binds once with BIND_AUTO_CREATE, the connection
 * callback stores the service taken from its LocalBinder, and disconnect unbinds and clears it.
 * The bound flag keeps repeated connect or disconnect calls from binding or unbinding twice.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds a screen to DialerService; getService() is null until the binding is made.
 */
public class DialerController {

    private final Context context;
    /**
     * Volatile because the connection callbacks write it while getService may read it on another
     * thread.
     */
    private volatile DialerService service;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((DialerService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public DialerController(Context context) {
        this.context = context;
    }

    public void connect() {
        if (!bound) {
            // bound stays false when bindService fails, so a later connect tries again.
            bound = context.bindService(new Intent(context, DialerService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    public void disconnect() {
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        service = null;
    }

    public DialerService getService() {
        return service;
    }
}
