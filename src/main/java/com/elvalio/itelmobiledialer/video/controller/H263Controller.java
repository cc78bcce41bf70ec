package com.elvalio.itelmobiledialer.video.controller;

import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

/**
 * Controller for H.263 (RFC 2190) video. There is no decoder for it (the player decodes H.264 only), so start()
 * closes the video screen with "Video Not Available" and no payload is ever passed on.
 */
public class H263Controller extends VideoController {

    public H263Controller(VideoPlayer player) {
        super(player);
    }

    /**
     * Packets that still arrive are dropped without error.
     */
    @Override
    protected void handlePayload(byte[] data, int offset, int length, int sequenceNumber, long timestamp, boolean marker) {
    }
}
