package com.selvetra.ks;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The phone number that KSHsa's messages carry: the device's own line number, or one the caller
 * gives.
 */
final class KSPhoneInfo {
    // First byte of every HSA message header; the value is this library's choice, shared with the
    // HSA master it talks to.
    private static final byte PROTOCOL_HEADER = 0x01;

    private static String phoneNumber = "";

    private KSPhoneInfo() {
    }

    /**
     * Reads the device's line number (needs READ_PHONE_NUMBERS or READ_PHONE_STATE); a "+82"
     * prefix becomes "0" and every other non-digit is dropped.
     */
    static void setPhoneInfo(Context c) throws KSException {
        String number;
        try {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            number = tm == null ? null : tm.getLine1Number();
        } catch (SecurityException e) {
            throw new KSException(KSException.FAIL_HSA_PUT_PHONENUM);
        }
        if (number == null)
            throw new KSException(KSException.FAIL_HSA_PUT_PHONENUM);
        if (number.startsWith("+82"))
            number = "0" + number.substring(3);
        number = number.replaceAll("[^0-9]", "");
        if (number.length() == 0)
            throw new KSException(KSException.FAIL_HSA_PUT_PHONENUM);
        phoneNumber = number;
    }

    static void setPhoneInfo(String idn) {
        phoneNumber = idn == null ? "" : idn;
    }

    static String getPhoneNumber() {
        return phoneNumber;
    }

    static byte getProtocolHeader() {
        return PROTOCOL_HEADER;
    }
}
