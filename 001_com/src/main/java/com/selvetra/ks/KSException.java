package com.selvetra.ks;

import java.lang.reflect.Field;

/**
 * KS 패키지에서 사용하는 예외 클래스
 * 
 */
public class KSException extends Exception
{
	public int errorCode;
	private String Message = "";

	/**
	 * An exception built without a code keeps errorCode 0, which equals SUCC.
	 */
	public static final int SUCC = 0;
	public static final boolean IS_NEW = true;

	public static final int KS_INVALID_CERTIFICATE          = -101;

    // 비밀번호 인증서 관련 오류 코드
	public static final int KS_INVALID_PASSWORD                = -1001;	// 비밀번호가 잘못되었습니다.
	public static final int KS_FAIL_TO_CHANGE_PASSWORD         = -1002;	// 비밀번호 변경 작업이 실패하였습니다.
	public static final int KS_INVALID_PWD_SHORT_LENGTH        = -1501;	// 비밀번호의 길이가 짧습니다.
    public static final int KS_INVALID_PWD_NO_ALPHABET         = -1502;	// 영문자가 포함되어 있지 않습니다.
    public static final int KS_INVALID_PWD_NO_NUMERIC          = -1503;	// 숫자가 포함되어 있지 않습니다.
    public static final int KS_INVALID_PWD_NO_SPECIAL_CHAR     = -1504;	// 특수문자가 포함되어 있지 않습니다.
    public static final int KS_INVALID_PWD_UNAVAILABLE_CHAR    = -1505;	// 사용할 수 없는 문자가 포함되어 있습니다.
    public static final int KS_INVALID_PWD_REPEATED_SAME_CHARS = -1506;	// 같은 문자가 반복하여 사용되었습니다.
    public static final int KS_INVALID_PWD_REPEATED_TWO_CHARS  = -1507;	// 같은 문자열이 2번 이상 반복되었습니다.
    public static final int KS_INVALID_PWD_REPEATED_THREE_CHARS= -1508;	// 같은 문자열이 3번 이상 반복되었습니다.
    public static final int KS_INVALID_PWD_CONSECUTIVE_LETTERS = -1509;	// 연속된 문자열이 포함되었습니다.

    // 서명 관련 오류 코드
    public static final int KS_ERR_SIGN_FAIL               = -1101;	// 데이터 서명 실패
    public static final int KS_ERR_SIGN_NOT_SUPPORTED_ALG_ID = -1102;	// 지원하지 않는 알고리즘

    public static final int KS_FAIL_TO_GET_VIDRANDOM           = -1003;	// VID 등록을 위한 랜덤값 가져오기가 실패하였습니다.
    public static final int KS_FAIL_TO_SELF_VERIFY             = -1004;	// 본인 확인 검증 절차가 실패하였습니다.
    public static final int KS_FAIL_TO_CRL_VERIFY              = -1005;	// CRL 검증 절차가 실패하였습니다.
    public static final int KS_FAIL_TO_GET_RANDOM              = -1006;	// 랜덤 값 가져오기가 실패하였습니다.
    public static final int KS_FAIL_TO_GET_ENVELOPE            = -1007;	// 전자 봉투 생성이 실패하였습니다.

    public static final int KS_ERR_FAIL_TO_CONNECT         = -210;		// 서버 접속 실패
    public static final int KS_ERR_FAIL_TO_HANDSHAKE       = -211;		// 핸드셰이크 실패
    public static final int KS_ERR_FAIL_TO_KEY_SHARING     = -212;		// 세션 키 공유 실패
    public static final int KS_ERR_FAIL_TO_DECODE_CERT     = -213;		// 인증서 디코딩 실패
    public static final int KS_ERR_FAIL_TO_READ_MSG        = -214;		// 메시지 읽기 실패
    public static final int KS_ERR_FAIL_TO_WRITE_MSG       = -215;		// 메시지 전송 실패
    public static final int KS_ERR_FAIL_TO_ENC_MSG         = -216;		// 메시지 인코딩 실패
    public static final int KS_ERR_FAIL_TO_DEC_MSG         = -217;		// 메시지 디코딩 실패

    public static final int KS_ERR_CMP_FAIL_TO_UPDATE      = -1201;		// CMP 인증서 갱신 실패

    public static final int KS_FAIL_CONNECT_SERVER         = -1000;		// 서버 연결 실패
    public static final int KS_FAIL_EXCHANGE_KEY           = -2000;		// 서버와 키교환 실패

    public static final int FAIL_PKCS_DEC_PRIKEY           = -3001;		// 전자봉투 복호화 실패
    public static final int FAIL_PKCS_VERIFY               = -3002;		// 디지털 서명 검증 실패
    public static final int FAIL_PKCS_IO                   = -3003;		// 서명 데이터 입력 실패
    public static final int FAIL_PKCS_BUFFER_OVERFLOW      = -3004;		// 메모리 할당 실패
    public static final int FAIL_PKCS_ETC                  = -3005;		// PKCS7 관련 기타 오류

    public static final int FAIL_CERT_INVALID_INPUT        = -3006;
    public static final int FAIL_CERT_DELETE               = -3007;
    public static final int FAIL_KEY_DELETE                = -3008;

