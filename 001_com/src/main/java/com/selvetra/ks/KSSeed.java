package com.selvetra.ks;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * SEED-128 in CBC mode without padding: the callers pad before encrypting and check the padding
 * after decrypting. The output has the input's length; key and iv are 16 bytes and left as they are.
 */
public class KSSeed {
    public KSSeed() {
    }

    public byte[] CBCEncrypt(byte[] in, byte[] iv, byte[] key) throws KSException {
        return KSBlockCipher.cbc(new SEEDEngine(), true, in, iv, key);
    }

    public byte[] CBCDecrypt(byte[] in, byte[] iv, byte[] key) throws KSException {
        return KSBlockCipher.cbc(new SEEDEngine(), false, in, iv, key);
    }
}

/**
 * Raw CBC over one BouncyCastle block engine, shared by KSSeed and KSAria.
 */
final class KSBlockCipher {
    private KSBlockCipher() {
    }

    static byte[] cbc(BlockCipher engine, boolean encrypt, byte[] in, byte[] iv, byte[] key) throws KSException {
        int bs = engine.getBlockSize();
        if (in == null || iv == null || key == null || in.length % bs != 0 || iv.length != bs)
            throw new KSException(KSException.CRYPTO_BLOCKSIZE_IS_INVALID);
        try {
            BlockCipher cbc = CBCBlockCipher.newInstance(engine);
            cbc.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
            byte[] out = new byte[in.length];
            for (int i = 0; i < in.length; i += bs)
                cbc.processBlock(in, i, out, i);
            return out;
        } catch (RuntimeException e) {
            throw new KSException(encrypt ? KSException.CRYPTO_ENCRYPTING_IS_FAILED : KSException.CRYPTO_DECRYPTING_IS_FAILED);
        }
    }
}
