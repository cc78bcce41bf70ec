package com.elvalio.itelmobiledialer.video.encoding;

/**
 * A mutable holder passed from encoder to packetizer; ready and endOfFrame are set before queuing.
 */
public class EncodedFrame {
    public byte[] data;
    public boolean ready = false;
    public boolean endOfFrame = false;
    public long timestamp;

    public EncodedFrame(int sequenceNumber) {
        // the sequence number is not stored
    }

}
