/*
 * Runs H264Packetizer on its own thread. It takes EncodedFrames from a blocking queue and sends
 * RTP over loopback, where RtpTestSupport collects the packets. The tests check packet lengths,
 * NAL and FU-A header bytes, marker bits, sequence numbers and 90 kHz timestamps. They also feed
 * the packets into H264Controller with a CapturingPlayer to check that fragments are rebuilt into
 * one Annex-B access unit, that a NAL unit with a lost fragment is dropped, and that the
 * controller waits until SIPProvider.videoRtpSocket is set.
 */
package com.elvalio.itelmobiledialer.video;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.video.controller.H264Controller;
import com.elvalio.itelmobiledialer.video.encoding.EncodedFrame;
import com.elvalio.itelmobiledialer.video.stream.rtp.H264Packetizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * H264Packetizer on loopback (RFC 6184): single NAL unit packets, FU-A fragments of a long NAL unit,
 * and H264Controller putting them back together into one Annex-B picture.
 */
@RunWith(RobolectricTestRunner.class)
public class H264PacketizerTest {

    /**
     * Shared loopback helper: receive(n) collects sent packets, farEnd sends to the app, and the
     * static helpers read RTP header fields.
     */
    private RtpTestSupport net;
    private ArrayBlockingQueue<EncodedFrame> queue;
    private H264Packetizer packetizer;

    @Before
    public void setUp() throws Exception {
        net = new RtpTestSupport();
        queue = new ArrayBlockingQueue<>(100);
        packetizer = new H264Packetizer(queue);
        // The packetizer is a Runnable started on its own thread, reading the queue filled by the
        // tests.
        new Thread(packetizer).start();
    }

    @After
    public void tearDown() throws Exception {
        packetizer.stop();
        // After stop, an empty frame is queued so the packetizer thread has one more item to take
        // from the queue.
        queue.put(new EncodedFrame(0));
        net.close();
    }

    /**
     * The first byte is the NAL header. The rest is filler (i·7 + 3, so bytes 1 and 2 are 10 and
     * 17), which makes byte-for-byte reassembly checks meaningful.
     */
    private static byte[] nal(int header, int length) {
        byte[] data = new byte[length];
        data[0] = (byte) header;
        for (int i = 1; i < length; i++)
            data[i] = (byte) (i * 7 + 3);
        return data;
    }

    private static EncodedFrame frame(byte[] data, boolean ready, boolean endOfFrame, long timestamp) {
        // The fields are set directly: ready, the end-of-frame flag and a millisecond timestamp.
        EncodedFrame frame = new EncodedFrame(0);
        frame.data = data;
        frame.ready = ready;
        frame.endOfFrame = endOfFrame;
        frame.timestamp = timestamp;
        return frame;
    }

    @Test
    public void longNalUnitIsSentAsFuAFragments() throws Exception {
        long time = System.currentTimeMillis() + 100;
        byte[] sps = nal(0x67, 9), pps = nal(0x68, 5), idr = nal(0x65, 3000);
        // Headers 0x67, 0x68 and 0x65 have NAL types 7 (SPS), 8 (PPS) and 5 (IDR). All three share
        // one timestamp, so they form one picture.
        queue.put(frame(sps, true, true, time));
        queue.put(frame(pps, true, true, time));
        queue.put(frame(idr, false, true, time));

        List<byte[]> packets = net.receive(5);
        // Two single-NAL packets plus three FU-A fragments.
        assertEquals(5, packets.size());

        // Parameter sets: one single NAL unit packet each, payload = the NAL unit.
        assertEquals(12 + 9, packets.get(0).length);
        // Byte 12 is the first byte after the 12-byte RTP header.
        assertEquals(0x67, packets.get(0)[12] & 0xFF);
        assertEquals(12 + 5, packets.get(1).length);

        // The 3000-byte IDR slice: 2999 bytes after its header, in fragments of at most 1086.
        byte[] a = packets.get(2), b = packets.get(3), c = packets.get(4);
        // 1100 = 12 RTP + 1 FU indicator + 1 FU header + 1086 payload bytes.
        assertEquals(1100, a.length);
        assertEquals(1100, b.length);
        // 2999 − 2172 = 827 bytes remain, so the last fragment is 841 bytes.
        assertEquals(12 + 2 + 2999 - 2 * 1086, c.length);
        for (byte[] p : new byte[][]{a, b, c})
            assertEquals(0x7C, p[12] & 0xFF);  // FU indicator: F/NRI of 0x65, type 28
        // 0x85 is the start bit 0x80 with type 5, a middle fragment is just 0x05, and 0x45 is the
        // end bit 0x40 with type 5.
        assertEquals(0x85, a[13] & 0xFF);      // S + type 5
        assertEquals(0x05, b[13] & 0xFF);
        assertEquals(0x45, c[13] & 0xFF);      // E + type 5
        // Only the last fragment of the picture carries the marker bit.
        assertFalse(RtpTestSupport.marker(a));
        assertFalse(RtpTestSupport.marker(b));
        assertTrue(RtpTestSupport.marker(c));

        // Consecutive sequence numbers from 0, one timestamp for the whole picture.
        for (int i = 0; i < 5; i++) {
            // A new packetizer numbers from 0. Every packet of one picture gets the same RTP
            // timestamp.
            assertEquals(i, RtpTestSupport.sequence(packets.get(i)));
            assertEquals(RtpTestSupport.timestamp(packets.get(0)), RtpTestSupport.timestamp(packets.get(i)));
        }

        // The receiving side rebuilds SPS, PPS and the IDR slice as one Annex-B picture.
        CapturingPlayer player = new CapturingPlayer(RuntimeEnvironment.getApplication());
        H264Controller controller = new H264Controller(player);
        // onRtpPacket returns true for each packet it accepts.
        for (byte[] p : packets)
            assertTrue(controller.onRtpPacket(p, p.length));
        // All five packets make up one picture, so exactly one access unit reaches the player.
        assertEquals(1, player.accessUnits.size());
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The IDR slice comes out whole with its 0x65 header restored from the FU indicator and FU
        // header. Each NAL unit is preceded by the 4-byte start code 00 00 00 01.
        for (byte[] n : new byte[][]{sps, pps, idr}) {
            expected.write(new byte[]{0, 0, 0, 1});
            expected.write(n);
        }
        assertArrayEquals(expected.toByteArray(), player.accessUnits.get(0));
    }

