package com.selvetra.ks;

/**
 * TDES 방식 암호화 모듈
 */
/* package */class KSTdes {

    /**
     * CBC TDES 방식 복호화
     *
     * @param c    복호화 대상
     * @param iV   CBC 모드에 사용될 IV
     * @param key  대칭키
     * @return 복호화된 메시지
     * @throws KSException
     */
    public byte[] decryptCBC(byte[] c, byte[] iV, byte[] key) throws KSException {
        // The output is sized to the ciphertext. The native call returns the plaintext length,
        // which the copy trims to. A negative return is an error code.
        byte dest[] = new byte[c.length];
        int ret = KSNative.getInstance().TDESCBCdecrypt(dest, c, c.length, key, key.length, iV, iV.length);
        if (ret < 0) {
            throw new KSException(ret);
        } else {
            byte[] retbytes = new byte[ret];
            System.arraycopy(dest, 0, retbytes, 0, ret);
            return (retbytes);
        }
    }
}
