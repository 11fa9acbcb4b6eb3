package com.selvetra.kslog;

import android.util.Log;

import com.selvetra.ks.KSHex;

/**
 * Debug hex dumps of protocol bytes; written only when the "KSLog" tag is loggable at DEBUG level,
 * which it is not by default on a device.
 */
public final class KSLog {
    private static final String TAG = "KSLog";

    private KSLog() {
    }

    public static void printHex(String label, byte[] data) {
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, label + " : " + (data == null ? "null" : KSHex.encodeUpperSpace(data)));
    }
}