    @Test
    public void shortNalUnitsGoWholeWithTheFramesMarker() throws Exception {
        long time = System.currentTimeMillis() + 100;
        // 500 + 12 = 512, with no marker because the frame is not ended. The 1087-byte unit ends
        // the frame, so its 1099-byte packet carries the marker. The third unit at +40 ms is a new
        // picture and also ends with the marker.
        queue.put(frame(nal(0x41, 500), true, false, time));
        queue.put(frame(nal(0x41, 1087), true, true, time));
        queue.put(frame(nal(0x41, 700), false, true, time + 40));

        List<byte[]> packets = net.receive(3);
        assertEquals(3, packets.size());
        assertEquals(512, packets.get(0).length);
        assertFalse(RtpTestSupport.marker(packets.get(0)));
        assertEquals(1099, packets.get(1).length);
        assertTrue(RtpTestSupport.marker(packets.get(1)));
        assertEquals(712, packets.get(2).length);
        assertTrue(RtpTestSupport.marker(packets.get(2)));
        // 40 ms later on the 90 kHz clock.
        assertEquals(3600L, RtpTestSupport.timestamp(packets.get(2)) - RtpTestSupport.timestamp(packets.get(1)));
    }

    @Test
    public void nalUnitThatFitsOneFragmentGoesWhole() throws Exception {
        long time = System.currentTimeMillis() + 100;
        // A 1087-byte unit has 1086 bytes after its header, which fits a single fragment's payload
        // limit. It is therefore sent whole, one byte longer than a 1086-byte unit, with its own
        // header at byte 12 instead of an FU indicator.
        queue.put(frame(nal(0x41, 1086), false, true, time));
        queue.put(frame(nal(0x41, 1087), false, true, time + 40));
        List<byte[]> packets = net.receive(2);
        assertEquals(2, packets.size());
        assertEquals(12 + 1086, packets.get(0).length);
        assertEquals(12 + 1087, packets.get(1).length);
        assertEquals(0x41, packets.get(1)[12] & 0xFF);
    }

    @Test
    public void fragmentedNalUnitWithALostPacketIsDropped() throws Exception {
        long time = System.currentTimeMillis() + 100;
        // 3000 bytes give three fragments.
        queue.put(frame(nal(0x65, 3000), false, true, time));
        List<byte[]> packets = net.receive(3);
        assertEquals(3, packets.size());

        CapturingPlayer player = new CapturingPlayer(RuntimeEnvironment.getApplication());
        H264Controller controller = new H264Controller(player);
        // The middle fragment is skipped, so the controller has a start and an end with a gap and
        // hands nothing to the player.
        controller.onRtpPacket(packets.get(0), packets.get(0).length);
        controller.onRtpPacket(packets.get(2), packets.get(2).length);
        assertEquals(0, player.accessUnits.size());
    }

    @Test
    public void controllerWaitsForTheCallsVideoSocket() throws Exception {
        // An answered incoming call: the screen starts before the signalling opened the video socket.
        java.net.DatagramSocket socket = SIPProvider.videoRtpSocket;
        SIPProvider.videoRtpSocket = null;
        CapturingPlayer player = new CapturingPlayer(RuntimeEnvironment.getApplication());
        H264Controller controller = new H264Controller(player);
        controller.start();
        try {
            Thread.sleep(300);
            SIPProvider.videoRtpSocket = socket;
            // A 32-byte RTP packet: 0x80 is version 2, the second byte is the marker bit with
            // payload type 99, and byte 12 starts a 20-byte IDR NAL unit.
            byte[] packet = new byte[12 + 20];
            packet[0] = (byte) 0x80;
            packet[1] = (byte) (0x80 | 99);
            packet[12] = 0x65;
            // Sent from the far end to the socket's local address.
            net.farEnd.send(new DatagramPacket(packet, packet.length, socket.getLocalSocketAddress()));
            long deadline = System.currentTimeMillis() + 5000;
            // Polls for up to 5 seconds under the list's lock, because the controller thread adds
            // to it.
            while (System.currentTimeMillis() < deadline) {
                synchronized (player.accessUnits) {
                    if (!player.accessUnits.isEmpty())
                        break;
                }
                Thread.sleep(20);
            }
            synchronized (player.accessUnits) {
                assertEquals(1, player.accessUnits.size());
                // 4-byte start code + 20-byte NAL unit = 24.
                assertEquals(4 + 20, player.accessUnits.get(0).length);
            }
        } finally {
            // Runs even when an assertion fails, so the controller thread and the player are
            // always stopped.
            controller.stop();
            player.release();
        }
    }
}
