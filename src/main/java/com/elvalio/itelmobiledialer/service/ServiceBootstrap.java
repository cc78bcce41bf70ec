package com.elvalio.itelmobiledialer.service;

import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.inaani.R;

/**
 * Prepares a newly created DialerService: clears the registration state left by an earlier
 * instance in the same process and seeds the operator code from the build when none is saved.
 */
public class ServiceBootstrap {

    private final DialerService service;

    public ServiceBootstrap(DialerService service) {
        this.service = service;
    }

    public void init() {
        // These flags are static and outlive an earlier service in the same process, so they are
        // cleared before the new service starts.
        SIPProvider.registered = false;
        SIPProvider.sessionActive = false;
        SIPProvider.callInProgress = false;
        DialerService.registrationState = 0;
        SharedPreferences prefs = service.getSharedPreferences("MobileDialer", 0);
        // A saved code is never overwritten; only a missing or empty one is seeded from the build.
        if (prefs.getString("op_code", "").length() == 0) {
            // commit() writes before returning, so the code is stored once init returns.
            prefs.edit().putString("op_code", service.getString(R.string.opcode)).commit();
        }
    }
}
