package com.elvalio.itelmobiledialer.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Dialpad key tones: 0-9 are the digits, 10 is '*' and 11 is '#' (ToneGenerator.TONE_DTMF_0..9,
 * TONE_DTMF_S, TONE_DTMF_P).
 */
public class TonePlayer {
    private static final int TONE_LENGTH_MS = 150;
    private static final int TONE_VOLUME = 80;

    private ToneGenerator toneGenerator;

    public TonePlayer() {
        try {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, TONE_VOLUME);
        } catch (RuntimeException e) {
            // no audio available: keys stay silent
            toneGenerator = null;
        }
    }

    public void playTone(int key) {
        // Keys outside 0..11 are ignored, as is every key when no generator could be made.
        if (toneGenerator == null || key < 0 || key > 11) {
            return;
        }
        // Relies on TONE_DTMF_0..9, TONE_DTMF_S and TONE_DTMF_P having consecutive values from
        // TONE_DTMF_0, so key 11 maps to TONE_DTMF_P.
        toneGenerator.startTone(ToneGenerator.TONE_DTMF_0 + key, TONE_LENGTH_MS);
    }
}
