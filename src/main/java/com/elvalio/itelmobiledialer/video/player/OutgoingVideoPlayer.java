package com.elvalio.itelmobiledialer.video.player;

import android.content.Context;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

/**
 * The player a call starts with: it decodes every picture from the first one on. When the decoder
 * fails (the stream was joined after its key frame, or a packet was lost), it asks the call screen
 * once to reopen the decoder, which replaces it with an IncomingVideoPlayer.
 */
public class OutgoingVideoPlayer extends VideoPlayer {

    private boolean reopenRequested = false;

    public OutgoingVideoPlayer(int codec, int bufferedFrames, Context context) {
        super(codec, bufferedFrames, context);
    }

    @Override
    protected boolean accept(byte[] accessUnit) {
        return true;
    }

    @Override
    protected void onDecodeError(Exception e) {
        // The flag is never cleared, so each player asks at most once. Checking running keeps a
        // stopped player from asking.
        if (!reopenRequested && running) {
            reopenRequested = true;
            VideoCallFrameActivity.requestDecoderOpen(context);
        }
    }
}
