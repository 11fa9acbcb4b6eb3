package com.selvetra.ks;

import java.io.Serializable;

class KSPkcs1 implements Serializable
{
    /**
     * 메소드 설명<br> 
     * RSA 암호 알고리즘에서 key의 config에 따른 길이의 정의(최대길이)
     */
    public static final int RSA_INT_SIZE = 65;
    
    /**
     * 메소드 설명<br> 
     * Octet string encoding에 필요한 길이
     */
    int hLen = 20;
    
    /**
     * 메소드 설명<br> 
     * OAEP encoding에 사용되는 label 해시값
     */
    byte[] lHash = new byte[] {
            (byte)0xda, 0x39, (byte)0xa3, (byte)0xee, 0x5e, 0x6b, 0x4b,
            0x0d, 0x32, 0x55, (byte)0xbf, (byte)0xef, (byte)0x95, 0x60, 0x18,
            (byte)0x90, (byte)0xaf, (byte)0xd8, 0x07, 0x09 };
    
    public static final int DIGEST_SHA1 = 0x01;
    
    public static final int DIGEST_SHA2 = 0x02;
    
    int algorithmFlag = DIGEST_SHA2;
    
    public KSPkcs1()
    {
    }
    
    public KSPkcs1(int algorithmFlag)
    {
        this.algorithmFlag = algorithmFlag;
    }
    
    /**
     * 메소드 설명<br> 
     * 공개키(pubKey)로 암호화하고 byte[] 형으로 반환한다.<br>
     * @param pubKey : 공개키(modulus 및 public exponent)
     * @param M : 평문
     * @return byte[] : 암호화된 평문 데이타
     * @throws KSException 
     */
    public byte[] RsaesPkcs1V15Encrypt(KSPkcs1PublicKey pubKey, byte[] M) throws KSException
    {
        int k = KSBigInt.getByteLength(pubKey.n, pubKey.nWordSize);

        byte[] EM = EmePkcs1V15Encode(M, k - 1);
        
        int[] m = OS2IP(EM);
        int[] c = RSAEP(pubKey, m);
        
        byte[] C = I2OSP(c, k);
        
        return C;
    }
    
    public byte[] RsaesPkcs1V15Decrypt(KSPkcs1PrivateKey K, byte[] C) throws KSException
    {
        int k = KSBigInt.getByteLength(K.n, K.nWordSize);

        if ( k != C.length )
        {
            throw new KSException("decryption error");
        }
        int[] c = OS2IP(C);
        
        int[] m = RSADP(K, c);
        byte[] EM = I2OSP(m, k - 1);
        byte[] M = EmePkcs1V15Decode(EM);
        
        return M;
    }
    
    /**
     * 메소드 설명<br> 
     *  original value M을 hashing하고 프라이빗 키를 이용하여 signature를 만든다.<br>
     * @param K : Private key(p, pdp, dQ, pqInv)
     * @param M : original value 
     * @return byte[] : signature
     * @throws KSException 
     */
    public byte[] RsassaPkcs1V15Sign(KSPkcs1PrivateKey K, byte[] M) throws KSException
    {
        int k = KSBigInt.getByteLength(K.n, K.nWordSize);

        byte[] EM = EmsaPkcs1V15Encode(M, k - 1);
        
        int[] m = OS2IP(EM);
        int[] s = RSASP1(K, m);
        
        byte[] S = I2OSP(s, k);
        
        return S;
    }
    
    public byte[] pkcs1Sign(byte[] key, byte[] msg)
    {
        KSPkcs1PrivateKey priKey = null;
        
        try
        {
            priKey = new KSPkcs1PrivateKey(key);
            
        }
        catch(KSException e)
        {
            e.printStackTrace();
            return null;
        }
        
        byte[] result = null;
        try
        {
            result = RsassaPkcs1V15Sign(priKey, msg);
        }
        catch(KSException e)
        {
            e.printStackTrace();
            return null;
        }

        return result;
    }
    
