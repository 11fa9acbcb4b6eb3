/*
 * Encrypts and decrypts data under a password. A key, and in some modes an IV, is derived from the
 * password, salt and iteration count; the data is then padded to the cipher block size and run
 * through SEED, ARIA or triple-DES in CBC mode. mAlgorithmId picks the cipher and decides which
 * derivation accepts it. mIv is shared state: the iv constructor sets it, PBKDF1 overwrites it as
 * a side effect, and every encrypt and decrypt path reads it except the PKCS#12 branch, which
 * derives its own. Decryption strips the padding and returns null when the plaintext does not
 * start with 0x30 or the pad bytes disagree.
 */
package com.selvetra.ks;

import java.util.Arrays;

import org.bouncycastle.crypto.engines.DESedeEngine;

/** Password-Based Cryptography (Pkcs#5) Standard이다.
 *  암호화 알고리즘은 SEED, ARIA, TDES(CBC)를 사용하며 MAC함수는 HmacSha1을 지원한다.
 */
public class KSPkcs5{
    public static final int PKCS5OID_PBEWithSHA1AndTDES     = 3;
    public static final int PKCS5OID_PBEWithSHA1AndSEED     = 4;
    /**
     * SEED1 differs from SEED only in how PBKDF1 fills mIv.
     */
    public static final int PKCS5OID_PBEWithSHA1AndSEED1    = 0x0f;
    public static final int PKCS5OID_PBKDF2                 = 12;
    public static final int PKCS5OID_PBES2                  = 13;
    /**
     * This id shares the value 12 with PKCS5OID_PBKDF2, so setting either one selects the PKCS#12
     * branch of Pbes1Decrypt.
     */
    public static final int PKCS5OID_PKCS12KDF              = 12;
    public static final int PKCS5OID_PBEWithSHA1AndARIA     = 0x14;
    
    public static final int USIZE= 20;
    public static final int VSIZE= 64;
    
    private  int    mAlgorithmId;
    private  byte[] mIv;
    
    
    /**
     * 기본생성자이다.
     */
    public KSPkcs5(){
        // mIv stays null until a PBKDF1 call derives it; the Pbes2 methods pass whatever mIv holds
        // to the cipher.
        mAlgorithmId = PKCS5OID_PBEWithSHA1AndSEED1;
    }
    
    /**
     * The iv is copied, so later changes to the caller's array do not reach this object. Under the
     * SEED id set here, PBKDF1 replaces mIv with a fixed constant, so the Pbes1 methods do not use
     * this iv.
     */
    public KSPkcs5(byte[] iv){
        mAlgorithmId = PKCS5OID_PBEWithSHA1AndSEED;
        mIv    = new byte[iv.length];
        System.arraycopy(iv, 0, mIv, 0,  iv.length);
    }
    
    public byte[] Pbes1Encrypt(byte[] message, byte[] password, byte[] salt) throws KSException{
        return Pbes1Encrypt(message, password, salt, 1024);
    }
    
    public byte[] Pbes1Encrypt(byte[] message, byte[] password, byte[] salt, int iterationCount) throws KSException{
        // PBKDF1 must run before mIv is read, because for SEED, SEED1 and ARIA it stores the IV
        // that the next lines pick up. For any other id it throws, so TDES cannot be used here.
        byte[]  dk   = PBKDF1(password, salt, iterationCount, 16);
        byte[]  key = dk;
        byte[]  iv  = mIv;

        int mLen     = message.length;
        // Padding always adds 1 to 16 bytes, each holding the pad count. A 20-byte message gets 12
        // bytes of 0x0C for 32 in all, and a 32-byte message gets a full block of 0x10.
        int padLen   = 16 - (mLen % 16);
        
        byte[] paddedMessage = new byte[mLen + padLen];
        
        System.arraycopy(message, 0, paddedMessage, 0, mLen);
        
        //padding 요구사항을 만족시키기 위해 padLen만큼
        //값이 padLen인 padding데이터를 추가한다.
        for(int i=0; i<padLen; i++){
            paddedMessage[mLen+i] = (byte)padLen;
        }
        
        byte[]  cipherText = null;
        if(mAlgorithmId == PKCS5OID_PBEWithSHA1AndARIA){
            cipherText = new KSAria(128).encryptCBC(paddedMessage, iv, key);
        }else{
            KSSeed    seed    = new KSSeed();
            cipherText = seed.CBCEncrypt(paddedMessage,iv,key); 
        }
        
        KSUtil.removeBytes(paddedMessage);
        
        return cipherText;
    }
    
