/*
 * Runs KSClient's key exchange and record cipher against a SecureChannel server keyed with a
 * TestPki CA. A first hello without a certificate ends in -100, and a second one completes the
 * exchange with 1. Records are then sealed and opened in both directions in plain, Ex and Base64
 * forms, plus the two-part deux message. The second test checks the error codes for a tampered
 * hello, a replayed or altered record, and an empty or oversized plaintext.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;

import stubs.channel.SecureChannel;

@RunWith(RobolectricTestRunner.class)
public class SecureChannelTest {
    /**
     * JUnit builds a new instance for each test method, so every test starts with a fresh CA,
     * server and client and no key state carries over.
     */
    private final TestPki pki = new TestPki();
    private final SecureChannel server = new SecureChannel(pki.caCert, pki.caKeys.getPrivate());
    private final KSClient client = new KSClient();

    public SecureChannelTest() throws Exception {
    }

    @Test
    public void recordsCarryDataBothWays() throws Exception {
        // hello without a certificate gets the new profile; the second hello completes the exchange
        assertEquals(-100, client.keyFinal(server.hello(client.keyInit())));
        assertEquals(1, client.keyFinal(Base64.getEncoder().encodeToString(server.hello(client.keyInit()))));
        byte[] shortMsg = "ping".getBytes(), fullPad = new byte[26], ex = new byte[1000];
        ex[999] = 7;
        // The server's boolean picks the record form: true pairs with the client's Ex methods,
        // false with the plain and Base64 ones.
        assertArrayEquals(shortMsg, server.open(client.encrypt(shortMsg), false));
        assertArrayEquals(fullPad, client.decrypt(server.seal(fullPad, false)));
        assertArrayEquals(ex, server.open(client.encryptEx(ex), true));
        assertArrayEquals(shortMsg, client.decryptEx(server.seal(shortMsg, true)));
        assertArrayEquals(fullPad, server.open(Base64.getDecoder().decode(client.encryptB64(fullPad)), false));
        assertArrayEquals(ex, client.decryptB64(Base64.getEncoder().encodeToString(server.seal(ex, false))));

        byte[][] deux = server.deuxDecrypt(client.deuxEncrypt("public".getBytes(), "private".getBytes(), pki.caCert));
        assertArrayEquals("public".getBytes(), deux[0]);
        assertArrayEquals("private".getBytes(), deux[1]);
    }

    @Test
    public void brokenMacsAndBadInputAreRefused() throws Exception {
        assertEquals(-100, client.keyFinal(server.hello(client.keyInit())));
        byte[] hello = server.hello(client.keyInit()), broken = hello.clone();
        broken[broken.length - 1] ^= 1;
        assertEquals(-212, assertThrows(KSException.class, () -> client.keyFinal(broken)).errorCode);
        // The intact hello still completes the exchange, so the rejected copy left the pending
        // exchange usable.
        assertEquals(1, client.keyFinal(hello));

        byte[] reply = server.seal("reply".getBytes(), false);
        assertArrayEquals("reply".getBytes(), client.decrypt(reply));
        assertEquals(-217, assertThrows(KSException.class, () -> client.decrypt(reply)).errorCode); // delivered twice
        byte[] record = server.seal("reply".getBytes(), false);
        record[record.length - 1] ^= 1;
        assertEquals(-217, assertThrows(KSException.class, () -> client.decrypt(record)).errorCode);
        assertEquals(-216, assertThrows(KSException.class, () -> client.encrypt(new byte[0])).errorCode);
        // Both bounds fail with -216: zero bytes and 0x10000 (65536) bytes. Sizes in between are
        // not probed here.
        assertEquals(-216, assertThrows(KSException.class, () -> client.encrypt(new byte[0x10000])).errorCode);
    }
}
