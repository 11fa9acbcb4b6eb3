/*
 * JNI bridge to a native signing and crypto library, loaded once by the static initializer.
 * Callers take the lazily created singleton and either call native methods directly or use Java
 * wrappers. A path wrapper reads the sign certificate and the PKCS#8 key files for a path and
 * decrypts the key with the password. It then picks a signature algorithm id from the certificate
 * and calls the matching native sign function. Wrappers report an int: a non-negative output
 * length or a negative error code. The path wrappers pass the loaded buffers to KSUtil.removeBytes
 * in finally blocks.
 */
package com.selvetra.ks;

import android.support.annotation.NonNull;

import java.io.IOException;

@Deprecated
public class KSNative {
    /**
     * Created on the first getInstance call and then reused for every later call.
     */
    private static KSNative instance = null;

    /**
     * Algorithm ids handed to the native sign functions. getSignAlg and getRSASignAlg choose among
     * them.
     */
    private final static int SIGN_ALGID_SHA1RSA = 2;
    private final static int SIGN_ALGID_SHA256RSA = 20;
    private final static int SIGN_ALGID_SHA1KCDSA = 6;
    private final static int SIGN_ALGID_SHA256KCDSA = 9;

    private final static int BRIEF_SIGN_BUF = 512;

    static {
        // A non-empty InnerNativeLibraryPath is loaded as a file path. Otherwise the library is
        // looked up by name. This runs when the class is first initialized, before any native
        // method here can be called.
        if (KSCertificateManager.InnerNativeLibraryPath != null && !KSCertificateManager.InnerNativeLibraryPath.equals("")) {
            System.load(KSCertificateManager.InnerNativeLibraryPath);
        } else {
            System.loadLibrary("KeySharp_Android_Core");
        }

    }

    private KSNative() {
    }

    public static KSNative getInstance() {
        if (instance == null) {
            instance = new KSNative();
        }

        return instance;
    }

    /**
     * The native side fills a 20 KB request buffer and a key buffer of key_size*8 bytes; for
     * example, 2048 gives 16384 bytes. It returns an int array with the status in [0], the request
     * length in [1] and the key length in [2].
     */
    public CertReq pkcs10_CertReq(String c, String st, String l, String o, String ou, String cn, int key_size) {
        byte cert[] = new byte[20 * 1024];
        byte key[] = new byte[key_size * 8];
        int certlen = 1;
        int keylen = 1;

        int ret[] = PKCS10CertReq(cert, certlen, key, keylen, c, st, l, o, ou, cn, key_size);

        if (ret[0] < 0) return null;

        CertReq cr = new CertReq();

        // The results go into CertReq's static fields, not into fields of cr, so each call
        // replaces what an earlier call stored there.
        CertReq.CertRequest = new byte[ret[1]];
        CertReq.Key = new byte[ret[2]];

        System.arraycopy(cert, 0, CertReq.CertRequest, 0, ret[1]);

        System.arraycopy(key, 0, CertReq.Key, 0, ret[2]);

        return cr;
    }

    public native int[] PKCS10CertReq(byte[] cert, int certLen, byte[] key, int keyLen, String c, String st, String l, String o, String ou, String cn, int keySize);

    public int checkSign(byte[] svrCert, byte[] caCert) {
        // Lengths are taken from the whole arrays, and a null array throws NullPointerException
        // here.
        return checkSign(svrCert, svrCert.length, caCert, caCert.length);
    }

    public native int checkSign(byte[] svrCert, int svrCertLen, byte[] caCert, int caCertLen);

    public native int pkcs1Verify(byte[] sign, int signLen, byte[] plain, int plainLen, byte[] der, int derLen);

    public int pkcs1Verify(byte[] sign, byte[] plain, byte[] der) {
        return pkcs1Verify(sign, sign.length, plain, plain.length, der, der.length);
    }

    public native int UCPIDRequestInfo(byte[] out, byte[] requestInfo, int requestInfoLen, byte[] authCode, int authCodeLen, byte useFlag, byte[] exData, int exDataLen);

    public native int getDHPubKey(byte[] pubKey);

    public native int getDHK(byte[] key, byte[] peerPubKey);

    public native int cmpIssueInit(String refNum, String authCode, byte[] pwd, int caName, int keySize, int isNew);

    public native int cmpIssueInitBill(String refNum, String authCode, byte[] pwd, int caName, int keySize, int isNew);

    public native int cmpIssue1(byte[] out, int isNew);

