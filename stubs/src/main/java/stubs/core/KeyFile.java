package stubs.core;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.engines.SEEDEngine;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Stands in for the native core's key-file codec: the library's key files (what KSPkcs8 writes).
 * EncryptedPrivateKeyInfo under pbeWithSHA1AndSEED1 (1.2.410.200004.1.15): PBKDF1-SHA1 over
 * password||salt (8-byte salt, 1024 rounds), key = DK[0..16), IV = SHA1(DK[16..20))[0..16),
 * SEED-CBC with PKCS#5 padding; inside, a PrivateKeyInfo whose attributes end with the VID
 * random attribute, so the 20-byte random is its last 20 bytes. Only this scheme is read.
 */
final class KeyFile {
    static final ASN1ObjectIdentifier PBE_SHA1_SEED1 = new ASN1ObjectIdentifier("1.2.410.200004.1.15");
    static final ASN1ObjectIdentifier VID_RANDOM = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3");
    private static final SecureRandom RANDOM = new SecureRandom();

    private KeyFile() {
    }

    /** The key file for a DER PKCS#1 RSAPrivateKey and its VID random, under pwd. */
    static byte[] encrypt(byte[] pkcs1, byte[] pwd, byte[] random) throws Exception {
        ASN1EncodableVector info = new ASN1EncodableVector();
        info.add(new ASN1Integer(0));
        info.add(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE));
        info.add(new DEROctetString(pkcs1));
        info.add(new DERTaggedObject(false, 0, new DERSet(new DERSequence(new ASN1Encodable[]{
                VID_RANDOM, new DERSet(new DERBitString(random))}))));
        byte[] salt = new byte[8];
        RANDOM.nextBytes(salt);
        byte[] enc = seed(true, new DERSequence(info).getEncoded(), pwd, salt, 1024);
        return new DERSequence(new ASN1Encodable[]{
                new DERSequence(new ASN1Encodable[]{PBE_SHA1_SEED1,
                        new DERSequence(new ASN1Encodable[]{new DEROctetString(salt), new ASN1Integer(1024)})}),
                new DEROctetString(enc)}).getEncoded();
    }

    /**
     * Opens a key file: {PKCS#1 key, 20-byte random}, or null when the password is wrong.
     * Throws on a file it can't read (another scheme, not DER).
     */
    static byte[][] decrypt(byte[] file, byte[] pwd) throws Exception {
        ASN1Sequence epki = ASN1Sequence.getInstance(file);
        ASN1Sequence alg = ASN1Sequence.getInstance(epki.getObjectAt(0));
        if (!PBE_SHA1_SEED1.equals(alg.getObjectAt(0)))
            throw new IllegalArgumentException("unsupported key file scheme " + alg.getObjectAt(0));
        ASN1Sequence params = ASN1Sequence.getInstance(alg.getObjectAt(1));
        byte[] salt = ASN1OctetString.getInstance(params.getObjectAt(0)).getOctets();
        int rounds = ASN1Integer.getInstance(params.getObjectAt(1)).intValueExact();
        byte[] info;
        try {
            info = seed(false, ASN1OctetString.getInstance(epki.getObjectAt(1)).getOctets(), pwd, salt, rounds);
            ASN1Sequence pki = ASN1Sequence.getInstance(info);
            byte[] pkcs1 = ASN1OctetString.getInstance(pki.getObjectAt(2)).getOctets();
            return new byte[][]{pkcs1, Arrays.copyOfRange(info, info.length - 20, info.length)};
        } catch (Exception wrongPassword) {
            return null;
        }
    }

    private static byte[] seed(boolean encrypt, byte[] in, byte[] pwd, byte[] salt, int rounds) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(pwd);
        byte[] dk = sha1.digest(salt);
        for (int i = 1; i < rounds; i++)
            dk = sha1.digest(dk);
        byte[] iv = Arrays.copyOf(sha1.digest(Arrays.copyOfRange(dk, 16, 20)), 16);
        return Ciphers.crypt(new SEEDEngine(), encrypt, true, Arrays.copyOf(dk, 16), iv, in);
    }
}
