package stubs.channel;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the TCP stand-ins that talk to the library over its secure channel (KSNet, KSHsaNet):
 * listens on 127.0.0.1 (port 0: ask port()), serves each connection on its own thread with a fresh
 * SecureChannel, and frames every message as type(1) || length(2, big-endian) || body. Its channel
 * certificate is a self-signed RSA-2048 one made at start.
 */
abstract class ChannelServer implements Closeable {
    private final ServerSocket server;
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final KeyPair keys;
    private final byte[] cert;

    ChannelServer() throws IOException, GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        keys = g.generateKeyPair();
        X500Name name = new X500Name("CN=" + getClass().getSimpleName() + ",O=stubs,C=KR");
        long now = System.currentTimeMillis();
        try {
            cert = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86_400_000L),
                    new Date(now + 365 * 86_400_000L), name, keys.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        } catch (Exception e) {
            throw new GeneralSecurityException(e);
        }
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(this::acceptLoop);
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Stops listening and drops the open connections. */
    @Override
    public void close() throws IOException {
        server.close();
        for (Socket s : connections)
            s.close();
    }

    /** Serves one connection whose handshake is done; the connection closes on return or on any exception. */
    abstract void serve(DataInputStream in, OutputStream out, SecureChannel channel) throws Exception;

    private void acceptLoop() {
        try {
            while (true) {
                Socket s = server.accept();
                connections.add(s);
                daemon(() -> run(s));
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void run(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            SecureChannel channel = new SecureChannel(cert, keys.getPrivate());
            while (!channel.established())
                writeFrame(out, 1, channel.hello(readFrame(in, 1)));
            serve(in, out, channel);
        } catch (Exception e) {
            // drop the connection
        } finally {
            connections.remove(s);
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Reads one frame and returns its body; the frame must have the given type. */
    static byte[] readFrame(DataInputStream in, int type) throws IOException {
        byte[] head = new byte[3];
        in.readFully(head);
        if ((head[0] & 0xFF) != type)
            throw new IOException("unexpected frame type " + (head[0] & 0xFF));
        byte[] body = new byte[SecureChannel.num(head, 1, 2)];
        in.readFully(body);
        return body;
    }

    static void writeFrame(OutputStream out, int type, byte[] body) throws IOException {
        out.write(SecureChannel.concat(new byte[]{(byte) type}, SecureChannel.len(body.length, 2), body));
        out.flush();
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /** For the mains: keeps the process up after it printed where it listens. */
    static void serveForever(ChannelServer s) throws InterruptedException {
        System.out.println(s.getClass().getSimpleName() + " listening on 127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }
}
