package stubs.qr;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Stands in for the exporting device of the QR relay: it encrypts a certificate and key file under a
 * fresh SEED key, leaves them at the relay under an auth number, and makes the QR text
 * Base64(QrCipher(type, version, service, url, auth number, key)) and the client's BKS trust store.
 */
public final class QrExporter {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final QrRelayServer relay;

    public QrExporter(QrRelayServer relay) {
        this.relay = relay;
    }

    public String export(String authNumber, byte[] cert, byte[] key) {
        byte[] seedKey = new byte[16];
        RANDOM.nextBytes(seedKey);
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        bundle.write(cert.length >> 8);
        bundle.write(cert.length);
        bundle.write(cert, 0, cert.length);
        bundle.write(key.length >> 8);
        bundle.write(key.length);
        bundle.write(key, 0, key.length);
        relay.put(authNumber, Hex.toHexString(QrCipher.seedCbc(true, seedKey, bundle.toByteArray())));

        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(1);
        payload.write(2);
        payload.write(1);
        for (byte[] field : new byte[][]{relay.url().getBytes(StandardCharsets.US_ASCII),
                authNumber.getBytes(StandardCharsets.US_ASCII), seedKey}) {
            payload.write(field.length);
            payload.write(field, 0, field.length);
        }
        return Base64.getEncoder().encodeToString(QrCipher.encrypt(payload.toByteArray()));
    }

    /** A BKS key store holding the relay's certificate, under the password the client opens it with. */
    public byte[] trustStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("BKS", new BouncyCastleProvider());
        ks.load(null, null);
        ks.setCertificateEntry("relay", relay.certificate());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, "KEYSTORE_PASSWORD".toCharArray());
        return out.toByteArray();
    }
}
