/*
 * Checks QRRelay, which turns QR text plus a trust store and its encoding name into a certificate
 * and key, against a local QrRelayServer and the QrExporter that writes QR text for it. Each test
 * gets its own relay, closed in tearDown. setUp makes sure BouncyCastle is registered, initializes
 * the library core and keeps the exporter's trust store as Base64 text. One test imports through
 * all three store encodings and then saves. The other expects a specific error code in the
 * exception message for each kind of bad input.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.selvetra.qrrelay.QRRelay;
import com.selvetra.qrrelay.QRRelayException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Base64;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import stubs.qr.QrCipher;
import stubs.qr.QrExporter;
import stubs.qr.QrRelayServer;

@RunWith(RobolectricTestRunner.class)
public class QrRelayTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read when the test object is built, before any QRRelay exists, so the import test can check
     * that the process-wide default factory is still the same object afterwards.
     */
    private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private QrRelayServer relay;
    private QrExporter exporter;
    private String trustStore;

    @Before
    public void setUp() throws Exception {
        if (Security.getProvider("BC") == null)
            Security.addProvider(new BouncyCastleProvider()); // BKS, as the Android platform has it
        TestPki.loadCore();
        relay = new QrRelayServer();
        exporter = new QrExporter(relay);
        trustStore = new String(KSBase64.encode(exporter.trustStore()));
    }

    @After
    public void tearDown() {
        relay.close();
    }

    @Test
    public void importsTheRegisteredCertificateAndSavesIt() throws Exception {
        // User is an inner class, so it needs a TestPki; that instance's fresh CA signs the
        // certificate, and the User's default subject is what the final assertion expects.
        TestPki.User user = new TestPki().new User();
        byte[] cert = user.cert();
        byte[] key = user.keyFile();
        byte[] store = exporter.trustStore();
        // Each row pairs an encoding name with the same store written in that encoding; the name
        // goes to QRRelay as its fourth argument.
        String[][] stores = {{"base64", trustStore}, {"pem", KSPem.encode("BKS", store)}, {"hex", KSHex.encodeUpper(store)}};
        QRRelay qr = null;
        for (String[] s : stores) {
            // A fresh QR for each encoding; the QRRelay from the last row is kept for the save
            // step.
            qr = new QRRelay(exporter.export("20240101", cert, key), s[1], context, s[0]);
            assertArrayEquals(s[0], cert, qr.getCertByte());
            assertArrayEquals(s[0], key, qr.getKeyByte());
        }

        assertSame(defaultFactory, HttpsURLConnection.getDefaultSSLSocketFactory());

        assertTrue(qr.saveCertAndKey(qr.getCertByte(), qr.getKeyByte(), context));
        Vector<KSCertificate> list = KSCertificateLoader.getUserCertificateList(context);
        assertEquals(1, list.size());
        assertEquals("Hong Gildong()0001", list.get(0).getSubjectName());
    }

    @Test
    public void refusesTamperedQrUnknownAuthNumberAndUntrustedRelay() throws Exception {
        String qr = exporter.export("20240101", new byte[]{1}, new byte[]{2});
        byte[] raw = Base64.getDecoder().decode(qr);
        raw[raw.length - 17] ^= (byte) 0x80; // turns the last block's padding byte invalid
        assertRefused("-3113", Base64.getEncoder().encodeToString(raw), trustStore);
        assertRefused("-3113", qr.substring(0, 8) + "=" + qr.substring(8), trustStore); // not Base64

        // QrCipher opens the valid QR. ISO-8859-1 maps each byte to one char and back, so the
        // replace and re-encoding leave every other byte intact.
        String payload = new String(QrCipher.decrypt(Base64.getDecoder().decode(qr)), StandardCharsets.ISO_8859_1);
        // Only the value given as export's first argument changes, so this QR still decodes and
        // decrypts.
        String unknown = Base64.getEncoder().encodeToString(QrCipher.encrypt(
                payload.replace("20240101", "20249999").getBytes(StandardCharsets.ISO_8859_1)));
        assertRefused(QrRelayServer.UNKNOWN_AUTH_NUMBER, unknown, trustStore);

        try (QrRelayServer other = new QrRelayServer()) {
            String otherStore = new String(KSBase64.encode(new QrExporter(other).trustStore()));
            assertRefused("-3112", exporter.export("20240101", new byte[]{1}, new byte[]{2}), otherStore);
        }
    }

    /**
     * Passes only if the constructor throws QRRelayException with exactly the expected message;
     * any other exception fails the test, and a normal return hits fail. The store is always read
     * as "base64".
     */
    private void assertRefused(String expected, String qrText, String store) {
        try {
            new QRRelay(qrText, store, context, "base64");
            fail("no QRRelayException");
        } catch (QRRelayException e) {
            assertEquals(expected, e.getMessage());
        }
    }
}
