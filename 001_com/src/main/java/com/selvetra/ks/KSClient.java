package com.selvetra.ks;

import com.selvetra.kslog.KSLog;

import java.io.IOException;
import java.security.SecureRandom;

/*==============================================================================================*/
/** KSClient是使用SC加密库实现ks.art的客户端库。 */
public class KSClient {	
	/*==========================================================================================*/
	/**
	 * 객체 (Variables)
	 * 
	 * 
	 * svrCertPath			: 서버 인증서 파일 경로
	 * mCertificate 		: 서버 인증서
	 * 
	 * mSecret 				: 마스터키 생성용 비밀값 (48Byte, 서버 인증서 공개키로 암호화되어 전달)
	 * mHsKeyInit			: keyInit(==ClientHello)에서 생성되는 핸드셰이크 블록 (keyFinal메소드에서 사용)
	 * mCertHash			: 서버인증서 해쉬
	 * mClientMacSecret		: keyFinal에서 생성 (콘텐츠 무결성 검증용 클라이언트 MAC KEY)
	 * mClientKey			: keyFinal에서 생성 (콘텐츠 암호화용 클라이언트키)
	 * mClientIv			: keyFinal에서 생성 (콘텐츠 암호화용 클라이언트IV)
	 * mServerMacSecret		: keyFinal에서 생성 (콘텐츠 무결성 검증용 서버 MAC KEY)
	 * mServerKey			: keyFinal에서 생성 (콘텐츠 복호화용 서버키)
	 * mServerIv			: keyFinal에서 생성 (콘텐츠 복호화용 서버IV)
	 * mClientSeq			: 콘텐츠 암호화용 클라이언트 시퀀스 번호 (4Byte)
	 * mServerSeq			: 콘텐츠 복호화용 서버 시퀀스 번호 (4Byte)
	 * mSid					: keyFinal(==ServerHello)에서 받는 세션ID
	 * mRandom				: clear메소드에서 사용
	 */
	private byte[] mCertificate, mCertHash, mSecret, mHsKeyInit;
	private byte[] mClientMacSecret, mServerMacSecret, mClientKey, mServerKey, mClientIv, mServerIv;
	private int mClientSeq, mServerSeq;
	private byte[] mSid;
	private SecureRandom mRandom = null;

	/*==========================================================================================*/
	/**
	 * getSid메소드 {@see KSClient#getSid()}
	 * 
	 * getSid메소드는 클라이언트의 세션ID값을 리턴한다.
	 */
	/** Return session id */
	public byte[] getSid() {
		return mSid;
	}

	/*==========================================================================================*/
	/** HmacSha 객체를 생성하고 getMac 처리한다. */
	/** getMac using HmacSha */
	public byte[] getMac(byte[] secret, byte[] data) {
		KSHmacSha hmac = new KSHmacSha(secret);
		hmac.update(data);
		return hmac.doFinal();
	}

	/*==========================================================================================*/
	/**
	 * 서버 인증서의 공개키로 mSecret을 Pkcs1V15방식으로 암호화 처리한다. {@see KSPkcs1#RsaesPkcs1V15Encrypt(KSPkcs1PublicKey,
	 * byte[])} 
	 * {@link KSX509Util#getPkcs1PublicKey()}
	 */
	private byte[] encrypt() throws KSException {
		KSPkcs1PublicKey key = new KSX509Util(mCertificate).getPkcs1PublicKey();
		return new KSPkcs1().RsaesPkcs1V15Encrypt(key, mSecret);
	}

	/** 다이제스트 처리한다. */
	private byte[] getHash(byte[] in) {
		KSSha1 digest = new KSSha1();
		byte[] tmp = new byte[20];
		digest.update(in, 0, in.length);
		digest.doFinal(tmp, 0);
		return tmp;
	}

