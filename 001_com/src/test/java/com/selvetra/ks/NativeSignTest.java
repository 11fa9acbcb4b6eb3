/*
 * Signs through KSSign, KSKoscom and KSNative, using a certificate and key file that @Before
 * stores for a fresh TestPki user. Each result is then verified independently: CMS output with
 * BouncyCastle through verified, and bare RSA signatures with the JDK through rsaVerifies.
 * Path-based calls write into a caller buffer and return the length used or a negative code.
 * Object-based calls return bytes or throw KSException. The tests also cover keypad cipher text,
 * file-hash CMS, a code for each missing input, and chain and signature checks.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.Signature;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Signing through the native core, on a stored certificate and key file. */
@RunWith(RobolectricTestRunner.class)
public class NativeSignTest {
    /**
     * Computed once when the class loads, in UTC as yyMMddHHmmss, so every test uses the same
     * time; TIME appends Z to make a UTCTime string.
     */
    private static final String NOW = DateTimeFormatter.ofPattern("yyMMddHHmmss").withZone(ZoneOffset.UTC).format(Instant.now());
    private static final byte[] TIME = (NOW + "Z").getBytes();
    private final byte[] data = "transfer 1,000,000 KRW to 123-45-6789".getBytes();
    private final byte[] pwd = TestPki.PASSWORD.getBytes();
    private final byte[] wrong = "wrong-pass1!".getBytes();
    private TestPki pki;
    private TestPki.User user;
    private KSCertificate cert;
    private String path;

    @Before
    public void storeCertificate() throws Exception {
        TestPki.loadCore();
        pki = new TestPki();
        user = pki.new User();
        cert = user.saved(RuntimeEnvironment.getApplication());
        // The path-based APIs read the certificate and key from this stored path.
        path = cert.getCertPath();
    }

    @Test
    public void cmsSignVerifiesWithBouncyCastle() throws Exception {
        SignerInformation s = verified(KSSign.sign(KSSign.CMS, cert, data, pwd), data);
        // Plain CMS signing carries no signed attributes and digests with SHA-256.
        assertNull(s.getSignedAttributes());
        assertEquals(NISTObjectIdentifiers.id_sha256.getId(), s.getDigestAlgOID());

        s = verified(KSSign.cmsSignWithSigningTime(cert, data, pwd, TIME), data);
        // The signing-time attribute must equal the TIME passed in, as a UTCTime.
        assertEquals(new DERUTCTime(NOW + "Z"), signingTime(s));
        verified(KSKoscom.cmsSign(cert, "text", TestPki.PASSWORD), "text".getBytes());
        // The buffer allows the data plus 4096 bytes for the certificate, signature and structure;
        // only the returned length is copied out.
        byte[] out = new byte[data.length + 4096];
        verified(Arrays.copyOf(out, KSSign.CMSSign(out, data, path, pwd)), data);
    }

    @Test
    public void briefAndGpkiSignaturesVerifyWithTheCertificatesHash() throws Exception {
        // Brief and GPKI signatures are bare RSA signatures over data, checked with the user's
        // public key.
        assertTrue(rsaVerifies("SHA256withRSA", KSSign.sign(KSSign.BRIEF, cert, data, pwd)));
        assertTrue(rsaVerifies("SHA256withRSA", KSSign.gpkiSign(cert, data, pwd)));
        assertTrue(rsaVerifies("SHA256withRSA", KSKoscom.briefSign(cert, new String(data), TestPki.PASSWORD)));

        // After the certificate switches to SHA1withRSA, briefSign with the raw PKCS#1 key signs
        // with SHA-1, so the hash follows the certificate's algorithm.
        user.sigAlg = "SHA1withRSA";
        byte[] out = new byte[512];
        int n = KSSign.briefSign(out, data, user.cert(), TestPki.pkcs1(user.keys.getPrivate()));
        assertTrue(rsaVerifies("SHA1withRSA", Arrays.copyOf(out, n)));
    }