    /**
     * 메소드 설명<br> 
     * signature의 유효성을 검증한다.
     * @param pubKey 
     * @param M 
     * @param S 
     * @return int 
     * @throws KSException 
     */
    public int RsassaPkcs1V15Verify(KSPkcs1PublicKey pubKey, byte[] M, byte[] S) throws KSException
    {
        int k = KSBigInt.getByteLength(pubKey.n, pubKey.nWordSize);
        
        if ( S.length != k )
        {
            //invalid signature
            throw new KSException("ivalid siganture");
        }
        
        int[] s = OS2IP(S);
        int[] m = RSAVP1(pubKey, s);
        byte[] EM = I2OSP(m, k - 1);
        byte[] EM1 = EmsaPkcs1V15Encode(M, k - 1);
        
        return KSDer.byteCompare(EM, EM1);
    }
    
    /**
     * 메소드 설명<br> 
     * EME-PKCS1-v1_5 encoding method로 M을 padding하여 EM을 만든다.
     * @param M : original value
     * @param emLen(= RSA modulus bits - 1) : RSA modulus 및 M을 기반으로 EM의 길이를 결정 
     * @return byte[] : padding을 거친 encoded message
     * @throws KSException 
     */
    public byte[] EmePkcs1V15Encode(byte[] M, int emLen) throws KSException
    {
        if ( M.length > emLen - 10 )
        {
            throw new KSException("message too long : mLen = " + M.length + ", emLen = " + emLen);
        }
        
        int mLen = M.length;
        int PSLen = emLen - mLen - 2;
        
        // PS 만들기 
        KSRand rand = new KSRand((short)1);
        byte[] PS = rand.getRandByte(PSLen);
        
        // PS 에 0x00값이 있으면 0x00값이 아닐 때까지 다시 생성한다.
        int j;
        for ( j = 0; j < PSLen; j++ ) 
        {
            if ( PS[j] == 0 )
            {
                byte[] temp;
                do
                {
                    temp = rand.getRandByte(1);
                    PS[j] = temp[0];
                }
                while ( PS[j] == 0 );
            }
        }
        
        int pos = 0;
        byte[] EM = new byte[emLen];
        EM[pos++] = 0x02;
        System.arraycopy(PS, 0, EM, pos, PSLen);
        pos += PSLen;
        EM[pos++] = 0x00;
        System.arraycopy(M, 0, EM, pos, mLen);
        
        return EM;
    }
    
    /**
     * 메소드 설명<br> 
     * EME-PKCS1-v.1_5 encoding method를 이용하여 encoded message를 원래 message로 돌린다. 
     * @param EM
     * @return byte[] 
     * @throws KSException 
     */
    public byte[] EmePkcs1V15Decode(byte[] EM) throws KSException
    {
        byte[] M;
        
        if ( EM.length < 10 )
        {
            throw new KSException("decryption error");
        }
        
        int i;
        int pos = 0;
        
        if ( EM[pos++] != 0x02 )
        {
            throw new KSException("decryption error");
        }        
        
        for ( i = 0; i < EM.length - 1; i++ )
        {
            if ( EM[pos++] == 0x00 )
                break;
        }
        
        if ( i == EM.length - 1 )
        {
            throw new KSException("decryption error");
        }
        
        if ( pos < 8 )
        {
            throw new KSException("decryption error");
        }
        
        M = new byte[EM.length - pos];
        System.arraycopy(EM, pos, M, 0, EM.length - pos);
        
        return M;
    }
    
