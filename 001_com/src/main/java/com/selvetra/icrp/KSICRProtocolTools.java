package com.selvetra.icrp;

import com.selvetra.ks.KSException;
import com.selvetra.ks.KSHex;
import com.selvetra.ks.KSNative;
import com.selvetra.ks.KSSeed;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Hashtable;

public class KSICRProtocolTools {

	public final static int MAX_PROTOCOL_DATA_LENGTH = 8192; 

	public final static String CODE_ERR_NULL_CERTPLUSKEY = "NL100";
	public final static String CODE_ERR_NULL_DATA = "NL101";
	public final static String CODE_ERR_NULL_CERT = "NL102";
	public final static String CODE_ERR_NULL_IV = "NL103";
	public final static String CODE_ERR_NULL_KEY = "NL104";
	public final static String CODE_ERR_NULL_RANDOMVALUE = "NL105";
	public final static String CODE_ERR_NULL_PRIKEY = "NL106";
	public final static String CODE_ERR_NULL_USERRANDOMINPUT = "NL107";
	public final static String CODE_ERR_NULL_INDEX = "NL108";


	public final static String CODE_ERR_PT_ENCRYPTION = "PT200";
	public final static String CODE_ERR_PT_DECRYPTION = "PT201";
	public final static String CODE_ERR_PT_INVALID_TYPE = "PT202";
	public final static String CODE_ERR_PT_LENGTH = "PT203";
	public final static String CODE_ERR_PT_MAKE_INDEX = "PT204";	
	public final static String CODE_ERR_PT_PICK_LENGTH = "PT205";
	public final static String CODE_ERR_PT_PICK_CERTPLUSKEY = "PT206";

	public final static String CODE_ERR_NET_CONNECTION_FAIL = "NT110";
	public final static String CODE_ERR_NET_READ = "NT301";
	public final static String CODE_ERR_NET_WRITE = "NT302";

	public final static String CODE_ERR_CL_SAVE_CERT_AND_KEY_FAIL = "CL400";	
	


	public static boolean hashFlag = false;


	/*************************************************************************
	 * makeRequestData_R : index + stock code 요청 데이터 생성
	 *************************************************************************/
	protected byte[] makeRequestData_R(String type, byte[] index, byte[] stockCode) throws KSICRProtocolException {

		//1. INDEX value NullCheck
		if (index == null) throw new KSICRProtocolException(CODE_ERR_NULL_INDEX);

		//2. index length 의 초기값(45)
		byte[] headerPlusIndex  = new byte[45+stockCode.length];   // 메세지 타입(2)+ Length(2)+ View Index(40) + Stock code length(1)+ Stockcode(?) 

		//3. Message Type 및 Length 설정
		byte[] typeToByte = type.getBytes();						//메시지 타입
		for (int i=0; i<2; i++)
			headerPlusIndex[i] += typeToByte[i];                    //타입 입력		

		headerPlusIndex[2] = (byte)((index.length+1+stockCode.length >>> 8) & 0xFF);
		headerPlusIndex[3] = (byte)((index.length+1+stockCode.length) & 0xFF);


		//4. View index 설정
		System.arraycopy(index,0, headerPlusIndex, 4, index.length);     

		headerPlusIndex[44] = (byte)(stockCode.length & 0xFF); 

		//5. Stock code 설정
		System.arraycopy(stockCode,0, headerPlusIndex, 45, stockCode.length);     


		return headerPlusIndex;
	}


	/*************************************************************
	 * 암호화 대상 인증서 및 개인키 버퍼 생성 함수
	 ************************************************************/
	protected byte[] makeCertPlusKey(byte[] cert, byte[] priKey){

		byte[] certPlusKey = new byte[cert.length+2+priKey.length+2];

		certPlusKey[0] = (byte)((cert.length>>> 8) & 0xFF);           	  //certificate length					
		certPlusKey[1] = (byte)(cert.length & 0xFF);
		System.arraycopy(cert,0,certPlusKey,2,cert.length);                        // copy cert

		certPlusKey[cert.length+2] = (byte)((priKey.length>>> 8) & 0xFF);           	  //Pri key length					
		certPlusKey[cert.length+2+1] = (byte)(priKey.length & 0xFF);									
		System.arraycopy(priKey,0,certPlusKey,cert.length+2+2,priKey.length);                     // copy priKey

		return certPlusKey;
	}


