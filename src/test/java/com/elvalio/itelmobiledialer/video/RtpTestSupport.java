/*
 * Provides a pair of loopback UDP sockets, the app's side and a far end, plus helpers that read
 * the sequence number, timestamp and marker from a received RTP header and build YV12 test
 * pictures. The constructor writes the app socket and the far end's address into SIPProvider's
 * static fields, so code under test sends to the far end. close() nulls those fields and closes
 * both sockets, and every test that creates one must call it.
 */
package com.elvalio.itelmobiledialer.video;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A loopback "far end" for the video RTP tests: the app sends to it through SIPProvider's video socket. */
class RtpTestSupport {

    final DatagramSocket appSocket;
    final DatagramSocket farEnd;

    RtpTestSupport() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port, so no fixed port can be in use already.
        appSocket = new DatagramSocket(new InetSocketAddress(loopback, 0));
        farEnd = new DatagramSocket(new InetSocketAddress(loopback, 0));
        // Bounds each wait in receive to 3000 ms, so a missing packet ends the loop instead of
        // blocking the test.
        farEnd.setSoTimeout(3000);
        SIPProvider.videoRtpSocket = appSocket;
        SIPProvider.videoRemoteAddress = farEnd.getLocalSocketAddress();
    }

    /** Receives packets at the far end until count have come or none comes for the timeout. */
    List<byte[]> receive(int count) throws Exception {
        List<byte[]> packets = new ArrayList<>();
        // One 2048-byte buffer is reused; any datagram longer than that would be cut to the buffer
        // size.
        byte[] buffer = new byte[2048];
        while (packets.size() < count) {
            // A new DatagramPacket on each pass resets the length to the full buffer, since
            // receive shrinks a packet's length to the size of the last datagram.
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                farEnd.receive(packet);
            } catch (SocketTimeoutException e) {
                break;
            }
            // The bytes are copied because the next receive overwrites the shared buffer.
            packets.add(Arrays.copyOf(packet.getData(), packet.getLength()));
        }
        return packets;
    }

    void close() {
        // The statics are nulled first, so no later code finds a socket that is about to be
        // closed.
        SIPProvider.videoRtpSocket = null;
        SIPProvider.videoRemoteAddress = null;
        appSocket.close();
        farEnd.close();
    }

    static int sequence(byte[] packet) {
        // Bytes 2 and 3 as an unsigned big-endian number; for example 0x01 and 0x02 give 258.
        return ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF);
    }

    static long timestamp(byte[] packet) {
        // Bytes 4 to 7 as an unsigned big-endian number; the long cast on the top byte keeps
        // values of 2^31 and above positive, so 0x89 in byte 4 still gives a positive result.
        return ((long) (packet[4] & 0xFF) << 24) | ((packet[5] & 0xFF) << 16) | ((packet[6] & 0xFF) << 8) | (packet[7] & 0xFF);
    }

    static boolean marker(byte[] packet) {
        // The marker is the top bit of byte 1, above the 7-bit payload type.
        return (packet[1] & 0x80) != 0;
    }

    /** A YV12 test picture: a diagonal luma ramp, flat chroma. */
    static byte[] yv12Frame(int width, int height, int shift) {
        // YV12 is a full-size luma plane followed by two quarter-size chroma planes, so 320 by 240
        // needs 76800 + 38400 = 115200 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                frame[y * width + x] = (byte) (16 + ((x + y + shift) % 200));
        // 128 is the neutral chroma value, so the picture is grey.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }
}
