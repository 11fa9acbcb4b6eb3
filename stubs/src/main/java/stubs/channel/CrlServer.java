package stubs.channel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the CRL check server that KSCertificateManager.crlVerify asks: after the secure
 * channel's handshake it opens the record (frame type 0xF0) holding length(2) || certificate and
 * answers with a sealed record if the certificate's serial number is not in the revoked set, or
 * with an empty frame if it is, then closes. The set is read live on every request.
 */
public final class CrlServer extends ChannelServer {
    private final Set<BigInteger> revoked;

    public CrlServer(Set<BigInteger> revoked) throws IOException, GeneralSecurityException {
        this.revoked = revoked;
    }

    @Override
    void serve(DataInputStream in, OutputStream out, SecureChannel channel) throws Exception {
        byte[] msg = channel.open(readFrame(in, 0xF0), false);
        SecureChannel.check(msg.length >= 2 && SecureChannel.num(msg, 0, 2) == msg.length - 2, "bad request");
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(msg, 2, msg.length - 2));
        boolean good = !revoked.contains(cert.getSerialNumber());
        writeFrame(out, 0xF0, good ? channel.seal(new byte[]{0}, false) : new byte[0]);
    }

    /** Standalone run: the arguments are the revoked serial numbers in hex. */
    public static void main(String[] args) throws Exception {
        Set<BigInteger> revoked = ConcurrentHashMap.newKeySet();
        for (String a : args)
            revoked.add(new BigInteger(a, 16));
        serveForever(new CrlServer(revoked));
    }
}