	/*************************************************************
	 * Kmcert/Key 포함 확장 인증서 및 개인키 버퍼 생성 함수
	 ************************************************************/
	protected byte[] makeCertPlusKeyPlusKmCertPlusKmKey(byte[] cert, byte[] priKey, byte[] kmCert, byte[] kmKey){

		byte[] certPlusKey = new byte[2+cert.length+2+priKey.length + 2+kmCert.length+2+kmKey.length];

		certPlusKey[0] = (byte)((cert.length>>> 8) & 0xFF);           	  //certificate length					
		certPlusKey[1] = (byte)(cert.length & 0xFF);
		System.arraycopy(cert,0,certPlusKey,2,cert.length);                        // copy cert

		certPlusKey[cert.length+2] = (byte)((priKey.length>>> 8) & 0xFF);           	  //Pri key length					
		certPlusKey[cert.length+2+1] = (byte)(priKey.length & 0xFF);									
		System.arraycopy(priKey,0,certPlusKey,cert.length+2+2,priKey.length);                     // copy priKey

		certPlusKey[2+cert.length+2+priKey.length] = (byte)((kmCert.length>>> 8) & 0xFF);           	  //km certificate length					
		certPlusKey[2+cert.length+2+priKey.length+1] = (byte)(kmCert.length & 0xFF);
		System.arraycopy(kmCert,0,certPlusKey,2+cert.length+2+priKey.length+2,kmCert.length);       //copy km cert

		certPlusKey[2+cert.length+2+priKey.length+2+kmCert.length] = (byte)((kmKey.length>>> 8) & 0xFF);           	  //km key length					
		certPlusKey[2+cert.length+2+priKey.length+2+kmCert.length+1] = (byte)(kmKey.length & 0xFF);									
		System.arraycopy(kmKey,0,certPlusKey,2+cert.length+2+priKey.length+2+kmCert.length+2,kmKey.length);     // copy km Key

		return certPlusKey;
	}



	/*************************************************************************
	 * makeRequestData_S1 : index + 암호화된 cert/key 요청 데이터 생성
	 *************************************************************************/
	protected byte[] makeRequestData_S1(String type, String userRandomValue, byte[] certPlusKey) throws KSICRProtocolException, KSException {

		Hashtable<String,Object>  hashtable = new Hashtable<String,Object>();

		hashtable = makeIndexFromUser(userRandomValue, 0);
		byte[] index = (byte[])hashtable.get("INDEX");    	    //index 40byte								
		byte[] sKey = (byte[])hashtable.get("SEED_SKEY");			//SEED key for Encryption
		byte[] iv = (byte[])hashtable.get("SEED_IV");				//SEED IV for Encryption

		//SEED key, iV 를 select 한후,  cert, priKey length, 전자서명 cert/key 의 버퍼 Encryption
		byte[] encryptedCert = null;
		encryptedCert = SeedEncryption(certPlusKey, iv, sKey);//  cert/pricKey 의 버퍼 :: (2+cert.length+2+priKey.length)  에 대한 SEED 암호화				

		byte[] header  = new byte[46+encryptedCert.length];  
		//         메세지 타입(2)+ Length(2)+ View Index(40) + encryptedCert cert/Key Buffer Length(2) + encryptedCert (?)

		// Message Type 및 Length 설정
		byte[] typeToByte = type.getBytes(); 				 //메시지 타입
		for (int i=0; i<2; i++)  header[i] += typeToByte[i]; //타입 입력		

		header[2] = (byte)((index.length+2+encryptedCert.length >>> 8) & 0xFF);
		header[3] = (byte)((index.length+2+encryptedCert.length) & 0xFF);

		//(cert/priKey Buffer 를 Seed Encryption 한 결과 설정)
		System.arraycopy(index,0,header,4,index.length);  // copy index 4부터 header 셋팅.

		header[4+index.length] = (byte)((encryptedCert.length>>> 8) & 0xFF);           	  //encrypted cert/Key Buffer length					
		header[4+index.length+1] = (byte)(encryptedCert.length & 0xFF);
		System.arraycopy(encryptedCert,0,header,4+index.length+2,encryptedCert.length);     //copy encrypted cert/key Buffer

		return header;
	}




