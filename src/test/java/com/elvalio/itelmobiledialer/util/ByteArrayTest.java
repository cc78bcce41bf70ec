/*
 * Exercises ByteArray, a growable byte buffer with a public length. The tests cover substring
 * search, reading a value from just after a key up to the carriage return, equality and hash by
 * contents, trimmed byte copies, one byte per character, and growth past the initial capacity. A
 * SIP 403 response with CRLF line ends serves as the sample text.
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ByteArrayTest {

    /**
     * Every line ends in CRLF, so a value such as the text= reason ends at a \r.
     */
    private static final String RESPONSE = "SIP/2.0 403 Forbidden\r\n"
            + "Reason: SIP;cause=403;text=\"Call Limit Exceeded\"\r\nContent-Length: 0\r\n\r\n";

    // search

    @Test
    public void strstrGivesIndexOfFirstOccurrence() {
        ByteArray response = new ByteArray(RESPONSE);
        // All characters are ASCII, so the byte index equals String.indexOf.
        assertEquals(RESPONSE.indexOf("Reason: "), response.iTelStrstr("Reason: "));
        // Two matches, at 0 and 3; the first one wins.
        assertEquals(0, new ByteArray("abcabc").iTelStrstr("abc"));
    }

    @Test
    public void strstrGivesMinusOneOnMiss() {
        assertEquals(-1, new ByteArray(RESPONSE).iTelStrstr("Warning: "));
    }

    // extract

    @Test
    public void valueAfterKeyStopsAtCarriageReturn() {
        ByteArray reason = new ByteArray(300);
        // The value starts right after the key and keeps the quotes, ending before the \r.
        new ByteArray(RESPONSE).getStrValueUptoSlashR("text=", reason, 300);
        assertEquals("\"Call Limit Exceeded\"", reason.toString());
    }

    @Test
    public void valueIsCutAtMax() {
        ByteArray out = new ByteArray(8);
        // A max of 4 keeps "0123" out of the ten digits, even though the target can hold 8.
        new ByteArray("key=0123456789\r\n").getStrValueUptoSlashR("key=", out, 4);
        assertEquals("0123", out.toString());
    }

    @Test
    public void missingKeyLeavesValueEmpty() {
        ByteArray out = new ByteArray(8);
        // A missing key returns -1 and writes nothing into the target.
        assertEquals(-1, new ByteArray("no reason here").getStrValueUptoSlashR("text=", out, 300));
        assertEquals("", out.toString());
    }

    // equality and contents

    @Test
    public void equalContentsAreEqual() {
        ByteArray a = new ByteArray("10.0.0.5");
        // Built with chained appends into a 64-byte buffer. Equality and hash go by the bytes up
        // to length, not by capacity.
        ByteArray b = new ByteArray(64).append("10.0.").append("0.5");
        assertTrue(a.equals(b));
        assertEquals(a.hashCode(), b.hashCode());
        assertFalse(a.equals(new ByteArray("10.0.0.6")));
        // A longer array with the same prefix is not equal, so length is part of the comparison.
        assertFalse(a.equals(new ByteArray("10.0.0.50")));
    }

    @Test
    public void getBytesIsTrimmedToLength() {
        // The capacity is 1500 but only two bytes are written, and getBytes returns just those
        // two.
        ByteArray array = new ByteArray(1500).appendByte(0x04).appendByte(0x82);
        assertArrayEquals(new byte[]{0x04, (byte) 0x82}, array.getBytes());
    }

    @Test
    public void textIsWrittenOneBytePerChar() {
        // U+00EB fits in one byte, so the length equals the character count and the text
        // round-trips.
        String value = "Zo\u00eb";
        ByteArray array = new ByteArray().append(value);
        assertEquals(value.length(), array.length);
        assertEquals(value, array.toString());
    }

    @Test
    public void appendGrowsPastCapacity() {
        // Starting at capacity 2, the array grows as needed to hold 100 characters.
        ByteArray array = new ByteArray(2);
        for (int i = 0; i < 100; i++) {
            array.append('x');
        }
        assertEquals(100, array.length);
    }
}
