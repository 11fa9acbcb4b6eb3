/*
 * Runs the certificate issue, update and revoke exchanges as a chain of static calls that share
 * process-wide fields. An init call clears everything and loads or creates keys. The numbered
 * calls write each request into the caller's buffer and parse the CA's replies. The final call and
 * the getters hand back the results. Later steps read fields that earlier ones set (keys from
 * newKeys, caCert and nonce from hello), so calls must follow init order. Every entry point except
 * cmpRevokeFinal and cmpGetErrMsg goes through step. step turns a Refusal into its own code and
 * any other exception into ERR_PROTOCOL, keeping the text for cmpGetErrMsg.
 */
package stubs.core;

import static stubs.ca.CmpProtocol.*;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Stands in for the native core's CMP functions: builds and reads the CmpProtocol messages that
 * KSCmp sends to the CA. Issue and update send three messages and read two replies, revoke sends
 * one and reads one. The new key pair and its 20-byte VID random are made on the device at init;
 * the final step writes the key files under the init password and returns 1 (signing pair) or 2
 * (with the KM pair). State is process-wide, kept until the next init. The Bill inits do the same
 * as the plain ones.
 */
final class CmpClient {
    private static final SecureRandom RANDOM = new SecureRandom();

    private static String refNum, authCode;
    private static byte[] pwd, vidRandom, nonce, current, currentKm;
    private static int isNew;
    private static KeyPair keys;
    private static PrivateKey currentKey;
    private static X509CertificateHolder caCert;
    private static byte[] userCert, userKey, kmCert, kmPkcs1, kmKey;
    private static String errMsg = "";

    private interface Step {
        int run() throws Exception;
    }

    private CmpClient() {
    }

    /** Runs a step; a refusal or failure becomes a negative code and the error message. */
    private static int step(Step s) {
        try {
            return s.run();
        } catch (Refusal r) {
            errMsg = r.getMessage();
            return r.code;
        } catch (Exception e) {
            errMsg = "CMP 처리 오류: " + e;
            return ERR_PROTOCOL;
        }
    }

    private static void reset() {
        refNum = authCode = null;
        pwd = vidRandom = nonce = current = currentKm = null;
        keys = null;
        currentKey = null;
        caCert = null;
        userCert = userKey = kmCert = kmPkcs1 = kmKey = null;
        errMsg = "";
    }

    private static void newKeys(byte[] password, int keySize) throws Exception {
        if (password == null)
            throw new Refusal(ERR_PROTOCOL, "비밀번호가 없습니다.");
        pwd = password.clone();
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(keySize);
        keys = g.generateKeyPair();
        vidRandom = new byte[20];
        RANDOM.nextBytes(vidRandom);
    }

    /** Opens the current key file, keeping the certificate and key that sign the request. */
    private static void openCurrent(byte[] password, byte[] cert, byte[] keyFile) throws Exception {
        if (password == null || cert == null || keyFile == null)
            throw new Refusal(ERR_PROTOCOL, "인증서나 개인키가 없습니다.");
        byte[][] key = KeyFile.decrypt(keyFile, password);
        if (key == null)
            throw new Refusal(-1001, "비밀번호가 올바르지 않습니다.");
        currentKey = privateKey(key[0]);
        current = cert.clone();
    }

    private static int put(byte[] out, byte[] msg) throws Refusal {
        if (out == null || msg.length > out.length)
            throw new Refusal(Ciphers.TOO_SMALL, "출력 버퍼가 작습니다.");
        System.arraycopy(msg, 0, out, 0, msg.length);
        return msg.length;
    }

    /** Reads the CA's first reply (its certificate and a nonce). */
    private static void hello(byte[] in, int inLen) throws Exception {
        ASN1Sequence r = read(in, inLen);
        caCert = new X509CertificateHolder(octets(r, 1));
        nonce = octets(r, 2);
    }

    private static byte[] encryptedRandom() throws Exception {
        return rsa(Cipher.ENCRYPT_MODE, publicKey(caCert.getSubjectPublicKeyInfo().getEncoded()), vidRandom);
    }

    /** Reads the second reply (the certificates) and writes the confirmation. */
    private static int confirm(byte[] out, byte[] in, int inLen) throws Exception {
        ASN1Sequence r = read(in, inLen);
        userCert = checked(octets(r, 1), keys.getPublic().getEncoded());
        if (r.size() > 2) {
            kmPkcs1 = open(octets(r, 3), keys.getPrivate());
            kmCert = checked(octets(r, 2), null);
        }
        return put(out, message(CONFIRM, octet(MessageDigest.getInstance("SHA-256").digest(userCert))));
    }

    /** A certificate signed by the CA, for the given public key when one is given. */
    private static byte[] checked(byte[] der, byte[] spki) throws Exception {
        X509CertificateHolder c = new X509CertificateHolder(der);
        if (!c.isSignatureValid(new JcaContentVerifierProviderBuilder().build(caCert))
                || spki != null && !Arrays.equals(c.getSubjectPublicKeyInfo().getEncoded(), spki))
            throw new Refusal(ERR_PROTOCOL, "발급된 인증서가 요청과 맞지 않습니다.");
        return der;
    }

