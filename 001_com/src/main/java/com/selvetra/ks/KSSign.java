/*
 * Static signing facade over the KSNative library for four signature formats (KOSCOM,
 * KOSCOM_BRIEF, CMS, BRIEF), plus GPKI signing, CMS signing of a file hash, and VID building. Each
 * format is reached through layers of overloads. String overloads encode to bytes. ProtectedData
 * overloads call clear() once done. The "_T" overloads decode the password from random plus
 * transkey data with KSUtil and wipe it afterwards. KSCertificate overloads pass the certificate
 * path and let wrapByteArray allocate the output buffer and trim it. Below these, the
 * int-returning methods follow the native convention: fill the caller's buffer and return the byte
 * count, or a negative error code. The class keeps no state, so calls need no order.
 */
package com.selvetra.ks;

import android.support.annotation.NonNull;

import com.dalronia.securedata.ProtectedData;

import java.io.IOException;

/**
 * <p>
 * KSSign 사인타입 및 서명 기능을 가진 클래스
 * </p>
 */
public class KSSign {
    /**
     * Selector values for sign and sign_T, one per signature format; any other int makes those
     * methods throw IllegalArgumentException.
     */
    public static final int KOSCOM = 0;
    public static final int KOSCOM_BRIEF = 1;
    public static final int CMS = 2;
    public static final int BRIEF = 3;

    /**
     * Callback used by wrapByteArray: it receives an output buffer, fills it through a native call
     * and returns the number of bytes written, or a negative error code.
     */
    private interface KoscomSignature {
        int sign(byte[] signature);
    }

    /**
     * Turns the native fill-a-buffer convention into a byte[] result, so every KSCertificate
     * overload shares one allocation and error path.
     */
    private static byte[] wrapByteArray(KoscomSignature signature, int dataLen) throws KSException {
        // Headroom of 4096 bytes over the input length; for example, 100 bytes of data give a
        // 4196-byte buffer, which the signer must not overrun.
        byte[] out = new byte[dataLen + 4096];
        int ret = signature.sign(out);
        // A negative return is the native error code and becomes KSException(ret), so callers
        // never see a partly filled buffer.
        if (ret < 0) {
            throw new KSException(ret);
        } else {
            // Copies only the ret bytes actually written; a return of 1500 from the 4196-byte
            // buffer above yields a 1500-byte signature.
            byte[] bytes = new byte[ret];
            System.arraycopy(out, 0, bytes, 0, ret);
            return bytes;
        }
    }

