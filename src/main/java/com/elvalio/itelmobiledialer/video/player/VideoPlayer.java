package com.elvalio.itelmobiledialer.video.player;

import android.content.Context;
import android.util.Log;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Decodes the received video and draws it. The controller hands over whole pictures (access units
 * in Annex-B form, each NAL unit after a 00 00 00 01 start code); a thread of its own decodes them
 * with the jcodec H.264 decoder and draws them on the rendering surface. Up to bufferedFrames
 * pictures wait for the decoder; more are dropped.
 */
public abstract class VideoPlayer {

    /**
     * OutgoingVideoPlayer reads this as well.
     */
    public boolean running = false;

    protected final int codec;
    protected final Context context;
    /**
     * Defaults until setResolution is called. The size only matters for the first decode, which
     * allocates the picture buffer.
     */
    protected int width = 320, height = 240;
    protected RenderingSurface renderingSurface = null;
    protected H264Decoder decoder = null;
    protected final BlockingQueue<byte[]> accessUnits;

    private Thread decodingThread = null;
    private byte[][] pictureBuffer = null;
    private int[] argb = null;
    private int framesDecoded = 0;

    public VideoPlayer(int codec, int bufferedFrames, Context context) {
        this.codec = codec;
        this.context = context;
        // ArrayBlockingQueue rejects a capacity of 0, so zero or negative bufferedFrames gives 1.
        accessUnits = new ArrayBlockingQueue<>(Math.max(1, bufferedFrames));
        // Only H.264 has a decoder; a player for another codec receives nothing it can show.
        if (codec == 264)
            decoder = new H264Decoder();
    }

    public Context getContext() {
        return context;
    }

    public boolean canDecode() {
        return decoder != null;
    }

    public void setResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setRenderingSurface(RenderingSurface surface) {
        this.renderingSurface = surface;
    }

    /** Called by the controller for each received picture. */
    public void queueAccessUnit(byte[] accessUnit) {
        // Pictures that arrive before start() or after stop() or release() are ignored.
        if (!running || decoder == null)
            return;
        // offer never blocks the receiving thread. When the queue is full, the newest picture is
        // the one dropped.
        if (!accessUnits.offer(accessUnit))
            Log.w("VideoPlayer", "decoder busy, picture dropped");
    }

    public synchronized void start() {
        // A second start while the thread exists is a no-op.
        if (decodingThread != null)
            return;
        running = true;
        decodingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                decodeLoop();
            }
        }, "VideoPlayer");
        decodingThread.start();
    }

    public synchronized void stop() {
        running = false;
        if (decodingThread != null) {
            decodingThread.interrupt();
            decodingThread = null;
        }
        // Pending pictures are dropped, so a restart begins with fresh ones.
        accessUnits.clear();
    }

    public synchronized void release() {
        stop();
        // With the decoder gone, canDecode is false and decode returns null.
        decoder = null;
        if (renderingSurface != null)
            renderingSurface.release();
    }

    public int getFramesDecoded() {
        return framesDecoded;
    }

    /** Whether a picture should be handed to the decoder at all. */
    protected abstract boolean accept(byte[] accessUnit);

    /** Called when the decoder could not decode a picture. */
    protected abstract void onDecodeError(Exception e);

    private void decodeLoop() {
        while (running) {
            byte[] accessUnit;
            try {
                // The timeout lets running be checked at least every 200 ms; an interrupt from
                // stop() ends the wait at once.
                accessUnit = accessUnits.poll(200, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                break;
            }
            if (accessUnit == null || !accept(accessUnit))
                continue;
            Picture picture = decode(accessUnit);
            if (picture != null && renderingSurface != null)
                renderingSurface.render(toArgb(picture), picture.getCroppedWidth(), picture.getCroppedHeight());
        }
    }

    /**
     * Decodes one access unit. Returns null when it gave no picture (parameter sets only, or a
     * decoding error, which is reported to onDecodeError).
     */
    public Picture decode(byte[] accessUnit) {
        // Reading the field once keeps a concurrent release() from nulling it in the middle of a
        // decode.
        H264Decoder h264 = decoder;
        if (h264 == null)
            return null;
        // This buffer is allocated once; a later setResolution does not resize it.
        if (pictureBuffer == null) {
            // Room for the largest picture the call screen asks for (640x480) or the set size.
            int w = Math.max(width, 640), h = Math.max(height, 480);
            // The size is rounded up to whole 16-pixel macroblocks. For example, 1000x500 gives
            // 1008x512, while 320x240 becomes 640x480 first.
            pictureBuffer = Picture.create((w + 15) & ~15, (h + 15) & ~15, ColorSpace.YUV420).getData();
        }
        try {
            // The picture uses pictureBuffer's memory and is only valid until the next decode.
            Picture picture = h264.decodeFrame(ByteBuffer.wrap(accessUnit), pictureBuffer);
            if (picture != null)
                framesDecoded++;
            return picture;
        } catch (Exception e) {
            Log.e("VideoPlayer", "decoding failed: " + e);
            onDecodeError(e);
            return null;
        }
    }

    /** Converts a decoded picture (BT.601 YUV 4:2:0) to ARGB pixels. */
    int[] toArgb(Picture picture) {
        int w = picture.getCroppedWidth(), h = picture.getCroppedHeight();
        // The array is reused and is only reallocated when the picture size changes; the same
        // array is returned every time.
        if (argb == null || argb.length != w * h)
            argb = new int[w * h];
        byte[] y = picture.getPlaneData(0), u = picture.getPlaneData(1), v = picture.getPlaneData(2);
        // Plane widths can exceed the cropped width, so rows are stepped by stride.
        int stride = picture.getPlaneWidth(0), chromaStride = picture.getPlaneWidth(1);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                // jcodec keeps samples as signed values centred on zero.
                int luma = 1192 * Math.max(0, y[row * stride + col] + 128 - 16);
                // In 4:2:0, one chroma sample covers a 2x2 block of pixels.
                int cb = u[(row >> 1) * chromaStride + (col >> 1)];
                int cr = v[(row >> 1) * chromaStride + (col >> 1)];
                int r = clamp((luma + 1634 * cr) >> 10);
                int g = clamp((luma - 833 * cr - 400 * cb) >> 10);
                int b = clamp((luma + 2066 * cb) >> 10);
                argb[row * w + col] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
