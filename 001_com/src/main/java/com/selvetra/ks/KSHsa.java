package com.selvetra.ks;

import android.content.Context;

import java.io.IOException;

/**
 * 인증발급관련 프로토콜 생산/소모
 */
class KSHsa {
	
	protected KSClient mKs = new KSClient();

	private KSDH ksdh;
	private String phoneNumber;

	private byte[] mUvalue; // get from hsa

	private byte[] mVvalue;

	private byte[] M;

	protected byte[] mCert;

	protected byte[] mP8Key;

	private byte[] mMac;


	public KSHsa(){}

	/**
	 * KSHsa 생성자(생성자에서 해당 디바이스의 정보를 읽어옴, 단, 디바이스에 대한 Persmission이 설정되어 있어야함)
	 * @param c
	 * @throws KSException
	 */
	public KSHsa(Context c)  throws KSException{
		KSPhoneInfo.setPhoneInfo(c);
	}

	/**
	 * KSHsa 생성자(생성자 인자값에 지정된 전화번호로 모든 프로토콜 통신이 이루어짐.)
	 * @param idn 전화번호(10,11자리 또는 12,13자리)
	 */
	public KSHsa(String idn)  {
		KSPhoneInfo.setPhoneInfo(idn);
	}

	/**
	 * 프로토콜 전문의 헤더부분 생산
	 * [0] 프로토콜 헤더 값
	 * [1-12] 전화번호
	 * @return 프로토콜 전문 헤더(13 byte)
	 */
	private byte[] getProtocolHeader()  {
		byte[] phoneNum = getPhoneNumber();
		byte[] protocolHeader = new byte[13];
		protocolHeader[0] = KSPhoneInfo.getProtocolHeader();
		System.arraycopy(phoneNum, 0, protocolHeader, 1, 12);
		return protocolHeader;
	}


	/**
	 * 사용자의 전화번호 리턴(현재 전화번호에 대한 12byte encoding값 리턴)
	 * @return 입력된 전화번호의 12byte encoding값
	 */
	private byte[] getPhoneNumber(){
		phoneNumber = KSPhoneInfo.getPhoneNumber();
		byte[] bPhoneNumber = phoneNumber.getBytes();
		byte[] phoneNum12 = new byte[12];

		// 10자리 전화번호로 입력된 경우
		if (bPhoneNumber.length == 10) {
			System.arraycopy(bPhoneNumber, 0, phoneNum12, 0, 10);
			phoneNum12[10] = ' ';
			phoneNum12[11] = ' ';
		}
		// 11자리 전화번호로 입력된 경우
		else if (bPhoneNumber.length == 11 ) {
			System.arraycopy(bPhoneNumber, 0, phoneNum12, 0, 11);
			phoneNum12[11] = ' ';
		}
		// 12자리 전화번호로 입력된 경우
		else if (bPhoneNumber.length == 12 ) {
			System.arraycopy(bPhoneNumber, 0, phoneNum12, 0, 12);
		}
		// 13자리 전화번호로 입력된 경우
		else if (bPhoneNumber.length == 13) {
			System.arraycopy(bPhoneNumber, 0, phoneNum12, 0, 12);
		}
		return phoneNum12;
	}

	/**
	 * 지정된 경로의 서명용 인증서를 읽어 길이(2byte)를 붙인 전문을 생성한 후 KS를 통해 암호화
	 * @param path 인증서가 위치한 경로명
	 * @return 인증서 정보가 KS를 통해 암호화된 바이트배열 정보
	 * @throws KSException
	 */
	public byte[] encodeCert(String path) throws KSException {

		byte[] sendCert = null;
		try {
			sendCert = KSUtil.readFile(KSUtil.makeSignCertFilePath(path));
		}catch (IOException e) {
			e.printStackTrace();
			throw new KSException(-3201);
		}

		byte[] encodeCertMsg = new byte[sendCert.length + 2];
		encodeCertMsg[0] = (byte) ((sendCert.length >> 8) & 0xff);
		encodeCertMsg[1] = (byte) (sendCert.length & 0xff);
		System.arraycopy(sendCert, 0, encodeCertMsg, 2, sendCert.length);

		byte[] result = null;

		try {
			result = mKs.encrypt(encodeCertMsg);
		} catch (KSException ks) {
			throw ks;
		}
		return result;
	}

