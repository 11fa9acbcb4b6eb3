package stubs.ca;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the CMP messages between the native core's CMP functions (stubs.core.CmpClient)
 * and a CA (CaServer): a small DER protocol of our own, not RFC 4210. KSCmp frames each message
 * (4-byte length, type byte). Every message is SEQUENCE { INTEGER type or status, fields }:
 * <pre>
 * issue   HELLO {refNum}                                   -> OK {caCert, nonce}
 *         ISSUE {body {refNum, isNew, SubjectPublicKeyInfo, VID random RSA-encrypted to the CA},
 *                HMAC-SHA256 under the authorization code over body||nonce}
 *                                                          -> OK {cert [, kmCert, KM key sealed to cert's key]}
 *         CONFIRM {SHA-256 of cert}                        (no answer)
 * update  UPDATE_HELLO {current cert}                      -> OK {caCert, nonce}
 *         UPDATE {body {SubjectPublicKeyInfo, encrypted random}, SHA256withRSA by the current key
 *                 over body||nonce}                        -> as for ISSUE; then CONFIRM
 * revoke  REVOKE {body {cert, kmCert or empty}, signature by cert's key over body} -> OK {}
 * </pre>
 * A refusal is {negative code, UTF8String message}.
 */
public final class CmpProtocol {
    public static final int OK = 0, HELLO = 1, ISSUE = 2, CONFIRM = 3, UPDATE_HELLO = 4, UPDATE = 5, REVOKE = 6;
    /** isNew in ISSUE: a first issue, or a re-issue that revokes what the registration had. */
    public static final int NEW = 1, RECOVERY = 2;
    public static final int ERR_PROTOCOL = -1100, ERR_UNKNOWN_REF = -1110, ERR_AUTH_CODE = -1111,
            ERR_REVOKED = -1112, ERR_FOREIGN = -1113, ERR_SIGNATURE = -1114, ERR_ISSUED = -1115;

    private static final SecureRandom RANDOM = new SecureRandom();

    private CmpProtocol() {
    }

    /** A refusal: its code and message travel to the client. */
    public static final class Refusal extends Exception {
        public final int code;

        public Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static byte[] message(int type, ASN1Encodable... fields) throws Exception {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(type));
        v.addAll(fields);
        return new DERSequence(v).getEncoded();
    }

    public static byte[] refusal(int code, String text) throws Exception {
        return message(code, new DERUTF8String(text));
    }

    /** Parses a message; a refusal is thrown as such. */
    public static ASN1Sequence read(byte[] in, int len) throws Exception {
        ASN1Sequence m = ASN1Sequence.getInstance(Arrays.copyOf(in, Math.min(len, in.length)));
        if (type(m) < 0)
            throw new Refusal(type(m), DERUTF8String.getInstance(m.getObjectAt(1)).getString());
        return m;
    }

    public static int type(ASN1Sequence m) {
        return ASN1Integer.getInstance(m.getObjectAt(0)).intValueExact();
    }

    public static byte[] octets(ASN1Sequence m, int i) {
        return ASN1OctetString.getInstance(m.getObjectAt(i)).getOctets();
    }

    public static DEROctetString octet(byte[] b) {
        return new DEROctetString(b);
    }

    public static DERSequence seq(ASN1Encodable... e) {
        return new DERSequence(e);
    }

    public static byte[] nonce() {
        byte[] n = new byte[16];
        RANDOM.nextBytes(n);
        return n;
    }

    public static byte[] hmac(String authCode, ASN1Encodable body, byte[] nonce) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(authCode.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        mac.update(body.toASN1Primitive().getEncoded());
        return mac.doFinal(nonce);
    }

    public static byte[] sign(PrivateKey key, ASN1Encodable body, byte[] nonce) throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(key);
        s.update(body.toASN1Primitive().getEncoded());
        s.update(nonce);
        return s.sign();
    }

    public static boolean verify(PublicKey key, byte[] sig, ASN1Encodable body, byte[] nonce) throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initVerify(key);
        s.update(body.toASN1Primitive().getEncoded());
        s.update(nonce);
        return s.verify(sig);
    }

    /** RSA PKCS#1 v1.5 encryption or decryption of a short value. */
    public static byte[] rsa(int mode, Key key, byte[] in) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(mode, key);
        return c.doFinal(in);
    }

    /** {RSA-encrypted fresh AES key, AES-CBC (zero IV) of data}: how a KM key travels. */
    public static byte[] seal(byte[] data, PublicKey to) throws Exception {
        byte[] k = nonce();
        return seq(octet(rsa(Cipher.ENCRYPT_MODE, to, k)), octet(aes(Cipher.ENCRYPT_MODE, k, data))).getEncoded();
    }

    public static byte[] open(byte[] sealed, PrivateKey key) throws Exception {
        ASN1Sequence s = ASN1Sequence.getInstance(sealed);
        return aes(Cipher.DECRYPT_MODE, rsa(Cipher.DECRYPT_MODE, key, octets(s, 0)), octets(s, 1));
    }

    private static byte[] aes(int mode, byte[] key, byte[] in) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return c.doFinal(in);
    }

    /** The DER PKCS#1 RSAPrivateKey of a key, and back. */
    public static byte[] pkcs1(PrivateKey key) throws Exception {
        return PrivateKeyInfo.getInstance(key.getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded();
    }

    public static PrivateKey privateKey(byte[] pkcs1) throws Exception {
        PrivateKeyInfo info = new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                RSAPrivateKey.getInstance(pkcs1));
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(info.getEncoded()));
    }

    public static PublicKey publicKey(byte[] spki) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki));
    }
}
