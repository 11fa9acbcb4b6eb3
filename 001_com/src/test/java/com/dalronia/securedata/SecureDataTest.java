/*
 * Checks SecureData on a Robolectric host, which Parcel needs. It covers the round trip of a
 * password, the wiping of handed-out plaintext by clear, replacement through setData, transfer
 * through a Parcel and the error paths for empty input.
 */
package com.dalronia.securedata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.selvetra.ks.KSException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SecureDataTest {
    /** The password is kept encrypted, given back on demand, wiped by clear and carried through a Parcel. */
    @Test
    public void protectsPasswordInMemory() throws Exception {
        byte[] secret = "secret-pw1!".getBytes();
        SecureData d = new SecureData(secret);
        assertTrue(d.hasData());
        byte[] plain = d.getData();
        assertArrayEquals(secret, plain);
        d.clear();
        // clear overwrote the array that getData handed out earlier. The next line shows the
        // stored value is untouched, so clear wipes released plaintext and not the protected copy.
        assertFalse(Arrays.equals(secret, plain));
        assertArrayEquals(secret, d.getData());
        assertEquals(SecureData.ERR_SECUREDATA_NORMAL, d.setData("other-pw2@".getBytes()));
        assertArrayEquals("other-pw2@".getBytes(), d.getData());

        Parcel parcel = Parcel.obtain();
        d.writeToParcel(parcel, 0);
        // The parcel is rewound so that createFromParcel reads from the first byte written.
        parcel.setDataPosition(0);
        SecureData back = (SecureData) SecureData.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertArrayEquals("other-pw2@".getBytes(), back.getData());

        SecureData empty = new SecureData();
        assertFalse(empty.hasData());
        // An empty array is rejected with a returned code, and the same code is kept for
        // getLastError.
        assertEquals(SecureData.ERR_SECUREDATA_PLAINTEXTISEMPTY, empty.setData(new byte[0]));
        assertEquals(SecureData.ERR_SECUREDATA_PLAINTEXTISEMPTY, empty.getLastError());
        try {
            // An instance that never held data throws EMPTY_PROTECTED_DATA on getData instead of
            // returning an empty array.
            empty.getData();
            fail();
        } catch (KSException e) {
            assertEquals(KSException.EMPTY_PROTECTED_DATA, e.errorCode);
        }
    }
}
