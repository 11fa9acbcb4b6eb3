/*
 * Saves one generated certificate and key to the default store, lists them back, and checks that
 * checkPwd opens the stored key only with the password the key was encrypted under.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class CertificateStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedCertificateIsListedAndItsPasswordChecks() throws Exception {
        TestPki.User user = new TestPki().new User();
        byte[] cert = user.cert();

        // The three-argument save, with no KM pair.
        assertTrue(KSCertificateManager.saveCertAndKey(cert, user.keyFile(), context));

        Vector<KSCertificate> list = KSCertificateLoader.getUserCertificateList(context);
        assertEquals(1, list.size());
        KSCertificate found = list.get(0);
        assertEquals("Hong Gildong()0001", found.getSubjectName());
        // TestPki.PASSWORD is the password the key file was made with; another string makes
        // checkPwd return false.
        assertTrue(KSCertificateManager.checkPwd(found, TestPki.PASSWORD));
        assertFalse(KSCertificateManager.checkPwd(found, "wrong-password"));
    }
}