	/** TLS에서 사용하는 해쉬같은 키생성 방법 */
	private byte[] pHash(int req_outlen, byte[] secret, byte[] seed) {
		byte[] output = null;

		int outlen;
		byte[] aValue = getMac(secret, seed);

		int dummylen = 20 - req_outlen % 20;
		if (dummylen == 20)
			dummylen = 0;
		req_outlen += dummylen;
		output = new byte[req_outlen];
		byte[] aSeed = new byte[20 + seed.length];

		outlen = 0;
		while (true) {
			System.arraycopy(aValue, 0, aSeed, 0, 20);
			System.arraycopy(seed, 0, aSeed, 20, seed.length);
			byte[] block = getMac(secret, aSeed);
			
			System.arraycopy(block, 0, output, outlen, 20);
			outlen += 20;
			if (req_outlen <= outlen)
				break;
			aValue = getMac(secret, aValue);
		}

		return output;
	}

	/*==========================================================================================*/
	/** [ClientHello] KS.ART프로파일에 따른 keyInit을 호출할때 인증서가 있으면 생성하고 없으면 만들지 않는다. */
	/**
	 * [ClientHello] make KS.ART profile for keyInit
	 * 
	 */
	public byte[] keyInit() throws KSException {
		byte[] encryptedSecret = null;
		KSRand rand = new KSRand();
		if (mCertificate != null) {
			mCertHash = getHash(mCertificate); 
			mSecret = rand.getRandByte(48);
			encryptedSecret = encrypt(); 

		} else {
			if (mCertHash == null)
				mCertHash = new byte[20];
			for (int i = 0; i < 20; i++)
				mCertHash[i] = 0;
		}

		// 프로파일 생성
		int len = 0;
		if (encryptedSecret != null)
			len = encryptedSecret.length;
		int tokenLen = 48 + len;

		byte[] output = new byte[tokenLen + 5];

		int pos = 5;
		output[pos++] = 2; // Handshake protocol
		output[pos++] = isKSCAndSinhanBank_EITC ? (byte)1 : (byte)4; // KSC_VERSION
		output[pos++] = 20; // Process ID Length

		//[Process ID] 20Byte 난수
		byte[] processid = rand.getRandByte(20);
		System.arraycopy(processid, 0, output, pos, 20);
		pos += 20;

		//[Service ID] 1Byte 서비스 OID
		output[pos++] = 1; // 식별자가 OID인 경우 1
		output[pos++] = 1; // encoded length
		output[pos++] = 33; // service oid
		
		//[Priority] 1Byte
		output[pos++] = 0;
		
		//[Profile] 20Byte
		/*
		 * 서버 인증서 대신 인증서 해쉬값인 CertHash를 전달한다.
		 */
		System.arraycopy(mCertHash, 0, output, pos, 20);
		pos += 20;

		//[E-PMS] 가변 길이
		/*
		 * EncryptedPMS는 콘텐츠 암호화 키 생성에 사용되며,
		 * encrypt() 메소드를 통해 생성됩니다.
		 */
		if (encryptedSecret != null) {
			output[pos++] = (byte)encryptedSecret.length; // length
			System.arraycopy(encryptedSecret, 0, output, pos, encryptedSecret.length);
			pos += encryptedSecret.length;
		} else {
			output[pos++] = 0; // Encrypted PMS 필드를 생략하는 경우 "0"으로 전달
		}
		
		// binary type handshake block backup for keyFinal
		mHsKeyInit = new byte[tokenLen];
		System.arraycopy(output, 5, mHsKeyInit, 0, tokenLen);
		
		// profile header
		output[0] = 1; // handshake
		output[1] = 2; // KS.ART Protocol Version
		output[2] = isKSCAndSinhanBank_EITC ? (byte)1 : (byte)4; // KSC-version
		output[3] = (byte) (tokenLen >>> 8 & 0xFF);
		output[4] = (byte) (tokenLen >>> 0 & 0xFF);
		
		//DEBUG
		KSLog.printHex("keyinit", output);
		return output;
	}

