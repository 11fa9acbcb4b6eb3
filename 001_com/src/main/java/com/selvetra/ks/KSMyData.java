/*
 * Wraps one native call that builds an output buffer from request info, an auth code and extra
 * data, packing five boolean options into a flag byte and turning native errors into exceptions.
 */
package com.selvetra.ks;

public class KSMyData {
    /**
     * Flag bits passed to the native call: useCryptNo : 10000, useHash :
     * 01000, useNum : 00100, useBirth : 00010, useIRNo : 00001
     */
    public static byte[] UCPIDRequestInfo(boolean useCryptNo, boolean useHash, boolean useNum, boolean useBirth, boolean useIRNo, byte[] requestInfo,
            byte[] authCode, byte[] exData) throws KSException {
        // output buffer = 200 + auth
        byte[] outData = new byte[200 + authCode.length];
        int ret;
        // The bits are summed, so useCryptNo plus useNum gives 0x10 + 4 = 0x14; each option has
        // its own bit, so no carry occurs.
        byte useFlag = 0;
        if (useCryptNo)
            useFlag = (byte) 0x10;
        if (useHash)
            useFlag += 8;
        if (useNum)
            useFlag += 4;
        if (useBirth)
            useFlag += 2;
        if (useIRNo)
            useFlag++;
        ret = KSNative.getInstance().UCPIDRequestInfo(outData, requestInfo, requestInfo.length, authCode, authCode.length, useFlag, exData, exData.length);
        if (ret < 0) {
            // Native codes -1 to -4 map to -3901 to -3904, and any other negative code becomes
            // -3905.
            if (ret == -1)
                ret = -3901;
            else if (ret == -2)
                ret = -3902;
            else if (ret == -3)
                ret = -3903;
            else if (ret == -4)
                ret = -3904;
            else
                ret = -3905;
            throw new KSException(ret);
        } else {
            // A non-negative return is taken as the byte count written, so only that prefix of
            // outData is returned.
            byte[] real = new byte[ret];
            System.arraycopy(outData, 0, real, 0, ret);
            return real;
        }
    }

}
