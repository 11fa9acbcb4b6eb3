package stubs.core;

import stubs.qr.QrCipher;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Stands in for the native core's QR and ICRP key functions. qrdecrypt undoes stubs.qr.QrCipher.
 * icrpcore: h = SHA-1(rand), index = h, key and iv = SHA-1(h) || SHA-1(SHA-1(h)) cut to 16 + 16;
 * icrpcore2 the same with SHA-256 (index = the first 20 bytes of h).
 */
final class RelayKeys {
    private RelayKeys() {
    }

    static int qrdecrypt(byte[] out, byte[] in, int inLen) {
        if (out == null || in == null || inLen < 0)
            return -1;
        byte[] plain = QrCipher.decrypt(Arrays.copyOf(in, Math.min(inLen, in.length)));
        if (plain == null || plain.length > out.length)
            return -1;
        System.arraycopy(plain, 0, out, 0, plain.length);
        return plain.length;
    }

    static int icrpcore(byte[] index, byte[] key, byte[] iv, byte[] rand, int len) {
        return derive("SHA-1", index, key, iv, rand, len);
    }

    static int icrpcore2(byte[] index, byte[] key, byte[] iv, byte[] rand, int len) {
        return derive("SHA-256", index, key, iv, rand, len);
    }

    private static int derive(String hash, byte[] index, byte[] key, byte[] iv, byte[] rand, int len) {
        if (index == null || key == null || iv == null || rand == null || len < 0)
            return -1;
        try {
            MessageDigest md = MessageDigest.getInstance(hash);
            md.update(rand, 0, Math.min(len, rand.length));
            byte[] h = md.digest();
            byte[] h2 = md.digest(h);
            byte[] t = new byte[32];
            System.arraycopy(h2, 0, t, 0, Math.min(h2.length, 32));
            if (h2.length < 32)
                System.arraycopy(md.digest(h2), 0, t, h2.length, 32 - h2.length);
            System.arraycopy(h, 0, index, 0, Math.min(20, index.length));
            System.arraycopy(t, 0, key, 0, Math.min(16, key.length));
            System.arraycopy(t, 16, iv, 0, Math.min(16, iv.length));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
