package com.elvalio.itelmobiledialer.video.stream;

import java.io.Serializable;

/**
 * One recording configuration (frame size, frame rate, bitrate); two configurations with the same
 * values are equal, so it can key a map.
 */
public class RecordingParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    public int width, height;
    public int frameRate;
    public int bitrate;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RecordingParameters))
            return false;
        RecordingParameters other = (RecordingParameters) o;
        return width == other.width && height == other.height && frameRate == other.frameRate && bitrate == other.bitrate;
    }

    @Override
    public int hashCode() {
        // This uses the same four fields as equals. The fields are public, so changing one while
        // the object keys a map would leave it under its old hash.
        return ((width * 31 + height) * 31 + frameRate) * 31 + bitrate;
    }
}
