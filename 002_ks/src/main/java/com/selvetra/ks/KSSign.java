package com.selvetra.ks;

import com.softsecurity.mTranskey.Crypto;

import java.io.IOException;

/**
 * Static entry points over KSNative signing. The int-returning overloads write into a
 * caller-supplied buffer and return the native result as is: negative on failure, otherwise the
 * signature length. The byte[]-returning overloads size their own buffer, trim it to that length,
 * and turn a negative result into a KSException carrying the same code.
 */
public class KSSign {
	
	
	/**
	 * CMS형식으로 전자서명을 한다.
	 * 
	 * @param output 			전자서명 출력 버퍼
	 * @param input				입력데이터
	 * @param certPath			인증서 저장 경로
	 * @param passwdBytes		개인키 비밀번호
	 * @return				실패시 0보다 작은 값, 성공시 전자서명 데이터의 길이
	 */
	public static int CMSSign(byte[] output,byte[] input,String certPath, String passwdBytes)
	{
		// String.getBytes() uses the platform default charset, so a non-ASCII password yields
		// charset-dependent bytes. A null password fails with NullPointerException before the
		// native call.
		return KSNative.getInstance().cmsSign(output, input, certPath,passwdBytes.getBytes());
	}
	
	
	/**
	 * CMS형식으로 전자서명을 한다.
	 * 
	 * @param output 			전자서명 출력 버퍼
	 * @param input				입력데이터
	 * @param certPath			인증서 저장 경로
	 * @param passwdBytes		개인키 비밀번호
	 * @return				실패시 0보다 작은 값, 성공시 전자서명 데이터의 길이
	 */
	public static int CMSSign(byte[] output,byte[] input,String certPath, byte[] passwdBytes)
	{
		return KSNative.getInstance().cmsSign(output, input, certPath, passwdBytes);
	}
	

	/**
	 * 암호화된 개인키 비밀번호를 복호화하여 CMS형식으로 전자서명을 한다.
	 * 
	 * @param output 			전자서명 출력 버퍼
	 * @param input				입력데이터
	 * @param certPath			인증서 저장 경로
	 * @param encPasswd			암호화된 개인키 비밀번호
	 * @param transkeyData		입력된 키패드 암호문의 이용기관 암호화 데이터
	 * @return				실패시 0보다 작은 값, 성공시 전자서명 데이터의 길이
	 */
	public static int CMSSign_T(byte[] output, byte[] input, String certPath, byte[] encPasswd, byte[] transkeyData)
	{
		int returnCode = 0;
		byte[] passwd = null;

		// 1. Transkey 원문 조합
		try {
			passwd = KSUtil.getPasswdFromTranskeyEncData(encPasswd, transkeyData);
		} catch(KSException e) {
			// Any failure to rebuild the password from the keypad data is returned as -3501. The
			// code inside the KSException is not passed on, whereas the byte[]-returning _T
			// methods rethrow it unchanged.
			return -3501;
		}
	
		// 2. 서명
		returnCode = KSNative.getInstance().cmsSign(output, input, certPath, passwd);
		
		// 3. 내부 상주 메모리 제거.
		KSUtil.removeBytes(passwd);
        // Nulling the local only drops the reference; the contents are wiped by removeBytes just
        // above.
        passwd = null;		
		
		// The password bytes are wiped whatever the native call returned, and the native result,
		// negative or not, is handed back untouched.
		return returnCode;
	}
	

	/**
	 * CMS형식으로 전자서명을 한다.
	 * 
	 * @param output 			전자서명 출력 버퍼
	 * @param input				입력데이터
	 * @param certPath			인증서 저장 경로
	 * @param passwdBytes		개인키 비밀번호
	 * @return				실패시 0보다 작은 값, 성공시 전자서명 데이터의 길이
	 */
	public static int CMSSign(byte[] output,byte[] input, byte[] certPath, byte[] passwdBytes)
	{
		return KSNative.getInstance().cmsSign(output, input, certPath, passwdBytes);
	}
	
