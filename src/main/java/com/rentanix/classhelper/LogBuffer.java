/*
 * Writes the app's error messages to a dated text file in the app-specific external files
 * directory and saves logcat snapshots and a live logcat stream beside it, all named with the
 * appbug_ prefix. init must run first, because it sets both the context and the file that write
 * appends to, and write does nothing while logFile is null. After writing, each path hands its
 * files to LogStoragePolicy as protected, so the size trim never deletes the file just written or
 * the current daily log. State is kept in static fields, so it is shared by every caller in the
 * process.
 */
package com.rentanix.classhelper;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;

public class LogBuffer {
    private static File logFile;
    private static Thread logcatThread;
    /**
     * Set when a capture starts and cleared by the capture thread when it ends. It keeps
     * startRealTimeLogCapture from starting a second thread and also ends that thread's read loop.
     */
    private static boolean isCapturing = false;
    /**
     * Holds the uptime of the last accepted saveManualLog call, used to ignore repeats within 60
     * seconds. Uptime does not jump when the wall clock is changed.
     */
    private static volatile long sLastManualSaveUptimeMs = 0L;

    private static Process logcatProcess;

    private static Context appContext;

    private static ScheduledExecutorService scheduler;
    private static final long DUMP_INTERVAL_MS = 300_000;

    /**
     * Keeps at most five appbug_*.txt files after cleanupOldLogs runs, and stops appending to the
     * daily log once it passes 1 MiB.
     */
    private static final int MAX_LOG_FILES = 5;
    private static final long MAX_LOG_FILE_SIZE = 1024 * 1024;

    private static final long FLUSH_INTERVAL_MS = 1_000L;
    private static final int FLUSH_LINE_BATCH = 50;

    public static final String APPBUG_PREFIX = "appbug_";

    /**
     * init can be called again: each call prunes old files and points logFile at a name carrying
     * the current yyyyMMdd date. Messages written after midnight therefore reach a new file only
     * once init runs again.
     */
    public static void init(Context context) {
        appContext = context != null ? context.getApplicationContext() : null;
        File dir = context.getExternalFilesDir(null);
        if (dir == null) return;
        cleanupOldLogs(dir);
        String date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        logFile = new File(dir, APPBUG_PREFIX + "myapp_log_" + date + ".txt");
        LogStoragePolicy.trimNow(context, logFile);
    }