	/**
	 * 암복호화를 위한 Seed키 교환을 위해 KS를 초기화 함수 
	 * @return 키 교환 요청 전문
	 * @throws KSException
	 * @throws IOException
	 */
	public byte[] encode0() throws KSException, IOException{
		byte[] returnVal = null;
		try {
			returnVal = mKs.keyInit();
		} catch (KSException ks) {
			throw ks;
		}

		return returnVal;
	}

	/**
	 * 수신한 응답으로 KS의 키 교환을 완료함
	 * @param in
	 * @return
	 * @throws KSException
	 */
	public int decode0(byte[] in) throws KSException {
		try {
			return mKs.keyFinal(in);
		} catch (KSException ks) {
			throw ks;
		}
	}

	/**
	 * 프로토콜 헤더와 DH 공개키를 담은 전문을 KS로 암호화
	 * @return
	 * @throws KSException
	 */
	public byte[] encode1() throws KSException { // KSDH client

		byte[] phoneHeader = getProtocolHeader();
		ksdh = new KSDH();
		mVvalue = ksdh.getPubkey();
		byte[] encode1Msg = new byte[14 + mVvalue.length];
		System.arraycopy(phoneHeader, 0, encode1Msg, 0, 13);
		encode1Msg[13] = (byte) mVvalue.length;
		System.arraycopy(mVvalue, 0, encode1Msg, 14, mVvalue.length);

		try {
			return mKs.encrypt(encode1Msg);
		} catch (KSException ks) {
			throw ks;
		}

	}
	/**
	 * 수신 전문을 복호화하여 인증번호를 꺼냄
	 * @param in
	 * @return
	 * @throws KSException
	 */
	public byte[] decode1(byte[] in) throws KSException { // KSDH client
		byte[] result;
		try {
			result = mKs.decrypt(in);
		} catch (KSException ks) {
			throw ks;
		}		
		checkRange(result, 0, 1);
		int cNumLen = result[0];
		checkRange(result, 1, cNumLen);
		byte[] cNum = new byte[cNumLen];
		System.arraycopy(result, 1, cNum, 0, cNumLen);
		return cNum;
	}
	
	/**
	 * 프로토콜 전문을 encode 시켜주는 함수
	 * @throws KSException
	 */
	public byte[] encode2() throws KSException { // KSDH Client
		
		byte[] body = getProtocolHeader();
		
		try {
			return mKs.encrypt(body);
		} catch (KSException ks) {
			throw ks;
		}
	}

