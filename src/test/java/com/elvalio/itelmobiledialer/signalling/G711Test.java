/*
 * Checks the G.711 μ-law and A-law conversions in G711: fixed codes for a silent sample, and
 * encode-decode round trips across the 16-bit range.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.media.G711;

import org.junit.Test;

/** The G.711 codecs the calls' RTP audio uses (PCMU = payload 0, PCMA = payload 8). */
public class G711Test {

    @Test
    public void knownCodes() {
        // Per G.711, a zero sample encodes to 0xFF in μ-law and 0xD5 in A-law.
        assertEquals((byte) 0xff, G711.linearToUlaw((short) 0));
        assertEquals((byte) 0xd5, G711.linearToAlaw((short) 0));
        assertEquals(0, G711.ulawToLinear((byte) 0xff));
    }

    @Test
    public void roundTripStaysClose() {
        // Steps by 97, 676 samples; the allowed error is 16 or a sixteenth of the magnitude,
        // whichever is larger, e.g. 2048 at -32768.
        for (int s = -32768; s <= 32767; s += 97) {
            short in = (short) s;
            int u = G711.ulawToLinear(G711.linearToUlaw(in));
            int a = G711.alawToLinear(G711.linearToAlaw(in));
            int tolerance = Math.max(16, Math.abs(s) / 16);
            assertTrue("ulaw " + s + " -> " + u, Math.abs(u - s) <= tolerance);
            assertTrue("alaw " + s + " -> " + a, Math.abs(a - s) <= tolerance);
        }
    }
}