    private static void cleanupOldLogs(File dir) {
        // Only appbug_*.txt files are counted. For example, with 8 matches sorted oldest-modified
        // first, indices 0 to 2 are deleted so the 5 newest remain.
        File[] files = dir.listFiles((d, name) -> name.startsWith(APPBUG_PREFIX) && name.endsWith(".txt"));
        if (files != null && files.length > MAX_LOG_FILES) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            for (int i = 0; i < files.length - MAX_LOG_FILES; i++) {
                files[i].delete();
            }
        }
    }

    public static void d(String tag, String msg) {
    }

    /**
     * Errors go both to logcat and, through write, to the daily file.
     */
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        write(tag, "ERROR", msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
        // The stack trace is appended on its own line so the file keeps the full trace.
        String fullMsg = msg + "\n" + Log.getStackTraceString(t);
        write(tag, "ERROR", fullMsg);
    }

    private static void write(String tag, String level, String msg) {
        if (logFile == null) return;

        // Once the file passes 1 MiB, new messages are dropped from the file until init switches
        // to a new day's file, though e() still sends them to logcat. The size check runs before
        // the append, so the last message can take the file slightly past the limit.
        if (logFile.exists() && logFile.length() > MAX_LOG_FILE_SIZE) {
            Log.w("LogBuffer", "⚠️ 로그 파일 용량 초과로 기록 중단됨");
            return;
        }

        String timeStamp = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
        String logMsg = "[" + timeStamp + "][" + level + "][" + tag + "] " + msg;

        // Opening the file in append mode for each message keeps no handle open between calls. The
        // time-throttled trim then runs with logFile protected, and it does nothing while
        // appContext is null.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(logMsg + "\n");
        } catch (IOException e) {
            Log.e("LogBuffer", "❌ 로그 파일 쓰기 실패", e);
        }
        LogStoragePolicy.trimIfNeeded(nullSafeContext(), logFile);
    }

    private static android.content.Context nullSafeContext() {
        return appContext;
    }

    /**
     * Returns early outside the main process, although a Throwable from that check is ignored and
     * saving continues. It also allows one save per 60 seconds: calls at uptime 100 s, 130 s and
     * 170 s save at 100 s and 170 s only.
     */
    public static void saveManualLog(Context context) {
        if (context == null) return;

        try {
            if (!App.isMainProcess(context)) {
                return;
            }
        } catch (Throwable ignored) {
        }

        long now = SystemClock.uptimeMillis();
        if (now - sLastManualSaveUptimeMs < 60_000L) {
            return;
        }
        sLastManualSaveUptimeMs = now;

        // init runs first so the two snapshots below can protect the current daily log during
        // their trims.
        init(context);
        d("LogBuffer", "📝 수동 로그 저장 요청됨");
        saveSystemLog(context);
        saveFullSystemLog(context);
    }


    public static void startPeriodicLogDump(Context context) { }


    /**
     * shutdownNow interrupts running tasks rather than waiting for them, and clearing the field
     * makes a second call do nothing.
     */
    public static void stopPeriodicLogDump() {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    /**
     * logcat -d prints what is buffered and exits, and --pid limits the output to this process's
     * lines. The file name is stamped to the minute, so two saves in the same minute overwrite one
     * file, because FileWriter truncates it.
     */
    public static void saveSystemLog(Context context) {
        try {
            File dir = context.getExternalFilesDir(null);
            if (dir == null) return;

            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault()).format(new Date());
            File file = new File(dir, APPBUG_PREFIX + "logcat_pid_" + timestamp + ".txt");

            int pid = android.os.Process.myPid();
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "--pid=" + pid});
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                 FileWriter writer = new FileWriter(file)) {

                String line;
                while ((line = reader.readLine()) != null) {
                    writer.write(line + "\n");
                }
            } finally {
                // destroy runs in finally so the logcat child process is ended even if copying
                // throws.
                process.destroy();
            }
            // trimNow skips the 30-second throttle. Both the new snapshot and the daily log are
            // protected from deletion.
            LogStoragePolicy.trimNow(context, file, logFile);

        } catch (IOException e) {
            Log.e("LogBuffer", "❌ 시스템 로그 저장 실패", e);
        }
    }

    public static void saveFullSystemLog(Context context) {
        try {
            File dir = context.getExternalFilesDir(null);
            if (dir == null) return;

            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault()).format(new Date());
            File file = new File(dir, APPBUG_PREFIX + "logcat_full_" + timestamp + ".txt");

            // -t 300 limits the dump to the most recent 300 lines across every process whose logs
            // the app can read, not just this one.
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", "300"});
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                 FileWriter writer = new FileWriter(file)) {

                String line;
                while ((line = reader.readLine()) != null) {
                    writer.write(line + "\n");
                }
            } finally {
                process.destroy();
            }
            LogStoragePolicy.trimNow(context, file, logFile);

        } catch (IOException e) {
            Log.e("LogBuffer", "❌ 전체 시스템 로그 저장 실패", e);
        }
    }

    /**
     * Starts a background thread that streams logcat into a new file stamped to the second. It
     * runs until the stream ends or isCapturing is cleared, and a call made while a capture is
     * running returns at once.
     */
    public static void startRealTimeLogCapture(Context context) {
        if (isCapturing) return;
        isCapturing = true;

        File baseDir = context.getExternalFilesDir(null);
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File realtimeFile = new File(baseDir, APPBUG_PREFIX + "logcat_realtime_" + timestamp + ".txt");

        logcatThread = new Thread(() -> {
            try {
                long nowMs = System.currentTimeMillis();
                // logcat -T with an "MM-dd HH:mm:ss" time begins at entries from five minutes ago.
                // Because -d is absent, it then keeps following new lines.
                long fiveMinutesAgoMs = nowMs - (5 * 60 * 1000);
                SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault());
                String timeFilter = sdf.format(new Date(fiveMinutesAgoMs));

                logcatProcess = Runtime.getRuntime().exec(new String[]{"logcat", "-T", timeFilter});
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));
                     FileWriter writer = new FileWriter(realtimeFile, true)) {

                    String line;
                    int pendingLines = 0;
                    long lastFlushMs = System.currentTimeMillis();
                    // isCapturing is checked only after readLine returns, so clearing it ends the
                    // loop only when the next line arrives.
                    while ((line = reader.readLine()) != null && isCapturing) {
                        writer.write(line + "\n");

                        pendingLines++;
                        long now = System.currentTimeMillis();
                        // The writer flushes after 50 lines or 1 second since the last flush,
                        // whichever comes first. At 10 lines per second the time rule fires after
                        // about 10 lines; at 200 lines per second the batch rule fires after about
                        // 0.25 seconds. The time rule is checked only when a line arrives.
                        if (pendingLines >= FLUSH_LINE_BATCH || (now - lastFlushMs) >= FLUSH_INTERVAL_MS) {
                            writer.flush();
                            // This trim is still limited to one run per 30 seconds by
                            // LogStoragePolicy, however often the writer flushes.
                            LogStoragePolicy.trimIfNeeded(context, realtimeFile, logFile);
                            pendingLines = 0;
                            lastFlushMs = now;
                        }
                    }

                    try {
                        writer.flush();
                    } catch (Throwable ignored) {
                    }
                } finally {
                    logcatProcess.destroy();
                }

                // The final trimNow runs after the capture ends, with both the capture file and
                // the daily log protected.
                LogStoragePolicy.trimNow(context, realtimeFile, logFile);

            } catch (IOException e) {
                Log.e("LogBuffer", "❌ 실시간 로그 저장 실패", e);
            } finally {
                // The flag is cleared in finally, so a later call can start a new capture even
                // after an IOException.
                isCapturing = false;
            }
        });

        logcatThread.start();
    }
}
