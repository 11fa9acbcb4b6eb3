/*
 * Recovers plaintext from a hex-encoded ciphertext, using a key and IV derived only from the
 * NFilter public key string and the fixed coworkerCode bytes. getData checks both inputs, then
 * runs makeNFilterPublicCode, makeNFilterSecureCode, makeAES256BitKey and makeIvData in turn, and
 * passes the results to the native AESdecrypt. The helpers share the mdValue and res fields: each
 * overwrites mdValue, then copies or transforms it before the next helper runs. The decrypted
 * bytes stay in bDecData until clear() overwrites them with random bytes.
 */
package com.dalronia.securedata;

import android.util.Base64;

import com.selvetra.ks.KSException;
import com.selvetra.ks.KSHex;
import com.selvetra.ks.KSNative;

import java.security.SecureRandom;

public class NSHCData implements ProtectedData
{
	private String NFilterPubKey = null;
	private String encData = null;
	private byte[] coworkerCode = "YOUR_COWORKER_CODE_32_BYTES_HERE".getBytes();
	
	private byte[] bEncData = null;
	private byte[] bDecData = null;
	private byte[] mdValue = null;

	private SecureRandom mRandom = null;
	private int res = 0;

	public NSHCData(String NFilterPubKey, String encryptedData)
	{
		this.NFilterPubKey = NFilterPubKey;
		this.encData = encryptedData;
	}
	
	// 암호문을 복호화하여 평문을 반환한다.
	@Override
	public byte[] getData() throws KSException
	{
		if (this.NFilterPubKey == null || this.NFilterPubKey.length() == 0)
			throw new KSException(-3801);
		
		if (this.encData == null || this.encData.length() == 0)
			throw new KSException(-3801);
		
		bEncData = KSHex.decode(this.encData);

		byte[] pubCode = null;
		byte[] secCode = null;
		byte[] aes256BitKey = null;
		byte[] iv = null;
		// The output buffer is sized to the ciphertext length, and res below says how many of its
		// bytes are plaintext.
		byte[] output = new byte[bEncData.length];		
		byte[] encodeAESkey = null;
		byte[] encodeIV = null;
		
		try
		{
			// 복호화에 필요한 key, iv 생성
		    pubCode = makeNFilterPublicCode(this.NFilterPubKey);
            secCode = makeNFilterSecureCode(this.NFilterPubKey);
            aes256BitKey = makeAES256BitKey(pubCode, secCode, coworkerCode);
            iv = makeIvData(this.NFilterPubKey);
            
            // Key and IV reach the native call as lowercase hex text rather than raw bytes, so the
            // 16-byte key arrives as 32 ASCII bytes.
            encodeAESkey = KSHex.encodeLower(aes256BitKey).getBytes();
			encodeIV = KSHex.encodeLower(iv).getBytes();

			res = KSNative.getInstance().AESdecrypt(output, bEncData, bEncData.length, encodeAESkey, encodeAESkey.length, encodeIV, encodeIV.length, (byte) 1);
			
			// A negative res means the native call failed; otherwise only the first res bytes of
			// output are copied into bDecData.
			if (res < 0)
				throw new KSException(-3801);
			bDecData = new byte[res];
			System.arraycopy(output, 0, bDecData, 0, res);

			return bDecData;
		} catch (KSException e)
		{
			throw new KSException(-3801);
		} finally
		{
			// Runs on success and on failure alike, overwriting the derived IV and key with random
			// bytes.
			clear(iv);
			clear(aes256BitKey);			
		}		
	}
	
	// 클라이언트를 대표하는 NFilter 공개코드 생성.
    private byte[] makeNFilterPublicCode(String NFPubKey)
	{

		byte[] bNFPubKey = null;
		bNFPubKey = NFPubKey.getBytes();

		mdValue = new byte[16];
		res = KSNative.getInstance().MD5(mdValue, bNFPubKey, bNFPubKey.length);

		char[] cOut = KSHex.encodeLower(mdValue).toCharArray();
		byte[] bPubCode = new byte[32];

		// The 16-byte digest becomes 32 hex chars, each XORed with the key character at the same
		// index, so the key needs at least 32 characters; for example, hex '0' (0x30) with key
		// char 'A' (0x41) gives 0x71.
		for (int i = 0; i < cOut.length; i++)
		{
			bPubCode[i] = (byte) (cOut[i] ^ NFPubKey.charAt(i));
		}

		return bPubCode;
	}

