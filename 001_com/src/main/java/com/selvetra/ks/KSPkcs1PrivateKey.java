/*
 * Parses a DER-encoded PKCS#1 RSA private key into one big-integer word array per key component,
 * plus each component's length in 32-bit words. getKeyFromDer moves a running offset through the
 * bytes and calls getParam once for each INTEGER, in the standard field order. getParam returns
 * the value and leaves its word count and the bytes it consumed in mTmpSize and mTmpPos, so the
 * caller must read them before the next call overwrites them.
 */
package com.selvetra.ks;

class KSPkcs1PrivateKey{
    public int[]   n;
    public int[]   e;
    public int[]   d;
    public int[]   p;
    public int[]   q;
    public int[]   dP;
    public int[]   dQ;
    public int[]   qInv;
    public int     nWordSize;
    public int     eWordSize;
    public int     dWordSize;
    public int     pWordSize;
    public int     qWordSize;
    public int     dPWordSize;
    public int     dQWordSize;
    public int     qInvWordSize;
    
    /**
     * These hold the side outputs of the last getParam call: the value's length in 32-bit words
     * and the number of input bytes its INTEGER took.
     */
    private int mTmpSize;
    private int mTmpPos;
    
    public static final int RSA_INT_SIZE   = 64;
    
    /**
     * Only preallocates buffers: n and d get RSA_INT_SIZE+1 words and the other fields half that
     * plus one; getKeyFromDer replaces every array.
     */
    public KSPkcs1PrivateKey(){
        n   = new int[RSA_INT_SIZE+1];
        e   = new int[RSA_INT_SIZE/2+1];
        d   = new int[RSA_INT_SIZE+1];
        p   = new int[RSA_INT_SIZE/2+1];
        q   = new int[RSA_INT_SIZE/2+1];
        dP  = new int[RSA_INT_SIZE/2+1];
        dQ  = new int[RSA_INT_SIZE/2+1];
        qInv= new int[RSA_INT_SIZE/2+1];
    }

    public KSPkcs1PrivateKey(byte[] byteSeq) throws KSException{
        getKeyFromDer(byteSeq);
    }

    public void getKeyFromDer(byte[] keyBytes) throws KSException {
        KSDerType   dt = null;
        int         pos = 0;
        
        if(keyBytes == null){
            throw new KSException("Input is null");
        }

        dt  = KSDer.dSEQUENCE(keyBytes, pos);       //유효성 체크용으로 사용
        pos = pos + dt.ret;
        
        // The SEQUENCE content length plus its header must cover the input exactly, so trailing or
        // missing bytes are rejected before any field is read.
        if(dt.len + pos != keyBytes.length){
            throw new KSException("Invalid input length");
        }

        dt  = KSDer.dINTEGER(keyBytes, pos);        //버전정보
        pos = pos + dt.ret;
        
        n   = getParam(keyBytes, pos); nWordSize  = mTmpSize; pos = pos + mTmpPos;
        e   = getParam(keyBytes, pos); eWordSize  = mTmpSize; pos = pos + mTmpPos;
        d   = getParam(keyBytes, pos); dWordSize  = mTmpSize; pos = pos + mTmpPos;
        p   = getParam(keyBytes, pos); pWordSize  = mTmpSize; pos = pos + mTmpPos;
        q   = getParam(keyBytes, pos); qWordSize  = mTmpSize; pos = pos + mTmpPos;
        dP  = getParam(keyBytes, pos); dPWordSize = mTmpSize; pos = pos + mTmpPos;
        dQ  = getParam(keyBytes, pos); dQWordSize = mTmpSize; pos = pos + mTmpPos;
        qInv= getParam(keyBytes, pos); qInvWordSize= mTmpSize; pos = pos + mTmpPos;
    }

    public int[] getParam(byte[] keyBytes, int inOff) throws KSException {
        KSDerType   dt = null;
        int         pos = inOff;
        
        dt = KSDer.dINTEGER(keyBytes, pos);
        pos = pos + dt.ret;
        
        int i;
        for(i = 0; dt.dest[i] == 0x00; i++)
            ;
        
        // The byte count without leading zeros is rounded up to whole words. A 257-byte modulus
        // with one leading zero gives (257-1+3)/4 = 64 words, which passes; 260 significant bytes
        // give 65 and throw.
        mTmpSize = (dt.len - i + 3) / 4;

        if(mTmpSize > RSA_INT_SIZE){
            throw new KSException("RSA key too large : "+mTmpSize);
        }
        
        mTmpPos = pos - inOff;
        
        return KSPkcs1.OS2IP(dt.dest, i);
    }
    
}
