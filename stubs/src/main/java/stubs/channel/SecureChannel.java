package stubs.channel;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SEEDEngine;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.core.Ciphers;

/**
 * Stands in for the server side of the library's secure channel (KSClient), one object per session.
 * A hello without E-PMS or with another certificate's hash gets the new-profile reply (type 0x0A)
 * with this server's certificate; a hello with E-PMS gets the server hello that completes the key
 * exchange. Records are SEED-CBC with the same IV each time and HMAC-SHA1, in KSClient's 2-byte
 * (encrypt/decrypt) and 4-byte (encryptEx/decryptEx) length forms.
 */
public final class SecureChannel {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] cert;
    private final PrivateKey key;
    private final byte[] certHash;
    private byte version = 4;
    private byte[] sid, cMac, sMac, cKey, sKey, cIv, sIv;
    private int cSeq, sSeq;

    /** cert: DER X.509 with an RSA key of at most 2048 bits; key: its private key. */
    public SecureChannel(byte[] cert, PrivateKey key) throws GeneralSecurityException {
        this.cert = cert.clone();
        this.key = key;
        certHash = sha1(cert);
    }

    public boolean established() {
        return sid != null;
    }

    /** Answers a client hello (KSClient.keyInit): the new-profile reply or the server hello. */
    public byte[] hello(byte[] in) throws GeneralSecurityException {
        int t = in.length < 5 ? -1 : num(in, 3, 2);
        check(t >= 48 && in.length == 5 + t && in[0] == 1 && in[1] == 2 && in[5] == 2, "bad client hello");
        version = in[2];
        byte[] body = Arrays.copyOfRange(in, 5, in.length);
        if (t == 48 || !Arrays.equals(Arrays.copyOfRange(body, 27, 47), certHash))
            return concat(new byte[]{10, 2, version}, len(4 + cert.length, 2), new byte[]{0, 1}, len(cert.length, 2), cert);
        byte[] secret = rsaDecrypt(body, 48, t - 48);
        byte[] r = random(20), s = random(16);
        byte[] data = concat(new byte[]{20}, r, new byte[]{16}, s, certHash);
        byte[] kb = pHash(hmac(secret, data), data, 104);
        cMac = Arrays.copyOfRange(kb, 0, 20);
        sMac = Arrays.copyOfRange(kb, 20, 40);
        cKey = Arrays.copyOfRange(kb, 40, 56);
        sKey = Arrays.copyOfRange(kb, 56, 72);
        cIv = Arrays.copyOfRange(kb, 72, 88);
        sIv = Arrays.copyOfRange(kb, 88, 104);
        byte[] hs = concat(new byte[]{2, version}, new byte[]{20}, r, new byte[]{16}, s, new byte[]{1, 33, 0}, certHash);
        byte[] mac = hmac(sMac, sha1(concat(body, hs)));
        sid = s;
        cSeq = sSeq = 0;
        return concat(new byte[]{2, 2, version}, len(hs.length + 20, 2), hs, mac);
    }

    /** Seals data as a server record; ex selects the 4-byte length form (KSClient.decryptEx). */
    public byte[] seal(byte[] data, boolean ex) throws GeneralSecurityException {
        check(established(), "no session");
        int h = ex ? 8 : 6, n = data.length;
        int pad = version == 1 ? (16 - (n + h + 1) % 16) % 16 : 16 - (n + h) % 16;
        byte[] block = new byte[n + h + pad + (version == 1 ? 1 : 0)];
        System.arraycopy(concat(len(++sSeq, 4), len(n, h - 4), data), 0, block, 0, n + h);
        Arrays.fill(block, n + h, block.length, (byte) pad);
        byte[] c = seed(true, sKey, sIv, block);
        byte[] macked = concat(new byte[]{(byte) sid.length}, sid, len(c.length, h - 4), c);
        return concat(new byte[]{3, 2, version}, len(macked.length + 20, h - 4), macked, hmac(sMac, macked));
    }

    /** Opens a client record (KSClient.encrypt, or encryptEx when ex), checking MAC and sequence. */
    public byte[] open(byte[] in, boolean ex) throws GeneralSecurityException {
        check(established(), "no session");
        int hl = ex ? 7 : 5, ll = ex ? 4 : 2, p = hl + 1 + sid.length;
        check(in.length >= p + ll + 20 && in[0] == 3 && in[1] == 2 && num(in, 3, ll) == in.length - hl, "bad record");
        check(in[hl] == sid.length && Arrays.equals(Arrays.copyOfRange(in, hl + 1, p), sid), "bad session id");
        int cl = num(in, p, ll);
        p += ll;
        check(cl > 0 && cl % 16 == 0 && p + cl + 20 == in.length, "bad record length");
        byte[] mac = hmac(cMac, Arrays.copyOfRange(in, hl, in.length - 20));
        check(MessageDigest.isEqual(mac, Arrays.copyOfRange(in, in.length - 20, in.length)), "bad mac");
        byte[] block = seed(false, cKey, cIv, Arrays.copyOfRange(in, p, p + cl));
        check(num(block, 0, 4) == ++cSeq, "bad sequence number");
        int n = num(block, 4, ll);
        check(n >= 0 && n <= block.length - 4 - ll, "bad content length");
        return Arrays.copyOfRange(block, 4 + ll, 4 + ll + n);
    }

    /** Splits a KSClient.deuxEncrypt message made with this certificate: {publicInfo, privateInfo}. */
    public byte[][] deuxDecrypt(byte[] msg) throws GeneralSecurityException {
        int k = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
        check(msg.length >= k, "message too short");
        return new byte[][]{Arrays.copyOf(msg, msg.length - k), rsaDecrypt(msg, msg.length - k, k)};
    }

    private byte[] rsaDecrypt(byte[] in, int off, int n) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, key);
        return c.doFinal(in, off, n);
    }

    /** KSClient's key block: A1 = HMAC(s, seed), block_i = HMAC(s, A_i || seed), A_i+1 = HMAC(s, A_i). */
    private static byte[] pHash(byte[] secret, byte[] seed, int n) throws GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] a = hmac(secret, seed); out.size() < n; a = hmac(secret, a))
            out.write(hmac(secret, concat(a, seed)), 0, 20);
        return out.toByteArray();
    }

    static byte[] hmac(byte[] secret, byte[] data) throws GeneralSecurityException {
        Mac m = Mac.getInstance("HmacSHA1");
        m.init(new SecretKeySpec(secret, "HmacSHA1"));
        return m.doFinal(data);
    }

    static byte[] sha1(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    /** SEED-CBC without padding; in must be whole blocks. */
    static byte[] seed(boolean encrypt, byte[] key, byte[] iv, byte[] in) {
        try {
            return Ciphers.crypt(new SEEDEngine(), encrypt, false, key, iv, in);
        } catch (InvalidCipherTextException e) {
            throw new IllegalStateException(e); // unpadded CBC has no padding to reject
        }
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /** v as n bytes big-endian. */
    static byte[] len(int v, int n) {
        byte[] b = new byte[n];
        for (int i = n - 1; i >= 0; i--, v >>>= 8)
            b[i] = (byte) v;
        return b;
    }

    static int num(byte[] b, int off, int n) {
        int v = 0;
        for (int i = 0; i < n; i++)
            v = v << 8 | b[off + i] & 0xFF;
        return v;
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    static void check(boolean ok, String what) throws GeneralSecurityException {
        if (!ok)
            throw new GeneralSecurityException(what);
    }
}