	/**
	 * CMS형식으로 전자서명을 한다.
	 * 
	 * @param certificate		전자서명에 사용할 인증서 객체
	 * @param input				입력데이터
	 * @param password			개인키 비밀번호
	 * @return					전자서명 데이터
	 */
	public static byte[] cmsSign(KSCertificate certificate, String input, String password) throws KSException
	{
		// input.getBytes() encodes with the platform default charset, so the signed bytes for a
		// non-ASCII string depend on that charset.
		return cmsSign( certificate, input.getBytes(), password);
	}
	
	
	/**
	 * CMS형식으로 전자서명을 한다.
	 * 
	 * @param certificate		전자서명에 사용할 인증서 객체
	 * @param input				입력데이터
	 * @param password			개인키 비밀번호
	 * @return					전자서명 데이터
	 */
	public static byte[] cmsSign(KSCertificate certificate, byte[] input, String password) throws KSException{
	
		int returnCode = 0;
		byte[] signData = null;

		// The output buffer is the input length plus 4096 bytes of headroom. For example, a
		// 1000-byte input gets a 5096-byte buffer. The native call writes into it and returns how
		// many bytes it used.
		byte[] signBuffer = new byte[input.length + 4096];

		returnCode = CMSSign(signBuffer, input, certificate.getCertPath(),
				password);
		// A negative native result becomes a KSException with that same code.
		if (returnCode < 0)
			throw new KSException(returnCode);
		// Only the first returnCode bytes are kept; a result of 0 gives an empty array.
		signData = new byte[returnCode];
		System.arraycopy(signBuffer, 0, signData, 0, returnCode);
		
		return signData;
	}
	
	
	/**
	 * GPKI brief 형식으로 전자서명을 한다.
	 * 
	 * @param certificate		전자서명에 사용할 인증서 객체
	 * @param input				입력데이터
	 * @param password			개인키 비밀번호
	 * @return					전자서명 데이터
	 */
	public static byte[] gpkiSign(KSCertificate certificate, byte[] input, byte[] password) throws KSException{
	
		int returnCode = 0;
		byte[] signData = null;

		// Same input-plus-4096 sizing as the CMS path, e.g. 500 bytes of input gives a 4596-byte
		// buffer.
		byte[] signBuffer = new byte[input.length + 4096];
		
		String certPath = certificate.getCertPath();
		
		// 1. 인증서 , 개인키 읽음
		
		byte[] cert = null;
		byte[] key = null;
		
		try {
			// The certificate file is read before the key file, so the key file is never read when
			// the certificate read fails.
			cert = KSUtil.readFile( KSUtil.makeCertFilePath(certPath));
			key = KSUtil.readFile( KSUtil.makeKeyFilePath(certPath));
		} catch (IOException e) {
			// An IOException from either file is reported as -3003, so the code does not say which
			// file failed.
			throw new KSException(-3003);
		}
		
		// 2. 개인키 복호화
		
		byte[] decryptedKey = KSNative.getInstance().decryptPrivateKey(key, password);
		
		// 3. 전자서명 수행
		
		returnCode = KSNative.getInstance().GpkiBriefSign(signBuffer, input, input.length, cert, cert.length, decryptedKey, decryptedKey.length, KSNative.getInstance().getCertInfo(cert));
		
		// 4. 복호화 데이터 초기화
		
		KSUtil.removeBytes(decryptedKey);
		decryptedKey = null;
		
		
		// The decrypted key is wiped before the result is checked, so it is cleared on a native
		// failure code as well as on success.
		if (returnCode < 0)
			throw new KSException(returnCode);
		
		// Trim to the length the native signer reported.
		signData = new byte[returnCode];
		System.arraycopy(signBuffer, 0, signData, 0, returnCode);
		
		
		return signData;
	}
	

	/**
	 * 암호화된 개인키 비밀번호를 복호화하여 GPKI brief 형식으로 전자서명을 한다.
	 * 
	 * @param certificate		전자서명에 사용할 인증서 객체
	 * @param input				입력데이터
	 * @param encPassword		암호화된 개인키 비밀번호
	 * @param transkeyData		입력된 키패드 암호문의 이용기관 암호화 데이터
	 * @return					전자서명 데이터
	 */
	public static byte[] gpkiSign_T(KSCertificate certificate, byte[] input, byte[] encPassword, byte[] transkeyData) throws KSException{
	
		int returnCode = 0;
		byte[] signData = null;

		byte[] signBuffer = new byte[input.length + 4096];
		
		String certPath = certificate.getCertPath();
		
		// 1. 인증서 , 개인키 읽음
		
		byte[] cert = null;
		byte[] key = null;
		
		// Files are read before the keypad data is decrypted, so a missing file gives -3003 even
		// when the keypad data is also bad.
		try {
			cert = KSUtil.readFile( KSUtil.makeCertFilePath(certPath));
			key = KSUtil.readFile( KSUtil.makeKeyFilePath(certPath));
		} catch (IOException e) {
			throw new KSException(-3003);
		}
		
		// 2. 개인키 복호화
		
		byte[] decryptedPassword;
		// A KSException from rebuilding the password propagates unchanged to the caller.
		try {
			decryptedPassword = KSUtil.getPasswdFromTranskeyEncData(encPassword, transkeyData);
		} catch (KSException e) {
			throw e;
		}
		// The plain password is only needed to decrypt the key. It is wiped right after this call,
		// before signing starts, so it is held for as short a time as possible.
		byte[] decryptedKey = KSNative.getInstance().decryptPrivateKey(key, decryptedPassword);
		KSUtil.removeBytes(decryptedPassword);
		decryptedPassword = null;
		
		// 3. 전자서명 수행
		
		returnCode = KSNative.getInstance().GpkiBriefSign(signBuffer, input, input.length, cert, cert.length, decryptedKey, decryptedKey.length, KSNative.getInstance().getCertInfo(cert));
		
		// 4. 복호화 데이터 초기화
		
		KSUtil.removeBytes(decryptedKey);
		decryptedKey = null;
		
		
		// Checked only after the decrypted key has been wiped, so a native failure still clears
		// it.
		if (returnCode < 0)
			throw new KSException(returnCode);
		
		signData = new byte[returnCode];
		System.arraycopy(signBuffer, 0, signData, 0, returnCode);
		
		
		return signData;
	}
	
	
	/**
	 * CMS형식으로 전자서명을 한다.
	 * 
	 * @param certificate		전자서명에 사용할 인증서 객체
	 * @param input				입력데이터
	 * @param password			개인키 비밀번호
	 * @return					전자서명 데이터
	 */
	public static byte[] cmsByteSign(KSCertificate certificate, byte[] input, byte[] password) throws KSException{
		
		int returnCode = 0;
		byte[] signData = null;

		byte[] signBuffer = new byte[input.length + 4096];

		returnCode = CMSSign(signBuffer, input, certificate.getCertPath(), password);
				
		if (returnCode < 0)
			throw new KSException(returnCode);
		signData = new byte[returnCode];
		System.arraycopy(signBuffer, 0, signData, 0, returnCode);
		
		return signData;
	}


