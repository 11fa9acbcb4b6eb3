/*
 * Checks that keypad cipher text decrypts back to the typed password, and that bad input gives the
 * expected KSException codes or a null result. It covers two paths: TranskeyData and KSUtil with a
 * random, and the hex SEED form read by KSKoscom and KSSign.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dalronia.securedata.TranskeyData;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KeypadTest {
    private static final String TYPED = "typed-pw1!";

    /** Keypad cipher text gives back the typed password through TranskeyData and KSUtil. */
    @Test
    public void decryptsKeypadInput() throws Exception {
        byte[] random = TestPki.random20(), enc = TestPki.transkey(random, TYPED);
        TranskeyData data = new TranskeyData(random, enc);
        byte[] plain = data.getData();
        assertArrayEquals(TYPED.getBytes(), plain);
        // The test expects clear() to overwrite the very array that getData() returned, so the
        // caller's reference no longer holds the password.
        data.clear();
        assertFalse(Arrays.equals(TYPED.getBytes(), plain));
        assertArrayEquals(TYPED.getBytes(), KSUtil.getPasswdFromTranskeyEncData(random, enc));
        // Decrypting with a different random does not throw; it only yields bytes other than the
        // password.
        assertFalse(Arrays.equals(TYPED.getBytes(), KSUtil.getPasswdFromTranskeyEncData(TestPki.random20(), enc)));

        // Codes pair with bad by index: a null random gives -3801, and a 5-byte cipher text gives
        // -3802.
        int[] codes = {-3801, -3802};
        TranskeyData[] bad = {new TranskeyData(null, enc), new TranskeyData(random, new byte[5])};
        for (int i = 0; i < bad.length; i++) {
            try {
                bad[i].getData();
                fail();
            } catch (KSException e) {
                assertEquals(codes[i], e.errorCode);
            }
        }
        try {
            // KSUtil also refuses the 5-byte cipher text, but its error code is not checked here.
            KSUtil.getPasswdFromTranskeyEncData(random, new byte[5]);
            fail();
        } catch (KSException expected) {
        }
    }

    /** checkTransKey and KSSign.getPwd decrypt the keypad SDK's hex cipher text under the secure key only. */
    @Test
    public void checksKeypadSdkCipherText() throws Exception {
        byte[] key = Hex.decode("00112233445566778899aabbccddeeff");
        byte[] otherKey = Hex.decode("0f1e2d3c4b5a69788796a5b4c3d2e1f0");
        String hex = Hex.toHexString(TestPki.cbc(new SEEDEngine(), true, key, new byte[16], TYPED.getBytes()));
        assertEquals(TYPED, KSKoscom.checkTransKey(hex, key, "SEED"));
        assertEquals(TYPED, KSSign.getPwd(hex, key, "SEED"));
        // Under a different key, getPwd returns null instead of throwing.
        assertNull(KSSign.getPwd(hex, otherKey, "SEED"));
    }
}
