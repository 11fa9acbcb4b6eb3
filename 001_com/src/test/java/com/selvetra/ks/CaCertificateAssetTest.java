/*
 * Checks that listing CA certificates copies the bundled CA certificate asset into the NPKI tree
 * under the default storage root and reports it by subject name. It also checks that a certificate
 * file already on disk is left in place. The asset is read directly first, so the copied file and
 * the listed certificate can both be compared byte for byte.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

/** CA certificates shipped in the app's assets (NPKI/yessign/signCert.der, see test_config.properties). */
@RunWith(RobolectricTestRunner.class)
public class CaCertificateAssetTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void assetCaCertificateIsCopiedOnceAndListed() throws Exception {
        byte[] asset = new byte[4096];
        int n;
        try (InputStream in = context.getAssets().open("NPKI/yessign/signCert.der")) {
            n = in.read(asset);
        }
        // The buffer is trimmed to the n bytes the read returned, so the comparisons below see
        // only the file's content and not the zero tail of the 4096-byte buffer.
        asset = Arrays.copyOf(asset, n);
        String npki = KSCertificateLoader.getDefaultStorageRoot(context) + "/NPKI/";

        // The first listing is what copies the asset, so the file on disk is checked only after
        // this call.
        Vector<KSCertificate> list = KSCertificateLoader.getCACertificateList(context);
        assertEquals(1, list.size());
        assertEquals("Test yessignCA", list.get(0).getSubjectName());
        assertArrayEquals(asset, list.get(0).getCertByteArray());
        assertArrayEquals(asset, KSUtil.readFile(npki + "yessign/signCert.der"));
        // A CA folder with no asset is made and stays empty.
        assertTrue(new File(npki + "KISA").isDirectory());
        assertFalse(new File(npki + "KISA/signCert.der").exists());

        // A signCert.der already there is kept: the asset is copied only when it is missing.
        TestPki other = new TestPki();
        // Overwrites the copied file with a different CA certificate (false means overwrite, not
        // append). The next listing must report that certificate's subject, which shows the asset
        // is not copied over it a second time.
        KSUtil.saveFileAppend(npki + "yessign/signCert.der", other.caCert, false);
        list = KSCertificateLoader.getCACertificateList(context);
        assertEquals(1, list.size());
        assertEquals("yessignCA Class 2", list.get(0).getSubjectName());
    }
}