	/**
	 * CMS형식으로 전자서명을 한다.
	 * 
	 * @param certificate		전자서명에 사용할 인증서 객체
	 * @param input				입력데이터
	 * @param encPasswd			암호화된 개인키 비밀번호
	 * @param transkeyData		입력된 키패드 암호문의 이용기관 암호화 데이터
	 * @return					전자서명 데이터
	 */
	public static byte[] cmsByteSign_T(KSCertificate certificate, byte[] input, byte[] encPasswd, byte[] transkeyData) throws KSException{
		
		int returnCode = 0;
		byte[] signData = null;
		byte[] signBuffer = new byte[input.length + 4096];
		byte[] decryptedPassword;
		// No files are read on this path, so a keypad failure is the first error a caller can see.
		try {
			decryptedPassword = KSUtil.getPasswdFromTranskeyEncData(encPasswd, transkeyData);
		} catch (KSException e) {
			throw e;
		}

		returnCode = CMSSign(signBuffer, input, certificate.getCertPath(), decryptedPassword);
		// The password is wiped before returnCode is checked, so it is also cleared when signing
		// returns a failure code.
		KSUtil.removeBytes(decryptedPassword);
		decryptedPassword = null;

		if (returnCode < 0)
			throw new KSException(returnCode);
		
		signData = new byte[returnCode];
		System.arraycopy(signBuffer, 0, signData, 0, returnCode);
		
		return signData;
	}
	
	
	/**
	 * Brief 형식으로 전자서명을 한다.
	 * 
	 * @param output 			전자서명 출력 버퍼
	 * @param input				입력데이터
	 * @param certPath			인증서 저장 경로
	 * @param passwdBytes		개인키 비밀번호
	 * @return				실패시 0보다 작은 값, 성공시 전자서명 데이터의 길이
	 */
	public static int briefSign(byte[] output,byte[] input,String certPath, String passwdBytes)
	{
		return KSNative.getInstance().briefSign(output, input, certPath,passwdBytes.getBytes());
	}
	
	/**
	 * Brief 형식으로 전자서명을 한다.
	 * 
	 * @param output 			전자서명 출력 버퍼
	 * @param input				입력데이터
	 * @param certPath			인증서 저장 경로
	 * @param passwdBytes		개인키 비밀번호
	 * @return				실패시 0보다 작은 값, 성공시 전자서명 데이터의 길이
	 */
	public static int briefSign(byte[] output,byte[] input,String certPath, byte[] passwdBytes)
	{
		return KSNative.getInstance().briefSign(output, input, certPath, passwdBytes);
	}
	

	/**
	 * 암호화된 개인키 비밀번호를 복호화하여 Brief 형식으로 전자서명을 한다.
	 * 
	 * @param output 			전자서명 출력 버퍼
	 * @param input				입력데이터
	 * @param certPath			인증서 저장 경로
	 * @param encPasswd			암호화된 개인키 비밀번호
	 * @param transkeyData		입력된 키패드 암호문의 이용기관 암호화 데이터
	 * @return				실패시 0보다 작은 값, 성공시 전자서명 데이터의 길이
	 */
	public static int briefSign_T(byte[] output, byte[] input, String certPath, byte[] encPasswd, byte[] transkeyData)
	{
		int returnCode = 0;
		byte[] passwd = null;

		// 1. Transkey 원문 조합
		try {
			passwd = KSUtil.getPasswdFromTranskeyEncData(encPasswd, transkeyData);
		} catch(KSException e) {
			return -3501;
		}
	
		// 2. 서명
		returnCode = KSNative.getInstance().briefSign(output, input, certPath, passwd);
		
		// 3. 내부 상주 메모리 제거.
		KSUtil.removeBytes(passwd);
        passwd = null;		
		
		return returnCode;
	}
	