	/*************************************************************************
	 * makeRequestData_S2 : signType 포함 요청 데이터 생성
	 *************************************************************************/
	protected byte[] makeRequestData_S2(String type, String userRandomValue, byte[] stockCode, int hashFlag, byte[] dn, byte[] certPlusKey) throws KSICRProtocolException, KSException {

		Hashtable<String,Object>  hashtable = new Hashtable<String,Object>();

		hashtable = makeIndexFromUser(userRandomValue, hashFlag);
		byte[] index = (byte[])hashtable.get("INDEX");    	    //index 40byte								
		byte[] sKey = (byte[])hashtable.get("SEED_SKEY");			//SEED key for Encryption
		byte[] iv = (byte[])hashtable.get("SEED_IV");				//SEED IV for Encryption

		//SEED key, iV 를 select 한후,  cert, priKey length, 전자서명 cert/key 의 버퍼 Encryption
		byte[] encryptedCert = null;
		encryptedCert = SeedEncryption(certPlusKey, iv, sKey);//  cert/pricKey 의 버퍼 :: (2+cert.length+2+priKey.length)  에 대한 SEED 암호화				



		byte[] header  = new byte[45+stockCode.length+1+1+dn.length+2+encryptedCert.length];  
		//         메세지 타입(2)+ Length(2)+ View Index(40)+ Stock code length(1)+ Stockcode(?) + signType(1) + dn length(1) + dn(?) + encryptedCert length(2) + encryptedCert(?)

		// Message Type 및 Length 설정
		byte[] typeToByte = type.getBytes(); 				 //메시지 타입
		for (int i=0; i<2; i++)  header[i] += typeToByte[i]; //타입 입력		

		// index : 40Bytes+stock code length 1Byte+stock code(? Byte)+ signType 1Byte+dn length 1Byte+dn(? Bytes) + encryptedCert cert/Key Buffer(2)+encryptedCert(?)
		header[2] = (byte)((index.length+1+stockCode.length+1+1+dn.length+2+encryptedCert.length >>> 8) & 0xFF);
		header[3] = (byte)((index.length+1+stockCode.length+1+1+dn.length+2+encryptedCert.length) & 0xFF);

		//View index 설정
		System.arraycopy(index,0,header,4,index.length);     

		//stock code length 설정
		header[44] = (byte)(stockCode.length & 0xFF);     

		//stock code 설정
		System.arraycopy(stockCode,0, header, 4+index.length+1, stockCode.length);     

		//signType 설정
		header[4+index.length+1+stockCode.length] = (byte)(hashFlag & 0xFF);


		//dn length 설정
		header[4+index.length+1+stockCode.length+1] = (byte)(dn.length & 0xFF);

		//dn 설정
		System.arraycopy(dn,0, header, 4+index.length+1+stockCode.length+1+1, dn.length);     


		//(cert/priKey Buffer 를 Seed Encryption 한 결과 설정)         
		header[4+index.length+1+stockCode.length+1+1+dn.length] = (byte)((encryptedCert.length>>> 8) & 0xFF);           	  //encrypted cert/Key Buffer length					
		header[4+index.length+1+stockCode.length+1+1+dn.length+1] = (byte)(encryptedCert.length & 0xFF);
		System.arraycopy(encryptedCert,0,header,4+index.length+1+stockCode.length+1+1+dn.length+2,encryptedCert.length);     //copy encrypted cert/key Buffer

		return header;
	}





	/*************************************************************************
	 * SEED Encryption 함수 
	 *************************************************************************/
	protected byte[] SeedEncryption(byte[] certPlusKey, byte[] iv, byte[] Key) throws KSICRProtocolException, KSException {

		//1. null 에 대한 에러처리
		if(certPlusKey == null) throw new KSICRProtocolException(CODE_ERR_NULL_CERTPLUSKEY); 				
		if(iv == null) throw new KSICRProtocolException(CODE_ERR_NULL_IV); 
		if(Key == null) throw new KSICRProtocolException(CODE_ERR_NULL_KEY); 

		byte[] encryptedCert = null;
		//2. cert, priKey Buffer 의 사이즈 구함...
		int plainLen = certPlusKey.length;

		//3. 사이즈에 padding 작업
		int padLen = 16- plainLen % 16;
		byte[]  block  = new byte[plainLen + padLen] ;

		System.arraycopy(certPlusKey,0,block,0,plainLen);              //Buffer data, and cert/priKey Buffer Data copy

		for (int i = 0; i < padLen; i++)
			block[plainLen + i] = (byte)padLen;

		//4. SEED 으로  암호화 실시.
		KSSeed seed = new KSSeed();
		encryptedCert=seed.CBCEncrypt(block, iv, Key);

		return encryptedCert;
	}

