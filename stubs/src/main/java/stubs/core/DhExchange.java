package stubs.core;

import org.bouncycastle.crypto.agreement.DHStandardGroups;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Stands in for the native core's Diffie-Hellman functions (getDHPubKey, getDHK): the 1024-bit MODP
 * group of RFC 2409 (group 2, g = 2), values 128 bytes big-endian. The private value is kept between
 * the two calls, process-wide. The HSA master (stubs.channel) takes the group from here.
 */
public final class DhExchange {
    public static final BigInteger P = DHStandardGroups.rfc2409_1024.getP();
    public static final BigInteger G = DHStandardGroups.rfc2409_1024.getG();
    public static final int LENGTH = 128;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static BigInteger x;

    private DhExchange() {
    }

    static synchronized int getDHPubKey(byte[] pubKey) {
        x = newPrivate();
        return put(G.modPow(x, P), pubKey);
    }

    static synchronized int getDHK(byte[] key, byte[] peerPubKey) {
        if (x == null || peerPubKey == null)
            return -1;
        return put(new BigInteger(1, peerPubKey).modPow(x, P), key);
    }

    /** A fresh private value below p. */
    public static BigInteger newPrivate() {
        return new BigInteger(P.bitLength() - 1, RANDOM);
    }

    /** v as LENGTH bytes big-endian, left-zero-padded. */
    public static byte[] toBytes(BigInteger v) {
        byte[] out = new byte[LENGTH];
        put(v, out);
        return out;
    }

    private static int put(BigInteger v, byte[] out) {
        if (out == null || out.length < LENGTH)
            return -1;
        byte[] b = v.toByteArray();
        int n = Math.min(b.length, LENGTH);
        Arrays.fill(out, 0, LENGTH, (byte) 0);
        System.arraycopy(b, b.length - n, out, LENGTH - n, n);
        return LENGTH;
    }
}
