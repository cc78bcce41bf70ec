/*
 * Holds a private copy of one NAL unit's bytes, header byte first, and reads the type and
 * reference fields from that header. A null source leaves the buffer empty, where getType gives -1
 * and getLength gives 0.
 */
package com.elvalio.itelmobiledialer.video.encoding;

import java.io.Serializable;

public class NalUnit implements Serializable {

    private static final long serialVersionUID = 1L;

    private byte[] buf = new byte[0];

    public NalUnit(byte[] buf) {
        if (buf == null) return;
        this.buf = new byte[buf.length];
        System.arraycopy(buf, 0, this.buf, 0, buf.length);
    }

    public NalUnit(byte[] buf, int offset, int length) {

        if (buf == null) return;

        this.buf = new byte[length];
        System.arraycopy(buf, offset, this.buf, 0, length);

    }

    public NalUnit(NalSegment nalSegments[]) {
        // The segments are joined through a 65536-byte staging array, so their combined length
        // must not exceed 65536 bytes.
        byte[] array = new byte[65536];
        int counter = 0;
        for (int i = 0; i < nalSegments.length; i++) {
            byte[] data = nalSegments[i].getData();
            System.arraycopy(data, 0, array, counter, data.length);
            counter += data.length;
        }
        buf = new byte[counter];
        System.arraycopy(array, 0, buf, 0, counter);
    }

    public byte getHeader() {
        return buf[0];
    }

    public int getLength() {
        return buf == null ? 0 : buf.length;
    }

    public int getNalRefIdc() {
        if (buf == null) return -1;
        // Bits 5 and 6 of the header: for header 0x67 this gives (0x67 & 0x60) >> 5 = 3, while
        // getType gives 0x67 & 0x1F = 7.
        return (buf[0] & 0x60) >> 5;
    }

    public byte[] getNalUnitData() {
        if (buf == null) return new byte[0];

        byte[] data = new byte[buf.length];
        System.arraycopy(buf, 0, data, 0, buf.length);

        return data;
    }

    public int getType() {
        if (buf == null) return -1;
        if (buf.length > 0) {
            return buf[0] & 0x1F;
        } else {
            return -1;
        }
    }

}