	/*************************************************************************
	 * SEED Decryption 함수 
	 *************************************************************************/
	protected byte[] SeedDecryption(byte[] encryptedCert, byte[] iv, byte[] Key) throws KSICRProtocolException, KSException {

		//1. null 에 대한 에러처리
		if(encryptedCert == null) throw new KSICRProtocolException(CODE_ERR_NULL_CERTPLUSKEY); 				
		if(iv == null) throw new KSICRProtocolException(CODE_ERR_NULL_IV); 
		if(Key == null) throw new KSICRProtocolException(CODE_ERR_NULL_KEY); 

		byte[] certPlusKey = null;


		//2. SEED 복호화 실시.
		KSSeed seed = new KSSeed();
		byte[] out = seed.CBCDecrypt(encryptedCert, iv, Key);


		//3. padding 길이 구하기.
		int padLen = out[out.length-1];

		// Invalid padding
		if (padLen > 16 || padLen < 1) throw new KSICRProtocolException(CODE_ERR_PT_DECRYPTION);

		//4. SEED Decryption 한 결과에서  불필요한 Buffer 를 자르기.

		certPlusKey = new byte[out.length-padLen];

		System.arraycopy(out, 0, certPlusKey, 0, out.length-padLen);

		return certPlusKey;            

	}




	/*************************************************************************
	 * pickTypeToString : message type buffer(2Byte)를  String 으로 변환
	 *************************************************************************/
	protected String pickTypeToString(byte[] data) {
		byte[] typeToString = new byte[2];

		for (int i=0; i<2; i++)
			typeToString[i] += data[i];	                                  //첫의 2Byte 값을 String 변환 type Buffer 생성.

		String type = new String(typeToString);                           //Type Buffer -> String

		return type;
	}

	/*************************************************************************
	 * pickLengthWithoutIndexLength : length excluding index length
	 *************************************************************************/
	protected int pickLengthWithoutIndexLength(byte[] data) throws KSICRProtocolException {
		final int INDEX_LENGTH = 40;					//index Buffer length (40Byes)

		int length = ((data[2] & 0xff) * 0x100) + ((data[3] & 0xff) );

		if (length < 0 || length > MAX_PROTOCOL_DATA_LENGTH) throw new KSICRProtocolException(CODE_ERR_PT_LENGTH);


		return (length - INDEX_LENGTH);
	}


	/*************************************************************************
	 * pickCode from receiveData
	 *************************************************************************/
	protected byte[] pickCode(byte[] data){

		int codeLength = data[0];

		byte[] code = new byte[codeLength];

		System.arraycopy(data, 1, code, 0, codeLength);


		return code;
	}



	/*************************************************************************
	 * pickCodeToString : code buffer -> String
	 *************************************************************************/
	protected String pickCodeToString(byte[] data){

		byte[] value = pickCode(data);

		String codeToString = new String(value);

		return codeToString;
	}

	/*************************************************************************
	 * pickMessage from receiveData
	 *************************************************************************/
	protected byte[] pickMessage(byte[] data){

		int codeLength = pickCode(data).length;

		int messageLength = ((data[1+codeLength] & 0xff) * 0x100) + ((data[1+codeLength+1] & 0xff) );

		byte[] message = new byte[messageLength];

		System.arraycopy(data, 1+codeLength+2, message, 0, messageLength);

		return message;
	}

	/*************************************************************************
	 * pickMessageToString : message buffer -> String
	 *************************************************************************/
	protected String pickMessageToString(byte[] data){

		String messageToString = new String(pickMessage(data));

		return messageToString;

	}