    @Test
    public void securitiesFormatsSignAlsoWithKeypadPasswords() throws Exception {
        SignerInformation s = verified(KSSign.sign(KSSign.KOSCOM, cert, data, pwd), data);
        // The KOSCOM form adds its own signing time, which must lie within ten minutes (600000 ms)
        // of the clock.
        long signedAt = Time.getInstance(signingTime(s)).getDate().getTime();
        assertTrue(Math.abs(signedAt - System.currentTimeMillis()) < 600_000);
        assertTrue(rsaVerifies("SHA256withRSA", KSSign.sign(KSSign.KOSCOM_BRIEF, cert, data, pwd)));
        verified(KSKoscom.koscomSign(cert, new String(data), TestPki.PASSWORD), data);
        assertTrue(rsaVerifies("SHA256withRSA", KSKoscom.koscomBriefSign(cert, new String(data), TestPki.PASSWORD)));

        // The keypad stand-in hands over the password SEED-encrypted under its secure key, as hex.
        byte[] secureKey = Arrays.copyOf(pwd, 16);
        String typed = Hex.toHexString(TestPki.cbc(new SEEDEngine(), true, secureKey, new byte[16], pwd));
        byte[] out = new byte[data.length + 4096];
        verified(Arrays.copyOf(out, KSKoscom.koscomSignTransKey(out, data, path, typed, secureKey, "SEED")), data);
        verified(Arrays.copyOf(out, KSKoscom.koscomCMSSignTransKey(out, data, path, typed, secureKey, "SEED")), data);
        // The brief TransKey form returns the signature length, and only those bytes are verified.
        int n = KSKoscom.koscomBriefSignTransKey(out, data, path, typed, secureKey, "SEED");
        assertTrue(rsaVerifies("SHA256withRSA", Arrays.copyOf(out, n)));
    }

    @Test
    public void fileHashCmsAndItsCodesForEachMissingInput() throws Exception {
        byte[] info = "contract.pdf;20480".getBytes();
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
        byte[] time = NOW.getBytes();
        // The signed content is a DER SEQUENCE of two OCTET STRINGs, the file info and its hash,
        // which verified compares byte for byte.
        byte[] content = new DERSequence(new ASN1Encodable[]{new DEROctetString(info), new DEROctetString(hash)}).getEncoded();
        SignerInformation s = verified(KSSign.cmsByteSignFile(cert, pwd, info, hash, time), content);
        // The time is passed without Z, yet the signing-time attribute holds NOW plus Z.
        assertEquals(new DERUTCTime(NOW + "Z"), signingTime(s));
        byte[] random = "0123456789abcdef".getBytes();
        // The _T form takes the random and the keypad data built by transkey instead of a
        // password.
        verified(KSSign.cmsByteSignFile_T(cert, random, transkey(random), info, hash, time), content);

        byte[] out = new byte[4096];
        byte[] key = TestPki.pkcs1(user.keys.getPrivate());
        // Each missing input has its own code: null password -3603, null certificate -3602, wrong
        // password -3607, null info -3606, null hash -3605, null time -3608.
        assertEquals(-3603, KSSign.CMSSignFile(out, path, null, info, hash, time));
        // The cast picks the overload that takes certificate bytes and a raw key, since a bare
        // null would be ambiguous between it and the path form.
        assertEquals(-3602, KSSign.CMSSignFile(out, (byte[]) null, key, info, hash, time));
        assertEquals(-3607, KSSign.CMSSignFile(out, path, wrong, info, hash, time));
        assertEquals(-3606, KSSign.CMSSignFile(out, path, pwd, null, hash, time));
        assertEquals(-3605, KSSign.CMSSignFile(out, path, pwd, info, null, time));
        assertEquals(-3608, KSSign.CMSSignFile(out, path, pwd, info, hash, null));
        // A 20-byte hash instead of 32 bytes, or a time string in another format, fails with -1101
        // rather than a dedicated code.
        assertEquals(-1101, KSSign.CMSSignFile(out, path, pwd, info, Arrays.copyOf(hash, 20), time));
        assertEquals(-1101, KSSign.CMSSignFile(out, path, pwd, info, hash, "2025-01-02".getBytes()));
        // The object form throws the same -3607 as a KSException.
        assertEquals(-3607, code(() -> KSSign.cmsByteSignFile(cert, wrong, info, hash, time)));
    }

    @Test
    public void wrongPasswordGivesTheDocumentedCodeOnEachSignPath() throws Exception {
        byte[] out = new byte[data.length + 4096];
        // Every path-based and object-based sign call reports a wrong password as -1001.
        assertEquals(-1001, KSSign.CMSSign(out, data, path, wrong));
        assertEquals(-1001, KSSign.CMSSignWithSigningTime(out, data, path, wrong, TIME));
        assertEquals(-1001, KSSign.briefSign(out, data, path, wrong));
        assertEquals(-1001, KSSign.koscomCMSSign(out, data, path, wrong));
        assertEquals(-1001, KSSign.koscomBriefSign(out, data, path, wrong));
        // The enhanced-for variable is effectively final, so the lambda can capture type.
        for (int type : new int[]{KSSign.KOSCOM, KSSign.KOSCOM_BRIEF, KSSign.CMS, KSSign.BRIEF})
            assertEquals(-1001, code(() -> KSSign.sign(type, cert, data, wrong)));
        assertEquals(-1001, code(() -> KSSign.cmsSignWithSigningTime(cert, data, wrong, TIME)));
        assertEquals(-1001, code(() -> KSSign.gpkiSign(cert, data, wrong)));
        assertEquals(-1001, code(() -> KSKoscom.cmsSign(cert, "text", "wrong")));
    }