	/*==========================================================================================*/
	/** [ServerHello] TLS에서 정의된 기능을 KS.ART에서 가능하도록 확장하였다. (이 메소드를 통해서 세션 정보가 생성된다.) */
	/**
	 * 
	 * @param in
	 *            서버로부터 받은 keyFinal 데이터
	 * @return int (1: 핸드셰이크 완료, -100: 새 프로파일 수신)
	 * @throws KSException
	 */
	public int keyFinal(byte[] in) throws KSException {
		
		checkBounds(in, 0, 5);

		//DEBUG
		KSLog.printHex("keyFinal", in);

		int pos = 0;
		int type = in[pos++];
		if (in[pos++] != 2)
			throw new KSException(-212, "Invalid version");
		pos++;

		int len;
		len = in[pos++] & 0xFF;
		len <<= 8;
		len |= in[pos++] & 0xFF;
		if ((len + pos) > in.length)
			throw new KSException(-212, "Invalid input length");


		switch (type) {
		case 2:
			do {
				checkBounds(in, pos, 3);
				if (in[pos++] != 2)
					throw new KSException(-212, "Invalid version : " + in[pos - 1]);
				pos++;
				int data_pos = pos;
				int data_len = 0;
				checkBounds(in, pos, 1 + (in[pos] & 0xFF) + 1);
				data_len += 1 + (in[pos] & 0xFF);
				pos += 1 + (in[pos] & 0xFF);
				checkBounds(in, pos, 1 + (in[pos] & 0xFF));
				mSid = new byte[(in[pos] & 0xFF)];
				System.arraycopy(in, (pos) + 1, mSid, 0, (in[pos] & 0xFF));
				
				//DEBUG
				KSLog.printHex("mSid", mSid);
				
				data_len += 1 + mSid.length;
				pos += 1 + mSid.length;
				checkBounds(in, pos, 3 + 20 + 20);
				if (pos + 3 + 20 + 20 != in.length)
					throw new KSException(-212, "Invalid input length");
				if ((in[pos] != 1) || (in[pos + 1] != 33) || (in[pos + 2] != 0))
					throw new KSException(-212, "Invalid profile");
				pos += 3;
				byte[] data = new byte[data_len + 20];
				System.arraycopy(in, data_pos, data, 0, data_len);
				System.arraycopy(in, pos, data, data_len, 20);
				pos += 20;
				
				//DEBUG
				KSLog.printHex("data", data);
				
				byte[] hsHash = new byte[mHsKeyInit.length + pos - 5];
				System.arraycopy(mHsKeyInit, 0, hsHash, 0, mHsKeyInit.length);
				
				System.arraycopy(in, 5, hsHash, mHsKeyInit.length, in.length - 20 - 5);
				
				//DEBUG
				KSLog.printHex("mHsKeyInit", mHsKeyInit);
				
				byte[] hsMd = getHash(hsHash);
				byte[] mac;
				mac = new byte[20];
				System.arraycopy(in, pos, mac, 0, 20);
				pos += 20;
				
				byte[] masterKey = getMac(mSecret, data);
				
				pos = 0;
				byte[] keyblock = pHash(104, masterKey, data);
				
				mClientMacSecret = new byte[20];
				mServerMacSecret = new byte[20];
				mClientKey = new byte[16];
				mServerKey = new byte[16];
				mClientIv = new byte[16];
				mServerIv = new byte[16];
				System.arraycopy(keyblock, pos, mClientMacSecret, 0, 20);
				pos += 20;
				System.arraycopy(keyblock, pos, mServerMacSecret, 0, 20);
				pos += 20;
				System.arraycopy(keyblock, pos, mClientKey, 0, 16);
				pos += 16;
				System.arraycopy(keyblock, pos, mServerKey, 0, 16);
				pos += 16;
				System.arraycopy(keyblock, pos, mClientIv, 0, 16);
				pos += 16;
				System.arraycopy(keyblock, pos, mServerIv, 0, 16);
				pos += 16;
				mClientSeq = 0;
				mServerSeq = 0;

				// handshake MAC check
				byte[] mac2 = getMac(mServerMacSecret, hsMd);
				int macLen = mac.length;
				for (int i = 0; i < macLen; i++) {
					if (mac[i] != mac2[i])
						throw new KSException(-212, "Invalid handshake MAC");
				}
				return 1;
			} while (false);
		case 10:
			do {
				// New profile handling
				checkBounds(in, pos, 1);
				pos++;
				pos += in[pos - 1];
				checkBounds(in, pos, 3);
				type = in[pos++];
				if (type != 1)
					throw new KSException(-212, "Invalid new profile type");
				len = in[pos++] & 0xFF;
				len <<= 8;
				len |= in[pos++] & 0xFF;
				checkBounds(in, pos, len);
				mCertificate = new byte[len];
				System.arraycopy(in, pos, mCertificate, 0, len);
				
				//DEBUG
				KSLog.printHex("keyFinal", in);
				
				mCertHash = getHash(mCertificate);
				return -100;
			} while (false);
		default:
			throw new KSException(-212, "Invalid content type (" + type + ")");
		}
	}

