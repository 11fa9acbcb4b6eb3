package com.selvetra.ks;

import android.support.annotation.NonNull;

import com.dalronia.securedata.ProtectedData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

public class KSUtil
{
    public static final int TYPE_LANGUAGE_KR = 1;
    public static final int TYPE_LANGUAGE_US = 2;
    public static final String ver = "1.10.2";
    /**
     * 언어설정을 하는 함수입니다.
     * @param lang 1: 한국어, 2: 영어
     */
    public static void setLanguage(int lang)
    {
        if (lang == TYPE_LANGUAGE_KR) { setTranslator(KSTranslator.KOREAN); }
        if (lang == TYPE_LANGUAGE_US) { setTranslator(KSTranslator.ENGLISH); }
    }

    /**
     * Translator 인터페이스를 설정할 수 있습니다.
     * @param trsl
     */
    public static void setTranslator(KSTranslator trsl) { translator = trsl; }
    private static KSTranslator translator = null;

    /**
     * 현재 설정된 Translator 인터페이스를 얻습니다. 설정되지 않았으면 한국어를 사용합니다.
     * @return KSTranslator
     */
    public static KSTranslator getTranslator()
    {
        if(translator == null)
            translator = KSTranslator.KOREAN;

        return translator;
    }

    /**
     * 파일 끝에 데이터를 덧붙여 저장합니다.
     * @param fname
     * @param in
     */
    public static void saveFile(String fname, byte[] in) throws IOException {
        FileOutputStream fo = new FileOutputStream(fname, true);
        fo.write(in);
        if(fo != null) fo.close();
    }

    /**
     * 파일에 데이터를 저장합니다.
     * @param fname
     * @param in
     * @param isAppendMode 덧붙여 쓸지 여부
     */
    public static void saveFileAppend(String fname, byte[] in, boolean isAppendMode) throws IOException {
        FileOutputStream fo = new FileOutputStream(fname, isAppendMode);
        fo.write(in);
        if(fo != null) fo.close();
    }

    /**
     * 파일 끝에 데이터의 일부를 덧붙여 저장합니다.
     * @param fname
     * @param in
     * @param off
     * @param len
     */
    public static void saveFile(String fname, byte[] in, int off, int len) throws IOException {
        FileOutputStream fo = new FileOutputStream(fname, true);
        fo.write(in, off, len);
        if(fo != null) fo.close();
    }

    /**
     * 파일을 읽습니다.
     * @exceptions IOException
     * @param fname 읽어들일 파일명
     * @return byte[] 빈 파일이면 null
     */
    public static byte[] readFile(String fname) throws IOException {
        if(fname == null || fname.length() == 0)
            throw new IOException("invalid path");

        FileInputStream fi = null;
        int fsize;
        File f = new File(fname);

        if(!f.exists())
            throw new IOException("no exist keyfile");

        fsize = (int) f.length();
        if(fsize == 0)
            return null;

        byte[] tmp = new byte[fsize];
        fi = new FileInputStream(fname);
        fi.read(tmp);

        if(fi != null) fi.close();
        return tmp;
    }

    /**
     *
     * @param t
     * @return int
     */
    public static int getTimeNum(byte[] t) {   // TIME 을 받아 2000년부터 몇일이 지난것인가를 알려줍니다.
        int[] mday = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };

        int yy, mm, dd;
        yy = ((t[0] - '0') * 10) + (t[1] - '0');
        mm = ((t[2] - '0') * 10) + (t[3] - '0');
        dd = ((t[4] - '0') * 10) + (t[5] - '0');
        int tday = yy * 365 + mday[mm - 1] + dd;

