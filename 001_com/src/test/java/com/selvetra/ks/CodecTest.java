/*
 * Checks the library's encoding and crypto helpers against independent references: PEM and hex
 * conversion, messages that follow the language setting, SEED-CBC, PKCS#5 key derivation and
 * encryption, YYMMDD day counts, DER INTEGER encoding and RSA PKCS#1 v1.5 decryption. Each test
 * builds its inputs from TestPki, either random bytes or the test user's certificate and keys. It
 * then compares the library's output with the JDK or BouncyCastle, or checks that an operation
 * undoes itself. The language test changes a process-wide setting and sets it back to Korean in a
 * finally block, whatever its assertions do.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.crypto.engines.ARIAEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {

    /** A certificate as PEM: 64-column Base64 between the armour lines, read back by KSPem and the JDK. */
    @Test
    public void convertsCertificatesToAndFromPem() throws Exception {
        // The DER bytes of the test user's certificate are the fixed point that every conversion
        // below must return to.
        byte[] der = new TestPki().new User().cert();
        String pem = new KSX509Util(der).getPEMCert();
        // The PEM text is split on CRLF. Its first and last lines must be the armour lines. The
        // first Base64 line must be a full 64 columns, which is 48 DER bytes, and any certificate
        // is longer than that.
        String[] lines = pem.split("\r\n");
        assertEquals("-----BEGIN CERTIFICATE-----", lines[0]);
        assertEquals("-----END CERTIFICATE-----", lines[lines.length - 1]);
        assertEquals(64, lines[1].length());
        assertArrayEquals(der, KSPem.decode(pem));
        // The JDK's CertificateFactory parses the PEM text on its own, so the armour and Base64
        // are checked by a second reader and not only by KSPem.
        assertArrayEquals(der, CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes())).getEncoded());

        // The DER is written under the Robolectric app's data directory so that encodePemFile has
        // a real file to read. It must give exactly the string getPEMCert made.
        String file = RuntimeEnvironment.getApplication().getApplicationInfo().dataDir + "/cert.der";
        Files.write(Paths.get(file), der);
        assertEquals(pem, KSPem.encodePemFile(file, "CERTIFICATE"));
        String out = file + ".out";
        // decodePemFile writes the decoded DER to the given path. The second call proves an
        // existing file is replaced: if it appended, the file read back would be twice as long as
        // der.
        KSPem.decodePemFile(out, pem);
        KSPem.decodePemFile(out, pem); // over the file the first call wrote
        assertArrayEquals(der, KSUtil.readFile(out));
        // A null input must raise KSException rather than return null or an empty array.
        try {
            KSPem.decode(null);
            fail();
        } catch (KSException expected) {
        }
    }

    /** Hex in both cases, with and without spaces (none at a 16-byte boundary), and back. */
    @Test
    public void convertsHex() {
        // These bytes cover a leading zero nibble (0x0a) and a negative byte (0xff is -1). A
        // sign-extended value would print as "ffffffff" instead of "ff".
        byte[] b = {0x0a, (byte) 0xff, 0x10};
        assertEquals("0aff10", KSHex.encodeLower(b));
        assertEquals("0AFF10", KSHex.encodeUpper(b));
        assertEquals("0a ff 10", KSHex.encodeLowerSpace(b));
        assertEquals("0A FF 10", KSHex.encodeUpperSpace(b));
        // Seventeen zero bytes must be joined by single spaces only, with no extra break after the
        // sixteenth byte. Sixteen bytes must end without a trailing space.
        assertEquals(String.join(" ", Collections.nCopies(17, "00")), KSHex.encodeLowerSpace(new byte[17]));
        assertEquals(String.join(" ", Collections.nCopies(16, "00")), KSHex.encodeLowerSpace(new byte[16]));
        assertArrayEquals(b, KSHex.decode("0aFF10"));
        assertArrayEquals(b, KSHex.decode("0AfF10".getBytes()));
        // An odd-length string such as "abc" decodes to null, not an exception.
        assertNull(KSHex.decode("abc"));
    }

    /** Messages follow the language set: policy labels, dates, ICRP codes and exception messages. */
    @Test
    public void messagesFollowTheLanguage() throws Exception {
        // Only the policy is read from this certificate, so its path can point nowhere.
        KSCertificate c = new KSCertificate(new TestPki().new User().cert(), "/nowhere");
        try {
            KSUtil.setLanguage(KSUtil.TYPE_LANGUAGE_US);
            assertEquals("General Purpose (Personal)", c.getPolicy());
            // English exception messages end with the error code in square brackets.
            assertEquals("Invalid password[-1001]", new KSException(-1001).getMessage());
            // The arguments are year, month, day, hour, minute and second. English puts the day
            // first, then the month name and the year.
            assertEquals("03 Jul, 2024 09:05:00", KSUtil.getTranslator().TranslateDate(2024, 7, 3, 9, 5, 0));
            assertEquals("CertPlusKey is null.", KSUtil.getTranslator().TranslateICRPErrorMessage("NL100"));
            // An ICRP code with no text comes back as a fixed prefix followed by the code itself.
            assertEquals("Unknown Error : XX1", KSUtil.getTranslator().TranslateICRPErrorMessage("XX1"));
            assertEquals("No Policy", KSUtil.getTranslator().TranslatePolicy(null));

            KSUtil.setLanguage(KSUtil.TYPE_LANGUAGE_KR);
            assertEquals("범용개인", c.getPolicy());
            assertEquals("비밀번호가 다릅니다.[-1001]", new KSException(-1001).getMessage());
            // With a code and a text, the translated message for the code wins and the given text
            // is not shown.
            assertEquals("비밀번호가 다릅니다.[-1001]", new KSException(-1001, "not shown").getMessage());
            assertEquals("같은 글자가 4번 이상 반복되었습니다.[-1506]", new KSException(-1506).getMessage());
            assertEquals("2024년 07월 03일 09시 05분 00초", KSUtil.getTranslator().TranslateDate(2024, 7, 3, 9, 5, 0));
            assertEquals("CertPlusKey가 없습니다.", KSTranslator.KOREAN.TranslateICRPErrorMessage("NL100"));
            assertEquals("같은 글자가 4번 이상 반복되었습니다.", KSTranslator.KOREAN.TranslateKSExceptionErrorMessage(-1506));
            // The English table has no text for -1506, so it falls back to a fixed string.
            assertEquals("Undefined error code", KSTranslator.ENGLISH.TranslateKSExceptionErrorMessage(-1506));
            // A text-only exception keeps its text as given, with no bracketed code.
            assertEquals("as given", new KSException("as given").getMessage());
        } finally {
            KSUtil.setLanguage(KSUtil.TYPE_LANGUAGE_KR);
        }
    }

    /** The SEED-CBC helpers match BouncyCastle's SEED (PKCS#7 padding) and undo themselves. */
    @Test
    public void encryptsWithSeed() throws Exception {
        // Random 20-byte values cut to 16 bytes give a 128-bit SEED key and IV.
        byte[] key = Arrays.copyOf(TestPki.random20(), 16), iv = Arrays.copyOf(TestPki.random20(), 16);
        // Nineteen bytes need 13 bytes of padding to reach 32. Sixteen bytes are exactly one
        // block.
        byte[] plain = Arrays.copyOf(TestPki.random20(), 19), blocks = Arrays.copyOf(TestPki.random20(), 16);
        byte[] enc = KSUtil.encryptSeed(plain, iv, key);
        assertArrayEquals(TestPki.cbc(new SEEDEngine(), true, key, iv, plain), enc);
        assertArrayEquals(plain, KSUtil.decryptSeed(enc, iv, key));
        byte[] raw = KSUtil.encryptSeedNoPadding(blocks, iv, key);
        // With padding, a 16-byte input gets a whole extra pad block. Because CBC's first block
        // does not depend on later ones, its first 16 bytes equal the unpadded output.
        assertArrayEquals(Arrays.copyOf(KSUtil.encryptSeed(blocks, iv, key), 16), raw);
        assertArrayEquals(blocks, KSUtil.decryptSeedNoPadding(raw, iv, key));
        // The no-padding encryptor refuses 19 bytes, which is not a multiple of 16, by returning
        // null.
        assertNull(KSUtil.encryptSeedNoPadding(plain, iv, key));
        byte[] badPad = new byte[32];
        // The last plaintext byte 0x20 claims 32 bytes of padding, more than a 16-byte block can
        // hold, so padded decryption must reject it with null.
        badPad[31] = 0x20;
        assertNull(KSUtil.decryptSeed(KSUtil.encryptSeedNoPadding(badPad, iv, key), iv, key));
    }

    /** PBKDF1 and PBKDF2 match SHA-1 iteration and the JDK; PBES1 and PBES2 undo themselves, PBES2 as BouncyCastle's SEED. */
    @Test
    public void derivesKeysAndEncryptsWithPasswords() throws Exception {
        byte[] pwd = "pass-word1".getBytes(), salt = Arrays.copyOf(TestPki.random20(), 8);
        // The JDK's PBKDF2 with HMAC-SHA1 gives the 40-byte (320-bit) reference.
        byte[] pbkdf2 = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec("pass-word1".toCharArray(), salt, 1000, 40 * 8)).getEncoded();
        assertArrayEquals(pbkdf2, new KSPkcs5().PBKDF2(pwd, salt, 1000, 40));
        // PBKDF1 by hand: SHA-1 over password then salt, then 999 more hashes of the previous
        // digest, for 1000 in all.
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(pwd);
        byte[] h = sha1.digest(salt);
        for (int i = 1; i < 1000; i++)
            h = sha1.digest(h);
        assertArrayEquals(Arrays.copyOf(h, 16), new KSPkcs5().PBKDF1(pwd, salt, 1000, 16));
        try {
            // Asking for 21 bytes fails, because PBKDF1 can give at most SHA-1's 20 bytes.
            new KSPkcs5().PBKDF1(pwd, salt, 1000, 21);
            fail();
        } catch (KSException expected) {
        }

        byte[] msg = TestPki.pkcs1(TestPki.userKeys().getPrivate()); // PBES decryption wants a DER SEQUENCE
        byte[] c1 = new KSPkcs5().Pbes1Encrypt(msg, pwd, salt, 1000);
        assertArrayEquals(msg, new KSPkcs5().Pbes1Decrypt(c1, pwd, salt, 1000));
        // A wrong password makes decryption return null, not throw.
        assertNull(new KSPkcs5().Pbes1Decrypt(c1, "pass-word2".getBytes(), salt, 1000));
        byte[] iv = Arrays.copyOf(TestPki.random20(), 16);
        // PBES2 takes its IV from the constructor. Its SEED key is the first 16 bytes of PBKDF2,
        // which equal a 16-byte PBKDF2 output, because PBKDF2 computes each output block on its
        // own.
        byte[] c2 = new KSPkcs5(iv).Pbes2Encrypt(msg, pwd, salt, 1000);
        assertArrayEquals(TestPki.cbc(new SEEDEngine(), true, Arrays.copyOf(pbkdf2, 16), iv, msg), c2);
        assertArrayEquals(msg, new KSPkcs5(iv).Pbes2Decrypt(c2, pwd, salt, 1000));

        KSPkcs5 aria = new KSPkcs5();
        // setAlgorithmId switches the cipher. For PBES1 with ARIA only the round trip is checked.
        aria.setAlgorithmId(KSPkcs5.PKCS5OID_PBEWithSHA1AndARIA);
        assertArrayEquals(msg, aria.Pbes1Decrypt(aria.Pbes1Encrypt(msg, pwd, salt, 1000), pwd, salt, 1000));
        aria = new KSPkcs5(iv);
        aria.setAlgorithmId(KSPkcs5.PKCS5OID_PBEWithSHA1AndARIA);
        assertArrayEquals(TestPki.cbc(new ARIAEngine(), true, Arrays.copyOf(pbkdf2, 16), iv, msg), aria.Pbes2Encrypt(msg, pwd, salt, 1000));
        // 3DES has 8-byte blocks, so the IV is cut to 8 bytes and the key is the first 24 bytes of
        // PBKDF2.
        byte[] iv8 = Arrays.copyOf(iv, 8);
        KSPkcs5 tdes = new KSPkcs5(iv8);
        tdes.setAlgorithmId(KSPkcs5.PKCS5OID_PBEWithSHA1AndTDES);
        assertArrayEquals(TestPki.cbc(new DESedeEngine(), true, Arrays.copyOf(pbkdf2, 24), iv8, msg), tdes.Pbes2Encrypt(msg, pwd, salt, 1000));
    }

    /** Days between YYMMDD dates, leap days of earlier years counted in January and February too. */
    @Test
    public void countsDaysBetweenDates() {
        // 31 December of year 00 to 1 January of year 01 is one day across the year boundary.
        assertEquals(1, KSUtil.diffTime("001231".getBytes(), "010101".getBytes()));
        // 1 February of year 04 to the same day of year 05 spans 29 February of year 04, so it is
        // 366 days.
        assertEquals(366, KSUtil.diffTime("040201".getBytes(), "050201".getBytes()));
    }

    /** DER INTEGERs as BouncyCastle writes them: a positive value with its top bit set keeps a leading zero. */
    @Test
    public void encodesDerIntegers() throws Exception {
        // The values cover zero, the one-byte limit 0x7f, and 0x80 and 200, which need a leading
        // zero (0x80 encodes as 02 02 00 80). They also cover two-byte 1024, 0x8000 (three bytes
        // with a leading zero) and 0x1234.
        for (int v : new int[]{0, 1, 0x7f, 0x80, 200, 1024, 0x8000, 0x1234})
            assertArrayEquals(new ASN1Integer(v).getEncoded(), KSDer.INTEGER(v));
    }

    /** PKCS#1 v1.5 messages of every short length, encrypted by the JDK, decrypt to themselves. */
    @Test
    public void decryptsRsaPkcs1V15Messages() throws Exception {
        // The library's private key is parsed from the PKCS#1 DER of the same key pair whose
        // public half the JDK encrypts with.
        KSPkcs1PrivateKey priv = new KSPkcs1PrivateKey(TestPki.pkcs1(TestPki.userKeys().getPrivate()));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, TestPki.userKeys().getPublic());
        for (int len = 0; len <= 3; len++) {
            // Lengths 0 to 3 give "", "a", "ab" and "abc". The empty message makes the random
            // padding run up to the very last byte before the separator.
            byte[] m = Arrays.copyOf("abc".getBytes(), len);
            assertArrayEquals(m, new KSPkcs1().RsaesPkcs1V15Decrypt(priv, rsa.doFinal(m)));
        }
    }
}
