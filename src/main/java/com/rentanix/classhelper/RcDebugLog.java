package com.rentanix.classhelper;

import android.util.Log;

/** Debug log of the remote-control and annotation services. */
public final class RcDebugLog {
    private RcDebugLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
        LogBuffer.e(tag, msg, t);
    }
}
