package com.elvalio.itelmobiledialer.service;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Receives the operator's push message and wakes DialerService with "got_push", which re-registers.
 */
public class GCMMessageReceiver extends WakefulBroadcastReceiver {

    /** Whether the running service was started by a push; it then stops after the call. */
    public static volatile boolean startedByPush;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only a push that finds no running service marks it as push-started; a push reaching a
        // running service leaves the flag as it was.
        if (DialerService.instance == null) {
            startedByPush = true;
        }
        Intent service = new Intent(context, DialerService.class);
        service.putExtra("got_push", "");
        startWakefulService(context, service);
        // Only an ordered broadcast carries a result code back, so the result is set only then.
        if (isOrderedBroadcast()) {
            setResultCode(android.app.Activity.RESULT_OK);
        }
    }
}