	/*==========================================================================================*/
	/**
	 * Base64로 인코딩된 keyFinal 데이터를 디코딩하여 keyFinal(byte[])을 호출한다.
	 * 
	 * @param in
	 *            Base64로 인코딩된 keyFinal 데이터
	 */
	public int keyFinal(String in) throws IOException, KSException {
		return keyFinal(KSBase64.decode(in));
	}

	/** 입력 배열에서 pos부터 count바이트를 읽을 수 있는지 확인한다. */
	private static void checkBounds(byte[] in, int pos, int count) throws KSException {
		if (in == null || pos < 0 || count < 0 || pos > in.length - count)
			throw new KSException(-212, "Invalid input length");
	}
	
	/*==========================================================================================*/
	/** 입력된 메시지를 암호화 처리한다. (16바이트 블록 패딩 규칙) */
	public byte[] encrypt(byte[] plain) throws KSException {
		
		if (mIsLength4Byte) return encryptEx(plain);
		
		if (plain == null || plain.length == 0)
			throw new KSException(-216, "Invalid Input");
		if (plain.length >= 0x00010000)
			throw new KSException(-216, "Input is too large (more than 64K)");
		
		int padLen = 0;
		if(isKSCAndSinhanBank_EITC)
		{
			// block length for sc crypto module is 16 bytes
			int plainLen = plain.length + 2 + 4 + 1;
			padLen = (16 - plainLen % 16) % 16;			
		}
		else
		{
			// block length for sc crypto module is 16 bytes
			int plainLen = plain.length + 2 + 4;
			padLen = 16 - plainLen % 16;
		}

		byte[] block = new byte[plain.length + 2 + 4 + padLen + (isKSCAndSinhanBank_EITC ? 1 : 0)];
		int pos = 0;

		// Sequence Number (4Bytes)(Network Byte order, MSB->LSB)
		mClientSeq++;
		block[pos++] = (byte) (mClientSeq >> 24 & 0xFF); 
		block[pos++] = (byte) (mClientSeq >> 16 & 0xFF);
		block[pos++] = (byte) (mClientSeq >> 8 & 0xFF);
		block[pos++] = (byte) (mClientSeq >> 0 & 0xFF);

		// Length
		block[pos++] = (byte) (plain.length >> 8 & 0xFF);
		block[pos++] = (byte) (plain.length >> 0 & 0xFF);

		// Content (n Bytes)
		System.arraycopy(plain, 0, block, pos, plain.length);
		pos += plain.length;

		// Padding
		int i;
		if(isKSCAndSinhanBank_EITC)
		{
			for (i = 0; i < padLen + 1; i++) {
				block[pos++] = (byte) padLen;
			}
		}
		else
		{
			for (i = 0; i < padLen; i++) {
				block[pos++] = (byte) padLen;
			}
		}

		KSSeed seed = new KSSeed();
		byte[] encrypted = seed.CBCEncrypt(block, mClientIv, mClientKey);
		
		pos = 5;
		byte[] output = new byte[(      // KS.ART data protocol
				5    /*header*/
					+1    /*session id length*/
					+mSid.length 
					+2 /*content length*/
					+encrypted.length 
					+20) /* mac */];
		
		// Session ID Length (1 Byte)
		output[pos++] = (byte) mSid.length;
		
		// Session ID
		System.arraycopy(mSid, 0, output, pos, mSid.length);
		pos += mSid.length;
		
		// Content Length (2 Bytes, network byte order)
		output[pos++] = (byte) (encrypted.length >> 8 & 0xFF);
		output[pos++] = (byte) (encrypted.length >> 0 & 0xFF);
		
		// Encrypted Message (n Bytes)
		System.arraycopy(encrypted, 0, output, pos, encrypted.length);
		pos += encrypted.length;
		
		byte[] macSrc = new byte[1/*sid length size*/ + mSid.length + 2 + encrypted.length];
		System.arraycopy(output, 5, macSrc, 0, macSrc.length);
		// Mac (HMAC-SHA)(20 Bytes)
		byte[] mac = getMac(mClientMacSecret, macSrc);
		System.arraycopy(mac, 0, output, pos, 20);
		pos += 20;
		
		// KS.ART Header
		output[0] = (byte) 3; // Application Data
		output[1] = (byte) 2; // KS.ART Version
		output[2] = isKSCAndSinhanBank_EITC ? (byte)1 : (byte)4; // KSC Version
		output[3] = (byte) (pos - 5 >> 8 & 0xFF);
		output[4] = (byte) (pos - 5 >> 0 & 0xFF);
		clear(block);
		return output;
	}
	
