/*
 * Checks that TonePlayer.playTone maps dialpad keys 0 to 11 to the matching ToneGenerator DTMF
 * tones, and that keys outside that range play nothing. The played tones are read from
 * ShadowToneGenerator's static record, in the order they were played.
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.ToneGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class TonePlayerTest {

    @Before
    public void setUp() {
        // The record of played tones is static, so it is cleared before each test to keep counts
        // from adding up across tests.
        ShadowToneGenerator.reset();
    }

    @Test
    public void keysPlayTheirDtmfTones() {
        // Keys 0 to 9 map to the digit tones, 10 to TONE_DTMF_S (star) and 11 to TONE_DTMF_P
        // (pound), compared one by one in order.
        int[] expected = {
                ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2,
                ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5,
                ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_8,
                ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_P};
        TonePlayer player = new TonePlayer();
        for (int key = 0; key <= 11; key++) {
            player.playTone(key);
        }
        assertEquals(expected.length, ShadowToneGenerator.getPlayedTones().size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ShadowToneGenerator.getPlayedTones().get(i).type());
        }
    }

    @Test
    public void keysOutsideTheDialpadPlayNothing() {
        TonePlayer player = new TonePlayer();
        // -1 and 12 are the values just past each end of the 0–11 range.
        player.playTone(-1);
        player.playTone(12);
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
    }
}