	/**
	 * Brief 형식으로 전자서명을 한다.
	 * 
	 * @param output 			전자서명 출력 버퍼
	 * @param input				입력데이터
	 * @param certPath			인증서 저장 경로
	 * @param passwdBytes		개인키 비밀번호
	 * @return				실패시 0보다 작은 값, 성공시 전자서명 데이터의 길이
	 */
	public static int briefSign(byte[] output,byte[] input, byte[] certPath, byte[] passwdBytes)
	{
		return KSNative.getInstance().briefSign(output, input, certPath, passwdBytes);
	}
	
	/**
	 * Brief 형식으로 전자서명을 한다.
	 * 
	 * @param certificate		전자서명에 사용할 인증서 객체
	 * @param input				입력데이터
	 * @param password			개인키 비밀번호
	 * @return					전자서명 데이터
	 */
	public static byte[] briefSign(KSCertificate certificate, String input, String password) throws KSException
	{
		return briefSign( certificate, input.getBytes(), password);
	}
	
	
	/**
	 * Brief 형식으로 전자서명을 한다.
	 * 
	 * @param certificate		전자서명에 사용할 인증서 객체
	 * @param input				입력데이터
	 * @param password			개인키 비밀번호
	 * @return					전자서명 데이터
	 */
	public static byte[] briefSign(KSCertificate certificate, byte[] input, String password) throws KSException{
	
		int returnCode = 0;
		byte[] signData = null;

		byte[] signBuffer = new byte[input.length + 4096];

		returnCode = briefSign(signBuffer, input, certificate.getCertPath(), password);
		
		if (returnCode < 0) throw new KSException(returnCode);
		signData = new byte[returnCode];
		System.arraycopy(signBuffer, 0, signData, 0, returnCode);
		
		return signData;
	}
	
	/**
	 * Brief 형식으로 전자서명을 한다.
	 * 
	 * @param certificate		전자서명에 사용할 인증서 객체
	 * @param input				입력데이터
	 * @param password			개인키 비밀번호
	 * @return					전자서명 데이터
	 */
	public static byte[] briefByteSign(KSCertificate certificate, byte[] input, byte[] password) throws KSException{

		int returnCode = 0;
		byte[] signData = null;

		byte[] signBuffer = new byte[input.length + 4096];

		returnCode = briefSign(signBuffer, input, certificate.getCertPath(), password);
				
		if (returnCode < 0) throw new KSException(returnCode);
		signData = new byte[returnCode];
		System.arraycopy(signBuffer, 0, signData, 0, returnCode);
		
		return signData;
	}


	/**
	 * Brief 형식으로 전자서명을 한다.
	 * 
	 * @param certificate		전자서명에 사용할 인증서 객체
	 * @param input				입력데이터
	 * @param encPasswd			암호화된 개인키 비밀번호
	 * @param transkeyData		입력된 키패드 암호문의 이용기관 암호화 데이터
	 * @return					전자서명 데이터
	 */
	public static byte[] briefByteSign(KSCertificate certificate, byte[] input, byte[] encPasswd, byte[] transkeyData) throws KSException{
	
		int returnCode = 0;
		byte[] signData = null;

		byte[] signBuffer = new byte[input.length + 4096];
		
		byte[] decryptedPassword;
		
		try {
			decryptedPassword = KSUtil.getPasswdFromTranskeyEncData(encPasswd, transkeyData);
		} catch (KSException e) {
			throw e;
		}
		
		returnCode = briefSign(signBuffer, input, certificate.getCertPath(), decryptedPassword);
		
		// Wiped before the negative-result check so a failed signature still clears the password.
		KSUtil.removeBytes(decryptedPassword);
		decryptedPassword = null;
		
		if (returnCode < 0) throw new KSException(returnCode);
		
		signData = new byte[returnCode];
		System.arraycopy(signBuffer, 0, signData, 0, returnCode);
		
		return signData;
	}
	
	
	
