/*
 * Builds certificates with known fields and checks the values that KSCertificate, KSX509Util and
 * KSKoscom read from them. The expected values come from the platform X.509 parser and from Bouncy
 * Castle. Two tests change a few fields at a time: a serial that fits an int, SHA-1 signing, an
 * expiry that is near or past, no identity number, and a sparse or long multi-byte subject. The
 * last test saves a signing pair and a KM pair through KSCertificateManager. It then reads every
 * file back three ways: by certificate, by folder and through KSCmp.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CertificateDetailsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The details an app shows, read from a certificate made with known fields. */
    @Test
    public void readsCertificateDetails() throws Exception {
        TestPki.User u = new TestPki().new User();
        // Ten bytes is too wide for an int, so the int form below is expected as "0", while the
        // hex form lists all ten bytes separated by spaces.
        u.serial = new BigInteger("0102030405060708090a", 16);
        byte[] der = u.cert();
        // The platform parser supplies the reference notAfter instant and public key that the
        // library's outputs are compared with.
        X509Certificate x = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        // No files exist under this folder, so isKeyFileExist is expected to be false.
        KSCertificate c = new KSCertificate(der, "/nowhere");

        // Attribute names come back in lower case, while the case of each value is kept.
        assertEquals("cn=Hong Gildong()0001,ou=personal,o=yessign,c=KR", c.getSubjectDn());
        assertEquals("cn=yessignCA Class 2,o=yessign,c=KR", c.getIssuerDn());
        assertEquals("Hong Gildong()0001", c.getSubjectName());
        assertEquals("yessign", c.getIssuerName());
        assertEquals("yessignCA Class 2", c.getIssuerCn());
        assertEquals("범용개인", c.getPolicy());
        assertEquals("1.2.410.200005.1.1.1", c.getPolicyNumString());
        assertEquals("1.2.410.200005.1.1.1", c.getOID());
        assertEquals("01 02 03 04 05 06 07 08 09 0a", c.getSerialNumberHex());
        assertEquals("0", c.getSerialNumberInt()); // longer than an int holds
        assertEquals("sha256RSA", c.getSignatureAlgorithm());
        assertEquals("V3", c.getVersion());

        // notAfter is expected in a Korean year/month/day/hour/minute/second pattern in the
        // default time zone. The text is therefore built from the same instant through Calendar
        // rather than written out; MONTH is zero-based, hence the +1.
        Calendar end = Calendar.getInstance();
        end.setTime(x.getNotAfter());
        assertEquals(String.format("%d년 %02d월 %02d일 %02d시 %02d분 %02d초", end.get(Calendar.YEAR),
                end.get(Calendar.MONTH) + 1, end.get(Calendar.DATE), end.get(Calendar.HOUR_OF_DAY),
                end.get(Calendar.MINUTE), end.get(Calendar.SECOND)), c.getNotAfter());
        // getExpiredTime is the date alone, in the form yyyy.MM.dd.
        assertEquals(String.format("%tY.%<tm.%<td", x.getNotAfter()), c.getExpiredTime());
        assertFalse(c.isExpired());
        // 1 while expiry is far off; the next test shows 0 within a day of it and -1 once it has
        // passed.
        assertEquals(1, c.isExpiredTime());

        // getPublicKey is the bit-string content of SubjectPublicKeyInfo, that is the encoded RSA
        // key itself, without the algorithm identifier around it.
        byte[] rsaKey = SubjectPublicKeyInfo.getInstance(x.getPublicKey().getEncoded()).getPublicKeyData().getBytes();
        assertArrayEquals(rsaKey, c.getPublicKey());
        assertEquals(KSHex.encodeUpper(rsaKey), c.getPublicKey_HexUpper());
        assertArrayEquals(rsaKey, KSKoscom.getPubKey(der));
        // A five-byte SEQUENCE holding one INTEGER is not a certificate, and getPubKey answers
        // null instead of throwing.
        assertNull(KSKoscom.getPubKey(new byte[]{0x30, 0x03, 0x02, 0x01, 0x01}));
        // The certificate hash is SHA-1 over the whole DER, in lower-case hex with a colon between
        // bytes.
        assertEquals(KSHex.encodeLowerSpace(MessageDigest.getInstance("SHA-1").digest(der)).replace(' ', ':'),
                c.getCertHashHex());
        // The expected VID is SHA-256 applied twice to SEQUENCE { PrintableString IDN, BIT STRING
        // random }, where random is the value the User put into the certificate.
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        byte[] vid = sha256.digest(sha256.digest(new DERSequence(new ASN1Encodable[]{
                new DERPrintableString(TestPki.IDN), new DERBitString(u.random)}).getEncoded()));
        assertArrayEquals(vid, c.getVidMsg());
        assertFalse(c.isGPKI());
        assertTrue(c.isValidFormat());
        assertFalse(c.isKeyFileExist());

        // getSubjectOu keeps the "ou=" attribute name, whereas getSubjectOrg returns the bare
        // value.
        KSX509Util util = new KSX509Util(der);
        assertEquals("yessign", util.getSubjectOrg());
        assertEquals("ou=personal", util.getSubjectOu());
        assertArrayEquals(x.getSubjectX500Principal().getEncoded(), util.getSubjectDer());
        assertArrayEquals(der, util.getCert());
    }

    /** A short serial as int, sha1RSA's 20-byte VID, none without subjectAltName, and the expiry states. */
    @Test
    public void readsShortFieldsAndExpiryStates() throws Exception {
        TestPki.User u = new TestPki().new User();
        // 0x12345678 is 305419896, which fits an int, so the int form now shows the number.
        u.serial = BigInteger.valueOf(0x12345678);
        u.sigAlg = "SHA1withRSA";
        // Expiry one day ahead makes isExpiredTime report 0.
        u.notAfter = System.currentTimeMillis() + TestPki.DAY;
        KSCertificate c = new KSCertificate(u.cert(), "/nowhere");
        assertEquals("305419896", c.getSerialNumberInt());
        assertEquals("sha1RSA", c.getSignatureAlgorithm());
        // With SHA-1 signing the VID is 20 bytes, the SHA-1 digest length.
        assertEquals(20, c.getVidMsg().length);
        assertEquals(0, c.isExpiredTime());

        // Without an IDN the VID comes back as an empty array rather than null.
        u.idn = null;
        // notBefore moves back three days, so that a notAfter one minute in the past still falls
        // after it.
        u.notBefore -= 3 * TestPki.DAY;
        u.notAfter = System.currentTimeMillis() - 60_000;
        c = new KSCertificate(u.cert(), "/nowhere");
        assertEquals(0, c.getVidMsg().length);
        assertTrue(c.isExpired());
        assertEquals(-1, c.isExpiredTime());
        // Bytes that do not parse as a certificate make the constructor throw KSException.
        try {
            new KSCertificate(new byte[]{0x30, 0x03, 0x02, 0x01, 0x01}, "/nowhere");
            fail();
        } catch (KSException expected) {
        }
    }

    /** A subject without O, C or OU, a certificate without policies, and a long multi-byte DN. */
    @Test
    public void readsSparseAndLongNames() throws Exception {
        TestPki.User u = new TestPki().new User();
        u.subject = "CN=Hong Gildong()0001";
        // With no policy, getOIDBytes returns null.
        u.policy = null;
        KSX509Util util = new KSX509Util(u.cert());
        assertEquals("Hong Gildong()0001", util.getSubjectNameOnly());
        // With no OU in the subject, the OU form is an empty string, not null.
        assertEquals("", util.getSubjectOu());
        assertNull(util.getOIDBytes());

        // Four OUs with long Hangul values. The UTF-8 DN bytes list the OUs in the reverse of the
        // order given here, with CN first and C last.
        u.subject = "CN=홍길동()001104420090813111000123,OU=서울특별시강남구테헤란로지점,OU=전자서명인증서비스센터,"
                + "OU=가상은행영업점고객지원팀,OU=개인고객,O=가상전자인증기관,C=KR";
        assertEquals("cn=홍길동()001104420090813111000123,ou=개인고객,ou=가상은행영업점고객지원팀,ou=전자서명인증서비스센터,"
                + "ou=서울특별시강남구테헤란로지점,o=가상전자인증기관,c=KR",
                new String(new KSX509Util(u.cert()).getSubjectDnByteArray(), StandardCharsets.UTF_8));
    }

    /** The raw certificate, key and KM files of a stored certificate, by folder and by certificate. */
    @Test
    public void readsRawCertificateKeyAndKmBytes() throws Exception {
        TestPki pki = new TestPki();
        // Two users from one CA: the second supplies the KM certificate and key that are stored
        // beside the signing pair.
        TestPki.User u = pki.new User(), km = pki.new User();
        byte[] cert = u.cert(), key = u.keyFile(), kmCert = km.cert(), kmKey = km.keyFile();
        assertTrue(KSCertificateManager.saveCertAndKey(cert, key, kmCert, kmKey, context));
        KSCertificate c = KSCertificateLoader.getUserCertificateList(context).get(0);
        // Every by-path read below is given this folder.
        String dir = c.getDirPath();
        KSCmp cmp = new KSCmp();

        assertArrayEquals(cert, KSCertificateManager.getCert(c));
        assertArrayEquals(cert, KSCertificateManager.getCert(dir));
        assertArrayEquals(cert, cmp.getCertFromLocal(dir));
        assertArrayEquals(key, KSCertificateManager.getPri(c));
        // This form of getPri takes the signCert.der path rather than the folder, and still finds
        // signPri.key beside it.
        assertArrayEquals(key, KSCertificateManager.getPri(dir + "/signCert.der"));
        assertArrayEquals(key, cmp.getKeyFromLocal(dir));
        assertArrayEquals(key, c.getKeyByteArray());
        assertArrayEquals(kmCert, KSCertificateManager.getKmCert(c));
        assertArrayEquals(kmCert, KSCertificateManager.getKmCert(dir));
        assertArrayEquals(kmCert, cmp.getKmCertFromLocal(dir));
        assertArrayEquals(kmCert, c.getKmCertByteArray());
        assertArrayEquals(kmKey, KSCertificateManager.getKmPri(c));
        assertArrayEquals(kmKey, KSCertificateManager.getKmPri(dir));
        assertArrayEquals(kmKey, cmp.getKmKeyFromLocal(dir));
        assertArrayEquals(kmKey, c.getKmKeyByteArray());
        // getPubKey also accepts a folder path and returns the same key bytes as the stored
        // certificate.
        assertArrayEquals(c.getPublicKey(), KSKoscom.getPubKey(dir));

        // For a folder that was never written, the KSCertificateManager getters answer null, while
        // the KSCmp getter throws KSException.
        String none = context.getApplicationInfo().dataDir + "/NPKI/yessign/USER/none";
        assertNull(KSCertificateManager.getKmCert(none));
        assertNull(KSCertificateManager.getKmPri(none));
        assertNull(KSCertificateManager.getPri(none));
        try {
            cmp.getKmCertFromLocal(none);
            fail();
        } catch (KSException expected) {
        }
    }
}
