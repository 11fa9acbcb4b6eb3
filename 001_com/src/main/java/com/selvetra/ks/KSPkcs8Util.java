package com.selvetra.ks;

import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;

/**
 * Inherits the mutable KSPkcs8 state, so one instance should not serve concurrent calls.
 */
@Deprecated
public class KSPkcs8Util extends KSPkcs8
{
	public static final String SEP = System.getProperty("file.separator");

	/**
	@brief file과 패스워드로 EncryptedPrivateKeyInfo를 디코드 가능한지 체크
	@param keyPath 디코드할 파일 경로
	@param pwd 디코드를 위한 패스워드
	@deprecated 대신 checkBytePwd를 사용하세요.
	@return true : 디코드 가능, false : 디코드 불가능
	*/
	@Deprecated
	public boolean checkPwd(String keyPath, String pwd)
	{
		// getBytes() uses the platform default charset, so the password bytes depend on it.
		return checkBytePwd(keyPath, pwd.getBytes());
	}


	/**
	@brief file과 패스워드로 EncryptedPrivateKeyInfo를 디코드 가능한지 체크
	@param keyPath 디코드할 키의 경로
	@param pwd 디코드를 위한 패스워드
	@return true : 디코드 가능, false : 디코드 불가능
	*/
	public boolean checkBytePwd(String keyPath, byte []pwd)
	{
		try
		{
			// A missing file, a read error and a wrong password all give false.
			byte[] encryptedPrivateKeyInfo = KSUtil.readFile(keyPath);
			if (encryptedPrivateKeyInfo == null)
			{
				return false;
			}

			return checkBytePwd(encryptedPrivateKeyInfo, pwd);
		}
		catch (IOException ex)
		{
			return false;
		}
	}

	/**
	@brief EncryptedPrivateKeyInfo과 패스워드로 EncryptedPrivateKeyInfo를 디코드 가능한지 체크
	@param encryptedPrivateKeyInfo EncryptedPrivateKeyInfo
	@param pwd 디코드를 위한 패스워드
	@deprecated checkBytePwd를 사용하세요.
	@return true : 디코드 가능, false : 디코드 불가능
	*/
	@Deprecated
	public boolean checkPwd(byte[] encryptedPrivateKeyInfo, String pwd)
	{
		return checkBytePwd(encryptedPrivateKeyInfo, pwd.getBytes());
	}


	/**
	@brief EncryptedPrivateKeyInfo과 패스워드로 EncryptedPrivateKeyInfo를 디코드 가능한지 체크
	@param encryptedPrivateKeyInfo EncryptedPrivateKeyInfo
	@param pwd 디코드를 위한 패스워드
	@return true : 디코드 가능, false : 디코드 불가능
	*/
	public boolean checkBytePwd(byte[] encryptedPrivateKeyInfo, byte []pwd)
	{
		try
		{
			// A KSException, such as malformed DER or an unsupported algorithm, also gives false.
			// A decoded key is cleared before returning.
			KSPrivateKeyInfo info = dEncryptedPrivateKeyInfo(encryptedPrivateKeyInfo, pwd);
			boolean ret = (info!=null);
			if(info!=null) info.clear();

			return ret;
		}
		catch(KSException ex)
		{
			return false;
		}
	}	




	//************************************************************************/
	// 패스워드 변경 START
	//************************************************************************/
	
	
	/** 
	@deprecated 이 함수를 쓰신다면 changeBytePwd를 쓰세요.
	 */
	@Deprecated
	public byte []changedPwdPrivateKey(byte []encryptedPrivateKeyInfo, String oldPwd, String newPwd) throws KSException
	{
		return changedPwdPrivateKey(encryptedPrivateKeyInfo, oldPwd.getBytes(), newPwd.getBytes());
	}

	/** 
	 * @brief 비밀번호를 변경하여 새 EncryptedPrivateKeyInfo를 만들어 반환한다.
	 * @param encryptedPrivateKeyInfo PKCS#8 데이타
	 * @param oldPwd 원래 패스워드
	 * @param newPwd 새로운 패스워드
	 * @return PKCS#8의 DER데이타
	 */
	public byte []changedPwdPrivateKey(byte []encryptedPrivateKeyInfo, byte []oldPwd, byte []newPwd) throws KSException
	{
		// Decode and encode share this instance. The old file's iteration count carries over, a
		// new salt is drawn and the scheme becomes SEED1. The finally clears the key even if
		// encoding throws.
		KSPrivateKeyInfo info = dEncryptedPrivateKeyInfo(encryptedPrivateKeyInfo, oldPwd);
		if(info==null) return null;
		try
		{
			return EncryptedPrivateKeyInfo(info.getDerPrivateKey(), newPwd, info.getRandom());
		}
		finally
		{
			info.clear();
		}
	}

	
	