	/**
	 * 전문을 암호화 할 떄 사용하기 위해 seed키를 만드는 함수 
	 * @param in
	 * @throws KSException
	 */
	public void decode2(byte[] in) throws KSException { // KSDH Client
		byte[] result;
		if(in == null || in.length == 0 || "null".equals(in))
			throw new KSException(-214);

		try {
			result = mKs.decrypt(in);
		} catch (KSException ks) {
			throw ks;
		}

		byte[] phoneUV = null;
		byte[] signVal = null;
		byte[] cert = null;

		int pos=0; // generic index

		pos += 12;

		checkRange(result, pos, 1);
		int uLen = result[pos++] & 0x000000ff;
		if (uLen > 128)
			throw new KSException(-214);
		checkRange(result, pos, uLen);
		mUvalue = new byte[128];
		System.arraycopy(result, pos, mUvalue, 0, uLen);
		pos += uLen;

		checkRange(result, pos, 1);
		int vLen = result[pos++] & 0x000000ff;
		pos += vLen;

		checkRange(result, 0, 13+uLen+1+vLen);
		phoneUV = new byte[13+uLen+1+vLen];
		System.arraycopy(result, 0, phoneUV, 0, 13+uLen+1+vLen);

		checkRange(result, pos, 2);
		int signLen = result[pos++]&0x000000ff;
		signLen = signLen * 256;
		signLen += result[pos++]&0x000000ff;

		checkRange(result, pos, signLen);
		signVal = new byte[signLen];
		System.arraycopy(result, pos, signVal, 0, signLen);
		pos += signLen;

		checkRange(result, pos, 2);
		int certLen = result[pos++]&0x000000ff;
		certLen = certLen * 256;
		certLen += result[pos++]&0x000000ff;

		checkRange(result, pos, certLen);
		cert = new byte[certLen];
		System.arraycopy(result, pos, cert, 0, certLen);
		pos += certLen;
		checkRange(result, pos, 1);
		int MLen = result[pos++];
		checkRange(result, pos, MLen);
		M = new byte[MLen];
		System.arraycopy(result, pos, M, 0, MLen);
		// step 1: generate K
		ksdh.getK(mUvalue);
		// step 2: decrypt M and compare it with the phone number
		byte[] phoneNum = getPhoneNumber();

		byte[] recvNumber = ksdh.dhSeedDecrypt(M);
		boolean cmpRet = recvNumber != null && KSUtil.bytesCmp(recvNumber, phoneNum);

		if (!cmpRet) {
			throw new KSException(-3206);
		}

	}
	public byte[] encode3() throws KSException { // KSDH Client


		byte[] body = getProtocolHeader();
		
		try {
			return mKs.encrypt(body);
		} catch (KSException ks) {
			throw ks;
		}

	}
	
	/**
	 * 복호화 함수
	 * @param in
	 * @return
	 * @throws KSException
	 */
	public int decode3(byte[] in) throws KSException { // KSDH Client
		byte[] dresult = null;
		try {
			dresult = mKs.decrypt(in);
		} catch (KSException ks) {
			throw ks;
		}
		if (dresult == null || dresult.length < 2)
			throw new KSException(-214);
		byte[] in1 = new byte[dresult.length - 2];
		System.arraycopy(dresult, 2, in1, 0, dresult.length - 2);
		byte[] result = ksdh.dhSeedDecrypt(in1);
		int pos = 0;
		byte[] beforePMac;
		byte[] afterPMac;
		checkRange(result, pos, 2);
		int certLen = result[pos++] & 0x000000ff;
		certLen = certLen * 256;
		certLen += result[pos++] & 0x000000ff;
		checkRange(result, pos, certLen);
		mCert = new byte[certLen];
		System.arraycopy(result, pos, mCert, 0, certLen);
		pos += certLen;
		checkRange(result, pos, 2);
		int keyLen = result[pos++] & 0x000000ff;
		keyLen = keyLen * 256;
		keyLen += result[pos++] & 0x000000ff;
		checkRange(result, pos, keyLen);
		mP8Key = new byte[keyLen];
		System.arraycopy(result, pos, mP8Key, 0, keyLen);
		pos += keyLen;
		checkRange(result, pos, 1);
		int macLen = result[pos++] & 0x000000ff;
		checkRange(result, pos, macLen);
		mMac = new byte[macLen];
		System.arraycopy(result, pos, mMac, 0, macLen);
		beforePMac = new byte[certLen + keyLen + 4];
		System.arraycopy(result, 0, beforePMac, 0, certLen + keyLen + 4);
		afterPMac = mKs.getMac(ksdh.mMacKey, beforePMac);
		boolean cmpRet = KSUtil.bytesCmp(mMac, afterPMac);
		if (!cmpRet) {
			throw new KSException(-3206);
		}
		return 0;
	}

	private static void checkRange(byte[] buf, int pos, int len) throws KSException {
		if (buf == null || len < 0 || pos < 0 || pos > buf.length - len)
			throw new KSException(-214);
	}

	public byte[] getCert() {
		return mCert;
	}

	public byte[] getKey() {
		return mP8Key;
	}
	public boolean bytesCmp(byte[] src, byte[] dest) {
		int srcLen = src.length;
		int destLen = dest.length;

		if (srcLen != destLen)
			return false;

		for (int i = 0; i < srcLen; i++) {
			if (src[i] != dest[i])
				return false;
		}
		return true;
	}
}