    /**
     * 메소드 설명<br> 
     * M을 hashing 및 encoding하여 EM을 만든다.
     * @param M : original value
     * @param emLen(= RSA modulus bits - 1) : RSA modulus 및 M을 기반으로 EM의 길이를 결정 
     * @return byte[] : hashed and encoded message
     * @throws KSException 
     */
    public byte[] EmsaPkcs1V15Encode(byte[] M, int emLen) throws KSException
    {
        
        byte[] T = null;
        byte[] H = null;
        int pos = 0;
        KSSha1 digest1 = null;
        KSSha2 digest2 = null;
        
        if ( algorithmFlag == DIGEST_SHA1 || KSPkcs7.algorithmFlag == DIGEST_SHA1 )
        {
            H = new byte[20];
            digest1 = new KSSha1();
            digest1.update(M, 0, M.length);
            digest1.doFinal(H, 0);
        }
        else
        {
            H = new byte[32];
            digest2 = new KSSha2();
            digest2.update(M, 0, M.length);
            digest2.doFinal(H, 0);
        }
        
        pos += 2;
        
        if ( algorithmFlag == DIGEST_SHA1 || KSPkcs7.algorithmFlag == DIGEST_SHA1 )
        {
            T = new byte[KSOid.digestAlgorithmSha1.length + H.length + 4];
            System.arraycopy(KSOid.digestAlgorithmSha1, 0, T, pos, KSOid.digestAlgorithmSha1.length);
            pos += KSOid.digestAlgorithmSha1.length;
            T[pos++] = 0x04;
            T[pos++] = (byte)H.length;
            System.arraycopy(H, 0, T, pos, H.length);
        }
        else
        {
            T = new byte[KSOid.digestAlgorithmSha2.length + H.length + 4];
            System.arraycopy(KSOid.digestAlgorithmSha2, 0, T, pos, KSOid.digestAlgorithmSha2.length);
            pos += KSOid.digestAlgorithmSha2.length;
            T[pos++] = 0x04;
            T[pos++] = (byte)H.length;
            System.arraycopy(H, 0, T, pos, H.length);
        }
        
        T[0] = 0x30;
        T[1] = (byte)( T.length - 2 );
        
        if ( emLen < T.length + 10 )
        {
            throw new KSException("intended encoded message length too short : " + emLen);
        }
        
        byte[] PS = new byte[emLen - T.length - 2];
        int i;
        for ( i = 0; i < PS.length; i++ )
        {
            PS[i] = (byte)0xff;
        }
        
        byte[] EM = new byte[emLen];
        
        pos = 0;
        EM[pos++] = 0x01;
        System.arraycopy(PS, 0, EM, pos, PS.length);
        pos += PS.length;
        EM[pos++] = 0x00;
        System.arraycopy(T, 0, EM, pos, T.length);
        
        return EM;
    }
    
    /**
     * 메소드 설명<br> 
     * RSA 공개키(modulus n, public exponent e)를 이용하여 암호화하는 primitive이다. 
     * @param pubKey  
     * @param m : message representative : 0≤m≤n-1
     * @return int[] : ciphertext represent of the message : c = m^e mod n
     * @throws KSException 
     */
    public int[] RSAEP(KSPkcs1PublicKey pubKey, int[] m) throws KSException
    {
        int outputSize = 0;
        KSBigInt bigInt = new KSBigInt();
        if ( m.length > pubKey.nWordSize )
        {
            throw new KSException("message representative out of range : m.length = " + m.length + ", pubKey.nWordSize = " + pubKey.nWordSize);
        }
        
        int[] c = bigInt.modExpWindowMont(m, m.length, pubKey.e, pubKey.e.length, pubKey.n, pubKey.n.length);
        
        return c;
    }
    
    /**
     * 메소드 설명<br> 
     * RSA 개인키(modulus n, private exponent d)를 이용하여 복호화하는 primitive이다.
     * @param K 
     * @param c : ciphertext represent of the message : 0≤c≤n-1
     * @return int[] : message representative : m = c^d mod n 
     * @throws KSException 
     */
    public int[] RSADP(KSPkcs1PrivateKey K, int[] c) throws KSException
    {
        KSBigInt bigInt = new KSBigInt();
        int[] m;
        
        if ( c.length > K.nWordSize )
        {
            throw new KSException("ciphertext representative out of range : c.length = " + c.length);
        }

        if ( K.dPWordSize == 0 || K.dQWordSize == 0 || K.qInvWordSize == 0 )
        {
            m = bigInt.modExp(c, K.d, K.n);
        }
        else
        {
            int len;
            
            int[] tmpC = new int[c.length];
            System.arraycopy(c, 0, tmpC, 0, c.length);
            int[] temp = bigInt.modReduction(tmpC, tmpC.length, K.p, K.pWordSize);
            
            int[] m_1 = bigInt.modExpWindowMont(temp, temp.length, K.dP, K.dPWordSize, K.p, K.pWordSize);
            
            System.arraycopy(c, 0, tmpC, 0, c.length);
            temp = bigInt.modReduction(tmpC, tmpC.length, K.q, K.qWordSize);
            
            int[] m_2 = bigInt.modExpWindowMont(temp, temp.length, K.dQ, K.dQWordSize, K.q, K.qWordSize);

            // step 3. h = ( m_1 - m_2 ) * qInv mod p
            if ( bigInt.compare(m_1, m_1.length, m_2, m_2.length) < 0 )
            {
                len = bigInt.add(m_1, m_1.length, K.p, K.pWordSize);

                while ( bigInt.compare(bigInt.mBigIntAddResult, len, m_2, m_2.length) < 0 )
                {
                    len = bigInt.add(bigInt.mBigIntAddResult, len, K.p, K.pWordSize);
                }
                len = bigInt.sub(bigInt.mBigIntAddResult, len, m_2, m_2.length);
            }
            else
            {
                len = bigInt.sub(m_1, m_1.length, m_2, m_2.length);
            }
            
            int[] resInt32Mult = bigInt.mult(bigInt.mBigIntSubResult, len, K.qInv, K.qInvWordSize);
            int[] h = bigInt.modReduction(resInt32Mult, resInt32Mult.length, K.p, K.pWordSize);
            
            // m = m_2 + q * h
            resInt32Mult = bigInt.mult(h, h.length, K.q, K.qWordSize);
            
            len = bigInt.add(m_2, m_2.length, resInt32Mult, resInt32Mult.length);
            
            m = new int[len];
            System.arraycopy(bigInt.mBigIntAddResult, 0, m, 0, len);
        }
        
        return m;
    }
    