	/** 
	 * @brief 비밀번호를 변경함
	 * @param keyPath 비밀번호를 변경할키의 경로
	 * @param oldPwd 원래 패스워드
	 * @param newPwd 새로운 패스워드
	 * @return 0 : 성공, 다른값들은 Error
	 * @deprecated changeBytePwd를 쓰세요.
	 */
	@Deprecated
	public int changePwd(String keyPath, String oldPwd, String newPwd)
	{
		return changeBytePwd(keyPath, oldPwd.getBytes(), newPwd.getBytes());
	}

	/** 
	 * @brief 비밀번호를 변경하여 파일을 저장한다.
	 * @param keyPath 비밀번호를 변경할키의 경로
	 * @param oldPwd 원래 패스워드
	 * @param newPwd 새로운 패스워드
	 * @return 0 : 성공, 다른값들은 Error
	 */
	public int changeBytePwd(String keyPath, byte []oldPwd, byte []newPwd)
	{
		// Returns -3607 if readFile gives null, -1001 for a wrong old password, -3001 on
		// KSException, and -3003 on a read or save failure.
		byte [] newEncryptedPrivateKeyInfo;
		
		try
		{
			byte[] encryptedPrivateKeyInfo = KSUtil.readFile(keyPath);
			if(encryptedPrivateKeyInfo==null)
			{
				return -3607;
			}
			
			newEncryptedPrivateKeyInfo = changedPwdPrivateKey(encryptedPrivateKeyInfo, oldPwd, newPwd);
			
			if(newEncryptedPrivateKeyInfo==null)
			{
				return -1001;
			}
		}
		catch(KSException ex)
		{
			return -3001; ////KSException 예외처리
		}
		catch(IOException ex)
		{
			return -3003; ////readFile예외처리
		}
		
		File tmp = new File(keyPath + ".tmp");
		try{
			File fp = new File(keyPath);
			KSUtil.saveFileAppend(tmp.getPath(), newEncryptedPrivateKeyInfo, false);
			if(!tmp.renameTo(fp)) throw new IOException("rename failed");
			
			return 0; //성공
		}
		catch(Exception ex)
		{
			tmp.delete();
			return -3003; //SaveFile 예외처리
		}
	}
	
	
	/**
	 * 암호화된키를 해독후 반환한다.
	 * @param encryptedPrivateKeyInfo 해독할키
	 * @param pwd 해독할 패스워드
	 * @deprecated getDecryptedPrivateKey(byte[], byte[])를 쓰세요
	 */
	@Deprecated
	public byte []getDecryptedPrivateKey(byte []encryptedPrivateKeyInfo, String pwd) throws KSException
	{
		return getDecryptedPrivateKey(encryptedPrivateKeyInfo, pwd.getBytes());
	} 
	

	/**
	 * 암호화된키를 해독후 반환한다.
	 * 
	 * @param encryptedPrivateKeyInfo 해독할키 
	 * @param pwd 해독할 패스워드
	 * @deprecated getPrivateKeyInfo를 쓰세요
	 */
	@Deprecated
	public byte []getDecryptedPrivateKey(byte []encryptedPrivateKeyInfo, byte []pwd) throws KSException
	{
		// The info is kept in xcPrivateKeyInfo and not cleared. The returned array is the one that
		// info holds, not a copy.
		KSPrivateKeyInfo info = dEncryptedPrivateKeyInfo(encryptedPrivateKeyInfo, pwd);
		if(info==null) throw new KSException(-1001);
		xcPrivateKeyInfo = info;
		return info.getDerPrivateKey();
	}

	public KSPrivateKeyInfo xcPrivateKeyInfo;
	@Deprecated
	public KSPrivateKeyInfo getPrivateKeyInfo() throws KSException
	{
		// Throws until getDecryptedPrivateKey has succeeded on this instance.
		if(xcPrivateKeyInfo == null) throw new KSException("KSPrivateKeyInfo is null");
		return xcPrivateKeyInfo;
	}
	//************************************************************************/
	// 패스워드 변경 END
	//************************************************************************/
	
	public byte[] getRandom(String keyPath, byte[] pwd )
	{
		// Any failure, including a wrong password, gives null.
		try
		{
			byte[] p8Key = KSUtil.readFile(keyPath);
			return getRandom( p8Key, pwd );

		} catch (Exception ex)
		{
			return null;
		}
	}

	@Deprecated
	public byte[] getRandom(String keyPath, String pwd )
	{
		return getRandom( keyPath, pwd.getBytes());
	}

