/*
 * Builds key files for a fresh TestPki user and checks that the native core and KSPkcs8Util read
 * them. The files include the user's own key file and a PBES2 file made here with the JDK and
 * BouncyCastle. The tests cover password checks and changes, identity checks against a stored
 * certificate, and the VID envelope built by KSSign.xwVid. Each test starts from a new PKI and
 * user, created in the @Before method after the core is loaded.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** Key-file functions that need the native core: PBES2/3DES key files, getPureKey, userVerify, the VID envelope. */
@RunWith(RobolectricTestRunner.class)
public class NativeKeyTest {
    private final byte[] pwd = TestPki.PASSWORD.getBytes();
    private final byte[] wrong = "wrong-pass1!".getBytes();
    private TestPki pki;
    private TestPki.User user;
    /**
     * PKCS#1 encoding of the user's private key, the form getPureKey is expected to return.
     */
    private byte[] pureKey;

    @Before
    public void loadCore() throws Exception {
        TestPki.loadCore();
        pki = new TestPki();
        user = pki.new User();
        pureKey = TestPki.pkcs1(user.keys.getPrivate());
    }

    @Test
    public void getPureKeyGivesThePkcs1Key() throws Exception {
        assertArrayEquals(pureKey, KSNative.getInstance().getPureKey(user.keyFile(), pwd));
        // A wrong password yields null rather than an exception.
        assertNull(KSNative.getInstance().getPureKey(user.keyFile(), wrong));
    }

    /** PBES2 with PBKDF2-HMAC-SHA1 and DES-EDE3-CBC, over the PrivateKeyInfo with the VID random. */
    @Test
    public void pbes2TripleDesKeyFileChecksChangesAndDecrypts() throws Exception {
        byte[] salt = TestPki.random20();
        // DES-EDE3-CBC takes an 8-byte IV, cut here from a 20-byte random.
        byte[] iv = Arrays.copyOf(TestPki.random20(), 8);
        // 2048 iterations and 192 bits give the 24-byte key that DESede needs. The same salt and
        // count go into PBKDF2Params so the reader can derive the key again.
        byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(TestPki.PASSWORD.toCharArray(), salt, 2048, 192)).getEncoded();
        Cipher tdes = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        tdes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"), new IvParameterSpec(iv));
        AlgorithmIdentifier pbes2 = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, new PBES2Parameters(
                new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2, new PBKDF2Params(salt, 2048)),
                new EncryptionScheme(PKCSObjectIdentifiers.des_EDE3_CBC, new DEROctetString(iv))));
        // The encrypted payload is the PrivateKeyInfo that KSPrivateKeyInfo builds from the PKCS#1
        // key and the user's VID random, which is why getRandom can recover that random.
        byte[] p8 = new EncryptedPrivateKeyInfo(pbes2,
                tdes.doFinal(new KSPrivateKeyInfo().EncodePrivateKeyInfo(pureKey, user.random))).getEncoded();

        KSPkcs8Util util = new KSPkcs8Util();
        assertTrue(util.checkBytePwd(p8, pwd));
        assertFalse(util.checkBytePwd(p8, wrong));
        // getRandom takes the password as a String, while the other calls take bytes.
        assertArrayEquals(user.random, util.getRandom(p8, TestPki.PASSWORD));
        assertArrayEquals(pureKey, KSNative.getInstance().getPureKey(p8, pwd));
        // The re-encrypted file is read by a new KSPkcs8Util under the new password, so the change
        // holds without any state kept in util.
        byte[] changed = util.changedPwdPrivateKey(p8, pwd, "new-pass1!".getBytes());
        assertArrayEquals(pureKey, new KSPkcs8Util().getDecryptedPrivateKey(changed, "new-pass1!".getBytes()));
    }

    @Test
    public void userVerifyOnSha256Certificate() throws Exception {
        KSCertificate cert = user.saved(RuntimeEnvironment.getApplication());
        // With the right password, a matching IDN gives 0 and another IDN gives -3002. A wrong
        // password gives -1001 even with the matching IDN.
        assertEquals(0, KSCertificateManager.userVerify(cert, TestPki.IDN.getBytes(), pwd));
        assertEquals(-3002, KSCertificateManager.userVerify(cert, "8001011234568".getBytes(), pwd));
        assertEquals(-1001, KSCertificateManager.userVerify(cert, TestPki.IDN.getBytes(), wrong));
    }

    @Test
    public void vidEnvelopeOpensWithTheServerKeyToTheIdnAndRandom() throws Exception {
        KSCertificate cert = user.saved(RuntimeEnvironment.getApplication());
        // Inside the envelope, the sequence holds the IDN as a PrintableString, then the VID
        // random as a BIT STRING.
        ASN1Sequence content = open(KSSign.xwVid(cert, pwd, TestPki.IDN.getBytes(), pki.caCert));
        assertEquals(TestPki.IDN, DERPrintableString.getInstance(content.getObjectAt(0)).getString());
        assertArrayEquals(user.random, DERBitString.getInstance(content.getObjectAt(1)).getOctets());

        // A null IDN still produces the envelope, with an empty string in the first slot.
        content = open(KSSign.xwVid(cert, pwd, null, pki.caCert));
        assertEquals("", DERPrintableString.getInstance(content.getObjectAt(0)).getString());
        assertArrayEquals(user.random, DERBitString.getInstance(content.getObjectAt(1)).getOctets());

        // With a wrong password, xwVid throws while reading the random rather than returning null.
        assertEquals(KSException.KS_FAIL_TO_GET_VIDRANDOM,
                assertThrows(KSException.class, () -> KSSign.xwVid(cert, wrong, null, pki.caCert)).errorCode);
    }

    /** RSA-encrypted SEED key (as long as the server key), then SEED-CBC with a zero IV. */
    private ASN1Sequence open(byte[] envelope) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pki.caKeys.getPrivate());
        // The first 256 bytes are taken as one RSA block, so this split holds only while the CA
        // modulus is 256 bytes long. The rest is SEED-CBC cipher text of the DER sequence.
        byte[] seedKey = rsa.doFinal(envelope, 0, 256);
        return ASN1Sequence.getInstance(TestPki.cbc(new SEEDEngine(), false, seedKey, new byte[16], Arrays.copyOfRange(envelope, 256, envelope.length)));
    }
}