	/*************************************************************************
	 * pickCertPlusKey from receiveData
	 *************************************************************************/
	protected byte[] pickCertPlusKey(byte[] data, byte[] iv, byte[] Key) throws KSICRProtocolException, KSException {

		if(data == null) throw new KSICRProtocolException(CODE_ERR_NULL_DATA);      //data 가 null Exception Error 처리			
		if(iv == null) throw new KSICRProtocolException(CODE_ERR_NULL_IV);          //null  Exception Error 처리		
		if(Key == null) throw new KSICRProtocolException(CODE_ERR_NULL_KEY);        //null  Exception Error 처리		

		byte[] certPlusKey = null;
		byte[] encryptedCert = null;

		int codeLength = pickCode(data).length;                //code length 구하기.
		int messageLength = pickMessage(data).length;          //message length 구하기.

		int encryptedCertLength = ((data[codeLength+1+messageLength+2] & 0xff) * 0x100) + ((data[codeLength+1+messageLength+2+1] & 0xff) );
		//cert 의 Encryption Length (2Byes) 값 구하기.

		encryptedCert = new byte[encryptedCertLength];     		//Encrypted Cert Length Buffer 생성
		certPlusKey = new byte[encryptedCertLength];     		//Encrypted Cert Length Buffer 생성

		System.arraycopy(data, codeLength+1+messageLength+2+2, encryptedCert, 0, encryptedCertLength);//data 에서 Encrypted Cert Length만큼 Buffer 에 복사

		certPlusKey = SeedDecryption(encryptedCert, iv, Key);             //SEED 복호화 실시

		return certPlusKey;
	}



	/*************************************************************************
	 * pickCert from certPlusKey
	 *************************************************************************/
	protected byte[] pickCert(byte[] certPlusKey) {

		byte[] cert = null;

		int certLength = ((certPlusKey[0] & 0xff) * 0x100) + ((certPlusKey[1] & 0xff) );     //cert 의 Length (2Byes) 값 구하기.

		cert = new byte[certLength]; 				                     //cert length Buffer 생성
		System.arraycopy(certPlusKey, 2, cert, 0, certLength);           //cert 추출

		return cert;
	}



	/*************************************************************************
	 * pickKey from certPlusKey
	 *************************************************************************/
	protected byte[] pickKey(byte[] certPlusKey){

		int certLength = pickCert(certPlusKey).length;                         //vertifyCert 길이 구하고.

		int keyLength = ((certPlusKey[2+certLength] & 0xff) * 0x100) + ((certPlusKey[2+certLength+1] & 0xff) );      //Key 의 Length (2Byes) 값 구하기.

		byte[] key = new byte[keyLength];					              //Key length Buffer 생성

		System.arraycopy(certPlusKey, 2+certLength+2, key, 0, keyLength);//Key 추출

		return key;

	}



	/*************************************************************************
	 * pickKmCert from certPlusKey 
	 *************************************************************************/
	protected byte[] pickKmCert(byte[] certPlusKey){

		int certLength = pickCert(certPlusKey).length;                         //vertifyCert 길이 구하고.	
		int keyLength = ((certPlusKey[2+certLength] & 0xff) * 0x100) + ((certPlusKey[2+certLength+1] & 0xff) );      //Key 의 Length (2Byes) 값 구하기.
		int kmCertLength = ((certPlusKey[2+certLength+2+keyLength] & 0xff) * 0x100) + ((certPlusKey[2+certLength+2+keyLength+1] & 0xff) ); //KmCert 의 Length (2Byes) 값 구하기.

		byte[] kmCert = new byte[kmCertLength];					     //KmCert length Buffer 생성

		System.arraycopy(certPlusKey, 2+certLength+2+keyLength+2, kmCert, 0, kmCertLength);//km Cert 추출

		return kmCert;
	}


	/*************************************************************************
	 * pickKmKey from certPlusKey
	 *************************************************************************/
	protected byte[] pickKmKey(byte[] certPlusKey){

		int certLength = pickCert(certPlusKey).length;                         //vertifyCert 길이 구하고.	
		int keyLength = ((certPlusKey[2+certLength] & 0xff) * 0x100) + ((certPlusKey[2+certLength+1] & 0xff) );      //Key 의 Length (2Byes) 값 구하기.
		int kmCertLength = ((certPlusKey[2+certLength+2+keyLength] & 0xff) * 0x100) + ((certPlusKey[2+certLength+2+keyLength+1] & 0xff) ); //KmCert 의 Length (2Byes) 값 구하기.	
		int kmKeyLength = ((certPlusKey[2+certLength+2+keyLength+2+kmCertLength] & 0xff) * 0x100) + ((certPlusKey[2+certLength+2+keyLength+2+kmCertLength+1] & 0xff) ); //KmKey 의 Length (2Byes) 값 구하기.

		byte[] kmKey = new byte[kmKeyLength];					     //KmKey length Buffer 생성

		System.arraycopy(certPlusKey, 2+certLength+2+keyLength+2+kmCertLength+2, kmKey, 0, kmKeyLength);//km Key 추출

		return kmKey;			
	}




