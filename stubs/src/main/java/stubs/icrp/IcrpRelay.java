package stubs.icrp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the ICRP certificate relay: a TCP server on 127.0.0.1 (port 0) taking one message
 * a connection in KSICRProtocolTools' request layout, type(2) len(2) index(40) ..., and answering
 * codeLen(1) code msgLen(2) msg e(2) Enc before closing. Type S1 or S2 leaves the encrypted bundle
 * Enc under the index; R1 gets it back, or the code RL404 for an unknown index. The relay never
 * sees the bundle's key.
 */
public final class IcrpRelay implements AutoCloseable {
    public static final String UPLOAD = "S1";
    public static final String UPLOAD_SIGNED = "S2";
    public static final String DOWNLOAD = "R1";
    public static final String OK = "RL000";
    public static final String UNKNOWN_INDEX = "RL404";
    public static final String BAD_REQUEST = "RL400";

    private final Map<String, byte[]> bundles = new ConcurrentHashMap<>();
    private final ServerSocket server;

    public IcrpRelay() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::serve, "icrp-relay");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] head = new byte[4];
                in.readFully(head);
                byte[] body = new byte[(head[2] & 0xff) << 8 | head[3] & 0xff];
                in.readFully(body);
                s.getOutputStream().write(answer(new String(head, 0, 2, StandardCharsets.US_ASCII), body));
            } catch (IOException e) {
                // a dropped connection, or the relay closed: the loop decides
            }
        }
    }

    private byte[] answer(String type, byte[] body) {
        try {
            String index = new String(body, 0, 40, StandardCharsets.US_ASCII);
            if (type.equals(DOWNLOAD)) {
                byte[] enc = bundles.get(index);
                return enc == null ? reply(UNKNOWN_INDEX, "unknown index", new byte[0]) : reply(OK, "found", enc);
            }
            int p = 40;
            if (type.equals(UPLOAD_SIGNED)) {
                p += 1 + (body[p] & 0xff) + 1; // stock code, then the sign type
                p += 1 + (body[p] & 0xff); // dn
            } else if (!type.equals(UPLOAD)) {
                return reply(BAD_REQUEST, "unknown type", new byte[0]);
            }
            int e = (body[p] & 0xff) << 8 | body[p + 1] & 0xff;
            bundles.put(index, Arrays.copyOfRange(body, p + 2, p + 2 + e));
            return reply(OK, "stored", new byte[0]);
        } catch (RuntimeException e) {
            return reply(BAD_REQUEST, "malformed message", new byte[0]);
        }
    }

    private static byte[] reply(String code, String message, byte[] enc) {
        byte[] c = code.getBytes(StandardCharsets.US_ASCII);
        byte[] m = message.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(c.length);
        out.write(c, 0, c.length);
        out.write(m.length >> 8);
        out.write(m.length);
        out.write(m, 0, m.length);
        out.write(enc.length >> 8);
        out.write(enc.length);
        out.write(enc, 0, enc.length);
        return out.toByteArray();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** Standalone: java stubs.icrp.IcrpRelay; prints its port and serves until stopped. */
    public static void main(String[] args) throws Exception {
        System.out.println("ICRP relay on 127.0.0.1:" + new IcrpRelay().port());
        Thread.sleep(Long.MAX_VALUE);
    }
}
