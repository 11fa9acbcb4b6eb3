/*
 * Exercises the native core through KSCertificateManager.libInitialize, KSNative's digest, cipher
 * and signature-algorithm helpers, and NSHCData keypad decryption. Each result is checked against
 * JDK or BouncyCastle output. Tests that use the core call TestPki.loadCore first, either directly
 * or through core(). The loading test depends on call order, since each libInitialize form reports
 * a different code once the library has been loaded.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalronia.securedata.NSHCData;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Loading the native core, its public helpers, and the keypad password that goes through it. */
@RunWith(RobolectricTestRunner.class)
public class NativeCoreTest {
    private static final String LIB = "libKeySharp_Android_Core.so";
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Context context = RuntimeEnvironment.getApplication();

    /** KSNative loads its library once per class loader, so only the codes and a working call can be seen. */
    @Test
    public void coreLoadsFromLibraryPathFolderAndAppLibFolder() throws Exception {
        // The folder holding the built library comes from the ks.native.dir system property;
        // without it, new File(null) throws NullPointerException.
        File dir = new File(System.getProperty("ks.native.dir"));
        // A folder without the library and an app whose lib folder is still empty both report
        // -3703; the no-argument form reports -3701.
        assertEquals(-3703, KSCertificateManager.libInitialize(new File(dir, "missing").getPath()));
        assertEquals(-3703, KSCertificateManager.libInitialize(context));
        assertEquals(-3701, KSCertificateManager.libInitialize());

        File appLib = new File(context.getApplicationInfo().dataDir, "lib");
        // mkdirs must create the folder here, so this assertion fails if the folder already
        // exists.
        assertTrue(appLib.mkdirs());
        Files.copy(new File(dir, LIB).toPath(), new File(appLib, LIB).toPath());
        // Once the library sits in the app's lib folder, the context form reports -3700. The path
        // form, called afterwards, reports -3702 even though dir holds the same library.
        assertEquals(-3700, KSCertificateManager.libInitialize(context));
        assertEquals(-3702, KSCertificateManager.libInitialize(dir.getPath()));

        byte[] md = new byte[32];
        // SHA256 returns the digest length, 32, and writes the digest into md.
        assertEquals(32, KSNative.getInstance().SHA256(md, "abc".getBytes(), 3));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("abc".getBytes()), md);
    }

    @Test
    public void publicHelpersMatchJdkAndBouncyCastle() throws Exception {
        KSNative core = core();
        byte[] data = random(48);
        // out and back are reused across calls, so each check compares only as many bytes as that
        // call reported.
        byte[] out = new byte[64];
        byte[] back = new byte[64];
        assertEquals(20, core.SHA1(out, data, data.length));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data), Arrays.copyOf(out, 20));
        assertEquals(16, core.MD5(out, data, data.length));
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), Arrays.copyOf(out, 16));

        byte[] key = random(32);
        byte[] iv = random(16);
        byte[] aes = encrypt("AES/CBC/PKCS5Padding", "AES", key, iv, data);
        // With 1 as the last argument the core pads: 48 bytes of input become 64, a full extra
        // 16-byte block, exactly as JDK PKCS5Padding does.
        assertEquals(64, core.AESencrypt(out, data, 48, key, 32, iv, 16, (byte) 1));
        assertArrayEquals(aes, out);
        assertEquals(48, core.AESdecrypt(back, aes, 64, key, 32, iv, 16, (byte) 1));
        assertArrayEquals(data, Arrays.copyOf(back, 48));
        // With 16 as the key length and 0 as the last argument, the core runs AES-128 on the first
        // 16 key bytes without padding, so 48 bytes stay 48. The tail of out still holds the
        // previous result and is not compared.
        assertEquals(48, core.AESencrypt(out, data, 48, key, 16, iv, 16, (byte) 0));
        assertArrayEquals(encrypt("AES/CBC/NoPadding", "AES", Arrays.copyOf(key, 16), iv, data), Arrays.copyOf(out, 48));

        byte[] seedKey = random(16);
        assertEquals(48, core.SEED_encrypt(out, data, 48, seedKey, 16, iv, 16));
        assertArrayEquals(Arrays.copyOf(TestPki.cbc(new SEEDEngine(), true, seedKey, iv, data), 48), Arrays.copyOf(out, 48));
        assertEquals(48, core.SEED_decrypt(back, out, 48, seedKey, 16, iv, 16));
        assertArrayEquals(data, Arrays.copyOf(back, 48));

        // TDES decrypts without unpadding: KSPkcs5 checks and strips the padding itself.
        byte[] tdesKey = random(24);
        byte[] iv8 = random(8);
        byte[] tdes = encrypt("DESede/CBC/PKCS5Padding", "DESede", tdesKey, iv8, data);
        // 48 bytes padded to an 8-byte block give 56 bytes of cipher text; after decryption, bytes
        // 48 to 55 keep the padding value 8.
        assertEquals(56, core.TDES_decrypt(back, tdes, 56, tdesKey, 24, iv8, 8));
        assertArrayEquals(data, Arrays.copyOf(back, 48));
        assertEquals(8, back[55]);

        TestPki.User user = new TestPki().new User();
        // The same user certificate yields 20 with TestPki's default algorithm, 2 for SHA1withRSA
        // and -1102 for MD5withRSA. cert() is called again after each change so the new algorithm
        // takes effect.
        assertEquals(20, core.getSignAlg(user.cert()));
        user.sigAlg = "SHA1withRSA";
        assertEquals(2, core.getSignAlg(user.cert()));
        user.sigAlg = "MD5withRSA";
        assertEquals(-1102, core.getSignAlg(user.cert()));
    }

    /** The keypad data as the keypad makes it: AES-256-CBC under keys mixed from its public key. */
    @Test
    public void keypadPasswordComesBackWithoutTrailingBytes() throws Exception {
        TestPki.loadCore();
        byte[] raw = random(48);
        // 48 random bytes encode to 64 Base64 characters, so p[i + 56] with i up to 7 stays inside
        // p.
        String pub = Base64.getEncoder().encodeToString(raw);
        byte[] p = pub.getBytes();
        byte[] nsc = new byte[8];
        // Each of the 8 bytes ANDs four characters spaced 8 apart in the first half, then XORs
        // that with the OR of the four matching characters in the second half.
        for (int i = 0; i < 8; i++)
            nsc[i] = (byte) ((p[i] & p[i + 8] & p[i + 16] & p[i + 24]) ^ (p[i + 32] | p[i + 40] | p[i + 48] | p[i + 56]));
        byte[] pubHex = hexMd5(p);
        byte[] secHex = hexMd5(nsc);
        // coworkerCode is private, so reflection reads it; the clone keeps the XOR below from
        // changing the instance's own array.
        Field coworker = NSHCData.class.getDeclaredField("coworkerCode");
        coworker.setAccessible(true);
        byte[] mixed = ((byte[]) coworker.get(new NSHCData(pub, "00"))).clone();
        // The first 32 bytes are XORed with the hex MD5 of p, with p itself and with the hex MD5
        // of nsc. hexMd5 of the result is the 32-byte AES-256 key, and the first 16 bytes of
        // hexMd5(raw) are the IV.
        for (int i = 0; i < 32; i++)
            mixed[i] ^= pubHex[i] ^ p[i] ^ secHex[i];
        // The 20 bytes of the second password pad to two cipher blocks; getData must return
        // exactly the typed bytes, with the padding removed.
        for (String typed : new String[]{TestPki.PASSWORD, "twenty-characters-1!"}) { // one block, and more than one
            byte[] enc = encrypt("AES/CBC/PKCS5Padding", "AES", hexMd5(mixed), Arrays.copyOf(hexMd5(raw), 16), typed.getBytes());
            assertArrayEquals(typed.getBytes(), new NSHCData(pub, Hex.toHexString(enc)).getData());
        }
    }

    /**
     * Loads the core before returning the shared KSNative instance.
     */
    private static KSNative core() {
        TestPki.loadCore();
        return KSNative.getInstance();
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /**
     * Returns the lowercase hex of the MD5 digest as 32 ASCII bytes, not the 16 raw digest bytes.
     */
    private static byte[] hexMd5(byte[] in) throws Exception {
        return Hex.toHexString(MessageDigest.getInstance("MD5").digest(in)).getBytes();
    }

    /**
     * Encrypts with the JDK provider, giving reference cipher text to compare the native results
     * against.
     */
    private static byte[] encrypt(String transformation, String alg, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance(transformation);
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg), new IvParameterSpec(iv));
        return c.doFinal(data);
    }
}
