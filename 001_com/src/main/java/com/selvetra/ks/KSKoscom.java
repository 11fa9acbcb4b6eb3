/*
 * Signs text with a certificate kept under a path, and reads the public key out of that
 * certificate. The int-returning sign methods pass the caller's buffer, the path and the password
 * bytes straight to the KSNative singleton. They return its output length or a negative error
 * code. The byte[]-returning sign methods go through KSSign instead: they size an output buffer,
 * turn a negative result into a KSException and return a copy trimmed to the bytes written. The
 * TransKey variants first decrypt the password with a Crypto instance keyed by encKey, and stop
 * with -3501 when that yields null.
 */
package com.selvetra.ks;

import com.softsecurity.mTranskey.Crypto;

import java.io.IOException;

public class KSKoscom {
    /**
     * Reads the sign certificate file built from certPath. An IOException is printed and yields
     * null, but a certificate that KSX509Util rejects propagates as KSException.
     */
    public static byte[] getPubKey(String certPath) throws KSException {
        byte[] cert = null;
        try {
            cert = KSUtil.readFile(KSUtil.makeSignCertFilePath(certPath));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        KSX509Util x509U = new KSX509Util(cert);
        return x509U.getSubjectPublicKeyDer();
    }

    /**
     * Unlike the path overload, a certificate that fails to parse returns null instead of
     * throwing.
     */
    public static byte[] getPubKey(byte[] cert) {
        KSX509Util x509U = null;
        try {
            x509U = new KSX509Util(cert);
        } catch (KSException e) {
            return null;
        }

        return x509U.getSubjectPublicKeyDer();
    }

    @Deprecated
    public static int koscomSign(byte[] out, byte[] signSrc, String path,
            String certPwd) {
        // certPwd is encoded with the platform default charset, and a null certPwd throws
        // NullPointerException before the native call.
        return KSNative.getInstance().KoscomByteSign(out, signSrc, path,
                certPwd.getBytes());
    }

    @Deprecated
    public static byte[] koscomSign(KSCertificate ksCertificate,
            String plainText, String passWord) throws KSException {
        byte[] signResult = null;
        // The buffer is the plaintext's char count plus 4096 bytes. For example, a 100-character
        // text gets a 4196-byte buffer. The count is in chars, not encoded bytes, so multi-byte
        // text uses up part of the 4096 extra bytes.
        byte[] out = new byte[plainText.length() + 4096];
        int ret = 0;
        ret = KSSign.koscomCMSSign(out, plainText.getBytes(),
                ksCertificate.getPath(), passWord);
        // A negative ret is an error code that becomes a KSException. A non-negative ret is the
        // number of bytes written into out.
        if (ret < 0)
            throw new KSException(ret);
        signResult = new byte[ret];
        // Trims the result to exactly ret bytes, so the spare capacity in out is not returned.
        System.arraycopy(out, 0, signResult, 0, ret);

        return signResult;
    }

    @Deprecated
    public static int koscomBriefSign(byte[] out, byte[] signSrc, String certPath,
            String certPwd) {
        return KSNative.getInstance().KoscomByteBriefSign(out, signSrc, certPath,
                certPwd.getBytes());
    }

    @Deprecated
    public static byte[] koscomBriefSign(KSCertificate ksCertificate,
            String plainText, String passWord) throws KSException {
        byte[] signResult = null;
        // Same buffer sizing and trimming as koscomSign. Both branches below throw a KSException
        // that carries ret.
        byte[] out = new byte[plainText.length() + 4096];
        int ret = 0;
        ret = KSSign.koscomBriefSign(out, plainText.getBytes(),
                ksCertificate.getPath(), passWord);
        if (ret < 0) {
            if (ret == -1001)
                throw new KSException(-1001);
            else
                throw new KSException(ret);
        }
        signResult = new byte[ret];
        System.arraycopy(out, 0, signResult, 0, ret);

        return signResult;
    }

    @Deprecated
    public static int cmsSign(byte[] out, byte[] signSrc, String path,
            String certPwd) {
        return KSNative.getInstance().CMSByteSign(out, signSrc, path,
                certPwd.getBytes());
    }

    @Deprecated
    public static byte[] cmsSign(KSCertificate ksCertificate,
            String plainText, String passWord) throws KSException {
        byte[] signResult = null;
        byte[] out = new byte[plainText.length() + 4096];
        int ret = 0;
        ret = KSSign.CMSSign(out, plainText.getBytes(),
                ksCertificate.getPath(), passWord);
        if (ret < 0) {
            if (ret == -1001)
                throw new KSException(-1001);
            else
                throw new KSException(ret);
        }
        signResult = new byte[ret];
        System.arraycopy(out, 0, signResult, 0, ret);

        return signResult;
    }

    @Deprecated
    public static int briefSign(byte[] out, byte[] signSrc, String path,
            String certPwd) {
        return KSNative.getInstance().BriefByteSign(out, signSrc, path,
                certPwd.getBytes());
    }

    @Deprecated
    public static byte[] briefSign(KSCertificate ksCertificate,
            String plainText, String passWord) throws KSException {
        byte[] signResult = null;
        byte[] out = new byte[plainText.length() + 4096];
        int ret = 0;
        ret = KSSign.briefSign(out, plainText.getBytes(),
                ksCertificate.getPath(), passWord);
        if (ret < 0) {
            if (ret == -1001)
                throw new KSException(-1001);
            else
                throw new KSException(ret);
        }
        signResult = new byte[ret];
        System.arraycopy(out, 0, signResult, 0, ret);

        return signResult;
    }

    @Deprecated
    public static int koscomBriefSignTransKey(byte[] out, byte[] signSrc,
            String certPath, String certPwd, byte[] encKey, String alg) {
        // The password is decrypted with the TransKey key before signing. A null result returns
        // -3501 without reaching the native layer.
        String pwd = getPwd(certPwd, encKey, alg);
        if (pwd == null)
            return -3501;
        return KSNative.getInstance().KoscomByteBriefSign(out, signSrc,
                certPath, pwd.getBytes());
    }

    @Deprecated
    public static int koscomSignTransKey(byte[] out, byte[] signSrc,
            String path, String certPwd, byte[] encKey, String alg) {
        String pwd = getPwd(certPwd, encKey, alg);
        if (pwd == null)
            return -3501;
        return KSNative.getInstance().KoscomByteSign(out, signSrc, path,
                pwd.getBytes());
    }

    @Deprecated
    public static int koscomCMSSignTransKey(byte[] out, byte[] signSrc,
            String path, String certPwd, byte[] encKey, String alg) {
        String pwd = getPwd(certPwd, encKey, alg);
        if (pwd == null)
            return -3501;
        return KSNative.getInstance().CMSByteSign(out, signSrc, path,
                pwd.getBytes());
    }

    @Deprecated
    public static String checkTransKey(String certPwd, byte[] encKey,
            String alg) {
        // Does the same as getPwd: builds a new Crypto per call, keys it with encKey and returns
        // the decrypted certPwd, or whatever Crypto yields on failure.
        Crypto tkc = new Crypto(alg);
        tkc.setSecureKey(encKey);
        return tkc.getDecryptCipherData(certPwd);
    }

    private static String getPwd(String certPwd, byte[] encKey, String alg) {
        Crypto tkc = new Crypto(alg);
        tkc.setSecureKey(encKey);
        return tkc.getDecryptCipherData(certPwd);
    }
}