    public static final int QR_READING_CERT_IS_FAILED  = -3100;		// QR 코드 내 인증서 정보를 읽는데 실패했습니다.
    public static final int QR_SERVERCERT_IS_INVALID   = -3101;		// 서버 인증서가 유효하지 않습니다.
    public static final int QR_NO_SUCH_ALGORITHM       = -3102;		// 지원되지 않는 알고리즘입니다.
    public static final int QR_KEY_MANAGEMENT          = -3103;		// 키 관리 과정에서 오류가 발생하였습니다.
    public static final int QR_KEY_STORE               = -3104;		// KeyStore 관련 오류가 발생하였습니다.
    public static final int QR_UNCOVERABLE_KEY         = -3105;		// 키를 얻는 과정에서 오류가 발생하였습니다.
    public static final int QR_UNSUPPORTED_ENCODING    = -3106;		// 해당 인코딩 방식은 지원 되지 않습니다.
    public static final int QR_CLIENT_PROTOCOL         = -3107;		// 클라이언트 프로토콜 오류가 발생하였습니다.
    public static final int QR_NO_PEER_CERTIFICATE     = -3108;		// 상대방 인증서가 없습니다.
    public static final int QR_REQUEST_IS_FAILED       = -3109;		// 요청에 실패했습니다.
    public static final int QR_RESPONSE_IS_FAILED      = -3110;		// 응답 수신에 실패했습니다.
    public static final int QR_PARSING_RESULT_IS_FAILED= -3111;		// 결과 파싱에 실패했습니다.
    public static final int QR_VALUE_IS_INVALID        = -3112;		// 유효하지 않은 값이 입력되었습니다.
    public static final int QR_CODE_IS_INVALID         = -3113;		// QR 코드가 유효하지 않습니다.

    //HostSecurity Error Code
	public static final int FAIL_HSA_READ_CERT			= -3201;
	public static final int FAIL_HSA_ENCRYPTION			= -3202;
	public static final int FAIL_HSA_DECRYPTION			= -3203;
	public static final int FAIL_HSA_KEY_INIT			= -3204;
	public static final int FAIL_HSA_KEY_FINAL			= -3205;
	public static final int FAIL_HSA_NOT_MATCHED			= -3206;
	public static final int FAIL_HSA_NETWORK_READ		= -3207;
	public static final int FAIL_HSA_NETWORK_WRITE		= -3208;
	public static final int FAIL_HSA_NETWORK_CONNECTION	= -3209;
	public static final int FAIL_HSA_HANDSHAKE			= -3210;
	public static final int FAIL_HSA_PUTIDV				= -3211;
	public static final int FAIL_HSA_PUT_PHONENUM		= -3212;

	// 문자열 보안 오류 코드
	public static final int FAIL_TRANSKEY_DECRYPT = -3501;			// TransKey 복호화 실패
	public static final int CRYPTO_BLOCKSIZE_IS_INVALID = -3502;	// BlockSize가 유효하지 않음
	public static final int CRYPTO_PLAINTEXT_IS_NULL = -3503;		// 평문 데이터가 null
	public static final int CRYPTO_IV_IS_NULL = -3504;				// 초기화 벡터 값이 null
	public static final int CRYPTO_KEY_IS_NULL = -3505;				// 키가 null
	public static final int CRYPTO_PADDING_IS_INVALID = -3506;		// 패딩이 유효하지 않음
	public static final int CRYPTO_ENCRYPTING_IS_FAILED = -3507;	// 암호화 실패
	public static final int CRYPTO_DECRYPTING_IS_FAILED = -3508;	// 복호화 실패

	// 전자 서명에서 사용하는 오류 코드
	public static final int KSCERTIFICATE_IS_NULL = -3602;			// 인증서가 null
	public static final int PASSWORD_IS_NULL = -3603;				// 비밀번호가 null
	public static final int FAIL_MAKECERTLIST = -3604;				// 인증서 리스트 생성 실패
	public static final int HASH_IS_NULL = -3605;					// 해쉬값이 null
	public static final int FILEINFO_IS_NULL = -3606;				// 파일 정보가 null
	public static final int PRIVATE_KEY_IS_NULL = -3607;			// 개인키가 null
	public static final int SIGNING_TIME_IS_NULL = -3608;			// 서명 시간이 null

    // Native Init Code
    public static final int APP_NATIVE_INIT_SUCC = -3700;
    public static final int SYSTEM_NATIVE_INIT_SUCC = -3701;
    public static final int PATH_NATIVE_INIT_SUCC = -3702;
    public static final int FAIL_NOT_EXIST_LIBRARY = -3703; 		// 라이브러리가 존재 하지 않을 경우

    // ProtectedData 관련 오류 코드
    public static final int EMPTY_PROTECTED_DATA = -3801;
    public static final int FAILED_TO_DECRYPT_PROTECTED_DATA = -3802;