	/**
	 * 한국 증권 전산용 CMS 형식으로 전자서명을 한다.
	 * 
	 * @param output 			전자서명 출력 버퍼
	 * @param input				입력데이터
	 * @param certPath			인증서 저장 경로
	 * @param passwdBytes		개인키 비밀번호
	 * @return				실패시 0보다 작은 값, 성공시 전자서명 데이터의 길이
	 */
	public static int koscomCMSSign(byte[] output,byte[] input,String certPath, String passwdBytes)
	{
		return KSNative.getInstance().koscomCmsSign(output, input, certPath,passwdBytes.getBytes());
	}
	
	
	/**
	 * 한국 증권 전산용 CMS 형식으로 전자서명을 한다.
	 * 
	 * @param output 			전자서명 출력 버퍼
	 * @param input				입력데이터
	 * @param certPath			인증서 저장 경로
	 * @param passwdBytes		개인키 비밀번호
	 * @return				실패시 0보다 작은 값, 성공시 전자서명 데이터의 길이
	 */
	public static int koscomCMSSign(byte[] output,byte[] input,String certPath, byte[] passwdBytes)
	{
		return KSNative.getInstance().koscomCmsSign(output, input, certPath, passwdBytes);
	}
	

	/**
	 * 암호화된 개인키 비밀번호를 복호화하여 한국 증권 전산용 CMS형식으로 전자서명을 한다.
	 * 
	 * @param output 			전자서명 출력 버퍼
	 * @param input				입력데이터
	 * @param certPath			인증서 저장 경로
	 * @param encPasswd			암호화된 개인키 비밀번호
	 * @param transkeyData		입력된 키패드 암호문의 이용기관 암호화 데이터
	 * @return				실패시 0보다 작은 값, 성공시 전자서명 데이터의 길이
	 */
	public static int koscomCMSSign_T(byte[] output, byte[] input, String certPath, byte[] encPasswd, byte[] transkeyData)
	{
		int returnCode = 0;
		byte[] passwd = null;

		// 1. Transkey 원문 조합
		try {
			passwd = KSUtil.getPasswdFromTranskeyEncData(encPasswd, transkeyData);
		} catch(KSException e) {
			return -3501;
		}
	
		// 2. 서명
		returnCode = KSNative.getInstance().koscomCmsSign(output, input, certPath, passwd);
		
		// 3. 내부 상주 메모리 제거.
		KSUtil.removeBytes(passwd);
        passwd = null;		
		
		return returnCode;
	}
	

	/**
	 * 한국 증권 전산용 CMS형식으로 전자서명을 한다.
	 * 
	 * @param output 			전자서명 출력 버퍼
	 * @param input				입력데이터
	 * @param certPath			인증서 저장 경로
	 * @param passwdBytes		개인키 비밀번호
	 * @return				실패시 0보다 작은 값, 성공시 전자서명 데이터의 길이
	 */
	public static int koscomCMSSign(byte[] output,byte[] input, byte[] certPath, byte[] passwdBytes)
	{
		return KSNative.getInstance().koscomCmsSign(output, input, certPath, passwdBytes);
	}
	
	
	/**
	 * 전산용 인증서 전자서명을 한다. 서명포맷은 CMS 형식을 따른다.
	 * 
	 * @param certificate		전자서명에 사용할 인증서 객체
	 * @param input				입력데이터
	 * @param password			개인키 비밀번호
	 * @return					전자서명 데이터
	 */
	public static byte[] koscomSign(KSCertificate certificate, String input, String password) throws KSException{
		
		return koscomSign( certificate, input.getBytes(), password);
	}
	
	
	/**
	 * 전산용 인증서 전자서명을 한다. 서명포맷은 CMS 형식을 따른다.
	 * 
	 * @param certificate		전자서명에 사용할 인증서 객체
	 * @param input				입력데이터
	 * @param password			개인키 비밀번호
	 * @return					전자서명 데이터
	 */
	public static byte[] koscomSign(KSCertificate certificate, byte[] input, String password) throws KSException{
	
		int returnCode = 0;
		byte[] signData = null;

		byte[] signBuffer = new byte[input.length + 4096];
		
		returnCode = koscomCMSSign(signBuffer, input, certificate.getCertPath(), password);
		
		if (returnCode < 0)
			throw new KSException(returnCode);
		
		signData = new byte[returnCode];
		System.arraycopy(signBuffer, 0, signData, 0, returnCode);
		
		return signData;
	}
	
	
	/**
	 * 전산용 인증서 전자서명을 한다. 서명포맷은 CMS 형식을 따른다.
	 * 
	 * @param certificate		전자서명에 사용할 인증서 객체
	 * @param input				입력데이터
	 * @param password			개인키 비밀번호
	 * @return					전자서명 데이터
	 */
	public static byte[] koscomByteSign(KSCertificate certificate, byte[] input, byte[] password) throws KSException{

		int returnCode = 0;
		byte[] signData = null;

		byte[] signBuffer = new byte[input.length + 4096];

		returnCode = koscomCMSSign(signBuffer, input, certificate.getCertPath(), password);
		
		if (returnCode < 0)
			throw new KSException(returnCode);
			
		signData = new byte[returnCode];
		System.arraycopy(signBuffer, 0, signData, 0, returnCode);
		
		return signData;
	}


