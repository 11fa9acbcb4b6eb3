package com.selvetra.ks;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.Nullable;

import com.dalronia.securedata.ProtectedData;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;

/**
 * 인증서 관련 API들을 제공하는 클래스
 */

public class KSCertificateManager implements KSCertificateDirectory {
    public static String InnerNativeLibraryPath = null;

    /**
     * 라이브러리 초기화를 위한 함수.
     *
     * @param context 커런트 Activity
     * @return 초기화 결과 코드
     */
    public static int libInitialize(Context context) {
        String localLibPath = "";

        localLibPath = context.getApplicationInfo().dataDir + "/lib/libKeySharp_Android_Core.so";
        InnerNativeLibraryPath = localLibPath;

        File fp = new File(localLibPath);

        if (!fp.exists() == true) {

            return -3703;
        }

        KSNative.getInstance();

        return -3700;
    }

    /**
     * 라이브러리 초기화를 위한 함수.
     *
     * @return 초기화 결과 코드
     */
    public static int libInitialize() {

        InnerNativeLibraryPath = null;

        KSNative.getInstance();

        return -3701;
    }

    /**
     * 라이브러리 초기화를 위한 함수.
     *
     * @param externelLibPath 사용할 라이브러리가 있는 디렉토리 경로
     * @return 초기화 결과 코드
     */
    public static int libInitialize(String externelLibPath) {

        String localLibPath = "";

        localLibPath = externelLibPath + "/libKeySharp_Android_Core.so";

        File fp = new File(localLibPath);

        if (!fp.exists() == true) {

            return -3703;
        }

        InnerNativeLibraryPath = localLibPath;

        KSNative.getInstance();

        return -3702;
    }

    /**
     * 해당 경로의 인증서를 삭제하는 함수
     *
     * @param cert 삭제할 인증서
     * @return 삭제 성공시 0
     */
    public static int deleteCert(KSCertificate cert) {
        String path = cert.getPath();
        if (path.contains("GPKI")) {
            String certpath = KSUtil.makeSignCertFilePath(cert.getCertPath());
            String keypath = KSUtil.makeKeyFilePath(cert.getKeyPath());
            File file = new File(certpath);
            if (!file.delete()) {
                return -3007;
            }
            file = new File(keypath);
            if (!file.delete()) {
                return -3008;
            }
            return 0;
        } else {
            File certfile = new File(cert.getCertPath());
            File keyfile = new File(cert.getKeyPath());
            File dir = new File(cert.getDirPath());
            if (certfile.isDirectory() || keyfile.isDirectory()) {
                return deleteCert(path);
            } else {
                if (!deleteFolder(dir)) return -3008;
                if (!dir.delete()) return -3008;
                return 0;
            }
        }
    }

    private static class CertificateFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {

            if (filename.endsWith(".der"))
                return true;
            if (filename.endsWith(".cer"))
                return true;
            if (filename.endsWith(".key"))
                return true;
            return false;
        }
    }

    public static boolean DeleteCerts(String path) {
        boolean ret = true;
        File f = new File(path);

        if (!f.exists()) {
            return false;
        }

        if (!f.isDirectory()) {
            return f.delete();
        }

        String[] subfiles = f.list(new CertificateFilter());
        for (String subfile : subfiles) {
            // list()는 이름만 돌려주므로 디렉토리 경로와 합친다
            ret &= DeleteCerts(new File(f, subfile).getPath());
        }

        return ret;
    }

    public static boolean deleteFolder(File target) {
        List<String> folderList = new LinkedList<>();
        searchFolder(target, folderList);
        return deleteFiles(folderList);
    }

    public static boolean deleteFiles(List<String> list) {

        try {
            for (String file : list) {
                File f = new File(file);
                // searchFolder lists a folder after its contents, so the folder is empty by then.
                if (f.isFile() == true || f.isDirectory() == true) {
                    f.delete();
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static List<String> searchFolder(File target, List<String> folderList) {
        File[] targetFiles = target.listFiles();

        if (targetFiles != null) {
            for (File file : targetFiles) {
                if (file.isDirectory() == true && file.canRead() == true) {
                    folderList = searchFolder(file, folderList); // 하위 디렉토리 검색
                }
                folderList.add(file.getAbsolutePath());
            }
        }

        return folderList;
    }

    public static int deleteCert(String path) {
        String dirPath = null;

        if (path == null || path.equals("")) return -3007;

        if (path.contains("/signCert.der")) {
            dirPath = path.replace("/signCert.der", "");
        } else if (path.contains("/signPri.key")) {
            dirPath = path.replace("/signPri.key", "");
        } else {
            dirPath = path;
        }

        String certpath = KSUtil.makeSignCertFilePath(path);
        String keypath = KSUtil.makeKeyFilePath(path);

        int ret = 0;
        File file = new File(certpath);
        if (!file.delete()) {
            ret = -3007;
        }
        file = new File(keypath);
        if (!file.delete()) {
            ret = -3008;
        }

        file = new File(dirPath + "/kmCert.der");
        if (file.exists()) {
            file.delete();
        }
        file = new File(dirPath + "/kmPri.key");
        if (file.exists()) {
            file.delete();
        }

        if (!path.contains("GPKI")) {
            file = new File(dirPath);
            if (file.exists()) {
                file.delete();
            }
        }

        return ret;
    }

    /**
     * 암호화되어 저장된 인증서의 개인키의 비밀번호 변경
     *
     * @param path   인증서의 경로. deleteCert()에서 사용되는 경로(signCert.der)와 같음.
     * @param oldPwd 기존 비밀번호
     * @param newPwd 새로운 비밀번호
     * @return 비밀번호 변경 성공시 0
     */
    @Deprecated
    public static int changePwd(String path, String oldPwd, String newPwd) {
        KSPkcs8Util util = new KSPkcs8Util();
        String keyPath = KSUtil.makeKeyFilePath(path);
        return util.changePwd(keyPath, oldPwd, newPwd);
    }

    /**
     * 암호화되어 저장된 인증서의 개인키의 비밀번호 변경
     *
     * @param certificate 인증서
     * @param oldPwd      기존 비밀번호
     * @param newPwd      새로운 비밀번호
     * @return 비밀번호 변경 성공시 0
     */
    @Deprecated
    public static int changePwd(KSCertificate certificate, String oldPwd, String newPwd) {
        return changeBytePwd(certificate, oldPwd.getBytes(), newPwd.getBytes());
    }

    /**
     * 암호화되어 저장된 인증서의 개인키의 비밀번호 변경
     *
     * @param certificate 인증서
     * @param oldPwd      기존 비밀번호
     * @param newPwd      새로운 비밀번호
     * @return 비밀번호 변경 성공시 0
     */
    @Deprecated
    public static int changePwd(KSCertificate certificate, byte[] oldPwd, byte[] newPwd) {
        KSPkcs8Util util = new KSPkcs8Util();
        return util.changeBytePwd(certificate.getKeyPath(), oldPwd, newPwd);
    }

    /**
     * 암호화되어 저장된 인증서의 개인키의 비밀번호 변경
     *
     * @param certificate                 인증서
     * @param random_for_old_pwd          기존 암호에 대한 난수
     * @param encTransKeyData_for_old_pwd 기존 암호에 대한 암호화 데이터
     * @param random_for_new_pwd          신규 암호에 대한 난수
     * @param encTransKeyData_for_new_pwd 신규 암호에 대한 암호화 데이터
     * @return 비밀번호 변경 성공시 0
     */
    @Deprecated
    public static int changePwd_T(KSCertificate certificate, byte[] random_for_old_pwd, byte[] encTransKeyData_for_old_pwd, byte[] random_for_new_pwd, byte[] encTransKeyData_for_new_pwd) {
        byte[] oldPwd;
        byte[] newPwd;

        try {
            oldPwd = KSUtil.getPasswdFromTranskeyEncData(random_for_old_pwd, encTransKeyData_for_old_pwd);
            newPwd = KSUtil.getPasswdFromTranskeyEncData(random_for_new_pwd, encTransKeyData_for_new_pwd);
        } catch (KSException e) {
            return -3501;
        }

        try {
            return changePwd(certificate, oldPwd, newPwd);
        } finally {
            KSUtil.removeBytes(oldPwd);
            KSUtil.removeBytes(newPwd);
        }
    }

    public static int changePwd(KSCertificate certificate, ProtectedData encryptedOldPwd, ProtectedData encryptedNewPwd) {
        try {
            return changePwd(certificate, encryptedOldPwd.getData(), encryptedNewPwd.getData());
        } catch (KSException e) {
            return e.errorCode;
        } finally {
            encryptedOldPwd.clear();
            encryptedNewPwd.clear();
        }
    }

    /**
     * 암호화되어 저장된 인증서의 개인키의 비밀번호 변경
     *
     * @param ksCertificate 인증서
     * @param oldPwd        기존 비밀번호
     * @param newPwd        새로운 비밀번호
     * @return 비밀번호 변경 성공시 0
     */

    @Deprecated
    public static int changeBytePwd(KSCertificate ksCertificate, byte[] oldPwd, byte[] newPwd) {

        return changePwd(ksCertificate, oldPwd, newPwd);
    }

    /**
     * 암호화되어 저장된 인증서의 개인키의 비밀번호 변경
     *
     * @param certificate                 인증서
     * @param random_for_old_pwd          기존 암호에 대한 난수
     * @param encTransKeyData_for_old_pwd 기존 암호에 대한 암호화 데이터
     * @param random_for_new_pwd          신규 암호에 대한 난수
     * @param encTransKeyData_for_new_pwd 신규 암호에 대한 암호화 데이터
     * @return 비밀번호 변경 성공시 0
     */
    @Deprecated
    public static int changeBytePwd_T(KSCertificate certificate, byte[] random_for_old_pwd, byte[] encTransKeyData_for_old_pwd, byte[] random_for_new_pwd, byte[] encTransKeyData_for_new_pwd) {
        return changePwd_T(certificate, random_for_old_pwd, encTransKeyData_for_old_pwd, random_for_new_pwd, encTransKeyData_for_new_pwd);
    }

    /**
     * 암호화되어 저장된 인증서의 개인키의 비밀번호 변경
     *
     * @param certificate                 인증서
     * @param random_for_old_pwd          기존 암호에 대한 난수
     * @param encTransKeyData_for_old_pwd 기존 암호에 대한 암호화 데이터
     * @param random_for_new_pwd          신규 암호에 대한 난수
     * @param encTransKeyData_for_new_pwd 신규 암호에 대한 암호화 데이터
     * @return 비밀번호 변경 성공시 0
     */
    @Deprecated
    public static int changeBytePwdWithComplexity_T(KSCertificate certificate, byte[] random_for_old_pwd, byte[] encTransKeyData_for_old_pwd, byte[] random_for_new_pwd, byte[] encTransKeyData_for_new_pwd) {
        byte[] oldPwd;
        byte[] newPwd;

        try {
            oldPwd = KSUtil.getPasswdFromTranskeyEncData(random_for_old_pwd, encTransKeyData_for_old_pwd);
            newPwd = KSUtil.getPasswdFromTranskeyEncData(random_for_new_pwd, encTransKeyData_for_new_pwd);

        } catch (KSException e) {
            return -3501;
        }

        try {
            KSUtil.isValidPassword(newPwd);

            return changeBytePwd(certificate, oldPwd, newPwd);
        } catch (KSException e) {
            return e.errorCode;
        } finally {
            KSUtil.removeBytes(oldPwd);
            KSUtil.removeBytes(newPwd);
        }
    }

    /**
     * 암호화되어 저장된 인증서의 개인키의 비밀번호 확인
     *
     * @param path 인증서의 경로. deleteCert()에서 사용되는 경로(signCert.der)와 같음.
     * @param pwd  비밀번호
     */
    @Deprecated
    public static boolean checkPwd(String path, String pwd) {
        KSPkcs8Util util = new KSPkcs8Util();
        String keyPath = KSUtil.makeKeyFilePath(path);
        return util.checkPwd(keyPath, pwd);
    }

    /**
     * 암호화되어 저장된 인증서의 개인키의 비밀번호 확인
     *
     * @param certificate 인증서
     * @param pwd         비밀번호
     */
    @Deprecated
    public static boolean checkPwd(KSCertificate certificate, String pwd) {
        return checkPwd(certificate, pwd.getBytes());
    }

    /**
     * 암호화되어 저장된 인증서의 개인키의 비밀번호 확인
     *
     * @param certificate 인증서
     * @param pwd         비밀번호
     * @return 비밀번호가 일치하면 true, 일치하지 않으면 false 리턴
     */
    @Deprecated
    public static boolean checkBytePwd(KSCertificate certificate, byte[] pwd) {
        return checkPwd(certificate, pwd);
    }

    /**
     * 암호화되어 저장된 인증서의 개인키의 비밀번호 확인
     *
     * @param certificate     인증서
     * @param random          난수
     * @param encTransKeyData 암호화 데이터
     * @return 비밀번호가 일치하면 true, 일치하지 않으면 false 리턴
     */
    @Deprecated
    public static boolean checkBytePwd_T(KSCertificate certificate, byte[] random, byte[] encTransKeyData) {
        return checkPwd_T(certificate, random, encTransKeyData);
    }

    /**
     * 암호화되어 저장된 인증서의 개인키의 비밀번호 확인
     *
     * @param certificate 인증서
     * @param password    비밀번호
     * @return 비밀번호가 일치하면 true, 일치하지 않으면 false 리턴
     */

    @Deprecated
    public static boolean checkPwd(KSCertificate certificate, byte[] password) {
        KSPkcs8Util util = new KSPkcs8Util();
        return util.checkBytePwd(certificate.getKeyPath(), password);
    }

    /**
     * 암호화되어 저장된 인증서의 개인키의 비밀번호 확인
     *
     * @param certificate     인증서
     * @param random          난수
     * @param encTransKeyData 암호화 데이터
     * @return 비밀번호가 일치하면 true, 일치하지 않으면 false 리턴
     */

    @Deprecated
    public static boolean checkPwd_T(KSCertificate certificate, byte[] random, byte[] encTransKeyData) {
        byte[] password;
        try {
            password = KSUtil.getPasswdFromTranskeyEncData(random, encTransKeyData);

        } catch (KSException e) {
            return false;
        }
        try {
            return checkPwd(certificate, password);
        } finally {
            KSUtil.removeBytes(password);
        }
    }

    public static boolean checkPwd(KSCertificate certificate, ProtectedData encryptedPwd) {
        try {
            return checkPwd(certificate, encryptedPwd.getData());
        } catch (KSException e) {
            return false;
        } finally {
            encryptedPwd.clear();
        }
    }

    /**
     * 자체 사용자 검증 암호 확인
     *
     * @param path   인증서의 경로. deleteCert()에서 사용되는 경로(signCert.der)와 같음.
     * @param idvkey 사용자인증식별번호 문자열
     * @param pwd    비밀번호
     * @return 사용자 검증 암호와 일치할 경우 0
     */
    @Deprecated
    public static int userVerify(String path, String idvkey, String pwd) {
        KSPkcs8Util util = new KSPkcs8Util();
        String resultFilePath = KSUtil.makeSignCertFilePath(path);
        String keyFilePath = KSUtil.makeKeyFilePath(path);
        return util.selfUserVerify(resultFilePath, keyFilePath, idvkey, pwd);
    }

    /**
     * 자체 사용자 검증 암호 확인
     *
     * @param certificate 인증서
     * @param idvkey      사용자인증식별번호 문자열
     * @param pwd         비밀번호
     * @return 사용자 검증 암호와 일치할 경우 0
     */
    @Deprecated
    public static int userVerify(KSCertificate certificate, byte[] idvkey, byte[] pwd) {
        KSPkcs8Util util = new KSPkcs8Util();
        return util.selfUserByteVerify(certificate.getCertPath(), certificate.getKeyPath(), idvkey, pwd);
    }

    /**
     * 자체 사용자 검증 암호 확인
     *
     * @param certificate     인증서
     * @param idvkey          사용자인증식별번호 문자열
     * @param random          난수
     * @param encTransKeyData 암호화 데이터
     * @return 사용자 검증 암호와 일치할 경우 0
     */
    @Deprecated
    public static int userVerify_T(KSCertificate certificate, byte[] idvkey, byte[] random, byte[] encTransKeyData) {
        byte[] passwd;
        try {
            passwd = KSUtil.getPasswdFromTranskeyEncData(random, encTransKeyData);

        } catch (KSException e) {
            return -3501;
        }

        try {
            return userVerify(certificate, idvkey, passwd);
        } finally {
            KSUtil.removeBytes(passwd);
        }
    }

    public static int userVerify(KSCertificate certificate, byte[] idvkey, ProtectedData encryptedPwd) {
        try {
            return userVerify(certificate, idvkey, encryptedPwd.getData());
        } catch (KSException e) {
            return e.errorCode;
        } finally {
            encryptedPwd.clear();
        }
    }

    /**
     * 자체 사용자 검증 암호 확인
     *
     * @param certificate 인증서
     * @param idvkey      사용자인증식별번호 문자열
     * @param pwd         비밀번호
     * @return 사용자 검증 암호와 일치할 경우 0
     */
    @Deprecated
    public static int userVerify(KSCertificate certificate, String idvkey, String pwd) {
        return userByteVerify(certificate, idvkey.getBytes(), pwd.getBytes());
    }

    /**
     * 자체 사용자 검증 암호 확인
     *
     * @param certificate 인증서
     * @param idvkey      사용자인증식별번호 문자열
     * @param pwd         비밀번호
     * @return 사용자 검증 암호와 일치할 경우 0
     */
    @Deprecated
    public static int userByteVerify(KSCertificate certificate, byte[] idvkey, byte[] pwd) {
        return userVerify(certificate, idvkey, pwd);
    }

    /**
     * 자체 사용자 검증 암호 확인
     *
     * @param certificate     인증서
     * @param idvkey          사용자인증식별번호 문자열
     * @param random          난수
     * @param encTransKeyData 암호화 데이터
     * @return 사용자 검증 암호와 일치할 경우 0
     */
    @Deprecated
    public static int userByteVerify_T(KSCertificate certificate, byte[] idvkey, byte[] random, byte[] encTransKeyData) {
        byte[] passwd;
        try {
            passwd = KSUtil.getPasswdFromTranskeyEncData(random, encTransKeyData);

        } catch (KSException e) {
            return -3501;
        }

        try {
            return userByteVerify(certificate, idvkey, passwd);
        } finally {
            KSUtil.removeBytes(passwd);
        }
    }

    /**
     * 인증서 개인키의 난수 데이터를 반환하는 함수
     *
     * @param path 인증서의 경로. deleteCert()에서 사용되는 경로(signCert.der)와 같음.
     * @param pwd  비밀번호
     * @return 난수 데이터
     */
    @Deprecated
    public static byte[] getRandom(String path, String pwd) {
        KSPkcs8Util util = new KSPkcs8Util();
        String keyPath = KSUtil.makeKeyFilePath(path);
        return util.getRandom(keyPath, pwd);
    }

    /**
     * 인증서 개인키의 난수 데이터를 반환하는 함수
     *
     * @param certificate 인증서
     * @param pwd         비밀번호
     * @return 난수 데이터
     */
    @Deprecated
    public static byte[] getRandom(KSCertificate certificate, String pwd) {
        return getRandom(certificate, pwd.getBytes());
    }

    /**
     * 인증서 개인키의 난수 데이터를 반환하는 함수
     *
     * @param ksCertificate 인증서
     * @param pwd           비밀번호
     * @return 난수 데이터
     */
    @Deprecated
    public static byte[] getRandom(KSCertificate ksCertificate, byte[] pwd) {
        KSPkcs8Util util = new KSPkcs8Util();

        return util.getRandom(ksCertificate.getKeyPath(), pwd);
    }

    /**
     * 인증서 개인키의 난수 데이터를 반환하는 함수
     *
     * @param certificate     인증서
     * @param random          난수
     * @param encTransKeyData 암호화 데이터
     * @return 난수 데이터
     */
    @Deprecated
    public static byte[] getRandom_T(KSCertificate certificate, byte[] random, byte[] encTransKeyData) {
        byte[] passwd;
        try {
            passwd = KSUtil.getPasswdFromTranskeyEncData(random, encTransKeyData);

        } catch (KSException e) {
            return null;
        }

        try {
            return getRandom(certificate, passwd);
        } finally {
            KSUtil.removeBytes(passwd);
        }
    }

    @Nullable
    public static byte[] getRandom(KSCertificate certificate, ProtectedData encryptedPwd) {
        try {
            return getRandom(certificate, encryptedPwd.getData());
        } catch (KSException e) {
            return null;
        } finally {
            encryptedPwd.clear();
        }
    }

    /**
     * CRL 검증 서버로 송신하고 응답값을 스트링으로 반환function
     *
     * @param path 인증서의 경로. deleteCert()에서 사용되는 경로(signCert.der)와 같음.
     * @param ip   CRL 검증 서버 주소
     * @param port CRL 검증 서버 포트
     * @return 결과 메시지
     */
    public static String crlVerify(String path, String ip, int port) {
        KSNet net = null;

        byte[] cert = null;

        KSClient ksc = new KSClient();

        String certPath = KSUtil.makeSignCertFilePath(path);
        try {
            cert = KSUtil.readFile(certPath);
        } catch (IOException e) {
            return "인증서를 로드할 수 없습니다.";
        }

        try {
            net = new KSNet(ip, port);
        } catch (KSNetException e) {
            return "CRL 검증 서버와 연결할 수 없습니다.";
        }

        try {
            int retKS = handshake(net, ksc);
            if (retKS < 0) {
                if (retKS == -100) {
                    retKS = handshake(net, ksc);
                    if (retKS < 0) {
                        return "CRL 검증 서버와 키교환을 실패하였습니다.[" + retKS + "]";
                    }
                } else {
                    return "CRL 검증 서버와 키교환을 실패하였습니다.[" + retKS + "]";
                }
            }
        } catch (Exception e) {
            return "CRL 검증 서버와 키교환을 실패하였습니다.";
        }

        try {
            byte[] sendMsg = new byte[cert.length + 2];

            sendMsg[0] = (byte) (cert.length >>> 8 & 0xFF);
            sendMsg[1] = (byte) (cert.length & 0xFF);

            System.arraycopy(cert, 0, sendMsg, 2, cert.length);

            net.writeToken(ksc.encrypt(sendMsg), (byte) -16);
        } catch (Exception e) {
            return "CRL 검증 서버로 메시지를 전송할 수 없습니다.";
        }

        try {
            byte[] recvMsg = net.readToken();
            // A valid certificate is answered with a sealed record holding the status 0; a revoked
            // one with an empty reply.
            if (recvMsg != null && ksc.decrypt(recvMsg)[0] == 0) {
                return "해당 인증서는 유효한 인증서입니다.";
            }
            return "해당 인증서는 유효하지 않은 인증서입니다.";
        } catch (Exception e) {
            e.printStackTrace();
            return "CRL 검증 서버로부터 메시지를 수신할 수 없습니다.";
        }
    }

    /**
     * CRL 검증 서버로 송신하고 응답값을 스트링으로 반환function
     *
     * @param ksCertificate 인증서
     * @param ip            CRL 검증 서버 주소
     * @param port          CRL 검증 서버 포트
     * @return 결과 메시지
     */
    public static String crlVerify(KSCertificate ksCertificate, String ip, int port) {
        String certPath = ksCertificate.getCertPath();

        return crlVerify(certPath, ip, port);
    }

    private static int handshake(KSNet net, KSClient c) throws Exception {
        byte[] keyInit = c.keyInit();

        net.writeToken(keyInit, (byte) 1);

        byte[] fromServer = net.readToken();

        return c.keyFinal(fromServer);
    }

    /**
     * 키관리용(km) 인증서를 읽어 반환한다.
     *
     * @param path 인증서가 저장된 디렉토리 경로
     * @return 키관리용 인증서 데이터
     */
    public static byte[] getKmCert(String path) {
        byte[] cert = null;

        try {
            cert = KSUtil.readFile(path + "/kmCert.der");
        } catch (IOException e) {
            return null;
        }

        if (cert == null) {
            return null;
        }

        return cert;
    }

    /**
     * @param ksCertificate 인증서
     * @return 키관리용 인증서 데이터
     */
    public static byte[] getKmCert(KSCertificate ksCertificate) {
        byte[] cert = null;
        String path = ksCertificate.getDirPath();

        try {
            cert = KSUtil.readFile(path + "/kmCert.der");
        } catch (IOException e) {
            return null;
        }

        if (cert == null) {
            return null;
        }

        return cert;
    }

    public static byte[] getKmPri(String path) {
        byte[] key = null;

        try {
            key = KSUtil.readFile(path + "/kmPri.key");
        } catch (IOException e) {
            return null;
        }

        return key;
    }

    public static byte[] getKmPri(KSCertificate ksCertificate) {
        byte[] key = null;
        String path = ksCertificate.getDirPath();

        try {
            key = KSUtil.readFile(path + "/kmPri.key");
        } catch (IOException e) {
            return null;
        }

        return key;
    }

    public static byte[] getCert(String path) {
        String certPath = KSUtil.makeSignCertFilePath(path);

        byte[] cert = null;
        try {
            cert = KSUtil.readFile(certPath);
        } catch (IOException e) {
            return null;
        }

        return cert;
    }

    public static byte[] getCert(KSCertificate ksCertificate) {
        String certPath = ksCertificate.getCertPath();

        byte[] cert = null;
        try {
            cert = KSUtil.readFile(certPath);
        } catch (IOException e) {
            return null;
        }

        return cert;
    }

    public static byte[] getPri(String path) {
        String keyPath = KSUtil.makeKeyFilePath(path);

        byte[] key = null;
        try {
            key = KSUtil.readFile(keyPath);
        } catch (IOException e) {
            return null;
        }

        return key;
    }

    public static byte[] getPri(KSCertificate ksCertificate) {
        String keyPath = ksCertificate.getKeyPath();

        byte[] key = null;
        try {
            key = KSUtil.readFile(keyPath);
        } catch (IOException e) {
            return null;
        }

        return key;
    }

    public static boolean savekmCertAndKey(String path, byte[] cert, byte[] key, Context context) {
        try {
            if (path == null) {
                return false;
            }
            if (!path.endsWith("/")) {
                path += "/";
            }
            KSX509Util x509 = new KSX509Util(cert);
            String o = new String(x509.subject.getO());
            String dn = x509.getSubjectDn();

            KSCertificateLoader.initDir(path, context);

            String npkiRoot = path + "NPKI";
            path += "NPKI" + "/" + getSavepath(o, dn);

            if (!isWithinDir(npkiRoot, path)) {
                return false;
            }

            File file = new File(path);
            file.mkdirs();

            KSUtil.saveFileAppend(path + "/kmCert.der", cert, false);
            KSUtil.saveFileAppend(path + "/kmPri.key", key, false);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean saveCertAndKey(String path, byte[] cert, byte[] key, Context context) {
        try {
            if (path == null) {
                return false;
            }
            if (!path.endsWith("/")) {
                path += "/";
            }
            KSX509Util x509 = new KSX509Util(cert);

            if (x509.isGPKI()) {
                String cn = new String(x509.subject.getCn());

                if (!isWithinDir(path + "/GPKI/Certificate/class2", path + "/GPKI/Certificate/class2/" + cn + "_sig.cer")) {
                    return false;
                }

                File file = new File(path + "/GPKI/Certificate/class2/");
                file.mkdirs();

                KSUtil.saveFileAppend(path + "/GPKI/Certificate/class2/" + cn + "_sig.cer", cert, false);
                KSUtil.saveFileAppend(path + "/GPKI/Certificate/class2/" + cn + "_sig.key", key, false);

            } else {
                String o = new String(x509.subject.getO());
                String dn = x509.getSubjectDn();

                KSCertificateLoader.initDir(path, context);

                String npkiRoot = path + "NPKI";
                path += "NPKI" + "/" + getSavepath(o, dn);

                if (!isWithinDir(npkiRoot, path)) {
                    return false;
                }

                File file = new File(path);
                file.mkdirs();

                KSUtil.saveFileAppend(path + "/signCert.der", cert, false);
                KSUtil.saveFileAppend(path + "/signPri.key", key, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 인증서와 개인키를 외장메모리 상태에 따른 경로에 저장하는 함수
     *
     * @param cert    the cert to save
     * @param key     the key to save
     * @param context the current activity
     * @return the boolean
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static boolean saveCertAndKey(byte[] cert, byte[] key, Context context) throws IOException {


        return saveCertAndKey(KSCertificateLoader.getAbsolutePath(Environment.getExternalStorageState(), "/", context), cert, key, context);
    }

    /**
     * 인증서와 개인키를 앱 내부 데이터 디렉토리에 저장하는 함수
     *
     * @param cert    the cert to save
     * @param key     the key to save
     * @param context the current activity
     * @return the boolean
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static boolean saveCertAndKeytoApp(byte[] cert, byte[] key, Context context) throws IOException {
        return saveCertAndKey(KSCertificateLoader.getAbsolutePath("app", context), cert, key, context);
    }

    /**
     * 인증서와 개인키를 app/data디렉토리 디렉토리에 지정된 디렉토리에 저장하는 함수
     *
     * @param label   the label to save
     * @param cert    the cert to save
     * @param key     the key to save
     * @param context the current activity
     * @return the boolean
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static boolean saveCertAndKeytoApp(String label, byte[] cert, byte[] key, Context context) throws IOException {
        String tmpPath = KSCertificateLoader.getAbsolutePath("app", context);
        if (tmpPath.endsWith("/")) {
            tmpPath += label + "/";
        } else {
            tmpPath += "/" + label + "/";
        }
        return saveCertAndKey(tmpPath, cert, key, context);
    }


    /**
     * 인증서와 개인키를 SD카드에 저장하는 함수
     *
     * @param cert    the cert to save
     * @param key     the key to save
     * @param context the current activity
     * @return the boolean
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static boolean saveCertAndKeytoSDCard(byte[] cert, byte[] key, Context context) throws IOException {
        return saveCertAndKey(KSCertificateLoader.getAbsolutePath("mounted", context), cert, key, context);
    }


    /**
     * 인증서와 개인키를 기본 저장소에 저장하는 함수 (키관리용 인증서 포함)
     *
     * @param cert    the cert to save
     * @param key     the key to save
     * @param context the current activity
     * @return the boolean
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static boolean saveCertAndKey(byte[] cert, byte[] key, byte[] kmcert, byte[] kmkey, Context context) throws IOException {
        return saveCertAndKey(KSCertificateLoader.getDefaultStorageRoot(context), cert, key, context) && savekmCertAndKey(KSCertificateLoader.getDefaultStorageRoot(context), kmcert, kmkey, context);
    }

    /**
     * 인증서와 개인키를 SD카드에 저장하는 함수 (키관리용 인증서 포함)
     *
     * @param cert    the cert to save
     * @param key     the key to save
     * @param context the current activity
     * @return the boolean
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static boolean saveCertAndKeytoSDCard(byte[] cert, byte[] key, byte[] kmcert, byte[] kmkey, Context context) throws IOException {
        return saveCertAndKey(KSCertificateLoader.getAbsolutePath("mounted", context), cert, key, context) && savekmCertAndKey(KSCertificateLoader.getAbsolutePath("mounted", context), kmcert, kmkey, context);
    }

    /**
     * 인증서와 개인키를 앱 내부 데이터 디렉토리에 저장하는 함수 (키관리용 인증서 포함)
     *
     * @param cert    the cert to save
     * @param key     the key to save
     * @param context the current activity
     * @return the boolean
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static boolean saveCertAndKeytoApp(byte[] cert, byte[] key, byte[] kmcert, byte[] kmkey, Context context) throws IOException {
        return saveCertAndKey(KSCertificateLoader.getAbsolutePath("app", context), cert, key, context) && savekmCertAndKey(KSCertificateLoader.getAbsolutePath("app", context), kmcert, kmkey, context);
    }


    public static boolean saveCertAndKey_Km(byte[] kmcert, byte[] kmkey, Context context) throws IOException {
        KSX509Util ksx509Util = null;
        try {
            ksx509Util = new KSX509Util(kmcert);
        } catch (KSException e) {
            e.printStackTrace();
            return false;
        }
        String o = new String(ksx509Util.subject.getO());
        String dn = ksx509Util.getSubjectDn();


        if (!(Environment.getExternalStorageState().equals("mounted"))) {

            String savedCertDir;
            try {
                KSCertificateLoader.initDir(context.getApplicationInfo().dataDir, context);

                savedCertDir = null;

                savedCertDir = getAppSavePath(o, dn, context);

                KSUtil.saveFileAppend(savedCertDir + "/kmCert.der", kmcert, false);
                KSUtil.saveFileAppend(savedCertDir + "/kmPri.key", kmkey, false);

            } catch (Exception ex) {
                ex.printStackTrace();
                throw new IOException();
            }

        } else if (Environment.getExternalStorageState().equals("mounted")) {
            String savedCertDir;

            try {
                KSCertificateLoader.initDir(KSCertificateDirectory.SDCARD_ROOT, context);

                savedCertDir = null;

                savedCertDir = getSdcardSavePath(o, dn, context);

                KSUtil.saveFileAppend(savedCertDir + "/kmCert.der", kmcert, false);
                KSUtil.saveFileAppend(savedCertDir + "/kmPri.key", kmkey, false);

            } catch (Exception ex) {
                ex.printStackTrace();
                throw new IOException();
            }
        }
        return true;
    }

    public static boolean saveCertAndKey_Sign_Km(byte[] cert, byte[] key, byte[] kmcert, byte[] kmkey, Context context) throws IOException {
        KSX509Util ksx509Util = null;
        try {
            ksx509Util = new KSX509Util(cert);
        } catch (KSException e) {
            e.printStackTrace();
            return false;
        }
        String o = new String(ksx509Util.subject.getO());
        String dn = ksx509Util.getSubjectDn();


        if (!(Environment.getExternalStorageState().equals("mounted"))) {

            String savedCertDir;
            try {
                KSCertificateLoader.initDir(context.getApplicationInfo().dataDir, context);

                savedCertDir = null;

                savedCertDir = getAppSavePath(o, dn, context);

                KSUtil.saveFileAppend(savedCertDir + "/signCert.der", cert, false);
                KSUtil.saveFileAppend(savedCertDir + "/signPri.key", key, false);

                KSUtil.saveFileAppend(savedCertDir + "/kmCert.der", kmcert, false);
                KSUtil.saveFileAppend(savedCertDir + "/kmPri.key", kmkey, false);

            } catch (Exception ex) {
                ex.printStackTrace();
                throw new IOException();
            }

        } else if (Environment.getExternalStorageState().equals("mounted")) {
            String savedCertDir;

            try {
                KSCertificateLoader.initDir(KSCertificateDirectory.SDCARD_ROOT, context);

                savedCertDir = null;

                savedCertDir = getSdcardSavePath(o, dn, context);

                KSUtil.saveFileAppend(savedCertDir + "/signCert.der", cert, false);
                KSUtil.saveFileAppend(savedCertDir + "/signPri.key", key, false);

                KSUtil.saveFileAppend(savedCertDir + "/kmCert.der", kmcert, false);
                KSUtil.saveFileAppend(savedCertDir + "/kmPri.key", kmkey, false);

            } catch (Exception ex) {
                ex.printStackTrace();
                throw new IOException();
            }
        }
        return true;
    }


    /**
     * 저장된 인증서의 정보를 확인한 다음, 알맞은 경로를 리턴한다.
     *
     * @param dirSubjectO the dir subject O
     * @param context     the context
     * @return the ca cert path
     */
    public static String getCaCertPath(String dirSubjectO, Context context) {

        String caCertDir = null;

        if (!(Environment.getExternalStorageState().equals("mounted"))) {

            if (dirSubjectO.equals("yessign"))
                caCertDir = context.getApplicationInfo().dataDir + "/" + "NPKI" + "/" + "yessign";
            else if (dirSubjectO.equals("DalroNia"))
                caCertDir = context.getApplicationInfo().dataDir + "/" + "NPKI" + "/" + "DalroNia";
            else if (dirSubjectO.equals("KICA"))
                caCertDir = context.getApplicationInfo().dataDir + "/" + "NPKI" + "/" + "KICA";
            else if (dirSubjectO.equals("CrossCert"))
                caCertDir = context.getApplicationInfo().dataDir + "/" + "NPKI" + "/" + "CrossCert";
            else if (dirSubjectO.equals("TradeSign"))
                caCertDir = context.getApplicationInfo().dataDir + "/" + "NPKI" + "/" + "TradeSign";
            else if (dirSubjectO.equals("NCASign"))
                caCertDir = context.getApplicationInfo().dataDir + "/" + "NPKI" + "/" + "NCASign";
            else caCertDir = context.getApplicationInfo().dataDir + "/" + "NPKI" + "/" + dirSubjectO;
        } else if (Environment.getExternalStorageState().equals("mounted")) {
            if (dirSubjectO.equals("yessign"))
                caCertDir = KSCertificateDirectory.SDCARD_ROOT + "/" + "NPKI" + "/" + "yessign";
            else if (dirSubjectO.equals("DalroNia"))
                caCertDir = KSCertificateDirectory.SDCARD_ROOT + "/" + "NPKI" + "/" + "DalroNia";
            else if (dirSubjectO.equals("KICA"))
                caCertDir = KSCertificateDirectory.SDCARD_ROOT + "/" + "NPKI" + "/" + "KICA";
            else if (dirSubjectO.equals("CrossCert"))
                caCertDir = KSCertificateDirectory.SDCARD_ROOT + "/" + "NPKI" + "/" + "CrossCert";
            else if (dirSubjectO.equals("TradeSign"))
                caCertDir = KSCertificateDirectory.SDCARD_ROOT + "/" + "NPKI" + "/" + "TradeSign";
            else if (dirSubjectO.equals("NCASign"))
                caCertDir = KSCertificateDirectory.SDCARD_ROOT + "/" + "NPKI" + "/" + "NCASign";
            else
                caCertDir = KSCertificateDirectory.SDCARD_ROOT + "/" + "NPKI" + "/" + dirSubjectO;
        }

        return caCertDir;
    }

    static String getSavepath(String o, String dn) {
        return o + "/" + "USER" + "/" + dn;
    }

    private static boolean isWithinDir(String baseDir, String target) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String resolved = new File(target).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return resolved.equals(base) || resolved.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private static void checkNpkiPath(String rootPath, String certDirPath) {
        String npkiRoot = rootPath + "/" + "NPKI";
        if (certDirPath.startsWith(npkiRoot + "/") && !isWithinDir(npkiRoot, certDirPath)) {
            throw new IllegalArgumentException(certDirPath);
        }
    }

    /**
     * SD카드에 인증서를 저장할 경로를 만들고 반환한다.
     *
     * @param dirSubjectO the dir subject O
     * @return the sdcard save path
     */
    private static String getSdcardSavePath(String dirSubjectO, String dn, Context context) {
        String certDirPath = null;

        if (dirSubjectO.equals("yessign")) {
            certDirPath = KSCertificateDirectory.SDCARD_ROOT + "/" + "NPKI" + "/" + "yessign" + "/" + "USER" + "/" + dn;
        } else if (dirSubjectO.equals("DalroNia")) {
            certDirPath = KSCertificateDirectory.SDCARD_ROOT + "/" + "NPKI" + "/" + "DalroNia" + "/" + "USER" + "/" + dn;
        } else if (dirSubjectO.equals("KICA")) {
            certDirPath = KSCertificateDirectory.SDCARD_ROOT + "/" + "NPKI" + "/" + "KICA" + "/" + "USER" + "/" + dn;
        } else if (dirSubjectO.equals("CrossCert")) {
            certDirPath = KSCertificateDirectory.SDCARD_ROOT + "/" + "NPKI" + "/" + "CrossCert" + "/" + "USER" + "/" + dn;
        } else if (dirSubjectO.equals("TradeSign")) {
            certDirPath = KSCertificateDirectory.SDCARD_ROOT + "/" + "NPKI" + "/" + "TradeSign" + "/" + "USER" + "/" + dn;
        } else if (dirSubjectO.equals("NCASign")) {
            certDirPath = KSCertificateDirectory.SDCARD_ROOT + "/" + "NPKI" + "/" + "NCASign" + "/" + "USER" + "/" + dn;
        } else if (dirSubjectO.equals("Government of Korea") || "Republic of Korea".equals(dirSubjectO) || "Public of Korea".equals(dirSubjectO) || "Private of Korea".equals(dirSubjectO)) {
            certDirPath = KSCertificateDirectory.SDCARD_ROOT + "/" + "GPKI" + "/" + "Certificate" + "/" + "class2";
        } else {
            certDirPath = KSCertificateDirectory.SDCARD_ROOT + "/" + "NPKI" + "/" + dirSubjectO + "/" + "USER" + "/" + dn;
        }

        checkNpkiPath(KSCertificateDirectory.SDCARD_ROOT, certDirPath);

        File file = new File(certDirPath);
        file.mkdirs();

        return certDirPath;
    }

    /**
     * 앱 데이터 경로에 인증서를 저장할 경로를 만들고 반환한다.
     *
     * @param dirSubjectO the dir subject O
     * @param context     the context
     * @return the app save path
     */
    private static String getAppSavePath(String dirSubjectO, String dn, Context context) {
        String certDirPath = null;
        if (dirSubjectO.equals("yessign")) {
            certDirPath = context.getApplicationInfo().dataDir + "/" + "NPKI" + "/" + "yessign" + "/" + "USER" + "/" + dn;
        } else if (dirSubjectO.equals("DalroNia")) {
            certDirPath = context.getApplicationInfo().dataDir + "/" + "NPKI" + "/" + "DalroNia" + "/" + "USER" + "/" + dn;
        } else if (dirSubjectO.equals("KICA")) {
            certDirPath = context.getApplicationInfo().dataDir + "/" + "NPKI" + "/" + "KICA" + "/" + "USER" + "/" + dn;
        } else if (dirSubjectO.equals("CrossCert")) {
            certDirPath = context.getApplicationInfo().dataDir + "/" + "NPKI" + "/" + "CrossCert" + "/" + "USER" + "/" + dn;
        } else if (dirSubjectO.equals("TradeSign")) {
            certDirPath = context.getApplicationInfo().dataDir + "/" + "NPKI" + "/" + "TradeSign" + "/" + "USER" + "/" + dn;
        } else if (dirSubjectO.equals("NCASign")) {
            certDirPath = context.getApplicationInfo().dataDir + "/" + "NPKI" + "/" + "NCASign" + "/" + "USER" + "/" + dn;
        } else if (dirSubjectO.equals("Government of Korea") || "Republic of Korea".equals(dirSubjectO) || "Public of Korea".equals(dirSubjectO) || "Private of Korea".equals(dirSubjectO)) {
            certDirPath = context.getApplicationInfo().dataDir + "/" + "GPKI" + "/" + "Certificate" + "/" + "class2";
        } else {
            certDirPath = context.getApplicationInfo().dataDir + "/" + "NPKI" + "/" + dirSubjectO + "/" + "USER" + "/" + dn;
        }

        checkNpkiPath(context.getApplicationInfo().dataDir, certDirPath);

        File file = new File(certDirPath);
        file.mkdirs();


        return certDirPath;
    }

    private static String getUserSavePath(String rootPath, String dirSubjectO, String dn, Context context) {
        String certDirPath;
        if (dirSubjectO.equals("yessign")) {
            certDirPath = rootPath + "/" + "NPKI" + "/" + "yessign" + "/" + "USER" + "/" + dn;
        } else if (dirSubjectO.equals("DalroNia")) {
            certDirPath = rootPath + "/" + "NPKI" + "/" + "DalroNia" + "/" + "USER" + "/" + dn;
        } else if (dirSubjectO.equals("KICA")) {
            certDirPath = rootPath + "/" + "NPKI" + "/" + "KICA" + "/" + "USER" + "/" + dn;
        } else if (dirSubjectO.equals("CrossCert")) {
            certDirPath = rootPath + "/" + "NPKI" + "/" + "CrossCert" + "/" + "USER" + "/" + dn;
        } else if (dirSubjectO.equals("TradeSign")) {
            certDirPath = rootPath + "/" + "NPKI" + "/" + "TradeSign" + "/" + "USER" + "/" + dn;
        } else if (dirSubjectO.equals("NCASign")) {
            certDirPath = rootPath + "/" + "NPKI" + "/" + "NCASign" + "/" + "USER" + "/" + dn;
        } else if (dirSubjectO.equals("Government of Korea") || "Republic of Korea".equals(dirSubjectO) || "Public of Korea".equals(dirSubjectO) || "Private of Korea".equals(dirSubjectO)) {
            certDirPath = rootPath + "/" + "GPKI" + "/" + "Certificate" + "/" + "class2";
        } else {
            certDirPath = rootPath + "/" + "NPKI" + "/" + dirSubjectO + "/" + "USER" + "/" + dn;
        }

        checkNpkiPath(rootPath, certDirPath);

        File file = new File(certDirPath);
        file.mkdirs();

        return certDirPath;
    }

    /**
     * 알고리즘 파라미터로 넘어온 인증서와 체인을 이루는지 검증합니다.
     *
     * @param serverCert the cert to verify
     * @param caCert     the ca cert to verify
     * @return 성공하면 0, 실패하면 음수 Error Code 반환합니다.
     */

    public static int verifyChainCert(byte[] serverCert, byte[] caCert) {
        return KSNative.getInstance().KSVerifyChain(serverCert, serverCert.length, caCert, caCert.length);
    }


    private static String MD5String(String str) {

        String MD5 = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            byte byteData[] = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
            }
            MD5 = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            MD5 = null;
        }
        return MD5;
    }


    private static String getISPpath(String virtualPath, Context context) {

        if (!(Environment.getExternalStorageState().equals("mounted"))) {
            return context.getApplicationInfo().dataDir + virtualPath;
        } else {
            return Environment.getExternalStorageDirectory().getPath() + virtualPath;
        }
    }


    public static boolean saveCertAndKey_ISP(String pemCert, String pemKey, String path, Context context) throws IOException {
        KSX509Util ksx509Util = null;
        try {

            ksx509Util = new KSX509Util(KSPem.decode(pemCert));
            String dn = ksx509Util.getSubjectDn();
            String md5 = MD5String(dn);
            md5 = md5.substring(24);

            // MD5 마지막 4바이트를 바이트 역순으로 파일명에 사용
            String fileName =
                    md5.substring(6, 8) + md5.substring(4, 6) + md5.substring(2, 4) + md5.substring(0, 2);

            File checkDirectory = new File(path);
            if (checkDirectory.exists() == false) {
                checkDirectory.mkdirs();
            }

            if (checkDirectory.isDirectory() == false) {
                return false;
            }

            KSUtil.saveFileAppend(path + "/" + fileName + ".cert", pemCert.getBytes(), false);
            KSUtil.saveFileAppend(path + "/" + fileName + ".priv", pemKey.getBytes(), false);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static boolean saveCertAndKey_ISP(String pemCert, String pemKey, Context context) throws IOException {
        return saveCertAndKey_ISP(pemCert, pemKey, KSCertificateLoader.getDefaultStorageRoot(context) + "/VCard", context);
    }

}
