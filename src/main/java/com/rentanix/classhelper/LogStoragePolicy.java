/*
 * Keeps the total size of the app's diagnostic log files under a limit by deleting the oldest ones
 * first. When the managed files reach MAX_TOTAL_BYTES (50 MiB), files are deleted in order of
 * modification time until no more than TRIM_TARGET_BYTES (45 MiB) remain, and files passed in as
 * protected are skipped. trimIfNeeded checks at most once per 30 seconds of uptime across all
 * callers, while trimNow always runs and restarts that 30-second window. The files considered are
 * those directly in the base directory with known prefixes, plus aic_diag_ .log and .full files in
 * its diagnostics folder.
 */
package com.rentanix.classhelper;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 진단 로그 총량 제한.
 * trim 대상 로그는 앱 전용 디렉토리(getExternalFilesDir(null)) 범위로 제한한다.
 */
public final class LogStoragePolicy {

    private static final String TAG = "AIC-LOG-STORAGE";
    /**
     * Trimming starts at 50 MiB and stops at 45 MiB, so a trim that can delete frees about 5 MiB
     * or more instead of hovering at the limit.
     */
    static final long MAX_TOTAL_BYTES = 50L * 1024L * 1024L;
    static final long TRIM_TARGET_BYTES = 45L * 1024L * 1024L;
    private static final long CHECK_INTERVAL_MS = 30_000L;

    /**
     * Shared by both entry points and read or written only while holding the class lock.
     */
    private static long lastCheckUptimeMs = 0L;

    private LogStoragePolicy() {
    }

    public static void trimIfNeeded(Context context, File... protectedFiles) {
        long now = SystemClock.uptimeMillis();
        synchronized (LogStoragePolicy.class) {
            // now is read before the lock is taken. With checks at uptime 100 s and 120 s, the
            // second is skipped; a check at 131 s runs, since 131 - 100 is 30 or more.
            if (now - lastCheckUptimeMs < CHECK_INTERVAL_MS) return;
            lastCheckUptimeMs = now;
        }
        trimInternal(context, protectedFiles);
    }

    public static void trimNow(Context context, File... protectedFiles) {
        synchronized (LogStoragePolicy.class) {
            lastCheckUptimeMs = SystemClock.uptimeMillis();
        }
        trimInternal(context, protectedFiles);
    }

    /**
     * Synchronized on the class, the same lock the throttle blocks use, so two trims never run at
     * once.
     */
    private static synchronized void trimInternal(Context context, File... protectedFiles) {
        if (context == null) return;
        try {
            File baseDir = context.getApplicationContext().getExternalFilesDir(null);
            if (baseDir == null || !baseDir.exists()) return;

            List<File> logs = collectManagedLogs(baseDir);
            if (logs.isEmpty()) return;

            long total = 0L;
            for (File file : logs) {
                // Sizes are summed once up front, and each file is measured again only when it is
                // deleted.
                if (file.isFile()) total += Math.max(0L, file.length());
            }
            // Below 50 MiB nothing is deleted, even when the total is above the 45 MiB target.
            if (total < MAX_TOTAL_BYTES) return;

            Set<String> protectedPaths = canonicalPaths(protectedFiles);
            // Modification times are read once so the comparator sees fixed values; a file
            // changing during the sort could otherwise break the sort's ordering contract. Ties
            // are broken by path so the order is deterministic.
            final Map<File, Long> modified = new HashMap<>();
            for (File file : logs) modified.put(file, file.lastModified());
            Collections.sort(logs, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    int byTime = Long.compare(modified.get(a), modified.get(b));
                    if (byTime != 0) return byTime;
                    return a.getAbsolutePath().compareTo(b.getAbsolutePath());
                }
            });

            int deleted = 0;
            long remaining = total;
            for (File file : logs) {
                // Example: a total of 52 MiB whose oldest unprotected files are 3, 2 and 4 MiB.
                // Deleting them leaves 49, then 47, then 43 MiB, and the loop stops because 43 is
                // at or below 45.
                if (remaining <= TRIM_TARGET_BYTES) break;
                if (!file.isFile() || isProtected(file, protectedPaths)) continue;

                long size = Math.max(0L, file.length());
                try {
                    // Only a successful delete counts. A failed one leaves remaining unchanged,
                    // and the loop moves on to the next-oldest file.
                    if (file.delete()) {
                        remaining -= size;
                        remaining = Math.max(0L, remaining);
                        deleted++;
                    }
                } catch (Throwable ignored) {
                }
            }

            if (deleted > 0) {
                Log.i(TAG, "trimmed logs count=" + deleted + " before=" + total + " after=" + remaining);
            } else if (remaining > MAX_TOTAL_BYTES) {
                Log.w(TAG, "log storage exceeds limit but no deletable log exists total=" + remaining);
            }
        } catch (Throwable t) {
            Log.w(TAG, "log storage trim failed", t);
        }
    }

    /**
     * The scan is not recursive: it covers only the direct children of the base directory and of
     * its diagnostics folder. listFiles returns null for a missing folder, which adds nothing to
     * the list.
     */
    static List<File> collectManagedLogs(File baseDir) {
        List<File> out = new ArrayList<>();

        File[] root = baseDir.listFiles();
        if (root != null) {
            for (File file : root) {
                if (file != null && file.isFile() && isManagedRootLogName(file.getName())) {
                    out.add(file);
                }
            }
        }

        File[] diagnostics = new File(baseDir, "diagnostics").listFiles();
        if (diagnostics != null) {
            for (File file : diagnostics) {
                if (file != null && file.isFile() && isDiagnosticLogName(file.getName())) {
                    out.add(file);
                }
            }
        }

        return out;
    }

    /**
     * Every file LogBuffer writes starts with appbug_, so those files match on the first prefix
     * alone.
     */
    private static boolean isManagedRootLogName(String name) {
        return name != null
                && (name.startsWith("appbug_")
                || name.startsWith("ConnService_Log_")
                || name.startsWith("logcat_realtime_")
                || name.startsWith("myapp_log_"));
    }

    private static boolean isDiagnosticLogName(String name) {
        return name != null && name.startsWith("aic_diag_")
                && (name.endsWith(".log") || name.endsWith(".full"));
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so the same file reached by different paths
     * still matches. Both this method and isProtected fall back to the absolute path on
     * IOException, which keeps the two comparable.
     */
    private static Set<String> canonicalPaths(File... files) {
        Set<String> out = new HashSet<>();
        if (files == null) return out;
        for (File file : files) {
            if (file == null) continue;
            try {
                out.add(file.getCanonicalPath());
            } catch (IOException ignored) {
                out.add(file.getAbsolutePath());
            }
        }
        return out;
    }

    private static boolean isProtected(File file, Set<String> protectedPaths) {
        if (file == null || protectedPaths.isEmpty()) return false;
        try {
            return protectedPaths.contains(file.getCanonicalPath());
        } catch (IOException ignored) {
            return protectedPaths.contains(file.getAbsolutePath());
        }
    }
}