    public byte[] Pbes2Encrypt(byte[] message, byte[] password, byte[] salt) throws KSException{
        return Pbes2Encrypt(message, password, salt, 1024);
    }
    
    public byte[] Pbes2Encrypt(byte[] message, byte[] password, byte[] salt, int iterationCount) throws KSException{
        // Triple-DES takes a 24-byte key and 8-byte blocks; SEED and ARIA use 16 for both. A
        // 20-byte message under TDES gets padLen 8 - 20 % 8 = 4.
        int dkLen = (mAlgorithmId == PKCS5OID_PBEWithSHA1AndTDES) ? 24 : 16;
        int blockLen = (mAlgorithmId == PKCS5OID_PBEWithSHA1AndTDES) ? 8 : 16;
        
        byte[]  dk   = PBKDF2(password, salt, iterationCount, dkLen);
        byte[]  key = dk;
        // PBKDF2 does not touch mIv, so the IV is the one given to the constructor or left by an
        // earlier PBKDF1 call.
        byte[]  iv  = mIv;

        int mLen     = message.length;
        int padLen   = blockLen - (mLen % blockLen);
        
        byte[] paddedMessage = new byte[mLen + padLen];
        
        System.arraycopy(message, 0, paddedMessage, 0, mLen);
        
        //padding 요구사항을 만족시키기 위해 padLen만큼
        //값이 padLen인 padding데이터를 추가한다.
        for(int i=0; i<padLen; i++){
            paddedMessage[mLen+i] = (byte)padLen;
        }
        
        byte[]  cipherText = null;
        if(mAlgorithmId == PKCS5OID_PBEWithSHA1AndARIA){                        // ARIA사용
            cipherText = new KSAria(128).encryptCBC(paddedMessage, iv, key);
        }else if(mAlgorithmId == PKCS5OID_PBEWithSHA1AndTDES){                  // TDES사용
            cipherText = KSBlockCipher.cbc(new DESedeEngine(), true, paddedMessage, iv, key);
        }else{
            KSSeed    seed    = new KSSeed();
            cipherText = seed.CBCEncrypt(paddedMessage,iv,key); 
        }
        
        KSUtil.removeBytes(paddedMessage);
        
        return cipherText;
    }

    
    public byte[] Pbes1Decrypt(byte[] cipherText, byte[] password, byte[] salt, int iterationCount) throws KSException{
        byte[]  dk   = null;
        byte[]  key  = null;
        byte[]  iv   = null;
        
        byte[] paddedMessage = null;
        
        int emLen    = 0;
        
        if( mAlgorithmId == PKCS5OID_PBEWithSHA1AndSEED
       || (mAlgorithmId == PKCS5OID_PBEWithSHA1AndSEED1) ){
            dk   = PBKDF1(password, salt, iterationCount, 16);
            // This is read only after PBKDF1, which has just stored the IV for this id.
            iv   = mIv;
            key  = dk;
            KSSeed    seed = new KSSeed();
            paddedMessage = seed.CBCDecrypt(cipherText,iv,key); 
            emLen = paddedMessage.length;
        }else if(mAlgorithmId == PKCS5OID_PKCS12KDF){
            byte[]  salt_PKCS12 = salt;
            dk   = PKCS12_KDF(password, (byte)0x01, salt_PKCS12, iterationCount, 16);
            iv   = PKCS12_KDF(password, (byte)0x02, salt_PKCS12, iterationCount, 16);
            key  = dk;
            KSSeed    seed = new KSSeed();
            paddedMessage = seed.CBCDecrypt(cipherText,iv,key); 
            emLen = paddedMessage.length;
        }else{
            // Any id other than SEED, SEED1 and the PKCS#12 id lands here, and PBKDF1 then throws
            // for all of them except ARIA.
            dk   = PBKDF1(password, salt, iterationCount, 16);
            iv   = mIv;
            key  = dk;
            KSAria aria = new KSAria(128);
            paddedMessage = aria.decryptCBC(cipherText,iv,key); 
            emLen = paddedMessage.length;
        }
        
        
        // The last byte gives the pad count, and the plaintext must also begin with 0x30, the DER
        // SEQUENCE tag. With emLen 32 and a last byte of 0x0C, bytes 20 to 31 must all be 0x0C,
        // and the first 20 are returned.
        int padLen = paddedMessage[emLen-1] & 0xff; 
        
        if((paddedMessage[0] & 0xff) != 0x30)  return null;
        
        for(int i=0; i<padLen; i++){
            if(paddedMessage[emLen-1-i] != (byte)padLen){
                return null;
            }
        }

        byte[] message = new byte[emLen - padLen];
        
        System.arraycopy(paddedMessage, 0, message, 0, message.length);

        KSUtil.removeBytes(paddedMessage);
        
        return message;
    }
    
