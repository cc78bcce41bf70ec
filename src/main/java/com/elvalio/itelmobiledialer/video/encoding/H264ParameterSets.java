package com.elvalio.itelmobiledialer.video.encoding;

import java.io.Serializable;

/**
 * The SPS and PPS NAL units (header byte first, no start code) that belong to one recording
 * configuration.
 */
public class H264ParameterSets implements Serializable {

    /**
     * Changing this makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    public byte[] sps = null;
    public byte[] pps = null;
}