    // 클라이언트를 대표하는 NFilter 비밀코드 생성.
	private byte[] makeNFilterSecureCode(String NFPubKey)
	{
		// 1. nFilterPubKey 앞 32바이트는 8바이트씩 AND, 뒤 32바이트는 8바이트씩 OR → NSC1[32]
		// 2. NSC1 앞 16바이트는 8바이트씩 AND, 뒤 16바이트는 8바이트씩 OR → NSC2[16]
		// 3. XOR( NSC2[16]의 상위 8바이트, 하위 8바이트 ) → NSC3[8]
		// 4. MD5( NSC3 )의 소문자 16진 문자열
		
		byte[] bNFPubKey = null;
		bNFPubKey = NFPubKey.getBytes();

		byte[] bNSC1 = new byte[32];

		// Traced for byte 0, the three steps reduce to NSC3[0] = (b0 & b8 & b16 & b24) ^ (b32 |
		// b40 | b48 | b56), so the key must encode to at least 64 bytes.
		for (int i = 0; i < 8; i++)
		{
			bNSC1[i] = (byte) (bNFPubKey[i] & bNFPubKey[i + 8]);
			bNSC1[i + 8] = (byte) (bNFPubKey[i + 16] & bNFPubKey[i + 24]);
			bNSC1[i + 16] = (byte) (bNFPubKey[i + 32] | bNFPubKey[i + 40]);
			bNSC1[i + 24] = (byte) (bNFPubKey[i + 48] | bNFPubKey[i + 56]);
		}

		byte[] bNSC2 = new byte[16];

		for (int i = 0; i < 8; i++)
		{
			bNSC2[i] = (byte) (bNSC1[i] & bNSC1[i + 8]);
			bNSC2[i + 8] = (byte) (bNSC1[i + 16] | bNSC1[i + 24]);
		}

		byte[] bNSC3 = new byte[8];

		for (int i = 0; i < 8; i++)
		{
			bNSC3[i] = (byte) (bNSC2[i] ^ bNSC2[i + 8]);
		}

		mdValue = new byte[16];
		res = KSNative.getInstance().MD5(mdValue, bNSC3, bNSC3.length);
		
		byte[] temp = new byte[KSHex.encodeLower(mdValue).getBytes().length];
		
		System.arraycopy(KSHex.encodeLower(mdValue).getBytes(), 0, temp, 0,
				KSHex.encodeLower(mdValue).getBytes().length);

		return temp;
	}

		
    // 복호화에 필요한 키 생성.
	private byte[] makeAES256BitKey(byte[] pubCode, byte[] secCode,
			byte[] coworkerCode) throws KSException
	{
		if(pubCode == null || pubCode.length == 0)
			throw new KSException(-3801);
		
		if(secCode == null || secCode.length == 0)
			throw new KSException(-3801);
		
		if(coworkerCode == null || coworkerCode.length == 0)
			throw new KSException(-3801);
		
		byte[] bNC = new byte[32];

		for (int i = 0; i < 32; i++)
		{
			bNC[i] = (byte) (pubCode[i] ^ secCode[i]);
		}

		byte[] bKey = new byte[32];

		for (int i = 0; i < 32; i++)
		{
			bKey[i] = (byte) (coworkerCode[i] ^ bNC[i]);
		}

		mdValue = new byte[16];
		res = KSNative.getInstance().MD5(mdValue, bKey, bKey.length);

		byte[] temp = new byte[mdValue.length];

		System.arraycopy(mdValue, 0, temp, 0, mdValue.length);

		return temp;
	}

    // 복호화에 필요한 IV 생성.
	private byte[] makeIvData(String NFPubKey)
	{
		// Unlike the other helpers, this one reads the Base64-decoded key bytes, so the key string
		// must also be valid Base64; the 16-byte MD5 matches the AES block size.
		byte[] decNFilter = Base64.decode(NFPubKey, Base64.DEFAULT);

		mdValue = new byte[16];
		res = KSNative.getInstance().MD5(mdValue, decNFilter,
				decNFilter.length);

		byte[] temp = new byte[mdValue.length];

		System.arraycopy(mdValue, 0, temp, 0, mdValue.length);

		return temp;
	}

	/**
	 * Overwrites in place the same array that getData returned, so a caller still holding it sees
	 * random bytes; does nothing before a successful getData.
	 */
	@Override
	public void clear()
	{
		if (bDecData != null)
		{
			if (mRandom == null)
			{
				mRandom = new SecureRandom();
			}

			mRandom.nextBytes(bDecData);
		}
	}
	
	private void clear(byte[] input)
	{
		if (input != null)
		{
			if (mRandom == null)
			{
				mRandom = new SecureRandom();
			}

			mRandom.nextBytes(input);
		}
	}

}