    public native int cmpIssue2(byte[] out, byte[] in, int inLen, int isNew);

    public native int cmpIssue3(byte[] out, byte[] in, int inLen, int isNew);

    public native int cmpIssueFinal();

    public native int cmpUpdateInit(byte[] pwd, byte[] cert, byte[] key, int caName, int keySize);

    public native int cmpUpdateInitBill(byte[] pwd, byte[] cert, byte[] key, int caName, int keySize);

    public native int cmpUpdate1(byte[] out);

    public native int cmpUpdate2(byte[] out, byte[] in, int inLen);

    public native int cmpUpdate3(byte[] out, byte[] in, int inLen);

    public native int cmpUpdateFinal();

    public native int cmpRevokeInit(int caName, byte[] cert, byte[] key, byte[] kmCert, byte[] pwd);

    public native int cmpRevoke1(byte[] out);

    public native int cmpRevoke2(byte[] in);

    public native void cmpRevokeFinal();

    public native int cmpGetUserCert(byte[] out);

    public native int cmpGetUserKey(byte[] out);

    public native int cmpGetKmCert(byte[] out);

    public native int cmpGetKmKey(byte[] out);

    public native void cmpGetErrMsg(byte[] out);

    public native int qrdecrypt(byte[] out, byte[] in, int inLen);

    public native int icrpcore(byte[] index, byte[] key, byte[] iv, byte[] rand, int randLen);

    public native int icrpcore2(byte[] index, byte[] key, byte[] iv, byte[] rand, int randLen);

    public native int EnvIDNandRandom(byte[] out, byte[] idn, int idnLen, byte[] random, int randomLen, byte[] cert, int certLen);

    public native int EnvIDNandRandomWhitoutIDN(byte[] out, byte[] random, int randomLen, byte[] cert, int certLen);

    public native int afkdf1(byte[] out, byte[] in, int inLen);

    public native int afkdf2(byte[] out, byte[] in, int inLen);

    public native int afkdf3(byte[] out, byte[] in, int inLen);


    /**
     * Returns -1102 when the certificate does not parse, or when the key is not KCDSA and the
     * signature algorithm is neither sha1RSA nor sha256RSA. For a KCDSA subject key, the first DER
     * INTEGER of the public key decides. A length of 256 or 257 gives SHA1-KCDSA (6), and any
     * other length gives SHA256-KCDSA (9).
     */
    public int getSignAlg(byte[] cert) {
        int signAlg = -1102;
        try {
            KSX509Util x509 = new KSX509Util(cert);

            if (KSDer.byteCompare(x509.subjectPublicKeyID, 0, KSOid.publickeyIDKCDSA, 0, KSOid.publickeyIDKCDSA.length) == 0) {
                KSDerType dt = KSDer.dINTEGER(x509.subjectPublicKey, 0);
                if (dt.len == 257 || dt.len == 256)
                    signAlg = SIGN_ALGID_SHA1KCDSA;
                else
                    signAlg = SIGN_ALGID_SHA256KCDSA;

            } else if (x509.signatureAlgorithm.equals("sha1RSA")) {
                signAlg = SIGN_ALGID_SHA1RSA;
            } else if (x509.signatureAlgorithm.equals("sha256RSA")) {
                signAlg = SIGN_ALGID_SHA256RSA;
            }
        } catch (KSException e) {
            return -1102;
        }

        return signAlg;
    }

    /**
     * Only looks at the signature algorithm name. Any certificate not signed with sha1RSA or
     * sha256RSA yields -1102, and the Koscom sign methods pass that value to native as the
     * algorithm id.
     */
    private int getRSASignAlg(byte[] cert) {
        int signAlg = -1102;

        try {

            KSX509Util x509 = new KSX509Util(cert);


            if (x509.signatureAlgorithm.equals("sha1RSA")) {
                signAlg = SIGN_ALGID_SHA1RSA;
            } else if (x509.signatureAlgorithm.equals("sha256RSA")) {
                signAlg = SIGN_ALGID_SHA256RSA;
            }


        } catch (KSException e) {
            return -1102;

        }
        return signAlg;

    }

    /**
     * Returns null when decryption throws; the exception is printed and swallowed.
     */
    public byte[] getPureKey(byte[] p8Key, byte[] pwd) {
        KSPkcs8Util p8 = new KSPkcs8Util();
        byte[] pureKey = null;

        try {
            pureKey = p8.getDecryptedPrivateKey(p8Key, pwd);
        } catch (KSException e) {
            e.printStackTrace();
        }

        return pureKey;
    }