    /**
     * 메소드 설명<br> 
     * (p, q, dP, dQ, qInv)로 이루어진 arithmetic modulus를 이용하여 message를 signing하는  primitive 알고리즘이다.
     * @param K 
     * @param m : message representative : 0 ≤ m ≤ n-1
     * @return int[] : signature representative : s = m^d mod n
     * @throws KSException 
     */
    public int[] RSASP1(KSPkcs1PrivateKey K, int[] m) throws KSException
    {
        if ( m.length > K.nWordSize )
        {
            throw new KSException("message representative out of range : m.length = " + m.length);
        }
        
        int[] s = RSADP(K, m);
        
        return s;
    }
    
    /**
     * 메소드 설명<br> 
     * signature representative s에서 message representative m을 찾아낸다.<br>
     * 
     * @param pubKey : 검증 시 사용될 public key 
     * @param s : signature s와 public key(n, e)가 주어졌을 때, 이 signature의 유효성을 검증한다.
     * @return int[] : message representative m = s^e mod n
     * @throws KSException 
     */
    public int[] RSAVP1(KSPkcs1PublicKey pubKey, int[] s) throws KSException
    {
        int outputSize = 0;
        if ( s.length > pubKey.nWordSize )
        {
            throw new KSException("siganture representative out of range");
        }
        
        int[] m = RSAEP(pubKey, s);
        
        return m;
    }
    
    /**
     * 메소드 설명<br> 
     * byte[]를 bit string을 가진 갯수만큼의 32 bit로 바꾸어준다.<br>
     * @param os : 변환시킬 octet string
     * @return int[] : 32 bit 단위의 integer type으로 반환 
     */
    public static int[] OS2IP(byte[] os)
    {
        int iLen = (os.length + 3) / 4;
        int out[] = new int[iLen];

        if ( ( os.length + 3 ) % 4 == 0 )
        {
            for ( int i = 0; i < os.length; i++ )
            {
                out[i >>> 2] ^= ( os[os.length - i - 1] & 0xff ) << ( ( i & 0x03 ) << 3 );
            }
            return out;
        }
        else
        {
            for ( int i = 0; i < os.length; i++ )
            {
                out[i >>> 2] ^= ( os[os.length - i - 1] & 0xff ) << ( ( i & 0x03 ) << 3 );
            }
            return out;
        }
    }
    
    /**
     * 메소드 설명<br> 
     * byte[] os를 inoff-byte(inoff<4) 만큼 shifting하면서 int형으로 바꾸어준다.<br>
     * <<IMPORTANT NOTICE : NEVER USE THIS METHOD FOR OTHER CONCERN ......>><br>
     * @param os : octet string
     * @param inOff : shift bytes
     * @return int[] : integer primitive(converted included shift"inOff" bytes)
     */
    public static int[] OS2IP(byte[] os, int inOff)
    {
        // 32 bit = 8 * 4
        // 다른 용도로 잘못 사용 할 수 있으므로 주의 요망

        int iLen = ( os.length - inOff + 3 ) / 4;
        int out[] = new int[iLen];

        for ( int i = 0; i < os.length - inOff; i++ )
        {
            out[i >>> 2] ^= ( os[os.length - i - 1] & 0xff ) << ( ( i & 0x03 ) << 3 );
        }
        return out;
    }
    
