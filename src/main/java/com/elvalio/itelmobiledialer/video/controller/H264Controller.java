package com.elvalio.itelmobiledialer.video.controller;

import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.io.ByteArrayOutputStream;

/**
 * Rebuilds H.264 pictures from RTP payloads (RFC 6184): single NAL unit packets, STAP-A and FU-A.
 * NAL units with the same RTP timestamp form one picture; it is handed to the player, in Annex-B
 * form, when the marker bit closes it or the next timestamp begins. A fragmented NAL unit that
 * misses a packet is dropped.
 */
public class H264Controller extends VideoController {

    /**
     * The Annex-B start code written before every NAL unit.
     */
    private static final byte[] START_CODE = {0, 0, 0, 1};

    private final ByteArrayOutputStream accessUnit = new ByteArrayOutputStream();
    private boolean hasSlice = false;
    /**
     * -1 never equals an RTP timestamp read into a long, so the first packet always starts a new
     * picture.
     */
    private long accessUnitTimestamp = -1;

    private final ByteArrayOutputStream fragments = new ByteArrayOutputStream();
    private boolean fragmentsComplete = false;
    private int lastFragmentSequence = -1;

    public H264Controller(VideoPlayer player) {
        super(player);
    }

    @Override
    protected void handlePayload(byte[] data, int offset, int length, int sequenceNumber, long timestamp, boolean marker) {
        // A new timestamp flushes the previous picture even without a marker, so a lost marker
        // packet does not merge two pictures.
        if (accessUnitTimestamp != timestamp) {
            flush();
            accessUnit.reset();
            hasSlice = false;
            accessUnitTimestamp = timestamp;
        }
        // The low five bits of the first byte are the NAL or packet type.
        int type = data[offset] & 0x1F;
        if (type >= 1 && type <= 23) {
            addNalUnit(data, offset, length);
        } else if (type == 24) {
            // STAP-A: 16-bit size, then the NAL unit, repeated.
            int position = offset + 1, end = offset + length;
            while (position + 2 <= end) {
                int size = ((data[position] & 0xFF) << 8) | (data[position + 1] & 0xFF);
                position += 2;
                // A zero size or a size running past the payload ends the packet; the units
                // already added are kept.
                if (size == 0 || position + size > end)
                    break;
                addNalUnit(data, position, size);
                position += size;
            }
        } else if (type == 28 && length > 2) {
            int fuHeader = data[offset + 1];
            boolean first = (fuHeader & 0x80) != 0, last = (fuHeader & 0x40) != 0;
            if (first) {
                fragments.reset();
                // The NAL header comes back from the indicator's F/NRI bits and the FU header's type.
                fragments.write((data[offset] & 0xE0) | (fuHeader & 0x1F));
                fragmentsComplete = true;
            } else if (!fragmentsComplete || sequenceNumber != ((lastFragmentSequence + 1) & 0xFFFF)) {
                fragmentsComplete = false;
            }
            lastFragmentSequence = sequenceNumber;
            if (fragmentsComplete) {
                // Skips the FU indicator and FU header bytes.
                fragments.write(data, offset + 2, length - 2);
                if (last) {
                    byte[] nal = fragments.toByteArray();
                    addNalUnit(nal, 0, nal.length);
                    // Cleared so that stray later fragments are not appended until a new start
                    // fragment arrives.
                    fragmentsComplete = false;
                }
            }
        }
        // The marker ends a picture only when it holds a slice; parameter sets alone stay gathered
        // for the same timestamp.
        if (marker && hasSlice) {
            flush();
            accessUnit.reset();
            hasSlice = false;
        }
    }

    private void addNalUnit(byte[] data, int offset, int length) {
        accessUnit.write(START_CODE, 0, START_CODE.length);
        accessUnit.write(data, offset, length);
        int type = data[offset] & 0x1F;
        // Types 1-5 are coded slices; only these make the picture worth handing on.
        if (type >= 1 && type <= 5)
            hasSlice = true;
    }

    /** Hands the gathered picture to the player, if it holds a slice. */
    private void flush() {
        // A picture without a slice is dropped, not queued.
        if (hasSlice && accessUnit.size() > 0)
            player.queueAccessUnit(accessUnit.toByteArray());
    }
}