    /**
     * Holds one certificate and its encrypted key for a single sign call. The decrypted key is
     * computed on first request and then cached.
     */
    private class CertificateSet {
        private byte[] cert;
        private byte[] pri;
        private byte[] decryptedPri;

        CertificateSet(byte[] cert, byte[] pri) {
            this.cert = cert;
            this.pri = pri;
            decryptedPri = null;
        }

        public byte[] getCert() {
            return cert;
        }

        /**
         * Every failure, whether a thrown exception or a null result, becomes -1001, so callers
         * cannot tell a wrong password from a bad key file. Once cached, the key is returned for
         * any password passed later.
         */
        byte[] getDecryptedPri(byte[] password) throws KSException {
            if (decryptedPri == null) {
                try {
                    decryptedPri = (new KSPkcs8Util()).getDecryptedPrivateKey(pri, password);
                    if (decryptedPri == null)
                        throw new KSException(-1001);
                } catch (KSException e) {
                    throw new KSException(-1001);
                }
            }

            return decryptedPri;
        }

        /**
         * Called from finally blocks, so all three buffers reach KSUtil.removeBytes whether
         * signing succeeded or failed. decryptedPri can still be null here if decryption never ran
         * or failed.
         */
        void clear() {
            KSUtil.removeBytes(cert);
            KSUtil.removeBytes(pri);
            KSUtil.removeBytes(decryptedPri);
        }
    }

    /**
     * An IOException or a null result for either the sign certificate or the key file maps to
     * -3003.
     */
    private CertificateSet readCertificateSet(String path) throws KSException {
        try {
            byte[] cert = KSUtil.readFile(KSUtil.makeSignCertFilePath(path));
            if (cert == null) {
                throw new KSException(-3003);
            }

            byte[] key = KSUtil.readFile(KSUtil.makeKeyFilePath(path));
            if (key == null) {
                throw new KSException(-3003);
            }

            return new CertificateSet(cert, key);
        } catch (IOException e) {
            throw new KSException(-3003);
        }
    }

    /**
     * This is the pattern shared by the path wrappers: load the set, decrypt the key, sign, and
     * return the length or the KSException code. The finally block still runs after the return
     * inside try, so the set is cleared after the native call has finished.
     */
    public int KoscomByteBriefSign(byte[] out, byte[] msg, String path, byte[] pwd) {
        CertificateSet set = null;
        try {
            set = readCertificateSet(path);

            return KoscomBriefSign(out, msg, set.getCert(), set.getDecryptedPri(pwd));
        } catch (KSException e) {
            return e.errorCode;
        } finally {
            if (set != null)
                set.clear();
        }
    }

    /**
     * A null puriKey gives -1001, a negative native result -1101, and any thrown exception -3004.
     * The certificate only chooses the RSA algorithm id; the native brief sign receives just the
     * key.
     */
    public int KoscomBriefSign(byte[] out, byte[] msg, byte[] cert, byte[] puriKey) {
        if (puriKey == null)
            return -1001;

        try {
            int signLen = KoscomBriefSign(out, msg, puriKey, getRSASignAlg(cert));
            if (signLen >= 0)
                return signLen;
            return -1101;
        } catch (Exception e) {
            return -3004;
        }
    }


    public int KoscomByteSign(byte[] out, byte[] data, String path, byte[] pwd) {
        CertificateSet set = null;
        try {
            set = readCertificateSet(path);

            return KoscomSign(out, data, set.getCert(), set.getDecryptedPri(pwd));
        } catch (KSException e) {
            return e.errorCode;
        } finally {
            if (set != null)
                set.clear();
        }
    }

    /**
     * Passes both the certificate and the key to native, with the RSA-only algorithm id from
     * getRSASignAlg.
     */
    public int KoscomSign(byte[] out, byte[] data, byte[] cert, byte[] pureKey) {
        try {
            int signLen = KoscomSign(out, data, cert, pureKey, getRSASignAlg(cert));
            if (signLen >= 0)
                return signLen;
            return -1101;
        } catch (Exception e) {
            return -3004;
        }
    }

    public int CMSByteSign(byte[] out, byte[] signSrc, String path, byte[] pwd) {
        CertificateSet set = null;
        try {
            set = readCertificateSet(path);

            return CMSSign(out, signSrc, set.getCert(), set.getDecryptedPri(pwd));
        } catch (KSException e) {
            return e.errorCode;
        } finally {
            if (set != null)
                set.clear();
        }
    }