    @Test
    public void failedNativeSignsBecomeSignFail() throws Exception {
        KSNative core = KSNative.getInstance();
        byte[] der = user.cert();
        byte[] key = TestPki.pkcs1(user.keys.getPrivate());
        // The native calls return -1101 on failure: for a 500-byte CMS buffer, for a 255-byte
        // brief buffer, and for an MD5 certificate even with a 512-byte buffer.
        assertEquals(-1101, core.CMSSign(new byte[500], data, der, key));
        assertEquals(-1101, core.BriefSign(new byte[255], data, der, key));
        user.sigAlg = "MD5withRSA";
        assertEquals(-1101, core.BriefSign(new byte[512], data, user.cert(), key));
    }

    @Test
    public void chainAndSignatureChecks() throws Exception {
        byte[] der = user.cert();
        // verifyChainCert returns 0 for the issuing CA. It returns a negative code for a second
        // TestPki CA, for a CA with another name, and for {0x30, 0}, an empty DER SEQUENCE.
        assertEquals(0, KSCertificateManager.verifyChainCert(der, pki.caCert));
        assertTrue(KSCertificateManager.verifyChainCert(der, new TestPki().caCert) < 0);
        assertTrue(KSCertificateManager.verifyChainCert(der, new TestPki("Other CA", "other").caCert) < 0);
        assertTrue(KSCertificateManager.verifyChainCert(der, new byte[]{0x30, 0}) < 0);

        KSNative core = KSNative.getInstance();
        assertEquals(0, core.checkSign(der, pki.caCert));
        byte[] sig = KSSign.sign(KSSign.BRIEF, cert, data, pwd);
        // getPubKey extracts the public key from the certificate; flipping one bit of the
        // signature must make pkcs1Verify return a negative code.
        assertEquals(0, core.pkcs1Verify(sig, data, KSKoscom.getPubKey(der)));
        sig[10] ^= 1;
        assertTrue(core.pkcs1Verify(sig, data, KSKoscom.getPubKey(der)) < 0);
    }

    /** Checks the SignedData with BouncyCastle: content, the user's certificate, and the signature. */
    private SignerInformation verified(byte[] der, byte[] content) throws Exception {
        CMSSignedData cms = new CMSSignedData(der);
        assertArrayEquals(content, (byte[]) cms.getSignedContent().getContent());
        // Only the first signer is checked; its certificate is found by signer ID and must carry
        // the user's public key before the signature is verified.
        SignerInformation s = cms.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder c = (X509CertificateHolder) cms.getCertificates().getMatches(s.getSID()).iterator().next();
        assertArrayEquals(user.keys.getPublic().getEncoded(), c.getSubjectPublicKeyInfo().getEncoded());
        assertTrue(s.verify(new JcaSimpleSignerInfoVerifierBuilder().build(c)));
        return s;
    }

    /** Keypad data for the _T forms: the password, zero-filled, SEED-CBC under PBKDF2(random) and the library's IV. */
    private byte[] transkey(byte[] random) throws Exception {
        // transKeyIV is a private static field of KSUtil, read through reflection and passed
        // through KSUtil.codec before use as the IV.
        Field iv = KSUtil.class.getDeclaredField("transKeyIV");
        iv.setAccessible(true);
        // The random's characters serve as the PBKDF2 password, with 1024 iterations and a 128-bit
        // result used as the SEED key.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(new String(random).toCharArray(), new byte[20], 1024, 128)).getEncoded();
        return new KSSeed().CBCEncrypt(Arrays.copyOf(pwd, 16), KSUtil.codec((byte[]) iv.get(null)), key);
    }

    private static ASN1Encodable signingTime(SignerInformation s) {
        // Takes the first value of the signing-time attribute; it throws NullPointerException for
        // a signer without signed attributes.
        return s.getSignedAttributes().get(CMSAttributes.signingTime).getAttrValues().getObjectAt(0);
    }

    /**
     * Always verifies over the data field, so it suits only signatures made on data.
     */
    private boolean rsaVerifies(String alg, byte[] signature) throws Exception {
        Signature v = Signature.getInstance(alg);
        v.initVerify(user.keys.getPublic());
        v.update(data);
        return v.verify(signature);
    }

    /**
     * Returns the error code of the KSException that the call must throw.
     */
    private static int code(ThrowingRunnable call) {
        return assertThrows(KSException.class, call).errorCode;
    }
}