	@Nullable
	private byte[] getRandom(byte[] p8Key, byte[] pwd)
	{
		KSPrivateKeyInfo p8;
		try {
			p8 = dEncryptedPrivateKeyInfo( p8Key, pwd );
			if(p8 == null)
			{
				// Wrong Password
				return null;
			}
		} catch (KSException e) {
			return null;
		}

		try
		{
			// getRandom returns a copy, so clearing p8 afterwards leaves the result intact.
			return p8.getRandom();
		} finally
		{
			p8.clear();
		}
	}

	/**
	 *
	 * @deprecated use getRandom(String keyPath, byte[] pwd) instead.
	 */
	@Deprecated
	public byte[] getRandom(byte[] p8Key, String pwd) {

		return getRandom(p8Key, pwd.getBytes());
	}

	/**
	@deprecated selfUserByteVerify를 쓰세요.
	*/
	@Deprecated
	public int selfUserVerify(String certPath, String keyPath, String idv, String pwd)
	{
		return selfUserByteVerify(certPath, keyPath, idv.getBytes(), pwd.getBytes());
	}
	
	/** 
	 * @brief 개인이 인증 검증한다.
	 * @param certPath 자신의 인증서 경로
	 * @param keyPath 자신의 PKCS#8의 경로
	 * @param idv 자신의 IDV
	 * @param pwd PKCS#8의 패스워드
	 * @return 0 : 성공, 다른값들은 Error
	 */
	public int selfUserByteVerify(String certPath, String keyPath, byte []idv, byte []pwd)
	{
		// Returns 0 on a match, -3003 on read failure, -101 for a bad certificate, -1102 for an
		// unsupported algorithm, -1001 for a wrong password, and -3002 on a mismatch.
		byte [] cert;
		byte [] key;
		KSX509Util x509Util;
		try
		{
			cert = KSUtil.readFile(certPath);
			key = KSUtil.readFile(keyPath);
		}
		catch(IOException ex)
		{
			return -3003; //readFile예외처리
		}
	
		try
		{
			x509Util = new KSX509Util(cert);
		}
		catch(KSException ex)
		{
			return -101; //인증서를 가져오는데 예외처리
		}

		byte []vid = x509Util.getVidMsg();
		String alg = x509Util.getSignatureAlgorithm();
		int vidLen = 0;

		// The compared length is the digest size: 32 bytes for sha256RSA, 20 for sha1RSA. Other
		// algorithms are rejected before the password is tried.
		switch(alg)
		{
		case "sha256RSA":
			vidLen = 32;
			break;
		case "sha1RSA":
			vidLen = 20;
			break;
			default:
				return -1102; //지원하지 않는 서명알고리즘
		}

		KSPrivateKeyInfo info;
		try
		{
			info = dEncryptedPrivateKeyInfo(key, pwd);
			if(info==null)
			{
				return -1001;//잘못된 비밀번호!!
			}
		}
		catch(KSException ex)
		{
			return -1001; //잘못된 비밀번호!!
		}
		// make R|idv
		byte []random = info.getRandom();
		// Builds SEQUENCE { PrintableString idv, BIT STRING (0 unused bits, random) } with
		// one-byte lengths, so its content must stay under 128 bytes. For idv of 13 and random of
		// 20 bytes, the array is 40 and the outer length is 38.
		byte []rAndIdv = new byte[1+1 + 1+1+idv.length + 1+1+1+random.length];

		int pos = 0;
		rAndIdv[pos++] = 0x30;
		rAndIdv[pos++] = (byte)((1+1+idv.length+1+1+1+random.length) & 0xff);
		rAndIdv[pos++] = 0x13;
		rAndIdv[pos++] = (byte)((idv.length) & 0xff);
		System.arraycopy(idv, 0, rAndIdv, pos, idv.length); pos+=idv.length;
		rAndIdv[pos++] = 0x03;
		rAndIdv[pos++] = (byte)((1+random.length) & 0xff);
		rAndIdv[pos++] = 0x00;
		System.arraycopy(random, 0, rAndIdv, pos, random.length);

		info.clear();

		byte []hash1 = new byte[32];
		byte []makedVid = new byte[32];
		// The value is hashed twice: the digest of the digest of rAndIdv.
		if(alg.equals("sha256RSA"))
		{
			KSNative.getInstance().SHA256(hash1, rAndIdv, rAndIdv.length);
			KSNative.getInstance().SHA256(makedVid, hash1, hash1.length);
		}
		else if(alg.equals("sha1RSA"))
		{
			KSSha1 sha = new KSSha1();
			hash1 = sha.digest(rAndIdv);
			makedVid = sha.digest(hash1);
		}
	
		KSUtil.removeBytes(rAndIdv);

		// Only the first vidLen bytes of the certificate value are compared.
		for(int i=0; i<vidLen; i++)
		{
			if(vid[i] != makedVid[i])
			{
				return -3002; //서명검사 오류
			}
		}
		
		return 0;
	}
}
