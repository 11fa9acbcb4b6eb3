/*
 * Builds PKI material for tests. Each instance makes a self-signed RSA CA, and its inner User
 * makes certificates signed by that CA plus matching key files encrypted by the library's KSPkcs8.
 * A User's certificate carries a policy and a subjectAltName whose VID hashes the identity number
 * with the User's 20-byte random. The same random goes into its key file, so a certificate and key
 * file from one User belong together. Static helpers load the native core, find a free loopback
 * port, extract PKCS#1 keys, run CBC, reproduce the keypad's password encryption, and mount or
 * unmount Robolectric's external storage.
 */
package com.selvetra.ks;

import android.content.Context;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Comparator;
import java.util.Date;
import java.util.stream.Stream;

/**
 * Test certificates: a CA made with BouncyCastle, user certificates it signs, and key files in the
 * library's own format (KSPkcs8).
 */
final class TestPki {
    static final String PASSWORD = "test1234!";
    static final String IDN = "8001011234567";
    static final String YESSIGN_PERSONAL = "1.2.410.200005.1.1.1";
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86_400_000L;

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Made on first use by userKeys and then kept for every later User in this class loader.
     */
    private static KeyPair sharedUserKeys;

    /**
     * A new 2048-bit CA pair per instance. As a field initializer it is ready before the
     * constructor body signs the CA certificate.
     */
    final KeyPair caKeys = rsa(2048);
    final X500Name caName;
    final byte[] caCert;

    TestPki() throws Exception {
        this("yessignCA Class 2", "yessign");
    }

    TestPki(String cn, String o) throws Exception {
        caName = new X500Name("CN=" + cn + ",O=" + o + ",C=KR");
        long now = System.currentTimeMillis();
        // Self-signed, since issuer and subject are both caName, with serial 1. It is valid from
        // one day back to 3650 days ahead, so it is already valid when a test starts.
        caCert = new JcaX509v3CertificateBuilder(caName, BigInteger.ONE, new Date(now - DAY), new Date(now + 3650 * DAY),
                caName, caKeys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded();
    }

    /** Loads the native core stand-in that the build makes in stubs/target/native. */
    static void loadCore() {
        // The directory comes from the ks.native.dir system property; if that property is unset,
        // the library gets null.
        KSCertificateManager.libInitialize(System.getProperty("ks.native.dir"));
    }

    /** A loopback port that nothing listens on. */
    static int deadPort() throws java.io.IOException {
        // Port 0 lets the system pick a free port. The socket closes on return, so the port is
        // left unbound, though something else could still take it later.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    static KeyPair rsa(int bits) {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(bits);
            return g.generateKeyPair();
        } catch (Exception e) {
            // Checked failures become unchecked, so rsa can run in field initializers such as
            // caKeys and, through userKeys, User.keys.
            throw new IllegalStateException(e);
        }
    }

    /** One 2048-bit pair reused by the tests that don't care which key a certificate holds. */
    static synchronized KeyPair userKeys() {
        // Synchronized so concurrent first callers don't each generate a pair; only the first
        // caller pays for the 2048-bit generation.
        if (sharedUserKeys == null)
            sharedUserKeys = rsa(2048);
        return sharedUserKeys;
    }

    static byte[] random20() {
        byte[] r = new byte[20];
        RANDOM.nextBytes(r);
        return r;
    }

    /** A user certificate and its key file. */
    final class User {
        final KeyPair keys = userKeys();
        final byte[] random = random20();
        /**
         * These fields are not final, so a test can change the subject, algorithm, policy,
         * identity number, serial or validity before calling cert.
         */
        String subject = "CN=Hong Gildong()0001,OU=personal,O=yessign,C=KR";
        String sigAlg = "SHA256withRSA";
        String policy = YESSIGN_PERSONAL;
        String idn = IDN;
        /**
         * Clearing the sign bit keeps the serial between 0 and 2^63 − 1.
         */
        BigInteger serial = BigInteger.valueOf(RANDOM.nextLong() & Long.MAX_VALUE);
        long notBefore = System.currentTimeMillis() - DAY;
        long notAfter = System.currentTimeMillis() + 365 * DAY;

