package com.rentanix.classhelper;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;

public class AppMonitorService extends Service {
    private static final String TAG = "AppMonitorService";

    public static volatile long lastCommandTime = 0;
    private static final long UNLOCK_TIMEOUT_MS = 2 * 60 * 1000; // 2분
    private static final long FOREGROUND_EVENT_LOOKBACK_MS = 15_000L;
    private static final long FOREGROUND_EVENT_EXTENDED_LOOKBACK_MS = 60_000L;
    private static final long FOREGROUND_FALLBACK_LOOKBACK_MS = 60_000L;

    private static final int CHECK_INTERVAL = 1000; // 1초 간격
    private Context context;

    public  static List<String> BLOCKED_APP_PACKAGE_NAMES = new ArrayList<>();

    private static final List<String> BLOCKED_APP_MYPACKAGE_NAMES = Collections.singletonList(
            "com.rentanix.classhelper"
    );

    private static final Set<String> USEABLE_BROWSER_PACKAGE_NAMES = new HashSet<>(Arrays.asList(
            "com.rentanix.classhelper",
            "com.sec.android.app.launcher",
            "com.android.systemui",
            "com.miui.home",
            "com.android.chrome"
    ));




    private static final Set<String> USEABLE_APP_PACKAGE_NAMES = new HashSet<>(Arrays.asList(
            "com.rentanix.classhelper",
            "com.sec.android.app.launcher",
            "com.android.systemui",
            "com.miui.home",

            "com.dnsoft.argongthree",    // 에이치  //에이치
            "com.Classting",
            "io.codmos.android.main",

            "com.enuma.todoenglish",
            "com.enuma.todomath",
            "com.enuma.todohangeul",

            "com.spindle.tapas",   // 대교 구몬


            "com.elicemobile",  // 엘리스

            "com.iammathking",
            "com.matholic.mathapp",
            "com.matholic.mathbtoc",
            "com.matholic.pullang",

            "com.canva.editor",  //캔바
            "net.littlefox.lf_app_fragment",

            "com.ebsenglish.talk",
            "com.google.android.apps.classroom", //구글 클래스룸
            "com.iscream.classtool", //라이브워크시트
            "com.zeroxflow.onehour",   //원아워
            "kr.mathtutor",  //미랩 수학

            "com.google.android.documentsui",
            "com.wrtn.app","com.wrtn.app",
            "kr.co.tkbell",

            "com.miridih.miricanvas",
            "no.mobitroll.kahoot.android",
            "com.hricube.n0279",
            "com.apowersoft.gitmind",
            "kr.co.hellostudio.kiosktransportation",
            "com.WefunInteractive.kiosk_food",
            "com.fnj.niseKioskTablet",
            "com.nhn.android.map",
            "net.daum.android.nmap",
            "com.google.android.apps.maps",

            "com.wallwisher.Padlet",
            "com.naver.whale",
            "com.larus.wolf",
            "com.google.android.apps.cultural",
            "com.officedocument.word.docx.document.viewer",
            "com.microsoft.office.excel",
            "com.microsoft.office.powerpoint",
            "com.microsoft.office.word",
            "cn.wps.moffice_eng",
            "com.infraware.office.link",
            "com.google.android.apps.docs.editors.docs", //구글문서
            "com.google.android.apps.docs.editors.sheets", //구글시트
            "com.xdev.docxreader.docx.docxviewer.document.doc.office.viewer.reader.word",
            "com.hancom.docs.suite",
            "com.tf.thinkdroid.viewer",
            "com.samsung.microbit",
            "org.chromium.webapk.a19dac17b3846b9f6_v2",
            "com.google.android.gms",
            "com.cemware.aimath",
            "com.adsk.sketchbook"



    ));

