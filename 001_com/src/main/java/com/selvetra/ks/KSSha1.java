package com.selvetra.ks;

import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * SHA-1; update and doFinal come from BouncyCastle, and doFinal resets the state.
 */
class KSSha1 extends SHA1Digest {
    byte[] digest(byte[] in) {
        byte[] out = new byte[getDigestSize()];
        update(in, 0, in.length);
        doFinal(out, 0);
        return out;
    }
}
