/*
 * Drives KSHsaNet against an HsaMaster stub that holds the test user's certificate and key for one
 * phone number. Both (address, port) pairs given to KSHsaNet point at the stub. In the device
 * path, the number comes from the TelephonyManager, and getCnum followed by getCertificate saves
 * the pair into app storage. In the path that takes a phone number, putIdv, getCnum and
 * getCertificateSofo hand the bytes back without saving. The last test collects the error codes
 * for a wrong number, a dropped session and no server at all.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.channel.HsaMaster;

@RunWith(RobolectricTestRunner.class)
public class HsaTransferTest {
    private static final String IP = "127.0.0.1", PHONE = "01012345678";

    private final Context context = RuntimeEnvironment.getApplication();
    private final TestPki.User user = new TestPki().new User();
    private byte[] cert, key;

    /**
     * The constructor only declares Exception, because creating the user field's TestPki.User can
     * throw.
     */
    public HsaTransferTest() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
        TestPki.loadCore();
        cert = user.cert();
        key = user.keyFile();
    }

    @Test
    public void deviceNumberGetsThePairAndSavesIt() throws Exception {
        // The stub's number is in domestic form while the line number is international. The test
        // passes only if the library maps one to the other.
        shadowOf(context.getSystemService(TelephonyManager.class)).setLine1Number("+82 10-1234-5678");
        KSHsaNet hsa;
        try (HsaMaster master = new HsaMaster(PHONE, cert, key)) {
            hsa = new KSHsaNet(IP, master.port(), IP, master.port(), context);
            String cnum = hsa.getCnum();
            assertNotNull(cnum);
            assertEquals(master.lastCnum(), cnum);
            // Zero means success. The saved files outlive the stub, so they are checked after it
            // closes.
            assertEquals(0, hsa.getCertificate());
        }
        KSCertificate saved = KSCertificateLoader.getUserCertificateList(context).get(0);
        assertArrayEquals(cert, saved.getCertByteArray());
        // The saved key must still open with the test password.
        assertTrue(KSCertificateManager.checkPwd(saved, TestPki.PASSWORD));
        assertEquals(saved.getCertPath(), hsa.getSavedCertAbsolutePath());
    }

    @Test
    public void sofoHandsThePairOverWithoutSaving() throws Exception {
        try (HsaMaster master = new HsaMaster(PHONE, cert, key)) {
            KSHsaNet hsa = new KSHsaNet(IP, master.port(), IP, master.port(), PHONE);
            assertEquals(0, hsa.putIdv());
            assertEquals(master.lastCnum(), hsa.getCnum());
            assertEquals(0, hsa.getCertificateSofo());
            assertArrayEquals(cert, hsa.getHsaCert());
            assertArrayEquals(key, hsa.getHsaKey());
            // With the first pair on a dead port, putIdv still succeeds through the second pair.
            assertEquals(0, new KSHsaNet(IP, TestPki.deadPort(), IP, master.port(), PHONE).putIdv()); // main server down
        }
        // This path hands the pair over without writing anything to storage.
        assertTrue(KSCertificateLoader.getUserCertificateList(context).isEmpty());
    }

    @Test
    public void wrongNumberOrBrokenSessionGiveTheDocumentedErrors() throws Exception {
        try (HsaMaster master = new HsaMaster(PHONE, cert, key)) {
            int port = master.port();
            // An empty phone number is refused with -3211.
            assertEquals(-3211, new KSHsaNet("", IP, port, IP, port, context).putIdv());

            KSHsaNet other = new KSHsaNet("01099998888", IP, port, IP, port, context);
            other.getCnum();
            // The stub has nothing for this number, so getCertificate throws with -3206 rather
            // than returning a code.
            assertEquals(-3206, assertThrows(KSException.class, other::getCertificate).errorCode);

            KSHsaNet dropped = new KSHsaNet(IP, port, IP, port, PHONE), retried = new KSHsaNet(PHONE, IP, port, IP, port, context);
            dropped.makeHandshake();
            retried.makeHandshake();
            // Closing the stub after both handshakes breaks their sessions. The first call then
            // returns -3207, while getCnum throws.
            master.close();
            assertEquals(-3207, dropped.getCertificateSofo());
            assertThrows(KSException.class, retried::getCnum);
            assertThrows(KSException.class, retried::getCnum); // the retry connects anew
        }
        int dead = TestPki.deadPort();
        // With neither pair reachable, getCertificateSofo returns -3209.
        assertEquals(-3209, new KSHsaNet(IP, dead, IP, dead, PHONE).getCertificateSofo());

        KSDH dh = new KSDH(); // a block whose last byte is no padding length decrypts to nothing
        byte[] block = new byte[48];
        block[47] = 0x20;
        // The block is encrypted with the instance's own IV and key, so only the padding check can
        // fail.
        assertNull(dh.dhSeedDecrypt(new KSSeed().CBCEncrypt(block, dh.mIv, dh.m16Key)));
    }
}
