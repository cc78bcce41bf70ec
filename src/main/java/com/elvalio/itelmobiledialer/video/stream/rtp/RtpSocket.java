package com.elvalio.itelmobiledialer.video.stream.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Random;

public class RtpSocket
{
	private DatagramSocket socket;
	private byte [] buffer;
	private short sequenceNumber;
	private int ssrc;

	public RtpSocket() throws SocketException	{
		socket = new DatagramSocket();
		// 1120 bytes leaves room for the 1100-byte packets the packetizer builds.
		buffer = new byte[1120];
		sequenceNumber = 0;
		// A random SSRC is chosen once per socket and written into bytes 8-11 here, so it stays
		// fixed for its lifetime.
		ssrc = (new Random()).nextInt();
		
		// RTP Header
	    buffer[0] = (byte) 0x80;  //Version number is 2
	    buffer[1] = 99;  //Payload type 99
	    // Byte 2,3      -> Sequence number
	    // Byte 4,5,6,7  -> Timestamp
	    // SSRC
	    buffer[8]  = (byte) (ssrc >> 24 & 0xFF);
	    buffer[9]  = (byte) (ssrc >> 16 & 0xFF);
	    buffer[10] = (byte) (ssrc >>  8 & 0xFF);
	    buffer[11] = (byte) (ssrc       & 0xFF);
	}

	public void close()	{
		socket.close();
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public void setMarker() {
		buffer[1] |= 0x80;
	}

	public void send(int length) {
		DatagramPacket packet = new DatagramPacket(buffer, length);
        // Sends go through the shared SIP video socket, not the field created in the constructor.
        // If that shared socket is null or closed, packets are silently dropped.
        // Until the signalling knows the far end's video address, packets are dropped the same way.
        if (SIPProvider.videoRemoteAddress == null) {
            buffer[1] &= 0x7F;
            return;
        }
        packet.setSocketAddress(SIPProvider.videoRemoteAddress);

		try {
			if (SIPProvider.videoRtpSocket != null && !SIPProvider.videoRtpSocket.isClosed()) {
				SIPProvider.videoRtpSocket.send(packet);
				Log.d("RTPSocket","LocalVideoSocket: " + SIPProvider.videoRtpSocket.getLocalSocketAddress());
			}
		}
		catch (Exception e){
		    e.printStackTrace();
        }
		// Clears the marker bit after every send attempt, so a marker applies only to the one
		// packet it was set for.
		buffer[1] &= 0x7F;
	}

	public void writeSequenceNumber() {
	    // Byte 2  -> Sequence number (high byte)
	    buffer[2] = (byte) (sequenceNumber >> 8 & 0xFF);
	    // Byte 3  -> Sequence number (low byte)
	    buffer[3] = (byte) (sequenceNumber & 0xFF);

		// The short wraps from 32767 to -32768. The low 16 bits still count up modulo 65536 as RTP
		// expects.
		sequenceNumber += 1;
	}

	int lastTimestamp;
	public void setTimestamp(long timestamp) {
		// Only the low 32 bits are kept, so the value wraps like an RTP timestamp.
		lastTimestamp = (int)(timestamp & 0x00000000FFFFFFFF);
		buffer[4]  = (byte) (lastTimestamp >> 24 & 0xFF);
		buffer[5]  = (byte) (lastTimestamp >> 16 & 0xFF);
		buffer[6]  = (byte) (lastTimestamp >>  8 & 0xFF);
		buffer[7]  = (byte) (lastTimestamp  & 0xFF);
	}
}
