/*
 * Produces random byte arrays from a SecureRandom, filling a reused 20-byte buffer on each draw
 * and copying it into the output in chunks. When shouldDebug is true, it instead returns bytes
 * that are all ASCII '0'.
 */
package com.selvetra.ks;

import java.security.SecureRandom;

class KSRand
{
    private int randomNum;
    private byte[] randomValue;
    private short randomSeq;
    private byte[] randomKey;
    private boolean shouldDebug;   // for debug
    private final SecureRandom secureRandom = new SecureRandom();

    public KSRand()
    {
    	randomKey = new byte[]{ (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
    							(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };
    	randomNum = 20;
    	randomValue = new byte[randomNum];
        randomSeq = 0;
    }

    public KSRand(short i)
    {
    	randomKey = new byte[]{ (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
    							(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };
    	randomNum = 20;
    	randomValue = new byte[randomNum];
        randomSeq = i;
    }
	
    public byte []getRandByte(int len)
    {
        if (shouldDebug)
        {
            byte []randoms = new byte[len];

            for (int i = 0; i < len; i++)
            {
                randoms[i] = '0';
            }

            return randoms;
        }

        int pos = 0;
        byte []randoms = new byte[len];

        // Copies full 20-byte chunks while more than 20 bytes remain, then one final copy. For len
        // 45 that is 20, 20 and 5 bytes from three draws; for len 8 it uses 8 bytes of a single
        // draw.
        while ((len-pos) > randomNum)
        {
            randEngine();
            System.arraycopy(randomValue, 0, randoms, pos, randomNum);

            pos+=randomNum;
        }

        if ((len-pos) > 0)
        {
            randEngine();
            System.arraycopy(randomValue, 0, randoms, pos, len-pos);
        }

        return randoms;
    }

    private void randEngine()
    {
        // Overwrites randomValue in place, so each copy out of it must finish before the next
        // call.
        secureRandom.nextBytes(randomValue);
	}

}
