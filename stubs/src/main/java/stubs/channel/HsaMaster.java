package stubs.channel;

import stubs.core.DhExchange;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Stands in for the HSA master that KSHsaNet talks to, playing both the relay and the sending
 * device, which holds one certificate and key file to hand over to the device with one phone number.
 * Over the secure channel: frame 101 (header || 128 || V) gets a pairing number it issues; after
 * frame 103 it sends U = g^y and M = E(phone number) under the DH session key (group from
 * stubs.core.DhExchange); after frame 105 it sends E(certificate, key file, HMAC) and closes.
 * Session key, IV and MAC key come from SHA-1(K), SHA-1 of that, and so on, as KSDH derives them.
 */
public final class HsaMaster extends ChannelServer {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] phone12, cert, keyFile;
    private volatile String lastCnum;

    /** phone: the receiving device's number (digits); cert, keyFile: the pair to hand over. */
    public HsaMaster(String phone, byte[] cert, byte[] keyFile) throws IOException, GeneralSecurityException {
        this.phone12 = Arrays.copyOf((phone + "  ").getBytes("US-ASCII"), 12);
        this.cert = cert.clone();
        this.keyFile = keyFile.clone();
    }

    /** The pairing number issued last (what the sending device's user would be shown). */
    public String lastCnum() {
        return lastCnum;
    }

    @Override
    void serve(DataInputStream in, OutputStream out, SecureChannel channel) throws Exception {
        byte[] m = channel.open(readFrame(in, 101), false);
        SecureChannel.check(m.length == 14 + DhExchange.LENGTH && (m[13] & 0xFF) == DhExchange.LENGTH, "bad request");
        BigInteger v = new BigInteger(1, Arrays.copyOfRange(m, 14, m.length));
        String cnum = String.format("%06d", RANDOM.nextInt(1000000));
        lastCnum = cnum;
        writeFrame(out, 101, channel.seal(SecureChannel.concat(new byte[]{6}, cnum.getBytes("US-ASCII")), false));

        channel.open(readFrame(in, 103), false);
        BigInteger y = DhExchange.newPrivate();
        byte[] h1 = SecureChannel.sha1(DhExchange.toBytes(v.modPow(y, DhExchange.P)));
        byte[] h2 = SecureChannel.sha1(h1);
        byte[] kb = SecureChannel.concat(h1, h2, SecureChannel.sha1(h2));
        byte[] key = Arrays.copyOfRange(kb, 0, 16), iv = Arrays.copyOfRange(kb, 16, 32), mac = Arrays.copyOfRange(kb, 32, 52);
        byte[] mm = encrypt(key, iv, phone12);
        // phone12 || 128 || U || no V, no signature, no certificate (5 zero bytes) || M
        writeFrame(out, 103, channel.seal(SecureChannel.concat(Arrays.copyOfRange(m, 1, 13), new byte[]{(byte) DhExchange.LENGTH},
                DhExchange.toBytes(DhExchange.G.modPow(y, DhExchange.P)), new byte[5], new byte[]{(byte) mm.length}, mm), false));

        channel.open(readFrame(in, 105), false);
        byte[] pair = SecureChannel.concat(SecureChannel.len(cert.length, 2), cert, SecureChannel.len(keyFile.length, 2), keyFile);
        byte[] enc = encrypt(key, iv, SecureChannel.concat(pair, new byte[]{20}, SecureChannel.hmac(mac, pair)));
        writeFrame(out, 105, channel.seal(SecureChannel.concat(SecureChannel.len(enc.length, 2), enc), false));
    }

    /** SEED-CBC with 1..16 bytes of padding, each holding the pad length (KSDH.dhSeedEncrypt). */
    private static byte[] encrypt(byte[] key, byte[] iv, byte[] plain) {
        int pad = 16 - plain.length % 16;
        byte[] block = Arrays.copyOf(plain, plain.length + pad);
        Arrays.fill(block, plain.length, block.length, (byte) pad);
        return SecureChannel.seed(true, key, iv, block);
    }

    /** Standalone run: phone number, certificate file, key file (the library's format). */
    public static void main(String[] args) throws Exception {
        serveForever(new HsaMaster(args[0], Files.readAllBytes(Paths.get(args[1])), Files.readAllBytes(Paths.get(args[2]))));
    }
}
