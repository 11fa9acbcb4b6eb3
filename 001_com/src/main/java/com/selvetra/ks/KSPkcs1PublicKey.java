/*
 * Parses a DER-encoded PKCS#1 RSA public key, a SEQUENCE of modulus and public exponent, into word
 * arrays by moving an offset from one INTEGER to the next.
 */
package com.selvetra.ks;

class KSPkcs1PublicKey{
    public int[] n;
    public int[] e;
    public int   nWordSize;
    
    private int mTmpSize;
    private int mTmpPos;
    
    public static final int RSA_INT_SIZE   = 64;
    
    public KSPkcs1PublicKey(){
        n  = new int[RSA_INT_SIZE+1];
        e  = new int[RSA_INT_SIZE/2+1];
    }
    
    public KSPkcs1PublicKey(byte[] byteSeq) throws KSException{
        getKeyFromDer(byteSeq);
    }
    
    public void getKeyFromDer(byte[] keyBytes) throws KSException {
        KSDerType   dt = null;
        int         pos = 0;
        
        if(keyBytes == null){
            throw new KSException("Input is null");
        }

        dt  = KSDer.dSEQUENCE(keyBytes, pos);
        pos = pos + dt.ret;
        
        if(dt.len + pos != keyBytes.length){
            throw new KSException("Invalid input length");
        }

        n  = getParam(keyBytes, pos);  nWordSize  = mTmpSize; pos = pos + mTmpPos;
        // No word count is kept for e, but the offset is still advanced past the exponent.
        e  = getParam(keyBytes, pos);  pos = pos + mTmpPos;
    }

    public int[] getParam(byte[] keyBytes, int inOff) throws KSException {
        KSDerType   dt = null;
        int         pos = inOff;
        
        dt = KSDer.dINTEGER(keyBytes, pos);
        pos = pos + dt.ret;
        
        int i;
        for(i = 0; dt.dest[i] == 0x00; i++)
            ;
        
        // mTmpSize and mTmpPos carry the word count and the bytes consumed back to getKeyFromDer,
        // which reads them right after each call.
        mTmpSize = (dt.len - i + 3) / 4;

        if(mTmpSize > RSA_INT_SIZE){
            throw new KSException("RSA key too large : "+mTmpSize);
        }

        mTmpPos = pos - inOff;
        
        return KSPkcs1.OS2IP(dt.dest, i);
    }

}