	/*************************************************************************
	 * pickIndex : Index buffer를 Hash Table에서 추출.
	 *************************************************************************/
	protected byte[] pickIndex(Hashtable<String,Object>  data){
		byte[] index = (byte[])data.get("INDEX");
		return index;
	}


	/*************************************************************************
	 * pickUserRandomValue: 사용자 12 Byte Random Data 추출.
	 *************************************************************************/
	protected String pickUserRandomValue(Hashtable<String,Object>  data) throws KSICRProtocolException{
		String userRandomValue;

		if(data == null) throw new KSICRProtocolException(CODE_ERR_NULL_DATA); 

		userRandomValue = (String)data.get("USERRANDOMVALUE");    //User Random Data 추출.

		if(userRandomValue == null) throw new KSICRProtocolException(CODE_ERR_NULL_RANDOMVALUE);

		return userRandomValue;
	}


	/*************************************************************************
	 * makeIndex: System Random value 12byte 생성후 , 40Byte Index Buffer 추출
	 *************************************************************************/
	protected Hashtable<String, Object> makeIndex() {

		byte[] index = new byte[20];				        			 //index (20Bytes)
		byte[] iv = new byte[16];			            			     //for Seed encrpytion
		byte[] sKey = new byte[16];		        	        			 //for Seed encrpytion
		short randLength = 12;					                //Random Data Length(12Bytes)

		Hashtable<String, Object>  hashtable = new Hashtable<String, Object>();  //반환 버퍼 Hashtable
		SecureRandom secureRandom = null;

		try {
			secureRandom = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		byte[] rand = secureRandom.generateSeed(randLength);                    //12Byte Random Data Buffer 생성

		for (int i=0; i<12;i++){                                               //고정길이 12 Bytes의  Random Value Buffer 에 '0~9' 범위 값 할당				
			int seed = rand[i] & 0xFF;
			byte digit = (byte) ((seed % 10) + '0');
			rand[i] = digit; 
		}

		String userRand = new String(rand,0,12);                       //12 Bytes  Random Value

		if(hashFlag == false) KSNative.getInstance().icrpcore(index, sKey, iv,  rand, rand.length);

		else if(hashFlag == true) KSNative.getInstance().icrpcore2(index, sKey, iv,  rand, rand.length);

		String sha1toHex = KSHex.encodeLower(index);							// binary index 를 소문자 Hex String 으로 변환하여 sha1toHex에 저장  		
		hashtable.put("INDEX", sha1toHex.getBytes());
		hashtable.put("USERRANDOMVALUE", userRand);
		hashtable.put("SEED_SKEY", sKey);
		hashtable.put("SEED_IV", iv);

		return hashtable;
	}


	/*************************************************************************
	 * makeIndexFromUser: 사용자가 12Byte Index를 수동 세팅시 , 40Byte Index Buffer 생성
	 *************************************************************************/

	protected Hashtable<String, Object> makeIndexFromUser(String userRandomInput, int hashFlag) throws KSICRProtocolException{

		if(userRandomInput.length()!=12) throw new KSICRProtocolException(CODE_ERR_NULL_USERRANDOMINPUT);

		byte[] index = new byte[20];				        			 //index (20Bytes)
		byte[] iv = new byte[16];			            			     //for Seed encrpytion
		byte[] sKey = new byte[16];		        	        			 //for Seed encrpytion

		Hashtable<String, Object>  hashtable = new Hashtable<String, Object>();

		byte[] rand = userRandomInput.getBytes();
		String userRand = new String(rand,0,12);

		if(hashFlag == 0 ||hashFlag == 1)
			KSNative.getInstance().icrpcore(index, sKey, iv,  rand, rand.length);

		else if(hashFlag == 2 ||hashFlag == 3)
			KSNative.getInstance().icrpcore2(index, sKey, iv,  rand, rand.length);

		String sha1toHex = KSHex.encodeLower(index);							// binary index 를 소문자 Hex String 으로 변환하여 sha1toHex에 저장  		
		hashtable.put("INDEX", sha1toHex.getBytes());
		hashtable.put("USERRANDOMVALUE", userRand);
		hashtable.put("SEED_SKEY", sKey);
		hashtable.put("SEED_IV", iv);

		return hashtable;
	}
}
