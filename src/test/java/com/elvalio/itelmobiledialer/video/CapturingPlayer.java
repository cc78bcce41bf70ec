/*
 * A test VideoPlayer that stores every access unit handed to queueAccessUnit instead of playing
 * it. It accepts every unit and turns any decode error into a failed assertion, so tests can
 * compare exactly what the controller assembled.
 */
package com.elvalio.itelmobiledialer.video;

import android.content.Context;

import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.util.ArrayList;
import java.util.List;

/** A player that keeps the pictures the controller hands over. */
class CapturingPlayer extends VideoPlayer {

    /**
     * Guarded by its own monitor, because the controller may add from its receive thread while a
     * test reads.
     */
    final List<byte[]> accessUnits = new ArrayList<>();

    CapturingPlayer(Context context) {
        super(264, 6, context);
    }

    @Override
    public void queueAccessUnit(byte[] accessUnit) {
        synchronized (accessUnits) {
            accessUnits.add(accessUnit);
        }
    }

    @Override
    protected boolean accept(byte[] accessUnit) {
        return true;
    }

    @Override
    protected void onDecodeError(Exception e) {
        // A decode error fails the running test.
        throw new AssertionError(e);
    }
}
