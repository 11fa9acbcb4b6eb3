/*
 * Checks where each KSCertificateManager save form writes the signing and KM files, and that the
 * delete calls remove them. The constructor builds a signing pair and a KM pair from one CA, and
 * every test compares against those bytes. assertTaken checks the written files and then deletes
 * them, so stale output from one save cannot satisfy the next check. Card tests mount external
 * storage through TestPki, and the @After method unmounts it.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class CertificateSaveTest {
    /**
     * The folder name a save uses for the test subject: the DN with lower-case attribute names.
     */
    private static final String DN = "cn=Hong Gildong()0001,ou=personal,o=yessign,c=KR";
    private final Context context = RuntimeEnvironment.getApplication();
    private final String data = context.getApplicationInfo().dataDir;
    /**
     * Built in the constructor, so each test compares against the same four arrays.
     */
    private final byte[] cert, key, kmCert, kmKey;

    public CertificateSaveTest() throws Exception {
        TestPki pki = new TestPki();
        TestPki.User user = pki.new User(), km = pki.new User();
        cert = user.cert();
        key = user.keyFile();
        kmCert = km.cert();
        kmKey = km.keyFile();
    }

    @After
    public void unmount() throws Exception {
        TestPki.unmountCard();
    }

    /** Checks the files a save wrote in dir and removes them, so the next save is checked afresh. */
    private void assertTaken(String dir, boolean sign, boolean withKm) throws Exception {
        String[] names = {"signCert.der", "signPri.key", "kmCert.der", "kmPri.key"};
        byte[][] expected = {cert, key, kmCert, kmKey};
        // sign chooses whether the loop starts at the signing pair (index 0) or at the KM pair
        // (2), and withKm moves the end from 2 to 4. For example, sign=false with withKm=true
        // checks only kmCert.der and kmPri.key.
        for (int i = sign ? 0 : 2; i < (withKm ? 4 : 2); i++) {
            File f = new File(dir, names[i]);
            assertArrayEquals(names[i], expected[i], Files.readAllBytes(f.toPath()));
            // Deleting each checked file means a later save that failed to write it makes the read
            // throw, instead of passing on old bytes.
            assertTrue(f.delete());
        }
    }

    /** In app storage: NPKI/<O>/USER/<DN>, a label folder, a given root, the KM forms, GPKI class2. */
    @Test
    public void storesCertificatesInAppStorage() throws Exception {
        String dir = data + "/NPKI/yessign/USER/" + DN;
        assertTrue(KSCertificateManager.saveCertAndKeytoApp(cert, key, context));
        assertTrue(KSCertificateManager.saveCertAndKey(cert, key, context)); // overwrites, never appends
        assertTaken(dir, true, false);
        // The KM-only save puts kmCert.der and kmPri.key into the same DN folder the signing pair
        // used.
        assertTrue(KSCertificateManager.saveCertAndKey_Km(kmCert, kmKey, context));
        assertTaken(dir, false, true);
        assertTrue(KSCertificateManager.saveCertAndKeytoApp(cert, key, kmCert, kmKey, context));
        assertTaken(dir, true, true);
        assertTrue(KSCertificateManager.saveCertAndKey_Sign_Km(cert, key, kmCert, kmKey, context));
        assertTaken(dir, true, true);
        // The CA path for an O is NPKI/<O> under the current storage root.
        assertEquals(data + "/NPKI/yessign", KSCertificateManager.getCaCertPath("yessign", context));

        // A label as first argument nests the whole NPKI tree under <data>/<label>, and a listing
        // given the same label finds it.
        assertTrue(KSCertificateManager.saveCertAndKeytoApp("bank", cert, key, context));
        assertEquals(1, KSCertificateLoader.getCertificateListfromAppWithGpkiAsVector(context, "bank").size());
        assertTaken(data + "/bank/NPKI/yessign/USER/" + DN, true, false);
        String root = data + "/elsewhere";
        // A root path as first argument puts the tree under that root, and savekmCertAndKey adds
        // the KM pair beside the signing pair there.
        assertTrue(KSCertificateManager.saveCertAndKey(root, cert, key, context));
        assertTrue(KSCertificateManager.savekmCertAndKey(root, kmCert, kmKey, context));
        assertTaken(root + "/NPKI/yessign/USER/" + DN, true, true);

        TestPki.User g = new TestPki("GPKI Root", "Government of Korea").new User();
        g.subject = "CN=Kim Gongmu,O=Government of Korea,C=KR";
        // The GPKI save names the key <CN>_sig.key in the class2 folder.
        assertTrue(KSCertificateManager.saveCertAndKey(g.cert(), key, context));
        assertArrayEquals(key, Files.readAllBytes(new File(data + "/GPKI/Certificate/class2/Kim Gongmu_sig.key").toPath()));

        TestPki.User escape = new TestPki().new User();
        // An O made of ../ segments would climb out of the NPKI tree, and the save returns false.
        escape.subject = "CN=x,O=../../../escape,C=KR";
        assertFalse(KSCertificateManager.saveCertAndKeytoApp(escape.cert(), key, context));
        // Null KM arguments make the five-argument form return false.
        assertFalse(KSCertificateManager.saveCertAndKey(cert, key, null, null, context));
    }

    /** With mounted external storage: the default and card forms write to the card, the app form does not. */
    @Test
    public void storesCertificatesOnTheCardWhenMounted() throws Exception {
        String sd = TestPki.mountCard();
        String dir = sd + "/NPKI/yessign/USER/" + DN;
        // With a card mounted, the default form writes under the card's NPKI tree.
        assertTrue(KSCertificateManager.saveCertAndKey(cert, key, context));
        assertTaken(dir, true, false);
        assertTrue(KSCertificateManager.saveCertAndKey_Km(kmCert, kmKey, context));
        assertTaken(dir, false, true);
        assertTrue(KSCertificateManager.saveCertAndKey(cert, key, kmCert, kmKey, context));
        assertTaken(dir, true, true);
        assertTrue(KSCertificateManager.saveCertAndKeytoSDCard(cert, key, kmCert, kmKey, context));
        assertTaken(dir, true, true);
        assertTrue(KSCertificateManager.saveCertAndKey_Sign_Km(cert, key, kmCert, kmKey, context));
        assertTaken(dir, true, true);
        // The CA path follows the card as well.
        assertEquals(sd + "/NPKI/yessign", KSCertificateManager.getCaCertPath("yessign", context));
        // The app form still writes to app storage while the card is mounted.
        assertTrue(KSCertificateManager.saveCertAndKeytoApp(cert, key, kmCert, kmKey, context));
        assertTaken(data + "/NPKI/yessign/USER/" + DN, true, true);
    }

    /** Deleting by certificate or by path removes the files, KM pair included, and the folder. */
    @Test
    public void deletesStoredCertificates() throws Exception {
        String dir = data + "/NPKI/yessign/USER/" + DN;
        TestPki.User g = new TestPki("GPKI Root", "Government of Korea").new User();
        g.subject = "CN=Kim Gongmu,O=Government of Korea,C=KR";
        assertTrue(KSCertificateManager.saveCertAndKey(g.cert(), key, context));
        assertTrue(KSCertificateManager.saveCertAndKey(cert, key, kmCert, kmKey, context));
        Vector<KSCertificate> list = KSCertificateLoader.getUserCertificateListWithGpki(context);
        assertEquals(2, list.size());
        // Index 1 is the GPKI entry, since it is listed after the NPKI one. A result of 0 means
        // success, and both its .cer and .key files are gone.
        assertEquals(0, KSCertificateManager.deleteCert(list.get(1)));
        assertFalse(new File(data + "/GPKI/Certificate/class2/Kim Gongmu_sig.cer").exists());
        assertFalse(new File(data + "/GPKI/Certificate/class2/Kim Gongmu_sig.key").exists());
        assertEquals(0, KSCertificateManager.deleteCert(list.get(0)));
        // Deleting the NPKI entry removes its KM files as well as the DN folder itself.
        assertFalse(new File(dir).exists());

        assertTrue(KSCertificateManager.saveCertAndKey(cert, key, kmCert, kmKey, context));
        // deleteCert also accepts the signCert.der path.
        assertEquals(0, KSCertificateManager.deleteCert(dir + "/signCert.der"));
        assertFalse(new File(dir).exists());
        assertEquals(0, KSCertificateLoader.getUserCertificateListWithGpki(context).size());

        assertTrue(KSCertificateManager.saveCertAndKey(cert, key, context));
        // DeleteCerts takes the folder; given a file path instead, it returns false.
        assertTrue(KSCertificateManager.DeleteCerts(dir));
        assertFalse(new File(dir + "/signCert.der").exists());
        assertFalse(new File(dir + "/signPri.key").exists());
        assertFalse(KSCertificateManager.DeleteCerts(dir + "/signCert.der"));
        // An empty path gives -3007.
        assertEquals(-3007, KSCertificateManager.deleteCert(""));
    }
}
