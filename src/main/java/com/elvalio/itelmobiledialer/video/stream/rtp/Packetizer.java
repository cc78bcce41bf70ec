/*
 * Base for packetizers: holds the frame queue, the RTP socket and that socket's packet buffer,
 * which subclasses fill after the header before each send.
 */
package com.elvalio.itelmobiledialer.video.stream.rtp;

import com.elvalio.itelmobiledialer.util.AppForeground;
import com.elvalio.itelmobiledialer.video.encoding.EncodedFrame;

import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

public abstract class Packetizer implements Runnable {

    protected BlockingQueue<EncodedFrame> queue;

    protected int rtpHeaderLength = 12;
    protected int maxPacketSize = 1100;

    protected RtpSocket rtpSocket;
    protected byte[] buffer;
    protected long timestamp;
    protected boolean running;

    public Packetizer(BlockingQueue<EncodedFrame> queue) throws SocketException {
        rtpSocket = new RtpSocket();
        this.queue = queue;
        buffer = rtpSocket.getBuffer();
    }

    /**
     * Saves the start timestamp so a later run can resume from it.
     */
    public void stop() {
        AppForeground.savedTimestamp = timestamp;
        running = false;
        rtpSocket.close();

    }
}