	/**
	 * 전산용 인증서 전자서명을 한다. 서명포맷은 CMS 형식을 따른다.
	 * 
	 * @param certificate		전자서명에 사용할 인증서 객체
	 * @param input				입력데이터
	 * @param encPasswd			암호화된 개인키 비밀번호
	 * @param transkeyData		입력된 키패드 암호문의 이용기관 암호화 데이터
	 * @return					전자서명 데이터
	 */
	public static byte[] koscomByteSign_T(KSCertificate certificate, byte[] input, byte[] encPasswd, byte[] transkeyData) throws KSException{
	
		int returnCode = 0;
		byte[] signData = null;

		byte[] signBuffer = new byte[input.length + 4096];
		
		byte[] decryptedPassword;
		
		try {
			decryptedPassword = KSUtil.getPasswdFromTranskeyEncData(encPasswd, transkeyData);
		} catch (KSException e) {
			throw e;
		}

		// The password is decrypted first and then used only for this call.
		returnCode = koscomCMSSign(signBuffer, input, certificate.getCertPath(), decryptedPassword);
		
		// Cleared before the failure check so it does not survive a failed signature.
		KSUtil.removeBytes(decryptedPassword);
		decryptedPassword = null;
		
		if (returnCode < 0)
			throw new KSException(returnCode);
		
		signData = new byte[returnCode];
		System.arraycopy(signBuffer, 0, signData, 0, returnCode);
		
		return signData;
	}
	
	
	  
	  
	/**
	 * 한국 증권 전산용 brief 형식으로 전자서명을 한다.
	 * 
	 * @param output 			전자서명 출력 버퍼
	 * @param input				입력데이터
	 * @param certPath			인증서 저장 경로
	 * @param passwd			개인키 비밀번호
	 * @return				실패시 0보다 작은 값, 성공시 전자서명 데이터의 길이
	 */
	
	public static int koscomBriefSign(byte[] output,byte[] input,String certPath, String passwd)
	{
		// Delegates to the byte[] overload after encoding with the default charset, so both
		// overloads reach the same native call.
		return koscomBriefSign(output, input, certPath, passwd.getBytes());
	}
	
	/**
	 * 한국 증권 전산용 brief 형식으로 전자서명을 한다.
	 * 
	 * @param output 			전자서명 출력 버퍼
	 * @param input				입력데이터
	 * @param certPath			인증서 저장 경로
	 * @param passwdBytes		개인키 비밀번호
	 * @return				실패시 0보다 작은 값, 성공시 전자서명 데이터의 길이
	 */
	public static int koscomBriefSign(byte[] output,byte[] input,String certPath, byte[] passwdBytes)
	{
		return KSNative.getInstance().koscomBriefSign(output, input, certPath, passwdBytes);
	}
	
	/**
	 * 암호화된 개인키 비밀번호를 복호화하여 한국 증권 전산용 brief 형식으로 전자서명을 한다.
	 * 
	 * @param output 			전자서명 출력 버퍼
	 * @param input				입력데이터
	 * @param certPath			인증서 저장 경로
	 * @param encPasswd			암호화된 개인키 비밀번호
	 * @param transkeyData		입력된 키패드 암호문의 이용기관 암호화 데이터
	 * @return				실패시 0보다 작은 값, 성공시 전자서명 데이터의 길이
	 */
	public static int koscomBriefSign_T(byte[] output, byte[] input, String certPath, byte[] encPasswd, byte[] transkeyData)
	{
		int returnCode = 0;
		byte[] passwd = null;

		// 1. Transkey 원문 조합
		try {
			passwd = KSUtil.getPasswdFromTranskeyEncData(encPasswd, transkeyData);
		} catch(KSException e) {
			return -3501;
		}
	
		// 2. 서명
		returnCode = KSNative.getInstance().koscomBriefSign(output, input, certPath, passwd);
		
		// 3. 내부 상주 메모리 제거.
		KSUtil.removeBytes(passwd);
        passwd = null;		
		
		return returnCode;
	}
	

