/*
 * Defines result codes for the certificate API as int constants, plus Korean status messages for
 * CRL checks as String constants. SUCC is 0 and every other int code is negative, in blocks such
 * as -1001, -3001 to -3008, -3100 to -3113, -3201 to -3212, -3501 to -3508, -3602/-3604 and -3700
 * to -3703. Several names share one value, so callers can only compare values, not tell those
 * names apart.
 */
package com.selvetra.ks;

/**
 * 공인인증 API에 대한 처리 결과 값 정의.
 */
public class KSResult{

	/**
	 * The only zero code. Every other int constant here is negative, including the
	 * *_NATIVE_INIT_SUCC success codes further down, so success cannot be tested by sign alone.
	 */
	public static final int SUCC = 0; 

	/**
	 * Shares -1001 with FAIL_PKCS_INVALID_PWD and PASSWORD_IS_NULL. A returned -1001 does not say
	 * which case happened, and these names cannot be separate case labels in one switch.
	 */
	public static final int FAIL_INVALID_PASSWORD = -1001;

	/**
	 * The FAIL_HSA_ codes run consecutively from -3201 to -3212 with no gaps.
	 */
	public static final int FAIL_HSA_READ_CERT = -3201;

	public static final int FAIL_HSA_ENCRYPTION = -3202;
	
	public static final int FAIL_HSA_DECRYPTION = -3203;
	
	public static final int FAIL_HSA_KEY_INIT = -3204;

	public static final int FAIL_HSA_KEY_FINAL = -3205;

	public static final int FAIL_HSA_NOT_MATCHED = -3206;

	public static final int FAIL_HSA_NETWORK_READ = -3207;

	public static final int FAIL_HSA_NETWORK_WRITE = -3208;

	public static final int FAIL_HSA_NETWORK_CONNECTION = -3209;

	public static final int FAIL_HSA_HANDSHAKE = -3210;
	
	public static final int FAIL_HSA_PUTIDV = -3211;

	public static final int FAIL_HSA_PUT_PHONENUM = -3212;
	
	public static final int FAIL_CERT_INVALID_INPUT = -3006;

	public static final int FAIL_CERT_DELETE = -3007;

	public static final int FAIL_KEY_DELETE = -3008;

	public static final int FAIL_PKCS_INVALID_PWD = -1001;

	/**
	 * Same value as FAIL_PKCS_ETC (-3005), so the two cannot be told apart once returned.
	 */
	public static final int FAIL_PKCS_MAKE_SIGNEDMSG = -3005;
	
	public static final int FAIL_PKCS_DEC_PRIKEY = -3001;
	
	public static final int FAIL_PKCS_VERIFY = -3002;
	
	public static final int FAIL_PKCS_IO = -3003;
	
	public static final int FAIL_PKCS_BUFFER_OVERFLOW = -3004;
	
	public static final int FAIL_PKCS_ETC = -3005;
	
	/**
	 * -3501 to -3508 form one consecutive block: the transkey decrypt failure, then the CRYPTO_
	 * input and operation failures.
	 */
	public static final int FAIL_TRANSKEY_DECRYPT = -3501;
	
	public static final int CRYPTO_BLOCKSIZE_IS_INVALID = -3502;
	
	public static final int CRYPTO_PLAINTEXT_IS_NULL = -3503;
	
	public static final int CRYPTO_IV_IS_NULL = -3504;
	
	public static final int CRYPTO_KEY_IS_NULL = -3505;
	
	public static final int CRYPTO_PADDING_IS_INVALID = -3506;
	
	public static final int CRYPTO_ENCRYPTING_IS_FAILED = -3507;
	
	public static final int CRYPTO_DECRYPTING_IS_FAILED = -3508;
	
	/**
	 * -3703 continues the -3700 to -3702 native-initialisation values declared below, which mean
	 * success even though they are negative.
	 */
	public static final int FAIL_NOT_EXIST_LIBRARY = -3703;

	/**
	 * KSCertifiate internal 변수가 Null 인 경우.
	 * */
	public static final int KSCERTIFICATE_IS_NULL = -3602;

	/**
	 * Password가 Null 인 경우.
	 * */
	public static final int PASSWORD_IS_NULL = -1001;

	/**
	 * CertFile을 읽어들여 CertList를 만드는 동안 Error 발생.
	 * */
	public static final int FAIL_MAKECERTLIST = -3604;

	/**
	 * Unlike the codes above, the CRL results are user-facing message texts. They belong with
	 * String results, not int ones.
	 */
	public static final String FAIL_CRL_READ_CERT = "인증서를 로드할 수 없습니다.";

	public static final String FAIL_CRL_CONNECT_SERVER = "CRL 검증 서버와 연결할 수 없습니다.";

	public static final String FAIL_CRL_HANDSHAKE = "CRL 검증 서버와 키교환을 실패하였습니다.";

	public static final String FAIL_CRL_SEND_SERVER = "CRL 검증 서버로 메시지를 전송할 수 없습니다.";

	public static final String FAIL_CRL_RECV_SERVER = "CRL 검증 서버로부터 메시지를 수신할 수 없습니다.";

	public static final String FAIL_CRL_INVALID_CERT = "해당 인증서는 유효하지 않은 인증서입니다.";

	public static final String SUCC_CRL_VALID_CERT = "해당 인증서는 유효한 인증서입니다.";	
	
	/**
	 * Android Native 루틴 초기화 성공.
	 * */
	public static final int APP_NATIVE_INIT_SUCC = -3700;
	
	/**
	 * SuperUser 모드의 접근이 가능함.
	 * */
	public static final int SYSTEM_NATIVE_INIT_SUCC = -3701;
	
	/**
	 * PATH 로 접근이 가능함.
	 * */
	public static final int PATH_NATIVE_INIT_SUCC = -3702;

	
	/**
	 * QR 발급 에러 정의
	 * */
	public static final int QR_READING_CERT_IS_FAILED		   = -3100;
	/**
	 * The QR issuance errors run consecutively from -3100, declared just above, to -3113.
	 */
	public static final int QR_SERVERCERT_IS_INVALID		   = -3101;  //서버 인증서 형식 에러
	public static final int QR_NO_SUCH_ALGORITHM			   = -3102;
	public static final int QR_KEY_MANAGEMENT				   = -3103;
	public static final int QR_KEY_STORE					   = -3104;
	public static final int QR_UNCOVERABLE_KEY				   = -3105;
	public static final int QR_UNSUPPORTED_ENCODING            = -3106;
	public static final int QR_CLIENT_PROTOCOL                 = -3107;
	public static final int QR_NO_PEER_CERTIFICATE			   = -3108;
	public static final int QR_REQUEST_IS_FAILED			   = -3109;
	public static final int QR_RESPONSE_IS_FAILED			   = -3110;
	public static final int QR_PARSING_RESULT_IS_FAILED		= -3111;
	public static final int QR_VALUE_IS_INVALID				   = -3112;
	public static final int QR_CODE_IS_INVALID				   = -3113;
}