    /**
     * <p>
     * 지정된 서명타입으로 서명을 한다.
     * </p>
     *
     * <ul>
     * <li>CMS : signature type cms</li>
     * <li>KOSCOM : signature type koscom</li>
     * <li>KOSCOM_BRIEF : signature type koscom brief</li>
     * <li>BRIEF : signature type brief</li>
     * </ul>
     */
    public static byte[] sign(int alg, KSCertificate cert, byte[] data, ProtectedData password) throws KSException {
        // Each branch goes to a ProtectedData overload, which calls password.clear() in a finally
        // block, so the password is cleared on both success and failure.
        switch (alg) {
            case KOSCOM:
                return koscomSign(cert, data, password);
            case KOSCOM_BRIEF:
                return koscomBriefSign(cert, data, password);
            case CMS:
                return cmsSign(cert, data, password);
            case BRIEF:
                return briefSign(cert, data, password);
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Same dispatch for a plain byte[] password; the branches hand the array on without wiping it,
     * so the caller still owns it and must clear it.
     */
    public static byte[] sign(int alg, KSCertificate cert, byte[] data, byte[] password) throws KSException {
        switch (alg) {
            case KOSCOM:
                return koscomSign(cert, data, password);
            case KOSCOM_BRIEF:
                return koscomBriefSign(cert, data, password);
            case CMS:
                return cmsSign(cert, data, password);
            case BRIEF:
                return briefSign(cert, data, password);
            default:
                throw new IllegalArgumentException();
        }
    }

    @Deprecated
    public static byte[] sign_T(int alg, KSCertificate cert, byte[] data, byte[] random, byte[] encryptedPwd) throws KSException {
        // Each branch decodes the password from random and encryptedPwd, signs, and then wipes the
        // decoded bytes with KSUtil.removeBytes.
        switch (alg) {
            case KOSCOM:
                return koscomSign_T(cert, data, random, encryptedPwd);
            case KOSCOM_BRIEF:
                return koscomBriefSign_T(cert, data, random, encryptedPwd);
            case CMS:
                return cmsSign_T(cert, data, random, encryptedPwd);
            case BRIEF:
                return briefSign_T(cert, data, random, encryptedPwd);
            default:
                throw new IllegalArgumentException();
        }
    }

    @Deprecated
    public static int CMSSign(byte[] out, byte[] signSrc, String path, byte[] certPwd) {
        // Native call that reads the certificate from path, writes the CMS signature into out and
        // returns its length or a negative code; out must be large enough.
        return KSNative.getInstance().CMSByteSign(out, signSrc, path, certPwd);
    }

    @Deprecated
    public static int CMSSignWithSigningTime(byte[] out, byte[] signSrc, String path, byte[] certPwd, byte[] signingTime) {
        // Same as CMSSign, but signingTime is passed through as raw bytes for the native code to
        // embed.
        return KSNative.getInstance().CMSSignWithSigningTime(out, signSrc, path, certPwd, signingTime);
    }

    @Deprecated
    public static int CMSSignWithSigningTime(byte[] out, byte[] signSrc, byte[] cert, byte[] pureKey, byte[] signingTime) {
        // Variant taking the certificate bytes and a key already decrypted, instead of a path and
        // password.
        return KSNative.getInstance().CMSSignWithSigningTime(out, signSrc, cert, pureKey, signingTime);
    }

    @Deprecated
    public static int CMSSign_T(byte[] out, byte[] signSrc, String path,
                                byte[] random, byte[] encTransKeyData) {
        byte[] passwd;
        try {
            // The password is decoded before signing; if decoding fails there is nothing to wipe.
            passwd = KSUtil.getPasswdFromTranskeyEncData(random, encTransKeyData);
        } catch (KSException e) {
            // Decode failure is reported as -3501 rather than an exception, to keep the int return
            // convention; callers must check for negative values.
            return -3501;
        }
        int ret = CMSSign(out, signSrc, path, passwd);
        // Wipes the decoded password only after the native call has returned, since that call
        // still reads it.
        KSUtil.removeBytes(passwd);
        return ret;
    }

    @Deprecated
    public static int CMSSign(byte[] out, byte[] signSrc, String path, ProtectedData password) {
        try {
            // getData may throw KSException; its errorCode is returned so that this int method
            // never throws.
            return CMSSign(out, signSrc, path, password.getData());
        } catch (KSException e) {
            return e.errorCode;
        } finally {
            // Runs in finally, so the ProtectedData is cleared whether signing succeeded, returned
            // an error code or threw.
            password.clear();
        }
    }

    @Deprecated
    public static int CMSSign(byte[] out, byte[] signSrc, byte[] cert, byte[] puriKey) {
        return KSNative.getInstance().CMSSign(out, signSrc, cert, puriKey);
    }

    @Deprecated
    public static int CMSSign(byte[] out, byte[] signSrc, String path, String certPwd) {
        // getBytes uses the platform default charset, so the bytes given to native code depend on
        // the device encoding.
        return CMSSign(out, signSrc, path, certPwd.getBytes());
    }

    @Deprecated
    public static byte[] cmsSign(KSCertificate ksCertificate, String plainText, String passWord) throws KSException {
        return cmsSign(ksCertificate, plainText.getBytes(), passWord);
    }

    @Deprecated
    public static byte[] cmsSign(KSCertificate ksCertificate, byte[] plainText, String passWord) throws KSException {
        return cmsSign(ksCertificate, plainText, passWord.getBytes());
    }

    @Deprecated
    public static byte[] cmsSign(final KSCertificate cert, final byte[] data, final byte[] password) throws KSException {
        // The output buffer is sized from data.length through wrapByteArray; the native call finds
        // the key material from the certificate's path.
        return wrapByteArray(new KoscomSignature() {
            public int sign(byte[] signature) {
                return KSSign.CMSSign(signature, data, cert.getCertPath(), password);
            }
        }, data.length);
    }

    public static byte[] cmsSign(KSCertificate cert, byte[] data, ProtectedData password) throws KSException {
        try {
            // getData is called inside try so clear still runs if reading the password throws.
            return cmsSign(cert, data, password.getData());
        } finally {
            password.clear();
        }
    }

    @Deprecated
    public static byte[] cmsSign_T(KSCertificate certificate, byte[] data, byte[] random, byte[] encTransKeyData) throws KSException {
        // Decoding happens outside try; if it throws there is no array to wipe, and once it
        // succeeds the finally block wipes it.
        byte[] passwd = KSUtil.getPasswdFromTranskeyEncData(random, encTransKeyData);
        try {
            return cmsSign(certificate, data, passwd);
        } finally {
            KSUtil.removeBytes(passwd);
        }
    }

    public static byte[] cmsSignWithSigningTime(final KSCertificate certificate, final byte[] data, final byte[] password, final byte[] signingTime) throws KSException {
        // Same buffering as cmsSign, adding the caller's signingTime bytes; the password array is
        // not wiped here.
        return wrapByteArray(new KoscomSignature() {
            public int sign(byte[] signature) {
                return KSSign.CMSSignWithSigningTime(signature, data, certificate.getCertPath(), password, signingTime);
            }
        }, data.length);
    }

    @Deprecated
    public static byte[] cmsByteSign(KSCertificate certificate, byte[] data, byte[] password) throws KSException {
        // Alias kept for callers; it behaves exactly like cmsSign with a byte[] password.
        return cmsSign(certificate, data, password);
    }

    @Deprecated
    public static byte[] cmsByteSignWithSigningTime(KSCertificate certificate, byte[] data, byte[] password, byte[] signingTime) throws KSException {
        return cmsSignWithSigningTime(certificate, data, password, signingTime);
    }

    @Deprecated
    public static byte[] cmsByteSign_T(KSCertificate certificate, byte[] data, byte[] random, byte[] encTransKeyData) throws KSException {
        return cmsSign_T(certificate, data, random, encTransKeyData);
    }

    @Deprecated
    public static int briefSign(byte[] out, byte[] signSrc, String path, String certPwd) {
        return briefSign(out, signSrc, path, certPwd.getBytes());
    }

    @Deprecated
    public static int briefSign(byte[] out, byte[] signSrc, String path, byte[] certPwd) {
        // Native brief-format signing from the certificate path; it returns the written length or
        // a negative code.
        return KSNative.getInstance().BriefByteSign(out, signSrc, path, certPwd);
    }

    @Deprecated
    public static int briefSign_T(byte[] out, byte[] signSrc, String path, byte[] random, byte[] encTransKeyData) {
        byte[] passwd;
        try {
            passwd = KSUtil.getPasswdFromTranskeyEncData(random, encTransKeyData);
        } catch (KSException e) {
            // Same -3501 convention as the CMS transkey variant when the password cannot be
            // decoded.
            return -3501;
        }
        int ret = briefSign(out, signSrc, path, passwd);
        KSUtil.removeBytes(passwd);
        return ret;
    }

    @Deprecated
    public static int briefSign(byte[] out, byte[] signSrc, String path, ProtectedData encryptedPwd) {
        try {
            return briefSign(out, signSrc, path, encryptedPwd.getData());
        } catch (KSException e) {
            return e.errorCode;
        } finally {
            encryptedPwd.clear();
        }
    }

    @Deprecated
    public static int briefSign(byte[] out, byte[] signSrc, byte[] cert, byte[] puriKey) {
        // Brief signing with certificate bytes and decrypted key bytes, skipping the path and
        // password lookup.
        return KSNative.getInstance().BriefSign(out, signSrc, cert, puriKey);
    }

    @Deprecated
    public static byte[] briefSign(KSCertificate certificate, String data, String password) throws KSException {
        return briefSign(certificate, data.getBytes(), password);
    }

    @Deprecated
    public static byte[] briefSign(KSCertificate certificate, byte[] data, String passWord) throws KSException {
        return briefSign(certificate, data, passWord.getBytes());
    }

    @Deprecated
    public static byte[] briefSign(final KSCertificate cert, final byte[] data, final byte[] password) throws KSException {
        return wrapByteArray(new KoscomSignature() {
            public int sign(byte[] signature) {
                // Sizes the buffer from data.length and signs through the path-based brief
                // overload.
                return KSSign.briefSign(signature, data, cert.getCertPath(), password);
            }
        }, data.length);
    }

    @Deprecated
    public static byte[] briefSign_T(KSCertificate certificate, byte[] data, byte[] random, byte[] encTransKeyData) throws KSException {
        byte[] passwd = KSUtil.getPasswdFromTranskeyEncData(random, encTransKeyData);
        try {
            return briefSign(certificate, data, passwd);
        } finally {
            KSUtil.removeBytes(passwd);
        }
    }

    public static byte[] briefSign(KSCertificate cert, byte[] data, ProtectedData password) throws KSException {
        try {
            // The ProtectedData is cleared in finally, after the byte[] overload has finished with
            // its data.
            return briefSign(cert, data, password.getData());
        } finally {
            password.clear();
        }
    }

    @Deprecated
    public static byte[] briefByteSign(KSCertificate certificate, byte[] data, byte[] password) throws KSException {
        return briefSign(certificate, data, password);
    }

    @Deprecated
    public static byte[] briefByteSign(KSCertificate certificate, byte[] data, byte[] random,
                                       byte[] encTransKeyData) throws KSException {
        // Forwards to briefSign_T, which decodes, signs and wipes the password.
        return briefSign_T(certificate, data, random, encTransKeyData);
    }

    @Deprecated
    public static int koscomCMSSign(byte[] out, byte[] signSrc, String path, String password) {
        return koscomCMSSign(out, signSrc, path, password.getBytes());
    }

    @Deprecated
    public static int koscomCMSSign(byte[] out, byte[] signSrc, String path, byte[] password) {
        // Native KOSCOM-format signing from the certificate path; same buffer and return
        // convention as the CMS methods.
        return KSNative.getInstance().KoscomByteSign(out, signSrc, path, password);
    }

    @Deprecated
    public static int koscomCMSSign_T(byte[] out, byte[] signSrc, String path, byte[] random, byte[] encTransKeyData) {
        byte[] passwd;
        try {
            passwd = KSUtil.getPasswdFromTranskeyEncData(random, encTransKeyData);
        } catch (KSException e) {
            // -3501 on decode failure, the same as the other int transkey variants.
            return -3501;
        }
        int ret = koscomCMSSign(out, signSrc, path, passwd);
        KSUtil.removeBytes(passwd);
        return ret;
    }

    @Deprecated
    public static int koscomCMSSign(byte[] out, byte[] signSrc, String path, ProtectedData encryptedPwd) {
        try {
            return koscomCMSSign(out, signSrc, path, encryptedPwd.getData());
        } catch (KSException e) {
            // Converts a getData failure into its error code to keep the int return.
            return e.errorCode;
        } finally {
            encryptedPwd.clear();
        }
    }

    @Deprecated
    public static int koscomCMSSign(byte[] out, byte[] signSrc, byte[] cert, byte[] puriKey) {
        // KOSCOM signing with certificate bytes and decrypted key bytes.
        return KSNative.getInstance().KoscomSign(out, signSrc, cert, puriKey);
    }

    @Deprecated
    public static byte[] koscomSign(KSCertificate certificate, String data, String password) throws KSException {
        return koscomSign(certificate, data.getBytes(), password);
    }

    @Deprecated
    public static byte[] koscomSign(KSCertificate certificate, byte[] data, String password) throws KSException {
        return koscomSign(certificate, data, password.getBytes());
    }

    @Deprecated
    public static byte[] koscomSign(final KSCertificate certificate, final byte[] data, final byte[] password) throws KSException {
        return wrapByteArray(new KoscomSignature() {
            public int sign(byte[] signature) {
                // Calls the int koscomCMSSign path overload, so the KOSCOM type in sign ends up in
                // KoscomByteSign.
                return koscomCMSSign(signature, data, certificate.getCertPath(), password);
            }
        }, data.length);
    }

    @Deprecated
    public static byte[] koscomSign_T(KSCertificate certificate, String data,
                                      byte[] random, byte[] encTransKeyData) throws KSException {
        return koscomSign_T(certificate, data.getBytes(), random, encTransKeyData);
    }

    @Deprecated
    public static byte[] koscomSign_T(KSCertificate certificate, byte[] data,
                                      byte[] random, byte[] encTransKeyData) throws KSException {
        // Decoded outside try, then wiped in finally whether koscomSign returns or throws.
        byte[] password = KSUtil.getPasswdFromTranskeyEncData(random, encTransKeyData);
        try {
            return koscomSign(certificate, data, password);
        } finally {
            KSUtil.removeBytes(password);
        }
    }

    public static byte[] koscomSign(KSCertificate cert, byte[] data, ProtectedData password) throws KSException {
        try {
            // Reached from sign(KOSCOM, …) with a ProtectedData; clearing here is why that
            // dispatch needs no cleanup of its own.
            return koscomSign(cert, data, password.getData());
        } finally {
            password.clear();
        }
    }

    @Deprecated
    public static byte[] koscomByteSign(KSCertificate certificate, byte[] data, byte[] password) throws KSException {
        return koscomSign(certificate, data, password);
    }

    @Deprecated
    public static byte[] koscomByteSign_T(KSCertificate certificate, byte[] data,
                                          byte[] random, byte[] encTransKeyData) throws KSException {
        return koscomSign_T(certificate, data, random, encTransKeyData);
    }

    @Deprecated
    public static int koscomBriefSign(byte[] out, byte[] signSrc, String certPath, String password) {
        return koscomBriefSign(out, signSrc, certPath, password.getBytes());
    }

    @Deprecated
    public static int koscomBriefSign(byte[] out, byte[] signSrc, String certPath, byte[] password) {
        // Native KOSCOM brief signing from the certificate path.
        return KSNative.getInstance().KoscomByteBriefSign(out, signSrc, certPath, password);
    }

    @Deprecated
    public static int koscomBriefSign_T(byte[] out, byte[] signSrc, String certPath,
                                        byte[] random, byte[] encTransKeyData) {
        byte[] passwd;
        try {
            passwd = KSUtil.getPasswdFromTranskeyEncData(random, encTransKeyData);
        } catch (KSException e) {
            // -3501 on decode failure; otherwise the password is wiped after signing returns.
            return -3501;
        }
        int ret = koscomBriefSign(out, signSrc, certPath, passwd);
        KSUtil.removeBytes(passwd);
        return ret;
    }

    @Deprecated
    public static int koscomBriefSign(byte[] out, byte[] signSrc, String certPath, ProtectedData encryptedPwd) {
        try {
            return koscomBriefSign(out, signSrc, certPath, encryptedPwd.getData());
        } catch (KSException e) {
            return e.errorCode;
        } finally {
            encryptedPwd.clear();
        }
    }

    @Deprecated
    public static int koscomBriefSign(byte[] out, byte[] signSrc, byte[] cert, byte[] pureKey) {
        // KOSCOM brief signing with certificate bytes and decrypted key bytes.
        return KSNative.getInstance().KoscomBriefSign(out, signSrc, cert, pureKey);
    }

    @Deprecated
    public static byte[] koscomBriefSign(KSCertificate certificate, String data, String password) throws KSException {
        return koscomBriefSign(certificate, data.getBytes(), password);
    }

    @Deprecated
    public static byte[] koscomBriefSign(KSCertificate certificate, byte[] data, String password) throws KSException {
        return koscomBriefSign(certificate, data, password.getBytes());
    }

    @Deprecated
    public static byte[] koscomBriefSign(final KSCertificate certificate, final byte[] data, final byte[] password) throws KSException {
        return wrapByteArray(new KoscomSignature() {
            public int sign(byte[] signature) {
                // Buffer sized from data.length; the signature comes from the int path overload of
                // koscomBriefSign.
                return koscomBriefSign(signature, data, certificate.getCertPath(), password);
            }
        }, data.length);
    }

    @Deprecated
    public static byte[] koscomBriefSign_T(KSCertificate certificate, byte[] data,
                                           byte[] random, byte[] encTransKeyData) throws KSException {
        // Decode, sign, then wipe in finally; a decode failure propagates before any signing.
        byte[] password = KSUtil.getPasswdFromTranskeyEncData(random, encTransKeyData);
        try {
            return koscomBriefSign(certificate, data, password);
        } finally {
            KSUtil.removeBytes(password);
        }
    }

    public static byte[] koscomBriefSign(KSCertificate cert, byte[] data, ProtectedData password) throws KSException {
        try {
            // Target of sign(KOSCOM_BRIEF, …) with a ProtectedData; the password is cleared here.
            return koscomBriefSign(cert, data, password.getData());
        } finally {
            password.clear();
        }
    }

    @Deprecated
    public static byte[] koscomByteBriefSign(KSCertificate certificate, byte[] data, byte[] password) throws KSException {
        return koscomBriefSign(certificate, data, password);
    }

    @Deprecated
    public static byte[] koscomByteBriefSign_T(KSCertificate certificate, String data,
                                               byte[] random, byte[] encTransKeyData) throws KSException {

        // Chains String to bytes in the default charset, then to koscomBriefSign_T.
        return koscomByteBriefSign_T(certificate, data.getBytes(), random, encTransKeyData);
    }

    @Deprecated
    public static byte[] koscomByteBriefSign_T(KSCertificate certificate, byte[] data,
                                               byte[] random, byte[] encTransKeyData) throws KSException {
        return koscomBriefSign_T(certificate, data, random, encTransKeyData);
    }

    public static byte[] gpkiSign(final KSCertificate certificate, final byte[] plainText, byte[] password) throws KSException {
        //certificate의 인증서와 개인키정보 선언
        final byte[] cert = certificate.getCertByteArray();
        // Unlike the path-based signers, GPKI signing works from the certificate and key bytes
        // held by the KSCertificate.
        byte[] pri = certificate.getKeyByteArray();
        // Both must be present; if either is null the method throws KSException(-3003) without
        // touching the password.
        if (cert != null && pri != null) {
            //Pkcs8형태의 개인키정보를 뽑아냄
            KSPkcs8Util pkcs8Util = new KSPkcs8Util();
            // Decrypts the PKCS#8 private key with the password, giving the raw key the native
            // signer needs.
            final byte[] decryptedPrivate = pkcs8Util.getDecryptedPrivateKey(pri, password);
            try {
                return wrapByteArray(new KoscomSignature() {
                    public int sign(byte[] signature) {
                        // The signature algorithm is read from the certificate itself through
                        // getSignAlg, so callers do not choose it.
                        return KSNative.getInstance().GpkiBriefSign(signature, plainText, cert, decryptedPrivate, KSNative.getInstance().getSignAlg(cert));
                    }
                }, plainText.length);
            } finally {
                // The decrypted key is wiped in finally, whether or not wrapByteArray throws.
                KSUtil.removeBytes(decryptedPrivate);
            }
        } else {
            // Same -3003 code that the file signer uses when the certificate or key cannot be
            // read.
            throw new KSException(-3003);
        }
    }

    public static byte[] gpkiSign_T(KSCertificate certificate, byte[] plainText, byte[] random, byte[] encTransKeyData) throws KSException {
        // Decoded before try, so a decode failure propagates with nothing to wipe.
        byte[] password = KSUtil.getPasswdFromTranskeyEncData(random, encTransKeyData);
        try {
            return gpkiSign(certificate, plainText, password);
        } finally {
            KSUtil.removeBytes(password);
        }
    }

    public static byte[] gpkiSign(KSCertificate certificate,
                                  byte[] plainText, ProtectedData encryptedPwd) throws KSException {
        try {
            // The ProtectedData is cleared in finally after GPKI signing has read it.
            return gpkiSign(certificate, plainText, encryptedPwd.getData());
        } finally {
            encryptedPwd.clear();
        }
    }

    public static int CMSSignFile(byte[] out, String signpri, byte[] passwd, byte[] fileInfo,
                                  byte[] hash, byte[] signingTime) {
        // Native CMS signing over a supplied hash and file info rather than the data itself, using
        // a key path and password.
        return KSNative.getInstance().CMSSignFile(out, signpri, passwd, fileInfo, hash, signingTime);
    }

    public static int CMSSignFile(byte[] out, byte[] cert, byte[] pureKey, byte[] fileInfo,
                                  byte[] hash, byte[] signingTime) {
        // The same file-hash signing with certificate bytes and an already decrypted key.
        return KSNative.getInstance().CMSSignFile(out, cert, pureKey, fileInfo, hash, signingTime);
    }

    public static byte[] cmsByteSignFile(KSCertificate ksCertificate, byte[] passwd, byte[] fileInfo, byte[] hash, byte[] signingTime) throws KSException {
        byte[] signResult = null;
        // Unlike wrapByteArray, this buffer is a fixed 4096 bytes and does not depend on the
        // inputs.
        byte[] out = new byte[4096];
        byte[] cert = null;
        byte[] p8Key = null;
        String path = ksCertificate.getCertPath();
        int ret;
        try {
            // The certificate and key files are found at paths derived from the certificate path;
            // any IOException becomes KSException(-3003).
            cert = KSUtil.readFile(KSUtil.makeSignCertFilePath(path));
            p8Key = KSUtil.readFile(KSUtil.makeKeyFilePath(path));
        } catch (IOException e1) {
            throw new KSException(-3003);
        }
        // Derives the usable key from the PKCS#8 file bytes and the password before signing.
        byte[] pureKey = KSNative.getInstance().getPureKey(p8Key, passwd);
        ret = CMSSignFile(out, cert, pureKey, fileInfo, hash, signingTime);
        // The usual native rule: a negative value is an error code, otherwise it is the number of
        // bytes written to out.
        if (ret < 0) {
            throw new KSException(ret);
        } else {
            signResult = new byte[ret];
            System.arraycopy(out, 0, signResult, 0, ret);
        }

        return signResult;
    }

    /**
     * Transkey form of cmsByteSignFile; it reads the files first, so a missing file is reported
     * before any password decoding.
     */
    public static byte[] cmsByteSignFile_T(KSCertificate ksCertificate, byte[] random, byte[] encTransKeyData, byte[] fileInfo, byte[] hash, byte[] signingTime) throws KSException {
        byte[] signResult = null;
        byte[] out = new byte[4096];
        byte[] cert = null;
        String path = ksCertificate.getCertPath();
        int ret;

        byte[] p8Key = null;
        byte[] passwd = null;
        try {

            cert = KSUtil.readFile(KSUtil.makeSignCertFilePath(path));
            p8Key = KSUtil.readFile(KSUtil.makeKeyFilePath(path));
        } catch (IOException e1) {
            throw new KSException(-3003);
        }
        try {
            passwd = KSUtil.getPasswdFromTranskeyEncData(random, encTransKeyData);
        } catch (KSException e) {
            throw e;
        }
        byte[] pureKey = KSNative.getInstance().getPureKey(p8Key, passwd);
        // The password is wiped as soon as the key has been derived, before the signing call that
        // no longer needs it.
        KSUtil.removeBytes(passwd);
        passwd = null;
        ret = CMSSignFile(out, cert, pureKey, fileInfo, hash, signingTime);
        if (ret < 0) {
            throw new KSException(ret);
        } else {
            signResult = new byte[ret];
            // Copies only the ret bytes written, as in cmsByteSignFile.
            System.arraycopy(out, 0, signResult, 0, ret);
        }

        return signResult;
    }

    /**
     * Secure-keypad decrypt: cipherData under returnSecureKey, cryptoParameter naming the scheme.
     * Same as KSKoscom.checkTransKey.
     */
    public static String getPwd(String cipherData, byte[] returnSecureKey, String cryptoParameter) {
        return KSKoscom.checkTransKey(cipherData, returnSecureKey, cryptoParameter);
    }

    public static int envIDNandRandom(byte[] result, byte[] idn, int idnLen, byte[] rand, int randLen, byte[] cert, int certLen) {
        // The lengths are passed separately from the arrays, so the native code reads only the
        // first idnLen, randLen and certLen bytes.
        return KSNative.getInstance().EnvIDNandRandom(result, idn, idnLen, rand, randLen, cert, certLen);
    }

    public static int envIDNandRandomWhitoutIDN(byte[] result, byte[] rand, int randLen, byte[] cert, int certLen) {
        // Same envelope as envIDNandRandom but with no IDN part.
        return KSNative.getInstance().EnvIDNandRandomWhitoutIDN(result, rand, randLen, cert, certLen);
    }

    @Deprecated
    public static byte[] xwVid(@NonNull KSCertificate certificate,
                               @NonNull String password, String idn, byte[] serverCert) throws KSException {
        // Encodes the password and any non-null idn with the default charset; a null idn stays
        // null and selects the variant without IDN.
        return xwVid(certificate, password.getBytes(), idn == null ? null : idn.getBytes(), serverCert);
    }

    public static byte[] xwVid(@NonNull KSCertificate certificate,
                               @NonNull byte[] password,
                               byte[] idn, byte[] serverCert) throws KSException {
        // Gets the random value tied to the certificate, unlocked with the password; null becomes
        // KS_FAIL_TO_GET_VIDRANDOM.
        byte[] r = KSCertificateManager.getRandom(certificate, password);
        if (r == null)
            throw new KSException(KSException.KS_FAIL_TO_GET_VIDRANDOM);
        // Fixed 10000-byte output buffer for the native envelope, trimmed to vidLen below.
        byte[] buffer = new byte[10000];

        int vidLen;
        // With no idn, only the random value is enveloped; serverCert is dereferenced in both
        // branches, so it must not be null.
        if (idn == null) {
            vidLen = envIDNandRandomWhitoutIDN(buffer, r, r.length, serverCert, serverCert.length);
        } else {
            vidLen = envIDNandRandom(buffer, idn, idn.length, r, r.length, serverCert, serverCert.length);
        }

        if (vidLen < 0) {
            // A negative length is reported as a KSException whose message is the number's decimal
            // text.
            throw new KSException(String.valueOf(vidLen));
        }
        byte[] result = new byte[vidLen];
        // Copies only the vidLen bytes written; for example, a return of 900 gives a 900-byte VID.
        System.arraycopy(buffer, 0, result, 0, vidLen);
        return result;
    }

    public static byte[] xwVid_T(@NonNull KSCertificate certificate,
                                 @NonNull byte[] random,
                                 @NonNull byte[] encTransKeyData,
                                 String idn,
                                 byte[] serverCert) throws KSException {
        // The decoded password is wiped in finally after xwVid returns or throws.
        byte[] password = KSUtil.getPasswdFromTranskeyEncData(random, encTransKeyData);
        try {
            return xwVid(certificate, password, idn == null ? null : idn.getBytes(), serverCert);
        } finally {
            KSUtil.removeBytes(password);
        }
    }
}
