package com.elvalio.itelmobiledialer.video.encoding;

import android.content.Context;

/**
 * Encoder for the alternative codec (codec number 2631998, H.263-1998). No H.263 encoder is at hand
 * (the H.264 work goes to jcodec, which has none), so opening it fails and the call screen takes
 * its "encoder is null" path.
 */
public class AltCodecEncoder extends Encoder {

    public AltCodecEncoder(int width, int height, Context context) {
        super(width, height, context);
        // Java runs the Encoder constructor first, so its work is done before this throws. No
        // instance is ever built, so the empty methods are never reached.
        throw new UnsupportedOperationException("No H.263-1998 encoder available");
    }

    @Override
    public void encodeFrame(byte[] frame) {
    }

    @Override
    public void close() {
    }
}
