/*
 * Stands in for the native core library's hash and cipher functions (KSNative SHA1, SHA256, MD5,
 * SEEDCBCencrypt/decrypt, AESencrypt/decrypt, TDESCBCdecrypt), done with the JDK and BouncyCastle.
 */
package stubs.core;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Output buffer first. Returns the bytes written, or a negative code: INVALID for a null or short
 * input, TOO_SMALL when the result does not fit the output array, BLOCK_SIZE for cipher text that
 * is not whole blocks, DECRYPT_FAILED for bad padding. Only the first block-size bytes of the IV
 * are used (NSHCData passes 32 hex characters); the 32-byte AES key is AES-256. SEED and TDES never
 * pad; AES pads with PKCS#7 when the padding flag is 1.
 */
public final class Ciphers {
    static final int INVALID = -3006;
    static final int TOO_SMALL = -3004;
    static final int BLOCK_SIZE = -3502;
    static final int DECRYPT_FAILED = -3508;

    private Ciphers() {
    }

    static int SHA1(byte[] out, byte[] in, int inLen) {
        return digest("SHA-1", out, in, inLen);
    }

    static int SHA256(byte[] out, byte[] in, int inLen) {
        return digest("SHA-256", out, in, inLen);
    }

    static int MD5(byte[] out, byte[] in, int inLen) {
        return digest("MD5", out, in, inLen);
    }

    static int SEEDCBCencrypt(byte[] out, byte[] in, int inLen, byte[] key, int keyLen, byte[] iv, int ivLen) {
        return cbc(new SEEDEngine(), true, false, out, in, inLen, key, keyLen, iv, ivLen);
    }

    static int SEEDCBCdecrypt(byte[] out, byte[] in, int inLen, byte[] key, int keyLen, byte[] iv, int ivLen) {
        return cbc(new SEEDEngine(), false, false, out, in, inLen, key, keyLen, iv, ivLen);
    }

    static int AESencrypt(byte[] out, byte[] in, int inLen, byte[] key, int keyLen, byte[] iv, int ivLen, byte padding) {
        return cbc(AESEngine.newInstance(), true, padding == 1, out, in, inLen, key, keyLen, iv, ivLen);
    }

    static int AESdecrypt(byte[] out, byte[] in, int inLen, byte[] key, int keyLen, byte[] iv, int ivLen, byte padding) {
        return cbc(AESEngine.newInstance(), false, padding == 1, out, in, inLen, key, keyLen, iv, ivLen);
    }

    static int TDESCBCdecrypt(byte[] out, byte[] in, int inLen, byte[] key, int keyLen, byte[] iv, int ivLen) {
        return cbc(new DESedeEngine(), false, false, out, in, inLen, key, keyLen, iv, ivLen);
    }

    /** The first len bytes of a (len clamped to its length), or null for a null array or a negative length. */
    static byte[] take(byte[] a, int len) {
        return a == null || len < 0 ? null : Arrays.copyOf(a, Math.min(len, a.length));
    }

    /** Copies data to the start of out, or returns a negative code when out is missing or too small. */
    static int put(byte[] out, byte[] data) {
        if (out == null)
            return INVALID;
        if (data.length > out.length)
            return TOO_SMALL;
        System.arraycopy(data, 0, out, 0, data.length);
        return data.length;
    }

    private static int digest(String alg, byte[] out, byte[] in, int inLen) {
        byte[] data = take(in, inLen);
        if (data == null)
            return INVALID;
        try {
            return put(out, MessageDigest.getInstance(alg).digest(data));
        } catch (Exception e) {
            return INVALID;
        }
    }

    private static int cbc(BlockCipher engine, boolean encrypt, boolean pad, byte[] out, byte[] in, int inLen,
                           byte[] key, int keyLen, byte[] iv, int ivLen) {
        byte[] data = take(in, inLen);
        byte[] k = take(key, keyLen);
        byte[] v = take(iv, ivLen);
        if (data == null || k == null || v == null || v.length < engine.getBlockSize())
            return INVALID;
        if ((!encrypt || !pad) && data.length % engine.getBlockSize() != 0)
            return BLOCK_SIZE;
        try {
            return put(out, crypt(engine, encrypt, pad, k, v, data));
        } catch (InvalidCipherTextException e) {
            return DECRYPT_FAILED;
        } catch (Exception e) {
            return INVALID;
        }
    }

    /** CBC with the first block of iv, PKCS#7 padding when pad is set. */
    public static byte[] crypt(BlockCipher engine, boolean encrypt, boolean pad, byte[] key, byte[] iv, byte[] data)
            throws InvalidCipherTextException {
        BlockCipher mode = CBCBlockCipher.newInstance(engine);
        BufferedBlockCipher c = pad ? new PaddedBufferedBlockCipher(mode) : new DefaultBufferedBlockCipher(mode);
        c.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv, 0, engine.getBlockSize()));
        byte[] result = new byte[c.getOutputSize(data.length)];
        int n = c.processBytes(data, 0, data.length, result, 0);
        n += c.doFinal(result, n);
        return Arrays.copyOf(result, n);
    }
}
