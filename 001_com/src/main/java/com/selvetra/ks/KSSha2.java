package com.selvetra.ks;

import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * SHA-256; update and doFinal come from BouncyCastle, and doFinal resets the state.
 */
class KSSha2 extends SHA256Digest {
    byte[] digest(byte[] in) {
        byte[] out = new byte[getDigestSize()];
        update(in, 0, in.length);
        doFinal(out, 0);
        return out;
    }
}
