/*
 * Checks the CRL query path. A certificate saved into app storage is checked against a local
 * CrlServer stub whose revoked serial set the test changes while the server runs. Further cases
 * cover the codes for a certificate that cannot be read and for a port with nothing listening, and
 * how KSNet fails on creation and on short reads.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import stubs.channel.CrlServer;

@RunWith(RobolectricTestRunner.class)
public class CrlVerifyTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void goodCertificateIsValidAndRevokedSerialIsNot() throws Exception {
        TestPki.User user = new TestPki().new User();
        assertTrue(KSCertificateManager.saveCertAndKey(user.cert(), user.keyFile(), context));
        KSCertificate cert = KSCertificateLoader.getUserCertificateList(context).get(0);
        // The set is shared with the running server, so adding a serial revokes the certificate
        // without a restart. A concurrent set is used because the server and the test both touch
        // it.
        Set<BigInteger> revoked = ConcurrentHashMap.newKeySet();
        try (CrlServer server = new CrlServer(revoked)) {
            // Both crlVerify overloads are covered: this one takes the KSCertificate, the next
            // takes its path.
            assertEquals(KSException.SUCC_CRL_VALID_CERT, KSCertificateManager.crlVerify(cert, "127.0.0.1", server.port()));
            revoked.add(user.serial);
            assertEquals(KSException.FAIL_CRL_INVALID_CERT, KSCertificateManager.crlVerify(cert.getCertPath(), "127.0.0.1", server.port()));
        }
    }

    @Test
    public void unreachableServerAndMissingCertificateAreReported() throws Exception {
        int port = TestPki.deadPort();
        // Nothing was saved at this directory, so reading the certificate fails before any
        // connection is tried.
        String dir = context.getApplicationInfo().dataDir + "/NPKI/yessign/USER/none";
        assertEquals(KSException.FAIL_CRL_READ_CERT, KSCertificateManager.crlVerify(dir, "127.0.0.1", port));

        TestPki.User user = new TestPki().new User();
        assertTrue(KSCertificateManager.saveCertAndKey(user.cert(), user.keyFile(), context));
        String path = KSCertificateLoader.getUserCertificateList(context).get(0).getCertPath();
        assertEquals(KSException.FAIL_CRL_CONNECT_SERVER, KSCertificateManager.crlVerify(path, "127.0.0.1", port));
        // The constructor itself connects, so a closed port fails with KSNetException before any
        // read.
        assertEquals("Socket Create Error", assertThrows(KSNetException.class, () -> new KSNet("127.0.0.1", port)).getMessage());

        // A backlog of 2 lets both clients connect before the server accepts either.
        try (ServerSocket peer = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
            KSNet a = new KSNet("127.0.0.1", peer.getLocalPort()), b = new KSNet("127.0.0.1", peer.getLocalPort());
            for (int i = 0; i < 2; i++)
                try (Socket s = peer.accept()) {
                    s.getOutputStream().write(new byte[]{1, 2}); // two bytes of four, then the peer closes
                }
            // readFully asks for 4 bytes, but the peer sends 2 and closes, so it must throw.
            assertThrows(IOException.class, () -> a.readFully(new byte[4]));
            // read also throws on the short reply instead of returning the 2 bytes it got.
            assertThrows(IOException.class, () -> b.read(new byte[4]));
            a.close();
            b.close();
        }
    }
}
