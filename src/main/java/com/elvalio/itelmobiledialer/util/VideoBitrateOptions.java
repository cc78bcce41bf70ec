package com.elvalio.itelmobiledialer.util;

/**
 * Video quality levels, indexed by the "video_bitrate" setting (default 2): 0 and 1 send 640x480,
 * 2 and 3 send 320x240, at falling bitrates.
 */
public class VideoBitrateOptions {
    /**
     * The order must match the "video_bitrate" index values described above.
     */
    public static final String[] levels = {"High", "Medium", "Normal", "Low"};
}
