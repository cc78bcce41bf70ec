/*
 * Takes encoded H.264 frames from a shared queue on the packetizer thread and sends each NAL unit
 * as RTP, writing the payload into the socket's buffer right after the 12-byte header. run picks
 * one of three paths for each frame. Frames flagged ready go out whole. IDR units are preceded by
 * the stored SPS and PPS. Other units go out as one packet or as FU-A fragments. run stores the
 * unit's length in payloadLength before calling a send method, and every send method reads it from
 * there.
 */
package com.elvalio.itelmobiledialer.video.stream.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.AppForeground;
import com.elvalio.itelmobiledialer.video.encoding.EncodedFrame;

import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

public class H264Packetizer extends Packetizer {

    private int payloadLength;
    private byte[] spsBytes = null;
    private byte[] ppsBytes = null;
    /**
     * 1100 - 12 - 2 = 1086 bytes, because each FU-A packet spends two bytes on the FU indicator
     * and the FU header.
     */
    private int maxFragmentLength = maxPacketSize - rtpHeaderLength - 2;


    public H264Packetizer(BlockingQueue<EncodedFrame> queue) throws SocketException {
        super(queue);
    }


    /**
     * Sends SPS and then PPS as two unmarked packets that share the IDR's timestamp, skipping the
     * first 4 bytes of each. It does nothing unless both are set.
     */
    private void sendSpsPps(long timestamp) {
        if ((spsBytes != null) && (ppsBytes != null)) {
            rtpSocket.setTimestamp((timestamp - this.timestamp) * 90);
            System.arraycopy(spsBytes, 4, buffer, rtpHeaderLength, spsBytes.length - 4);
            rtpSocket.writeSequenceNumber();
            rtpSocket.send(rtpHeaderLength + spsBytes.length - 4);

            System.arraycopy(ppsBytes, 4, buffer, rtpHeaderLength, ppsBytes.length - 4);
            rtpSocket.writeSequenceNumber();
            rtpSocket.send(rtpHeaderLength + ppsBytes.length - 4);
            Log.d("H264Packetizer", "SPS-PPS sending SPS: " + String.format("%02X ", spsBytes[0]) + " PPS: " + String.format("%02X ", ppsBytes[0]));
        }
    }


    /**
     * Copies the whole unit, header byte included, using payloadLength, which run set to
     * data.length.
     */
    private void sendSingleNalu(byte[] data, long timestamp) {
        Log.d("H264Packetizer", "Sending single NALU " + String.format("%02X ", data[0]) + " length: " + data.length);
        System.arraycopy(data, 0, buffer, rtpHeaderLength, payloadLength);

        // RtpSocket.send clears the marker bit after every packet, so it must be set again before
        // each marked send.
        rtpSocket.setMarker(); //Last packet of the whole frame, so we mark it
        // The RTP clock runs at 90 kHz, so a frame 40 ms after the start timestamp gets 40 * 90 =
        // 3600.
        rtpSocket.setTimestamp((timestamp - this.timestamp) * 90);
        rtpSocket.writeSequenceNumber();
        rtpSocket.send(rtpHeaderLength + payloadLength);
    }