	/*==========================================================================================*/
	/** 입력된 메시지를 암호화 처리한다. (16바이트 블록 패딩 규칙, 4바이트 길이 필드) */
	public byte[] encryptEx(byte[] plain) throws KSException {
		if (plain == null || plain.length == 0)
			throw new KSException(-216, "Invalid input");

		int padLen = 0;
		
		if(isKSCAndSinhanBank_EITC)
		{
			// block length for sc crypto module is 16 bytes
			int plainLen = plain.length + 4 + 4 + 1;
			padLen = (16 - plainLen % 16) % 16;
		}
		else
		{
			// block length for sc crypto module is 16 bytes
			int plainLen = plain.length + 4 + 4;
			padLen = 16 - plainLen % 16;
		}
		
		byte[] block = new byte[plain.length + 4 + 4 + padLen + (isKSCAndSinhanBank_EITC ? 1 : 0)];
		int pos = 0;

		/*
		 * Sequence Number (4Bytes) (Network Byte order, MSB->LSB)
		 */
		mClientSeq++;
		block[pos++] = (byte) (mClientSeq >> 24 & 0xFF);
		block[pos++] = (byte) (mClientSeq >> 16 & 0xFF);
		block[pos++] = (byte) (mClientSeq >> 8 & 0xFF);
		block[pos++] = (byte) (mClientSeq >> 0 & 0xFF);

		/*
		 * Length
		 */
		block[pos++] = (byte) (plain.length >> 24 & 0xFF);
		block[pos++] = (byte) (plain.length >> 16 & 0xFF);
		block[pos++] = (byte) (plain.length >> 8 & 0xFF);
		block[pos++] = (byte) (plain.length >> 0 & 0xFF);

		/*
		 * Content (n Bytes)
		 */
		System.arraycopy(plain, 0, block, pos, plain.length);
		pos += plain.length;

		/*
		 * Padding
		 */
		int i;
		if(isKSCAndSinhanBank_EITC)
		{
			for (i = 0; i < padLen + 1; i++) {
				block[pos++] = (byte) padLen;
			}
		}
		else
		{
			for (i = 0; i < padLen; i++) {
				block[plain.length + 8 + i] = (byte) padLen;
			}
		}

		KSSeed seed = new KSSeed();
		byte[] encrypted = seed.CBCEncrypt(block, mClientIv, mClientKey);
		
		pos = 7;
		byte[] output = new byte[     // KS.ART data protocol
				7    /*header*/
					+1    /*session id length*/
					+mSid.length
					+4 /* content length */
					+encrypted.length
					+20/*mac*/]; 
		
		/*
		 * Session ID Length (1 Byte)
		 */
		output[pos++] = (byte) mSid.length;

		/*
		 * Session ID
		 */
		System.arraycopy(mSid, 0, output, pos, mSid.length);
		pos += mSid.length;

		/*
		 * Content Length (4 Bytes, network byte order)
		 */
		output[pos++] = (byte) (encrypted.length >> 24 & 0xFF);
		output[pos++] = (byte) (encrypted.length >> 16 & 0xFF);
		output[pos++] = (byte) (encrypted.length >> 8 & 0xFF);
		output[pos++] = (byte) (encrypted.length >> 0 & 0xFF);

		/*
		 * Encrypted Message (n Bytes)
		 */
		System.arraycopy(encrypted, 0, output, pos, encrypted.length);
		pos += encrypted.length;

		byte[] macSrc = new byte[1/*sid length size*/ + mSid.length + 4 + encrypted.length];
		System.arraycopy(output, 7, macSrc, 0, macSrc.length);
		/*
		 * Mac (HMAC-SHA) (20 Bytes)
		 */
		byte[] mac = getMac(mClientMacSecret, macSrc);
		System.arraycopy(mac, 0, output, pos, 20);
		pos += 20;

		/*
		 * KS.ART Header
		 */
		output[0] = (byte) 3; // Application Data
		output[1] = (byte) 2; // KS.ART Version
		output[2] = isKSCAndSinhanBank_EITC ? (byte)1 : (byte)4; // KSC Version
		output[3] = (byte) (pos - 7 >> 24 & 0xFF);
		output[4] = (byte) (pos - 7 >> 16 & 0xFF);
		output[5] = (byte) (pos - 7 >> 8 & 0xFF);
		output[6] = (byte) (pos - 7 >> 0 & 0xFF);
		clear(block);
		return output;
	}