        if (mm > 2)
            tday += (yy / 4 + 1);
        else
            tday += ((yy + 3) / 4);
        return tday;
    }

    /**
     * SEED CBC 블록 암호화를 수행합니다. (PKCS 패딩 적용)
     * @param plain 암호화할 정보
     * @param mIv IV(Initial Vector)
     * @param m16Key 16바이트 키
     * @return byte[] 암호화된 정보
     */
    public static byte[] encryptSeed(byte[] plain, byte[] mIv, byte[] m16Key)
    {
        int plainLen = plain.length;

        byte[] encrypted = null;

        int padLen = 16 - (plainLen % 16);
        byte[] block = new byte[plainLen + padLen];

        System.arraycopy(plain, 0, block, 0, plainLen);

        for (int i = 0; i < padLen; i++) block[plainLen + i] = (byte) padLen;

        KSSeed seed = null;
        try {
            seed = new KSSeed();
            encrypted = seed.CBCEncrypt(block, mIv, m16Key);

        } catch (KSException e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    /**
     * SEED CBC 블록 복호화를 수행하고 패딩을 제거합니다.
     * @param encBlock 복호화할 정보
     * @param mIv IV(Initial Vector)
     * @param m16Key 16바이트 키
     * @return byte[] 복호화된 정보
     */
    public static byte[] decryptSeed(byte[] encBlock, byte[] mIv, byte[] m16Key)
    {
        byte[] out;
        byte[] decrypted = null;

        try {
            KSSeed seed = new KSSeed();
            out = seed.CBCDecrypt(encBlock, mIv, m16Key);

            int padLen = out[out.length - 1];

            if(padLen > 16 || padLen < 1)
                return null;

            decrypted = new byte[out.length - padLen];

            System.arraycopy(out, 0, decrypted, 0, out.length - padLen);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return decrypted;
    }



    public static byte[] encryptSeedNoPadding(byte[] plain, byte[] mIv, byte[] m16Key)
    {
        int plainLen = plain.length;

        byte[] encrypted = null;

        if (plainLen % 16 == 0) {
            KSSeed seed = null;
            try {
                seed = new KSSeed();
                encrypted = seed.CBCEncrypt(plain, mIv, m16Key);

            } catch (KSException e) {
                e.printStackTrace();
            }
        }
        else {
            System.out.println("invalid block size!!!!");
            return null;
        }
        return encrypted;
    }


    public static byte[] decryptSeedNoPadding(byte[] encBlock, byte[] mIv, byte[] m16Key)
    {
        byte[] out = null;

        try {
            KSSeed seed = new KSSeed();
            out = seed.CBCDecrypt(encBlock, mIv, m16Key);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return out;
    }

    /**
     * 2000년부터 지난 일 수를 비교해 줍니다.
     * @param t1
     * @param t2
     * @return int
     */
    public static int diffTime(byte[] t1, byte[] t2) { return getTimeNum(t2) - getTimeNum(t1); }   // 받은 TIME1에 대한 TIME2의 날짜차 출력

    /**
     * int 값을 big-endian 4바이트 배열로 변환합니다.
     * @param value
     * @return byte[]
     */
    public static byte[] intToByte(int value) {   // int형을 BYTE로
        byte[] buf = new byte[4];

        int pos = 0;
        buf[pos++] = (byte) (((value) >>> 24) & 0xFF);
        buf[pos++] = (byte) (((value) >>> 16) & 0xFF);
        buf[pos++] = (byte) (((value) >>> 8) & 0xFF);
        buf[pos++] = (byte) ((value) & 0xFF);
        return buf;
    }

    /**
     * @param digit
     * @param radix
     * @return char
     */
    public static char forDigit(int digit, int radix) {   // Character.forDigit 함수 구현
        if ((digit >= radix) || (digit < 0)) {
            return '\0';
        }
        if ((radix < Character.MIN_RADIX) || (radix > Character.MAX_RADIX)) {
            return '\0';
        }
        if (digit < 10) {
            return (char) ('0' + digit);
        }
        return (char) ('a' - 10 + digit);
    }

    /**
     * @param c
     * @return boolean
     */
    public static boolean isISOControl(char c)   // Character.isISOControl 함수 구현
    {
        return (c <= 0x9F && (c <= 0x1F || c >= 0x7F));
    }

    /**
     * 두 바이트 배열의 내용이 같은지 비교합니다.
     * @param src
     * @param dest
     * @return boolean
     */
    public static boolean bytesCmp(byte[] src, byte[] dest) {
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

    /**
     * KSToolkit의 버전을 반환합니다.
     * @return  String 데이터 형식의 버전 정보
     *  사용예) KSUtil.getVersion()
     */
    public static String getVersion() { return ver; }

    /**
     * NPKI GPKI 별 경로를 생성합니다.
     * @param kameronPrvFile
     * @return String
     */
    public static String makeSignCertFilePath(String kameronPrvFile)
    {
        String orgPrvFile = null;
        String temp = null;
        File check;

        // prvkeyfile 이 signCert.der 를 포함하는 경우..
        if(kameronPrvFile.contains("/signCert.der"))
            temp = kameronPrvFile.replace("/signCert.der", "");

            // prvkeyfile 이 signPri.key 를 포함하는 경우..
        else if(kameronPrvFile.contains("/signPri.key"))
            temp = kameronPrvFile.replace("/signPri.key", "");
            // prvkeyfile 이 directory 인 경우...
        else temp = kameronPrvFile;

        check = new File(temp+"/signCert.der");
        if(check.exists() && temp.contains("NPKI"))
            orgPrvFile = temp + "/signCert.der";

        else if(temp.contains("GPKI"))
        {
            if(temp.contains("_sig.key"))
                orgPrvFile = temp.replace("_sig.key", "_sig.cer");
            else
                orgPrvFile = temp;
        }
        return (orgPrvFile != null)? orgPrvFile : temp;
    }
    /////////////////////////////////////////////////////////////////////////
    public static String makeKeyFilePath(String kameronPrvFile)
    {
        String orgPrvFile = null;
        String temp = null;
        File check;

        // prvkeyfile 이 signCert.der 를 포함하는 경우..
        if(kameronPrvFile.contains("/signCert.der"))
            temp = kameronPrvFile.replace("/signCert.der", "");

            // prvkeyfile 이 signPri.key 를 포함하는 경우..
        else if(kameronPrvFile.contains("/signPri.key"))
            temp = kameronPrvFile.replace("/signPri.key", "");
            // prvkeyfile 이 directory 인 경우...
        else temp = kameronPrvFile;

        check = new File(temp+"/signPri.key");
        if(check.exists() && temp.contains("NPKI"))
            orgPrvFile = temp + "/signPri.key";

        else if(temp.contains("GPKI"))
        {
            if(temp.contains("_sig.cer"))
                orgPrvFile = temp.replace("_sig.cer", "_sig.key");
            else
                orgPrvFile = temp;
        }
        return orgPrvFile;
    }
    ///////////////////////////////////////////////////////////////////////////////
    private static final SecureRandom random = new SecureRandom();

    /**
     * 메모리상의 데이터를 임의값으로 덮어쓴 뒤 0으로 초기화 합니다.
     * @param input (메모리)
     */
    public static void removeBytes(byte[] input) {
        if(input == null)
            return;

        random.nextBytes(input);

        for(int i = 0; i < input.length; i++)
            input[i] = 0;
    }

    /**
     * 패스워드의 유효성을 검사합니다.
     * 10자 이상이며 영문, 숫자, 특수문자를 모두 포함해야 하고 ' \ | " 문자는 사용할 수 없습니다.
     * @exceptions KSException
     * @param password 검사할 패스워드
     * @returns boolean
     * @deprecated
     */
    @Deprecated
    public static boolean isValidPassword(byte[] password) throws KSException {
        if (password.length < 10) {
            throw new KSException(-1501);
        }

        boolean has_numeric = false;
        boolean has_alphabet = false;
        boolean has_special = false;

        for (byte d : password) {
            if (d == (byte)'\'' || d == (byte)'\\' || d == (byte)'|' || d ==  (byte)'"') {
                throw new KSException(-1505); // forbidden char.
            }

            if (isAlphabetic(d))
                has_alphabet = true;

            if (isNumber(d))
                has_numeric = true;

            if (isSpecialChar(d))
                has_special = true;
        }

        if (!has_alphabet) {
            throw new KSException(-1502);
        }

        if (!has_numeric) {
            throw new KSException(-1503);
        }

        if (!has_special) {
            throw new KSException(-1504);
        }

        return true;
    }

    private static boolean isAlphabetic(byte d)
    {
        //[a-zA-Z]
        return ((d >= 'a' && d <= 'z') || (d >= 'A' && d <= 'Z'));
    }

    private static boolean isNumber(byte d)
    {
        //[0-9]
        return (d >= '0' && d <= '9');
    }

    private static boolean isSpecialChar(byte d)
    {
        //[ -/:-@[-`{-~]
        return ((d >= ' ' && d <= '/') || (d >= ':' && d <= '@') || (d >= '[' && d <= '`') || (d >= '{' && d <= '~'));
    }

    /**
     * 강화된 암호 체계를 적용시킨 패스워드인지 확인합니다. 확인 후 password는 지워집니다.
     * @exceptions KSException
     * @param password 검사할 패스워드
     * @returns boolean
     * 사용예) KSUtil.isStrongPassword(password)
     */
    public static boolean isStrongPassword(ProtectedData password) throws KSException
    {
        try {
            return isValidPasswordEx(password.getData());
        }
        finally {
            password.clear();
        }
    }


    /**
     * 강화된 암호 체계를 적용시킨 패스워드인지 확인합니다.
     * isValidPassword 검사에 더해 동일 문자의 연속 반복, 2~3개 문자 패턴의 반복,
     * 순차적으로 증가하거나 감소하는 문자열을 허용하지 않습니다.
     * @exceptions KSException
     * @param password 검사할 패스워드
     * @returns boolean
     */
    public static boolean isValidPasswordEx(byte[] password) throws KSException {
        if (!isValidPassword(password)) {
            return false;
        }

        int count = 0;
        for (int i = 0; i < password.length - 1; i++) {// 1. 동일 문자의 연속 반복 불가
            if (password[i] == password[i + 1]) {
                count++;
                if (count == 3) {
                    throw new KSException(-1506);
                }
            }
            else if (count > 0) {
                count = 0;
            }
        }

        count = 0;
        for (int i = 0; i < password.length - 3; i++) {// 1-2. abab 처럼 2개 문자 패턴이 반복되는 경우
            if ((password[i] == password[i + 2]) && (password[i + 1] == password[i + 3])) {
                count++;
                if (count == 2) {
                    throw new KSException(-1507);
                }
            }
            else if (count > 0) {
                count = 0;
            }
        }

        for (int i = 0; i < password.length - 5; i++) {// 2. 3개 문자 패턴의 반복 불가
            if (password[i] == password[i + 3] && password[i + 1] == password[i + 4] && password[i + 2] == password[i + 5]) {
                throw new KSException(-1508);
            }
        }

        count = 0;
        for (int i = 0; i < password.length - 1; i++) {// 3-1. 순차성 적용 불가 (순차적 증가)
            if (password[i] == password[i + 1] - 1) {
                count++;
                if (count == 3) {
                    throw new KSException(-1509);
                }
            }
            else if (count > 0) {
                count = 0;
            }
        }

        count = 0;
        for (int i = 0; i < password.length - 1; i++) {// 3-2. 순차성 적용 불가 (순차적 감소)
            if (password[i] == password[i + 1] + 1) {
                count++;
                if (count == 3) {
                    throw new KSException(-1509);
                }
            }
            else if (count > 0) {
                count = 0;
            }
        }

        return true;
    }

    /**
     * 입력값을 고정된 시드와 XOR 합니다.
     * @param in 입력 바이트 Array
     * @return 입력값과 같은 길이의 Array
     */
    public static byte[] codec(byte[] in)
    {
        byte codecSeed[] = {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, };
        int i = 0, j = 0;

        byte[] dest = new byte[in.length];

        for(i=0, j=0 ; i < in.length ; i++, j++)
        {
            if( j >= codecSeed.length ) j = 0;
            dest[i] = (byte) (in[i] ^ codecSeed[j]);
        }
        return dest;
    }
    // codec()을 거쳐 실제 IV가 됩니다.
    private static final byte[] transKeyIV = {
            0x07, 0x03, 0x7F, 0x62, (byte) 0x3e, 0x6f, 0x65, (byte) 0xF6, (byte) 0xed, (byte) 0xe2,
            (byte) 0x8a, 0x5b, 0x4c, 0x04, (byte) 0xf1, 0x03
    };

    /**
     * PKCS5 PBKDF2함수를 이용하여 키 획득
     * @param random 키 유도에 사용할 값
     * @return SEED 키
     */
    private static byte[] getSeedKeyForTransKey(byte[] random)
    {
        // salt
        byte[] salt =
                {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        (byte)0x00, 0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
        int iteration = 1024;
        int dkLen = 16;
        KSPkcs5 pkcs5 = new KSPkcs5();
        byte[] seedKey = null;
        try {
            seedKey = pkcs5.PBKDF2(random, salt, iteration, dkLen);
        } catch (KSException e) {
            e.printStackTrace();
        }
        pkcs5 = null;
        return seedKey;
    }
    public static byte[] getPasswdFromTranskeyEncData(@NonNull byte[] random, @NonNull byte[] encData) throws KSException
    {
        byte[] iv = KSUtil.codec(transKeyIV);

        byte[] seedKey = getSeedKeyForTransKey(random);

        KSSeed seed = new KSSeed();
        try {
            byte[] buf = seed.CBCDecrypt(encData, iv, seedKey);
            // 복호화된 데이터에서 첫 0 바이트 앞까지가 패스워드
            int i = 0;
            for(; i < buf.length; i++)
                if(buf[i] == 0)
                    break;
            byte[] passwd = new byte[i];
            System.arraycopy(buf, 0, passwd, 0, passwd.length);
            KSUtil.removeBytes(buf);
            return passwd;
        } finally {
            KSUtil.removeBytes(iv);
            KSUtil.removeBytes(seedKey);
        }
    }
}
