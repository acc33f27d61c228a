package com.rentanix.classhelper;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Service log: lines go to ConnService_Log_yyyyMMdd.txt under getExternalFilesDir(null), one of the
 * log names LogStoragePolicy manages.
 */
public final class ServiceLogBuffer {
    private ServiceLogBuffer() {
    }

    public static synchronized void log(String tag, String msg) {
        Log.i(tag, msg);
        try {
            File dir = App.CTX.getExternalFilesDir(null);
            String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            try (FileWriter out = new FileWriter(new File(dir, "ConnService_Log_" + date + ".txt"), true)) {
                out.write(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + tag + " " + msg + "\n");
            }
        } catch (Exception e) {
            Log.w("ServiceLogBuffer", "write failed", e);
        }
    }
}