    public byte[] Pbes2Decrypt(byte[] cipherText, byte[] password, byte[] salt, int iterationCount) throws KSException{
        // The IV can be read before the key is derived because PBKDF2 leaves mIv unchanged.
        byte[]  iv   = mIv;
        
        byte[] paddedMessage = null;
        
        int emLen    = 0;
        
        // Only the SEED, SEED1, ARIA and TDES ids select a cipher; TDES asks PBKDF2 for 24 key
        // bytes and the others for 16.
        if( mAlgorithmId == PKCS5OID_PBEWithSHA1AndSEED 
         || mAlgorithmId == PKCS5OID_PBEWithSHA1AndSEED1){                      // SEED사용
            KSSeed    seed    = new KSSeed();
            paddedMessage = seed.CBCDecrypt(cipherText,iv,PBKDF2(password, salt, iterationCount, 16)); 
            emLen = paddedMessage.length;
        }else if(mAlgorithmId == PKCS5OID_PBEWithSHA1AndARIA){                  // ARIA사용
            KSAria     aria     = new KSAria(128);
            paddedMessage = aria.decryptCBC(cipherText,iv,PBKDF2(password, salt, iterationCount, 16)); 
            emLen = paddedMessage.length;
        }else if(mAlgorithmId == PKCS5OID_PBEWithSHA1AndTDES){                  // TDES사용
            KSTdes    tdes    = new KSTdes();
            paddedMessage = tdes.decryptCBC(cipherText,iv,PBKDF2(password, salt, iterationCount, 24)); 
            emLen = paddedMessage.length;
        }
        
        
        // The unpadding rules match Pbes1Decrypt: a leading 0x30 is required, and every pad byte
        // must equal the count.
        int padLen = paddedMessage[emLen-1] & 0xff; 
        
        if((paddedMessage[0] & 0xff) != 0x30)  return null;
        
        for(int i=0; i<padLen; i++){
            if(paddedMessage[emLen-1-i] != (byte)padLen){
                return null;
            }
        }

        byte[] message = new byte[emLen - padLen];

        System.arraycopy(paddedMessage, 0, message, 0, message.length);

        KSUtil.removeBytes(paddedMessage);
        
        return message;
    }
    

    
    /** PKCS#5 standard에 따라 패스워드기반 키 유도함수를 구현한다.
     * 
     *
     * @param  password         패스워드
     * @param  salt             솔트
     * @param  iterationCount   반복횟수
     * @param  dkLen            유도키 길이
     * @return 유도키
     */
    public byte[] PBKDF1(byte[] password, byte[] salt, int iterationCount, int dkLen) throws KSException{
        // Only the SEED, SEED1 and ARIA ids are accepted, with at most USIZE key bytes, because
        // the key is cut from a single 20-byte SHA-1 value.
        if( dkLen > USIZE   && mAlgorithmId == PKCS5OID_PBEWithSHA1AndSEED
        || (dkLen > USIZE   && mAlgorithmId == PKCS5OID_PBEWithSHA1AndSEED1
        || (dkLen > USIZE   && mAlgorithmId == PKCS5OID_PBEWithSHA1AndARIA))) throw new KSException("derived key too long");
        else if( (mAlgorithmId != PKCS5OID_PBEWithSHA1AndSEED)
              && (mAlgorithmId != PKCS5OID_PBEWithSHA1AndSEED1)
              && (mAlgorithmId != PKCS5OID_PBEWithSHA1AndARIA) ) throw new KSException("not supported algorithm");
        
        byte[] src  = new byte[password.length + salt.length];
        
        System.arraycopy(password, 0, src, 0, password.length);
        System.arraycopy(salt, 0, src, password.length, salt.length);
        
        KSSha1     sha1  = new KSSha1();
        // The hash is SHA-1 of the password followed by the salt, rehashed iterationCount - 1 more
        // times; an iterationCount of 0 or 1 keeps the first hash.
        byte[]  hash  = sha1.digest(src);
        
        for(int i=1; i<iterationCount; i++){
            hash = sha1.digest(hash);
        }
        
        byte[]  dk    = new byte[dkLen];
        
        // The key is the leading dkLen bytes of the final hash. For the usual dkLen of 16, this
        // leaves bytes 16 to 19 for the IV step below.
        System.arraycopy(hash, 0, dk, 0, dkLen);
        
        // The IV is stored in mIv rather than returned, so callers read mIv after this call. SEED
        // uses a fixed 16-byte ASCII constant. SEED1 and ARIA hash bytes 16 to 19 of the final
        // hash and keep the first 16 bytes of that digest.
        if(mAlgorithmId == PKCS5OID_PBEWithSHA1AndSEED){
            mIv                  = new byte[16];
            System.arraycopy(("0123456789012345").getBytes(), 0, mIv, 0,16);
        }else if((mAlgorithmId == PKCS5OID_PBEWithSHA1AndSEED1) 
              || (mAlgorithmId == PKCS5OID_PBEWithSHA1AndARIA)){
            byte[] tmp = new byte[4];
            System.arraycopy(hash, 16, tmp, 0, 4);
            
            byte[] temp = sha1.digest(tmp);
            
            mIv = new byte[16];
            System.arraycopy(temp, 0, mIv, 0, 16);          
         }else{
            throw new KSException("Not supported AlgorithmId");
        }
        
        //임시변수를 소거한다.
        for(int i=0;i<src.length;i++)
           src[i] = 0; 
        
        return dk;
    }
    