    private void sendFragmentedNalu(byte[] data, long timestamp) {
        Log.d("H264Packetizer", "Sending single FragmentedNALU " + String.format("%02X ", data[0]) + " length: " + data.length);
        int fragmentedPayloadLength, offset;
        byte originalNaluHeader = data[0];

        //Counting amount of fragments rounded up to int (e.g. 7.2 -> 8)
        int numberOfFragments = (payloadLength - 1 + maxFragmentLength - 1) / maxFragmentLength;
        rtpSocket.setTimestamp((timestamp - this.timestamp) * 90);
        // The FU indicator keeps the top three bits of the original header and sets type 28
        // (FU-A). It is written once because every fragment reuses this buffer byte.
        buffer[rtpHeaderLength] = (byte) ((originalNaluHeader & 0b11100000) | 28);

        for (int i = 0; i < numberOfFragments; i++) {
            //Constructing each of the nalu fragments
            if ((payloadLength - 1) - i * maxFragmentLength <= maxFragmentLength) {
                fragmentedPayloadLength = (payloadLength - 1) - (maxFragmentLength * i);
            } else {
                fragmentedPayloadLength = maxFragmentLength;
            }

            // The +1 skips the original header byte, whose bits travel in the FU indicator and FU
            // header instead, giving offsets 1, 1087 and 2173 in the example.
            offset = i * maxFragmentLength + 1; //Setting the offset to the actual place in the data

            boolean fuS = i == 0; //First packet of fragmented NALU
            boolean fuE = i == numberOfFragments - 1; //Last packet of fragmented NALU

            // The FU header sets the start bit on the first fragment and the end bit on the last,
            // plus the original unit type.
            buffer[rtpHeaderLength + 1] = (byte) ((fuS ? 1<<7 : 0)
                    | (fuE ? 1<<6 : 0)
                    | (originalNaluHeader & 0b00011111));

            System.arraycopy(data, offset, buffer, rtpHeaderLength + 1 + 1, fragmentedPayloadLength);

            if (i == numberOfFragments - 1) { //Last packet of the whole frame, so we mark it
                rtpSocket.setMarker();
            }
            rtpSocket.writeSequenceNumber();
            rtpSocket.send(rtpHeaderLength + 1 + 1 + fragmentedPayloadLength);
        }
    }




    @Override
    public synchronized void run() {

        EncodedFrame tempFrame;
        try {
            // Reuses a saved start timestamp when resuming, so RTP timestamps continue instead of
            // restarting from zero. Otherwise it saves the new start for a later resume.
            if(AppForeground.resuming && AppForeground.savedTimestamp != -1){
                Log.i("H264Packetizer","resuming packetizer with old timetamp");
                timestamp = AppForeground.savedTimestamp;
                AppForeground.resuming = false;
            }else {
                Log.i("H264Packetizer","starting packetizer with new timetamp");
                timestamp = System.currentTimeMillis();
                AppForeground.savedTimestamp = timestamp;
            }
            running = true;

            while (running) {
                tempFrame = queue.take();

                if (tempFrame.data == null) continue;

                payloadLength = tempFrame.data.length;

                // Ready frames skip SPS/PPS insertion and fragmentation and go out as a single
                // packet.
                if (tempFrame.ready) {
                    Log.i("FFMPEG_ENCODER", "sending frame type: " + (tempFrame.data[0] & 0x1F) + " isPacketMarked: " + tempFrame.endOfFrame);
                    sendNaluWithMarker(tempFrame.data, tempFrame.timestamp, tempFrame.endOfFrame);
                    continue;
                }

                // IDR frame: send SPS and PPS first
                if ((tempFrame.data[0] & 0x1F) == 5) {
                    sendSpsPps(tempFrame.timestamp);
                }

                // A NAL whose bytes after its header fit one fragment fits one packet whole, so only
                // a longer one is fragmented (into two or more FU-A fragments).
                if (payloadLength - 1 <= maxFragmentLength) {
                    sendSingleNalu(tempFrame.data, tempFrame.timestamp);
                }
                else {
                    sendFragmentedNalu(tempFrame.data, tempFrame.timestamp);
                }

            }

        } catch (Exception e) {
            // Any exception, including an interrupted take, ends the loop and the thread.
            e.printStackTrace();
        }
    }

    /**
     * Sets the marker only when marked is true. The length again comes from payloadLength.
     */
    private void sendNaluWithMarker(byte[] data, long timestamp, boolean marked) {
        Log.d("H264Packetizer", "Sending single FFMPEGSingleNALU " + String.format("%02X ", data[0]) + " length: " + data.length);
        System.arraycopy(data, 0, buffer, rtpHeaderLength, payloadLength);

        if (marked) {
            rtpSocket.setMarker();
        }
        rtpSocket.setTimestamp((timestamp - this.timestamp) * 90);
        rtpSocket.writeSequenceNumber();
        rtpSocket.send(rtpHeaderLength + payloadLength);

    }

}
