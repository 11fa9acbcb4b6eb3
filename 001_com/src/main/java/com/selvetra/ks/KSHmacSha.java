package com.selvetra.ks;

///////////////////////////////////////////////////////////////////////////////////////
////
////
//// HMAC SHA1
////
////
////     SHS를 이용하도록 구현한 실제적인 HMAC(SHA)
////
////
///////////////////////////////////////////////////////////////////////////////////////

class KSHmacSha {
	public static final int HMACSHA_MAXCBLOCK = 64;
	private byte[] mKey = new byte[HMACSHA_MAXCBLOCK];
	private int mKeyLen;
	private KSSha1 sha;

	public KSHmacSha(byte[] macKey) {
		mKeyLen = (macKey.length > HMACSHA_MAXCBLOCK) ? HMACSHA_MAXCBLOCK : macKey.length;
		System.arraycopy(macKey, 0, mKey, 0, mKeyLen);

		byte[] ipad = new byte[HMACSHA_MAXCBLOCK];
		for (int i = 0; i < HMACSHA_MAXCBLOCK; i++)
			ipad[i] = (byte) (mKey[i] ^ 0x36);

		sha = new KSSha1();

		sha.update(ipad, 0, ipad.length);

	}

	////
	//// 메시지 데이터를 주어서 Hash Context 를 update 시킨다. 
	////
	public void update(byte[] in) {
		sha.update(in, 0, in.length);
	}


	////
	//// 메시지의 Hashing 작업을 끝낸다.
	////
	public byte[] doFinal() {

		byte[] iHash = new byte[20];
		sha.doFinal(iHash, 0); // Finish Hash
		byte[] opad = new byte[HMACSHA_MAXCBLOCK];
	
		for (int i = 0; i < HMACSHA_MAXCBLOCK; i++)
			opad[i] = (byte) (mKey[i] ^ 0x5c);

		KSSha1 result = new KSSha1();

		result.update(opad, 0, opad.length);
		result.update(iHash, 0, iHash.length);
   
		byte[] temp = new byte[20];
		result.doFinal(temp, 0); // Finish Hash

		// 사용이 끝난 키를 메모리에서 지운다
		for (int i = 0; i < mKey.length; i++) {
			mKey[i] = 0x00;
		}

		return temp;

	}



}
