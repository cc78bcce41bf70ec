package com.elvalio.itelmobiledialer.media;

/**
 * ITU-T G.711 mu-law (PCMU) and A-law (PCMA) for 16-bit linear samples.
 */
public final class G711 {

    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    private G711() {
    }

    public static byte linearToUlaw(short sample) {
        int s = sample;
        int sign = (s >> 8) & 0x80;
        if (sign != 0) s = -s;
        if (s > CLIP) s = CLIP;
        s += BIAS;
        int exponent = 7;
        for (int mask = 0x4000; (s & mask) == 0 && exponent > 0; mask >>= 1) exponent--;
        int mantissa = (s >> (exponent + 3)) & 0x0f;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    public static short ulawToLinear(byte b) {
        int u = ~b & 0xff;
        int sign = u & 0x80;
        int exponent = (u >> 4) & 0x07;
        int mantissa = u & 0x0f;
        int s = ((mantissa << 3) + BIAS) << exponent;
        s -= BIAS;
        return (short) (sign != 0 ? -s : s);
    }

    public static byte linearToAlaw(short sample) {
        int s = sample;
        int sign = (s & 0x8000) != 0 ? 0x00 : 0x80;
        if (sign == 0) s = -s;
        if (s > 32767) s = 32767;
        int a;
        if (s >= 256) {
            int exponent = 7;
            for (int mask = 0x4000; (s & mask) == 0 && exponent > 1; mask >>= 1) exponent--;
            int mantissa = (s >> (exponent + 3)) & 0x0f;
            a = (exponent << 4) | mantissa;
        } else {
            a = s >> 4;
        }
        return (byte) ((a | sign) ^ 0x55);
    }

    public static short alawToLinear(byte b) {
        int a = (b ^ 0x55) & 0xff;
        int sign = a & 0x80;
        int exponent = (a >> 4) & 0x07;
        int mantissa = a & 0x0f;
        int s;
        if (exponent == 0) {
            s = (mantissa << 4) + 8;
        } else {
            s = ((mantissa << 4) + 0x108) << (exponent - 1);
        }
        return (short) (sign != 0 ? s : -s);
    }
}