	/**
	 * 한국 증권 전산용 brief 형식으로 전자서명을 한다.
	 * 
	 * @param output 			전자서명 출력 버퍼
	 * @param input				입력데이터
	 * @param certPath			인증서 저장 경로
	 * @param passwdBytes		개인키 비밀번호
	 * @return				실패시 0보다 작은 값, 성공시 전자서명 데이터의 길이
	 */
	public static int koscomBriefSign(byte[] output,byte[] input, byte[] certPath, byte[] passwdBytes)
	{
		return KSNative.getInstance().koscomBriefSign(output, input, certPath, passwdBytes);
	}	
	
	
	
	
	/**
	 * 전산용 brief 형식으로 전자서명을 한다.
	 * 
	 * @param certificate		전자서명에 사용할 인증서 객체
	 * @param input				입력데이터
	 * @param password			개인키 비밀번호
	 * @return					전자서명 데이터
	 */
	public static byte[] koscomBriefSign(KSCertificate certificate, String input, String password) throws KSException{
			
		return koscomBriefSign( certificate, input.getBytes(), password);
	}
	
	
	/**
	 * 전산용 brief 형식으로 전자서명을 한다.
	 * 
	 * @param certificate		전자서명에 사용할 인증서 객체
	 * @param input				입력데이터
	 * @param password			개인키 비밀번호
	 * @return					전자서명 데이터
	 */
	public static byte[] koscomBriefSign(KSCertificate certificate, byte[] input, String password) throws KSException{
	
		int returnCode = 0;
		byte[] signData = null;

		byte[] signBuffer = new byte[input.length + 4096];
		
		returnCode = koscomBriefSign(signBuffer, input, certificate.getCertPath(), password);
		
		if (returnCode < 0)
			throw new KSException(returnCode);
		
		signData = new byte[returnCode];
		System.arraycopy(signBuffer, 0, signData, 0, returnCode);
		
		return signData;
	}
	
	
	/**
	 * 전산용 brief 형식으로 전자서명을 한다.
	 * 
	 * @param certificate		전자서명에 사용할 인증서 객체
	 * @param input				입력데이터
	 * @param password			개인키 비밀번호
	 * @return					전자서명 데이터
	 */
	public static byte[] koscomByteBriefSign(KSCertificate certificate, byte[] input, byte[] password) throws KSException{

		int returnCode = 0;
		byte[] signData = null;

		byte[] signBuffer = new byte[input.length + 4096];
		
		returnCode = koscomBriefSign(signBuffer, input, certificate.getCertPath(), password);
		
		if (returnCode < 0)
			throw new KSException(returnCode);
		
		signData = new byte[returnCode];
		System.arraycopy(signBuffer, 0, signData, 0, returnCode);
		
		return signData;
	}