    /** PBKDF2(Passwordbased Key Derivation Function v.2)이다.
     * 
     * @param  password         패스워드
     * @param  salt             솔트
     * @param  iterationCount   반복횟수
     * @param  dkLen            유도키 길이
     * @return 유도키
     */    
    public byte[] PBKDF2(byte[] password, byte[] salt, int iterationCount, int dkLen) throws KSException{
        // A dkLen of 0 returns an empty array without computing any MAC.
        byte[] dk = new byte[dkLen];
        
        byte[] index   = new byte[4];
        byte[] partKey = new byte[USIZE];

        /**
         * 반복 횟수는 dkLen을 해쉬함수의 출력 길이로 나눈 값의 올림값이다.
         */
        int count    = 1;
        int remained = dkLen;
        int pos      = 0;
        
        // Each pass makes one 20-byte block T. U1 is the MAC, keyed with the password, of the salt
        // followed by the block counter; each later U is the MAC of the previous U; T is the XOR
        // of all iterationCount U values.
        while(remained > 0){
            // The counter starts at 1 and is written big-endian, so block 1 uses 00 00 00 01.
            index[0] = (byte)(count >>> 24);
            index[1] = (byte)(count >>> 16);
            index[2] = (byte)(count >>> 8);
            index[3] = (byte)(count);
              
            count++;

            KSHmacSha    mac = new KSHmacSha(password);
            mac.update(salt);
            mac.update(index);
            
            byte[] md = mac.doFinal();
            System.arraycopy(md, 0, partKey, 0, USIZE);
            
            // md is overwritten in place with each new U, so the next MAC input is the previous
            // output. An iterationCount of 1 or less keeps T equal to U1.
            for(int i=2; i<=iterationCount; i++){
                KSHmacSha    mac1 = new KSHmacSha(password);
                mac1.update(md);
                
                byte[] tmp = mac1.doFinal();
                System.arraycopy(tmp, 0, md, 0, USIZE);
                
                for(int j=0; j<USIZE; j++){
                    partKey[j] = (byte) (partKey[j] ^ md[j]);
                }
            }
            
            // The last block is cut to what is still needed: a dkLen of 24 takes all 20 bytes of
            // T1 and the first 4 of T2.
            if(remained < USIZE){
                System.arraycopy(partKey, 0, dk, pos, remained);
                pos = pos + remained;
                remained = 0;
            }else{
                System.arraycopy(partKey, 0, dk, pos, USIZE);
                pos = pos + USIZE;
                remained = remained - USIZE; 
            }
        }
        
        return dk;
    }