    // CRL 검증 관련 메시지
    public static final String FAIL_CRL_READ_CERT = "\uc778\uc99d\uc11c\ub97c \ub85c\ub4dc\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.";
    public static final String FAIL_CRL_CONNECT_SERVER = "CRL \uac80\uc99d \uc11c\ubc84\uc640 \uc5f0\uacb0\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.";
    public static final String FAIL_CRL_HANDSHAKE = "CRL \uac80\uc99d \uc11c\ubc84\uc640 \ud0a4\uad50\ud658\uc744 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.";
    public static final String FAIL_CRL_SEND_SERVER = "CRL \uac80\uc99d \uc11c\ubc84\ub85c \uba54\uc2dc\uc9c0\ub97c \uc804\uc1a1\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.";
    public static final String FAIL_CRL_RECV_SERVER = "CRL \uac80\uc99d \uc11c\ubc84\ub85c\ubd80\ud130 \uba54\uc2dc\uc9c0\ub97c \uc218\uc2e0\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.";
    public static final String FAIL_CRL_INVALID_CERT = "\ud574\ub2f9 \uc778\uc99d\uc11c\ub294 \uc720\ud6a8\ud558\uc9c0 \uc54a\uc740 \uc778\uc99d\uc11c\uc785\ub2c8\ub2e4.";
    public static final String SUCC_CRL_VALID_CERT = "\ud574\ub2f9 \uc778\uc99d\uc11c\ub294 \uc720\ud6a8\ud55c \uc778\uc99d\uc11c\uc785\ub2c8\ub2e4.";

    private static final long serialVersionUID = 1L;

	public KSException()
	{
	}

	/**
	 * The text given here is returned verbatim by getMessage, and errorCode stays 0.
	 */
	public KSException(String s)
	{
		super(s);
		Message = s;
	}

	/**
	 * s goes only to Exception, while Message stays "". getMessage therefore ignores s and builds
	 * its text from errorCode.
	 */
	public KSException(int n, String s)
	{
		super(s);
		errorCode = n;
	}

	/**
	 * With only a code, getMessage returns the translated text for that code followed by the code
	 * in brackets.
	 */
	public KSException(int n)
	{
		errorCode = n;
	}

	/**
	 * The explicit message from the String constructor wins. Otherwise the result is translator
	 * text plus "[code]". Example: KS_INVALID_PASSWORD yields the translated text followed by
	 * "[-1001]".
	 */
	@Override
	public String getMessage() {
	    // Message is null only when the String constructor was given null; Exception's own message
	    // is then used.
	    if (Message == null) {
	        return super.getMessage();
	    }

	    // A non-empty Message skips the translation entirely, so no code suffix is added.
	    if (Message.length() > 0) return Message;

	    String ret = "";
	    // The listed codes take the translator text directly. All other codes also start from the
	    // translator text in the default branch, and take the field name only when it is empty.
	    switch (errorCode) {
	    // 특수한 경우를 제외한다면 아래 값이면서 Translator가 작동되어야 하는 error code만 설정
        case KS_FAIL_CONNECT_SERVER:
        case KS_FAIL_EXCHANGE_KEY:              case FAIL_PKCS_DEC_PRIKEY:          case FAIL_PKCS_VERIFY:
        case FAIL_PKCS_IO:                      case FAIL_PKCS_BUFFER_OVERFLOW:     case FAIL_PKCS_ETC:
        case FAIL_CERT_INVALID_INPUT:           case FAIL_CERT_DELETE:              case FAIL_KEY_DELETE:
        case KS_INVALID_PASSWORD:               case KS_FAIL_TO_CHANGE_PASSWORD:
        case KS_FAIL_TO_GET_VIDRANDOM:          case KS_FAIL_TO_SELF_VERIFY:        case KS_FAIL_TO_CRL_VERIFY:
        case KS_FAIL_TO_GET_RANDOM:             case KS_FAIL_TO_GET_ENVELOPE:       case KS_INVALID_PWD_SHORT_LENGTH:
        case KS_INVALID_PWD_NO_ALPHABET:        case KS_INVALID_PWD_NO_NUMERIC:     case KS_INVALID_PWD_NO_SPECIAL_CHAR:
        case KS_INVALID_PWD_UNAVAILABLE_CHAR:   case KS_ERR_CMP_FAIL_TO_UPDATE: case KS_ERR_SIGN_NOT_SUPPORTED_ALG_ID:
        case KS_ERR_SIGN_FAIL:
        {
            ret = KSUtil.getTranslator().TranslateKSExceptionErrorMessage(errorCode);
        } break;
	    default:
	    {
	        ret = KSUtil.getTranslator().TranslateKSExceptionErrorMessage(errorCode);
	        for (Field f : KSException.class.getDeclaredFields()) {
	            try {
                    if (f != null && "errorCode".equals(f.getName()))
                    {
                        int fieldErrorcode = f.getInt(this);
                        if (ret.length() == 0 && fieldErrorcode == errorCode) {
                            ret = f.getName();
                            break;
                        }
                    }
                }
                catch (IllegalArgumentException e) {
                }
                catch (IllegalAccessException e) {
                }
	        }
	    } break;
	    }

	    // The bracketed code is appended on every path that reaches here, even when the translator
	    // gives an empty string.
	    return ret + "[" + String.valueOf(errorCode) + "]";
	}
}