	/*==========================================================================================*/
	/**
	 * encryptB64메소드는 암호화할 데이터를 encrypt 메소드로 데이터암호화를 하고, com.selvetra.ks.KSBase64 클래스의 encode메소드를
	 * 사용하여 바이너리 데이터를 글자로 변환해서 리턴한다.
	 * 
	 * @param plain
	 *            : 암호화할 데이터
	 * @throws KSException
	 * @throws IOException
	 */
	public String encryptB64(byte[] plain) throws IOException, KSException {
		byte[] encrypted = encrypt(plain); // 암호화 처리
		return new String(KSBase64.encode(encrypted)); // Base64 문자열생성
	}
	
	/*==========================================================================================*/
	/** 서버로부터 받은 암호문의 CBC 복호화 처리를 수행한다. */
	public byte[] decrypt(byte[] in) throws KSException {
		if (mIsLength4Byte) return decryptEx(in);
		
		if (in == null || in.length == 0)
			throw new KSException(-217, "Invalid input");

		int pos = 0;
		if (in[pos++] != 3)
			throw new KSException(-217, "Invalid content type");
		if (in[pos++] != 2)
			throw new KSException(-217, "Invalid version");
		pos++;

		int cLen;
		cLen = in[pos++] & 0xFF;
		cLen <<= 8;
		cLen |= in[pos++] & 0xFF;
		
		if ((cLen + pos)!=in.length)
			throw new KSException(-217, "Invalid message length");

		// Session ID
		int len = in[pos++];
		if (mSid.length != len)
			throw new KSException(-217, "Invalid session id length");

		for (int i = 0; i < len; i++) {
			if (in[pos + i] != mSid[i])
				throw new KSException(-217, "Invalid session id not matched");
		}
		pos += len;

		/* Mac Verification */
		byte[] macSrc = new byte[(cLen-20)];
		System.arraycopy(in, 5, macSrc, 0, macSrc.length);
		byte[] mac = getMac(mServerMacSecret, macSrc);
		int mLen = macSrc.length;
		//check MAC
		for (int i = 0; i < 20; i++) {
			if (mac[i] != in[5 + mLen + i]) 
				throw new KSException(-217, "Bad mac");
		}

		// Get encrypted block
		len = in[pos++] & 0xFF;
		len <<= 8;
		len |= in[pos++] & 0xFF;
		byte[] encBlock = new byte[len];
		System.arraycopy(in, pos, encBlock, 0, len);

		KSSeed seed = new KSSeed();
		byte[] decrypted = seed.CBCDecrypt(encBlock, mServerIv, mServerKey);
		
		if(isKSCAndSinhanBank_EITC)
		{
			if (decrypted[decrypted.length - 1] > 15)
				throw new KSException(-217, "Invalid padding. padLen = " + decrypted[decrypted.length - 1]);
		}
		else
		{
			if (decrypted[decrypted.length - 1] > 16)
				throw new KSException(-217, "Invalid padding. padLen = " + decrypted[decrypted.length - 1]);
		}
		
		// Sequence Number
		int seq = 0;
		for (int i = 0; i < 4; i++) {
			seq <<= 8;
			seq |= decrypted[i] & 0xFF;
		}
		if (seq != mServerSeq + 1)
			throw new KSException(-217, "Invalid sequence number");
		mServerSeq = seq;
		pos = 4;

		// Length
		len = decrypted[pos++] & 0xFF;
		len <<= 8;
		len |= decrypted[pos++] & 0xFF;
		
		byte[] output = new byte[len];
		System.arraycopy(decrypted, pos, output, 0, len);
		
		return output;
	}

