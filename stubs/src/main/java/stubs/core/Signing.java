/*
 * Stands in for the native core library's sign, envelope, verify and request functions (KSNative
 * CmsSign*, KoscomSign, the brief signs, EnvIDNandRandom*, KSVerifyChain, checkSign, pkcs1Verify,
 * PKCS10CertReq, UCPIDRequestInfo), done with the JDK and BouncyCastle.
 */
package stubs.core;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

/**
 * The choices the callers leave open:
 * - pureKey is a DER PKCS#1 RSAPrivateKey. signAlg 2 signs SHA-1, 20 SHA-256, both RSA PKCS#1 v1.5;
 *   KCDSA (6, 9) and any other value give UNSUPPORTED: this stand-in has no KCDSA.
 * - CmsSign: attached SignedData with the certificate and no signed attributes.
 *   CmsSignWithSigningTime: the same with the signed attributes contentType, messageDigest and the
 *   given signingTime (UTCTime text yyMMddHHmmss[Z]); KoscomSign: likewise, signingTime now.
 *   CmsSignFile: as CmsSignWithSigningTime over DER SEQUENCE{OCTET STRING fileInfo, OCTET STRING
 *   hash}, the hash as long as signAlg's digest. Brief forms: the raw PKCS#1 v1.5 signature.
 * - EnvIDNandRandom[WhitoutIDN]: the RSA (PKCS#1 v1.5) encrypted 16-byte SEED key, then SEED-CBC
 *   (zero IV, PKCS#5 padding) of SEQUENCE{PrintableString idn ("" without IDN), BIT STRING random}.
 * - KSVerifyChain, checkSign: 0 when caCert's subject issued cert and its key verifies cert.
 *   pkcs1Verify: 0 when the signature's DigestInfo matches the plain text; der is an RSAPublicKey,
 *   a SubjectPublicKeyInfo or a certificate.
 * - PKCS10CertReq: a new RSA pair of keySize bits and a SHA256withRSA request for C, ST, L, O, OU,
 *   CN (empty parts left out); returns {0, request length, PKCS#1 key length}.
 * - UCPIDRequestInfo: SEQUENCE{OCTET STRING requestInfo, BIT STRING the five flag bits (useCryptNo
 *   first), OCTET STRING authCode, [0] IMPLICIT OCTET STRING exData unless empty}; -1 no
 *   requestInfo, -2 no authCode, -3 no flag or an unknown one, -4 the output does not fit.
 */
final class Signing {
    static final int SIGN_FAIL = -1101;
    static final int UNSUPPORTED = -1102;
    static final int BAD_CERT = -101;
    static final int VERIFY_FAIL = -3002;
    static final int ENVELOPE_FAIL = -1007;