    /**
     * 메소드 설명<br> 
     * 32 bit integers "in"을 resultLength 만큼의 8 bit integers 변환시키는 변환 메서드<br>
     * message representative(m, c, s)를 octet string으로 바꾸어주는 변환메서드의 경우 사용 가능
     * @param in : primitive(m, c, s)
     * @param resultLength : size of resulting octet string
     * @return byte[] : message representative(m, c, s)를 octet string으로 반환
     */
    public static byte[] I2OSP(int[] in, int resultLength)
    {
        byte out[] = new byte[resultLength];

        for ( int ii = 0; ii < resultLength; ii++ )
        {
            out[resultLength - ii - 1] = (byte)( in[ii >>> 2] >>> ( ( ii & 3 ) << 3 ) & 0xff );
        }
        return out;
    }
    
    /**
     * 메소드 설명<br> 
     * 평문 M을 받아 RSA-OAEP 방식으로 encrypting한다.
     * @param pubKey 
     * @param M : plain text
     * @return byte[] : ciphertext, an octet string of length k, where k is the octet length of the RSA modulus n
     * @throws KSException 
     */
    public byte[] RsaesOaepEncrypt(KSPkcs1PublicKey pubKey, byte[] M) throws KSException
    {
        int k = KSBigInt.getByteLength(pubKey.n, pubKey.nWordSize);
        int mLen = M.length;
        if ( mLen > k - 2 * hLen - 2 )
        {
            throw new KSException("message too long : " + mLen);
        }
        
        byte[] EM = EmeOaepEncode(M, k - 1);
        
        int[] m = OS2IP(EM);
        int[] c = RSAEP(pubKey, m);
        
        byte[] C = I2OSP(c, k);
        
        return C;
    }
    
    /**
     * 메소드 설명<br> 
     * C를 RSA-OAEP 방식으로 decrypting한다.
     * 
     * @param K 
     * @param C : ciphertext
     * @return byte[] 
     * @throws KSException 
     */
    public byte[] RsaesOaepDecrypt(KSPkcs1PrivateKey K, byte[] C) throws KSException
    {
        int k = KSBigInt.getByteLength(K.n, K.nWordSize);

        if ( k != C.length )
        {
            throw new KSException("decryption error");
        }
        
        int[] c = OS2IP(C);
        int[] m = RSADP(K, c);
        byte[] EM = I2OSP(m, k - 1);
        
        byte[] M = EmeOaepDecode(EM);
        
        return M;
    }
    
    /**
     * 메소드 설명<br> 
     * M을 여러과정을 거쳐 EM으로 만든다.
     * @param M 
     * @param emLen 
     * @return byte[] 
     * @throws KSException 
     */
    public byte[] EmeOaepEncode(byte[] M, int emLen) throws KSException
    {
        // step 2. PS 생성
        int mLen = M.length;
        byte[] PS = new byte[emLen - mLen - 2 * hLen - 1];

        // step 3. DB 만들기
        byte[] DB = new byte[emLen - hLen];

        int pos = 0;
        System.arraycopy(lHash, 0, DB, pos, lHash.length);
        pos += lHash.length;
        System.arraycopy(PS, 0, DB, pos, PS.length);
        pos += PS.length;
        DB[pos++] = 0x01;
        System.arraycopy(M, 0, DB, pos, M.length);
        
        // step 4. HLen 바이트만큼의 random seed 생성
        KSRand rand = new KSRand((short)2);
        byte[] seed = rand.getRandByte(hLen);
        
        // step 5. dbMask 생성
        byte[] dbMask = MGF(seed, emLen - hLen);
        
        // step 6. maskedDB 생성
        byte[] maskedDB = xor(DB, dbMask);
        
        // step 7. seedMask 생성
        byte[] seedMask = MGF(maskedDB, hLen);
        
        //step 8. maskedSeed 생성
        byte[] maskedSeed = xor(seed, seedMask);
        
        byte[] EM = new byte[emLen];
        pos = 0;
        System.arraycopy(maskedSeed, 0, EM, pos, maskedSeed.length);
        pos += maskedSeed.length;
        System.arraycopy(maskedDB, 0, EM, pos, maskedDB.length);
        
        return EM;
    }
    