	/*==========================================================================================*/
	/** 서버로부터 받은 암호문(4바이트 길이 필드)의 CBC 복호화 처리를 수행한다. */
	public byte[] decryptEx(byte[] in) throws KSException {
		if (in == null || in.length == 0)
			throw new KSException(-217, "Invalid input");

		int pos = 0;
		if (in[pos++] != 3)
			throw new KSException(-217, "Invalid content type");
		if (in[pos++] != 2)
			throw new KSException(-217, "Invalid version");
		pos++;

		int cLen;
		cLen = in[pos++] & 0xFF;
		cLen <<= 8;
		cLen |= in[pos++] & 0xFF;
		cLen <<= 8;
		cLen |= in[pos++] & 0xFF;
		cLen <<= 8;
		cLen |= in[pos++] & 0xFF;
		
		if ((cLen + pos)!=in.length)
			throw new KSException(-217, "Invalid message length");

		/* Session ID */
		int len = in[pos++];
		if (mSid.length != len)
			throw new KSException(-217, "Invalid session id length");

		for (int i = 0; i < len; i++) {
			if (in[pos + i] != mSid[i])
				throw new KSException(-217, "Invalid session id not matched");
		}
		pos += len;

		/* Mac Verification */
		byte[] macSrc = new byte[(cLen-20)];
		System.arraycopy(in, 7, macSrc, 0, macSrc.length);
		byte[] mac = getMac(mServerMacSecret, macSrc);
		int mLen = macSrc.length;
		// check MAC
		for (int i = 0; i < 20; i++) {
			if (mac[i] != in[7 + mLen + i]) 
				throw new KSException(-217, "Bad mac");
		}

		/* Get encrypted block */
		len = in[pos++] & 0xFF;
		len <<= 8;
		len |= in[pos++] & 0xFF;
		len <<= 8;
		len |= in[pos++] & 0xFF;
		len <<= 8;
		len |= in[pos++] & 0xFF;
		byte[] encBlock = new byte[len];
		System.arraycopy(in, pos, encBlock, 0, len);

		KSSeed seed = new KSSeed();
		byte[] decrypted = seed.CBCDecrypt(encBlock, mServerIv, mServerKey);
		
		if(isKSCAndSinhanBank_EITC)
		{
			if (decrypted[decrypted.length - 1] > 15)
				throw new KSException(-217, "Invalid padding. padLen = " + decrypted[decrypted.length - 1]);		
		}
		else
		{
			if (decrypted[decrypted.length - 1] > 16)
				throw new KSException(-217, "Invalid padding. padLen = " + decrypted[decrypted.length - 1]);
		}
		
		/* Sequence Number */
		int seq = 0;
		for (int i = 0; i < 4; i++) {
			seq <<= 8;
			seq |= decrypted[i] & 0xFF;
		}
		if (seq != mServerSeq + 1)
			throw new KSException(-217, "Invalid sequence number");
		mServerSeq = seq;

		pos = 4;
		/* Length */
		len = decrypted[pos++] & 0xFF;
		len <<= 8;
		len |= decrypted[pos++] & 0xFF;
		len <<= 8;
		len |= decrypted[pos++] & 0xFF;
		len <<= 8;
		len |= decrypted[pos++] & 0xFF;
		
		byte[] output = new byte[len];
		System.arraycopy(decrypted, pos, output, 0, len);
		
		return output;
	}

