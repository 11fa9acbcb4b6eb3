/*
 * Round-trips a certificate and key through an IcrpRelay stub. Peer, a subclass of
 * KSICRProtocolTools, reaches its protected request builders and reply parsers. Each request goes
 * over a new TCP connection, and the whole reply is read until the relay closes it. An upload
 * stores the encrypted certificate and key under an index derived from a 12-digit number. A
 * download derives the same index and the SEED key and IV from the number and a hash flag, then
 * decrypts the reply. setUp starts a new relay for each test and tearDown closes it.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selvetra.icrp.KSICRProtocolException;
import com.selvetra.icrp.KSICRProtocolTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;
import java.util.Hashtable;

import stubs.icrp.IcrpRelay;

@RunWith(RobolectricTestRunner.class)
public class IcrpExchangeTest {
    private static final String NUMBER = "123456789012";
    private IcrpRelay relay;
    private byte[] cert;
    private byte[] key;

    /** A caller's subclass: builds and parses with the protected tools, carries the bytes over TCP. */
    private class Peer extends KSICRProtocolTools {
        /**
         * The code and message of the last reply, and the certificate and key of the last
         * successful download.
         */
        String code;
        String message;
        byte[] cert;
        byte[] key;

        void upload(String number, byte[] cert, byte[] key) throws Exception {
            // The type S1 request carries the number and the combined certificate and key blob.
            read(send(makeRequestData_S1(IcrpRelay.UPLOAD, number, makeCertPlusKey(cert, key))));
        }

        void uploadSigned(String number, int hashFlag, byte[] cert, byte[] key) throws Exception {
            // The S2 request adds further fields and the hash flag, which decides how the index
            // and keys are derived from the number.
            read(send(makeRequestData_S2(IcrpRelay.UPLOAD_SIGNED, number, "005930".getBytes(), hashFlag,
                    "cn=Hong Gildong".getBytes(), makeCertPlusKey(cert, key))));
        }

        void download(String number, int hashFlag) throws Exception {
            // The table gives INDEX, SEED_IV and SEED_SKEY for this number and flag.
            Hashtable<String, Object> keys = keysFor(number, hashFlag);
            // Only the index is sent, with an empty payload.
            byte[] reply = send(makeRequestData_R(IcrpRelay.DOWNLOAD, (byte[]) keys.get("INDEX"), new byte[0]));
            read(reply);
            // Both are cleared first, so a failed download leaves them null.
            cert = key = null;
            if (code.equals(IcrpRelay.OK)) {
                // The reply's blob is decrypted with the SEED key and IV derived from the number,
                // then split into certificate and key.
                byte[] certPlusKey = pickCertPlusKey(reply, (byte[]) keys.get("SEED_IV"), (byte[]) keys.get("SEED_SKEY"));
                cert = pickCert(certPlusKey);
                key = pickKey(certPlusKey);
            }
        }

        byte[] open(byte[] encrypted, String number) throws Exception {
            Hashtable<String, Object> keys = keysFor(number, 0);
            return SeedDecryption(encrypted, (byte[]) keys.get("SEED_IV"), (byte[]) keys.get("SEED_SKEY"));
        }

        Hashtable<String, Object> newNumber() {
            return makeIndex();
        }

        Hashtable<String, Object> keysFor(String number, int hashFlag) throws KSICRProtocolException {
            return makeIndexFromUser(number, hashFlag);
        }

        private void read(byte[] reply) {
            code = new String(pickCode(reply));
            message = new String(pickMessage(reply));
        }

        /**
         * readAllBytes returns only when the relay closes the connection, so the relay must close
         * after each reply.
         */
        private byte[] send(byte[] message) throws Exception {
            try (Socket s = new Socket("127.0.0.1", relay.port())) {
                s.getOutputStream().write(message);
                return s.getInputStream().readAllBytes();
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        TestPki.loadCore();
        relay = new IcrpRelay();
        TestPki.User user = new TestPki().new User();
        cert = user.cert();
        key = user.keyFile();
    }

    @After
    public void tearDown() throws Exception {
        relay.close();
    }

    @Test
    public void exchangesCertificateAndKeyThroughTheRelay() throws Exception {
        new Peer().upload(NUMBER, cert, key);

        Peer receiver = new Peer();
        receiver.download(NUMBER, 0);
        assertEquals(IcrpRelay.OK, receiver.code);
        assertEquals("found", receiver.message);
        assertArrayEquals(cert, receiver.cert);
        assertArrayEquals(key, receiver.key);

        receiver.download("123456789013", 0);
        assertEquals(IcrpRelay.UNKNOWN_INDEX, receiver.code);
        assertNull(receiver.cert);

        Hashtable<String, Object> keys = receiver.keysFor(NUMBER, 0);
        byte[] block = new byte[32];
        // The last byte 0x20 claims 32 bytes of padding, which is more than one 16-byte block.
        block[31] = 0x20; // no padding length
        byte[] encrypted = new KSSeed().CBCEncrypt(block, (byte[]) keys.get("SEED_IV"), (byte[]) keys.get("SEED_SKEY"));
        try {
            receiver.open(encrypted, NUMBER);
            fail("a bad padding was taken");
        } catch (KSICRProtocolException e) {
            // The failure carries the decryption error code in square brackets at the end of its
            // message.
            assertTrue(e.getMessage().endsWith("[" + KSICRProtocolTools.CODE_ERR_PT_DECRYPTION + "]"));
        }
    }

    @Test
    public void signedUploadUsesTheHashFlagsDerivation() throws Exception {
        Peer sender = new Peer();
        // Hash flag 2 is used for the upload.
        sender.uploadSigned(NUMBER, 2, cert, key);
        assertEquals(IcrpRelay.OK, sender.code);

        Peer receiver = new Peer();
        receiver.download(NUMBER, 0); // flags 0 and 1 derive with SHA-1, 2 and 3 with SHA-256
        assertEquals(IcrpRelay.UNKNOWN_INDEX, receiver.code);
        // Flag 3 derives with SHA-256 like flag 2, so it finds the upload that flag 0 missed.
        receiver.download(NUMBER, 3);
        assertArrayEquals(cert, receiver.cert);
        assertArrayEquals(key, receiver.key);
    }

    @Test
    public void madeNumberCarriesTheKeyTheUserNumberDerives() throws Exception {
        Peer peer = new Peer();
        // makeIndex draws a random number and returns it with its index and keys.
        Hashtable<String, Object> made = peer.newNumber();
        String number = (String) made.get("USERRANDOMVALUE");
        assertTrue(number.matches("[0-9]{12}"));
        Hashtable<String, Object> derived = peer.keysFor(number, 0);
        // Deriving from the drawn number with flag 0 gives the same index, key and IV. So the made
        // values depend only on the number.
        assertArrayEquals((byte[]) derived.get("INDEX"), (byte[]) made.get("INDEX"));
        assertArrayEquals((byte[]) derived.get("SEED_SKEY"), (byte[]) made.get("SEED_SKEY"));
        assertArrayEquals((byte[]) derived.get("SEED_IV"), (byte[]) made.get("SEED_IV"));

        try {
            // Eleven digits are rejected with the null-input code in square brackets.
            peer.keysFor("12345678901", 0);
            fail("an 11-digit number was taken");
        } catch (KSICRProtocolException e) {
            assertTrue(e.getMessage().endsWith("[" + KSICRProtocolTools.CODE_ERR_NULL_USERRANDOMINPUT + "]"));
        }
    }
}
