/*
 * Checks two request builders. KSNative.pkcs10_CertReq returns non-null, and its PKCS#10 request
 * and private key are read back from static fields of CertReq after the call.
 * KSMyData.UCPIDRequestInfo returns a DER sequence that is checked element by element, along with
 * its error codes.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Requests the native core builds: PKCS#10 with a new key, and the personal-information consent request. */
@RunWith(RobolectricTestRunner.class)
public class NativeRequestTest {
    @Before
    public void loadCore() {
        TestPki.loadCore();
    }

    @Test
    public void pkcs10RequestVerifiesNamesTheSubjectAndMatchesItsKey() throws Exception {
        KSNative core = KSNative.getInstance();
        // A non-null result marks success; the request and key themselves land in the static
        // fields CertReq.CertRequest and CertReq.Key.
        assertNotNull(core.pkcs10_CertReq("KR", "Seoul", "", "yessign", "personal", "Hong Gildong", 2048));
        PKCS10CertificationRequest req = new PKCS10CertificationRequest(CertReq.CertRequest);
        // The request is signed with its own key, so its signature checks against the public key
        // it carries.
        assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(req.getSubjectPublicKeyInfo())));
        // The empty third argument adds no name part: the subject holds only C, ST, O, OU and CN.
        assertEquals(new X500Name("C=KR,ST=Seoul,O=yessign,OU=personal,CN=Hong Gildong"), req.getSubject());
        RSAPrivateKey key = RSAPrivateKey.getInstance(CertReq.Key);
        RSAPublicKey pub = RSAPublicKey.getInstance(req.getSubjectPublicKeyInfo().parsePublicKey());
        // The stored private key must have the same modulus and exponent as the request's public
        // key, and the 2048 passed in must be its bit length.
        assertEquals(pub.getModulus(), key.getModulus());
        assertEquals(pub.getPublicExponent(), key.getPublicExponent());
        assertEquals(2048, key.getModulus().bitLength());

        // With null fields and a key size of 0, the call returns null instead of throwing.
        assertNull(core.pkcs10_CertReq("KR", null, null, "yessign", null, "Hong", 0));
    }

    @Test
    public void consentRequestCarriesRequestFlagsAndAuthCodeAndItsCodes() throws Exception {
        byte[] info = "name and birth date, for account opening".getBytes();
        byte[] auth = "A1B2C3D4E5".getBytes();
        byte[] ex = {1, 2, 3};
        ASN1Sequence req = ASN1Sequence.getInstance(KSMyData.UCPIDRequestInfo(true, false, true, false, true, info, auth, ex));
        assertArrayEquals(info, ASN1OctetString.getInstance(req.getObjectAt(0)).getOctets());
        // The five flags true, false, true, false, true fill the top five bits as 10101000, which
        // is 0xA8 with 3 unused bits.
        assertEquals(new DERBitString(new byte[]{(byte) 0xA8}, 3), req.getObjectAt(1));
        assertArrayEquals(auth, ASN1OctetString.getInstance(req.getObjectAt(2)).getOctets());
        // The fourth element is context-tagged with implicit tagging, so it is read with explicit
        // set to false.
        assertArrayEquals(ex, ASN1OctetString.getInstance((ASN1TaggedObject) req.getObjectAt(3), false).getOctets());

        // An empty info gives -3901, an empty auth code -3902, every flag false -3903, and a
        // 300-byte info -3904. The 40-byte info used above passes.
        assertEquals(-3901, code(() -> KSMyData.UCPIDRequestInfo(true, false, false, false, false, new byte[0], auth, ex)));
        assertEquals(-3902, code(() -> KSMyData.UCPIDRequestInfo(true, false, false, false, false, info, new byte[0], ex)));
        assertEquals(-3903, code(() -> KSMyData.UCPIDRequestInfo(false, false, false, false, false, info, auth, ex)));
        assertEquals(-3904, code(() -> KSMyData.UCPIDRequestInfo(true, false, false, false, false, new byte[300], auth, ex)));
    }

    /**
     * Returns the error code of the KSException that the call must throw.
     */
    private static int code(ThrowingRunnable call) {
        return assertThrows(KSException.class, call).errorCode;
    }
}
