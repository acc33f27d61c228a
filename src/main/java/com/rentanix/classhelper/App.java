/*
 * Holds the app's process-wide static state and its Application lifecycle hooks. onCreate does its
 * setup only in the main process. It sets CTX and configures the default EventBus. It installs a
 * crash handler and loads MessageDB into DB. It restores the mobile agent list and measures the
 * display. It may launch MainActivity, then starts ConnService and schedules a socket watchdog on
 * the shared handler. The static helpers manage a command queue with class-end cleanup, the
 * URL-transfer guard flags, and the extension-reported AI mode snapshot held under a lock. They
 * also keep the stored shared-folder URI and run a stop-then-restart cycle for the service.
 * Several helpers read DB or CTX directly and need onCreate to have set them first.
 */
package com.rentanix.classhelper;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.json.JSONArray;
import org.json.JSONObject;

public class App extends Application {
    public static final String APP_DISPLAY_NAME  = "AI 클래스";     // 앱 표시명
    public static final String CHROME_AI_MODE_SOURCE = "chrome_extension"; // Extension-only AI 모드 출처
    /**
     * An extension report older than 12 s no longer counts as known. This limit is used by
     * maybeExpireChromeAiModeState, isChromeAiModeAppliedAndKnown and the status JSON.
     */
    private static final long CHROME_AI_MODE_STALE_MS = 12_000L;
    /**
     * When a report changes nothing, a state push is still requested at most once every 8 s.
     */
    private static final long CHROME_AI_MODE_FORWARD_INTERVAL_MS = 8_000L;
    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 ms. markChromebookUrlTransferMode adds this to the current
     * wall-clock time, and isChromebookUrlTransferModeActive checks that deadline.
     */
    public static final long CHROMEBOOK_URL_TRANSFER_HOLD_MS = 3L * 60L * 60L * 1000L; // 3시간 대기 보호

    // 저장소 폴더 변경 알림 액션(새 액션 / 레거시 액션)
    public static final String ACTION_SAF_FOLDER_UPDATED = "com.rentanix.ACTION_SAF_FOLDER_UPDATED";
    public static final String ACTION_FOLDER_UPDATE_LEGACY = "com.wintech_android_app.aiclassstudent.ACTION_FOLDER_UPDATE";

    private static final String PREF_URI_KEY = "uri_prefs";
    public static final long RX_TIMEOUT_MS = 10000L;

    // =========================
    // 0) 프로세스/수명 레퍼런스
    // =========================
    @SuppressLint("StaticFieldLeak")
    public static Context CTX;                    // ApplicationContext (일반 접근용)
    /**
     * Boxed so that null means not yet computed. isMainProcess fills it once and then returns it.
     */
    private static volatile Boolean sIsMainProcessCache = null;
    /**
     * Uptime-clock throttles. The first is for onTrimMemory logging (10 s). The next one is for
     * the manual log dump (300 s), which onLowMemory and onTrimMemory share.
     */
    private static volatile long sLastMemLogUptimeMs = 0L;
    private static volatile long sLastManualDumpUptimeMs = 0L;

    public static Intent MEDIA_PROJECTION_INTENT;
    public static volatile boolean NoConnect = false;
    public static volatile boolean SocketDisconnect = false;
    public static volatile boolean isFirstRun = true;
    public static volatile boolean isMainAlive = false;
    public static volatile CaptureTransform lastTf;
    // =========================
    // 1) Handler / 전역 핸들러
    // =========================
    public static final Handler handler = new Handler();
    public static MessageDB DB;
    public static  CmdData scrimgData;
    public static volatile boolean setupchromebookys = true; // 백그라운드 수업정보 재설치 확인(첫 실행 포함)

    /**
     * Command codes passed as the cmd argument of sendCmdMA. The sendCmdMA_* wrappers below use
     * codes 1, 3 and 4.
     */
    public static final int cmd_chat_clearmsg = 2; // 채팅 메세지 clear 동작
    public static final int cmd_chat_updt = 1; // 채팅창 EidtText에 내용 표시
    public static final int cmd_show_connstate = 3; // 네트워크 연결 상태
    public static final  int cmd_chat_setwidth = 4; // 채팅창 너비 셋업
    public static final  int cmd_conn_run = 5; // 연결 실행
    public static final  int cmd_conn_stop = 6; // 연결 중지
    public static final  int cmd_get_permission = 7; // 권한 요청

    public static int ftpServerIndex = -1;
    public static final List<String>  edgeServerIPList = new ArrayList<>();
    /**
     * Filled in onCreate from the '|'-separated "mobileAgentList" setting.
     */
    public static final List<String>  mobileAgentList = new ArrayList<>();

    public static boolean blockAllSocketConnection = true;

    public static volatile boolean chromebookcaptureys = true;
    // 오른쪽 버튼 클릭 상태를 추적하는 플래그
    public static volatile boolean rightClicked = false;
    public static String broadPW = "";

    public static volatile boolean cloudZipWorking = false;
    public static volatile String pendingBSTabUrl = null; // [BS] 미송신 URL 저장

    /**
     * Guard state for the DB.CHROMEBOOK == 1 path: an on flag, a wall-clock expiry where 0 means
     * no limit, and a normalized target that isChromebookUrlTransferTarget compares against.
     */
    public static volatile boolean chromebookUrlTransferMode = false;
    public static volatile long chromebookUrlTransferUntilMs = 0L;
    public static volatile String chromebookUrlTransferTarget = null; // 확장앱이 같은 대상을 열 때만 원격 제어
    /**
     * Counterpart guard for the other path. Every mark method below stores 0 in the until field,
     * so in this file the guard has no time limit and stays on until it is cleared.
     */
    public static volatile boolean androidExternalUrlTransferMode = false;
    public static volatile long androidExternalUrlTransferUntilMs = 0L;
    /**
     * Deadline for a one-shot window. markPendingPdfWebExternal sets it and
     * consumePendingPdfWebExternal reads and zeroes it.
     */
    public static volatile long pendingPdfWebExternalUntilMs = 0L;
    public static final long ANDROID_PDF_WEB_EXTERNAL_PENDING_MS = 15000L;

    /**
     * Arms a 15 s one-shot window and also turns on the Android external URL guard. It does
     * nothing when DB.CHROMEBOOK is 1, but proceeds when DB is still null.
     */
    public static void markPendingPdfWebExternal(String reason) {
        try {
            if (DB != null && DB.CHROMEBOOK == 1) return;
            pendingPdfWebExternalUntilMs = System.currentTimeMillis() + ANDROID_PDF_WEB_EXTERNAL_PENDING_MS;
            androidExternalUrlTransferMode = true;
            androidExternalUrlTransferUntilMs = 0L;
            Log.i("URLTRANSFER", "Android PDF->Web pending+guard ON reason=" + reason);
        } catch (Throwable t) {
            Log.e("URLTRANSFER", "markPendingPdfWebExternal failed", t);
        }
    }

    /**
     * Reads the deadline and zeroes it, so only the first call inside the window returns true.
     * Example: marked at t=1000 gives deadline 16000. A call at 9000 returns true, and a second
     * call returns false because the field is now 0.
     */
    public static boolean consumePendingPdfWebExternal() {
        try {
            // On the DB.CHROMEBOOK == 1 path the deadline is left untouched and false is returned.
            if (DB != null && DB.CHROMEBOOK == 1) return false;
            long until = pendingPdfWebExternalUntilMs;
            pendingPdfWebExternalUntilMs = 0L;
            return until > 0L && System.currentTimeMillis() <= until;
        } catch (Throwable t) {
            pendingPdfWebExternalUntilMs = 0L;
            return false;
        }
    }

    /**
     * Turns on the same guard as markPendingPdfWebExternal without arming the one-shot window.
     */
    public static void markAndroidExternalUrlTransferMode(String reason) {
        try {
            if (DB != null && DB.CHROMEBOOK == 1) return;
            androidExternalUrlTransferMode = true;
            androidExternalUrlTransferUntilMs = 0L;
            Log.i("URLTRANSFER", "Android external URL guard ON reason=" + reason);
        } catch (Throwable t) {
            Log.e("URLTRANSFER", "markAndroidExternalUrlTransferMode failed", t);
        }
    }

