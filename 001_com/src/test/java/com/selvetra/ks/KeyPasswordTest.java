/*
 * Exercises password handling on a saved test user's certificate and key: checking, changing,
 * reading the VID random and verifying an identity number. Each is tried in the path, String,
 * byte[], SecureData and keypad (_T) forms, where a keypad form takes the random r and
 * TestPki.transkey(r, password). KSPkcs8Util is tested against key files built here with
 * BouncyCastle for each encryption scheme it reads. The last tests check the password rule codes
 * of KSUtil.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.dalronia.securedata.SecureData;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.ARIAEngine;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KeyPasswordTest {
    /**
     * N is the iteration count that the key-file builders use and also write into their
     * parameters.
     */
    private static final String P = TestPki.PASSWORD, WRONG = "wrong-pw1!";
    private static final byte[] PWD = P.getBytes();
    private static final int N = 1000;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A random that is fresh for each test instance. Each keypad blob is made with it and passed
     * along with it.
     */
    private final byte[] r = TestPki.random20();

    /**
     * Saves the user's certificate and key, then takes the first listed certificate as the one
     * just saved.
     */
    private KSCertificate saved(TestPki.User u) throws Exception {
        assertTrue(KSCertificateManager.saveCertAndKey(u.cert(), u.keyFile(), context));
        return KSCertificateLoader.getUserCertificateList(context).get(0);
    }

    private byte[] keypad(String password) throws Exception {
        return TestPki.transkey(r, password);
    }

    /** Only the right password checks, in the path, String, byte[], ProtectedData and keypad forms. */
    @Test
    public void checksPassword() throws Exception {
        KSCertificate c = saved(new TestPki().new User());
        assertTrue(KSCertificateManager.checkPwd(c.getDirPath(), P));
        assertTrue(KSCertificateManager.checkPwd(c, P));
        assertTrue(KSCertificateManager.checkBytePwd(c, PWD));
        assertTrue(KSCertificateManager.checkPwd(c, new SecureData(PWD)));
        assertTrue(KSCertificateManager.checkPwd_T(c, r, keypad(P)));
        assertTrue(KSCertificateManager.checkBytePwd_T(c, r, keypad(P)));
        assertFalse(KSCertificateManager.checkPwd(c.getDirPath(), WRONG));
        assertFalse(KSCertificateManager.checkPwd(c, WRONG));
        assertFalse(KSCertificateManager.checkPwd(c, new SecureData(WRONG.getBytes())));
        assertFalse(KSCertificateManager.checkPwd_T(c, r, keypad(WRONG)));
        // A 5-byte array is no valid keypad blob, so the check is false.
        assertFalse(KSCertificateManager.checkPwd_T(c, r, new byte[5]));
        assertFalse(KSCertificateManager.checkPwd(c, new SecureData()));
    }

    /** Each form re-encrypts the key under the new password, keeping its random; the complexity form checks the rules. */
    @Test
    public void changesPassword() throws Exception {
        TestPki.User u = new TestPki().new User();
        KSCertificate c = saved(u);
        // Each change uses the previous new password as the old one, so a step succeeds only if
        // the one before it really changed the password.
        String[] p = {P, "second-2@", "third-3#", "fourth-4$", "fifth-5%", "sixth-6^", "seventh-7&", "eighth-8*"};
        assertEquals(0, KSCertificateManager.changePwd(c.getDirPath(), p[0], p[1]));
        assertEquals(0, KSCertificateManager.changePwd(c, p[1], p[2]));
        assertEquals(0, KSCertificateManager.changePwd(c, p[2].getBytes(), p[3].getBytes()));
        assertEquals(0, KSCertificateManager.changeBytePwd(c, p[3].getBytes(), p[4].getBytes()));
        assertEquals(0, KSCertificateManager.changePwd(c, new SecureData(p[4].getBytes()), new SecureData(p[5].getBytes())));
        assertEquals(0, KSCertificateManager.changePwd_T(c, r, keypad(p[5]), r, keypad(p[6])));
        assertEquals(0, KSCertificateManager.changeBytePwd_T(c, r, keypad(p[6]), r, keypad(p[7])));
        // After the changes the original password fails with -1001.
        assertEquals(-1001, KSCertificateManager.changePwd(c, p[0], p[1]));
        // An unreadable keypad blob gives -3501.
        assertEquals(-3501, KSCertificateManager.changePwd_T(c, r, new byte[5], r, keypad(p[1])));
        assertTrue(KSCertificateManager.checkPwd(c, p[7]));
        // The VID random in the key survives every re-encryption.
        assertArrayEquals(u.random, KSCertificateManager.getRandom(c, p[7]));

        // An 8-character password fails the length rule (-1501), and one with no special character
        // fails with -1504.
        assertEquals(-1501, KSCertificateManager.changeBytePwdWithComplexity_T(c, r, keypad(p[7]), r, keypad("short-1!")));
        assertEquals(-1504, KSCertificateManager.changeBytePwdWithComplexity_T(c, r, keypad(p[7]), r, keypad("nospecial12")));
        // A valid new password is still refused with -1001 when the old one is wrong.
        assertEquals(-1001, KSCertificateManager.changeBytePwdWithComplexity_T(c, r, keypad(WRONG), r, keypad("Valid-pass9")));
        assertEquals(-3501, KSCertificateManager.changeBytePwdWithComplexity_T(c, r, keypad(p[7]), r, new byte[5]));
        assertEquals(0, KSCertificateManager.changeBytePwdWithComplexity_T(c, r, keypad(p[7]), r, keypad("Valid-pass9")));
        assertTrue(KSCertificateManager.checkPwd(c, "Valid-pass9"));
    }

    /** On a stored certificate: the VID random in every form; null for a wrong password. */
    @Test
    public void readsVidRandomOfStoredKey() throws Exception {
        TestPki.User u = new TestPki().new User();
        KSCertificate c = saved(u);
        assertArrayEquals(u.random, KSCertificateManager.getRandom(c.getDirPath(), P));
        assertArrayEquals(u.random, KSCertificateManager.getRandom(c, P));
        assertArrayEquals(u.random, KSCertificateManager.getRandom(c, PWD));
        assertArrayEquals(u.random, KSCertificateManager.getRandom(c, new SecureData(PWD)));
        assertArrayEquals(u.random, KSCertificateManager.getRandom_T(c, r, keypad(P)));
        assertNull(KSCertificateManager.getRandom(c, WRONG));
        assertNull(KSCertificateManager.getRandom_T(c, r, new byte[5]));
    }

    private static DERSequence seq(ASN1Encodable... e) {
        return new DERSequence(e);
    }

    /**
     * Builds SEQUENCE { SEQUENCE { OID, params }, OCTET STRING }, the PKCS#8
     * EncryptedPrivateKeyInfo layout, from a DER-encoded OID.
     */
    private static byte[] keyFile(byte[] oid, ASN1Encodable params, byte[] encrypted) throws Exception {
        return seq(seq(ASN1ObjectIdentifier.getInstance(oid), params), new DEROctetString(encrypted)).getEncoded();
    }

    /** PBES1 as KSPkcs5 has it: key = SHA-1 iterated over password and salt; SEED's IV fixed, ARIA's from the hash. */
    private static byte[] pbes1(byte[] oid, BlockCipher engine, byte[] info, byte[] salt) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(PWD);
        byte[] h = sha1.digest(salt);
        for (int i = 1; i < N; i++)
            h = sha1.digest(h);
        // The IV is chosen by reference equality, so callers must pass the KSOid array itself. For
        // ARIA, the IV is the first 16 bytes of SHA-1 over the last 4 bytes of the 20-byte hash h.
        byte[] iv = oid == KSOid.pbeWithSHA1AndSEED ? "0123456789012345".getBytes()
                : Arrays.copyOf(sha1.digest(Arrays.copyOfRange(h, 16, 20)), 16);
        return keyFile(oid, seq(new DEROctetString(salt), new ASN1Integer(N)),
                TestPki.cbc(engine, true, Arrays.copyOf(h, 16), iv, info));
    }

    /**
     * Encrypts with SEED under a key and IV made by BouncyCastle's PKCS#12 KDF with SHA-1. Both
     * are 128 bits, and the password goes in as PKCS#12 password bytes.
     */
    private static byte[] p12(byte[] info, byte[] salt) throws Exception {
        PKCS12ParametersGenerator g = new PKCS12ParametersGenerator(new SHA1Digest());
        g.init(PBEParametersGenerator.PKCS12PasswordToBytes(P.toCharArray()), salt, N);
        ParametersWithIV kiv = (ParametersWithIV) g.generateDerivedParameters(128, 128);
        return keyFile(KSOid.p12kdfWithSHA1AndSEED, seq(new DEROctetString(salt), new ASN1Integer(N)),
                TestPki.cbc(new SEEDEngine(), true, ((KeyParameter) kiv.getParameters()).getKey(), kiv.getIV(), info));
    }

    /**
     * Uses PBKDF2 with HMAC-SHA1 for a 16-byte key and a random 16-byte IV. The PBKDF2 parameters
     * hold the salt, N and key length 16. The scheme OID is paired with the IV as an OCTET STRING.
     */
    private static byte[] pbes2(byte[] scheme, BlockCipher engine, byte[] info, byte[] salt) throws Exception {
        PKCS5S2ParametersGenerator g = new PKCS5S2ParametersGenerator(new SHA1Digest());
        g.init(PWD, salt, N);
        byte[] iv = Arrays.copyOf(TestPki.random20(), 16);
        ASN1Encodable kdf = seq(ASN1ObjectIdentifier.getInstance(KSOid.idPBKDF2),
                seq(new DEROctetString(salt), new ASN1Integer(N), new ASN1Integer(16)));
        return keyFile(KSOid.idPBES2, seq(kdf, seq(ASN1ObjectIdentifier.getInstance(scheme), new DEROctetString(iv))),
                TestPki.cbc(engine, true, ((KeyParameter) g.generateDerivedParameters(128)).getKey(), iv, info));
    }

    /** Every key-file scheme KSPkcs8 reads, but PBES2 with 3DES, gives back the key and its VID random. */
    @Test
    public void decryptsEveryKeyFileScheme() throws Exception {
        byte[] pkcs1 = TestPki.pkcs1(TestPki.userKeys().getPrivate()), random = TestPki.random20();
        // The plaintext of every file is the same PrivateKeyInfo, holding the PKCS#1 key and the
        // random.
        byte[] info = new KSPrivateKeyInfo().EncodePrivateKeyInfo(pkcs1, random);
        byte[] salt = Arrays.copyOf(TestPki.random20(), 8);
        // The first file comes from the library itself; the rest are built by the helpers above.
        byte[][] files = {
                new KSPkcs8().EncryptedPrivateKeyInfo(pkcs1, PWD, random),
                pbes1(KSOid.pbeWithSHA1AndSEED, new SEEDEngine(), info, salt),
                pbes1(KSOid.pbes1WithSHA1AndARIA, new ARIAEngine(), info, salt),
                p12(info, salt),
                pbes2(KSOid.pbeWithSHA1AndSEED, new SEEDEngine(), info, salt),
                pbes2(KSOid.pbeWithSHA1AndSEED1, new SEEDEngine(), info, salt),
                pbes2(KSOid.pbeWithSHA1AndARIA, new ARIAEngine(), info, salt)};
        String path = context.getApplicationInfo().dataDir + "/key.der";
        for (byte[] file : files) {
            assertArrayEquals(pkcs1, new KSPkcs8Util().getDecryptedPrivateKey(file, PWD));
            Files.write(Paths.get(path), file);
            // getRandom reads the file from a path, so each file is also written to disk.
            assertArrayEquals(random, new KSPkcs8Util().getRandom(path, PWD));
            assertNull(new KSPkcs8Util().getRandom(path, WRONG.getBytes()));
            try {
                // Decryption with a wrong password throws KSException with -1001, while getRandom
                // only returns null.
                new KSPkcs8Util().getDecryptedPrivateKey(file, WRONG.getBytes());
                fail();
            } catch (KSException e) {
                assertEquals(-1001, e.errorCode);
            }
            // a new password re-encrypts any scheme as SEED1 (id 15)
            byte[] changed = new KSPkcs8Util().changedPwdPrivateKey(file, PWD, WRONG.getBytes());
            KSPkcs8Util util = new KSPkcs8Util();
            assertArrayEquals(pkcs1, util.getDecryptedPrivateKey(changed, WRONG.getBytes()));
            assertArrayEquals(random, util.getPrivateKeyInfo().getRandom());
            // Algorithm id 15 is the SEED1 scheme the changed key is re-encrypted with.
            assertEquals(15, util.getAlgorithmId());
        }
    }

    /** User verify against a sha1RSA certificate's VID: 0 for the right identity number, -3002 for another. */
    @Test
    public void verifiesIdentityNumber() throws Exception {
        TestPki pki = new TestPki();
        TestPki.User u = pki.new User();
        // A SHA1withRSA certificate is used for the success cases.
        u.sigAlg = "SHA1withRSA";
        KSCertificate c = saved(u);
        String idn = TestPki.IDN;
        byte[] id = idn.getBytes();
        assertEquals(0, KSCertificateManager.userVerify(c.getDirPath(), idn, P));
        assertEquals(0, KSCertificateManager.userVerify(c, idn, P));
        assertEquals(0, KSCertificateManager.userVerify(c, id, PWD));
        assertEquals(0, KSCertificateManager.userByteVerify(c, id, PWD));
        assertEquals(0, KSCertificateManager.userVerify(c, id, new SecureData(PWD)));
        assertEquals(0, KSCertificateManager.userVerify_T(c, id, r, keypad(P)));
        assertEquals(0, KSCertificateManager.userByteVerify_T(c, id, r, keypad(P)));
        // Another identity number gives -3002, a wrong password -1001, a bad keypad blob -3501,
        // and a directory that does not exist -3003.
        assertEquals(-3002, KSCertificateManager.userVerify(c, "8001011234568", P));
        assertEquals(-1001, KSCertificateManager.userVerify(c, idn, WRONG));
        assertEquals(-3501, KSCertificateManager.userVerify_T(c, id, r, new byte[5]));
        assertEquals(-3003, KSCertificateManager.userVerify(c.getDirPath() + "-none", idn, P));

        // An MD5withRSA certificate is saved under its own root and read with the Gpki list.
        // Verification on it gives -1102.
        TestPki.User md5 = pki.new User();
        md5.sigAlg = "MD5withRSA";
        String root = context.getApplicationInfo().dataDir + "/md5";
        assertTrue(KSCertificateManager.saveCertAndKey(root, md5.cert(), md5.keyFile(), context));
        KSCertificate m = KSCertificateLoader.getUserCertificateListWithGpki(root, context).get(0);
        assertEquals(-1102, KSCertificateManager.userVerify(m, idn, P));
    }

    /**
     * Fails with the password as its message when no exception comes. Otherwise it checks the
     * error code, again naming the password.
     */
    private static void assertRule(int code, String password, boolean ex) {
        try {
            if (ex)
                KSUtil.isValidPasswordEx(password.getBytes());
            else
                KSUtil.isValidPassword(password.getBytes());
            fail(password);
        } catch (KSException e) {
            assertEquals(password, code, e.errorCode);
        }
    }

    /** Each password rule gives its own code. */
    @Test
    public void passwordRules() throws Exception {
        // Nine characters are too short, and the ten at the success check below pass. Then a '|'
        // character, no letter, no digit and no special character each give their own code.
        assertRule(-1501, "a1!b2@c3#", false);
        assertRule(-1505, "abcdefgh1!|", false);
        assertRule(-1502, "1357924680!", false);
        assertRule(-1503, "abcdefghij!", false);
        assertRule(-1504, "abcdefghi1", false);
        assertTrue(KSUtil.isValidPassword("a1!b2@c3#d".getBytes()));
        // The extended check keeps the length rule and adds its own: a letter four times in a row,
        // a repeated pattern and a rising or falling digit run.
        assertRule(-1501, "a1!b2@c3#", true);
        assertRule(-1506, "q7!aaaam2z", true);
        assertRule(-1507, "k9!xyxyxq2", true);
        assertRule(-1508, "k9!xq7xq7z", true);
        assertRule(-1509, "a1!x4567zq", true);
        assertRule(-1509, "a1!x7654zq", true);
        assertTrue(KSUtil.isValidPasswordEx("Kq8!mZ3@pw".getBytes()));
        // isStrongPassword takes SecureData and throws the same code as the extended check for the
        // same password.
        assertTrue(KSUtil.isStrongPassword(new SecureData("Kq8!mZ3@pw".getBytes())));
        try {
            KSUtil.isStrongPassword(new SecureData("q7!aaaam2z".getBytes()));
            fail();
        } catch (KSException e) {
            assertEquals(-1506, e.errorCode);
        }
    }
}
