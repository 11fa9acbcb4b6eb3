/*
 * Saves certificates through KSCertificateManager and checks which ones each KSCertificateLoader
 * listing returns, and in what order. The cases covered are: app storage alone; a mounted card,
 * listed before app storage; a card whose NPKI path is a plain file; a CA certificate lying
 * directly in an O folder; PEM pairs kept under VCard; and filters applied to a given list. Card
 * tests mount through TestPki. The @After method unmounts after each test, so no test inherits a
 * mounted card.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class CertificateListTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String data = context.getApplicationInfo().dataDir;

    @After
    public void unmount() throws Exception {
        TestPki.unmountCard();
    }

    /**
     * Collects subject names in iteration order, so each assertion checks order as well as
     * membership.
     */
    private static List<String> names(Iterable<KSCertificate> list) {
        List<String> out = new ArrayList<>();
        for (KSCertificate c : list)
            out.add(c.getSubjectName());
        return out;
    }

    /**
     * A user under a second CA whose certificates the saves below put under
     * GPKI/Certificate/class2 instead of NPKI.
     */
    private static TestPki.User gpkiUser() throws Exception {
        TestPki.User g = new TestPki("GPKI Root", "Government of Korea").new User();
        g.subject = "CN=Kim Gongmu,OU=staff,O=Government of Korea,C=KR";
        return g;
    }

    /** In app storage: NPKI (its KM pair not listed) and GPKI class2, through every listing family. */
    @Test
    public void listsUserCertificatesFromAppStorage() throws Exception {
        TestPki pki = new TestPki();
        TestPki.User u = pki.new User(), km = pki.new User(), g = gpkiUser();
        // The five-argument save also writes a KM pair. That second certificate must not appear as
        // a user of its own.
        assertTrue(KSCertificateManager.saveCertAndKey(u.cert(), u.keyFile(), km.cert(), km.keyFile(), context));
        assertTrue(KSCertificateManager.saveCertAndKey(g.cert(), g.keyFile(), context));
        String[] roots = {data};

        // The plain user listing leaves GPKI certificates out.
        Vector<KSCertificate> npki = KSCertificateLoader.getUserCertificateList(context);
        assertEquals(Arrays.asList("Hong Gildong()0001"), names(npki));
        // The key path is the DN folder under NPKI/<O>/USER, followed by signPri.key.
        assertEquals(data + "/NPKI/yessign/USER/cn=Hong Gildong()0001,ou=personal,o=yessign,c=KR/signPri.key",
                npki.get(0).getKeyPath());
        // NPKI entries come before GPKI ones.
        Vector<KSCertificate> all = KSCertificateLoader.getUserCertificateListWithGpki(context);
        assertEquals(Arrays.asList("Hong Gildong()0001", "Kim Gongmu"), names(all));
        assertTrue(all.get(1).isGPKI());
        // GPKI keys are named <CN>_sig.key in the class2 folder, and that file exists after the
        // save.
        assertEquals(data + "/GPKI/Certificate/class2/Kim Gongmu_sig.key", all.get(1).getKeyPath());
        assertTrue(all.get(1).isKeyFileExist());
        assertEquals(Arrays.asList("Kim Gongmu"), names(KSCertificateLoader.getGpkiUserCertificateList(context)));
        // Given the app data folder as its root, the listing finds the same two certificates.
        assertEquals(2, KSCertificateLoader.getUserCertificateListWithGpki(data, context).size());

        // Each listing variant over app storage or over explicit roots agrees: the NPKI-only forms
        // match npki and the WithGpki forms match all.
        assertEquals(names(npki), names(KSCertificateLoader.getCertificateListfromApp(context)));
        assertEquals(names(npki), names(KSCertificateLoader.getCertificateListAsVector(context, roots)));
        assertEquals(names(npki), names(KSCertificateLoader.getCertificateListfromAppAsVector(context)));
        assertEquals(names(all), names(KSCertificateLoader.getCertificateListfromAppWithGpki(context)));
        assertEquals(names(all), names(KSCertificateLoader.getCertificateListWithGpkiAsVector(context, roots)));
        assertEquals(names(all), names(KSCertificateLoader.getCertificateListfromAppWithGpkiAsVector(context)));
        // Nothing was saved in VCard form here, so the VCard listing is empty.
        assertFalse(KSCertificateLoader.getCertificateList(context, roots, "VCard").iterator().hasNext());
    }

    /** With mounted external storage: card entries come first, then app storage; GPKI on the card too. */
    @Test
    public void listsCardBeforeAppStorageWhenMounted() throws Exception {
        // sd is the mounted card's root, used below to tell card paths from app paths.
        String sd = TestPki.mountCard();
        TestPki pki = new TestPki();
        TestPki.User onCard = pki.new User(), inApp = pki.new User(), g = gpkiUser();
        onCard.subject = "CN=Card User,O=yessign,C=KR";
        assertTrue(KSCertificateManager.saveCertAndKeytoSDCard(onCard.cert(), onCard.keyFile(), context));
        assertTrue(KSCertificateManager.saveCertAndKeytoSDCard(g.cert(), g.keyFile(), context));
        // saveCertAndKeytoApp writes to app storage even while a card is mounted.
        assertTrue(KSCertificateManager.saveCertAndKeytoApp(inApp.cert(), inApp.keyFile(), context));

        Vector<KSCertificate> list = KSCertificateLoader.getUserCertificateList(context);
        // Card entries come before app entries.
        assertEquals(Arrays.asList("Card User", "Hong Gildong()0001"), names(list));
        assertTrue(list.get(0).getCertPath().startsWith(sd));
        assertTrue(list.get(1).getCertPath().startsWith(data));
        // The GPKI entry from the card sits between the card's NPKI entry and the app's NPKI
        // entry.
        assertEquals(Arrays.asList("Card User", "Kim Gongmu", "Hong Gildong()0001"),
                names(KSCertificateLoader.getUserCertificateListWithGpki(context)));
        assertEquals(Arrays.asList("Kim Gongmu"), names(KSCertificateLoader.getGpkiUserCertificateList(context)));
        // The SDCard forms list only what is on the card, never the app entry.
        assertEquals(Arrays.asList("Card User"), names(KSCertificateLoader.getCertificateListfromSDCard(context)));
        assertEquals(Arrays.asList("Card User"), names(KSCertificateLoader.getCertificateListfromSDCardAsVector(context)));
        assertEquals(Arrays.asList("Card User", "Kim Gongmu"),
                names(KSCertificateLoader.getCertificateListfromSDCardWithGpki(context)));
        assertEquals(Arrays.asList("Card User", "Kim Gongmu"),
                names(KSCertificateLoader.getCertificateListfromSDCardWithGpkiAsVector(context)));
    }

    /** With a mounted card where no NPKI folder can be made: app storage is still listed. */
    @Test
    public void listsAppStorageWhenTheCardHasNoNpkiFolder() throws Exception {
        String sd = TestPki.mountCard();
        // A plain file named NPKI takes the folder's place, so no folder can be made there.
        Files.write(Paths.get(sd, "NPKI"), new byte[0]);
        TestPki.User u = new TestPki().new User();
        assertTrue(KSCertificateManager.saveCertAndKeytoApp(u.cert(), u.keyFile(), context));

        assertEquals(Arrays.asList("Hong Gildong()0001"), names(KSCertificateLoader.getUserCertificateList(context)));
        assertEquals(Arrays.asList("Hong Gildong()0001"), names(KSCertificateLoader.getUserCertificateListWithGpki(context)));
        // Listing with the card as root returns an empty list rather than failing.
        assertEquals(0, KSCertificateLoader.getUserCertificateListWithGpki(sd, context).size());
    }

    /** One signCert.der lying in a CA folder is a CA certificate, never a user one. */
    @Test
    public void listsCaCertificatesOnDisk() throws Exception {
        TestPki pki = new TestPki();
        // A signCert.der directly in the O folder, not under USER/<DN>, is where CA certificates
        // are kept.
        Path file = Paths.get(data, "NPKI", "yessign", "signCert.der");
        Files.createDirectories(file.getParent());
        Files.write(file, pki.caCert);

        Vector<KSCertificate> cas = KSCertificateLoader.getCACertificateList(context);
        assertEquals(Arrays.asList("yessignCA Class 2"), names(cas));
        assertArrayEquals(pki.caCert, cas.get(0).getCertByteArray());
        assertEquals(names(cas), names(KSCertificateLoader.getRootCertificateList(context)));
        // Neither user listing counts the CA certificate.
        assertEquals(0, KSCertificateLoader.getCertificateListfromAppAsVector(context).size());
        assertEquals(0, KSCertificateLoader.getUserCertificateList(context).size());
    }

    /** A PEM pair is stored under VCard, named after the subject DN, and listed with its key. */
    @Test
    public void storesAndListsPemCertificates() throws Exception {
        TestPki.User u = new TestPki().new User();
        byte[] cert = u.cert();
        // KSPem.encode wraps the DER bytes in a PEM block with the given label.
        String pemCert = KSPem.encode("CERTIFICATE", cert), pemKey = KSPem.encode("ENCRYPTED PRIVATE KEY", u.keyFile());
        assertTrue(KSCertificateManager.saveCertAndKey_ISP(pemCert, pemKey, context));

        Vector<KSCertificate> list = KSCertificateLoader.getISPCertificateList(context);
        assertEquals(1, list.size());
        KSCertificate c = list.get(0);
        assertArrayEquals(cert, c.getCertByteArray());
        // the name is the last four bytes of MD5(subject DN) in reverse order
        byte[] md5 = MessageDigest.getInstance("MD5").digest(c.getSubjectDn().getBytes());
        // Bytes 15 down to 12 of the 16-byte digest, in lower-case hex. For example, a digest
        // ending a1 b2 c3 d4 gives the name d4c3b2a1.
        String name = KSHex.encodeLower(new byte[]{md5[15], md5[14], md5[13], md5[12]});
        assertEquals(name + ".priv", new File(c.getKeyPath()).getName());
        // The key file keeps the PEM text as given; it is not stored as decoded DER.
        assertArrayEquals(pemKey.getBytes(), c.getKeyByteArray());

        // Text that is not PEM makes the save return false.
        assertFalse(KSCertificateManager.saveCertAndKey_ISP("not a certificate", pemKey, context));
        // A root that does not exist lists nothing.
        assertEquals(0, KSCertificateLoader.getISPCertificateList(context, new String[]{data + "/missing"}).size());
    }

    /** Filters by issuer CN, issuer DN, policy and expiry, and the position of a stored certificate by DN. */
    @Test
    public void picksCertificatesFromAList() throws Exception {
        // Two CAs, so that issuer, policy and expiry each tell the two certificates apart.
        TestPki.User a = new TestPki().new User(), b = new TestPki("otherCA", "other").new User();
        b.subject = "CN=Lee,O=other,C=KR";
        b.policy = "1.2.410.200004.5.1.1.9";
        b.notBefore -= 3 * TestPki.DAY;
        b.notAfter = System.currentTimeMillis() - TestPki.DAY;
        // Both certificates carry the data folder as their path. They are only filtered here, not
        // read from disk.
        KSCertificate ca = new KSCertificate(a.cert(), data), cb = new KSCertificate(b.cert(), data);
        Vector<KSCertificate> list = new Vector<>(Arrays.asList(ca, cb));
        Iterable<KSCertificate> iter = list;

        // The CN filter splits on '|' and compares without regard to case; "nobody" matches
        // neither certificate.
        assertEquals(Arrays.asList(cb), KSCertificateLoader.cnCertFilter(list, "nobody|OTHERCA"));
        assertEquals(Arrays.asList(cb), KSCertificateLoader.cnCertFilter(iter, "otherca"));
        // An empty filter hands back the same Vector when given a Vector, but yields nothing when
        // given a plain Iterable.
        assertSame(list, KSCertificateLoader.cnCertFilter(list, ""));
        assertFalse(KSCertificateLoader.cnCertFilter(iter, "").iterator().hasNext());
        // The issuer DN match ignores case.
        assertEquals(Arrays.asList(ca), KSCertificateLoader.issuerCertFilter(list, "cn=yessignCA Class 2,o=yessign,c=KR"));
        assertEquals(Arrays.asList(ca), KSCertificateLoader.issuerCertFilter(iter, "CN=YESSIGNCA CLASS 2,O=YESSIGN,C=KR"));
        assertEquals(Arrays.asList(cb), KSCertificateLoader.policyOidCertFilter(list, "1.2.410.200004.5.1.1.9"));
        // Matching either OID in a '|' list is enough, and the result keeps the order of the input
        // list.
        assertEquals(Arrays.asList(ca, cb),
                KSCertificateLoader.policyOidCertFilter(iter, "1.2.410.200005.1.1.1|1.2.410.200004.5.1.1.9"));
        // cb expired a day ago, so only ca remains.
        assertEquals(Arrays.asList(ca), KSCertificateLoader.FilterByExpiredTime(list));
        assertEquals(Arrays.asList(ca), KSCertificateLoader.FilterByExpiredTime(iter));

        KSCertificateManager.saveCertAndKey(a.cert(), a.keyFile(), context);
        KSCertificateManager.saveCertAndKey(b.cert(), b.keyFile(), context);
        // The DN is trimmed and matched without regard to case. The result is an index into
        // getUserCertificateList.
        int pos = KSCertificateLoader.getUserCertificate(" CN=LEE,O=OTHER,C=KR ", context);
        assertEquals("Lee", KSCertificateLoader.getUserCertificateList(context).get(pos).getSubjectName());
        // -3006 when no stored certificate matches, and also when the DN is null.
        assertEquals(-3006, KSCertificateLoader.getUserCertificate("cn=nobody,o=other,c=KR", context));
        assertEquals(-3006, KSCertificateLoader.getUserCertificate(null, context));
    }
}