    private static int finish() throws Exception {
        if (userCert == null)
            throw new Refusal(ERR_PROTOCOL, "발급된 인증서가 없습니다.");
        userKey = KeyFile.encrypt(pkcs1(keys.getPrivate()), pwd, vidRandom);
        if (kmCert == null)
            return 1;
        kmKey = KeyFile.encrypt(kmPkcs1, pwd, vidRandom);
        return 2;
    }

    private static int get(byte[] out, byte[] value) {
        return step(() -> {
            if (value == null)
                throw new Refusal(ERR_PROTOCOL, "발급받은 데이터가 없습니다.");
            return put(out, value);
        });
    }

    static int cmpIssueInit(String refNumber, String authorizationCode, byte[] password, int caName, int keySize, int issueType) {
        return step(() -> {
            reset();
            if (refNumber == null || authorizationCode == null)
                throw new Refusal(ERR_PROTOCOL, "참조번호나 인가코드가 없습니다.");
            refNum = refNumber;
            authCode = authorizationCode;
            isNew = issueType;
            newKeys(password, keySize);
            return 0;
        });
    }

    static int cmpIssueInitBill(String refNumber, String authorizationCode, byte[] password, int caName, int keySize, int issueType) {
        return cmpIssueInit(refNumber, authorizationCode, password, caName, keySize, issueType);
    }

    static int cmpIssue1(byte[] out, int issueType) {
        return step(() -> put(out, message(HELLO, new DERUTF8String(refNum))));
    }

    static int cmpIssue2(byte[] out, byte[] in, int inLen, int issueType) {
        return step(() -> {
            hello(in, inLen);
            ASN1Encodable body = seq(new DERUTF8String(refNum), new ASN1Integer(isNew),
                    SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()), octet(encryptedRandom()));
            return put(out, message(ISSUE, body, octet(hmac(authCode, body, nonce))));
        });
    }

    static int cmpIssue3(byte[] out, byte[] in, int inLen, int issueType) {
        return step(() -> confirm(out, in, inLen));
    }

    static int cmpIssueFinal() {
        return step(CmpClient::finish);
    }

    static int cmpUpdateInit(byte[] password, byte[] cert, byte[] keyFile, int caName, int keySize) {
        return step(() -> {
            reset();
            openCurrent(password, cert, keyFile);
            newKeys(password, keySize);
            return 0;
        });
    }

    static int cmpUpdateInitBill(byte[] password, byte[] cert, byte[] keyFile, int caName, int keySize) {
        return cmpUpdateInit(password, cert, keyFile, caName, keySize);
    }

    static int cmpUpdate1(byte[] out) {
        return step(() -> put(out, message(UPDATE_HELLO, octet(current))));
    }

    static int cmpUpdate2(byte[] out, byte[] in, int inLen) {
        return step(() -> {
            hello(in, inLen);
            ASN1Encodable body = seq(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()), octet(encryptedRandom()));
            return put(out, message(UPDATE, body, octet(sign(currentKey, body, nonce))));
        });
    }

    static int cmpUpdate3(byte[] out, byte[] in, int inLen) {
        return step(() -> confirm(out, in, inLen));
    }

    static int cmpUpdateFinal() {
        return step(CmpClient::finish);
    }

    static int cmpRevokeInit(int caName, byte[] cert, byte[] keyFile, byte[] km, byte[] password) {
        return step(() -> {
            reset();
            openCurrent(password, cert, keyFile);
            currentKm = km == null ? new byte[0] : km.clone();
            return 0;
        });
    }

    static int cmpRevoke1(byte[] out) {
        return step(() -> {
            ASN1Encodable body = seq(octet(current), octet(currentKm));
            return put(out, message(REVOKE, body, octet(sign(currentKey, body, new byte[0]))));
        });
    }

    static int cmpRevoke2(byte[] in) {
        return step(() -> {
            read(in, in.length);
            return 0;
        });
    }

    static void cmpRevokeFinal() {
        current = currentKm = null;
        currentKey = null;
    }

    static int cmpGetUserCert(byte[] out) {
        return get(out, userCert);
    }

    static int cmpGetUserKey(byte[] out) {
        return get(out, userKey);
    }

    static int cmpGetKmCert(byte[] out) {
        return get(out, kmCert);
    }

    static int cmpGetKmKey(byte[] out) {
        return get(out, kmKey);
    }

    /** The last error as EUC-KR, NUL-terminated, cut to fit. */
    static void cmpGetErrMsg(byte[] out) {
        if (out == null || out.length == 0)
            return;
        byte[] text = errMsg.getBytes(Charset.forName("EUC-KR"));
        int n = Math.min(text.length, out.length - 1);
        System.arraycopy(text, 0, out, 0, n);
        out[n] = 0;
    }
}
