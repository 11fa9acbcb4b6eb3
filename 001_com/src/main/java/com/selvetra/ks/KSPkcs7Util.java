/*
 * Builds an envelope that carries an identifier and a random value to a server. The two are
 * DER-encoded, padded, and SEED-CBC-encrypted under a fresh 16-byte session key. That key is then
 * RSA-encrypted with PKCS#1 v1.5 under the public key from the server's certificate, and the
 * output is the RSA ciphertext followed directly by the SEED ciphertext.
 */
package com.selvetra.ks;

class KSPkcs7Util extends KSPkcs7{

    public KSPkcs7Util(){
    }
    

    
    public byte[] encodeHashContent(byte[] idn, byte[] random){
        int pos = 0;
        
        // The content length counts two header bytes each for the PrintableString (tag 0x13) and
        // the BIT STRING (tag 0x03), plus the BIT STRING's zero unused-bits byte. A 13-byte idn
        // and a 20-byte random give 38, so 40 bytes in total. Every length is one short-form byte,
        // so the encoding is valid DER only while hcLength is at most 127.
        int hcLength    = idn.length + random.length + 5;
        byte[] hashContent = new byte[hcLength + 2];
        
        hashContent[pos++] = (byte) 0x30;
        hashContent[pos++] = (byte) hcLength;
        
        hashContent[pos++] = (byte) 0x13;
        hashContent[pos++] = (byte) idn.length;
        System.arraycopy(idn, 0, hashContent, pos, idn.length);
        pos = pos + idn.length;
        
        hashContent[pos++] = (byte) 0x03;
        hashContent[pos++] = (byte) (random.length + 1);
        hashContent[pos++] = (byte) 0x00;
        System.arraycopy(random, 0, hashContent, pos, random.length);
        pos = pos + random.length;
        
        return hashContent;
    }
    
    
    public byte[] encodeEncryptedContent(byte[] content, byte[] iv, byte[] skey) throws KSException{
        // Pads with 1 to 16 bytes, each holding the count, so the 40-byte content above becomes 48
        // bytes before SEED CBC encryption.
        int padLen   = 16 - (content.length % 16);
        byte[] src    = new byte[content.length + padLen];
        
        System.arraycopy(content, 0, src, 0, content.length);
        
        for(int i=content.length; i<src.length; i++){
            src[i] = (byte)padLen;
        }
        
        KSSeed seed = new KSSeed();
        return seed.CBCEncrypt(src, iv, skey);
    }
    
    
    public byte[] envlopeIdAndRandom(String idn, byte[] random, byte[] serverCert) throws KSException{
        if(idn == null){
            throw new KSException("idn is null");
        }
        
        if(random == null){
            throw new KSException("random is null");
        }
        
        if(serverCert == null){
            throw new KSException("serverCert is null");
        }
        
        // idn.getBytes encodes with the platform default charset.
        byte[] hashContent = encodeHashContent(idn.getBytes(), random);
        
        KSRand r = new KSRand();
        byte[] skey = r.getRandByte(16);
        // The IV is a new zero-filled array and is not included in the output, so the receiver
        // must decrypt with an all-zero IV too.
        byte[] iv = new byte[16];
        byte[] encryptedContent = encodeEncryptedContent(hashContent, iv, skey);
        
        KSX509Util x509 = new KSX509Util(serverCert);
        KSPkcs1PublicKey  pubKey = x509.getPkcs1PublicKey();
        
        KSPkcs1 p1 = new KSPkcs1();
        byte[] encrypted = p1.RsaesPkcs1V15Encrypt(pubKey, skey);
        
        // A receiver can split the output at the RSA ciphertext length, which for PKCS#1 v1.5
        // equals the modulus length in bytes.
        int pos = 0;
        byte[] total = new byte[encrypted.length + encryptedContent.length];
        System.arraycopy(encrypted, 0, total, pos, encrypted.length);
        pos = pos + encrypted.length;
        System.arraycopy(encryptedContent, 0, total, pos, encryptedContent.length);
        
        return total;
    }
    
    public byte[] envlopeIdAndRandom(String idn, byte[] serverCert, byte[] userKey, String pwd) throws KSException{
        KSPkcs8Util kspUtil = new KSPkcs8Util();
        // The random value here comes from KSPkcs8Util.getRandom, using the user's key and
        // password, instead of being passed in.
        byte[] random = kspUtil.getRandom(userKey, pwd);
        return envlopeIdAndRandom(idn, random, serverCert);
    }
}
