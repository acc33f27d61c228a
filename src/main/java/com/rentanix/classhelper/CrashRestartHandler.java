package com.rentanix.classhelper;

import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

/** <p>원리:
 * 충돌 기록 → AlarmManager로 300ms 뒤 MainActivity 재실행 예약(너무 잦은 충돌이면 생략) → 기본 핸들러 호출 → 프로세스 종료
 * → 이후 MainActivity가 다시 시작.<br>
 *
 * 본 클래스는 자동 재시작을 포함하므로, 기기 관리 정책 상 허용되지 않으면 동작 불가.<p>*/
public final class CrashRestartHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashRestart";
    private final Context appCtx;
    private final Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Kept in memory only, so it is 0 again after each restart. The throttle therefore only
     * applies between crashes in the same process, such as several threads failing together.
     */
    private static volatile long lastCrashAt = 0L;

    private static final long MIN_RESTART_INTERVAL_MS = 3000;

    public CrashRestartHandler(Context base) {
        appCtx = base.getApplicationContext();
        // Captures whatever handler is the default at construction. Construct this before
        // installing it, or it would capture itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /** 백그라운드 스레드 충돌도 잡힘(재실행 예약 → 기본 핸들러 → 강제종료. 300ms 후 MainActivity 재실행) */
    @Override
    public void uncaughtException(Thread t, Throwable e) {

        DiagnosticLog.error("CRASH", "UNCAUGHT thread=" + t.getName() + " " + DiagnosticLog.snapshot(), e);
        long now = SystemClock.elapsedRealtime();
        // 1) 재시작 예약(짧은 간격의 반복 충돌이면 생략)
        if (now - lastCrashAt > MIN_RESTART_INTERVAL_MS) {
            lastCrashAt = now;
            try { scheduleRestart(); } catch (Throwable ex) { Log.e(TAG, "schedule restart failed", ex); }
        } else {
            Log.e(TAG, "Too frequent crashes. Skip auto-restart.");
        }
        try {
            // 2) 원래 핸들러 호출(플랫폼 크래시 UI/로그)
            if (defaultHandler != null) defaultHandler.uncaughtException(t, e);
        } catch (Throwable ignore) {}

        // 3) 현재 프로세스 즉시 종료
        System.exit(10);
    }

    private void scheduleRestart() {

        Log.e(TAG, "Uncaught! schedule restart MainActivity");
        DiagnosticLog.critical("CRASH", "schedule MainActivity restart in 300ms");

        Intent i = new Intent(appCtx, MainActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("restarted_from_crash", true)
                ;
        Bundle opts = null;
        // From API 35 the creator must opt in to background activity starts for the PendingIntent
        // to launch.
        if (Build.VERSION.SDK_INT >= 35) {
            ActivityOptions o = ActivityOptions.makeBasic();
            o.setPendingIntentCreatorBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
            opts = o.toBundle();
        }

	    PendingIntent pi = (opts != null)
                ? PendingIntent.getActivity(appCtx, 1001, i,
            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE, opts)
                : PendingIntent.getActivity(appCtx, 1001, i,
            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) appCtx.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME uses the same clock base as SystemClock.elapsedRealtime() and does not
        // wake the device.
        long when = SystemClock.elapsedRealtime() + 300; // 300ms 후 재시작

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Without exact-alarm permission, an 800 ms window means the restart lands between
                // 300 and 1100 ms from now.
                if (am.canScheduleExactAlarms()) am.setExact(AlarmManager.ELAPSED_REALTIME, when, pi);
                else am.setWindow(AlarmManager.ELAPSED_REALTIME, when, /*windowSize*/ 800, pi);
            } else {
                am.setExact(AlarmManager.ELAPSED_REALTIME, when, pi);
            }
        } catch (Throwable ex) { // exact/setWindow 실패 시 안전 fallback
            Log.e(TAG, "Exact/setWindow failed. Fallback to set()", ex);
            try { am.set(AlarmManager.ELAPSED_REALTIME, when, pi); } catch (Throwable ignore) {}
        }
    }
}
