package stubs.qr;

import org.bouncycastle.crypto.engines.SEEDEngine;

import java.nio.charset.StandardCharsets;

import stubs.core.Ciphers;

/**
 * Stands in for the QR payload cipher inside the native core: SEED-CBC with PKCS#5 padding, zero IV,
 * under the one fixed key below. The QR maker encrypts with it; the core's qrdecrypt decrypts.
 */
public final class QrCipher {
    private static final byte[] QR_KEY = "stub-qr-seed-key".getBytes(StandardCharsets.US_ASCII);

    private QrCipher() {
    }

    public static byte[] encrypt(byte[] payload) {
        return seedCbc(true, QR_KEY, payload);
    }

    /** The payload, or null when the input does not decrypt (length or padding). */
    public static byte[] decrypt(byte[] in) {
        return seedCbc(false, QR_KEY, in);
    }

    /** SEED-CBC/PKCS#5 with a zero IV under the given key; null on failure. */
    static byte[] seedCbc(boolean encrypt, byte[] key, byte[] in) {
        try {
            return Ciphers.crypt(new SEEDEngine(), encrypt, true, key, new byte[16], in);
        } catch (Exception e) {
            return null;
        }
    }
}
