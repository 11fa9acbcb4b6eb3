/*
 * Holds a byte secret only in encrypted form, under the random AES key and IV made by the
 * no-argument constructor, and can carry it between Android components as a Parcelable. setData
 * masks each byte with convertBytes, then encrypts with AES/CBC/PKCS5Padding; getData reverses
 * both steps and keeps the result in mPlainText, the array that clear() later randomizes. setData
 * reports failures as ERR_SECUREDATA codes, which getLastError also remembers, while getData
 * throws KSException. writeToParcel and the Parcel constructor must use the same field order: key,
 * IV, ciphertext, plaintext.
 */
package com.dalronia.securedata;

import android.os.Parcel;
import android.os.Parcelable;

import com.selvetra.ks.KSException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecureData implements Parcelable, ProtectedData
{
	public static final String TAG = "SecureData";
	
	// 에러 코드
	public static final int ERR_SECUREDATA_NORMAL 					= 0;
	public static final int ERR_SECUREDATA_NOSUCHALGORITHM 			= -1;
	public static final int ERR_SECUREDATA_NOSUCHPADDING 			= -2;
	public static final int ERR_SECUREDATA_INVALIDKEY 				= -3;
	public static final int ERR_SECUREDATA_INVALIDALGORITHM 		= -4;
	public static final int ERR_SECUREDATA_INVALIDALGORITHMPARAM 	= -5;
	public static final int ERR_SECUREDATA_ILLEGALBLOCKSIZE 		= -6;
	public static final int ERR_SECUREDATA_BADPADDING		 		= -7;
	
	public static final int ERR_SECUREDATA_PLAINTEXTISEMPTY         = -20;

	// 멤버 변수
	private byte[] mIV 			= null;
	private byte[] mKey 		= null;
	private byte[] mCipherText	= null;
	private byte[] mPlainText 	= null;
	
	private int mErrorCode;
	
	private SecureRandom mRandom = null;
	
	public static String getVersion() { return "20160216"; }
	
	public SecureData()
	{
		// A 16-byte key selects AES-128, and the 16-byte IV matches the AES block size.
		mRandom = new SecureRandom();
		
		mIV = new byte[16];
		mRandom.nextBytes(mIV);
		
		mKey = new byte[16];
		mRandom.nextBytes(mKey);
		
		mErrorCode = ERR_SECUREDATA_NORMAL;
	}
	
	// 평문 데이터를 전달받아 SecureData를 생성한다.
	public SecureData(byte[] data)
	{
		this();
		setData(data);
	}
	
	// Parcel로부터 SecureData를 복원한다.
	public SecureData(Parcel in)
	{
		// Each field is read as a length followed by its bytes, and a length of 0 leaves the field
		// null, matching write2parcel, which writes 0 for both null and empty arrays. This path
		// skips this(), so mRandom stays null until a clear method creates it.
		int length = 0;
		
		length = in.readInt();
		if (length > 0)
		{
			mKey = new byte[length];
			in.readByteArray(mKey);
		}
		
		length = in.readInt();
		if (length > 0)
		{
			mIV = new byte[length];
			in.readByteArray(mIV);
		}
		
		length = in.readInt();
		if (length > 0)
		{
			mCipherText = new byte[length];
			in.readByteArray(mCipherText);
		}

		length = in.readInt();
		if (length > 0)
		{
			mPlainText = new byte[length];
			in.readByteArray(mPlainText);
		}
	}
	
	// 평문 데이터를 반출한다.
	@Override
	public byte[] getData() throws KSException
	{
		// ciphertext가 존재할 경우에만 getData()가 유효함.
		if((mCipherText == null) || (mCipherText.length == 0))
			throw new KSException(-3801);
		
		// Output that lacks valid padding raises BadPaddingException, which, like every listed
		// failure, is rethrown as -3802.
		try 
		{
			// 암호 인스턴스 생성.
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			
			// 암호화 키 생성
			SecretKey secureKey = new SecretKeySpec(mKey, "AES");
			
			// 복호화 초기화
			c.init(Cipher.DECRYPT_MODE, secureKey, new IvParameterSpec(mIV));
			
			// 암호화된 데이터 반출.
			mPlainText = convertBytes(c.doFinal(mCipherText));
			
			// 해당 데이터 반환.
			return mPlainText;
		} 
		catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) 
		{
			e.printStackTrace();
			throw new KSException(-3802);
		}
	} 

    // 8 bit XOR 연산 수행	
	private byte[] convertBytes(byte[] data)
	{
		// Works on a copy, so the caller's array is left unchanged. XORing a byte with 0x82 twice
		// restores it (0x41 becomes 0xC3 and then 0x41 again), which is why setData and getData
		// both call this.
		byte[] result = Arrays.copyOf(data, data.length);
		
		for (int i=0; i<result.length; i++)
			result[i] ^= 0x82;
		
		return result;
	}
	
	/**
	 * PKCS5 padding adds 1 to 16 bytes, so 5 plaintext bytes give 16 bytes of ciphertext and 16
	 * give 32. On null or empty input the error code is returned and the previous ciphertext is
	 * kept.
	 */
	public int setData(byte[] plaintext)
	{
		// 암호화할 데이터가 유효하지 않으면.
		if((plaintext == null) || (plaintext.length == 0))
		{
			mErrorCode = ERR_SECUREDATA_PLAINTEXTISEMPTY;
			return mErrorCode;
		}			

		// 기존 ciphertext가 할당되어 있으면 Clear
		if(mCipherText != null)
			clear(mCipherText);
		
		// 암호화 키 생성
		SecretKey secureKey = new SecretKeySpec(mKey, "AES");
		
		// Each failure is stored in mErrorCode as well as returned. Success returns
		// ERR_SECUREDATA_NORMAL without touching mErrorCode, so getLastError keeps the last
		// failure code.
		try 
		{
			// Cipher 인스턴스 생성
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			
			// Cipher 인스턴스 초기화
			c.init(Cipher.ENCRYPT_MODE, secureKey, new IvParameterSpec(mIV));
			
			// 암호화 진행
			mCipherText = c.doFinal(convertBytes(plaintext));
			
			// 정상 처리됨.
			return ERR_SECUREDATA_NORMAL;
		}
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
			mErrorCode = ERR_SECUREDATA_NOSUCHALGORITHM;
			return ERR_SECUREDATA_NOSUCHALGORITHM;
		}
		catch (NoSuchPaddingException e) 
		{
			e.printStackTrace();
			mErrorCode = ERR_SECUREDATA_NOSUCHPADDING;
			return ERR_SECUREDATA_NOSUCHPADDING;
		}
		catch (InvalidKeyException e) 
		{
			e.printStackTrace();
			mErrorCode = ERR_SECUREDATA_INVALIDKEY;
			return ERR_SECUREDATA_INVALIDKEY; 
		}
		catch (InvalidAlgorithmParameterException e) 
		{
			e.printStackTrace();
			mErrorCode = ERR_SECUREDATA_INVALIDALGORITHMPARAM;
			return ERR_SECUREDATA_INVALIDALGORITHMPARAM; 
		} 
		catch (IllegalBlockSizeException e) 
		{
			e.printStackTrace();
			mErrorCode = ERR_SECUREDATA_ILLEGALBLOCKSIZE;
			return ERR_SECUREDATA_ILLEGALBLOCKSIZE; 
		}
		catch (BadPaddingException e) 
		{
			e.printStackTrace();
			mErrorCode = ERR_SECUREDATA_BADPADDING;
			return ERR_SECUREDATA_BADPADDING; 
		}
	}
	
	/**
	 * Checks only that a ciphertext array exists; clearAll randomizes its contents but leaves it
	 * non-null, so this still returns true afterwards.
	 */
	public boolean hasData() { return (mCipherText != null); } 
	
	private void clear(byte[] input)
	{
		if(input != null)
		{
			// Random이 초기화 되지 않았다면 
			if(mRandom == null)
				mRandom = new SecureRandom();
			
			mRandom.nextBytes(input);
		}			
	}
	public void clearPlain() { clear(); }
	
	// method of implements ProtectedData()
	@Override
	public void clear()
	{
		// 평문 데이터를 Clear한다.
		if(mPlainText != null)
		{
			// Random이 초기화 되지 않았다면 
			if(mRandom == null)
				mRandom = new SecureRandom();
			
			mRandom.nextBytes(mPlainText);
		}
	}
	
	/**
	 * Randomizes every buffer in place, key and IV included, so the earlier ciphertext can no
	 * longer be decrypted by this instance.
	 */
	public void clearAll()
	{
		clear(mIV);
		clear(mKey);
		clear(mCipherText);
		clear(mPlainText);
	}
	
	public int getLastError() { return mErrorCode; }
	
	// implementation of Parcelable Interface
	@Override
	public int describeContents() { return 0; }

	/**
	 * The key, the IV and any decrypted plaintext go into the parcel alongside the ciphertext, in
	 * the order the Parcel constructor reads them back.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		write2parcel(dest,mKey);
		write2parcel(dest,mIV);
		write2parcel(dest,mCipherText);
		write2parcel(dest,mPlainText);
	}
	
	private void write2parcel(Parcel dest, byte[] in)
	{
		if(in == null || in.length == 0)
			dest.writeInt(0);
		else
		{
			dest.writeInt(in.length);
			dest.writeByteArray(in);
		}
	}
	
	/**
	 * Rebuilds instances through the Parcel constructor when Android unparcels this type.
	 */
	public static final Creator CREATOR = new Creator() 
	{
		@Override
		public SecureData createFromParcel(Parcel in)
		{
			return new SecureData(in);
		}

		@Override
		public SecureData[] newArray(int size)
		{
			return new SecureData[size];
		}
	};
	
}
