package com.selvetra.ks;

import org.bouncycastle.crypto.engines.ARIAEngine;

/**
 * ARIA in CBC mode without padding, for the ARIA key-file schemes; same contract as
 * KSSeed.CBCEncrypt and CBCDecrypt.
 */
class KSAria {
    private final int mKeyBits;

    KSAria(int keyBits) {
        mKeyBits = keyBits;
    }

    byte[] encryptCBC(byte[] in, byte[] iv, byte[] key) throws KSException {
        if (key == null || key.length * 8 != mKeyBits)
            throw new KSException(KSException.CRYPTO_KEY_IS_NULL);
        return KSBlockCipher.cbc(new ARIAEngine(), true, in, iv, key);
    }

    byte[] decryptCBC(byte[] in, byte[] iv, byte[] key) throws KSException {
        if (key == null || key.length * 8 != mKeyBits)
            throw new KSException(KSException.CRYPTO_KEY_IS_NULL);
        return KSBlockCipher.cbc(new ARIAEngine(), false, in, iv, key);
    }
}
