package stubs.qr;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.nio.charset.StandardCharsets;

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
            BufferedBlockCipher c = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
            c.init(encrypt, new ParametersWithIV(new KeyParameter(key), new byte[16]));
            byte[] out = new byte[c.getOutputSize(in.length)];
            int n = c.processBytes(in, 0, in.length, out, 0);
            n += c.doFinal(out, n);
            byte[] result = new byte[n];
            System.arraycopy(out, 0, result, 0, n);
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
