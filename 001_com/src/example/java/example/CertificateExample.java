/*
 * Runs the library end to end in one test. It registers a subscriber with the in-process CA,
 * starts the native core and issues a certificate through the CMP client. It then takes a
 * certificate from the stored list, makes a CMS signature with it, checks that signature with
 * BouncyCastle and changes the key password. Each step feeds the next: the two values given to
 * register are passed again to issue, and the password used at issue is the one given to sign and
 * changePwd.
 */
package example;

import android.content.Context;

import com.dalronia.securedata.SecureData;
import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateLoader;
import com.selvetra.ks.KSCertificateManager;
import com.selvetra.ks.KSCmp;
import com.selvetra.ks.KSSign;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Security;
import java.util.Hashtable;

import stubs.ca.CaServer;

/**
 * What an app does with the library: load the core, get a certificate issued, list it, sign with
 * it, change its password. Robolectric is the Android host and the CA stand-in runs in-process;
 * run with {@code mvn -B -Pexample verify}. It prints each result and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateExample {
    @Test
    public void run() throws Exception {
        // The host: an app context, the platform's BouncyCastle provider, a CA on 127.0.0.1.
        Context context = RuntimeEnvironment.getApplication();
        // BouncyCastle's provider is added before anything else runs, ahead of the CMS parsing and
        // verification further down.
        Security.addProvider(new BouncyCastleProvider());
        // Try-with-resources closes the CA server when the run ends, even if a step throws.
        try (CaServer ca = CaServer.start()) {
            ca.register("20261217", "A1B2C3D4", "Hong Gildong()0001", "TestBank", "KR", "8001011234567", false);

            // The native directory comes from the ks.native.dir system property; when it is unset,
            // getProperty returns null and that null is what libInitialize gets.
            System.out.println("1. libInitialize: " + KSCertificateManager.libInitialize(System.getProperty("ks.native.dir")));

            Hashtable<String, Object> issued = new KSCmp().issue("20261217", "A1B2C3D4", new SecureData("Passw0rd!".getBytes()),
                    "127.0.0.1", ca.port(), KSCmp.CMP_CA_DALRONIA, 2048, context);
            System.out.println("2. issue: " + issued.get("CODE") + " " + issued.get("MESSAGE"));

            System.out.println("3. certificates:");
            // If the list is empty this stays null, and the sign call below then receives null.
            KSCertificate certificate = null;
            for (KSCertificate c : KSCertificateLoader.getUserCertificateList(context)) {
                System.out.println("   " + c.getSubjectDn() + " | issuer " + c.getIssuerDn() + " | " + c.getPolicy() + " | expires "
                        + c.getExpiredTime());
                // The loop keeps the last certificate listed, so with several stored certificates
                // the signing uses the last one.
                certificate = c;
            }

            byte[] data = "transfer 10000 KRW to 123-456".getBytes();
            byte[] signature = KSSign.sign(KSSign.CMS, certificate, data, new SecureData("Passw0rd!".getBytes()));
            // Only the first signer in the CMS structure is taken and checked.
            SignerInformation signer = new CMSSignedData(signature).getSignerInfos().iterator().next();
            // The check uses the public key in the certificate's own DER bytes, the same way a
            // receiving server would.
            boolean verified = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(new X509CertificateHolder(certificate.getCertByteArray())));
            System.out.println("4. CMS signature: " + signature.length + " bytes, verifies at the server: " + verified);

            // String concatenation runs left to right, so changePwd runs before both checkPwd
            // calls, and the checks see the password after the change.
            System.out.println("5. changePwd: " + KSCertificateManager.changePwd(certificate, "Passw0rd!", "N3w-Passw0rd!")
                    + ", checkPwd old: " + KSCertificateManager.checkPwd(certificate, "Passw0rd!")
                    + ", new: " + KSCertificateManager.checkPwd(certificate, "N3w-Passw0rd!"));
        }
    }
}