    public static volatile boolean Intellockys = false;
    public static int tempInternetEnableCounter = -1;
    public final Handler handler = new Handler();  // 메인 스레드 핸들러
    private static final Set<String> FOREGROUND_NOISE_PACKAGES = new HashSet<>(Arrays.asList(
            "com.google.android.googlequicksearchbox",
            "com.google.android.inputmethod.latin",
            "com.samsung.android.honeyboard",
            "com.google.android.permissioncontroller",
            "com.android.permissioncontroller",
            "com.android.systemui",
            "com.sec.android.app.launcher",
            "com.miui.home"
    ));
    private String lastForegroundDebugSummary = "";


    // 차단된 앱 패키지 이름 추가
    public static void addBlockedApp(String blockedPackageName) {
        BLOCKED_APP_PACKAGE_NAMES.add(blockedPackageName);
    }
    // 특정 애플리케이션의 패키지 이름 삭제
    public static void removeBlockedApp(String blockedPackageName) {
        BLOCKED_APP_PACKAGE_NAMES.remove(blockedPackageName);
    }



    // 주기적인 업무 실행을 위한 Runnable
    private final Runnable checkForegroundApp = new Runnable() {
        @Override
        public void run() {
            try {
                if (Intellockys && !App.CONN) { // 연결 끊어진 상태일 때만 체크
                    // This is a backup unlock. If no start command has arrived for more than
                    // UNLOCK_TIMEOUT_MS (2 × 60 × 1000 = 120000 ms) while locked and disconnected,
                    // the unlock runs inline instead of waiting for the delayed post. For example,
                    // a last command at t=0 gives an unlock on the first tick after t=120 s.
                    if (System.currentTimeMillis() - lastCommandTime > UNLOCK_TIMEOUT_MS) {
                        Log.e(TAG, "타이머 미실행 → 백업 해제");
                        runnableTask.run(); // 기존 해제 로직 실행
                        // This returns before the postDelayed at the bottom, so no further tick is
                        // scheduled from here. runnableTask also calls stopSelf when App.CONN is
                        // false.
                        return;
                    }
                }

                // This returns "" when usage access is unavailable or nothing could be resolved.
                // Outside app mode, "" is not in USEABLE_APP_PACKAGE_NAMES, so it is treated like
                // a disallowed app and sends the user home. The app-mode branches skip ""
                // explicitly.
                String foregroundPackage = getCurrentForegroundApp(); // 현재 실행 중인 앱 패키지

                // While this app itself is in front, no lock or relaunch action runs. The tick is
                // still rescheduled below.
                if (BLOCKED_APP_MYPACKAGE_NAMES.contains(foregroundPackage)) {
                    // 자신의 패키지는 무시
                } else if (tempInternetEnableCounter > 0) {
                    // Each tick with a positive counter consumes one unit; the lock acts again
                    // once it is used up.
                    tempInternetEnableCounter--;
                } else {
                    // 컨텐츠 잠금이 아니고 미디어 프로젝션 요청도 없는 상태
                    if (!TGF.Contentsys && !MainActivity.isMediaProjectionRequestShowing) {
                        // 허용된 앱이 아니고 지정 앱 모드가 아닌 상태
                        if (!USEABLE_APP_PACKAGE_NAMES.contains(foregroundPackage) && !TGF.APPys) {
                            // Both flags are set before the home intent so that other components
                            // observing them see the lock state as soon as the launcher comes up.
                            Intellockys = true;
                            MainActivity.startLockTask_ys = true;


                            // 홈 액티비티로 이동하려는 Intent 생성
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            // NEW_TASK is required because startActivity is called from a Service
                            // context, not an Activity. Without it the platform throws.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            try {
                                // 홈 액티비티 시작
                                startActivity(intent);
                            } catch (Exception e) {
                                Log.e("startActivity", "Activity 시작 오류", e);
                            }

                            // 크롬북인 경우 추가 동작
                            if (App.DB.CHROMEBOOK == 1) {
                                if (App.chromeExtensionForCaptureInstalled) {
                                    // This is only queued when the capture extension is reported
                                    // installed. Otherwise Chromebooks get just the home intent.
                                    App.addCommand("classcmd-keylock");
                                }
                            }


                        }

                        // 지정 앱 모드일 때 처리
                        if (TGF.APPys) {
                            // This branch is taken when the target is the Play Store placeholder,
                            // or the foreground is one of the passthrough packages. When the
                            // target is a real app and another app is in front, control falls to
                            // the relaunch at the bottom instead.
                            if (MainActivity.APPpackageName.equals("com.android.vending") || foregroundPackage.equals("com.android.systemui") || foregroundPackage.equals("com.google.android.gms") || foregroundPackage.equals("com.nhn.android.search") || foregroundPackage.equals("com.android.chrome")) {
                                // The target is already in front, and it is relaunched with
                                // CLEAR_TOP | SINGLE_TOP to bring its root activity back rather
                                // than stacking a new instance.
                                if (MainActivity.APPpackageName.equals(foregroundPackage)) {
                                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(MainActivity.APPpackageName);
                                    if (launchIntent != null) {
                                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        try {
                                            startActivity(launchIntent);
                                        } catch (Exception e) {
                                            Log.e("startActivity", "Activity 시작 오류", e);
                                        }
                                    }
                                } else if (foregroundPackage.equals("com.android.systemui") || foregroundPackage.equals("com.google.android.gms") || foregroundPackage.equals("com.nhn.android.search") || foregroundPackage.equals("com.android.chrome") || foregroundPackage.isEmpty()) {
                                    // com.android.systemui, com.google.android.gms, com.nhn.android.search 패키지가 있을 때는 로직하지 않음
                                } else {
                                    try {
                                        // The store search is opened right after the task is
                                        // started. onPostExecute runs later on the main thread and
                                        // may then replace APPpackageName, so this tick still acts
                                        // on the old value.
                                        new SyncAppListTask(AppMonitorService.this).execute();
                                        // TGF.APPURL is concatenated as-is into the query, without
                                        // encoding.
                                        String url = "market://search?q=" + TGF.APPURL;
                                        Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        try {
                                            startActivity(launchIntent);
                                        } catch (Exception e) {
                                            Log.e("startActivity", "Activity 시작 오류", e);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if (!MainActivity.APPpackageName.equals(foregroundPackage)) {
                                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(MainActivity.APPpackageName);
                                if (launchIntent != null) {
                                    try {
                                        startActivity(launchIntent);
                                    } catch (Exception e) {
                                        Log.e("startActivity", "Activity 시작 오류", e);
                                    }
                                }
                            }
                        }



                    } else if (!TGF.Contentsys && MainActivity.isMediaProjectionRequestShowing) {
                        // This is the same lock rule as the branch above, used while the media
                        // projection dialog is showing. The Chromebook key-lock command is not
                        // sent here.
                        if (!USEABLE_APP_PACKAGE_NAMES.contains(foregroundPackage) && !TGF.APPys) {
                            Intellockys = true;
                            MainActivity.startLockTask_ys = true;



                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                Log.e("startActivity", "Activity 시작 오류", e);
                            }

                        }

                        if (TGF.APPys) {
                            if (MainActivity.APPpackageName.equals("com.android.vending") || foregroundPackage.equals("com.android.systemui") || foregroundPackage.equals("com.google.android.gms") || foregroundPackage.equals("com.nhn.android.search") || foregroundPackage.equals("com.android.chrome")) {
                                if (MainActivity.APPpackageName.equals(foregroundPackage)) {
                                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(MainActivity.APPpackageName);
                                    if (launchIntent != null) {
                                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        try {
                                            startActivity(launchIntent);
                                        } catch (Exception e) {
                                            Log.e("startActivity", "Activity 시작 오류", e);
                                        }
                                    }
                                } else if (foregroundPackage.equals("com.android.systemui") || foregroundPackage.equals("com.google.android.gms") || foregroundPackage.equals("com.nhn.android.search") || foregroundPackage.equals("com.android.chrome") || foregroundPackage.isEmpty()) {
                                    // com.android.systemui, com.google.android.gms, com.nhn.android.search 패키지가 있을 때는 로직하지 않음
                                } else {
                                    try {
                                        new SyncAppListTask(AppMonitorService.this).execute();
                                        String url = "market://search?q=" + TGF.APPURL;
                                        Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        try {
                                            startActivity(launchIntent);
                                        } catch (Exception e) {
                                            Log.e("startActivity", "Activity 시작 오류", e);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if (!MainActivity.APPpackageName.equals(foregroundPackage)) {
                                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(MainActivity.APPpackageName);
                                if (launchIntent != null) {
                                    try {
                                        startActivity(launchIntent);
                                    } catch (Exception e) {
                                        Log.e("startActivity", "Activity 시작 오류", e);
                                    }
                                }
                            }
                        }

                    } else {
                        // Contentsys가 true일 때
                        if (TGF.APPys) {
                            // This is reached only when Contentsys is true. A real target app is
                            // relaunched whenever anything other than it or a passthrough package
                            // is in front. The placeholder target falls through to the
                            // store-search paths.
                            if (!MainActivity.APPpackageName.equals("com.android.vending")) {
                                // 현재 패키지가 MainActivity.APPpackageName과 일치하지 않을 때
                                if (!MainActivity.APPpackageName.equals(foregroundPackage) && !foregroundPackage.equals("com.android.systemui") && !foregroundPackage.equals("com.google.android.gms") && !foregroundPackage.equals("com.nhn.android.search") && !foregroundPackage.equals("com.android.chrome")) {
                                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(MainActivity.APPpackageName);
                                    if (launchIntent != null) {
                                        try {
                                            startActivity(launchIntent);
                                        } catch (Exception e) {
                                            Log.e("startActivity", "Activity 시작 오류", e);
                                        }
                                    }
                                }
                            } else if (MainActivity.APPpackageName.equals(foregroundPackage)) {
                                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(MainActivity.APPpackageName);
                                if (launchIntent != null) {
                                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    try {
                                        startActivity(launchIntent);
                                    } catch (Exception e) {
                                        Log.e("startActivity", "Activity 시작 오류", e);
                                    }
                                }
                            } else if (foregroundPackage.equals("com.android.vending") || foregroundPackage.equals("com.google.android.gms") || foregroundPackage.equals("com.nhn.android.search") || foregroundPackage.equals("com.android.chrome") || foregroundPackage.isEmpty()) {
                                // com.android.vending, com.google.android.gms, com.nhn.android.search 패키지가 있을 때는 로직하지 않음
                            } else {
                                try {
                                    new SyncAppListTask(AppMonitorService.this).execute();
                                    String url = "market://search?q=" + TGF.APPURL;
                                    Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    try {
                                        startActivity(launchIntent);
                                    } catch (Exception e) {
                                        Log.e("startActivity", "Activity 시작 오류", e);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // Content lock without app mode only re-asserts the lock flag.
                            // TGF.startWork runs only if at least one overlay path is set, and its
                            // failures are swallowed so the tick still reschedules.
                            Intellockys = true;
                            try {
                                if (OverlayService.exePath != null || OverlayService.pdfPath != null || OverlayService.youtubePath != null) {
                                    TGF.startWork();
                                }
                            } catch (Exception ignored) {}
                        }
                    }
                }

                // The next tick goes onto App.handler, not this.handler. Only the first tick
                // posted by onStartCommand can be removed through this.handler, and
                // cleanupResources removes the later ones from App.handler to end the loop. An
                // exception anywhere above skips this line and stops the loop too.
                App.handler.postDelayed(this, CHECK_INTERVAL);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };



    /**
     * This runs UNLOCK_TIMEOUT_MS after the latest start command, or inline from the backup check.
     * It only acts when the class connection is down. In that case it clears every lock flag,
     * persists them with setCFG, closes the annotation UI and stops the service.
     */
    private final Runnable runnableTask =
            () -> {
                try {

                    if (!App.CONN) {
                        Log.e("수업연결 끊어진지 1분경과", "인터넷차단해제시킴");
                        if (App.DB.CHROMEBOOK == 1) {
                            if (App.chromeExtensionForCaptureInstalled) {
                                App.addCommand("classcmd-unlock");
                            } else {
                                // Without the extension, the unlock is signalled by opening a
                                // marker URL in the browser.
                                TGF.chromeopenwb("https://google.com/classcmd-unlock");
                            }
                        }
                        Intellockys = false;

                        // sendstate is raised before the DB fields change, so the next state
                        // report carries the cleared values.
                        TGMainSocket.sendstate = true;
                        App.DB.INTELLOCKYS = "false";
                        App.DB.CONTENTSYS = "false";
                        TGF.APPys = false;
                        App.DB.CONTENTSREGTIME = 0;
                        App.DB.setCFG();

                        stopAnnotation();

                        stopSelf();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
    private void addPlayStoreToList() {
        try {

            // USEABLE_APP_PACKAGE_NAMES is a shared static HashSet. Adding here affects every
            // later check until removePlayStoreToList runs. Adding it twice has no further effect.
            USEABLE_APP_PACKAGE_NAMES.add("com.android.vending");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void removePlayStoreToList() {
        try {

            USEABLE_APP_PACKAGE_NAMES.remove("com.android.vending");
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * This has a side effect: on success it also sets MainActivity.APPpackageName to the checked
     * package.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            // 패키지 정보 조회로 설치 여부 확인
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            MainActivity.APPpackageName = packageName;
            Log.d("isPackageInstalled", "Package is installed: " + packageName);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // PackageManager.NameNotFoundException 발생 시 패키지가 없음을 의미
            Log.d("isPackageInstalled", "Package not found: " + packageName);
            return false;
        }
    }


    /**
     * This returns the first installed package whose label equals appName exactly
     * (case-sensitive). It returns null when there is no match or when the query throws.
     */
    private String getAppPackageName(String appName) {
        try {
            PackageManager pm = getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo packageInfo : packages) {
                String label = pm.getApplicationLabel(packageInfo).toString();
                if (pm.getApplicationLabel(packageInfo).toString().equals(appName)) {
                    return packageInfo.packageName;
                }
            }
            return null;
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    // 앱 프로세스가 실행 중인지 확인
    private boolean isAppRunning(String packageName) {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> runningApps = activityManager.getRunningAppProcesses();

        if (runningApps != null) {
            for (ActivityManager.RunningAppProcessInfo app : runningApps) {
                // This compares process names, so it only matches a process that runs under the
                // package's default process name.
                if (app.processName.equals(packageName)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {

            // Every start command refreshes the timestamp used by the backup unlock check in
            // checkForegroundApp.
            lastCommandTime = System.currentTimeMillis();
            // 기존 실행 중인 체크를 제거하고 새 체크만 추가
            handler.removeCallbacks(checkForegroundApp);
            App.handler.removeCallbacks(checkForegroundApp);
            handler.post(checkForegroundApp);
            // 새로운 업무 실행 예약
            handler.removeCallbacks(runnableTask);
            handler.postDelayed(runnableTask, UNLOCK_TIMEOUT_MS);
            // START_STICKY asks the system to recreate the service after it is killed. The
            // null-intent restart still re-arms both runnables.
            return START_STICKY;
        }catch (Exception e){
            e.printStackTrace();
        }
        // This is reached only if scheduling threw, and then the service is not recreated.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(
                    () -> {
                        // This runs 1000 ms after destroy, so the sticky event and the optional
                        // MainActivity restore come after the stop broadcast and the handler
                        // cleanup.
                        Intellockys = false;
                        if (shouldRestoreMainActivityAfterMonitorStop()) {
                            TGF.bringMainActivityToFront();
                        }

                        // This is posted sticky so subscribers registering later still receive the
                        // final false value.
                        EventBus.getDefault().postSticky(new IntellockysChangedEvent(Intellockys));

                    },
                    1000); // 1초 지연


            // 핸들러에서 콜백 제거
            handler.removeCallbacks(checkForegroundApp);
            handler.removeCallbacks(runnableTask);

            // 설정 저장
            App.DB.INTELLOCKYS = "false";
            App.DB.setCFG();

            sendBroadcast(new Intent("com.rentanix.classhelper.APP_MONITOR_SERVICE_STOPPED"));

            // 메모리 정리
            cleanupResources();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * This updates the static flag, persists it under "AppPrefs"/"Intellockys" asynchronously via
     * apply, and then posts a sticky event. Failures are swallowed, so the flag may change without
     * being persisted.
     */
    public static void setIntellockys(boolean enabled, Context context) {
        try {

        Intellockys = enabled;
        // SharedPreferences에 값 저장
        SharedPreferences sharedPreferences = context.getSharedPreferences("AppPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("Intellockys", Intellockys);
        editor.apply();
            EventBus.getDefault().postSticky(new IntellockysChangedEvent(Intellockys));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The checks run in priority order. Chromebook and no overlay always mean no restore. A live
     * connection or an active content/app lock means restore. Otherwise restore only if the
     * projection dialog is up.
     */
    private boolean shouldRestoreMainActivityAfterMonitorStop() {
        if (App.DB.CHROMEBOOK == 1) {
            return false;
        }

        if (!TGF.overlayShowing) {
            return false;
        }

        if (App.CONN) {
            return true;
        }

        if (TGF.Contentsys || TGF.APPys) {
            return true;
        }

        return MainActivity.isMediaProjectionRequestShowing;
    }

    /** Ends the check loop, whose ticks run on the shared App.handler; other posts there stay. */
    private void cleanupResources() {
        try {
            // 등록된 리스너나 콜백 해제
            if (App.handler != null) {
                App.handler.removeCallbacks(checkForegroundApp);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void stopAnnotation(){
        try {
            App.CTX.stopService(new Intent(App.CTX, OverlayAnnotationToolbarService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            try {
                App.CTX.stopService(new Intent(App.CTX, AnnotationOverlayService.class));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // The activities are finished on the main looper because finish() must be called from
            // the UI thread. Each has its own try so one failure does not skip the other.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    if (PDFAnnotationActivity.instance != null && !PDFAnnotationActivity.instance.isFinishing()) {
                        PDFAnnotationActivity.instance.finish();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                try {
                    if (AnnotationActivity.instance != null && !AnnotationActivity.instance.isFinishing()) {
                        AnnotationActivity.instance.finish();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * This only builds a summary and keeps it when it differs from the previous one. Nothing is
     * written to the log here.
     */
    private void logForegroundDebug(String source, String rawPackage, String rawClass, long rawTimestamp,
                                    String meaningfulPackage, String meaningfulClass, long meaningfulTimestamp,
                                    String resolvedPackage) {
        try {
            String summary = source
                    + "|rawPkg=" + rawPackage
                    + "|rawCls=" + rawClass
                    + "|rawTs=" + rawTimestamp
                    + "|meaningfulPkg=" + meaningfulPackage
                    + "|meaningfulCls=" + meaningfulClass
                    + "|meaningfulTs=" + meaningfulTimestamp
                    + "|selected=" + resolvedPackage;
            if (summary.equals(lastForegroundDebugSummary)) {
                return;
            }
            lastForegroundDebugSummary = summary;
        } catch (Exception ignored) {
        }
    }

    /**
     * Null, empty, this app and launcher/keyboard/system UI packages count as noise. They never
     * win as the "meaningful" foreground.
     */
    private boolean isForegroundNoisePackage(String packageName) {
        return packageName == null || packageName.isEmpty() || packageName.equals(getPackageName())
                || FOREGROUND_NOISE_PACKAGES.contains(packageName);
    }

    /**
     * This scans resume/foreground events in [endTime - lookbackTime, endTime]. It tracks the
     * newest event of any package (raw) and the newest non-noise one (meaningful), preferring the
     * meaningful one unless this app is the raw one. >= lets a later event with an equal timestamp
     * win. It returns "" if there are no usable events.
     */
    private String resolveForegroundFromEvents(UsageStatsManager usageStatsManager, long endTime, long lookbackTime, String source) {
        UsageEvents usageEvents = usageStatsManager.queryEvents(endTime - lookbackTime, endTime);
        if (usageEvents == null) {
            return "";
        }

        UsageEvents.Event event = new UsageEvents.Event();
        String rawPackageName = "";
        String rawClassName = "";
        String meaningfulPackageName = "";
        String meaningfulClassName = "";
        long rawPackageTimestamp = -1L;
        long meaningfulPackageTimestamp = -1L;

        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(event);
            int eventType = event.getEventType();
            if (eventType != UsageEvents.Event.ACTIVITY_RESUMED
                    && eventType != UsageEvents.Event.MOVE_TO_FOREGROUND) {
                continue;
            }

            String packageName = event.getPackageName();
            if (packageName == null || packageName.isEmpty()) {
                continue;
            }

            String className = event.getClassName();
            long timestamp = event.getTimeStamp();
            if (timestamp >= rawPackageTimestamp) {
                rawPackageTimestamp = timestamp;
                rawPackageName = packageName;
                rawClassName = className != null ? className : "";
            }

            if (isForegroundNoisePackage(packageName)) {
                continue;
            }
            if (timestamp >= meaningfulPackageTimestamp) {
                meaningfulPackageTimestamp = timestamp;
                meaningfulPackageName = packageName;
                meaningfulClassName = className != null ? className : "";
            }
        }

        String resolvedPackage = !meaningfulPackageName.isEmpty() && !getPackageName().equals(rawPackageName) ? meaningfulPackageName : rawPackageName;
        // Both paths return resolvedPackage. The condition only decides whether to record the
        // debug summary, which happens when the result is empty or this app appears as raw or
        // meaningful.
        if (!resolvedPackage.isEmpty()
                && !getPackageName().equals(rawPackageName)
                && !getPackageName().equals(meaningfulPackageName)) {
            return resolvedPackage;
        }
        logForegroundDebug(source, rawPackageName, rawClassName, rawPackageTimestamp,
                meaningfulPackageName, meaningfulClassName, meaningfulPackageTimestamp, resolvedPackage);
        return resolvedPackage;
    }

    private String resolveForegroundFromUsageStats(UsageStatsManager usageStatsManager, long endTime) {
        List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY,
                endTime - FOREGROUND_FALLBACK_LOOKBACK_MS,
                endTime
        );
        if (usageStatsList == null || usageStatsList.isEmpty()) {
            return "";
        }

        // The list is sorted newest-first by last use, so the first non-noise entry is the most
        // recently used real app.
        usageStatsList.sort((first, second) -> Long.compare(second.getLastTimeUsed(), first.getLastTimeUsed()));

        String firstPackage = "";
        String firstPackageClass = "";
        long firstPackageTimestamp = -1L;
        for (UsageStats usageStats : usageStatsList) {
            if (usageStats == null || usageStats.getPackageName() == null) {
                continue;
            }
            String packageName = usageStats.getPackageName();
            long timestamp = usageStats.getLastTimeUsed();
            // The newest entry is remembered even if it is noise, and it is returned when every
            // entry is noise.
            if (firstPackage.isEmpty()) {
                firstPackage = packageName;
                firstPackageTimestamp = timestamp;
            }
            if (isForegroundNoisePackage(packageName)) {
                continue;
            }
            logForegroundDebug("usage-fallback", firstPackage, firstPackageClass, firstPackageTimestamp,
                    packageName, "", timestamp, packageName);
            return packageName;
        }

        if (!firstPackage.isEmpty()) {
            logForegroundDebug("usage-fallback-raw", firstPackage, firstPackageClass, firstPackageTimestamp,
                    "", "", -1L, firstPackage);
        }
        return firstPackage;
    }

    /**
     * The lookups are tried in order: events over 15 s, events over 60 s, then daily usage stats
     * over 60 s. The first non-empty result wins. "" means the service is missing, nothing was
     * found, or an exception occurred.
     */
    private String getCurrentForegroundApp() {
        try {
            long endTime = System.currentTimeMillis();
            UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            if (usageStatsManager == null) {
                return "";
            }

            String resolvedPackage = resolveForegroundFromEvents(
                    usageStatsManager,
                    endTime,
                    FOREGROUND_EVENT_LOOKBACK_MS,
                    "events-15s"
            );
            if (!resolvedPackage.isEmpty()) {
                return resolvedPackage;
            }

            resolvedPackage = resolveForegroundFromEvents(
                    usageStatsManager,
                    endTime,
                    FOREGROUND_EVENT_EXTENDED_LOOKBACK_MS,
                    "events-60s"
            );
            if (!resolvedPackage.isEmpty()) {
                return resolvedPackage;
            }

            return resolveForegroundFromUsageStats(usageStatsManager, endTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    private String getCurrentForegroundAppTest() {
        long currentTime = System.currentTimeMillis();
        // The window is 1000 × 1000 = 1,000,000 ms, about 16.7 minutes.
        long maxTimeFrame = currentTime - 1000 * 1000;
        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);

        List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY,
                maxTimeFrame,
                currentTime
        );

        if (usageStatsList != null && !usageStatsList.isEmpty()) {
            SortedMap<Long, UsageStats> sortedMap = new TreeMap<>();
            for (UsageStats usageStats : usageStatsList) {
                // Entries are keyed by timestamp, so two packages with the same last-use time keep
                // only the later-inserted one.
                sortedMap.put(usageStats.getLastTimeUsed(), usageStats);
            }

            if (!sortedMap.isEmpty()) {
                String topPackageName = Objects.requireNonNull(sortedMap.get(sortedMap.lastKey())).getPackageName();
                String appName = getAppNameFromPackageName(topPackageName);
                return "Package: " + topPackageName + ", App Name: " + appName;
            }
        }

        return "No foreground app found";
    }

    private String getAppNameFromPackageName(String packageName) {
        PackageManager packageManager = getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            return packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "Unknown";
        }
    }

    /**
     * doInBackground does no work. The lookup runs in onPostExecute on the main thread, including
     * the full installed-app label scan.
     */
    private class SyncAppListTask extends AsyncTask<Void, Void, List<String>> {
        private final Context context;

        public SyncAppListTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<String> doInBackground(Void... voids) {
            return Collections.emptyList();
        }

        @Override
        protected void onPostExecute(List<String> syncedAppList) {
            try {

                // 백그라운드 작업이 끝난 후 UI 업데이트를 위한 코드 작성

                InstalledAppsHelper appsHelper = new InstalledAppsHelper(context);

                List<String> installedApps = appsHelper.getInstalledApps();

                String appurl = getAppPackageName(TGF.APPURL);

                // The package must be found by label and also be present in the helper's list
                // before launching.
                if (appurl != null && installedApps.contains(appurl)) {

                    if (isPackageInstalled(appurl)) {
                        // 패키지가 설치되어 있는 경우 - 실행함
                        launchApp(appurl);
                    }
                } else {
                    // When the app named by APPURL cannot be found, the target becomes the Play
                    // Store placeholder. The monitor loop then keeps sending the user to the store
                    // search.
                    MainActivity.APPpackageName = "com.android.vending";
                }
            } catch (Exception e){
                e.printStackTrace();
        }
        }



        private void launchApp(String packageName) {
            try {
                PackageManager packageManager = context.getPackageManager();
                Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);

                // launchIntent가 null이 아닌 경우에만 시작
                if (launchIntent != null) {
                    // 액티비티 시작
                    try {
                        context.startActivity(launchIntent);
                    } catch (Exception exception) {
                        // 예외 처리
                        Log.e("startActivity", "Activity 시작 오류", exception);
                    }
                }
                return;
            } catch (Exception e){
                e.printStackTrace();
            }

        }
    }
}
