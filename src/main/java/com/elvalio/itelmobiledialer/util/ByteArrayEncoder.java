package com.elvalio.itelmobiledialer.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Request signatures: the MD5 digest of the input bytes as lower-case hex, as the money server
 * expects.
 */
public class ByteArrayEncoder {

    /**
     * Appends 32 lower-case hex chars to out without clearing it first.
     */
    public static void encode(ByteArray out, ByteArray in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // Only the bytes in use are hashed, not spare capacity.
        digest.update(in.arr, 0, in.length);
        for (byte b : digest.digest()) {
            out.append(Character.forDigit((b >> 4) & 0xF, 16));
            out.append(Character.forDigit(b & 0xF, 16));
        }
    }
}