    /**
     * 메소드 설명<br> 
     * EM를 Decoding하여 M으로 만든다.
     * @param EM 
     * @return byte[] 
     * @throws KSException 
     */
    public byte[] EmeOaepDecode(byte[] EM) throws KSException
    {
        int k = EM.length;

        byte[] maskedSeed = new byte[20];
        System.arraycopy(EM, 0, maskedSeed, 0, 20);
        
        byte[] maskedDB = new byte[EM.length - 20];
        System.arraycopy(EM, 20, maskedDB, 0, EM.length - 20);
        byte[] seedMask = MGF(maskedDB, hLen);
        
        byte[] seed = xor(maskedSeed, seedMask);
        byte[] dbMask = MGF(seed, maskedDB.length);
        byte[] DB = xor(maskedDB, dbMask);
        
        // lHash 검증 및 PS(0x00...) 와 0x01 구분자 검증
        int bad = 0;
        for ( int j = 0; j < lHash.length; j++ )
        {
            bad |= ( DB[j] ^ lHash[j] ) & 0xff;
        }
        
        int i = DB.length;
        int found = 0;
        for ( int j = 20; j < DB.length; j++ )
        {
            int b = DB[j] & 0xff;
            int isOne = ( ( b ^ 0x01 ) - 1 ) >>> 31;
            int isZero = ( b - 1 ) >>> 31;
            int first = isOne & ( found ^ 1 );
            i = ( i & ~( -first ) ) | ( j & -first );
            bad |= ( found ^ 1 ) & ( isZero ^ 1 ) & ( isOne ^ 1 );
            found |= isOne;
        }
        bad |= found ^ 1;
        
        if ( bad != 0 || i >= DB.length - 2 )
        {
            throw new KSException("decryption error");
        }
        int pos = i + 1;
        
        byte[] M = new byte[DB.length - pos];
        System.arraycopy(DB, pos, M, 0, DB.length - pos);
        
        return M;
    }
    
    /**
     * 메소드 설명<br> 
     * 비트 연산, a XOR b의 결과를 반환한다.
     * 
     * @param a 
     * @param b 
     * @return byte[] : a XOR b의 결과를 반환한다.
     */
    public byte[] xor(byte[] a, byte[] b)
    {
        byte[] c = new byte[a.length];
        for ( int i = 0; i < a.length; i++ )
        {
            c[i] = (byte)( a[i] ^ b[i] );
        }
        return c;
    }
    
    /**
     * 메소드 설명<br> 
     * MGF(mask generation function)을 구한다.
     * @param mgfSeed 
     * @param maskLen 
     * @return byte[] 
     */
    public byte[] MGF(byte[] mgfSeed, int maskLen)
    {
        return MGF1(mgfSeed, maskLen);
    }
    
    public byte[] MGF1(byte[] mgfSeed, int maskLen)
    {
        /*
         * maskLen에 따라 mask의 갯수를 결정하고 mask를 생성한다.
         * counter의 값은 0부터 mask의 갯수만큼 증가한다.
         */ 
        
        byte[] T = null;
        byte[] C = new byte[4];
        
        int counter;
        int max = (maskLen + hLen - 1) / hLen;
        byte[] hash = new byte[20];
        int size;
        T = new byte[maskLen];
        
        for ( counter = 0; counter < max; counter++ )
        {
            C[0] = (byte)((counter >>> 24) & 0xff);
            C[1] = (byte)((counter >>> 16) & 0xff);
            C[2] = (byte)((counter >>> 8) & 0xff);
            C[3] = (byte)(counter & 0xff);
            
            KSSha1 digest = new KSSha1();
            
            // mgfSeed + C(Counter)
            digest.update(mgfSeed, 0, mgfSeed.length);
            digest.update(C, 0, 4);
            digest.doFinal(hash, 0);
            
            if ( counter < max - 1 )
                size = hLen;
            else
                size = maskLen - counter * hLen;
            
            System.arraycopy(hash, 0, T, counter * hLen, size);
        }
        
        return T;
    }
}
