package com.selvetra.ks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** KSSign.getPwd: the keypad's cipher text (hex SEED-CBC, zero IV, PKCS#5 under the secure key). */
@RunWith(RobolectricTestRunner.class)
public class KeypadPwdTest {
    @Test
    public void getPwdDecryptsUnderTheSecureKeyOnly() throws Exception {
        byte[] key = Hex.decode("00112233445566778899aabbccddeeff");
        byte[] otherKey = Hex.decode("0f1e2d3c4b5a69788796a5b4c3d2e1f0");
        String cipher = keypad(TestPki.PASSWORD, key);

        assertEquals(TestPki.PASSWORD, KSSign.getPwd(cipher, key, "SEED"));
        assertNull(KSSign.getPwd(keypad(TestPki.PASSWORD, otherKey), key, "SEED"));
    }

    /** What the keypad hands over for typed text. */
    private static String keypad(String typed, byte[] key) throws Exception {
        BufferedBlockCipher c = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
        c.init(true, new ParametersWithIV(new KeyParameter(key), new byte[16]));
        byte[] in = typed.getBytes("UTF-8");
        byte[] out = new byte[c.getOutputSize(in.length)];
        int n = c.processBytes(in, 0, in.length, out, 0);
        n += c.doFinal(out, n);
        return Hex.toHexString(out, 0, n);
    }
}