	/**
	 * 전산용 brief 형식으로 전자서명을 한다.
	 * 
	 * @param certificate		전자서명에 사용할 인증서 객체
	 * @param input				입력데이터
	 * @param encPasswd			암호화된 개인키 비밀번호
	 * @param transkeyData		입력된 키패드 암호문의 이용기관 암호화 데이터
	 * @return					전자서명 데이터
	 */
	public static byte[] koscomByteBriefSign_T(KSCertificate certificate, byte[] input, byte[] encPasswd, byte[] transkeyData) throws KSException{
		
		int returnCode = 0;
		byte[] signData = null;

		byte[] signBuffer = new byte[input.length + 4096];
		
		byte[] decryptedPassword;
		
		try {
			decryptedPassword = KSUtil.getPasswdFromTranskeyEncData(encPasswd, transkeyData);
		} catch (KSException e) {
			throw e;
		}
		// The decrypted password is used only for this call and wiped on the next line, whatever
		// the result.
		returnCode = koscomBriefSign(signBuffer, input, certificate.getCertPath(), decryptedPassword);
		
		KSUtil.removeBytes(decryptedPassword);
		decryptedPassword = null;
		
		if (returnCode < 0)
			throw new KSException(returnCode);
		
		signData = new byte[returnCode];
		System.arraycopy(signBuffer, 0, signData, 0, returnCode);
		
		return signData;
	}
	  
	  
	  /**
	   * 키보드 보안용 API. <br> 
	   * 입력받은 cipherData와 returnSecureKey를 parameter로 사용해 입력 데이터를 복호화 한다.
	   * 
	   * 
	   * @param cipherData		암호화된 데이터
	   * @param returnSecureKey	보안키 array
	   * @param cryptoParameter	보안 규격 설정 매개변수
	   * @return				복호화된 데이터를 String형태로 전달 한다.
	   */
	public static String getPwd(String cipherData, byte[] returnSecureKey, String cryptoParameter)
	{
		// Each call builds its own Crypto from cryptoParameter and sets the key on it, so nothing
		// carries over between calls.
		Crypto crypto = new Crypto(cryptoParameter);
		crypto.setSecureKey(returnSecureKey);
		
		return crypto.getDecryptCipherData(cipherData);
	}
	  
	  
	/**
	 * Envelope signature 생성시 사용되며 전자서명된 정보와 내부생성난수를 입력으로 출력버퍼에 오른쪽과 같은 정보를 출력한다.<br>
	 * {입력된 IDN 데이터 길이 이하 1바이트}+{입력된 IDN 데이터}+{입력된 전자서명 정보}<br>
	 * <br>
	 * 리턴값이 음수인 경우 동엔블럭 함수에서 오류가 발생한 경우를 의미하고 그 외의 양수의 값에서는 출력된 데이터들에 대한 길이를 의미한다.<br>
	 * IDN이 없는 경우에는 길이값을 제외한 IDN과 전자서명정보로만 이루어지게 된다.<br>
	 * {0}+{입력된 전자서명 정보}<br>
	 * @param outBuffer		출력 버퍼
	 * @param idnBuffer		IDN 데이터
	 * @param idnBufferLen		IDN 데이터 길이
	 * @param randomBuffer		난수 데이터
	 * @param randomBufferLen		난수 데이터 길이
	 * @param signData		전자서명 데이터
	 * @param signDataLen		전자서명 데이터 길이
	 * @return				실패시 음수, 성공시 출력 데이터의 길이
	 */
	public static int envIDNandRandom(byte[] outBuffer, byte[] idnBuffer, int idnBufferLen, byte[] randomBuffer, int randomBufferLen, byte[] signData, int signDataLen)
	{
		// The length arguments are passed to native code as given; nothing here checks them
		// against the array sizes.
		return KSNative.getInstance().EnvIDNandRandom(outBuffer, idnBuffer, idnBufferLen, randomBuffer, randomBufferLen, signData, signDataLen);
	}
	
	  
	/**
	 * 전산용 Envelope signature 생성시 사용되며 전자서명된 정보와 내부생성난수를 입력으로 출력버퍼에 오른쪽과 같은 정보를 출력한다.<br>
	 * IDN 없이 사용<br>
	 * {입력된 IDN 데이터 길이 이하 1바이트}+{입력된 IDN 데이터}+{입력된 전자서명 정보}<br>
	 * <br>
	 * 리턴값이 음수인 경우 동엔블럭 함수에서 오류가 발생한 경우를 의미하고 그 외의 양수의 값에서는 출력된 데이터들에 대한 길이를 의미한다.<br>
	 * IDN이 없는 경우에는 길이값을 제외한 IDN과 전자서명정보로만 이루어지게 된다.<br>
	 * {0}+{입력된 전자서명 정보}<br>
	 * @param outBuffer		출력 버퍼
	 * @param randomBuffer		난수 데이터
	 * @param randomBufferLen		난수 데이터 길이
	 * @param signData		전자서명 데이터
	 * @param signDataLen		전자서명 데이터 길이
	 * @return				실패시 음수, 성공시 출력 데이터의 길이
	 */
	public static int envIDNandRandomWhitoutIDN(byte[] outBuffer, byte[] randomBuffer, int randomBufferLen, byte[] signData, int signDataLen)
	{
		// Same as envIDNandRandom but with no IDN arguments. The length arguments are passed
		// through unchecked.
		return KSNative.getInstance().EnvIDNandRandomWhitoutIDN(outBuffer, randomBuffer, randomBufferLen, signData, signDataLen);
	}
	
	  
	/**
	 * 인증서의 난수와 IDN(없으면 생략), 입력 데이터를 조합한 데이터를 생성한다.
	 */
	public static byte[] xwVid(KSCertificate mCert, String uniqueNumber, String idn, byte[] data )throws KSException
	{

		// A null certificate and a null uniqueNumber both give -3602, so the code does not tell
		// which argument was missing.
		if (mCert == null)
			throw new KSException(-3602);

		if (uniqueNumber == null)
			throw new KSException(-3602);

		// The random value comes from the certificate together with uniqueNumber and is combined
		// with data below.
		byte[] randomData = KSCertificateManager.getRandom(mCert, uniqueNumber);

		byte[] signData ;
		// The output buffer is a fixed 10000 bytes and does not grow with data. The returned
		// length is used to trim it.
		byte[] signBuffer = new byte[10000]; // 10000바이트 출력 버퍼

		int returnCode = 0;
		// Both null and empty idn take the variant without IDN. Otherwise idn is encoded with the
		// default charset and its byte count is passed as the length, so a non-ASCII IDN is
		// measured in bytes, not characters.
		if (idn == null || idn.equals(""))
			returnCode = envIDNandRandomWhitoutIDN(signBuffer, randomData,randomData.length, data,data.length );
		else
			returnCode = envIDNandRandom(signBuffer, idn.getBytes(),idn.getBytes().length, randomData,randomData.length, data,data.length);

		if (returnCode < 0) // 결과가 음수이면 오류로 간주한다.
		{
			// The code is passed as text through the String constructor, while the other methods
			// in this class pass the int code.
			throw new KSException(Integer.toString(returnCode));
		}
		else 
		{
			// A result of 0 gives an empty array; otherwise exactly returnCode bytes are copied
			// out of the buffer.
			signData = new byte[returnCode];
			System.arraycopy(signBuffer, 0, signData, 0, returnCode);
		}


		return signData ;
	}
	
}
