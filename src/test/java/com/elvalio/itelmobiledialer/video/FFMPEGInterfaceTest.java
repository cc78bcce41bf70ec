/*
 * Tests the H.264 encoder behind the FFMPEGInterface singleton. A synthetic I420 frame is encoded,
 * its Annex-B NAL unit types are scanned, and it is decoded with jcodec's H264Decoder and compared
 * plane by plane using mean absolute error. A second frame checks a P slice against the first.
 * Further tests cover 180° rotation, rejected encoder settings and an output buffer that is too
 * small. tearDown closes the shared encoder so each test starts from a fresh initencoder.
 */
package com.elvalio.itelmobiledialer.video;

import com.elvalio.itelmobiledialer.ffmpeg.FFMPEGInterface;
import com.elvalio.itelmobiledialer.video.utility.ColorFormatAndRotationHandler;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A frame through the encoder behind FFMPEGInterface (jcodec H.264) and back through jcodec's decoder. */
public class FFMPEGInterfaceTest {

    /**
     * Both sizes are even, giving an I420 frame of 320·240·1.5 = 115200 bytes.
     */
    private static final int WIDTH = 320, HEIGHT = 240;

    @After
    public void tearDown() {
        FFMPEGInterface.getInstance().closeencoder();
    }

    /** I420 test picture: a luma ramp and two flat chroma planes. */
    private static byte[] i420(int shift) {
        // A luma plane of W·H bytes, followed by two chroma planes of W·H/4 bytes each.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int y = 0; y < HEIGHT; y++)
            for (int x = 0; x < WIDTH; x++)
                frame[y * WIDTH + x] = (byte) (16 + ((x + 2 * y + shift) % 200));
        int quarter = WIDTH * HEIGHT / 4;
        for (int i = 0; i < quarter; i++) {
            frame[WIDTH * HEIGHT + i] = (byte) 100;
            frame[WIDTH * HEIGHT + quarter + i] = (byte) 160;
        }
        return frame;
    }

    /** The NAL unit types of an Annex-B stream, in order. */
    private static List<Integer> nalTypes(byte[] stream, int length) {
        List<Integer> types = new ArrayList<>();
        // Finds each 00 00 01 start code, which also catches the last three bytes of a 00 00 00 01
        // code. The NAL type is the low 5 bits of the next byte; i + 3 < length keeps that byte in
        // range.
        for (int i = 0; i + 3 < length; i++)
            if (stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 1)
                types.add(stream[i + 3] & 0x1F);
        return types;
    }

    private static double meanError(byte[] plane, int offset, int length, Picture picture, int index) {
        byte[] decoded = picture.getPlaneData(index);
        // The decoded stride can be wider than the visible width. The chroma planes are half as
        // wide.
        int stride = picture.getPlaneWidth(index), width = index == 0 ? WIDTH : WIDTH / 2;
        long sum = 0;
        for (int i = 0; i < length; i++) {
            int row = i / width, col = i % width;
            // jcodec stores samples shifted down by 128, so 128 is added back before comparing
            // with the unsigned input byte.
            sum += Math.abs((plane[offset + i] & 0xFF) - (decoded[row * stride + col] + 128));
        }
        return (double) sum / length;
    }

    @Test
    public void frameSurvivesEncodeAndDecode() {
        FFMPEGInterface ffmpeg = FFMPEGInterface.getInstance();
        // 0 means the encoder opened, for codec 2 at 15 fps and 1,000,000 bit/s.
        assertEquals(0, ffmpeg.initencoder(2, WIDTH, HEIGHT, 15, 1000 * 1000));
        byte[] input = i420(0);
        byte[] output = new byte[input.length];

        int length = ffmpeg.encode(input, input.length, output);
        // The output buffer is the size of the raw frame, and a shorter result shows compression
        // happened.
        assertTrue(length > 0 && length < input.length);
        // The first picture is a key frame with its parameter sets in-band.
        assertEquals(java.util.Arrays.asList(7, 8, 5), nalTypes(output, length));

        H264Decoder decoder = new H264Decoder();
        // Decodes into buffers preallocated for a 320×240 YUV420 picture.
        Picture picture = decoder.decodeFrame(ByteBuffer.wrap(output, 0, length),
                Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420).getData());
        assertNotNull(picture);
        assertEquals(WIDTH, picture.getCroppedWidth());
        assertEquals(HEIGHT, picture.getCroppedHeight());
        int luma = WIDTH * HEIGHT, chroma = luma / 4;
        // The key frame must average under 6 levels of error in each plane. The P frame below is
        // allowed up to 8, on luma only.
        assertTrue(meanError(input, 0, luma, picture, 0) < 6);
        assertTrue(meanError(input, luma, chroma, picture, 1) < 6);
        assertTrue(meanError(input, luma + chroma, chroma, picture, 2) < 6);

        // The next picture refers to the first (a P slice) and decodes as well.
        byte[] next = i420(4);
        length = ffmpeg.encode(next, next.length, output);
        // Only type 1, a non-IDR slice, with no parameter sets repeated.
        assertEquals(java.util.Arrays.asList(1), nalTypes(output, length));
        picture = decoder.decodeFrame(ByteBuffer.wrap(output, 0, length),
                Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420).getData());
        assertNotNull(picture);
        assertTrue(meanError(next, 0, luma, picture, 0) < 8);
    }

    @Test
    public void halfTurnPutsTheFrameUpsideDown() {
        // 4x2 I420: luma 0-7, then two chroma planes of 2x1.
        byte[] input = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 20, 21};
        byte[] output = new byte[input.length];
        // Turning 4×2 row-major luma by 180° reverses it: 0..7 becomes 7..0. Only the 8 luma bytes
        // are compared.
        ColorFormatAndRotationHandler.rotateFrameByAngle(input, output, 4, 2, 180);
        assertArrayEquals(new byte[]{7, 6, 5, 4, 3, 2, 1, 0}, java.util.Arrays.copyOf(output, 8));
    }

    @Test
    public void onlyH264OfEvenSizeOpens() {
        FFMPEGInterface ffmpeg = FFMPEGInterface.getInstance();
        // Codec 1 and an odd width of 321 both fail with -1. Encoding with no open encoder then
        // gives 0 bytes.
        assertEquals(-1, ffmpeg.initencoder(1, WIDTH, HEIGHT, 15, 128000));
        assertEquals(-1, ffmpeg.initencoder(2, 321, HEIGHT, 15, 128000));
        byte[] input = i420(0);
        assertEquals(0, ffmpeg.encode(input, input.length, new byte[input.length]));
    }

    @Test
    public void outputThatDoesNotFitGivesNothing() {
        FFMPEGInterface ffmpeg = FFMPEGInterface.getInstance();
        assertEquals(0, ffmpeg.initencoder(2, WIDTH, HEIGHT, 15, 128000));
        byte[] input = i420(0);
        // 16 bytes cannot hold the encoded frame, so encode reports 0 bytes.
        assertEquals(0, ffmpeg.encode(input, input.length, new byte[16]));
    }
}
