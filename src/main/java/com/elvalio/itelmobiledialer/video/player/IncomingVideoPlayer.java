package com.elvalio.itelmobiledialer.video.player;

import android.content.Context;

/**
 * The player with a freshly opened decoder: it skips pictures until a key frame (an IDR slice, sent
 * with its SPS and PPS) comes, and after a decoding error it waits for the next key frame again.
 */
public class IncomingVideoPlayer extends VideoPlayer {

    private boolean waitingForKeyFrame = true;

    public IncomingVideoPlayer(int codec, int bufferedFrames, Context context) {
        super(codec, bufferedFrames, context);
    }

    @Override
    protected boolean accept(byte[] accessUnit) {
        // Once a key frame is seen, every later picture passes until onDecodeError.
        if (waitingForKeyFrame && containsIdr(accessUnit))
            waitingForKeyFrame = false;
        return !waitingForKeyFrame;
    }

    @Override
    protected void onDecodeError(Exception e) {
        // The failed picture is not retried; pictures are skipped until the next IDR.
        waitingForKeyFrame = true;
    }

    /** Whether an Annex-B access unit holds an IDR slice (NAL type 5). */
    static boolean containsIdr(byte[] accessUnit) {
        // A 3-byte start code also matches the end of a 4-byte one. For example, 00 00 00 01 65
        // matches at i=1, since 0x65 & 0x1F = 5.
        for (int i = 0; i + 3 < accessUnit.length; i++) {
            if (accessUnit[i] == 0 && accessUnit[i + 1] == 0 && accessUnit[i + 2] == 1 && (accessUnit[i + 3] & 0x1F) == 5)
                return true;
        }
        return false;
    }
}
