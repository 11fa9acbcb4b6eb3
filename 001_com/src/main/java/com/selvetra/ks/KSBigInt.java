package com.selvetra.ks;

import java.math.BigInteger;

/**
 * Non-negative numbers as int[] of 32-bit words, least significant word first, as KSPkcs1.OS2IP
 * makes them. Arrays may carry high zero words, so every length is given explicitly; results are
 * padded to the widths the RSA code reads back.
 */
class KSBigInt {
    int[] mBigIntAddResult;
    int[] mBigIntSubResult;

    KSBigInt() {
    }

    static int getByteLength(int[] a, int aLen) {
        return (toBig(a, aLen).bitLength() + 7) / 8;
    }

    /** a + b into mBigIntAddResult; returns its word count. */
    int add(int[] a, int aLen, int[] b, int bLen) {
        mBigIntAddResult = toWords(toBig(a, aLen).add(toBig(b, bLen)), Math.max(aLen, bLen));
        return mBigIntAddResult.length;
    }

    /** a - b (a >= b) into mBigIntSubResult; returns its word count. */
    int sub(int[] a, int aLen, int[] b, int bLen) {
        mBigIntSubResult = toWords(toBig(a, aLen).subtract(toBig(b, bLen)), aLen);
        return mBigIntSubResult.length;
    }

    int[] mult(int[] a, int aLen, int[] b, int bLen) {
        return toWords(toBig(a, aLen).multiply(toBig(b, bLen)), aLen + bLen);
    }

    int compare(int[] a, int aLen, int[] b, int bLen) {
        return toBig(a, aLen).compareTo(toBig(b, bLen));
    }

    int[] modReduction(int[] a, int aLen, int[] m, int mLen) {
        return toWords(toBig(a, aLen).mod(toBig(m, mLen)), mLen);
    }

    int[] modExpWindowMont(int[] b, int bLen, int[] e, int eLen, int[] m, int mLen) {
        return toWords(toBig(b, bLen).modPow(toBig(e, eLen), toBig(m, mLen)), mLen);
    }

    int[] modExp(int[] b, int[] e, int[] m) {
        return modExpWindowMont(b, b.length, e, e.length, m, m.length);
    }

    int[] increments(int[] a) {
        return toWords(toBig(a, a.length).add(BigInteger.ONE), a.length);
    }

    private static BigInteger toBig(int[] a, int aLen) {
        byte[] mag = new byte[aLen * 4];
        for (int i = 0; i < aLen; i++) {
            int w = a[i];
            int p = mag.length - 4 * (i + 1);
            mag[p] = (byte) (w >>> 24);
            mag[p + 1] = (byte) (w >>> 16);
            mag[p + 2] = (byte) (w >>> 8);
            mag[p + 3] = (byte) w;
        }
        return new BigInteger(1, mag);
    }

    /** At least minWords words, more when the value needs them. */
    private static int[] toWords(BigInteger v, int minWords) {
        int n = Math.max(minWords, (v.bitLength() + 31) / 32);
        int[] out = new int[Math.max(n, 1)];
        for (int i = 0; i < out.length; i++)
            out[i] = v.shiftRight(32 * i).intValue();
        return out;
    }
}
