package com.rentanix.classhelper;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Diagnostic event log: one line per event in diagnostics/aic_diag_yyyyMMdd.log under
 * getExternalFilesDir(null), kept within LogStoragePolicy's limits.
 */
public final class DiagnosticLog {
    private static final String TAG = "AIC-DIAG";
    private static File logFile;

    private DiagnosticLog() {
    }

    public static synchronized void init(Context context) {
        File dir = new File(context.getExternalFilesDir(null), "diagnostics");
        dir.mkdirs();
        String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        logFile = new File(dir, "aic_diag_" + date + ".log");
        LogStoragePolicy.trimIfNeeded(context, logFile);
    }

    public static void event(String tag, String msg) {
        write("EVENT", tag, msg, null);
    }

    public static void warn(String tag, String msg) {
        write("WARN", tag, msg, null);
    }

    public static void critical(String tag, String msg) {
        write("CRITICAL", tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable t) {
        write("ERROR", tag, msg, t);
    }

    /** Memory and thread figures of this process, for the line that asks for them. */
    public static String snapshot() {
        Runtime rt = Runtime.getRuntime();
        long usedKb = (rt.totalMemory() - rt.freeMemory()) / 1024;
        return "heapUsedKb=" + usedKb + " heapMaxKb=" + rt.maxMemory() / 1024 + " threads=" + Thread.activeCount();
    }

    private static synchronized void write(String level, String tag, String msg, Throwable t) {
        Log.println(t != null || "CRITICAL".equals(level) ? Log.ERROR : Log.INFO, TAG, tag + " " + msg);
        if (logFile == null) return;
        try (FileWriter out = new FileWriter(logFile, true)) {
            String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
            out.write(time + " " + level + " " + tag + " " + msg + "\n");
            if (t != null) out.write(Log.getStackTraceString(t) + "\n");
        } catch (Exception e) {
            Log.w(TAG, "write failed", e);
        }
    }
}
