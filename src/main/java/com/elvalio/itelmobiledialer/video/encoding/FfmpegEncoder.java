/*
 * Encodes camera frames to H.264 through the native FFMPEGInterface and splits each encoder output
 * into NAL units for the H264Packetizer. The constructor sets up the native encoder with the
 * preference-derived rate values and allocates YV12-sized buffers. encodeFrame rotates a frame
 * into inputFrame, encodes it into encodedBuffer, finds the 00 00 01 start codes and queues every
 * unit except SEI as an EncodedFrame on frameQueue, which the packetizer drains once
 * startStreaming runs it. close releases the native encoder.
 */
package com.elvalio.itelmobiledialer.video.encoding;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import app.util.common.shared.AppUtils;
import com.elvalio.itelmobiledialer.ffmpeg.FFMPEGInterface;
import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;
import com.elvalio.itelmobiledialer.video.stream.rtp.H264Packetizer;
import com.elvalio.itelmobiledialer.video.utility.ColorFormatAndRotationHandler;

import java.io.FileOutputStream;
import java.net.SocketException;
import java.util.concurrent.ArrayBlockingQueue;

public class FfmpegEncoder extends Encoder {

    /**
     * Static and reset to zero by each new instance, it counts the queued NAL units across calls
     * to encodeFrame.
     */
    public static int sequenceNumber;
    FFMPEGInterface ffmpeg;
    /**
     * Cleared while a frame is being processed; a frame that arrives in that time is dropped
     * rather than queued.
     */
    public boolean accepting = true;
    private byte[] encodedBuffer = null;

    private FileOutputStream debugFile = null;
    private boolean dumpToFile = false;

    public FfmpegEncoder(int width, int height, Context context) throws SocketException {
        super(width, height, context);
        frameQueue = new ArrayBlockingQueue<EncodedFrame>(100);
        streamTask = new H264Packetizer(frameQueue);
        ffmpeg = FFMPEGInterface.getInstance();
        ColorFormatAndRotationHandler.setColorFormat(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);

        try {
            // A failure here is only printed; construction goes on and opened is still set to
            // true.
            ffmpeg.initencoder(FFMPEGInterface.CODEC_H264, this.width, this.height, frameRate, bitrate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        sequenceNumber = 0;
        // Each buffer holds one YV12 picture at 12 bits per pixel, for example 640 x 480 x 12 / 8
        // = 460800 bytes.
        encodedBuffer = new byte[((ImageFormat.getBitsPerPixel(ImageFormat.YV12) * this.width * this.height) / 8)];
        inputFrame = new byte[((this.width * this.height * ImageFormat.getBitsPerPixel(ImageFormat.YV12)) / 8)];
        scratchBuffer = new byte[((this.width * this.height * ImageFormat.getBitsPerPixel(ImageFormat.YV12)) / 8)];
        opened = true;
        if (dumpToFile) {
            try {
                debugFile = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + "encoded_data.h264");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void encodeFrame(byte[] frame) {

        if (accepting == false)
            return;

        accepting = false;

        // Portrait frames are turned 90 degrees for camera id 1 (except on the model named here)
        // and 270 degrees otherwise; landscape frames go into inputFrame unrotated.
        if (VideoCallFrameActivity.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (VideoCallFrameActivity.cameraId == 1 && !Build.MODEL.equals("Nexus 6P")) {
                ColorFormatAndRotationHandler.rotateFrameByAngle(frame, inputFrame, width, height, 90);
            } else {
                ColorFormatAndRotationHandler.rotateFrameByAngle(frame, inputFrame, width, height, 270);
            }
        } else {
            ColorFormatAndRotationHandler.rotateFrameByAngle(frame, inputFrame, width, height, 0);

        }

        // The return value is the number of encoded bytes written to encodedBuffer; zero means no
        // output for this frame, so nothing is queued.
        int ret = ffmpeg.encode(this.inputFrame, this.inputFrame.length, this.encodedBuffer);
        if (ret == 0) {
            accepting = true;
            return;
        }

        if (dumpToFile) {
            try {
                debugFile.write(encodedBuffer, 0, ret);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Holds the offset of each start code, up to 50 per encoder output.
        int[] index = new int[50];

        int nalLength = 0;
        long time = System.currentTimeMillis();
        int counter = 0;
        EncodedFrame frm = null;
        // locate the 3-byte start codes (00 00 01) of each NAL unit
        for (int i = 0; i < ret - 3; i++) {
            if (this.encodedBuffer[i] == 0 && this.encodedBuffer[i + 1] == 0 && this.encodedBuffer[i + 2] == 1) {
                index[counter] = i;
                counter++;
            }
        }
        AppUtils.logDebugWithInt("Number of NAL units: ", counter, "FFMPEG_ENCODER");
        for (int i = 0; i < counter; i++) {
            // A unit runs from just after its start code to the next start code, or to ret for the
            // last one; with codes at 0 and 20 and ret 50, the lengths are 17 and 27.
            if (i == counter - 1) nalLength = ret - index[i] - 3;
            else nalLength = index[i + 1] - index[i] - 3;
            // The NAL type is the low five bits of the header byte that follows the start code.
            byte nalType = (byte) (encodedBuffer[index[i] + 3] & 0x1F);

            if (nalType == 6) {//Discard SEI.
                Log.i("FFMPEG_ENCODER", "Discard SEI (type : 0x06)");
            } else {
                frm = new EncodedFrame(sequenceNumber++);
                frm.data = new byte[nalLength];
                System.arraycopy(encodedBuffer, index[i] + 3, frm.data, 0, nalLength);


                if (i == counter - 1) frm.endOfFrame = true;
                else frm.endOfFrame = false;

                // All NAL units of one encoder output share one picture timestamp.
                frm.timestamp = time;
                // A NAL unit that fits one 1100-byte RTP packet is sent whole; a longer one (at least
                // 1088 bytes, so two or more fragments) goes the packetizer's FU-A way.
                frm.ready = nalLength <= 1087;

                // SPS and PPS units are flagged as ending a frame even when more units follow
                // them.
                if (nalType == 7) {
                    Log.i("FFMPEG_ENCODER", "SPS found (type : 0x07)");
                    frm.endOfFrame = true;
                } else if (nalType == 8) {
                    Log.i("FFMPEG_ENCODER", "PPS found (type : 0x08)");
                    frm.endOfFrame = true;
                }
                try {
                    // Blocks while the queue already holds 100 frames; if interrupted, this unit
                    // is lost and the loop goes on to the next one.
                    frameQueue.put(frm);
                } catch (InterruptedException e) {
                    accepting = true;
                    e.printStackTrace();
                }


            }
        }

        accepting = true;
    }

    @Override
    public void close() {
        // The opened flag makes a second close skip the native call.
        if (opened) {
            opened = false;
            ffmpeg.closeencoder();
        }
        if (dumpToFile) {
            try {
                debugFile.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
