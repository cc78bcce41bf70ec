package com.elvalio.itelmobiledialer.ffmpeg;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.encode.H264FixedRateControl;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;

/**
 * The video encoder behind FfmpegEncoder. The work is done by the pure-Java H.264 encoder of
 * jcodec: an I420 frame goes in, Annex-B NAL units (start code 00 00 00 01, SPS and PPS in-band
 * before every key frame) come out.
 */
public class FFMPEGInterface {

    /** Codec number FfmpegEncoder passes to initencoder: H.264. */
    public static final int CODEC_H264 = 2;

    /**
     * One encoder for the process. Every method is synchronized because callers share its state.
     */
    private static FFMPEGInterface instance = null;

    private H264Encoder encoder = null;
    private Picture picture = null;
    private ByteBuffer outBuffer = null;
    private int width, height;

    private FFMPEGInterface() {
    }

    public static synchronized FFMPEGInterface getInstance() {
        if (instance == null)
            instance = new FFMPEGInterface();
        return instance;
    }

    /**
     * Opens the encoder for width x height I420 frames. Returns 0 on success, -1 when the codec is
     * not H.264 or the size is not even.
     */
    public synchronized int initencoder(int codec, int width, int height, int fps, int bitrate) {
        // I420 halves the chroma planes in both directions, so odd sizes are refused.
        if (codec != CODEC_H264 || width <= 0 || height <= 0 || (width & 1) != 0 || (height & 1) != 0 || fps <= 0)
            return -1;
        this.width = width;
        this.height = height;
        // The fixed rate control works in bits per macroblock: the bitrate shared over the frames
        // of one second and the 16x16 macroblocks of one frame.
        int macroblocks = ((width + 15) / 16) * ((height + 15) / 16);
        // Example: 640x480 gives 40*30 = 1200 macroblocks. 512000 bit/s at 15 fps gives
        // 512000/15/1200 = 28 bits per macroblock. Never below 1.
        int bitsPerMb = Math.max(1, bitrate / fps / macroblocks);
        encoder = new H264Encoder(new H264FixedRateControl(bitsPerMb));
        // One key frame (with SPS and PPS) a second, so a receiver that joins late or loses a
        // packet picks the picture up again within a second.
        encoder.setKeyInterval(fps);
        picture = Picture.create(width, height, ColorSpace.YUV420J);
        // Sized once from the encoder's estimate for this picture size and reused for every frame.
        outBuffer = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
        return 0;
    }

    /**
     * Encodes one I420 frame (Y plane, then U, then V) of inLength = width*height*3/2 bytes.
     * Returns the number of Annex-B bytes written to out, or 0 when there is no output (encoder
     * not open, short input, or an output that does not fit in out).
     */
    public synchronized int encode(byte[] in, int inLength, byte[] out) {
        if (encoder == null || in == null || out == null)
            return 0;
        int lumaSize = width * height;
        int chromaSize = lumaSize / 4;
        // Example: 320x240 needs 76800 luma + 2*19200 chroma = 115200 bytes.
        if (inLength < lumaSize + 2 * chromaSize || in.length < inLength)
            return 0;
        // jcodec keeps 8-bit samples as signed values centred on zero (sample - 128).
        byte[][] planes = picture.getData();
        toSigned(in, 0, planes[0], lumaSize);
        toSigned(in, lumaSize, planes[1], chromaSize);
        toSigned(in, lumaSize + chromaSize, planes[2], chromaSize);

        // Resets the reused buffer before each frame.
        outBuffer.clear();
        ByteBuffer encoded = encoder.encodeFrame(picture, outBuffer).getData();
        int length = encoded.remaining();
        // An oversized frame is dropped. Callers see 0, as for short input.
        if (length > out.length)
            return 0;
        encoded.get(out, 0, length);
        return length;
    }

    public synchronized int closeencoder() {
        // encode returns 0 from now on, until initencoder is called again.
        encoder = null;
        picture = null;
        outBuffer = null;
        return 0;
    }

    private static void toSigned(byte[] src, int offset, byte[] dst, int length) {
        // Example: 0 becomes -128, 128 becomes 0, 255 becomes 127.
        for (int i = 0; i < length; i++)
            dst[i] = (byte) ((src[offset + i] & 0xFF) - 128);
    }
}
