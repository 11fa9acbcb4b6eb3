/*
 * Derives session keys from a Diffie-Hellman shared value supplied by native calls, then SEED-CBC
 * encrypts and decrypts with those keys. The four public arrays are the shared state: getK fills
 * m128Key, and makeSessionKey splits its hashes into m16Key, mIv and mMacKey. getK must run before
 * dhSeedEncrypt or dhSeedDecrypt, because they read the key and IV.
 */
package com.selvetra.ks;

/** DH로 키생성 클래스 */
class KSDH {
    public byte[] m128Key = new byte[128];
    public byte[] m16Key = new byte[16];
    public byte[] mIv = new byte[16];
    public byte[] mMacKey = new byte[20];

    /** DH용 공개키 생성 */
    public byte[] getPubkey() {
        byte[] vVal = new byte[128];
        KSNative.getInstance().getDHPubKey(vVal);
        return vVal;
    }

    /** shared key 생성 */
    public byte[] getK(byte[] input) {
        // The native call writes the shared value into m128Key, and the session keys are then
        // rebuilt from it, so each call replaces the previous keys.
        KSNative.getInstance().getDHK(m128Key, input);
        makeSessionKey();
        return m128Key;

    }

    /** 세션키로 암호화 */
    public byte[] dhSeedEncrypt(byte[] plain)
    {
        byte[] encrypted = null;
        int plainLen = plain.length;
        // padLen is always between 1 and 16. A 32-byte input gives padLen 16, a 48-byte block.
        int padLen = 16 - (plainLen%16);
        byte[] block = new byte[plainLen + padLen];
        System.arraycopy(plain, 0, block, 0, plainLen);
        for(int i=0; i<padLen; i++)
        {
            block[plainLen+i] = (byte)padLen; 
        }
        
        try
        {
            KSSeed seed = new KSSeed();
            encrypted = seed.CBCEncrypt(block, mIv, m16Key);
        }
        catch(KSException e)
        {
            e.printStackTrace();
        }
        return encrypted;
    }

 
    /** 세션키로 복호화 */
    public byte[] dhSeedDecrypt(byte[] encBlock)
    {
        byte[] decrypted = null;        
    
        try
        {
            KSSeed seed = new KSSeed();
            byte[] out = seed.CBCDecrypt(encBlock, mIv, m16Key);
            // The last byte gives the pad count. A count outside 1..16 returns null, as does any
            // exception, after it is printed.
            int padLen = out[out.length - 1];
            if(padLen > 16 || padLen < 1)
            {
                return null;
            }
            decrypted = new byte[out.length - padLen];
            System.arraycopy(out, 0, decrypted, 0, out.length - padLen);  
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            }
        
        return decrypted;       
    }

    /** getK로 생성된 shared key로 세션키, IV, MAC 키 생성 */
    private void makeSessionKey() {
        KSSha1 sha = new KSSha1();

        // Each digest hashes the previous one, giving 60 bytes: 0-15 become the key, 16-31 the IV,
        // and 32-51 the MAC key.
        byte[] hash1 = sha.digest(m128Key);
        byte[] hash2 = sha.digest(hash1);
        byte[] hash3 = sha.digest(hash2);

        byte[] totalhash = new byte[60];

        System.arraycopy(hash1, 0, totalhash, 0, 20);
        System.arraycopy(hash2, 0, totalhash, 20, 20);
        System.arraycopy(hash3, 0, totalhash, 40, 20);

        System.arraycopy(totalhash, 0, m16Key, 0, 16);
        System.arraycopy(totalhash, 16, mIv, 0, 16);
        System.arraycopy(totalhash, 32, mMacKey, 0, 20);

    }
}
