/*
 * Decrypts a ciphertext with SEED in CBC mode. The key is derived by PBKDF2 from the supplied
 * random bytes, and the IV comes from KSUtil.codec applied to the fixed transkeyIV table. getData
 * cuts the result at its first zero byte and keeps it in mPlainText until clear() passes it to
 * KSUtil.removeBytes.
 */
package com.dalronia.securedata;

import com.selvetra.ks.KSException;
import com.selvetra.ks.KSPkcs5;
import com.selvetra.ks.KSSeed;
import com.selvetra.ks.KSUtil;

import java.util.Arrays;

public class TranskeyData implements ProtectedData
{
	private final static byte[] transkeyIV = 
		{ 44, 83, 82, 33, 107, 4, 122, -72, -2, -18, -103, 84, 66, 118, -30, 67 };

	private final byte[] mTranskeyRandom;
	private final byte[] mCipherText;
	
	private byte[] mPlainText;
	
	public TranskeyData(byte[] transkeyRandom, byte[] ciphertext)
	{
		this.mTranskeyRandom = transkeyRandom;
		this.mCipherText = ciphertext;
	}

	private static byte[] getKey(byte[] random)
	{
		byte[] salt = new byte[20]; // seed salt (placeholder)

		int iteration = 1024; // 반복 횟수
		int dkLen = 16; // 추출할 키 길이
		
		try
		{
			// Derives 16 key bytes with 1024 iterations; on failure it returns null, and that null
			// reaches CBCDecrypt as the key.
			return new KSPkcs5().PBKDF2(random, salt, iteration, dkLen);
		} catch (KSException e)
		{
			e.printStackTrace();
			return null;
		}
		
	}
	
	@Override
	public byte[] getData() throws KSException
	{
    	if((mTranskeyRandom == null) || (mCipherText == null))
    		throw new KSException(-3801);
		
    	byte[] iv = KSUtil.codec(transkeyIV);
    	byte[] seedKey = getKey(mTranskeyRandom);
    	
		try
		{
			byte[] buf = new KSSeed().CBCDecrypt(mCipherText, iv, seedKey);
			mPlainText = Arrays.copyOf(buf, getLength(buf));
			KSUtil.removeBytes(buf);
		}
		catch (KSException e)
		{
			throw new KSException(-3802);
		}
		finally
		{
			KSUtil.removeBytes(iv);
			KSUtil.removeBytes(seedKey);
		}
     
        return mPlainText;
	}
	
	// 첫 0 바이트 이전까지의 길이를 구한다.
	private int getLength(byte[] bytes)
	{
		int len = 0;
		
		// For {0x31, 0x32, 0x00, 0x00} the loop stops at index 2; if there is no zero byte, the
		// full length is returned.
		for(len=0; len<bytes.length; len++)
		{
			if(bytes[len] == 0)
				break;
		}
		
		return len;
	}

	@Override
	public void clear()
	{
		if(mPlainText != null)
			KSUtil.removeBytes(mPlainText);
	}
	
}
