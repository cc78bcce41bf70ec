/*
 * Holds a private copy of one piece of a NAL unit plus two flags that can only be switched on.
 * getData hands out a fresh copy on each call, so callers cannot change the stored bytes;
 * NalUnit's array constructor joins such segments in array order.
 */
package com.elvalio.itelmobiledialer.video.encoding;

public class NalSegment {
    private byte[] data = null;
    private boolean marked = false, sent = false;

    public NalSegment(byte[] buf, int offset, int length) {
        data = new byte[length];
        System.arraycopy(buf, offset, data, 0, length);
    }

    public NalSegment(byte[] buf) {
        data = new byte[buf.length];
        System.arraycopy(buf, 0, data, 0, buf.length);
    }

    public byte[] getData() {
        byte[] out = new byte[data.length];
        System.arraycopy(data, 0, out, 0, data.length);
        return out;
    }

    public int getLength() {
        return data.length;
    }

    public boolean isMarked() {
        return marked;
    }

    public boolean isSent() {
        return sent;
    }

    public void setMarked() {
        marked = true;
    }

    public void setSent() {
        sent = true;
    }

}
