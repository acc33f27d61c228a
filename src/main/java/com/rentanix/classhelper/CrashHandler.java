package com.rentanix.classhelper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * Counts crashes in SharedPreferences. A crash outside a 10 s window schedules a relaunch. A
 * second crash inside the window enters recovery mode, which clears the class state.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashGuard";
    private static final String PREF_NAME = "crash_guard";
    private static final String KEY_COUNT = "crash_count";
    private static final String KEY_LAST = "last_crash_time";
    private static final long WINDOW_MS = 10_000L;    // 10초
    private static final int MAX_COUNT = 2;          // 2번 연속이면 복구 모드

    private final Context ctx;

    public CrashHandler(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e(TAG, "❶ uncaughtException 진입 – 스레드=" + t.getName(), e);

        // 1) 로그 저장
        LogBuffer.saveManualLog(ctx);
        saveStackTraceToFile(e);

        // 2) 짧은 시간 내 반복 충돌인지 판정
        boolean normalRestart = updateAndCheckCrashCounter();

        if (normalRestart) {
            // ✅ 정상 재부팅 예약 (1초 뒤)
            Log.w(TAG, "❷ 정상 재부팅을 예약합니다.");
            scheduleReboot();
        } else {
            // ⚠️ 10 초 이내 MAX_COUNT 회 이상 → 복구모드 진입
            Log.w(TAG, "❷ 반복 충돌 감지 → 복구모드 진입");
            launchRecoveryMode();
        }

        // 3) 현재 프로세스 종료
        Log.w(TAG, "❸ 프로세스 종료");
        // The relaunch alarm is held by AlarmManager, so it outlives this process.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    /* ---------------------------------------------------------------------- */
    /** 스택트레이스를 파일에 저장 (예외 안전) */
    private void saveStackTraceToFile(Throwable throwable) {
        try (StringWriter sw = new StringWriter();
             PrintWriter pw = new PrintWriter(sw)) {

            throwable.printStackTrace(pw);
            File file = new File(ctx.getExternalFilesDir(null),
                    "appbug_crash_" +
                            new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) +
                            ".txt");
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(sw.toString());
            }
            LogStoragePolicy.trimNow(ctx, file);
        } catch (IOException e) {
            Log.e(TAG, "❌ Crash log 저장 실패", e);
        }
    }

    /* ---------------------------------------------------------------------- */
    /**
     * 크래시 카운터를 갱신한다.
     *
     * @return true  = 정상 재부팅 (카운터 < MAX_COUNT)
     *         false = 반복 충돌   (카운터 ≥ MAX_COUNT) → 복구모드 진입
     */
    private boolean updateAndCheckCrashCounter() {
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        long now  = System.currentTimeMillis();
        long last = prefs.getLong(KEY_LAST, 0);
        int  count = prefs.getInt(KEY_COUNT, 0);

        // Example: crash at t=0 gives count 1, so relaunch. Crash at t=6000 ms: 6000 < 10000, so
        // count 2, 2 < 2 is false, so recovery. A crash at t=15000 instead resets the count to 1.
        count = (now - last < WINDOW_MS) ? count + 1 : 1;   // 윈도우 안이면 +1, 아니면 1로 리셋

        // commit() writes synchronously. The process is killed right after this, and apply() might
        // not reach disk first.
        prefs.edit()
                .putLong(KEY_LAST, now)
                .putInt(KEY_COUNT, count)
                .commit();  // 즉시 반영

        return count < MAX_COUNT;
    }

    /* ---------------------------------------------------------------------- */
    /** 1초 뒤 메인 액티비티를 재시작하도록 PendingIntent 예약 */
    private void scheduleReboot() {
        PackageManager pm = ctx.getPackageManager();
        Intent launch     = pm.getLaunchIntentForPackage(ctx.getPackageName());

        if (launch == null) {
            Log.e(TAG, "❌ 런처 Intent 를 구할 수 없음 → 재시작 불가");
            return;
        }

        // NEW_TASK is needed to start from a non-activity context. CLEAR_TASK makes the relaunch
        // begin a fresh task instead of resuming old activities.
        launch.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // FLAG_CANCEL_CURRENT replaces any pending relaunch with request code 0. FLAG_IMMUTABLE is
        // required for apps targeting Android 12+.
        PendingIntent pi = PendingIntent.getActivity(
                ctx,
                0,
                launch,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // RTC is wall-clock and non-waking. If the device is asleep, the relaunch fires on
            // wake.
            am.set(AlarmManager.RTC,
                    System.currentTimeMillis() + 1000,   // 1초 뒤
                    pi);
        } else {
            Log.e(TAG, "❌ AlarmManager 획득 실패");
        }
    }

    /* ---------------------------------------------------------------------- */
    private void launchRecoveryMode() {
        try {
            scheduleReboot();

            //카운터를 초기화
            SharedPreferences guard = ctx.getSharedPreferences("crash_guard", Context.MODE_PRIVATE);
            // Clearing the counter makes the next crash start at 1 again. A relaunch is still
            // scheduled before the class state is torn down.
            guard.edit().clear().commit();

            classend();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the class session: CONTENTSYS is saved as "false", the files dir is deleted and the
     * statics are reset. Everything shares one try, so the first step that throws skips all later
     * ones.
     */
    private void classend() {
        try {
            App.DB.CONTENTSYS = "false";
            App.DB.setCFG();
            TGF.deleteFolderRecursively(String.valueOf(App.CTX.getFilesDir()));
            TGF.stopWork(); // 각종 변수 및 값을 초기화 함
            TGF.Contentsys = false; // 콘테츠 활용 수업활용기기 끊기
            TGF.APPURL = "";        // 기기 앱,사파리 사용금지 끊기
            MainActivity.APPpackageName = "";
            TGF.APPys = false; // 특정 앱 사용 금지
            MainActivity.file_view_ys = false;// 파일 공유기능 끊기
            MainActivity.file_view_ys_handler = true;// 파일 공유기능 핸들러 끊기
            MainActivity.conditionCheckCount = 0;// 상태 체크 카운트 초기화
            MainActivity.overlayCounter = 0;// 탭 전용 카운트다운 스레드 - 카운트다운 초기화
            MainActivity.folderRequest = false;
            MainActivity.pdfPath = null; // 실행한 PDF파일 끊기
            MainActivity.youtubePath = null; // 실행한 유튜브 영상 끊기
            MainActivity.exePath = null; // 실행한 EXE 끊기
            MainActivity.NewMContentsYS = false; // 컨텐츠 열람 "학생 접속 컨트롤" 잠금 해제
            WebViewWork.isRestrictingInteractions = false; // 컨텐츠 열람 "학생 접속 컨트롤" 잠금 해제
            WebViewWork.SENDTABLIST = "";
            WebViewWork.urls.clear();
            WebViewWork.taburlTitles.clear();
            App.cloudZipWorking = false;

            WebViewWork.taburl = "";
            WebViewWork.currentUrl = "";
            WebViewWork.imsiUrl = "";
            WebViewWork.tabpdfurl = "";
            MainActivity.file_view_ys = false; // 파일 공유기능 끊기

            deleteTabListFile();

            // Chromebook tempclass 삭제 처리
            if(App.DB.CHROMEBOOK == 1){
                // The Chromebook temp folder sits in public Downloads, outside the files dir
                // deleted above.
                File chromebookPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),"tempclass");
                if(chromebookPath.exists()){ TGF.deleteFolderRecursively(chromebookPath.getAbsolutePath()); }
            }

            closeFileExplorerFragment();

            App.clearChatMessage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 파일 탐색기 화면 닫기 요청
    public static void closeFileExplorerFragment(){
        try {
            // Exceptions from posting are logged, so the teardown continues.
            EventBus.getDefault().post(new CloseFileExplorerEvent());
        } catch (Exception e) {
            Log.e("closeFileExplorerFragment", "closeFileExplorerFragment 예외 발생", e);
        }
    }

    public static void deleteTabListFile(){
        try{
            File file = new File(App.CTX.getFilesDir(), "tablist.txt");
            // 파일이 존재하면 삭제
            if (file.exists()) {
                // The result of delete() is ignored.
                file.delete();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
