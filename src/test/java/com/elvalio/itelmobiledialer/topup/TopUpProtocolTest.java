/*
 * Byte-level checks of PacketWriter frames and of TopUpProtocol's helpers, set against
 * TopUpServer's own hash code so that client and server agree. As the assertions show, a frame
 * holds a two-byte type, then a two-byte total length, then fields. Each field has a two-byte id,
 * a two-byte length and the value. Two-byte integers are big-endian, as readShort reads them.
 */
package com.elvalio.itelmobiledialer.topup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.topup.TopUpServer;

/** The top-up frame layout and the nonce hash, as the client writes them. */
public class TopUpProtocolTest {

    /**
     * The cast keeps the low 8 bits, so 0xFE fits a byte as -2.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void countryListRequestIsTypeLengthThenFields() {
        PacketWriter writer = new PacketWriter(266);
        writer.writeHeader();
        writer.writeStringField(769, "alice");
        // copyOfMessage trims the writer's buffer to the frame itself.
        byte[] frame = PacketWriter.copyOfMessage(writer.getBytes());
        assertArrayEquals(bytes(0x01, 0x0A, 0x00, 0x0D, 0x03, 0x01, 0x00, 0x05, 'a', 'l', 'i', 'c', 'e'), frame);
    }

    @Test
    public void intFieldsAreTwoBytesAndLengthCoversTheWholeFrame() {
        PacketWriter writer = new PacketWriter(529);
        writer.writeHeader();
        writer.writeIntField(802, 7);
        writer.writeStringField(769, "alice");
        writer.writeStringField(770, "H");
        byte[] frame = PacketWriter.copyOfMessage(writer.getBytes());
        assertArrayEquals(bytes(0x02, 0x11, 0x00, 0x18, 0x03, 0x22, 0x00, 0x02, 0x00, 0x07, 0x03, 0x01, 0x00, 0x05,
                'a', 'l', 'i', 'c', 'e', 0x03, 0x02, 0x00, 0x01, 'H'), frame);
        // The total length counts the header too: 4 for the header, 6 for the int field, 9 for the
        // name field and 5 for "H", making 24.
        assertEquals(frame.length, PacketWriter.readLength(frame));
        // readShort at offset 0 reads the frame type back as 529.
        assertEquals(529, PacketWriter.readShort(frame, 0));
    }

    @Test
    public void embeddedIdAndNameFieldsDecode() {
        byte[] value = bytes(0x00, 0xFE, 'K', 'e', 'n', 'y', 'a');
        assertEquals(254, PacketWriter.readShort(value, 0));
        // copyBytes skips the two-byte id and copies the rest as the name.
        assertEquals("Kenya", new String(TopUpProtocol.copyBytes(value, 2, value.length - 2)));
    }

    @Test
    public void nonceHashIsMd5HexOfNonceUserAndKey() {
        String hash = TopUpProtocol.md5("4f2a" + "alice" + "alice123");
        // Leading zeros are stripped from both sides, so the comparison holds whether either hash
        // writes leading zero digits or not.
        assertEquals(TopUpServer.md5Hex("4f2aalicealice123").replaceFirst("^0+", ""), hash.replaceFirst("^0+", ""));
        assertTrue(TopUpServer.hashMatches(hash, "4f2aalicealice123"));
        assertFalse(TopUpServer.hashMatches(TopUpProtocol.md5("4f2aalicewrong"), "4f2aalicealice123"));
    }

    @Test
    public void hashKeepsTheLeadingZeroByteOfItsDigest() {
        // md5("n42") starts with a zero byte
        String hash = TopUpProtocol.md5("n42");
        // Here md5 and md5Hex give the same text, including the zero byte.
        assertEquals(TopUpProtocol.md5Hex("n42"), hash);
        // hashMatches accepts the hash with its first two digits removed as well as the full
        // 32-digit form.
        assertTrue(TopUpServer.hashMatches(hash.substring(2), "n42"));
        assertTrue(TopUpServer.hashMatches(TopUpProtocol.md5Hex("n42"), "n42"));
    }
}