    /**
     * Uses getSignAlg, so KCDSA certificates get a KCDSA id here, while the Koscom methods use the
     * RSA-only lookup.
     */
    public int CMSSign(@NonNull byte[] out, byte[] signSrc, @NonNull byte[] cert, @NonNull byte[] puriKey) {
        try {
            int signLen = CmsSign(out, signSrc, cert, puriKey, getSignAlg(cert));
            if (signLen >= 0)
                return signLen;
            return -1101;
        } catch (Exception e) {
            return -3004;
        }
    }

    @Deprecated
    public int CMSByteSignWithSigningTime(byte[] out, byte[] signSrc, String path, byte[] pwd, byte[] signingTime) {
        return CMSSignWithSigningTime(out, signSrc, path, pwd, signingTime);
    }

    @Deprecated
    public int CMSByteSignWithSigningTime(byte[] out, byte[] signSrc, byte[] cert, byte[] pureKey, byte[] signingTime) {
        return CMSSignWithSigningTime(out, signSrc, cert, pureKey, signingTime);
    }

    public int CMSSignWithSigningTime(@NonNull byte[] out, byte[] signSrc, String path, @NonNull byte[] passwd, @NonNull byte[] signingTime) {
        CertificateSet set = null;
        try {
            set = readCertificateSet(path);

            return CMSSignWithSigningTime(out, signSrc, set.getCert(), set.getDecryptedPri(passwd), signingTime);
        } catch (KSException e) {
            return e.errorCode;
        } finally {
            if (set != null)
                set.clear();
        }
    }

    public int CMSSignWithSigningTime(@NonNull byte[] out, byte[] signSrc, @NonNull byte[] cert, @NonNull byte[] pureKey, @NonNull byte[] signingTime) {
        try {
            int signLen = CmsSignWithSigningTime(out, signSrc, cert, pureKey, signingTime, getSignAlg(cert));
            if (signLen >= 0)
                return signLen;

            return -1101;
        } catch (Exception e) {
            return -3004;
        }
    }

    /**
     * A null passwd returns -3603 before any file is read. A key that fails to decrypt comes back
     * from getPureKey as null and is reported as -3607 by the overload.
     */
    public int CMSSignFile(byte[] out, String path, byte[] passwd, byte[] fileInfo, byte[] hash, byte[] signingTime) {
        if (passwd == null) {
            return -3603;
        }

        byte[] cert = null;
        byte[] p8Key = null;

        try {
            cert = KSUtil.readFile(KSUtil.makeSignCertFilePath(path));
            p8Key = KSUtil.readFile(KSUtil.makeKeyFilePath(path));
        } catch (IOException e1) {
            return -3003;
        }

        byte[] pureKey = getPureKey(p8Key, passwd);

        return CMSSignFile(out, cert, pureKey, fileInfo, hash, signingTime);
    }

    /**
     * The null checks run in a fixed order, so the first one that fails decides the code. For
     * example, a null cert and a null hash together give -3602. A -1102 from getSignAlg is passed
     * to native as the algorithm id.
     */
    public int CMSSignFile(byte[] out, byte[] cert, byte[] pureKey, byte[] fileInfo, byte[] hash, byte[] signingTime) {
        int signLen = 0;
        if (cert == null) {
            return -3602;
        }

        if (pureKey == null) {
            return -3607;
        }

        if (fileInfo == null) {
            return -3606;
        }

        if (hash == null) {
            return -3605;
        }

        if (signingTime == null) {
            return -3608;
        }

        int signAlg = getSignAlg(cert);

        try {
            signLen = CmsSignFile(out, cert, cert.length, pureKey, pureKey.length, fileInfo, fileInfo.length, hash, hash.length, signingTime, signingTime.length, signAlg);
            if (signLen >= 0)
                return signLen;

            return -1101;
        } catch (Exception e) {
            return -3004;
        }
    }

    public int BriefByteSign(byte[] out, byte[] msg, String path, byte[] pwd) {
        CertificateSet set = null;
        try {
            set = readCertificateSet(path);

            return BriefSign(out, msg, set.getCert(), set.getDecryptedPri(pwd));
        } catch (KSException e) {
            return e.errorCode;
        } finally {
            if (set != null)
                set.clear();
        }
    }

