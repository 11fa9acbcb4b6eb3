package com.softsecurity.mTranskey;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.util.encoders.Hex;

import java.nio.charset.StandardCharsets;

import stubs.core.Ciphers;

/**
 * Stand-in for the secure-keypad SDK's decryptor, which can't be had here. The keypad stand-in
 * encrypts what was typed with SEED-CBC (zero IV, PKCS#5 padding) under the 16-byte secure key and
 * hands over the cipher text as hex; this class undoes that. SEED is the only cipher this stand-in
 * offers, so the algorithm parameter is not used.
 */
public class Crypto {
    private byte[] secureKey;

    public Crypto(String alg) {
    }

    public void setSecureKey(byte[] secureKey) {
        this.secureKey = secureKey == null ? null : secureKey.clone();
    }

    /**
     * The plain text, or null when the cipher text does not decrypt under the secure key.
     */
    public String getDecryptCipherData(String cipherData) {
        if (secureKey == null || cipherData == null)
            return null;
        try {
            byte[] out = Ciphers.crypt(new SEEDEngine(), false, true, secureKey, new byte[16], Hex.decode(cipherData));
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
