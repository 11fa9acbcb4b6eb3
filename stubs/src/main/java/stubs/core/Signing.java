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

    static int[] PKCS10CertReq(byte[] a0, int a1, byte[] a2, int a3, String a4, String a5, String a6, String a7, String a8, String a9, int a10) {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(a10);
            KeyPair pair = g.generateKeyPair();
            byte[] key = PrivateKeyInfo.getInstance(pair.getPrivate().getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded();
            String[] parts = {a4, a5, a6, a7, a8, a9};
            ASN1ObjectIdentifier[] types = {BCStyle.C, BCStyle.ST, BCStyle.L, BCStyle.O, BCStyle.OU, BCStyle.CN};
            X500NameBuilder name = new X500NameBuilder();
            for (int i = 0; i < parts.length; i++)
                if (parts[i] != null && !parts[i].isEmpty())
                    name.addRDN(types[i], parts[i]);
            byte[] req = new PKCS10CertificationRequestBuilder(name.build(),
                    SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded())).build(signer(key, 20)).getEncoded();
            int reqLen = Ciphers.put(a0, req);
            int keyLen = Ciphers.put(a2, key);
            return reqLen < 0 || keyLen < 0 ? new int[]{Math.min(reqLen, keyLen), 0, 0} : new int[]{0, reqLen, keyLen};
        } catch (Exception e) {
            return new int[]{Ciphers.INVALID, 0, 0};
        }
    }

    static int checkSign(byte[] a0, int a1, byte[] a2, int a3) {
        return KSVerifyChain(a0, a1, a2, a3);
    }

    static int pkcs1Verify(byte[] a0, int a1, byte[] a2, int a3, byte[] a4, int a5) {
        byte[] sign = Ciphers.take(a0, a1);
        byte[] plain = Ciphers.take(a2, a3);
        byte[] der = Ciphers.take(a4, a5);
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

    static int UCPIDRequestInfo(byte[] a0, byte[] a1, int a2, byte[] a3, int a4, byte a5, byte[] a6, int a7) {
        byte[] info = Ciphers.take(a1, a2);
        byte[] authCode = Ciphers.take(a3, a4);
        byte[] exData = Ciphers.take(a6, a7);
        if (info == null || info.length == 0)
            return -1;
        if (authCode == null || authCode.length == 0)
            return -2;
        if (a5 <= 0 || a5 > 0x1F)
            return -3;
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DEROctetString(info));
        v.add(new DERBitString(new byte[]{(byte) (a5 << 3)}, 3));
        v.add(new DEROctetString(authCode));
        if (exData != null && exData.length > 0)
            v.add(new DERTaggedObject(false, 0, new DEROctetString(exData)));
        try {
            int n = Ciphers.put(a0, new DERSequence(v).getEncoded());
            return n < 0 ? -4 : n;
        } catch (IOException e) {
            return -5;
        }
    }

    static int EnvIDNandRandom(byte[] a0, byte[] a1, int a2, byte[] a3, int a4, byte[] a5, int a6) {
        return envelope(a0, Ciphers.take(a1, a2), Ciphers.take(a3, a4), Ciphers.take(a5, a6));
    }

    static int EnvIDNandRandomWhitoutIDN(byte[] a0, byte[] a1, int a2, byte[] a3, int a4) {
        return envelope(a0, new byte[0], Ciphers.take(a1, a2), Ciphers.take(a3, a4));
    }

    static int KoscomBriefSign(byte[] a0, byte[] a1, byte[] a2, int a3) {
        return BriefSign(a0, a1, a2, a3);
    }

    static int KoscomSign(byte[] a0, byte[] a1, byte[] a2, byte[] a3, int a4) {
        return sign(a0, a4, () -> cms(a1, a2, a3, a4, new DERUTCTime(new Date())), a1, a2, a3);
    }

    static int BriefSign(byte[] a0, byte[] a1, byte[] a2, int a3) {
        return sign(a0, a3, () -> {
            ContentSigner s = signer(a2, a3);
            try (OutputStream os = s.getOutputStream()) {
                os.write(a1);
            }
            return s.getSignature();
        }, a1, a2);
    }

    static int GpkiBriefSign(byte[] a0, byte[] a1, byte[] a2, byte[] a3, int a4) {
        return BriefSign(a0, a1, a3, a4);
    }

    static int CmsSign(byte[] a0, byte[] a1, byte[] a2, byte[] a3, int a4) {
        return sign(a0, a4, () -> cms(a1, a2, a3, a4, null), a1, a2, a3);
    }

    static int CmsSignWithSigningTime(byte[] a0, byte[] a1, byte[] a2, byte[] a3, byte[] a4, int a5) {
        DERUTCTime time = utcTime(a4);
        return sign(a0, a5, () -> cms(a1, a2, a3, a5, time), a1, a2, a3, time);
    }

    static int CmsSignFile(byte[] a0, byte[] a1, int a2, byte[] a3, int a4, byte[] a5, int a6, byte[] a7, int a8, byte[] a9, int a10, int a11) {
        byte[] cert = Ciphers.take(a1, a2);
        byte[] key = Ciphers.take(a3, a4);
        byte[] fileInfo = Ciphers.take(a5, a6);
        byte[] hash = Ciphers.take(a7, a8);
        byte[] fullHash = hash != null && hash.length == (a11 == 2 ? 20 : 32) ? hash : null;
        DERUTCTime time = utcTime(Ciphers.take(a9, a10));
        return sign(a0, a11, () -> cms(new DERSequence(new ASN1Encodable[]{new DEROctetString(fileInfo),
                new DEROctetString(fullHash)}).getEncoded(), cert, key, a11, time), cert, key, fileInfo, fullHash, time);
    }

    static int KSVerifyChain(byte[] a0, int a1, byte[] a2, int a3) {
        X509Certificate cert;
        X509Certificate ca;
        try {
            CertificateFactory f = CertificateFactory.getInstance("X.509");
            cert = (X509Certificate) f.generateCertificate(new ByteArrayInputStream(Ciphers.take(a0, a1)));
            ca = (X509Certificate) f.generateCertificate(new ByteArrayInputStream(Ciphers.take(a2, a3)));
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
