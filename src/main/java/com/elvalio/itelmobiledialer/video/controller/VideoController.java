package com.elvalio.itelmobiledialer.video.controller;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Receives the far end's video RTP on the call's video socket (SIPProvider.videoRtpSocket, the one
 * the local video is sent from, so the far end can answer to where the video comes from), takes the RTP header off (RFC 3550) and hands the payload to the
 * codec's depacketizer, which passes whole pictures to the player.
 */
public abstract class VideoController {

    protected final VideoPlayer player;
    private volatile boolean running = false;
    private Thread receivingThread = null;
    private static final int RECEIVE_TIMEOUT = 500;

    private volatile DatagramSocket socket = null;

    public VideoController(VideoPlayer player) {
        this.player = player;
    }

    /**
     * Starts the player and the receiving thread. The call's video socket may be opened by the
     * signalling a little after the screen (an answered incoming call); the thread waits for it and
     * then receives on it until it is closed or the controller is stopped.
     * Throws SocketException when the socket that is there cannot be set up for receiving.
     */
    public synchronized void start() throws SocketException {
        // Without a decoder the screen is closed and no thread is started, so running stays false
        // and stop() has nothing to end.
        if (!player.canDecode()) {
            VideoCallFrameActivity.killVideoActivity(player.getContext(), "no decoder for this codec");
            return;
        }
        DatagramSocket videoSocket = SIPProvider.videoRtpSocket;
        if (videoSocket != null && !videoSocket.isClosed()) {
            // A receive timeout lets stop() end the thread without closing the shared socket.
            videoSocket.setSoTimeout(RECEIVE_TIMEOUT);
            socket = videoSocket;
        }
        running = true;
        player.start();
        receivingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                receiveLoop();
            }
        }, "VideoController");
        receivingThread.start();
    }

    public synchronized void stop() {
        running = false;
        if (receivingThread != null) {
            // The thread is not joined. It ends at its next wake-up, which is within
            // RECEIVE_TIMEOUT ms while receiving or 100 ms while waiting for the socket.
            receivingThread.interrupt();
            receivingThread = null;
        }
    }

    private void receiveLoop() {
        // The buffer is reused for every datagram, so handlePayload must copy whatever it keeps
        // before returning. A datagram longer than 2048 bytes loses its tail.
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (running) {
            DatagramSocket videoSocket = socket;
            if (videoSocket == null) {
                // Not open yet: wait for this call's socket, then keep to it.
                videoSocket = SIPProvider.videoRtpSocket;
                if (videoSocket == null || videoSocket.isClosed()) {
                    try {
                        // The socket is checked again every 100 ms until the signalling opens it.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        break;
                    }
                    continue;
                }
                try {
                    videoSocket.setSoTimeout(RECEIVE_TIMEOUT);
                } catch (SocketException e) {
                    // If the timeout cannot be set, the thread ends without receiving.
                    break;
                }
                socket = videoSocket;
            }
            try {
                // receive() shrinks the packet's length to the last datagram's size. Without this
                // reset, a short datagram would cap every later one.
                packet.setLength(buffer.length);
                videoSocket.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                // A closed socket means the call is over.
                if (videoSocket.isClosed())
                    break;
                // Other errors on a socket that is still open are logged, and receiving goes on.
                Log.w("VideoController", "video socket: " + e);
                continue;
            }
            onRtpPacket(buffer, packet.getLength());
        }
    }

    /**
     * Reads one RTP packet: version 2, CSRC list, header extension and padding are taken into
     * account. Returns false (and drops it) when it is not a valid RTP packet.
     */
    public boolean onRtpPacket(byte[] packet, int length) {
        // Drops anything shorter than the 12-byte fixed header, or whose top two bits are not
        // version 2 (0x80).
        if (length < 12 || (packet[0] & 0xC0) != 0x80)
            return false;
        // Each CSRC adds 4 bytes. For example, first byte 0x92 has CC=2, so offset 20, and its
        // 0x10 bit means an extension follows.
        int offset = 12 + 4 * (packet[0] & 0x0F);
        if ((packet[0] & 0x10) != 0) {
            if (length < offset + 4)
                return false;
            // The extension length counts 32-bit words after its own 4-byte header. For example, 3
            // gives offset += 16.
            int extensionWords = ((packet[offset + 2] & 0xFF) << 8) | (packet[offset + 3] & 0xFF);
            offset += 4 + 4 * extensionWords;
        }
        int end = length;
        if ((packet[0] & 0x20) != 0)
            end -= packet[length - 1] & 0xFF;
        // This also rejects an empty payload and an offset pushed past the data by the CSRC or
        // extension lengths.
        if (offset >= end)
            return false;
        boolean marker = (packet[1] & 0x80) != 0;
        int sequenceNumber = ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF);
        // The long cast keeps the 32-bit timestamp unsigned. A first byte of 0x80 gives
        // 2147483648, not a negative int.
        long timestamp = ((long) (packet[4] & 0xFF) << 24) | ((packet[5] & 0xFF) << 16) | ((packet[6] & 0xFF) << 8) | (packet[7] & 0xFF);
        handlePayload(packet, offset, end - offset, sequenceNumber, timestamp, marker);
        return true;
    }

    protected abstract void handlePayload(byte[] data, int offset, int length, int sequenceNumber, long timestamp, boolean marker);
}
