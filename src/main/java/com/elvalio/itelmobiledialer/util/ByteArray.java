package com.elvalio.itelmobiledialer.util;

import java.util.Arrays;

/**
 * A growable byte buffer for SIP text and TLV packets. Text is stored one byte per char (the low
 * byte), so a field length written as String.length() matches the bytes that follow it.
 */
public class ByteArray {
    public byte[] arr;
    /** Number of bytes in use; arr may be longer. */
    public int length;

    public ByteArray() {
        this(64);
    }

    public ByteArray(int capacity) {
        // At least 1 byte, so doubling in ensureCapacity always grows the array.
        arr = new byte[Math.max(capacity, 1)];
    }

    /** A null text gives an empty buffer. */
    public ByteArray(String text) {
        this(text == null ? 16 : text.length() + 16);
        append(text);
    }

    private void ensureCapacity(int extra) {
        if (length + extra > arr.length) {
            // Grows to double the size or the exact need, whichever is larger. With 64 bytes, 60
            // used and 10 more needed, it becomes 128.
            arr = Arrays.copyOf(arr, Math.max(arr.length * 2, length + extra));
        }
    }

    /** Appends the low 8 bits of value. */
    public ByteArray appendByte(int value) {
        ensureCapacity(1);
        arr[length++] = (byte) value;
        return this;
    }

    public ByteArray append(String text) {
        if (text == null) {
            return this;
        }
        ensureCapacity(text.length());
        for (int i = 0; i < text.length(); i++) {
            // The cast keeps only the low byte, so chars above 0xFF lose their high bits.
            arr[length++] = (byte) text.charAt(i);
        }
        return this;
    }

    public ByteArray append(char c) {
        return appendByte(c);
    }

    /** Appends the decimal text of value, as StringBuilder.append(int) does. */
    public ByteArray append(int value) {
        return append(Integer.toString(value));
    }

    public ByteArray append(ByteArray other) {
        if (other == null) {
            return this;
        }
        ensureCapacity(other.length);
        System.arraycopy(other.arr, 0, arr, length, other.length);
        length += other.length;
        return this;
    }

    /** A copy of the bytes in use, trimmed to length. */
    public byte[] getBytes() {
        // A copy, so callers may change it without touching this buffer.
        return Arrays.copyOf(arr, length);
    }

    /** Index of the first occurrence of needle, or -1. */
    public int iTelStrstr(String needle) {
        return indexOf(needle, 0);
    }

    private int indexOf(String needle, int from) {
        if (needle == null) {
            return -1;
        }
        int n = needle.length();
        // i + n <= length keeps matches inside the bytes in use. An empty needle matches at 0.
        for (int i = Math.max(from, 0); i + n <= length; i++) {
            int j = 0;
            while (j < n && arr[i + j] == (byte) needle.charAt(j)) {
                j++;
            }
            if (j == n) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts into out the bytes that follow key, up to (not including) '\r' or the end, at most max
     * bytes. Returns the number of bytes copied, or -1 when key is not found (out is then empty).
     */
    public int getStrValueUptoSlashR(String key, ByteArray out, int max) {
        out.length = 0;
        int start = indexOf(key, 0);
        if (start < 0) {
            return -1;
        }
        start += key.length();
        // Copying stops at '\r', the end of the data or max bytes; a max of 0 or less copies
        // nothing.
        for (int i = start; i < length && arr[i] != '\r' && out.length < max; i++) {
            out.appendByte(arr[i]);
        }
        return out.length;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ByteArray)) {
            return false;
        }
        ByteArray other = (ByteArray) o;
        if (other.length != length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (arr[i] != other.arr[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 1;
        for (int i = 0; i < length; i++) {
            // Only bytes in use count, matching equals, which ignores spare capacity.
            h = 31 * h + arr[i];
        }
        return h;
    }

    /** The bytes in use as text, one char per byte; "" when empty. */
    @Override
    public String toString() {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // The mask maps bytes above 127 to chars 128 to 255 instead of negative values.
            chars[i] = (char) (arr[i] & 0xFF);
        }
        return new String(chars);
    }
}
