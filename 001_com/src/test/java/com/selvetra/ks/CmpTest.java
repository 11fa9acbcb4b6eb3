/*
 * Runs KSCmp issue, update, password change and revoke calls over CMP against a CaServer started
 * on localhost, then checks the returned tables and the files left in the default store. Each call
 * returns a Hashtable. Its CODE is CMP200 for an issue, CMP201 for an update and CMP202 for a
 * revoke; on refusal it holds the CA's negative code with its MESSAGE. Before each test, setUp
 * loads TestPki's core and registers reference 1001, and tearDown closes the server. Issued
 * certificates are then checked through KSCertificateManager, KSSign and Bouncy Castle.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.dalronia.securedata.SecureData;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import stubs.ca.CaServer;
import stubs.channel.CrlServer;

/** Issue, renew and revoke over CMP against the CA stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CmpTest {
    private static final String IP = "127.0.0.1";
    /**
     * The CA selector passed to each issue, update and revoke request.
     */
    private static final int CA = KSCmp.CMP_CA_DALRONIA;
    private static final String PWD = TestPki.PASSWORD;
    private static final String CN = "Hong Gildong()0001";

    private final Context context = RuntimeEnvironment.getApplication();
    private final KSCmp cmp = new KSCmp();
    /**
     * Started anew in setUp and closed in tearDown, so no registration or revocation carries over
     * between tests.
     */
    private CaServer ca;

    @Before
    public void setUp() throws Exception {
        TestPki.loadCore();
        ca = CaServer.start();
        // Registers reference 1001 with authorization code AUTH-1001 for the test subject under
        // TestPki.IDN. The last argument is false here and true for registration 2002, which is
        // issued with a KM pair.
        ca.register("1001", "AUTH-1001", CN, "TestBank", "KR", TestPki.IDN, false);
    }

    @After
    public void tearDown() throws Exception {
        ca.close();
    }

    @Test
    public void issuedCertificateIsListedChecksSignsAndVerifies() throws Exception {
        Hashtable<String, Object> r = cmp.issue("1001", "AUTH-1001", new SecureData(PWD.getBytes()), IP, ca.port(), CA, 2048, context);
        assertEquals("CMP200", r.get("CODE"));

        KSCertificate cert = only();
        assertEquals(CN, cert.getSubjectName());
        assertTrue(KSCertificateManager.checkPwd(cert, PWD));
        // Signs with the stored key and verifies the CMS signature against the issued certificate,
        // which shows that the key and the certificate belong together.
        CMSSignedData signed = new CMSSignedData(KSSign.cmsSign(cert, "data".getBytes(), PWD.getBytes()));
        assertTrue(signed.getSignerInfos().iterator().next()
                .verify(new JcaSimpleSignerInfoVerifierBuilder().build(new X509CertificateHolder(cert.getCertByteArray()))));
        // userVerify checks an identity number against the certificate: 0 for TestPki.IDN and
        // -3002 for any other number.
        assertEquals(0, KSCertificateManager.userVerify(cert, TestPki.IDN.getBytes(), PWD.getBytes()));
        assertEquals(-3002, KSCertificateManager.userVerify(cert, "8001011234568".getBytes(), PWD.getBytes()));
    }

    @Test
    public void kmPairComesWithTheBillInitAndUpdatePwdReencryptsBothKeys() throws Exception {
        ca.register("2002", "AUTH-2002", "Kim Cheolsu()0002", "TestBank", "KR", TestPki.IDN, true);
        // The bill flag is state on cmp. It is reset in finally, so a failing issue cannot leave
        // it set.
        cmp.setBillFlag(1);
        try {
            // The overload that takes the password as a String.
            assertEquals("CMP200", cmp.issue("2002", "AUTH-2002", PWD, IP, ca.port(), CA, 2048, context).get("CODE"));
        } finally {
            cmp.setBillFlag(0);
        }
        assertKmPairOpensWith(PWD);

        String newPwd = "New-pass12!";
        // updatePWD renews the certificate under a new password. assertKmPairOpensWith then shows
        // that the KM key was re-encrypted as well.
        Hashtable<String, Object> r = cmp.updatePWD(only().getDirPath(), new SecureData(PWD.getBytes()), new SecureData(newPwd.getBytes()),
                IP, ca.port(), CA, 2048, context);
        assertEquals("CMP201", r.get("CODE"));
        assertKmPairOpensWith(newPwd);
        assertFalse(KSCertificateManager.checkPwd(only(), PWD));
    }

    /** kmCert.der and kmPri.key beside the signing pair, the key opening with pwd and matching the certificate. */
    private void assertKmPairOpensWith(String pwd) throws Exception {
        KSCertificate cert = only();
        assertTrue(KSCertificateManager.checkPwd(cert, pwd));
        // Decrypts kmPri.key with pwd. Equal RSA moduli show that this key belongs to kmCert.der.
        byte[] kmKey = new KSPkcs8Util().getDecryptedPrivateKey(KSCertificateManager.getKmPri(cert), pwd.getBytes());
        X509CertificateHolder kmCert = new X509CertificateHolder(KSCertificateManager.getKmCert(cert));
        assertEquals(RSAPublicKey.getInstance(kmCert.getSubjectPublicKeyInfo().parsePublicKey()).getModulus(),
                RSAPrivateKey.getInstance(kmKey).getModulus());
        // The KM certificate carries the same subject DN as the signing certificate.
        assertEquals(cert.getSubjectDn(), new KSCertificate(kmCert.getEncoded(), cert.getDirPath()).getSubjectDn());
    }

    @Test
    public void recoveryReissuesAndRevokesWhatTheRegistrationHad() throws Exception {
        assertEquals("CMP200", issue("1001", "AUTH-1001", KSCmp.NEW).get("CODE"));
        BigInteger first = serial(only());

        Hashtable<String, Object> again = issue("1001", "AUTH-1001", KSCmp.NEW);
        // A second NEW issue on a reference already used is refused with -1115.
        assertEquals("-1115", again.get("CODE"));
        assertEquals("이미 발급된 참조번호입니다.", again.get("MESSAGE"));

        // RECOVERY issues again under the same reference. It replaces the stored certificate, and
        // the CA records the first serial as revoked.
        assertEquals("CMP200", issue("1001", "AUTH-1001", KSCmp.RECOVERY).get("CODE"));
        assertNotEquals(first, serial(only()));
        assertTrue(ca.revoked().contains(first));
    }

    @Test
    public void refusalsReportTheCaCodeAndMessage() throws Exception {
        Hashtable<String, Object> r = issue("1001", "WRONG", KSCmp.NEW);
        assertEquals("-1111", r.get("CODE"));
        assertEquals("인가코드가 올바르지 않습니다.", r.get("MESSAGE"));
        try {
            // cmpThrow maps a known CA code to its message and ignores the given text; an unknown
            // code gives "<text> : <code>", as in "step : -5".
            cmp.cmpThrow(-1100, "ignored");
            fail();
        } catch (KSException e) {
            assertEquals("인가코드가 올바르지 않습니다.", e.getMessage());
        }
        try {
            cmp.cmpThrow(-5, "step");
            fail();
        } catch (KSException e) {
            assertEquals("step : -5", e.getMessage());
        }

        // An unknown reference gives -1110 and an empty reference gives NL700.
        assertEquals("-1110", issue("9999", "AUTH-1001", KSCmp.NEW).get("CODE"));
        assertEquals("NL700", issue("", "AUTH-1001", KSCmp.NEW).get("CODE"));
        // None of the refused issues left a certificate in the store.
        assertTrue(KSCertificateLoader.getUserCertificateList(context).isEmpty());

        File plain = new File(context.getFilesDir(), "plain");
        assertTrue(plain.createNewFile());
        assertEquals("IO505", cmp.issue(plain.getPath(), "1001", "AUTH-1001", PWD.getBytes(), IP, ca.port(), CA, 2048, KSCmp.NEW, context)
                .get("CODE")); // the store can't be written under a plain file
    }

    @Test
    public void complexityFormsRefuseAWeakKeypadPasswordAndPassAStrongOne() throws Exception {
        // transkey returns {random, cipher} for the password. A weak password gives PE800 with
        // ERROR -1501 in all three complexity forms, and the update forms do so even with a folder
        // that does not exist.
        byte[][] weak = transkey("weak");
        Hashtable<String, Object> r = cmp.issueWithComplexity_T("1001", "AUTH-1001", weak[0], weak[1], IP, ca.port(), CA, 2048, context);
        assertEquals("PE800", r.get("CODE"));
        assertEquals(-1501, r.get("ERROR"));
        assertEquals("PE800", cmp.updateWithComplexity_T("/nowhere", weak[0], weak[1], IP, ca.port(), CA, 2048, context).get("CODE"));
        assertEquals("PE800", cmp.updateWithComplexityPWD_T("/nowhere", weak[0], weak[1], "New-pass12!", IP, ca.port(), CA, 2048, context)
                .get("CODE"));

        String strong = "Strong-pass1!";
        byte[][] t = transkey(strong);
        assertEquals("CMP200", cmp.issueWithComplexity_T("1001", "AUTH-1001", t[0], t[1], IP, ca.port(), CA, 2048, context).get("CODE"));
        // The PWD_T form changes the password to the plain-text one given. Afterwards only that
        // password opens the key.
        assertEquals("CMP201", cmp.updateWithComplexityPWD_T(only().getDirPath(), t[0], t[1], "New-pass12!", IP, ca.port(), CA, 2048, context)
                .get("CODE"));
        assertTrue(KSCertificateManager.checkPwd(only(), "New-pass12!"));
        assertFalse(KSCertificateManager.checkPwd(only(), strong));
    }

    @Test
    public void updateRenewsUnderTheSamePassword() throws Exception {
        assertEquals("CMP200", issue("1001", "AUTH-1001", KSCmp.NEW).get("CODE"));
        KSCertificate old = only();

        // update renews under the same password: the DN is kept and the serial changes.
        Hashtable<String, Object> r = cmp.update(old.getDirPath(), new SecureData(PWD.getBytes()), IP, ca.port(), CA, 2048, context);
        assertEquals("CMP201", r.get("CODE"));
        KSCertificate renewed = only();
        assertEquals(old.getSubjectDn(), renewed.getSubjectDn());
        assertNotEquals(serial(old), serial(renewed));
        assertTrue(KSCertificateManager.checkPwd(renewed, PWD));

        // A wrong password gives -1001.
        assertEquals("-1001", cmp.update(renewed.getDirPath(), new SecureData("wrong".getBytes()), IP, ca.port(), CA, 2048, context).get("CODE"));
    }

    @Test
    public void revokeDeletesTheCertificateAndTheCaThenRefusesToRenewIt() throws Exception {
        assertEquals("CMP200", issue("1001", "AUTH-1001", KSCmp.NEW).get("CODE"));
        KSCertificate cert = only();
        byte[] der = cert.getCertByteArray(), key = cert.getKeyByteArray();

        // A wrong password is refused with -1001, and the next call can still revoke the same
        // certificate.
        assertEquals("-1001", cmp.revoke(cert, new SecureData("wrong".getBytes()), IP, ca.port(), CA).get("CODE"));
        // CMP202 removes the stored files, and the CA records the serial as revoked.
        assertEquals("CMP202", cmp.revoke(cert, new SecureData(PWD.getBytes()), IP, ca.port(), CA).get("CODE"));
        assertTrue(KSCertificateLoader.getUserCertificateList(context).isEmpty());
        assertTrue(ca.revoked().contains(new X509CertificateHolder(der).getSerialNumber()));

        // The revoked pair is stored again, to check how the library treats it from then on.
        assertTrue(KSCertificateManager.saveCertAndKey(der, key, context));
        // CrlServer serves the CA's revoked serials, and crlVerify reports FAIL_CRL_INVALID_CERT
        // for this certificate. try-with-resources closes the server afterwards.
        try (CrlServer crl = new CrlServer(ca.revoked())) {
            assertEquals(KSException.FAIL_CRL_INVALID_CERT, KSCertificateManager.crlVerify(only(), IP, crl.port()));
        }
        Hashtable<String, Object> r = cmp.update(only().getDirPath(), new SecureData(PWD.getBytes()), IP, ca.port(), CA, 2048, context);
        // The CA refuses renewal with -1112, and the stored certificate stays unchanged.
        assertEquals("-1112", r.get("CODE"));
        assertEquals("폐기된 인증서입니다.", r.get("MESSAGE"));
        assertArrayEquals(der, only().getCertByteArray());
    }

    /**
     * The byte[] password overload, rooted at the default storage root, with isNew set to NEW or
     * RECOVERY.
     */
    private Hashtable<String, Object> issue(String refNum, String authCode, int isNew) {
        return cmp.issue(KSCertificateLoader.getDefaultStorageRoot(context), refNum, authCode, PWD.getBytes(), IP, ca.port(), CA, 2048,
                isNew, context);
    }

    /**
     * Asserts that exactly one user certificate is stored and returns it; the tests call it after
     * each step that should leave one.
     */
    private KSCertificate only() throws Exception {
        Vector<KSCertificate> list = KSCertificateLoader.getUserCertificateList(context);
        assertEquals(1, list.size());
        return list.get(0);
    }

    private static BigInteger serial(KSCertificate cert) throws Exception {
        // Reads the serial straight from the DER through Bouncy Castle, independent of
        // KSCertificate.
        return new X509CertificateHolder(cert.getCertByteArray()).getSerialNumber();
    }

    /** What a secure keypad hands over for a password: {random, cipher}, read by KSUtil.getPasswdFromTranskeyEncData. */
    private static byte[][] transkey(String password) throws Exception {
        // Reaches the private static getSeedKeyForTransKey and transKeyIV by reflection. It
        // derives the SEED key from random and CBC-encrypts the padded password with the IV passed
        // through KSUtil.codec.
        byte[] random = TestPki.random20();
        Method seedKey = KSUtil.class.getDeclaredMethod("getSeedKeyForTransKey", byte[].class);
        Field iv = KSUtil.class.getDeclaredField("transKeyIV");
        seedKey.setAccessible(true);
        iv.setAccessible(true);
        // Arrays.copyOf pads with zero bytes up to 32, or cuts a longer password to 32. For
        // example, "Strong-pass1!" becomes its 13 bytes followed by 19 zeros.
        byte[] plain = Arrays.copyOf(password.getBytes(), 32);
        return new byte[][]{random,
                new KSSeed().CBCEncrypt(plain, KSUtil.codec((byte[]) iv.get(null)), (byte[]) seedKey.invoke(null, random))};
    }
}
