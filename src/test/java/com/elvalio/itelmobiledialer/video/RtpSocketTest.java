/*
 * Checks the RTP packets that RtpSocket builds and sends, by receiving them at the loopback far
 * end of RtpTestSupport. A new RtpTestSupport per test points SIPProvider's static video socket
 * and remote address at its loopback sockets, and tearDown clears those statics and closes both
 * sockets.
 */
package com.elvalio.itelmobiledialer.video;

import com.elvalio.itelmobiledialer.video.stream.rtp.RtpSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The 12-byte RTP header RtpSocket writes (RFC 3550): V=2, PT 99, sequence, 90 kHz timestamp, SSRC, marker. */
@RunWith(RobolectricTestRunner.class)
public class RtpSocketTest {

    private RtpTestSupport net;

    @Before
    public void setUp() throws Exception {
        net = new RtpTestSupport();
    }

    @After
    public void tearDown() {
        net.close();
    }

    @Test
    public void headerFieldsAreWrittenAndSent() throws Exception {
        RtpSocket socket = new RtpSocket();
        byte[] buffer = socket.getBuffer();
        // 0x80 in the first byte means version 2 with no padding, no extension and no CSRC
        // entries; the second byte is 99 with the marker bit clear before anything is sent.
        assertEquals((byte) 0x80, buffer[0]);
        assertEquals(99, buffer[1]);

        // Byte 12 is the first payload byte after the 12-byte header, so send(13) sends the header
        // plus one payload byte.
        buffer[12] = 0x41;
        // 0x123456789 needs 33 bits, so this value checks that the timestamp is cut to its low 32
        // bits.
        socket.setTimestamp(0x123456789L);
        socket.writeSequenceNumber();
        socket.setMarker();
        socket.send(13);
        // The marker applies to one packet only.
        assertEquals(99, buffer[1]);

        buffer[12] = 0x42;
        // 90 * 40 = 3600 ticks, which is 40 ms on the 90 kHz video clock.
        socket.setTimestamp(90 * 40);
        socket.writeSequenceNumber();
        socket.send(13);
        socket.close();

        List<byte[]> packets = net.receive(2);
        assertEquals(2, packets.size());
        byte[] first = packets.get(0), second = packets.get(1);
        assertEquals(13, first.length);
        assertEquals(2, (first[0] & 0xC0) >> 6);
        assertEquals(99, first[1] & 0x7F);
        assertTrue(RtpTestSupport.marker(first));
        assertFalse(RtpTestSupport.marker(second));
        // The first sequence number written by this socket is 0 and each writeSequenceNumber call
        // adds one.
        assertEquals(0, RtpTestSupport.sequence(first));
        assertEquals(1, RtpTestSupport.sequence(second));
        // Only the low 32 bits of the timestamp are kept.
        assertEquals(0x23456789L, RtpTestSupport.timestamp(first));
        assertEquals(3600L, RtpTestSupport.timestamp(second));
        // The same SSRC on every packet of one socket.
        assertArrayEquals(java.util.Arrays.copyOfRange(first, 8, 12), java.util.Arrays.copyOfRange(second, 8, 12));
        assertEquals(0x41, first[12]);
        assertEquals(0x42, second[12]);
    }

    @Test
    public void nothingIsSentWithoutTheVideoSocket() throws Exception {
        // Closing the app's socket makes the send below fail, and the test expects that failure to
        // stay inside send() with no exception thrown.
        net.appSocket.close();
        RtpSocket socket = new RtpSocket();
        socket.writeSequenceNumber();
        socket.send(12);
        // receive waits out the far end's 3 s timeout and returns an empty list when nothing
        // arrives.
        assertEquals(0, net.receive(1).size());
        socket.close();
    }
}
