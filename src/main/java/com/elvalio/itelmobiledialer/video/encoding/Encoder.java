/*
 * Serves as the base for video encoders: the constructor turns a stored bitrate preference into
 * bitrate and frameRate, a subclass implements encodeFrame to push EncodedFrame objects onto
 * frameQueue, and the Packetizer it puts in streamTask takes them off that queue on its own
 * thread. streamTask must be set before startStreaming or stopStreaming do anything; both return
 * false while it is null.
 */
package com.elvalio.itelmobiledialer.video.encoding;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.util.VideoBitrateOptions;
import com.elvalio.itelmobiledialer.video.stream.rtp.Packetizer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public abstract class Encoder {
    public class ColorFormatNotSupportedException extends Exception {
        @Override
        public String getMessage() {
            return "Color Format Not supported";
        }
    }

    int width, height;
    /**
     * Bounded to 100 frames, so a producer calling put blocks while the consumer lags that far
     * behind.
     */
    BlockingQueue<EncodedFrame> frameQueue = new ArrayBlockingQueue<>(100);

    Packetizer streamTask = null;
    long timestamp = 0;
    byte[] inputFrame = null, scratchBuffer = null;

    boolean opened = false;

    int bitrate = 128000;
    int frameRate = 15;

    String bitrateLevel = VideoBitrateOptions.levels[2];
    Context context = null;
    SharedPreferences preferences = null;

    public Encoder(int width, int height, Context context) {
        this.width = width;
        this.height = height;
        this.context = context;
        preferences = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // The stored index (default 2) picks a level name, and the chain below compares names:
        // index 0 gives 320 kbps at 20 fps, 1 gives 160 kbps at 15, 3 gives 80 kbps at 10, and 2
        // or any other name falls through to 128 kbps at 15.
        bitrateLevel = VideoBitrateOptions.levels[preferences.getInt("video_bitrate", 2)];
        if (bitrateLevel.equalsIgnoreCase(VideoBitrateOptions.levels[0])) {
            bitrate = 320 * 1000;
            frameRate = 20;
        } else if (bitrateLevel.equalsIgnoreCase(VideoBitrateOptions.levels[1])) {
            bitrate = 160 * 1000;
            frameRate = 15;
        } else if (bitrateLevel.equalsIgnoreCase(VideoBitrateOptions.levels[3])) {
            bitrate = 80 * 1000;
            frameRate = 10;
        } else {
            bitrate = 128 * 1000;
            frameRate = 15;
        }
    }

    public abstract void encodeFrame(byte[] frame);

    public abstract void close();

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean startStreaming() {
        if (streamTask == null) {
            return false;
        }
        // Each call starts another thread running the same streamTask.
        new Thread(streamTask).start();
        return true;
    }

    public boolean stopStreaming() {
        if (streamTask == null) {
            return false;
        }
        streamTask.stop();
        // An empty frame wakes the packetizer thread from its wait on the queue, so it can end.
        frameQueue.offer(new EncodedFrame(0));
        return true;
    }
}