	/*==========================================================================================*/
	/**
	 * 입력 배열의 내용을 난수로 덮어쓴다.
	 * 
	 * @param input
	 */
	private void clear(byte[] input) {
		if (input != null) {
			if (mRandom == null)
				mRandom = new SecureRandom();
			mRandom.nextBytes(input);
		}
	}

	/*==========================================================================================*/
	/**
	 * Base64로 인코딩된 암호문을 디코딩하여 복호화한다.
	 * 
	 * @param cipher
	 * @return 복호화된 데이터
	 * @throws IOException
	 * @throws KSException
	 */
	public byte[] decryptB64(String cipher) throws IOException, KSException {
		return decrypt(KSBase64.decode(cipher));
	}

	/*==========================================================================================*/
	/**
	 * 공개정보(publicInfo) 뒤에 인증서 공개키로 암호화한 개인정보(privateInfo)를 이어 붙인다.
	 * (PKCS#1 v1.5 공개키 암호화 방식)
	 * 
	 * @param publicInfo
	 *            , privateInfo, cert
	 * @return deuxEncryptedMsg - 공개정보 + 개인정보(인증서 공개키로 암호화)
	 * @throws IOException
	 * @throws KSException
	 */
	public byte[] deuxEncrypt(byte[] publicInfo, byte[] privateInfo, byte[] cert) throws IOException,
			KSException {
		KSX509Util x509 = new KSX509Util(cert);
		KSPkcs1PublicKey pubKey = x509.getPkcs1PublicKey();
		KSPkcs1 pkcs1 = new KSPkcs1();
		byte[] encPrivateInfo = pkcs1.RsaesPkcs1V15Encrypt(pubKey, privateInfo);

		// generate deux-encrypted message
		int pos = 0;
		byte[] deuxEncryptedMsg = new byte[publicInfo.length + encPrivateInfo.length];
		System.arraycopy(publicInfo, 0, deuxEncryptedMsg, pos, publicInfo.length);
		pos += publicInfo.length;
		System.arraycopy(encPrivateInfo, 0, deuxEncryptedMsg, pos, encPrivateInfo.length);

		return deuxEncryptedMsg;
	}

	/*==========================================================================================*/
	/**
	 *  프로토콜 정책 설정
	 */
	public static boolean isKSCAndSinhanBank_EITC = false; // KSC 버전 1 프로파일 및 패딩 규칙 사용 여부
	public static int numByte = 2; // Length indication byte number
	public static boolean mIsLength4Byte = false; // 길이 필드 4바이트 사용 여부
	public KSClient() {
		
	}

	/** 길이 필드 4바이트 사용 여부를 지정하는 생성자 (모든 인스턴스에 적용된다.) */
	public KSClient(boolean isLength4Byte) {
		this.mIsLength4Byte = isLength4Byte;
	}	
	
	/** 객체생성을 위해 필요한 인증서 선언 */
	public KSClient(byte[] cert) {
		mCertificate = new byte[cert.length];
		System.arraycopy(cert, 0, mCertificate, 0, cert.length);
	}

	/** 객체생성을 위해 인증서 경로 선언 */
	public KSClient(String certpath) {
		byte[] svrCert = null;
		svrCertPath = certpath;
		try {
			svrCert = KSUtil.readFile(certpath);
		} catch (Exception e) {
			return;
		}
		mCertificate = new byte[svrCert.length];
		System.arraycopy(svrCert, 0, mCertificate, 0, svrCert.length);
	}
	String svrCertPath = null;
}