    /**
     * Computes A + B + 1 on big integers, the PKCS#12 update for one I-block chunk. KSBigInt.add
     * forms the sum in mBigIntAddResult, and increments adds one. A result wider than vSize/4
     * words keeps only its first vSize/4 words, 16 for a vSize of 64.
     */
    public byte[] PKCS12_INT_ModAddInc(byte[] inputA, byte[] inputB, int vSize) throws KSException{
        if((inputA == null) || (inputB == null)){
            throw new KSException("input is invalid");
        }
        
        int[] tempA = KSPkcs1.OS2IP(inputA);
        int[] tempB = KSPkcs1.OS2IP(inputB);
        
        KSBigInt operation = new KSBigInt();

        int[] tempC = null;
        int   retlen = operation.add(tempA, tempA.length, tempB, tempB.length);
        
        if(retlen != 0){
            tempC = operation.mBigIntAddResult;
            tempC = operation.increments(tempC);
        }
        
        if(tempC.length > (vSize/4)){
            int[] tempD = tempC;
            tempC = new int[vSize/4];
            System.arraycopy(tempD, 0, tempC, 0, tempC.length);
        }
        
        byte[] output = KSPkcs1.I2OSP(tempC, KSBigInt.getByteLength(tempC, tempC.length));
        return output;
    }
    