    private static final AlgorithmIdentifier RSA = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);

    private interface Job {
        byte[] run() throws Exception;
    }

    private Signing() {
    }

    static int[] PKCS10CertReq(byte[] reqOut, int reqOutLen, byte[] keyOut, int keyOutLen, String c, String st, String l, String o, String ou, String cn, int keySize) {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(keySize);
            KeyPair pair = g.generateKeyPair();
            byte[] key = PrivateKeyInfo.getInstance(pair.getPrivate().getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded();
            String[] parts = {c, st, l, o, ou, cn};
            ASN1ObjectIdentifier[] types = {BCStyle.C, BCStyle.ST, BCStyle.L, BCStyle.O, BCStyle.OU, BCStyle.CN};
            X500NameBuilder name = new X500NameBuilder();
            for (int i = 0; i < parts.length; i++)
                if (parts[i] != null && !parts[i].isEmpty())
                    name.addRDN(types[i], parts[i]);
            byte[] req = new PKCS10CertificationRequestBuilder(name.build(),
                    SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded())).build(signer(key, 20)).getEncoded();
            int reqLen = Ciphers.put(reqOut, req);
            int keyLen = Ciphers.put(keyOut, key);
            return reqLen < 0 || keyLen < 0 ? new int[]{Math.min(reqLen, keyLen), 0, 0} : new int[]{0, reqLen, keyLen};
        } catch (Exception e) {
            return new int[]{Ciphers.INVALID, 0, 0};
        }
    }

    static int checkSign(byte[] svrCert, int svrCertLen, byte[] caCert, int caCertLen) {
        return KSVerifyChain(svrCert, svrCertLen, caCert, caCertLen);
    }

    static int pkcs1Verify(byte[] signIn, int signLen, byte[] plainIn, int plainLen, byte[] derIn, int derLen) {
        byte[] sign = Ciphers.take(signIn, signLen);
        byte[] plain = Ciphers.take(plainIn, plainLen);
        byte[] der = Ciphers.take(derIn, derLen);
        if (sign == null || plain == null || der == null)
            return Ciphers.INVALID;
        try {
            PKCS1Encoding rsa = new PKCS1Encoding(new RSAEngine());
            rsa.init(false, publicKey(der));
            DigestInfo info = DigestInfo.getInstance(rsa.processBlock(sign, 0, sign.length));
            Digest md = BcDefaultDigestProvider.INSTANCE.get(info.getAlgorithmId());
            byte[] hash = new byte[md.getDigestSize()];
            md.update(plain, 0, plain.length);
            md.doFinal(hash, 0);
            return Arrays.equals(hash, info.getDigest()) ? 0 : VERIFY_FAIL;
        } catch (Exception e) {
            return VERIFY_FAIL;
        }
    }

    static int UCPIDRequestInfo(byte[] out, byte[] infoIn, int infoLen, byte[] authCodeIn, int authCodeLen, byte flags, byte[] exDataIn, int exDataLen) {
        byte[] info = Ciphers.take(infoIn, infoLen);
        byte[] authCode = Ciphers.take(authCodeIn, authCodeLen);
        byte[] exData = Ciphers.take(exDataIn, exDataLen);
        if (info == null || info.length == 0)
            return -1;
        if (authCode == null || authCode.length == 0)
            return -2;
        if (flags <= 0 || flags > 0x1F)
            return -3;
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DEROctetString(info));
        v.add(new DERBitString(new byte[]{(byte) (flags << 3)}, 3));
        v.add(new DEROctetString(authCode));
        if (exData != null && exData.length > 0)
            v.add(new DERTaggedObject(false, 0, new DEROctetString(exData)));
        try {
            int n = Ciphers.put(out, new DERSequence(v).getEncoded());
            return n < 0 ? -4 : n;
        } catch (IOException e) {
            return -5;
        }
    }

    static int EnvIDNandRandom(byte[] out, byte[] idn, int idnLen, byte[] random, int randomLen, byte[] serverCert, int serverCertLen) {
        return envelope(out, Ciphers.take(idn, idnLen), Ciphers.take(random, randomLen), Ciphers.take(serverCert, serverCertLen));
    }

    static int EnvIDNandRandomWhitoutIDN(byte[] out, byte[] random, int randomLen, byte[] serverCert, int serverCertLen) {
        return envelope(out, new byte[0], Ciphers.take(random, randomLen), Ciphers.take(serverCert, serverCertLen));
    }

    static int KoscomBriefSign(byte[] out, byte[] msg, byte[] pureKey, int signAlg) {
        return BriefSign(out, msg, pureKey, signAlg);
    }

    static int KoscomSign(byte[] out, byte[] data, byte[] cert, byte[] pureKey, int signAlg) {
        return sign(out, signAlg, () -> cms(data, cert, pureKey, signAlg, new DERUTCTime(new Date())), data, cert, pureKey);
    }

    static int BriefSign(byte[] out, byte[] msg, byte[] pureKey, int signAlg) {
        return sign(out, signAlg, () -> {
            ContentSigner s = signer(pureKey, signAlg);
            try (OutputStream os = s.getOutputStream()) {
                os.write(msg);
            }
            return s.getSignature();
        }, msg, pureKey);
    }

    static int GpkiBriefSign(byte[] out, byte[] msg, byte[] cert, byte[] pureKey, int signAlg) {
        return BriefSign(out, msg, pureKey, signAlg);
    }

    static int CmsSign(byte[] out, byte[] signSrc, byte[] cert, byte[] pureKey, int signAlg) {
        return sign(out, signAlg, () -> cms(signSrc, cert, pureKey, signAlg, null), signSrc, cert, pureKey);
    }

    static int CmsSignWithSigningTime(byte[] out, byte[] signSrc, byte[] cert, byte[] pureKey, byte[] signingTime, int signAlg) {
        DERUTCTime time = utcTime(signingTime);
        return sign(out, signAlg, () -> cms(signSrc, cert, pureKey, signAlg, time), signSrc, cert, pureKey, time);
    }

    static int CmsSignFile(byte[] out, byte[] certIn, int certLen, byte[] pureKey, int pureKeyLen, byte[] fileInfoIn, int fileInfoLen,
                           byte[] hashIn, int hashLen, byte[] signingTime, int signingTimeLen, int signAlg) {
        byte[] cert = Ciphers.take(certIn, certLen);
        byte[] key = Ciphers.take(pureKey, pureKeyLen);
        byte[] fileInfo = Ciphers.take(fileInfoIn, fileInfoLen);
        byte[] hash = Ciphers.take(hashIn, hashLen);
        byte[] fullHash = hash != null && hash.length == (signAlg == 2 ? 20 : 32) ? hash : null;
        DERUTCTime time = utcTime(Ciphers.take(signingTime, signingTimeLen));
        return sign(out, signAlg, () -> cms(new DERSequence(new ASN1Encodable[]{new DEROctetString(fileInfo),
                new DEROctetString(fullHash)}).getEncoded(), cert, key, signAlg, time), cert, key, fileInfo, fullHash, time);
    }

    static int KSVerifyChain(byte[] certIn, int certLen, byte[] caCertIn, int caCertLen) {
        X509Certificate cert;
        X509Certificate ca;
        try {
            CertificateFactory f = CertificateFactory.getInstance("X.509");
            cert = (X509Certificate) f.generateCertificate(new ByteArrayInputStream(Ciphers.take(certIn, certLen)));
            ca = (X509Certificate) f.generateCertificate(new ByteArrayInputStream(Ciphers.take(caCertIn, caCertLen)));
        } catch (Exception e) {
            return BAD_CERT;
        }
        try {
            if (!cert.getIssuerX500Principal().equals(ca.getSubjectX500Principal()))
                return VERIFY_FAIL;
            cert.verify(ca.getPublicKey());
            return 0;
        } catch (Exception e) {
            return VERIFY_FAIL;
        }
    }

    /** Runs a sign job for a supported signAlg and non-null inputs, and bounds its result by out. */
    private static int sign(byte[] out, int signAlg, Job job, Object... inputs) {
        if (signAlg != 2 && signAlg != 20)
            return UNSUPPORTED;
        for (Object in : inputs)
            if (in == null)
                return Ciphers.INVALID;
        try {
            return Ciphers.put(out, job.run());
        } catch (Exception e) {
            return SIGN_FAIL;
        }
    }

    private static ContentSigner signer(byte[] pureKey, int signAlg) throws Exception {
        AlgorithmIdentifier alg = new DefaultSignatureAlgorithmIdentifierFinder().find(signAlg == 2 ? "SHA1withRSA" : "SHA256withRSA");
        AsymmetricKeyParameter key = PrivateKeyFactory.createKey(new PrivateKeyInfo(RSA, RSAPrivateKey.getInstance(pureKey)));
        return new BcRSAContentSignerBuilder(alg, new DefaultDigestAlgorithmIdentifierFinder().find(alg)).build(key);
    }

    /** Attached SignedData with the certificate; signed attributes only when a signing time is given. */
    private static byte[] cms(byte[] content, byte[] cert, byte[] pureKey, int signAlg, DERUTCTime time) throws Exception {
        X509CertificateHolder holder = new X509CertificateHolder(cert);
        SignerInfoGeneratorBuilder b = new SignerInfoGeneratorBuilder(new BcDigestCalculatorProvider());
        if (time == null)
            b.setDirectSignature(true);
        else
            b.setSignedAttributeGenerator(p -> {
                ASN1EncodableVector v = new ASN1EncodableVector();
                v.add(new Attribute(CMSAttributes.contentType, new DERSet((ASN1ObjectIdentifier) p.get(CMSAttributeTableGenerator.CONTENT_TYPE))));
                v.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString((byte[]) p.get(CMSAttributeTableGenerator.DIGEST)))));
                v.add(new Attribute(CMSAttributes.signingTime, new DERSet(time)));
                return new AttributeTable(v);
            });
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        g.addSignerInfoGenerator(b.build(signer(pureKey, signAlg), holder));
        g.addCertificate(holder);
        return g.generate(new CMSProcessableByteArray(content), true).getEncoded("DER");
    }

    /** The UTCTime for text yyMMddHHmmss[Z], or null for anything else. */
    private static DERUTCTime utcTime(byte[] text) {
        String s = text == null ? "" : new String(text, StandardCharsets.US_ASCII);
        return s.matches("\\d{12}Z?") ? new DERUTCTime(s.endsWith("Z") ? s : s + "Z") : null;
    }

    private static int envelope(byte[] out, byte[] idn, byte[] random, byte[] serverCert) {
        if (idn == null || random == null || serverCert == null)
            return Ciphers.INVALID;
        try {
            byte[] content = new DERSequence(new ASN1Encodable[]{
                    new DERPrintableString(new String(idn, StandardCharsets.US_ASCII), true), new DERBitString(random)}).getEncoded();
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            PKCS1Encoding rsa = new PKCS1Encoding(new RSAEngine());
            rsa.init(true, PublicKeyFactory.createKey(new X509CertificateHolder(serverCert).getSubjectPublicKeyInfo()));
            return Ciphers.put(out, org.bouncycastle.util.Arrays.concatenate(rsa.processBlock(key, 0, key.length),
                    Ciphers.crypt(new SEEDEngine(), true, true, key, new byte[16], content)));
        } catch (Exception e) {
            return ENVELOPE_FAIL;
        }
    }

    private static AsymmetricKeyParameter publicKey(byte[] der) throws IOException {
        ASN1Sequence s = ASN1Sequence.getInstance(der);
        if (s.getObjectAt(0) instanceof ASN1Integer)
            return PublicKeyFactory.createKey(new SubjectPublicKeyInfo(RSA, s));
        if (s.size() == 2)
            return PublicKeyFactory.createKey(SubjectPublicKeyInfo.getInstance(s));
        return PublicKeyFactory.createKey(Certificate.getInstance(s).getSubjectPublicKeyInfo());
    }
}