    private int BriefSign(byte[] out, byte[] msg, byte[] cert, byte[] pureKey, int signAlg) {
        int signLen;

        // KCDSA keys go through the GPKI brief sign, everything else through the plain one
        switch (signAlg) {
            case SIGN_ALGID_SHA1KCDSA:
            case SIGN_ALGID_SHA256KCDSA:
                signLen = GpkiBriefSign(out, msg, cert, pureKey, signAlg);
                break;
            default:
                signLen = BriefSign(out, msg, pureKey, signAlg);
                break;
        }

        // Every negative result from either native brief sign is reported as -1101.
        if (signLen < 0) {
            return -1101;
        }

        return signLen;
    }

    /**
     * Exceptions, for example a null argument reaching native, map to -3004. A -1102 from
     * getSignAlg falls into the default branch.
     */
    public int BriefSign(@NonNull byte[] out, byte[] msg, @NonNull byte[] cert, @NonNull byte[] puriKey) {
        try {
            return BriefSign(out, msg, cert, puriKey, getSignAlg(cert));
        } catch (Exception e) {
            return -3004;
        }
    }

    public int SEED_encrypt(byte[] out, byte[] in, int inLen, byte[] key, int keyLen, byte[] iv, int ivLen) {
        // The IV is copied first so the native call only works on tempIv. ivLen must not exceed
        // iv.length, or arraycopy throws.
        int tempIvLen = ivLen;
        byte[] tempIv = new byte[tempIvLen];
        System.arraycopy(iv, 0, tempIv, 0, tempIvLen);

        return SEEDCBCencrypt(out, in, inLen, key, keyLen, tempIv, tempIvLen);

    }

    public int SEED_decrypt(byte[] out, byte[] in, int inLen, byte[] key, int keyLen, byte[] iv, int ivLen) {
        // The IV is copied the same way as in SEED_encrypt before the native decrypt.
        int tempIvLen = ivLen;
        byte[] tempIv = new byte[tempIvLen];

        System.arraycopy(iv, 0, tempIv, 0, tempIvLen);

        return SEEDCBCdecrypt(out, in, inLen, key, keyLen, tempIv, tempIvLen);
    }

    public int TDES_decrypt(byte[] out, byte[] in, int inLen, byte[] key, int keyLen, byte[] iv, int ivLen) {
        // The IV is copied the same way as in SEED_encrypt before the native Triple-DES decrypt.
        int tempIvLen = ivLen;
        byte[] tempIv = new byte[tempIvLen];

        System.arraycopy(iv, 0, tempIv, 0, tempIvLen);

        return TDESCBCdecrypt(out, in, inLen, key, keyLen, tempIv, tempIvLen);
    }

    public native int SHA1(byte[] out, byte[] in, int inLen);

    public native int SHA256(byte[] out, byte[] in, int inLen);

    public native int MD5(byte[] out, byte[] in, int inLen);

    public native int KoscomBriefSign(byte[] out, byte[] msg, byte[] puriKey, int signAlg);

    public native int KoscomSign(byte[] out, byte[] data, byte[] cert, byte[] pureKey, int signAlg);

    public native int BriefSign(byte[] out, byte[] msg, byte[] pureKey, int signAlg);

    public native int GpkiBriefSign(byte[] out, byte[] msg, byte[] cert, byte[] pureKey, int signAlg);

    public native int CmsSign(byte[] out, byte[] signSrc, byte[] cert, byte[] pureKey, int signAlg);

    public native int CmsSignWithSigningTime(byte[] out, byte[] signSrc, byte[] cert, byte[] pureKey, byte[] signingTime, int signAlg);

    public native int CmsSignFile(byte[] out, byte[] cert, int certLen, byte[] pureKey, int pureKeyLen, byte[] fileInfo, int fileInfoLen, byte[] hash, int hashLen, byte[] signingTime, int signingTimeLen, int signAlg);

    public native int SEEDCBCencrypt(byte[] out, byte[] in, int inLen, byte[] key, int keyLen, byte[] iv, int ivLen);

    public native int SEEDCBCdecrypt(byte[] out, byte[] in, int inLen, byte[] key, int keyLen, byte[] iv, int ivLen);

    public native int AESencrypt(byte[] out, byte[] in, int inLen, byte[] key, int keyLen, byte[] iv, int ivLen, byte padding);

    public native int AESdecrypt(byte[] out, byte[] in, int inLen, byte[] key, int keyLen, byte[] iv, int ivLen, byte padding);

    public native int TDESCBCdecrypt(byte[] out, byte[] in, int inLen, byte[] key, int keyLen, byte[] iv, int ivLen);

    public native int KSVerifyChain(byte[] cert, int certLen, byte[] chain, int chainLen);
}