    /**
     * stop_service reads this to decide whether it may bring MainActivity to the front.
     */
    public static boolean isAndroidExternalUrlTransferModeActive() {
        try {
            if (DB != null && DB.CHROMEBOOK == 1) return false;
            return androidExternalUrlTransferMode;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Clears the guard whatever DB.CHROMEBOOK is, and logs only when the guard was actually on.
     */
    public static void clearAndroidExternalUrlTransferMode(String reason) {
        try {
            if (androidExternalUrlTransferMode) {
                Log.i("URLTRANSFER", "Android external URL guard OFF reason=" + reason);
            }
            androidExternalUrlTransferMode = false;
            androidExternalUrlTransferUntilMs = 0L;
        } catch (Throwable t) {
            Log.e("URLTRANSFER", "clearAndroidExternalUrlTransferMode failed", t);
        }
    }

    /**
     * Acts only when DB is null or DB.CHROMEBOOK is 1. Each call pushes the expiry to now + 3 h.
     * The gate target is replaced only when the new value normalizes to non-empty, so a call with
     * a null target keeps the previous gate.
     */
    public static void markChromebookUrlTransferMode(String target, String reason) {
        try {
            if (DB != null && DB.CHROMEBOOK != 1) return;
            chromebookUrlTransferMode = true;
            chromebookUrlTransferUntilMs = System.currentTimeMillis() + CHROMEBOOK_URL_TRANSFER_HOLD_MS; // 3시간 안전 대기
            String normalizedTarget = normalizeChromebookUrlTransferTarget(target);
            if (!normalizedTarget.isEmpty()) chromebookUrlTransferTarget = normalizedTarget;
        } catch (Throwable t) {
            Log.e("URLTRANSFER", "markChromebookUrlTransferMode failed", t);
        }
    }

    public static boolean isChromebookUrlTransferModeActive() {
        try {
            if (DB != null && DB.CHROMEBOOK != 1) return false;
            // Expiry is checked lazily. The first query after the deadline clears all three fields
            // and returns false, and an expiry of 0 never expires.
            if (!chromebookUrlTransferMode) return false;
            long now = System.currentTimeMillis();
            if (chromebookUrlTransferUntilMs > 0L && now > chromebookUrlTransferUntilMs) {
                clearChromebookUrlTransferMode("expired");
                return false;
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isChromebookUrlTransferTarget(String target) {
        try {
            if (!isChromebookUrlTransferModeActive()) return false;
            String gate = normalizeChromebookUrlTransferTarget(chromebookUrlTransferTarget);
            String actual = normalizeChromebookUrlTransferTarget(target);
            // Checked before the empty-target test, so with no gate even an empty target is
            // accepted.
            if (gate.isEmpty()) return true;
            if (actual.isEmpty()) return false;
            if (gate.equals(actual)) return true;
            String gateLeaf = leafChromebookUrlTransferTarget(gate);
            String actualLeaf = leafChromebookUrlTransferTarget(actual);
            return !gateLeaf.isEmpty() && gateLeaf.equals(actualLeaf);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Resets the flag, expiry and gate together, so a later mark never inherits an old target.
     */
    public static void clearChromebookUrlTransferMode(String reason) {
        try {
            chromebookUrlTransferMode = false;
            chromebookUrlTransferUntilMs = 0L;
            chromebookUrlTransferTarget = null;
        } catch (Throwable t) {
            Log.e("URLTRANSFER", "clearChromebookUrlTransferMode failed", t);
        }
    }


    // 일반 URL 전송 시 동영상/PDF/외부URL 수업정보 화면과 오버레이 상태를 정리
    public static void clearChromebookLessonOverlayStateForUrlTransfer(String reason) {
        try {
            // Returns early only when DB exists and is not 1. With a null DB it still resets the
            // static view flags in TGF, MainActivity and OverlayService.
            if (DB != null && DB.CHROMEBOOK != 1) return;

            // 백그라운드 수업정보/PDF뷰어/오버레이 상태를 내립니다.
            TGF.Contentsys = false;
            TGF.APPys = false;
            MainActivity.file_view_ys = false;
            MainActivity.file_view_ys_handler = false;
            MainActivity.conditionCheckCount = 0;
            MainActivity.overlayCounter = 0;
            MainActivity.NewMContentsYS = false;

            MainActivity.pdfPath = null;
            MainActivity.youtubePath = null;
            MainActivity.exePath = null;
            // Windows 모드 수업정보 표시 화면도 함께 정리
            MainActivity.winPath = null;

            OverlayService.pdfPath = null;
            OverlayService.youtubePath = null;
            OverlayService.realyoutubePath = null;
            OverlayService.exePath = null;
            OverlayService.fileViewys = false;

            // 백그라운드 수업정보 설정값도 끕니다.
            if (DB != null) {
                // CONTENTSYS holds a text flag, so it is set to the string "false" and then setCFG
                // is called.
                DB.CONTENTSYS = "false";
                DB.setCFG();
            }

            // 별도 WindowManager 오버레이 서비스는 서비스 종료로 즉시 제거합니다.
            try {
                if (CTX != null && OverlayService.isServiceRunning()) {
                    CTX.stopService(new Intent(CTX, OverlayService.class));
                }
            } catch (Throwable stopErr) {
                Log.w("URLTRANSFER", "OverlayService stop failed: " + reason, stopErr);
            }

            TGF.overlayShowing = false;
        } catch (Throwable t) {
            Log.e("URLTRANSFER", "clearChromebookLessonOverlayStateForUrlTransfer failed", t);
        }
    }

    /**
     * The query and fragment are cut before percent-decoding, so an encoded %3F inside a file name
     * becomes a literal '?' instead of truncating the path. URLDecoder also turns '+' into a
     * space. If decoding fails, the text is kept as is. Null or blank input gives "".
     */
    private static String normalizeChromebookUrlTransferTarget(String value) {
        if (value == null) return "";
        String out = value.trim();
        if (out.isEmpty()) return "";
        if (out.startsWith("classcmd-url/")) out = out.substring("classcmd-url/".length()).trim();
        int q = out.indexOf('?');
        int h = out.indexOf('#');
        // Picks the earlier of '?' and '#', or -1 when neither is present. For example "a#b?c"
        // cuts at index 1.
        int cut = q < 0 ? h : (h < 0 ? q : Math.min(q, h));
        if (cut >= 0) out = out.substring(0, cut);
        String lower = out.toLowerCase(Locale.ROOT);
        if (lower.startsWith("file://")) out = out.substring("file://".length());
        out = out.replace('\\', '/');
        try {
            out = URLDecoder.decode(out, "UTF-8");
        } catch (Throwable ignored) {}
        return out.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Keeps the text after the last '/'. A trailing slash leaves the whole string unchanged:
     * "/x/dir/" stays "/x/dir/" because nothing follows the slash.
     */
    private static String leafChromebookUrlTransferTarget(String normalizedValue) {
        String out = normalizeChromebookUrlTransferTarget(normalizedValue);
        int slash = out.lastIndexOf('/');
        if (slash >= 0 && slash + 1 < out.length()) out = out.substring(slash + 1);
        return out;
    }

    /**
     * Accepts 1/true/on/yes and 0/false/off/no after trimming and lower-casing. Any other text,
     * including "", gives the fallback.
     */
    private static boolean parseChromeAiBool(String value, boolean fallback) {
        if (value == null) return fallback;
        String v = value.trim().toLowerCase(Locale.ROOT);
        if ("1".equals(v) || "true".equals(v) || "on".equals(v) || "yes".equals(v)) return true;
        if ("0".equals(v) || "false".equals(v) || "off".equals(v) || "no".equals(v)) return false;
        return fallback;
    }

    /**
     * Null, blank or non-numeric text gives the fallback. For example " 42 " gives 42, while "4.2"
     * gives the fallback.
     */
    private static long parseChromeAiLong(String value, long fallback) {
        try {
            return value == null || value.trim().isEmpty() ? fallback : Long.parseLong(value.trim());
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Treats null and "" as equal, so a missing stored session matches an empty one.
     */
    private static boolean sameChromeAiText(String left, String right) {
        String a = left == null ? "" : left;
        String b = right == null ? "" : right;
        return a.equals(b);
    }

    /**
     * Accepts a report only from CHROME_AI_MODE_SOURCE, and only with a non-empty session, a
     * positive version and a positive reportedAt. Under the lock it overwrites the whole snapshot
     * and decides whether to push state to the main socket. The push call is made after the lock
     * is released. Returns true whenever the report is accepted, even if nothing is sent.
     */
    private static boolean applyChromeAiModeState(
        String source,
        boolean runtimeReady,
        boolean known,
        boolean applied,
        boolean hasDesired,
        boolean desired,
        long modeEpoch,
        String commandId,
        long stateVersion,
        String sessionId,
        long reportedAt,
        String reason
    ) {
        if (!CHROME_AI_MODE_SOURCE.equals(source == null ? "" : source.trim())) return false;
        long now = System.currentTimeMillis();
        String normalizedSession = sessionId == null ? "" : sessionId.trim();
        String normalizedCommand = commandId == null ? "" : commandId.trim();
        String normalizedReason = reason == null || reason.trim().isEmpty() ? "extension_report" : reason.trim();
        // Known only counts once the runtime is ready. For example, known=true with
        // runtimeReady=false stores CHROME_AI_KNOWN as false.
        boolean effectiveKnown = runtimeReady && known;
        if (normalizedSession.isEmpty() || stateVersion <= 0L || reportedAt <= 0L) {
            Log.w("ChromeAiMode", "ignore incomplete extension report: session=" + normalizedSession + " version=" + stateVersion + " reportedAt=" + reportedAt);
            return false;
        }

        boolean shouldForward;
        synchronized (CHROME_AI_MODE_LOCK) {
            boolean sameSession = sameChromeAiText(CHROME_AI_SESSION_ID, normalizedSession);
            // A different session is rejected only if it reported earlier than the stored report.
            // Example: stored session A at reportedAt 5000. Session B at 4000 is ignored, while B
            // at 6000 is accepted and replaces A.
            if (!sameSession && CHROME_AI_REPORTED_AT_MS > 0L && reportedAt < CHROME_AI_REPORTED_AT_MS) {
                Log.w("ChromeAiMode", "ignore old extension session report: reportedAt=" + reportedAt + " current=" + CHROME_AI_REPORTED_AT_MS + " session=" + normalizedSession);
                return false;
            }
            // Within the same session a lower version is rejected, but an equal version is
            // accepted again.
            if (sameSession && stateVersion < CHROME_AI_STATE_VERSION) {
                Log.w("ChromeAiMode", "ignore stale extension report: version=" + stateVersion + " current=" + CHROME_AI_STATE_VERSION + " session=" + normalizedSession);
                return false;
            }
            // applied and desired are compared only when they will actually be stored. A flip of
            // applied while not known therefore does not count as a change.
            boolean changed = !sameSession
                || CHROME_AI_RUNTIME_READY != runtimeReady
                || CHROME_AI_KNOWN != effectiveKnown
                || (effectiveKnown && CHROME_AI_APPLIED != applied)
                || CHROME_AI_HAS_DESIRED != hasDesired
                || (hasDesired && CHROME_AI_DESIRED != desired)
                || CHROME_AI_MODE_EPOCH != modeEpoch
                || !sameChromeAiText(CHROME_AI_COMMAND_ID, normalizedCommand);
            CHROME_AI_RUNTIME_READY = runtimeReady;
            CHROME_AI_KNOWN = effectiveKnown;
            // runtime ready 전에는 기존 applied 값을 보존합니다.
            if (effectiveKnown) CHROME_AI_APPLIED = applied;
            CHROME_AI_HAS_DESIRED = hasDesired;
            if (hasDesired) CHROME_AI_DESIRED = desired;
            // Clamps a negative epoch to 0. The version is already known to be positive here.
            CHROME_AI_MODE_EPOCH = Math.max(0L, modeEpoch);
            CHROME_AI_COMMAND_ID = normalizedCommand;
            CHROME_AI_STATE_VERSION = Math.max(0L, stateVersion);
            CHROME_AI_SESSION_ID = normalizedSession;
            CHROME_AI_REPORTED_AT_MS = reportedAt;
            CHROME_AI_RECEIVED_AT_MS = now;
            CHROME_AI_REASON = normalizedReason;
            // An unchanged report 3 s after the last push sends nothing, while one 9 s after sends
            // and resets the timer. The very first report always sends, because the last push time
            // starts at 0.
            shouldForward = changed || (now - CHROME_AI_LAST_FORWARD_MS >= CHROME_AI_MODE_FORWARD_INTERVAL_MS);
            if (shouldForward) CHROME_AI_LAST_FORWARD_MS = now;
        }
        if (shouldForward) TGMainSocket.requestSendStateNow();
        return true;
    }

    /**
     * Reads "ai"-prefixed string extras. known defaults to runtimeReady. hasDesired defaults to
     * whether an "aiDesired" key exists, even if its value does not parse. A blank aiReason uses
     * fallbackReason, and if that is blank too, applyChromeAiModeState uses "extension_report".
     */
    public static boolean updateChromeAiModeStateFromExtension(Map<String, String> extras, String fallbackReason) {
        if (extras == null) return false;
        String source = extras.get("aiSource");
        boolean runtimeReady = parseChromeAiBool(extras.get("aiRuntimeReady"), false);
        boolean known = parseChromeAiBool(extras.get("aiKnown"), runtimeReady);
        boolean applied = parseChromeAiBool(extras.get("aiApplied"), false);
        boolean hasDesired = parseChromeAiBool(extras.get("aiHasDesired"), extras.containsKey("aiDesired"));
        boolean desired = parseChromeAiBool(extras.get("aiDesired"), false);
        long modeEpoch = parseChromeAiLong(extras.get("aiModeEpoch"), 0L);
        long stateVersion = parseChromeAiLong(extras.get("aiStateVersion"), 0L);
        long reportedAt = parseChromeAiLong(extras.get("aiReportedAt"), 0L);
        String reason = extras.get("aiReason");
        if (reason == null || reason.trim().isEmpty()) reason = fallbackReason;
        return applyChromeAiModeState(source, runtimeReady, known, applied, hasDesired, desired, modeEpoch, extras.get("aiCommandId"), stateVersion, extras.get("aiSessionId"), reportedAt, reason);
    }

    /**
     * JSON variant. "appliedAiMode" takes precedence over "applied". hasDesired is true only when
     * desiredAiMode is present and not JSON null. The reason defaults to "feedback-post" when both
     * "reason" and fallbackReason are missing.
     */
    public static boolean updateChromeAiModeStateFromExtension(JSONObject json, String fallbackReason) {
        if (json == null) return false;
        String source = json.optString("source", "");
        boolean runtimeReady = json.optBoolean("runtimeReady", false);
        boolean known = json.has("known") ? json.optBoolean("known", runtimeReady) : runtimeReady;
        boolean applied = json.has("appliedAiMode") ? json.optBoolean("appliedAiMode", false) : json.optBoolean("applied", false);
        boolean hasDesired = json.has("desiredAiMode") && !json.isNull("desiredAiMode");
        boolean desired = json.optBoolean("desiredAiMode", false);
        long modeEpoch = json.optLong("modeEpoch", 0L);
        String commandId = json.optString("commandId", "");
        long stateVersion = json.optLong("stateVersion", 0L);
        String sessionId = json.optString("sessionId", "");
        long reportedAt = json.optLong("reportedAt", 0L);
        String reason = json.optString("reason", fallbackReason == null ? "feedback-post" : fallbackReason);
        return applyChromeAiModeState(source, runtimeReady, known, applied, hasDesired, desired, modeEpoch, commandId, stateVersion, sessionId, reportedAt, reason);
    }

    /**
     * Only on the DB.CHROMEBOOK == 1 path, it drops CHROME_AI_KNOWN once the last report is over
     * 12 s old and requests one state push. Because known is then false, later calls do nothing
     * until a new report arrives.
     */
    public static void maybeExpireChromeAiModeState() {
        if (DB == null || DB.CHROMEBOOK != 1) return;
        long now = System.currentTimeMillis();
        boolean expired = false;
        synchronized (CHROME_AI_MODE_LOCK) {
            if (CHROME_AI_KNOWN && CHROME_AI_RECEIVED_AT_MS > 0L && (now - CHROME_AI_RECEIVED_AT_MS) > CHROME_AI_MODE_STALE_MS) {
                CHROME_AI_KNOWN = false;
                CHROME_AI_REASON = "extension_report_stale";
                CHROME_AI_LAST_FORWARD_MS = now;
                expired = true;
            }
        }
        if (expired) TGMainSocket.requestSendStateNow();
    }

    /**
     * Freshness is recomputed here instead of relying on CHROME_AI_KNOWN alone. This returns false
     * past 12 s even if maybeExpireChromeAiModeState has not run.
     */
    public static boolean isChromeAiModeAppliedAndKnown() {
        synchronized (CHROME_AI_MODE_LOCK) {
            long age = System.currentTimeMillis() - CHROME_AI_RECEIVED_AT_MS;
            return CHROME_AI_KNOWN && CHROME_AI_RECEIVED_AT_MS > 0L && age <= CHROME_AI_MODE_STALE_MS && CHROME_AI_APPLIED;
        }
    }

    // 확장앱/Android 상태가 서로 일치하는지 확인하기 위한 스냅샷
    private static JSONObject buildChromeAiModeStatusJson() {
        JSONObject json = new JSONObject();
        synchronized (CHROME_AI_MODE_LOCK) {
            long now = System.currentTimeMillis();
            // The "known" field sent out is this freshness result, not the raw flag.
            boolean fresh = CHROME_AI_KNOWN && CHROME_AI_RECEIVED_AT_MS > 0L && (now - CHROME_AI_RECEIVED_AT_MS) <= CHROME_AI_MODE_STALE_MS;
            try {
                json.put("source", CHROME_AI_MODE_SOURCE);
                json.put("relay", "android");
                json.put("runtimeReady", CHROME_AI_RUNTIME_READY);
                json.put("known", fresh);
                json.put("appliedAiMode", CHROME_AI_APPLIED);
                json.put("hasDesiredAiMode", CHROME_AI_HAS_DESIRED);
                if (CHROME_AI_HAS_DESIRED) json.put("desiredAiMode", CHROME_AI_DESIRED);
                json.put("modeEpoch", CHROME_AI_MODE_EPOCH);
                json.put("commandId", CHROME_AI_COMMAND_ID == null ? "" : CHROME_AI_COMMAND_ID);
                json.put("stateVersion", CHROME_AI_STATE_VERSION);
                json.put("sessionId", CHROME_AI_SESSION_ID == null ? "" : CHROME_AI_SESSION_ID);
                json.put("reportedAt", CHROME_AI_REPORTED_AT_MS);
                json.put("receivedAt", CHROME_AI_RECEIVED_AT_MS);
                // -1 means no report has ever been received.
                json.put("ageMs", CHROME_AI_RECEIVED_AT_MS > 0L ? Math.max(0L, now - CHROME_AI_RECEIVED_AT_MS) : -1L);
                // The stored reason is reported only when fresh. Otherwise the reason says only
                // whether any report was ever received.
                json.put("reason", fresh ? CHROME_AI_REASON : (CHROME_AI_RECEIVED_AT_MS <= 0L ? "extension_not_reported" : "extension_report_stale"));
            } catch (Throwable ignored) {}
            return json;
        }
    }

    /**
     * Queue entries look like "id:body", and this returns the text after the first ':'. If the
     * colon is the first or the last character, the whole trimmed string is returned instead.
     */
    private static String extractCommandBody(String raw) {
        if (raw == null) return "";
        int idx = raw.indexOf(':');
        if (idx > 0 && idx + 1 < raw.length()) {
            return raw.substring(idx + 1).trim();
        }
        return raw.trim();
    }

    // commandId:command 형식에서 실행 중 추적용 commandId 추출
    private static String extractCommandId(String raw) {
        if (raw == null) return "";
        int idx = raw.indexOf(':');
        // No colon, or a colon at index 0, gives "". The cleanup code then ignores the entry.
        if (idx <= 0) return "";
        return raw.substring(0, idx).trim();
    }

    // 수업종료 시 함께 정리할 수업객체 명령 판별
    private static boolean isClassEndCleanupCommand(String body) {
        if (body == null) return false;
        String cmd = body.trim();
        // CLASS_END and CLASS_MODE_EXCLUSIVE must match exactly. The rest are prefix matches, so
        // keylock or unlock bodies with extra text also count.
        return "CLASS_END".equals(cmd)
            || "CLASS_MODE_EXCLUSIVE".equals(cmd)
            || cmd.startsWith("classcmd-url/")
            || cmd.startsWith("classinfo/")
            || cmd.startsWith("classinfop/")
            || cmd.startsWith("gradeinfo/")
            || cmd.startsWith("classcmd-keylock")
            || cmd.startsWith("classcmd-unlock");
    }

    // 수업종료 중에는 큐 전체를 지우지 않고 pending URL/대기 보호 플래그만 즉시 해제
    public static void clearClassEndPendingUrlState(String reason) {
        try {
            pendingBSTabUrl = null;
            cloudZipWorking = false;
            // Unlike clearClassEndTransientState, this leaves the queue, classEndId,
            // waitingClassEnd and the tab-list state untouched.
            clearChromebookUrlTransferMode("class-end-pending:" + reason);
            Log.w("App-CLASSEND", "수업종료 중 pending URL만 초기화: " + reason);
        } catch (Throwable t) {
            Log.e("App-CLASSEND", "clearClassEndPendingUrlState failed", t);
        }
    }

    // 수업종료 완료 시 대기 URL/탭목록 상태와 수업종료 관련 명령을 정리
    public static void clearClassEndTransientState(String reason) {
        try {
            pendingBSTabUrl = null;
            cloudZipWorking = false;
            clearChromebookUrlTransferMode("class-end-transient:" + reason);
            waitingClassEnd = false;
            classEndId = null;
            CHROME_TAB_LIST_READY = false;
            CHROME_TAB_LIST_RAW = "";
            lastTabListJson = "";

            // The ids are copied and cleared under their own lock, which is released before the
            // queue lock is taken. addCommand nests these locks the other way, queue first, so
            // nesting them here would reverse that order.
            Set<String> snapshot = new LinkedHashSet<>();
            synchronized (classEndCleanupCommandIds) {
                snapshot.addAll(classEndCleanupCommandIds);
                classEndCleanupCommandIds.clear();
            }
            classEndCleanupStartedAtMs = 0L;

            synchronized (commandQueue) {
                // With recorded ids, exactly those entries are removed, including the CLASS_END
                // itself. With none recorded, any CLASS_END or CLASS_MODE_EXCLUSIVE entry is
                // removed by its body.
                if (!snapshot.isEmpty()) {
                    commandQueue.removeIf(raw -> snapshot.contains(extractCommandId(raw)));
                } else {
                    commandQueue.removeIf(raw -> {
                        String body = extractCommandBody(raw);
                        return "CLASS_END".equals(body) || "CLASS_MODE_EXCLUSIVE".equals(body);
                    });
                }
            }
            Log.w("App-CLASSEND", "수업종료 후 대기 URL/확장앱 명령 초기화: " + reason + ", snapshotIds=" + snapshot.size());
        } catch (Throwable t) {
            Log.e("App-CLASSEND", "clearClassEndTransientState failed", t);
        }
    }

    // 명령을 큐에 등록하고 생성된 commandId를 돌려준다.
    public static String addCommand(String command) {
        String id = generateCmdId();
        // classEndId is set only when the untrimmed command is exactly "CLASS_END".
        if ("CLASS_END".equals(command)) {
            classEndId = id;
        }
        LAST_COMMAND_ID = id;
        LAST_COMMAND_NAME = command == null ? "" : command;
        LAST_COMMAND_STATUS = "RUNNING";
        LAST_COMMAND_TIME_MS = System.currentTimeMillis();
        synchronized (commandQueue) {
            String body = command == null ? "" : command.trim();
            // On CLASS_END it replaces the cleanup set with the ids of cleanup-type commands
            // already queued, adds its own id, and stamps the start time. Example: queue
            // {a1:classinfo/x, b2:hello}, then CLASS_END with id c3 gives the set {a1, c3}.
            if ("CLASS_END".equals(body)) {
                // 수업종료 시점에 큐에 있던 수업객체 명령 id를 정리 대상으로 기록
                synchronized (classEndCleanupCommandIds) {
                    classEndCleanupCommandIds.clear();
                    for (String raw : commandQueue) {
                        if (isClassEndCleanupCommand(extractCommandBody(raw))) {
                            String rawId = extractCommandId(raw);
                            if (!rawId.isEmpty()) classEndCleanupCommandIds.add(rawId);
                        }
                    }
                    classEndCleanupCommandIds.add(id);
                    classEndCleanupStartedAtMs = System.currentTimeMillis();
                }
            } else if ("CLASS_MODE_EXCLUSIVE".equals(body) && classEndCleanupStartedAtMs > 0L) {
                synchronized (classEndCleanupCommandIds) {
                    classEndCleanupCommandIds.add(id);
                }
            }
            // 잠금/해제 명령은 최신 것 하나만 유지
            if ("classcmd-keylock".equals(body) || "classcmd-unlock".equals(body)) {
                commandQueue.removeIf(raw -> {
                    String rawBody = extractCommandBody(raw);
                    return rawBody.startsWith("classcmd-keylock") || rawBody.startsWith("classcmd-unlock");
                });
            }
            // 같은 URL 명령은 중복 제거
            if (command != null && command.trim().startsWith("classcmd-url/")) {
                String url = command.trim();
                commandQueue.removeIf(raw -> extractCommandBody(raw).equals(url));
            }
            // Stored as "id:command" with the command untrimmed. The LinkedHashSet keeps insertion
            // order, so buildCommandStatusJson lists the oldest entry first.
            commandQueue.add(id + ":" + command);
            return id;
        }
    }

    /**
     * Copies the queue under its lock into "running" and adds the last-command fields. The aiMode
     * snapshot is added only when DB exists and CHROMEBOOK is 1. Any failure returns "" rather
     * than partial JSON.
     */
    public static String buildCommandStatusJson() {
        try {
            JSONObject json = new JSONObject();
            JSONArray running = new JSONArray();
            synchronized (commandQueue) {
                for (String raw : commandQueue) {
                    if (raw == null) continue;
                    running.put(raw);
                }
            }
            json.put("running", running);
            json.put("lastId", LAST_COMMAND_ID == null ? "" : LAST_COMMAND_ID);
            json.put("last", LAST_COMMAND_NAME == null ? "" : LAST_COMMAND_NAME);
            json.put("status", LAST_COMMAND_STATUS == null ? "" : LAST_COMMAND_STATUS);
            json.put("time", LAST_COMMAND_TIME_MS);
            if (DB != null && DB.CHROMEBOOK == 1) {
                json.put("aiMode", buildChromeAiModeStatusJson());
            }
            return json.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Eight hex characters taken from the leading bits of the IEEE 754 encoding of Math.random().
     */
    private static String generateCmdId() {
        return Long.toHexString(Double.doubleToLongBits(Math.random())).substring(0, 8);
    }

    // =========================
    // 2) WebRTC/네트워크/플래그
    // =========================
    public static volatile int DEV_LONG = 0;          // max(w,h)
    public static volatile int DEV_SHORT = 0;         // min(w,h)
    public static volatile double DEV_ASPECT = 0.0;   // long / short
    public static volatile boolean isLandscape = true; // 가로 기본값
    public static volatile boolean screenOn = true;
    public static volatile boolean IS_WEBRTC = false;
    public static volatile long CLASSIMSINAMETimestamp = 0;
    public static volatile String classEndId = null;
    // AI작업 확장앱 설치 여부
    public static volatile boolean chromeExtensionForCaptureInstalled = false;

    /**
     * Collections.synchronizedSet locks on the set itself. So iteration and removeIf are done
     * inside synchronized(commandQueue) blocks, which exclude the set's own methods.
     */
    public static final Set<String> commandQueue = Collections.synchronizedSet(new LinkedHashSet<>());
    public static volatile boolean waitingClassEnd = false;

    // 수업종료 정리 대상 명령 id와 최근 명령 식별자/결과
    public static final Set<String> classEndCleanupCommandIds = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * 0 means no class-end cleanup is in progress. addCommand uses this to decide whether
     * CLASS_MODE_EXCLUSIVE joins the cleanup set.
     */
    public static volatile long classEndCleanupStartedAtMs = 0L;
    public static volatile String LAST_COMMAND_ID = "";
    public static volatile String LAST_COMMAND_NAME = "";
    public static volatile String LAST_COMMAND_STATUS = "";
    public static volatile long LAST_COMMAND_TIME_MS = 0L;

    // AI작업 확장앱 탭 목록
    public static String lastTabListJson = "";
    public static volatile boolean CHROME_TAB_LIST_READY = false; // 최신 탭목록 수신 여부
    public static volatile String CHROME_TAB_LIST_RAW = ""; // 최신 탭목록 원문

    /**
     * Guards the CHROME_AI_* fields for multi-field updates and reads. The fields are also
     * volatile, so single reads outside the lock still see the latest value.
     */
    private static final Object CHROME_AI_MODE_LOCK = new Object();
    public static volatile boolean CHROME_AI_RUNTIME_READY = false;
    public static volatile boolean CHROME_AI_KNOWN = false;      // 실제 확장 보고가 최근에 있었을 때만 true
    public static volatile boolean CHROME_AI_APPLIED = false;
    public static volatile boolean CHROME_AI_HAS_DESIRED = false;
    public static volatile boolean CHROME_AI_DESIRED = false;
    public static volatile long CHROME_AI_MODE_EPOCH = 0L;
    public static volatile String CHROME_AI_COMMAND_ID = "";
    public static volatile long CHROME_AI_STATE_VERSION = 0L;
    public static volatile String CHROME_AI_SESSION_ID = "";
    public static volatile long CHROME_AI_REPORTED_AT_MS = 0L;
    public static volatile long CHROME_AI_RECEIVED_AT_MS = 0L;
    public static volatile String CHROME_AI_REASON = "not_reported"; // 추측값을 노출하지 않기 위한 reason
    /**
     * Time of the last requested state push. applyChromeAiModeState and
     * maybeExpireChromeAiModeState both update it.
     */
    private static volatile long CHROME_AI_LAST_FORWARD_MS = 0L;

    public static volatile boolean SOCKET_ALIVE = false; // MAIN 소켓 수신 스레드가 살아있는지
    /**
     * Wall-clock ms of the last main-socket receive. The watchdog compares it with now against
     * SOCKET_TIMEOUT.
     */
    public static volatile long LAST_SOCKET_RX_TS = 0L;

    /**
     * Same as the main timestamp, for the remote socket.
     */
    public static volatile long LAST_REMOTE_SOCKET_RX_TS = 0L;

    private static final long SOCKET_TIMEOUT = 15_000L; // 이 시간동안 수신이 없으면 소켓 연결이 죽었다고 판단(15초)
    private static final long WATCHDOG_INTERVAL = 5_000L;  // 감지 된 경우 5초 후 재확인, 그래도 안되면 재접속

    /**
     * Stop a second recheck being queued while one is pending. Each recheck runnable clears its
     * own flag first.
     */
    private static volatile boolean watchdogRecheckScheduledMain = false;
    private static volatile boolean watchdogRecheckScheduledRemote = false;

    public static volatile long LAST_UDP_RX_MS = 0L;
    public static volatile long LAST_BLE_RX_MS = 0L;
    public static volatile long LAST_FTP_RX_MS = 0L;

    // 어느 경로가 교사IP를 성공적으로 매칭했는지(디버그)
    public static volatile long LAST_UDP_MATCH_MS = 0L;
    public static volatile long LAST_BLE_MATCH_MS = 0L;
    public static volatile long LAST_FTP_MATCH_MS = 0L;

    public static volatile String LAST_MATCHED_TEACHER_IP = "";

    /**
     * BUSY blocks run_service and gates stop_service in onTerminate. waitServiceStopAndRestart
     * polls STOP.
     */
    public static volatile boolean BUSY = false;
    public static volatile boolean STOP = false;
    public static volatile boolean CONN = false;
    public static volatile boolean LOCKSCR = false;
    public static volatile boolean FTHH = true;
    public static volatile boolean RTHH = true;

    public static String USERROOT = "";
    public static String USERRECVDIR = "AI 클래스 공유폴더/받은파일";
    public static String USERSENDDIR = "보낼파일";


    // HiLearning 학교 식별자
    public static volatile String HiLearningSchoolName = "";
    public static volatile String HiLearningSchoolId = "";

    // 소켓 감시: MAIN/REMOTE 소켓 수신이 끊긴 것으로 보이면 재확인 예약
    private static final Runnable socketWatchdog = new Runnable() {
        // Once posted from onCreate it runs every 5 s, and the finally block re-posts it even
        // after an error. The main socket counts as dead when its receive thread is not alive or
        // more than 15 s have passed. Example: last receive at 100000 and now at 116000 gives 16
        // s, so a recheck is scheduled 5 s later. The remote check uses only its timestamp and
        // applies only while remoteWorking is set.
        @Override public void run() {
            try {
                long now = System.currentTimeMillis();
                boolean mainDead = !SOCKET_ALIVE || now - LAST_SOCKET_RX_TS > SOCKET_TIMEOUT;
                if (CONN && mainDead && !watchdogRecheckScheduledMain) {
                    watchdogRecheckScheduledMain = true;
                    Log.w("Watchdog", "⚠ MAIN socket looks dead → recheck in 5s");
                    handler.postDelayed(socketWatchdogRecheckMain, WATCHDOG_INTERVAL);
                }
                boolean remoteDead = now - LAST_REMOTE_SOCKET_RX_TS > SOCKET_TIMEOUT;
                if (remoteWorking && remoteDead && !watchdogRecheckScheduledRemote) {
                    watchdogRecheckScheduledRemote = true;
                    Log.w("Watchdog", "⚠ REMOTE socket looks dead → recheck in 5s");
                    handler.postDelayed(socketWatchdogRecheckRemote, WATCHDOG_INTERVAL);
                }
            } catch (Exception e) {
                Log.e("Watchdog", "watchdog error", e);
            } finally {
                handler.postDelayed(this, WATCHDOG_INTERVAL);
            }
        }
    };

    // MAIN 소켓이 여전히 죽어 있으면 FTP 연결을 끊고 7초 후 교사 IP 재탐색
    private static final Runnable socketWatchdogRecheckMain = new Runnable() {
        @Override public void run() {
            watchdogRecheckScheduledMain = false;
            // The condition is re-evaluated, because a receive during the 5 s wait means nothing
            // more happens.
            try {
                long now = System.currentTimeMillis();
                boolean mainDead = !SOCKET_ALIVE || now - LAST_SOCKET_RX_TS > SOCKET_TIMEOUT;
                if (CONN && mainDead) {
                    Log.e("Watchdog", "🔥 MAIN socket still dead → restart sequence");
                    // The FTP teardown runs on a one-off single-thread executor, off the handler
                    // thread. shutdown lets the submitted task finish and then the thread ends.
                    ExecutorService service = Executors.newSingleThreadExecutor();
                    service.submit(() -> {
                        try {
                            SocketDisconnect = true;
                            FTPCommand.FTPDisconnect();
                            // SocketDisconnect stays true for 7 s after FTPDisconnect returns.
                            // Then teacher IP discovery starts again on the main looper.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                SocketDisconnect = false;
                                TGSocket.addip();
                            }, 7000L);
                        } catch (Exception ignore) {}
                    });
                    service.shutdown();
                }
            } catch (Exception e) {
                Log.e("Watchdog", "watchdog main recheck error", e);
            }
        }
    };

    // REMOTE 소켓이 여전히 죽어 있으면 원격 작업만 중지
    private static final Runnable socketWatchdogRecheckRemote = new Runnable() {
        @Override public void run() {
            watchdogRecheckScheduledRemote = false;
            try {
                boolean remoteDead = System.currentTimeMillis() - LAST_REMOTE_SOCKET_RX_TS > SOCKET_TIMEOUT;
                // Returns early if remote work already stopped or a remote receive arrived during
                // the wait.
                if (!remoteWorking || !remoteDead) return;
                Log.e("Watchdog", "🔥 REMOTE socket still dead → restart remote only");
            } catch (Exception e) {
                Log.e("Watchdog", "watchdog remote recheck error", e);
                return;
            }
            try {
                // Only the remote flag is cleared here, and the main connection is not touched.
                remoteWorking = false;
            } catch (Exception ignore) {}
        }
    };

    // =========================
    // 3) UI 레퍼런스 / 권한 UI 가드
    // =========================
    public static MainActivity MA = null;

    /**
     * Created in onCreate, so lockMA, unlockMA and anything that calls them need onCreate to have
     * run.
     */
    private static ReentrantLock LOCKMA = null;

    public static boolean ISADMINACTIVE = false;

    /** 메인프로세스 판별 */
    public static boolean isMainProcess(Context ctx) {
        try {
            // Only a computed answer is cached. A null context or package name, or an exception,
            // returns true without caching.
            if (sIsMainProcessCache != null) return sIsMainProcessCache;
            if (ctx == null) return true;
            final String pkg = ctx.getPackageName();
            if (pkg == null) return true;

            String proc = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                proc = Application.getProcessName();
            } else {
                // Before API 28 the process name comes from /proc/self/cmdline. trim() also strips
                // its trailing NUL characters, and an unreadable file leaves proc null, which
                // counts as main.
                try (BufferedReader br = new BufferedReader(new FileReader("/proc/self/cmdline"))) {
                    proc = br.readLine();
                } catch (Throwable ignore) {}
            }
            if (proc != null) proc = proc.trim();
            final boolean isMain = (proc == null || pkg.equals(proc));
            sIsMainProcessCache = isMain; // 한 번만 계산해서 공유
            return isMain;
        } catch (Throwable t) {
            // 실패 시 메인으로 간주
            return true;
        }
    }

    // =========================
    // [작업원격] 미리보기 발 레이어 상태/버퍼
    // =========================
    public static class CaptureTransform {
        public int fw, fh;        // 원본 프레임 W,H
        public int capW, capH;    // 캡처 PNG W,H (원영상 스케일)
        public int targetW, targetH; // 화이트보드(타겟) W,H
        public float s;           // uniform scale
        public int offX, offY;    // letterbox offset (px, target 기준)
        public float dx, dy;      // 동일 (호환)
        public long ts;
    }

    public static volatile boolean remoteAnnotationActive = false;
    public static volatile int remoteAnnotationW = 0, remoteAnnotationH = 0;
    public static volatile CaptureTransform remoteAnnotationTf = null;

    /**
     * Sizes are clamped to at least 1. Only the reference to lastTf is copied, so later
     * reassignments of lastTf do not affect the annotation, but changes to the same object would.
     */
    public static void beginRemoteAnnotation(int cw, int ch) {
        remoteAnnotationActive = true;
        remoteAnnotationW = Math.max(1, cw);
        remoteAnnotationH = Math.max(1, ch);
        remoteAnnotationTf = lastTf; // 현재 유효한 변환값을 잠깐 래치
    }

    public static void endRemoteAnnotation() {
        remoteAnnotationActive = false;
        remoteAnnotationTf = null;
    }


    // =========================
    // 4) 메시지/추천 플래그
    // =========================
    public static volatile boolean askBluetoothPermission = false;
    public static volatile boolean askBluetoothPermissionMessage = false;
    public static volatile boolean PERMISSIONOK = false;

    // =========================
    // 5) ftp 이관+작업
    // =========================
    public static volatile boolean remoteWorking = false;

    public static volatile String lastConntectedIP = "";

    // 실제 화면 해상도 전역 변수
    public static volatile int screenResolutionW = 1920;
    public static volatile int screenResolutionH = 1072;  // 기본값

    // =========================
    // 2) 오버라이드
    // =========================
    @Override
    public void onCreate() {
        super.onCreate();

        // 1) CTX + 프로세스 결정
        CTX = getApplicationContext();
        String proc = getProcessNameCompat(CTX);
        if (proc != null && !proc.equals(getPackageName())) {
            // 서브 프로세스는 여기서 초기화하지 않음
            return;
        }

        DiagnosticLog.init(this);
        DiagnosticLog.event("APP", "Application.onCreate " + DiagnosticLog.snapshot());

        // EventBus 기본 인스턴스 구성 (NoSubscriber 로그 억제)
        try {
            EventBus.builder()
                    .sendNoSubscriberEvent(false)
                    .logNoSubscriberMessages(false)
                    .installDefaultEventBus();
        } catch (EventBusException ignore) {
            // 이미 기본 EventBus가 설치된 경우 등은 무시
        } catch (Throwable t) {
            Log.w("EventBus", "Failed to configure EventBus defaults", t);
        }

        // Intellockys sticky 보장
        ensureIntellockysSticky(this);

        // 시스템이 비정상종료할 경우 재기동 핸들러 추가(CrashRestart)
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashRestartHandler(this)
        );

        DiagnosticLog.event("APP", "uncaught handler installed");

        LOCKMA = new ReentrantLock();

        // 기존 실시간 logcat 수집은 비활성
        try {
            DiagnosticLog.event("APP", "legacy realtime logcat capture disabled");
        } catch (Throwable t) {
            Log.e("LogBuffer", "log init/capture failed", t);
        }

        DB = new MessageDB(getApplicationContext());
        // Case-sensitive substring test on the user name.
        if (DB.USR_NAME.contains("Teacher")) DB.ADMINANDROID = 1;
        else DB.ADMINANDROID = 0;

        // 클래스네임이 로드되었으면 타임스탬프 갱신
        if (!DB.CLASSIMSINAME.isEmpty()) {
            CLASSIMSINAMETimestamp = System.currentTimeMillis();
        }

        // mobileAgentList 로드
        SharedPreferences sharedPref = getSharedPreferences("settings", MODE_PRIVATE);
        // Example: "a|b|c" appends three entries. split drops trailing empty strings, so "a|b|"
        // appends two. The list is not cleared first.
        String savedData = sharedPref.getString("mobileAgentList", "");
        // 데이터가 있다면 '|'로 나누어 배열에 추가
        if (!savedData.isEmpty()) {
            String[] dataArray = savedData.split("\\|");
            Collections.addAll(App.mobileAgentList, dataArray);
        }

        // 채팅창 최대 너비 계산
        setChatWinMaxWidth();
        initDisplayInfo(this);
        updateOrientation(getResources().getConfiguration());

        // 리붓 후 재시작 대기 중인지 판단
        SharedPreferences prefs = getSharedPreferences("reboot", MODE_PRIVATE);
        // The flag is consumed once. When it was set, this start skips launching MainActivity, and
        // the next start launches it as usual.
        boolean mustStart = prefs.getBoolean("pending_restart", false);
        if (mustStart) {
            prefs.edit().putBoolean("pending_restart", false).apply(); // 재사용 방지
        } else {
            ensureMainActivityRunning(); // 리붓 후가 아닐 때만 즉시 실행
        }

        run_service();

        // Starts the watchdog loop, with the first check 5 s after onCreate.
        handler.postDelayed(socketWatchdog, WATCHDOG_INTERVAL);
    }

    /**
     * Falls back to a pid lookup in ActivityManager below API 28 or if getProcessName throws.
     * Returns null when no match is found.
     */
    private static String getProcessNameCompat(Context ctx) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return Application.getProcessName();
            }
        } catch (Throwable ignore) {}
        try {
            // 구버전 또는 실패 시: ActivityManager로 현재 프로세스명 조회
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return null;
            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
            if (list == null) return null;
            for (ActivityManager.RunningAppProcessInfo p : list) {
                if (p != null && p.pid == pid) return p.processName;
            }
        } catch (Throwable ignore) {}
        return null;
    }

    /** 최신 Android 버전에서 실제 스크린 상태를 가져옵니다. */
    public static boolean isActualScreenOn() {
        // Also syncs App.screenOn. With no context, no PowerManager or an error, it assumes the
        // screen is on.
        try {
            if (App.CTX != null) {
                PowerManager pm = (PowerManager) App.CTX.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    boolean actualState = pm.isInteractive();
                    if (App.screenOn != actualState) {
                        App.screenOn = actualState;
                    }
                    return actualState;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Sticky posting lets subscribers that register later still receive the current Intellockys
     * value from AppPrefs, which defaults to false.
     */
    public static void ensureIntellockysSticky(Context ctx) {
        try {
            SharedPreferences p = ctx.getSharedPreferences("AppPrefs", MODE_PRIVATE);
            boolean ys = p.getBoolean("Intellockys", false);
            EventBus.getDefault().postSticky(new IntellockysChangedEvent(ys));
        } catch (Exception ignore) {}
    }

    // 기기 방향 체크(크롬북은 기존 값 유지)
    private void updateOrientation(Configuration config) {
        // Needs DB set. When DB.CHROMEBOOK is 1, isLandscape keeps its current value, which starts
        // as true.
        if (DB.CHROMEBOOK != 1) {
            try {
                isLandscape = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
            } catch (Exception e) {
                // 실패하면 기본값 유지
            }
        }
    }

    /**
     * On API 30+ it reads up to 5 recent exit records. Each record goes to logcat, LogBuffer and
     * ServiceLogBuffer, and each buffer is guarded separately so one failing sink does not stop
     * the others.
     */
    private void logLastExitReasons() {
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                if (am == null) return;
                // 최근 종료 이유 최대 5건
                List<ApplicationExitInfo> list = am.getHistoricalProcessExitReasons(getPackageName(), 0, 5);

                for (ApplicationExitInfo ei : list) {
                    String line = String.format(Locale.US,
                            "ExitInfo reason=%d status=%d importance=%d pss=%dKB rss=%dKB ts=%s",
                            ei.getReason(), ei.getStatus(), ei.getImportance(),
                            ei.getPss(), ei.getRss(),
                            new Date(ei.getTimestamp()).toString());

                    Log.e("AppExitInfo", line);
                    try { LogBuffer.e("AppExitInfo", line); } catch (Throwable ignore) {}
                    try { ServiceLogBuffer.log("AppExitInfo",line);} catch (Throwable ignore) {}
                }
            }
        } catch (Throwable t) {
            Log.w("AppExitInfo", "logLastExitReasons failed", t);
            try { LogBuffer.e("AppExitInfo", "logLastExitReasons failed: " + t); } catch (Throwable ignore) {}
        }
    }

    private String collectRuntimeStats() {
        try {
            Runtime r = Runtime.getRuntime();
            // Integer division into MB. For example 52,428,800 bytes used gives 50.
            long used = (r.totalMemory() - r.freeMemory()) / (1024 * 1024);
            long total = r.totalMemory() / (1024 * 1024);
            long max   = r.maxMemory() / (1024 * 1024);
            return "memUsedMB=" + used + " memTotalMB=" + total + " memMaxMB=" + max;
        } catch (Throwable ignore) {
            return "collectRuntimeStats failed: " + ignore;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes can arrive before DB exists, and updateOrientation reads DB.
        if (DB == null) return; // 아직 초기화 전
        updateOrientation(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (!isMainProcess(getApplicationContext())) return;
        String msg = "onLowMemory " + DiagnosticLog.snapshot();
        DiagnosticLog.critical("MEMORY", msg);
        ServiceLogBuffer.log("App", msg);
        LogBuffer.e("SystemMemory", msg);

        // 300초 이내 수동 덤프 반복 방지
        long now = SystemClock.uptimeMillis();
        // Uses the uptime clock, which does not jump with wall-clock changes. The 300 s window is
        // shared with the TRIM_MEMORY_COMPLETE path in onTrimMemory.
        if (now - sLastManualDumpUptimeMs > 300000L) {
            sLastManualDumpUptimeMs = now;
            try { LogBuffer.saveManualLog(getApplicationContext()); } catch (Throwable ignore) {}
        }
    }


    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // 1. 서브프로세스는 Glide 자원만 트리밍하고 종료
        if (!isMainProcess(getApplicationContext())) {
            try {
                Glide.get(this).trimMemory(level);
            } catch (Throwable ignore) {}
            return;
        }

        // -------------------------------------------------------------
        // 메인 프로세스 로직 (300초의 수동 덤프 + 10초 스팸 방지)
        // -------------------------------------------------------------
        long now = SystemClock.uptimeMillis();

        // 10초(10000ms) 이내에 Trim이 연달아 호출되어 로그가 스팸 되는 것 방지.
        if (now - sLastMemLogUptimeMs > 10000L) {
            sLastMemLogUptimeMs = now;

            DiagnosticLog.warn("MEMORY", "onTrimMemory level=" + level + " " + DiagnosticLog.snapshot());
            Log.w("SystemMemory", "⚠️ 메모리 상태 변화 감지 (onTrimMemory level=" + level + ") " + collectRuntimeStats());
            LogBuffer.e("SystemMemory", "⚠️ 메모리 상태 변화 감지 (onTrimMemory level=" + level + ") " + collectRuntimeStats());
        }

        // 2. 파일 쓰기(디스크 I/O) 폭주 방지를 위한 300초 스로틀
        if (level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            if (now - sLastManualDumpUptimeMs > 300000L) {
                sLastManualDumpUptimeMs = now;
                try { LogBuffer.saveManualLog(getApplicationContext()); } catch (Throwable ignore) {}
            }
        }

        // 3. Glide 자원 트리밍 및 메모리 청소
        if (level >= 60) {
            Glide.get(this).clearMemory();
        }
        Glide.get(this).trimMemory(level);


        if (now - sLastMemLogUptimeMs > 10000L) {
            Log.w("SystemMemory조치후", "⚠️ 메모리 상태 변화 감지 (onTrimMemory level=" + level + ")");
            LogBuffer.e("SystemMemory조치후","⚠️ 메모리 상태 변화 감지 (onTrimMemory level=" + level + ")");
        }
    }

    /** MA가 안 떠 있으면 즉시 띄움 */
    public static void ensureMainActivityRunning() {
        // CTX must already be set. FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
        // non-activity context. CLEAR_TOP removes activities above an existing MainActivity in its
        // task.
        try {
            if (MA != null) { // 이미 켜져 있으면 아무 것도 안 함
                return;
            }
            Intent i = new Intent(CTX, MainActivity.class);
            i.putExtra("launchBy", "service");
            // 새 태스크로 시작하고 위쪽 액티비티는 정리
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                CTX.startActivity(i);
            } catch (Exception e) {
                Log.e("startActivity", "Activity 시작 오류", e);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 스토리지 초이스 했을 때 uri 저장
    public static void saveSharedFolderUri(Context context, Uri uri) {
        SharedPreferences prefs = context.getSharedPreferences("shared_folder", MODE_PRIVATE);
        // SharedPreferences treats putString with null as removing the key, so a null uri clears
        // the stored value.
        prefs.edit().putString("uri", uri != null ? uri.toString() : null).apply();
    }

    // uri 제거 삭제
    public static void clearSharedFolderUri(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("shared_folder", MODE_PRIVATE);
        prefs.edit().remove("uri").apply();
    }

    // uri 호출
    public static Uri getSharedFolderUri(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("shared_folder", MODE_PRIVATE);
        String uriString = prefs.getString("uri", null);
        return uriString != null ? Uri.parse(uriString) : null;
    }

    // [SAF] 이전 폴더 URI에 읽기/쓰기 권한이 남아 있는지 검증
    public static boolean hasPersistedTreePermission(Context context, Uri uri) {
        // file: URIs are checked directly on disk. content: URIs need a persisted grant for this
        // exact URI with both read and write. Any other scheme gives false.
        if (context == null || uri == null) return false;
        try {
            String scheme = uri.getScheme();
            if ("file".equalsIgnoreCase(scheme)) {
                File dir = new File(uri.getPath());
                return dir.exists() && dir.isDirectory() && dir.canRead() && dir.canWrite();
            }
            if (!"content".equalsIgnoreCase(scheme)) return false;
            List<UriPermission> perms = context.getContentResolver().getPersistedUriPermissions();
            for (UriPermission p : perms) {
                Uri uriUri = p.getUri();
                if (uriUri != null && uriUri.equals(uri)
                        && p.isReadPermission() && p.isWritePermission()) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.w("SharedFolder", "hasPersistedTreePermission failed", e);
        }
        return false;
    }
    // [SAF] 저장된 폴더 URI가 실제로 쓸 수 있는지 빠르게 검증
    public static boolean isSharedFolderUriUsable(Context context, Uri uri) {
        if (context == null || uri == null) return false;
        try {
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                File dir = new File(uri.getPath());
                return dir.exists() && dir.isDirectory() && dir.canRead() && dir.canWrite();
            }
            // For content URIs it also checks through DocumentFile that the tree still exists as a
            // directory.
            if (!hasPersistedTreePermission(context, uri)) return false;
            DocumentFile tree = DocumentFile.fromTreeUri(context, uri);
            return tree != null && tree.exists() && tree.isDirectory();
        } catch (Exception e) {
            Log.w("SharedFolder", "isSharedFolderUriUsable failed", e);
            return false;
        }
    }
    // [SAF] 이전 폴더 URI를 읽고 사용 불가 URI는 설정에서 정리
    public static Uri getValidSharedFolderUri(Context context) {
        Uri saved = getSharedFolderUri(context);
        if (saved == null) return null;
        // Side effect: an unusable URI is removed from settings, so later getSharedFolderUri calls
        // return null.
        if (isSharedFolderUriUsable(context, saved)) return saved;
        try {
            clearSharedFolderUri(context);
        } catch (Exception ignore) {}
        return null;
    }

    // [SAF] 저장소 폴더 변경 알림(화면 갱신용)
    public static void broadcastSharedFolderUpdated(Context context) {
        // Sends both actions separately, so listeners for either one are notified and a failure of
        // one does not block the other.
        if (context == null) return;
        try {
            context.sendBroadcast(new Intent(ACTION_SAF_FOLDER_UPDATED));
        } catch (Exception e) {
            Log.w("SharedFolder", "broadcast primary failed", e);
        }
        try {
            // 기존 액션도 함께 전송
            context.sendBroadcast(new Intent(ACTION_FOLDER_UPDATE_LEGACY));
        } catch (Exception e) {
            Log.w("SharedFolder", "broadcast legacy failed", e);
        }
    }

    @Override
    public void onTerminate() {
        Log.e("App.java","stop서비스호출");
        // Stops the service only while BUSY is set.
        if (BUSY) App.stop_service();
        super.onTerminate();
    }

    public static String getReceiveFolderPath() {
        // 빈값이거나 형식이 맞지 않으면 기본값 처리
        if (TextUtils.isEmpty(USERRECVDIR) || !USERRECVDIR.contains("받은파일") || "받은파일".equals(USERRECVDIR.trim())) {
            USERRECVDIR = "AI 클래스 공유폴더/받은파일";
        }
        return buildFolderPath(USERRECVDIR);
    }

    public static String getSendFolderPath() {
        // 빈값이거나 형식이 맞지 않으면 기본값 처리
        if (TextUtils.isEmpty(USERSENDDIR) || !USERSENDDIR.contains("보낼파일") || "보낼파일".equals(USERSENDDIR.trim())) {
            USERSENDDIR = "AI 클래스 공유폴더/보낼파일";
        }
        return buildFolderPath(USERSENDDIR);
    }

    // DATA_DIR 아래 폴더의 절대 경로를 만든다(없으면 빈 문자열)
    public static String buildFolderPath(String folderName) {
        try {
            if (DB.DATA_DIR == null) {
                return "";
            }
            String path = DB.DATA_DIR.startsWith("file://")
                    ? Uri.parse(DB.DATA_DIR).getPath()
                    : DB.DATA_DIR;
            File folder = new File(path, folderName);
            return folder.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    // 본 서비스 실행,중지
    public static void run_service() {
        // Does nothing while BUSY is set. waitServiceStopAndRestart relies on this when it calls
        // run_service.
        if (!App.BUSY) {
            ConnService.start(App.CTX);
        }
    }

    public static void stop_service() {
        stop_service(true);
    }

    // 크롬북이거나 Android 외부 URL 수업 중이면 MainActivity를 앞으로 띄우는 호출만 생략
    public static void stop_service(boolean bringMainActivityToFront) {

        // Unlocks the screen, optionally brings MainActivity forward, stops ConnService, then
        // starts one polling loop that restarts the service. waitRestartScheduled keeps repeated
        // calls from stacking loops.
        Log.e("앱클래스 stop_service", "App, stop_service");
        TGMainSocket.unlockScreen();
        // The front-bring is skipped when DB.CHROMEBOOK is 1 and when the Android external URL
        // guard is active. It is logged only in the second case.
        if (bringMainActivityToFront && DB.CHROMEBOOK != 1 && !isAndroidExternalUrlTransferModeActive()) {
            TGF.bringMainActivityToFront();
        } else if (bringMainActivityToFront && isAndroidExternalUrlTransferModeActive()) {
            Log.d("URLTRANSFER", "App.stop_service: bringMainActivityToFront skipped during Android external URL lesson");
        }

        ConnService.stop(App.CTX);
        try {
            if (!waitRestartScheduled) {
                // Drops any stray queued copy before posting, so only one poll chain runs.
                handler.removeCallbacks(waitServiceStopAndRestart);
                // Start time for the 30 s timeout in waitServiceStopAndRestart.
                waitRestartStartMs = System.currentTimeMillis();
                waitRestartScheduled = true;
                handler.postDelayed(waitServiceStopAndRestart, SERVICE_POLL_INTERVAL_MS);
            }
        } catch (Exception e) {
            waitRestartScheduled = false;
            Log.e("App", "stop_service postDelayed failed", e);
        }
    }

    /**
     * 200 ms polls for up to 30 s, which is about 150 checks before a forced restart.
     */
    private static final long SERVICE_POLL_INTERVAL_MS = 200L;
    private static final long SERVICE_RESTART_TIMEOUT_MS = 30_000L;

    private static boolean waitRestartScheduled = false;
    private static long waitRestartStartMs = 0L;

    // 서비스가 STOP 상태가 되면(또는 시간초과 시) 서비스를 다시 시작
    private static final Runnable waitServiceStopAndRestart = new Runnable() {
        @Override public void run() {
            try {
                // Example: STOP seen at 1.4 s gives run_service at about 1.9 s. If STOP never
                // appears, the restart is forced after elapsed passes 30 s. Both paths clear
                // waitRestartScheduled before posting, so stop_service can schedule again.
                if (App.STOP) {
                    waitRestartScheduled = false;
                    handler.postDelayed(() -> run_service(), 500L);
                    return;
                }

                long elapsed = System.currentTimeMillis() - waitRestartStartMs;
                if (elapsed > SERVICE_RESTART_TIMEOUT_MS) {
                    // 안전장치: 시간초과 시 강제 재기동
                    waitRestartScheduled = false;
                    Log.w("App", "STOP 대기 타임아웃 -> 강제 run_service()");
                    handler.postDelayed(() -> run_service(), 500L);
                    return;
                }

                // 계속 대기
                handler.postDelayed(this, SERVICE_POLL_INTERVAL_MS);
            } catch (Exception e) {
                waitRestartScheduled = false;
                Log.e("App", "waitServiceStopAndRestart error", e);
            }
        }
    };

    // =========================
    // 6) 리소스/채팅/MA
    // =========================
    // 리소스 문자열을 조회한다.
    public static String RS(int resId) {
        // Needs CTX, so it only works after onCreate.
        return App.CTX.getResources().getString(resId);
    }

    //채팅관련 위임 메서드 ( MessageDB 에서 hide )->본서비스안에서 부르도록
    public static void notify(boolean updated) {
        // The notification is skipped only when MainActivity is registered and updated is true.
        // With no MainActivity, or with updated false, TGNotification.notify is always called.
        if (MA!=null) {
            if (updated) return;
        }
        TGNotification.notify(updated);
    }

    public static void clearChatMessage() {
        DB.onClearMessage();
    }

    // MA
    public static void lockMA() {
        LOCKMA.lock();
    }

    public static void unlockMA() {
        LOCKMA.unlock();
    }

    /**
     * Null is ignored, so clearing goes through clearMA. That method clears only the same
     * instance, so an older activity finishing after a newer one has registered does not wipe the
     * newer reference.
     */
    public static void setMA(MainActivity ma) {
        if (ma == null) return;
        lockMA();
        MA = ma;
        unlockMA();
    }

    public static void clearMA(MainActivity ma) {
        lockMA();
        if (ma == MA) MA = null;
        unlockMA();
    }

    // MainActivity가 떠 있으면 네비게이션 헤더 갱신 요청
    public static void requestNavHeaderRefresh() {
        try {
            MainActivity ma = MA;
            if (ma != null) ma.requestNavHeaderRefresh();
        } catch (Throwable ignored) {}
    }

    public static String getCurrentClassNameForTeacherDiscovery() {
        // Uses the trimmed CLASSIMSINAME if it is not blank, then the trimmed DEV_NAME, else "".
        try {
            if (DB.CLASSIMSINAME != null && !DB.CLASSIMSINAME.trim().isEmpty()) {
                return DB.CLASSIMSINAME.trim();
            }
            if (DB.DEV_NAME != null) return DB.DEV_NAME.trim();
        } catch (Throwable ignore) {}
        return "";
    }

    public static boolean isTeacherDiscoveryMessageMatched(String msg) {
        // Everything after the first ';' is ignored, and the rest must split on '@' into at least
        // 4 parts. The third part is compared case-sensitively with the current class name.
        // Example: "7@u1@3-2@ip;extra" matches the class "3-2".
        try {
            if (msg == null || msg.trim().isEmpty()) return false;
            String s = msg.trim();
            int sc = s.indexOf(';');
            if (sc >= 0) s = s.substring(0, sc);

            String[] list = s.split("@");
            // 기대 포맷: code@uid@classname@ip
            if (list.length < 4) return false;

            String myClass = getCurrentClassNameForTeacherDiscovery();
            if (myClass.isEmpty()) return false;  // 자기 이름도 없으면 스킵

            String recvClass = (list[2] == null) ? "" : list[2].trim();
            return myClass.equals(recvClass);

        } catch (Throwable ignore) {}
        return false;
    }

    public static String extractTeacherIpFromMessage(String msg) {
        // Same parsing as isTeacherDiscoveryMessageMatched, returning the trimmed fourth part, or
        // "" when there are fewer than 4 parts.
        try {
            if (msg == null || msg.trim().isEmpty()) return "";
            String s = msg.trim();
            int sc = s.indexOf(';');
            if (sc >= 0) s = s.substring(0, sc);
            String[] list = s.split("@");
            if (list.length < 4) return "";
            return list[3] == null ? "" : list[3].trim();
        } catch (Throwable ignore) {}
        return "";
    }

    public static void swt(String exmsg) {
        try {
            // Prefixes the app name on its own line. Any failure, such as having no usable
            // context, is silently dropped.
            Toast.makeText(App.CTX, RS(R.string.app_name)+" -\n" + exmsg, Toast.LENGTH_LONG).show();
        } catch (Exception ignore) {}
    }

    public static boolean sendCmdMA(int cmd, int p1, int p2) {
        boolean ok = false;
        // Holds LOCKMA across the call, so MA cannot be replaced during it. Returns false when MA
        // is null or sendCmd throws.
        lockMA();
        if (MA != null) {
            try {
                MA.sendCmd(cmd, p1, p2);
                ok = true;
            } catch (Exception ignore) {

            }
        }
        unlockMA();
        return ok;
    }

    public static boolean sendCmdMA_UpdateMessage() {
        return sendCmdMA(App.cmd_chat_updt, 0, 0);
    }

    public static boolean sendCmdMA_ShowConnState() {
        return sendCmdMA(App.cmd_show_connstate, 0, 0);
    }

    public static boolean sendCmdMA_SetChatWidth() {
        return sendCmdMA(App.cmd_chat_setwidth, 0, 0);
    }

    // 채팅창 최대 너비 설정(min(width,height), 최소 500)
    public static void setChatWinMaxWidth() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        // Example: 1080×2400 gives 1080, and 480×800 gives 500.
        DB.MAX_WIDTH = Math.max(Math.min(dm.widthPixels, dm.heightPixels), 500);
    }

    public static void initDisplayInfo(Context ctx) {
        int w, h;
        try {
            // On API 30+ it uses the current window bounds, and below that the display metrics.
            // Any failure also falls back to the metrics.
            if (Build.VERSION.SDK_INT >= 30) {
                // Android 11+ (API 30)
                WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
                android.graphics.Rect bounds = wm.getCurrentWindowMetrics().getBounds();
                w = bounds.width();
                h = bounds.height();
            } else {
                // 우회
                DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
                w = dm.widthPixels;
                h = dm.heightPixels;
            }
        } catch (Throwable t) {
            // 우회
            DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            w = dm.widthPixels;
            h = dm.heightPixels;
        }

        int longSide = Math.max(w, h);
        int shortSide = Math.min(w, h);

        // 안전장치(0 방지)
        longSide = Math.max(2, longSide);
        shortSide = Math.max(2, shortSide);

        DEV_LONG = longSide;
        DEV_SHORT = shortSide;
        DEV_ASPECT = shortSide == 0 ? (16.0 / 9.0) : ((double) longSide / (double) shortSide);
    }

    // 비트맵 가운데에 큰 글자를 그린 새 비트맵을 만든다(redText=false면 검은 배경에 흰 글자)
    public static Bitmap addOverlayText(Bitmap original, String text, boolean redText) {
        if (original == null) return null;
        int w = original.getWidth();
        int h = original.getHeight();

        // Always draws onto a new bitmap and returns it. The original is not modified.
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);

        if (redText) {
            canvas.drawBitmap(original, 0, 0, null);
        } else {
            canvas.drawColor(Color.BLACK);
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(redText ? Color.RED : Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        // Text size is 30% of the shorter side. For example a 1000×600 bitmap gives size 180,
        // centered at x=500.
        float textSize = Math.min(w, h) * 0.3f;
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setShadowLayer(6, 0, 0, Color.BLACK);

        Rect textBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounds);

        float x = w / 2f;
        // exactCenterY is negative for glyphs above the baseline. Subtracting it moves the
        // baseline down, so the text's visual center lands on h/2.
        float y = h / 2f - (textBounds.exactCenterY());

        canvas.drawText(text, x, y, paint);

        return out;
    }

}
