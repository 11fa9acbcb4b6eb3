/*
 * Builds and parses the PrivateKeyInfo SEQUENCE. Encoding writes version 0, the RSAEncryption
 * identifier and the key as an OCTET STRING. When a random is given, it also writes the vid
 * attribute bytes followed by that random. Decoding reads the version, copies the whole algorithm
 * identifier TLV, extracts the key and takes the last 20 bytes as the random. clear() passes the
 * key and the random to KSUtil.removeBytes once a caller is done with them.
 */
package com.selvetra.ks;

import java.util.Arrays;

class KSPrivateKeyInfo
{
    /** ASN.1 문법
    PrivateKeyInfo ::= SEQUENCE {
    version                   Version,
    privateKeyAlgorithm       AlgorithmIdentifier,
    privateKey                PrivateKey,
    attributes           [0]  IMPLICIT Attributes OPTIONAL }
    */

    private int mVersion;

    private byte []mPrivateKeyAlgorithmId;

    private byte []mDerPrivateKey;

	private byte []mRandom;

	public KSPrivateKeyInfo() {}

	public void clear()
    {
    	KSUtil.removeBytes(mDerPrivateKey);
    	KSUtil.removeBytes(mRandom);
    }
    
    public KSPrivateKeyInfo(byte []info) throws KSException
    {
    	DecodePrivateKeyInfo(info);
    }

    public KSPrivateKeyInfo(byte []derKey, byte []vrandom) throws KSException
    {
    	EncodePrivateKeyInfo(derKey, vrandom);
    }


    public byte[] EncodePrivateKeyInfo(byte []derKey, byte []vrandom)
    {
        byte []attr = null;
        int attrLen = 0;
        int pos = 0;
        byte []version = KSDer.INTEGER(0);
        byte []privateKeyAlgorithm = KSOid.RSAEncryption;
        byte []pKey = KSDer.OCTETSTRING(derKey);

        if(vrandom!=null)
        {
        	attr = KSOid.vidAttribute;
        	attrLen = attr.length + vrandom.length;
        }

        byte []tmp = new byte[version.length + privateKeyAlgorithm.length + pKey.length + attrLen];

        System.arraycopy(version, 0, tmp, pos, version.length); pos+=version.length;
        System.arraycopy(privateKeyAlgorithm, 0, tmp, pos, privateKeyAlgorithm.length); pos+=privateKeyAlgorithm.length;
        System.arraycopy(pKey, 0, tmp, pos, pKey.length); pos+=pKey.length;

        // The OCTET STRING holding the key goes to removeBytes once it is in tmp; tmp itself is
        // handed over in the finally block after the SEQUENCE is built.
        KSUtil.removeBytes(pKey);

        if(attrLen!=0)
        {
	        System.arraycopy(attr, 0, tmp, pos, attr.length); pos+=attr.length;
        	System.arraycopy(vrandom, 0, tmp, pos, vrandom.length); pos+=vrandom.length;
        }

        try
        {
        	return KSDer.SEQUENCE(tmp);
        }
        finally
        {
        	KSUtil.removeBytes(tmp);
        }
    }

    public void DecodePrivateKeyInfo(byte []info) throws KSException
    {
	    int pos = 0;
	    KSDerType dt=null;

	    dt = KSDer.dSEQUENCE(info, pos); pos+=dt.ret;
	    dt = KSDer.dINTEGER(info, pos); mVersion = dt.num; pos+=dt.ret;

	    /*
	    AlgorithmIdentifier ::= SEQUENCE{
	    algorithm                OBJECT IDENTIFIER,
	    parameters               ANY DEFINED BY algorithm OPTIONAL  }
	    */
	    dt = KSDer.dSEQUENCE(info, pos);
	    // dt.ret plus dt.len is the whole TLV, so the identifier is stored with its tag and
	    // length; for example, a 2-byte header and 13 bytes of content give 15 bytes.
	    int len = dt.ret+dt.len;

	    mPrivateKeyAlgorithmId = new byte[len];
	    System.arraycopy(info, pos, mPrivateKeyAlgorithmId, 0, len);
	    pos+=len;

	    dt = KSDer.dOCTETSTRING(info, pos); mDerPrivateKey = dt.dest; pos+=dt.ret;

	    // random
		mRandom = new byte[20];
		// This relies on the random being the final 20 bytes, as EncodePrivateKeyInfo appends
		// vrandom last; for a 300-byte info it copies bytes 280 to 299.
		System.arraycopy(info, info.length - 20, mRandom, 0, 20);
	}

    public int getVersion(){return mVersion;}

    public byte[] getPrivateKeyAlgorithmId(){return mPrivateKeyAlgorithmId;}

    /**
     * Returns the internal array itself, which clear() later passes to removeBytes; getRandom, by
     * contrast, returns a copy that survives clear().
     */
    public byte[] getDerPrivateKey(){return mDerPrivateKey;}

	public byte[] getRandom()
	{
		return Arrays.copyOf(mRandom, mRandom.length);
	}

}