    /**
     * PKCS#12 key derivation with SHA-1. p12id fills the 64-byte diversifier: Pbes1Decrypt passes
     * 1 for the key and 2 for the IV. At most 16 bytes are requested, so a single 20-byte hash
     * block is enough.
     */
    byte[] PKCS12_KDF(byte[] pwd, byte p12id, byte[] salt, int itercount, int derivedKeysize) throws KSException{
        if((pwd == null) || (salt == null)){
            throw new KSException("input is invalid");
        }else if(derivedKeysize > 16){
            throw new KSException("derivedKeysize is invalid");
        }
        
        int 
        i, j;
        
        // Key generation에 필요한 패스워드는 null을항상 포함한다.
        byte[]
        newpwd  = new byte[pwd.length * 2 + 2];
        
        // Each password byte is widened to two bytes with a zero high byte, and two zero bytes end
        // the string. So the bytes of ab become 00 61 00 62 00 00, and an n-byte password gives 2n
        // + 2 bytes.
        for(i=0, j=0; i < pwd.length; i++){
            newpwd[j++] = 0;
            newpwd[j++] = pwd[i];
        }
        
        newpwd[j++] = 0;
        newpwd[j++] = 0;
        
        
        
        // step 1, 사용할 다이버시파이어를 생성한다.
        byte diversifier[] = new byte[64];
        Arrays.fill(diversifier, p12id);
        
        
        // step 2, I블록을 생성한다.
        // I블록의 첫번째 64바이트에는 salt스트링을 반복해서 저장하고,
        // 나머지 64바이트에는 패스워드를 반복해서 저장한다.
        // 64바이트를 넘는 부분은 잘라버린다.
        
        byte iBlock[] = new byte[VSIZE * 2];
        
        // A salt is repeated until 64 bytes are filled. An 8-byte salt is copied 8 times; a
        // 12-byte salt fills 60 bytes with five whole copies, and a sixth copy is cut to 4.
        for(i=0; i < VSIZE; i += salt.length)
            System.arraycopy(salt, 0, iBlock, i, VSIZE-i > salt.length ? salt.length : VSIZE-i);
        
        for(i=VSIZE; i < (VSIZE*2); i += newpwd.length)
            System.arraycopy(newpwd, 0, iBlock, i, (VSIZE*2)-i > newpwd.length ? newpwd.length : (VSIZE*2)-i);
        
        
        // For any derivedKeysize from 0 to 16 this is 1.
        int blockCount = (derivedKeysize / (USIZE)) + 1;
        
        byte[] derivedKey = new byte[derivedKeysize];
        byte[] digestA    = new byte[(USIZE)];
        
        KSSha1    shaAlg  = new KSSha1();
        
        // On the single pass, the final copy takes derivedKeysize bytes of A at offset 0, because
        // 20 is larger than any allowed size.
        for(i=0; i < blockCount; i++){
            shaAlg.update(diversifier, 0, diversifier.length);
            shaAlg.update(iBlock, 0, iBlock.length);
            shaAlg.doFinal(digestA, 0);
            
            for(j=1; j < itercount; j++)
                digestA = shaAlg.digest(digestA);

            
            /**
             * 해쉬값A를 반복해서 이어붙여 64바이트 크기의 B블록을 생성한다.
             */
             
            byte[] bBlock = new byte[VSIZE];
            
            // B repeats the 20-byte A as 20, 20, 20 and 4 bytes to fill 64.
            for(j=0; j < VSIZE; j += USIZE)
                System.arraycopy(digestA, 0, bBlock, j, VSIZE-j > USIZE ? USIZE : VSIZE-j);
            
            /**
             * 새로운 I블록을 만듬
             * I블록의 각 64바이트 블록에 B블록과 1을 더한 값으로 교체한다.
             */
            byte[] inputA  = new byte[VSIZE];
            
            for(j=0; j < iBlock.length; j += VSIZE){
                System.arraycopy(iBlock, j, inputA, 0, VSIZE);
                
                byte[] tout  = PKCS12_INT_ModAddInc(inputA, bBlock, VSIZE);
                
                System.arraycopy(tout, 0, iBlock, j, tout.length);
            }
            
            // 해쉬값A를 유도키에 복사한다.
            if(i < (blockCount-1))
                System.arraycopy(digestA, 0, derivedKey, i * digestA.length, digestA.length);
            else
                System.arraycopy(digestA, 0, derivedKey, i * digestA.length, digestA.length > derivedKeysize ? derivedKeysize : derivedKeysize - digestA.length);
            
        }
        
        return derivedKey;
    }
    


    /**
     * @param  algorithmId          알고리즘Id
     */
    public void setAlgorithmId(int algorithmId){
        // Changing the id changes which cipher and derivation the other methods use, but mIv keeps
        // its current value.
        mAlgorithmId = algorithmId;
    }
    
    /**
     * @return  algorithmId 
     */
    public int getAlgorithmId(){
        return mAlgorithmId;
    }
    

}