        byte[] cert() throws Exception {
            X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(caName, serial, new Date(notBefore),
                    new Date(notAfter), new X500Name(subject), keys.getPublic());
            // A null policy or a null identity number leaves that extension out of the
            // certificate.
            if (policy != null)
                b.addExtension(Extension.certificatePolicies, false,
                        new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(policy))));
            if (idn != null)
                b.addExtension(Extension.subjectAlternativeName, false, vidAltName());
            // The CA key signs with sigAlg, and the VID hash in vidAltName also follows sigAlg.
            return b.build(new JcaContentSignerBuilder(sigAlg).build(caKeys.getPrivate())).getEncoded();
        }

        byte[] keyFile() throws Exception {
            return keyFile(PASSWORD.getBytes());
        }

        byte[] keyFile(byte[] password) throws Exception {
            // The PKCS#1 form of the key is encrypted under the password together with this User's
            // random, the same random that is hashed into the VID.
            return new KSPkcs8().EncryptedPrivateKeyInfo(pkcs1(keys.getPrivate()), password, random);
        }

        /** Saves the certificate and key file in the app's store and returns the stored certificate. */
        KSCertificate saved(Context context) throws Exception {
            // get(0) is this certificate only when the store held no certificates before.
            if (!KSCertificateManager.saveCertAndKey(cert(), keyFile(), context))
                throw new IllegalStateException("not saved");
            return KSCertificateLoader.getUserCertificateList(context).get(0);
        }

        /** otherName { identifyData, [0] { realName, { { { hashAlg, VID } } } } }: the VID comes last. */
        private GeneralNames vidAltName() throws Exception {
            // Any algorithm not starting with SHA256 falls back to SHA-1. SHA1withRSA gives SHA-1,
            // and so would SHA512withRSA.
            String hash = sigAlg.startsWith("SHA256") ? "SHA-256" : "SHA-1";
            MessageDigest md = MessageDigest.getInstance(hash);
            byte[] vid = md.digest(md.digest(new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[]{
                    new DERPrintableString(idn), new DERBitString(random)}).getEncoded()));
            ASN1EncodableVector hashed = new ASN1EncodableVector();
            // An AlgorithmIdentifier holding only the OID, with no parameters, matching the digest
            // chosen above.
            hashed.add(new DERSequence(new ASN1ObjectIdentifier(hash.equals("SHA-1") ? "1.3.14.3.2.26" : "2.16.840.1.101.3.4.2.1")));
            hashed.add(new DEROctetString(vid));
            // The real name is fixed, whatever the subject field says.
            DERSequence identify = new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[]{
                    new DERUTF8String("Hong Gildong"),
                    new DERSequence(new DERSequence(new DERSequence(hashed)))});
            DERSequence otherName = new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[]{
                    new ASN1ObjectIdentifier("1.2.410.200004.10.1.1"), new DERTaggedObject(true, 0, identify)});
            return new GeneralNames(new GeneralName(GeneralName.otherName, otherName));
        }
    }

    /** The DER PKCS#1 RSAPrivateKey inside a JCA private key. */
    static byte[] pkcs1(PrivateKey key) throws Exception {
        // getEncoded gives a PKCS#8 PrivateKeyInfo; parsePrivateKey pulls out the inner
        // RSAPrivateKey, which is then encoded on its own.
        return PrivateKeyInfo.getInstance(key.getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded();
    }

    /** CBC with PKCS#7 padding under a BouncyCastle block engine. */
    static byte[] cbc(BlockCipher engine, boolean encrypt, byte[] key, byte[] iv, byte[] data) throws Exception {
        // PaddedBufferedBlockCipher pads with PKCS#7 unless it is given another padding.
        PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(engine));
        c.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        // getOutputSize is only an upper bound, so the copy keeps just what processBytes and
        // doFinal wrote. For 5 bytes under a 16-byte engine, encryption writes 0 bytes and then
        // 16. Decrypting those 16 writes 0 and then 5 once the padding is stripped. Bad padding
        // makes doFinal throw.
        byte[] out = new byte[c.getOutputSize(data.length)];
        int n = c.processBytes(data, 0, data.length, out, 0);
        return java.util.Arrays.copyOf(out, n + c.doFinal(out, n));
    }

    /**
     * What the secure keypad hands over for a typed password: SEED-CBC of the password and a zero
     * byte, under PBKDF2-HMAC-SHA1(random, 20 zero bytes, 1024) and the library's IV through KSUtil.codec.
     */
    static byte[] transkey(byte[] random, String password) throws Exception {
        // transKeyIV is private and static, hence the calls to setAccessible and get(null).
        Field f = KSUtil.class.getDeclaredField("transKeyIV");
        f.setAccessible(true);
        PKCS5S2ParametersGenerator g = new PKCS5S2ParametersGenerator(new SHA1Digest());
        // The random is the PBKDF2 password and the 20 zero bytes are the salt. Asking for 128
        // bits gives a 16-byte SEED key.
        g.init(random, new byte[20], 1024);
        byte[] key = ((KeyParameter) g.generateDerivedParameters(128)).getKey();
        // The trailing zero char is encoded along with the password, in the platform default
        // charset.
        return cbc(new SEEDEngine(), true, key, KSUtil.codec((byte[]) f.get(null)), (password + "\0").getBytes());
    }

    /**
     * Mounts the external storage, empty, at KSCertificateDirectory.SDCARD_ROOT (read once per class
     * loader), so the library's static and per-call card paths agree as on a device.
     */
    static String mountCard() throws Exception {
        // Unmounting first wipes anything left by earlier tests, so the folder is recreated empty.
        String sd = unmountCard();
        new File(sd).mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(sd));
        // "mounted" and "removed" are the values of Environment.MEDIA_MOUNTED and MEDIA_REMOVED.
        ShadowEnvironment.setExternalStorageState("mounted");
        return sd;
    }

    /** Empties the card folder, which outlives the test that made it, and unmounts it. */
    static String unmountCard() throws Exception {
        String sd = KSCertificateDirectory.SDCARD_ROOT;
        ShadowEnvironment.setExternalStorageState("removed");
        if (new File(sd).exists())
            try (Stream<Path> s = Files.walk(Paths.get(sd))) {
                // Reverse order puts each path before its parent, so every directory is already
                // empty when it is deleted. A failed delete is ignored.
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        return sd;
    }
}
