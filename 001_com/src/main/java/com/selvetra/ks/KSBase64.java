package com.selvetra.ks;

import android.util.Base64;

/**
 * Standard Base64 with padding and no line breaks.
 */
public final class KSBase64 {
    private KSBase64() {
    }

    public static byte[] encode(byte[] in) {
        return Base64.encode(in, Base64.NO_WRAP);
    }

    /**
     * Returns null when the text is not Base64.
     */
    public static byte[] decode(String in) {
        try {
            return Base64.decode(in, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
