/*
 * Runs a lesson viewer as an Android service. It builds one root FrameLayout with a tab line above
 * a content host, publishes that root for another component to attach as a tab, and applies open,
 * view, stroke, clear, permission and end commands that arrive from PdfClassSyncManager or from
 * start intents. Each lesson resource gets its own cached viewer: a WebView for PDF and other page
 * resources, or a GeckoView for web-URL resources, so switching resources changes visibility
 * instead of reloading. The active WebView is held in webView and every script call goes to it,
 * while loadGeneration, pageFinished and bridgeReady gate the delayed retries that wait for the
 * page bridge and apply the first view. Static methods reach the running instance through
 * activeInstance, main-looper handlers run the ink poll, connection watch and health report, and
 * the page calls back through the PdfClassAndroid interface for student ink, clipboard, pickers
 * and frame capture.
 */
package com.rentanix.classhelper;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.geckoview.GeckoView;

/**
 * PDF Fusion 탭 전환에서 자료 ID별 viewer를 캐시한다.
 * - PDF 자료: 자료 ID별 WebView viewer
 * - Web 자료: 자료 ID별 GeckoView viewer
 *
 * Keeps one viewer overlay plus its WebView and GeckoView caches. Most state is touched from the
 * main thread. Stroke sends run on one background thread so they go out in order.
 */
public class PdfClassViewerService extends Service implements PdfClassSyncManager.Listener {
    /**
     * Start action whose "json" extra onStartCommand applies as an open command; a missing extra
     * becomes an empty payload.
     */
    public static final String ACTION_OPEN = "com.wintech.aiclass.PDF_CLASS_VIEWER_OPEN";
    /**
     * Start action that makes onStartCommand stop the service; requestStop builds its intent with
     * this same action string.
     */
    public static final String ACTION_STOP = "com.wintech.aiclass.PDF_CLASS_VIEWER_STOP";
    /**
     * Set as the root view's tag in createOverlay, so whoever holds the tab view can recognise it
     * by tag.
     */
    public static final String TAB_TAG = "pdfclass://viewer";
    public static final String TAB_TITLE = "교과수업";

    private static final String TAG = "PdfClassViewer";
    /**
     * API level compared against Build.VERSION.SDK_INT; at or above it, each new lesson WebView is
     * given a hardware layer.
     */
    private static final int ANDROID_16_API = 36;
    /**
     * Lock for registeredRootView. onDestroy clears that field and activeInstance under it, and
     * each is cleared only if it still points at this service's own objects.
     */
    private static final Object OVERLAY_GATE = new Object();
    /**
     * Held while the cached capture bitmap is swapped, recycled or drawn, so drawCachedCapture
     * cannot draw a bitmap that onCaptureFrame or onDestroy is recycling at the same moment.
     */
    private static final Object CAPTURE_CACHE_GATE = new Object();
    /**
     * The running service as seen by static entry points. It is set in onCreate and cleared in
     * onDestroy only if it still refers to that instance; callers copy it into a local once, so a
     * concurrent clear cannot turn it null between their checks.
     */
    private static volatile PdfClassViewerService activeInstance;
    /**
     * Root view handed out by getTabView for another component to host. It becomes null after
     * forceRemoveRegisteredOverlay or onDestroy, and hasRegisteredOverlay also requires it to be
     * attached to a window.
     */
    private static volatile View registeredRootView;

    private WindowManager windowManager;
    private FrameLayout rootView;
    /**
     * Full-size FrameLayout under the tab line that holds every cached WebView and GeckoView
     * stacked on one another; which one shows is decided only by visibility and z-order.
     */
    private FrameLayout contentHost;
    /**
     * Row of tab TextViews, rebuilt from FusionLessonTabState by refreshFusionTabBar and placed
     * inside fusionTabScroll.
     */
    private LinearLayout fusionTabBar;

    // PDF 자료별 WebView 캐시와 bridge 준비 상태.
    /**
     * 현재 수업의 탭별 WebView 본문 캐시 (resourceId -> WebView).
     *
     * 캐시는 resourceId -> WebView 1:1이어야 하므로 "viewer -> 소유 resource" 역참조를 함께 유지하고,
     * 소유권이 다른 resource가 같은 viewer를 재사용하려는 순간 즉시 차단/복구한다.
     *
     * FUSION 자료별 WebView 캐시.
     * key=자료 resourceId, value=해당 자료를 로드한 WebView.
     */
    private final LinkedHashMap<String, WebView> fusionPdfWebViewCache = new LinkedHashMap<>();
    /** Web 자료별 GeckoView 캐시. */
    private final LinkedHashMap<String, GeckoView> fusionWebGeckoCache = new LinkedHashMap<>();
    /**
     * Resource id of the GeckoView now on screen. activateFusionWebGeckoViewer sets it, and it is
     * emptied when a WebView viewer is activated or the service is destroyed.
     */
    private String fusionWebActiveResourceId = "";
    /** pdf.js bridge 준비가 끝난 자료만 저장한다. */
    private final LinkedHashSet<String> fusionPdfReadyResourceIds = new LinkedHashSet<>();
    /** viewer가 준비 완료된 FUSION 자료 ID. */
    private final LinkedHashSet<String> fusionViewerReadyResourceIds = new LinkedHashSet<>();
    /**
     * Reverse index from a WebView object to the resource that owns it, compared by identity
     * rather than equals. bindFusionViewerOwner reads it to refuse handing one WebView to a second
     * resource.
     */
    private final IdentityHashMap<WebView, String> fusionViewerOwnerByView = new IdentityHashMap<>();
    /** 자료별 viewer 타입 캐시. */
    private final LinkedHashMap<String, String> fusionViewerTypeByResource = new LinkedHashMap<>();
    /**
     * The resource most recently marked ready.
     *
     * An empty string means no cached WebView is active.
     */
    private String fusionPdfActiveCachedResourceId = "";
    /** 학생 단말에서 수동으로 열어 본 수업 탭. 선생님 탭을 따라갈 때는 선생님의 활성 탭으로 맞춘다. */
    private String studentSelectedResourceId = "";
    /**
     * Scroller that wraps fusionTabBar. Its visibility is the tab line's visibility: VISIBLE and
     * 46 dp tall with at least two tabs, GONE otherwise.
     */
    private android.widget.HorizontalScrollView fusionTabScroll;
    /**
     * True from suppressActivityBoardPickerOverlay until the matching restore. restore returns
     * early while it is false, so repeated restores reach OverlayService only once.
     */
    private boolean activityBoardPickerOverlaySuppressed = false;
    // Incremented on each suppress call.
    private int activityBoardPickerGeneration = 0;
    /**
     * Guards the suppressed flag and the generation counter, because restore is called from static
     * proxy methods and from the JavaScript bridge as well as from the main thread.
     */
    private final Object activityBoardPickerOverlayGate = new Object();
    private int activityBoardPickerPreviousVisibility = 0;
    /**
     * Main-looper handler used only for the picker restore failsafe, so removing its callbacks
     * cannot cancel any other queued work.
     */
    private final Handler activityBoardPickerHandler = new Handler(Looper.getMainLooper());
    /**
     * Restores the detached overlay when neither a picker result nor a cancel has arrived before
     * the delay posted by suppressActivityBoardPickerOverlay.
     */
    private final Runnable activityBoardPickerRestoreFailsafe = () -> restoreActivityBoardPickerOverlay("failsafe-timeout");
    /**
     * Set by the page bridge when the image picker or camera is launched. It is cleared by a
     * delivered result, a cancel, a launch failure or onDestroy, and is volatile because those
     * callers run on different threads.
     */
    private volatile boolean pendingActivityBoardDirectImagePicker = false;
    /**
     * File counterpart of the image flag, used by the file picker and the audio recorder; each
     * launch clears the other flag, so at most one picker result is expected at a time.
     */
    private volatile boolean pendingActivityBoardDirectFilePicker = false;
    /**
     * Callback from WebChromeClient.onShowFileChooser that is waiting for a file result. It is
     * answered once: with the uris, or with null on cancel, on replacement by a newer chooser, or
     * on destroy.
     */
    private android.webkit.ValueCallback<android.net.Uri[]> pendingFileChooserCallback;
    /**
     * Most recent decoded page capture, shared by all instances through this static field; it is
     * replaced and recycled only under CAPTURE_CACHE_GATE.
     */
    private static volatile android.graphics.Bitmap cachedCaptureBitmap;
    /**
     * Resource id and URL of the PDF last opened through switchFusionPdfInPlace. When an incoming
     * switch matches both, the document is not reopened and only its view state is applied.
     */
    private static volatile String currentFusionPdfResourceId = "";
    private static volatile String currentFusionPdfUrl = "";

    /**
     * Round close button in the top-right corner. It stays GONE until the host has been
     * disconnected for two minutes.
     */
    private TextView manualCloseButton;
    private WindowManager.LayoutParams overlayParams;
    /**
     * Currently active lesson WebView. activateFusionViewer and the cache-add paths reassign it,
     * and evaluate, applyView, verifyBridge and the ink poll all act on whatever it holds at the
     * moment they run.
     */
    private WebView webView;
    /**
     * Mirror view inside the picture-in-picture card; ensureTeacherMirrorPipUi creates it and
     * showTeacherMirrorPipInternal starts its stream.
     */
    private TeacherMirrorTabView teacherMirrorPipView;
    // 우측 하단 선생님 미러링 PIP 오버레이.
    private FrameLayout teacherMirrorPipContainer;
    private TextView teacherMirrorPipMinimizeButton;
    private TextView teacherMirrorPipExpandButton;
    private TextView teacherMirrorPipTitleView;
    /**
     * PIP size state read by updateTeacherMirrorPipLayout. Minimized wins over expanded, and
     * toggling expand also clears minimized.
     */
    private boolean teacherMirrorPipExpanded = false;
    private boolean teacherMirrorPipMinimized = false;
    /**
     * True while a mirror stream has been started and not yet stopped; hideFusionMirrorIfActive
     * does nothing while it is false.
     */
    private boolean teacherMirrorPipRunning = false;
    private String teacherMirrorPipTitle = "선생님 미러링";
    /**
     * URL last requested in the active viewer. An open command reloads only when its URL is
     * non-empty and differs from this value.
     */
    private String currentUrl = "";
    /**
     * Set by onPageFinished for the active WebView and by cache hits. Together with bridgeReady it
     * gates applyView and the initial-state retries.
     */
    private boolean pageFinished = false;
    /**
     * True once verifyBridge finds the page's setView, addStroke and clear functions, or when an
     * already ready cached viewer is reactivated.
     */
    private boolean bridgeReady = false;
    /** viewer 준비 전 들어온 최신 openView 보류값. */
    private String pendingInitialOpenViewJson = "";
    /** 보류된 초기 openView 복원을 기다리는 중인지 여부. */
    private boolean waitingForInitialOpenRestore = false;
    /**
     * loadGeneration for which the initial state has already been applied, or -1 for none.
     * Equality makes tryApplyUnifiedInitialState return at once, so each load is applied only one
     * time.
     */
    private int initialReadyGeneration = -1;
    /**
     * Count of failed initial-state checks in the current run; retries stop after INITIAL_RETRY.
     */
    private int initialReadyAttempts = 0;
    /**
     * Separate main-looper handler for the initial-state retries; applyCommand and onDestroy clear
     * it on their own without touching the polling loops on inkHandler.
     */
    private final Handler initialReadyHandler = new Handler(Looper.getMainLooper());
    private final Runnable initialReadyRunnable = () -> tryApplyUnifiedInitialState("scheduled");
    private boolean viewAdded = false;
    /**
     * Whether the WebView is currently set up for soft-keyboard input; setOverlayInputMode
     * compares against it so repeated calls skip the focus changes.
     */
    private boolean overlayInputMode = false;
    /**
     * Load counter, bumped for every new load, every new cached viewer and on destroy. Delayed
     * load, bridge and ready callbacks carry the value they started with and stop once it no
     * longer matches.
     */
    private int loadGeneration = 0;
    /** 지연 로드용 최신 URL. */
    private String pendingLoadUrl = "";
    /**
     * Resource id, fusion generation and elapsed-realtime time of the last open that was routed
     * successfully; shouldSkipDuplicateFusionOpen compares each incoming open against these three.
     */
    private long lastFusionOpenHandledGeneration = -1L;
    private String lastFusionOpenHandledResourceId = "";
    private long lastFusionOpenHandledAtMs = 0L;
    /**
     * Set early in onDestroy. Posted callbacks, the bridge methods and the static entry points
     * check it and return, so no work runs against views that are being torn down.
     */
    private boolean destroying = false;
    /**
     * Whether this device follows the teacher's view; applyView reads it from each view payload.
     * While true, WebView touches are consumed unless ink is allowed or a board resource is
     * active, and the tab buttons are not clickable.
     */
    private boolean followTeacher = true;
    /**
     * Set by the permission command. It enables the ink poll, forwarding of bridge events and the
     * pen tool in the page.
     */
    private boolean studentInkAllowed = false;
    /**
     * Stroke ids that have already been sent, kept in insertion order so the oldest can be
     * evicted. Access is synchronized because forwardStudentEvent runs on the bridge thread as
     * well as on the main thread.
     */
    private final Set<String> forwardedStudentStrokeIds = new LinkedHashSet<>();
    /**
     * Student ink identity taken from the permission payload; a key missing from the payload keeps
     * its previous value.
     */
    private String studentInkAuthor = "";
    private String studentInkColor = "#1976D2";
    private String studentInkClientId = "";
    private String studentInkOwnerId = "";
    /**
     * Main-looper handler for the ink poll, the connection watch and the health report, and for
     * work posted by static callers and the bridge; onDestroy removes everything queued on it.
     */
    private final Handler inkHandler = new Handler(Looper.getMainLooper());
    /**
     * True while an ink poll script is outstanding; it prevents a second evaluateJavascript call
     * until the callback clears it.
     */
    private final AtomicBoolean inkPollRunning = new AtomicBoolean(false);
    /**
     * Single daemon thread that sends student strokes, so sends leave in the order they were
     * queued and never run on the main thread.
     */
    private final ExecutorService studentInkSendExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PdfClassStudentInkSender");
        t.setDaemon(true);
        return t;
    });

    /**
     * Broadcast that onDestroy sends, limited to this package, so the tab host can drop the tab.
     */
    private static final String ACTION_CLOSE_TAB = "com.rentanix.classhelper.TAB_PDF_CLASS_CLOSE_ACTION";

    /**
     * Initial-state checks retry up to 30 times at 100 ms intervals, about three seconds, before
     * only logging a timeout.
     */
    private static final int INITIAL_RETRY = 30;
    private static final long INITIAL_RETRY_DELAY_MS = 100L;

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is published before the overlay is built and the listener registered, so
        // static entry points and sync callbacks that arrive right after creation can find it.
        activeInstance = this;
        createOverlay();
        // Registered after createOverlay, because onPdfClassSync drops commands while webView is
        // still null.
        PdfClassSyncManager.setListener(this);
        // Starts three self-reposting loops: the ink poll every 120 ms, the connection watch every
        // second and the health report every 10 seconds. Each stops once destroying is set.
        inkHandler.post(inkPoll);
        inkHandler.post(connectionWatch);
        inkHandler.post(viewerHealthReport);
        Log.w(TAG, "viewer service created session=" + PdfClassSyncManager.readSessionIdSafe() + " pid=" + android.os.Process.myPid());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The listener is registered again on every start, so commands keep reaching this instance
        // even if the listener was replaced or cleared after onCreate.
        PdfClassSyncManager.setListener(this);
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            Log.w(TAG, "ACTION_STOP received session=" + PdfClassSyncManager.readSessionIdSafe() + " stack=" + Log.getStackTraceString(new Throwable("ACTION_STOP caller")));
            stopSelf();
            return START_NOT_STICKY;
        }
        // An open intent goes through the same applyCommand path as a synced open. Any other
        // start, including a null intent, asks the sync manager to replay its state.
        if (intent != null && ACTION_OPEN.equals(intent.getAction())) {
            String json = intent.getStringExtra("json");
            applyCommand("open", json == null ? "" : json);
        } else {
            PdfClassSyncManager.replay(getApplicationContext());
        }
        // Not sticky: the system does not recreate the service with a null intent after killing
        // it.
        return START_NOT_STICKY;
    }


    private void createOverlay() {
        // Idempotent. applyCommand calls this again when webView is null, and an existing primary
        // WebView means the tree is already built.
        if (webView != null) return;
        rootView = new FrameLayout(this);
        rootView.setBackgroundColor(Color.WHITE);

        // Vertical column with the 46 dp tab line on top and a weighted content host taking the
        // rest of the height.
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        rootView.addView(column, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Fusion tab bar: hidden at first and raised above the WebView host.
        fusionTabBar = new LinearLayout(this);
        fusionTabBar.setOrientation(LinearLayout.HORIZONTAL);
        fusionTabBar.setGravity(Gravity.CENTER_VERTICAL);
        fusionTabBar.setPadding(dp(8), dp(5), dp(8), dp(5));
        fusionTabScroll = new HorizontalScrollView(this);
        fusionTabScroll.setHorizontalScrollBarEnabled(false);
        fusionTabScroll.setFillViewport(false);
        fusionTabScroll.setBackgroundColor(0xFFF5F7FA);
        // Elevation and translationZ make the tab line draw above its sibling content host.
        fusionTabScroll.setElevation(dp(8));
        fusionTabScroll.setTranslationZ(dp(8));
        // The bar takes its content width, so a row of tabs wider than the screen can be scrolled
        // sideways.
        fusionTabScroll.addView(fusionTabBar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(46));
        column.addView(fusionTabScroll, tabParams);
        fusionTabScroll.setVisibility(View.GONE);

        // Zero height with weight 1 lets the host fill whatever height the tab line leaves, so
        // hiding the tab line gives the host the full height.
        contentHost = new FrameLayout(this);
        LinearLayout.LayoutParams hostParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f);
        column.addView(contentHost, hostParams);

        // Primary lesson WebView.
        webView = createConfiguredLessonWebView();
        contentHost.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // The tab bar, close button and PIP card are built before the root is published, so the
        // view that gets attached is complete.
        refreshFusionTabBar();
        createManualCloseButton();
        ensureTeacherMirrorPipUi();
        rootView.setTag(TAB_TAG);
        // Publish the root under the gate and broadcast an attach request; scheduleAttachRetries
        // repeats that request while the root is still not attached to a window.
        synchronized (OVERLAY_GATE) {
            registeredRootView = rootView;
        }
        requestTabAttach("view-created");
        scheduleAttachRetries();
        // Runs the delayed tab-line repairs, which only act if FusionLessonTabState already holds
        // two or more tabs.
        stabilizeFusionTabLineAfterRefresh("view-created");
    }

    /**
     * Builds one lesson WebView with the settings, bridge, touch policy and clients shared by
     * every cached viewer; each cache add calls this to get a fresh viewer.
     */
    private WebView createConfiguredLessonWebView() {
        WebView target = new WebView(this);
        if (Build.VERSION.SDK_INT >= ANDROID_16_API) {
            target.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        WebSettings s = target.getSettings();
        // JavaScript and DOM storage are needed for the page bridge functions and for the scripts
        // this service evaluates.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setLoadWithOverviewMode(false);
        s.setUseWideViewPort(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        target.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView,
                                             android.webkit.ValueCallback<android.net.Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // A chooser requested during destroy or without a callback is refused, and the
                // false return leaves the cancel to WebView.
                if (destroying || filePathCallback == null) return false;
                try {
                    // A previous chooser that is still open is answered with null before it is
                    // replaced, so every WebView callback is resolved once.
                    if (pendingFileChooserCallback != null) {
                        try { pendingFileChooserCallback.onReceiveValue(null); } catch (Throwable ignored) {}
                    }
                    pendingFileChooserCallback = filePathCallback;
                    // The request goes out as an in-package broadcast; the result comes back later
                    // through deliverFileChooserResult.
                    Intent intent = new Intent("FILE_PICKER_ACTION");
                    intent.setPackage(getPackageName());
                    intent.putExtra("pdfclass_file_chooser", true);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    String[] accepted = null;
                    try { accepted = fileChooserParams == null ? null : fileChooserParams.getAcceptTypes(); } catch (Throwable ignored) {}
                    boolean acceptsImage = false;
                    if (accepted != null && accepted.length > 0) {
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, accepted);
                        for (String mime : accepted) {
                            if (mime != null && mime.toLowerCase(Locale.ROOT).startsWith("image/")) {
                                acceptsImage = true;
                                break;
                            }
                        }
                    } else {
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*"});
                        acceptsImage = true;
                    }
                    intent.putExtra("gecko_accepts_image", acceptsImage);
                    intent.putExtra("gecko_capture_enabled", false);
                    sendBroadcast(intent);
                    Log.i(TAG, "file chooser requested from pdf/activity board acceptsImage=" + acceptsImage);
                    return true;
                } catch (Throwable e) {
                    Log.e(TAG, "file chooser request failed", e);
                    if (pendingFileChooserCallback != null) {
                        try { pendingFileChooserCallback.onReceiveValue(null); } catch (Throwable ignored) {}
                        pendingFileChooserCallback = null;
                    }
                    return false;
                }
            }
        });

        // Exposes StudentInkBridge to page scripts as window.PdfClassAndroid; both the capture
        // script and the page call into it.
        target.addJavascriptInterface(new StudentInkBridge(), "PdfClassAndroid");

        // Returning true consumes the touch. Example: following the teacher with ink off on a PDF
        // tab swallows touches, while the same state on an ActivityBoard, Board or Padlet tab
        // passes them to the page.
        target.setOnTouchListener((v, event) -> {
            // Swallow touches while following the teacher without student ink, except on board resources.
            String activeType = FusionLessonTabState.getActiveResourceType();
            boolean boardAccessAllowed = "ActivityBoard".equalsIgnoreCase(activeType) || "Board".equalsIgnoreCase(activeType) || "Padlet".equalsIgnoreCase(activeType);
            return followTeacher && !studentInkAllowed && !boardAccessAllowed;
        });

        target.setWebViewClient(new WebViewClient() {
            @Override
            public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, android.webkit.WebResourceRequest request) {
                // Only requests to the fixed teacher host name are answered by NginxManager; any
                // other host, or a request with no URL, returns null so WebView loads it normally.
                if (request == null || request.getUrl() == null) return null;
                if (!"fe80-teacher.local".equalsIgnoreCase(request.getUrl().getHost())) return null;
                return NginxManager.interceptWebResource(request.getUrl().toString());
            }

            @Override
            @SuppressWarnings("deprecation")
            public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                try {
                    if (url == null || url.trim().isEmpty()) return null;
                    android.net.Uri uri = android.net.Uri.parse(url);
                    if (!"fe80-teacher.local".equalsIgnoreCase(uri.getHost())) return null;
                    return NginxManager.interceptWebResource(url);
                } catch (Throwable e) {
                    return null;
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Page-finished events from a background or replaced viewer are ignored, so they
                // cannot mark the active viewer as finished.
                if (destroying || webView == null || view != webView) return;
                pageFinished = true;
                // Checks the bridge starting at attempt 1 for the current loadGeneration, pushes
                // the ink policy and queues the initial state.
                verifyBridge(1, loadGeneration);
                applyStudentInkPolicy();
                scheduleUnifiedInitialState("page-finished");
            }

            @Override
            public void onReceivedError(WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.w(TAG, "load error url=" + (request == null ? "" : request.getUrl()) + " error=" + error);
            }
        });
        return target;
    }

    /**
     * True only while a WebView file chooser callback is waiting and the service is not being
     * destroyed.
     */
    public static boolean hasPendingFileChooser() {
        PdfClassViewerService service = activeInstance;
        return service != null && !service.destroying && service.pendingFileChooserCallback != null;
    }

    /**
     * Hands a picker result to the waiting WebView callback, where null means cancel. The field is
     * cleared before the post, so a second delivery returns false; the callback itself runs on the
     * main thread.
     */
    public static boolean deliverFileChooserResult(Uri[] uris) {
        PdfClassViewerService service = activeInstance;
        if (service == null || service.destroying) return false;
        ValueCallback<Uri[]> callback = service.pendingFileChooserCallback;
        if (callback == null) return false;
        service.pendingFileChooserCallback = null;
        service.inkHandler.post(() -> {
            try {
                callback.onReceiveValue(uris);
                Log.i(TAG, "file chooser result delivered count=" + (uris == null ? 0 : uris.length));
            } catch (Throwable e) {
                Log.w(TAG, "file chooser result delivery failed", e);
            }
        });
        return true;
    }

    /**
     * Cancelling means delivering null; returns false when nothing was pending.
     */
    public static boolean cancelPendingFileChooser() {
        return deliverFileChooserResult(null);
    }


    /**
     * Uptime of the last capture request; requests less than 2000 ms after it are dropped.
     */
    private static volatile long lastCaptureRequestUptime = 0L;

    /**
     * Uptime at which the PDF tab was last seen selected; isPdfCaptureSelectedStable accepts false
     * readings for 1200 ms after it.
     */
    private static volatile long pdfSelectedLastTrueUptime = 0L;
    private static volatile int cachedCaptureViewportWidth = 0;
    private static volatile int cachedCaptureViewportHeight = 0;

    private static final long PDF_SELECTED_FALSE_GRACE_MS = 1200L;

    /**
     * White fill that clears the capture area before a bitmap is drawn, so old pixels do not show
     * through when no bitmap is cached.
     */
    private static final Paint PDF_CAPTURE_CLEAR_PAINT = new Paint();
    /**
     * True from a capture request until the page reports a frame, reports a skip, or the request
     * fails; it blocks overlapping captures.
     */
    private static final AtomicBoolean captureFrameInFlight = new AtomicBoolean(false);
    /**
     * Daemon worker shared by capture decoding and by activity board image and file reads. It
     * keeps base64 work and stream reads off the main thread and runs one job at a time, so reads
     * queue behind decodes.
     */
    private static final ExecutorService captureDecodeExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PdfClassCaptureDecode");
        t.setDaemon(true);
        return t;
    });

    private static final int MAX_LAYOUT_WAIT_ATTEMPTS = 40;

    static {
        PDF_CAPTURE_CLEAR_PAINT.setColor(Color.WHITE);
        PDF_CAPTURE_CLEAR_PAINT.setStyle(Paint.Style.FILL);
    }

    /**
     * Two minutes. connectionWatch shows the manual close button once the host has been
     * disconnected for this long.
     */
    private static final long DISCONNECTED_CLOSE_BUTTON_DELAY_MS = 2L * 60L * 1000L;
    private static final long DISCONNECTED_CLOSE_DELAY_MS = 120_000L;

    private long disconnectedSince = 0L;
    private boolean disconnectedCloseButtonShown = false;
    private boolean wasHostConnected = false;

    /**
     * Runs every second on inkHandler and tracks the host connection through App.CONN. Example: a
     * drop at t=0 records disconnectedSince; at t=120000 ms the close button appears; on reconnect
     * the button hides and the lesson state is replayed.
     */
    private final Runnable connectionWatch = new Runnable() {
        @Override
        public void run() {
            if (destroying) return;
            try {
                long now = SystemClock.elapsedRealtime();
                boolean connected = App.CONN;
                if (connected) {
                    // A reconnect counts only when the previous tick was disconnected and a drop
                    // time was recorded, so a service that starts connected does not replay.
                    boolean reconnectedAfterDrop = !wasHostConnected && disconnectedSince > 0L;
                    disconnectedSince = 0L;
                    disconnectedCloseButtonShown = false;
                    setManualCloseButtonVisible(false);
                    if (reconnectedAfterDrop) {
                        Log.w(TAG, "host reconnected; close button hidden and preserved lesson state replay requested");
                        PdfClassSyncManager.replay(getApplicationContext());
                        PdfClassSyncManager.replayViewerState();
                    }
                } else {
                    // The drop time is recorded on the first disconnected tick, which also covers
                    // a service that starts disconnected while disconnectedSince is still 0.
                    if (wasHostConnected || disconnectedSince <= 0L) {
                        disconnectedSince = now;
                        disconnectedCloseButtonShown = false;
                        setManualCloseButtonVisible(false);
                        Log.w(TAG, "host disconnected; lesson state preserved, close button will be shown after 2 minutes");
                    }
                    if (!disconnectedCloseButtonShown
                            && disconnectedSince > 0L
                            && now - disconnectedSince >= DISCONNECTED_CLOSE_BUTTON_DELAY_MS) {
                        disconnectedCloseButtonShown = true;
                        setManualCloseButtonVisible(true);
                        Log.w(TAG, "host disconnected for 2 minutes; manual close button shown, lesson remains active");
                    }
                }
                wasHostConnected = connected;
            } catch (Throwable t) {
                Log.w(TAG, "connection watch failed", t);
            }
            // Reposted even after an exception, so a single failure does not stop the watch.
            inkHandler.postDelayed(this, 1000L);
        }
    };

    /**
     * Every 10 seconds reports whether the page and bridge are ready, whether the root is attached
     * to a window and whether a WebView exists.
     */
    private final Runnable viewerHealthReport = new Runnable() {
        @Override
        public void run() {
            if (destroying) return;
            try {
                PdfClassSyncManager.reportViewerHealth(
                        getApplicationContext(),
                        "service-heartbeat",
                        pageFinished && bridgeReady,
                        rootView != null && rootView.isAttachedToWindow(),
                        webView != null);
            } catch (Throwable t) {
                Log.w(TAG, "viewer health report failed", t);
            }
            inkHandler.postDelayed(this, 10000L);
        }
    };

    /**
     * Every 120 ms, while ink is allowed and the page has finished, drains the events the page
     * queued for native code and passes them to handleStudentInkEvents.
     */
    private final Runnable inkPoll = new Runnable() {
        @Override
        public void run() {
            // Returning here without reposting ends the loop for good.
            if (destroying || webView == null) {
                inkPollRunning.set(false);
                return;
            }
            // compareAndSet keeps at most one drain outstanding; the flag is cleared in the
            // evaluate callback or when the call throws.
            if (studentInkAllowed && pageFinished && inkPollRunning.compareAndSet(false, true)) {
                try {
                    // Drain pending events queued by the page script.
                    String js = "(function(){try{return JSON.stringify(window.pdfClassDrainTeacherEvents?window.pdfClassDrainTeacherEvents():[]);}catch(e){return '[]';}})()";
                    webView.evaluateJavascript(js, value -> {
                        try {
                            handleStudentInkEvents(value);
                        } finally {
                            inkPollRunning.set(false);
                        }
                    });
                } catch (Throwable t) {
                    inkPollRunning.set(false);
                    Log.w(TAG, "student ink poll failed", t);
                }
            }
            inkHandler.postDelayed(this, 120L);
        }
    };

    /**
     * Asks OverlayService to detach its overlay window before a picker activity opens and arms a
     * 10-minute failsafe restore. Any earlier failsafe is removed first, so only the newest is
     * pending.
     */
    private void suppressActivityBoardPickerOverlay(String reason) {
        synchronized (activityBoardPickerOverlayGate) {
            activityBoardPickerGeneration++;
            if (!activityBoardPickerOverlaySuppressed) {
                activityBoardPickerOverlaySuppressed = true;
            }
        }
        try {
            OverlayService.detachOverlayWindowForActivityBoardPicker(reason);
            Log.i("PdfClassViewer", "activity board picker requested full overlay detach reason=" + reason);
        } catch (Throwable e) {
            Log.e("PdfClassViewer", "activity board picker full overlay detach request failed reason=" + reason, e);
        }
        try { activityBoardPickerHandler.removeCallbacks(activityBoardPickerRestoreFailsafe); } catch (Throwable ignored) {}
        // Failsafe: restore the overlay after 10 minutes if no picker result arrives.
        activityBoardPickerHandler.postDelayed(activityBoardPickerRestoreFailsafe, 10 * 60 * 1000L);
    }

    /**
     * Cancels the failsafe, then asks OverlayService to reattach the overlay if it is still
     * suppressed; the flag check under the gate turns later calls into no-ops.
     */
    private void restoreActivityBoardPickerOverlay(String reason) {
        try { activityBoardPickerHandler.removeCallbacks(activityBoardPickerRestoreFailsafe); } catch (Throwable ignored) {}
        synchronized (activityBoardPickerOverlayGate) {
            if (!activityBoardPickerOverlaySuppressed) return;
            activityBoardPickerOverlaySuppressed = false;
        }
        try {
            OverlayService.restoreOverlayWindowAfterActivityBoardPicker(reason);
            Log.i("PdfClassViewer", "activity board picker requested full overlay restore reason=" + reason);
        } catch (Throwable e) {
            Log.e("PdfClassViewer", "activity board picker full overlay restore request failed reason=" + reason, e);
        }
    }

    /**
     * Lets the picker activity restore the overlay; a null reason is logged as proxy.
     */
    public static void restoreActivityBoardPickerOverlayFromProxy(String reason) {
        PdfClassViewerService service = activeInstance;
        if (service == null || service.destroying) return;
        String finalReason = reason == null ? "proxy" : reason;
        service.restoreActivityBoardPickerOverlay(finalReason);
    }

    /**
     * True while an image or camera result is expected and the service is alive.
     */
    public static boolean hasPendingActivityBoardImagePicker() {
        PdfClassViewerService service = activeInstance;
        return service != null && !service.destroying && service.pendingActivityBoardDirectImagePicker;
    }

    /**
     * Accepts a picked image only while the image picker is pending. The flag is cleared and the
     * overlay restored before reading, a null uri ends as a cancel, and the read runs on the
     * decode worker.
     */
    public static boolean deliverActivityBoardImageResult(Uri uri) {
        PdfClassViewerService service = activeInstance;
        if (service == null || service.destroying || !service.pendingActivityBoardDirectImagePicker) return false;
        service.pendingActivityBoardDirectImagePicker = false;
        service.restoreActivityBoardPickerOverlay(uri == null ? "image-result-null" : "image-result");
        if (uri == null) {
            Log.i("PdfClassViewer", "activity board image picker canceled");
            return true;
        }
        captureDecodeExecutor.execute(() -> service.readAndDeliverActivityBoardImage(uri));
        return true;
    }

    /**
     * Cancel path for the image picker: clears the flag and restores the overlay, and returns
     * false if nothing was pending.
     */
    public static boolean cancelPendingActivityBoardImagePicker() {
        PdfClassViewerService service = activeInstance;
        if (service == null || service.destroying || !service.pendingActivityBoardDirectImagePicker) return false;
        service.pendingActivityBoardDirectImagePicker = false;
        service.restoreActivityBoardPickerOverlay("image-cancel");
        Log.i("PdfClassViewer", "activity board image picker canceled");
        return true;
    }

    public static boolean hasPendingActivityBoardFilePicker() {
        PdfClassViewerService service = activeInstance;
        return service != null && !service.destroying && service.pendingActivityBoardDirectFilePicker;
    }

    /**
     * Accepts a picked file only while the file picker is pending, with the same flag, restore and
     * worker steps as the image path.
     */
    public static boolean deliverActivityBoardFileResult(Uri uri) {
        PdfClassViewerService service = activeInstance;
        if (service == null || service.destroying || !service.pendingActivityBoardDirectFilePicker) return false;
        service.pendingActivityBoardDirectFilePicker = false;
        service.restoreActivityBoardPickerOverlay(uri == null ? "file-result-null" : "file-result");
        if (uri == null) {
            Log.i("PdfClassViewer", "activity board file picker canceled");
            return true;
        }
        captureDecodeExecutor.execute(() -> service.readAndDeliverActivityBoardFile(uri));
        return true;
    }

    /**
     * Cancel path for the file picker; returns false if nothing was pending.
     */
    public static boolean cancelPendingActivityBoardFilePicker() {
        PdfClassViewerService service = activeInstance;
        if (service == null || service.destroying || !service.pendingActivityBoardDirectFilePicker) return false;
        service.pendingActivityBoardDirectFilePicker = false;
        service.restoreActivityBoardPickerOverlay("file-cancel");
        Log.i("PdfClassViewer", "activity board file picker canceled");
        return true;
    }

    /**
     * Reads a picked file into a base64 data URL and passes it to the page's
     * pdfClassReceiveNativeFile. A file: URI is treated as recorded audio with type audio/mp4; a
     * content URI takes its type and display name from the resolver. Any failure is only logged,
     * so the page receives nothing.
     */
    private void readAndDeliverActivityBoardFile(Uri uri) {
        try {
            // 10 MB cap, 10485760 bytes, checked while streaming, so a file is rejected as soon as
            // the running total passes it.
            final int maxFileBytes = 10 * 1024 * 1024;
            boolean isLocalFile = uri != null && "file".equalsIgnoreCase(uri.getScheme());
            File localFile = (isLocalFile && uri.getPath() != null) ? new File(uri.getPath()) : null;
            String mimeType = isLocalFile ? "audio/mp4" : getContentResolver().getType(uri);
            if (mimeType == null || mimeType.trim().isEmpty()) mimeType = "application/octet-stream";
            // Default name: the local file's name, otherwise aiclass_audio.m4a for audio types,
            // otherwise attachment.bin; a resolver display name can replace it below.
            String fileName = localFile != null && localFile.getName() != null && !localFile.getName().trim().isEmpty()
                    ? localFile.getName().trim()
                    : (mimeType.toLowerCase(Locale.ROOT).startsWith("audio/") ? "aiclass_audio.m4a" : "attachment.bin");

            if (isLocalFile) {
                if (localFile == null || !localFile.exists()) throw new IllegalStateException("local audio file missing");
                if (localFile.length() > maxFileBytes) throw new IllegalStateException("file exceeds 10MB");
            } else {
                try (Cursor cursor = getContentResolver().query(uri,
                        new String[]{android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE},
                        null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                        if (nameIndex >= 0) {
                            String resolved = cursor.getString(nameIndex);
                            if (resolved != null && !resolved.trim().isEmpty()) fileName = resolved.trim();
                        }
                        int sizeIndex = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE);
                        if (sizeIndex >= 0 && !cursor.isNull(sizeIndex) && cursor.getLong(sizeIndex) > maxFileBytes) {
                            throw new IllegalStateException("file exceeds 10MB");
                        }
                    }
                } catch (Throwable ignored) {
                }
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = isLocalFile
                    ? new FileInputStream(localFile)
                    : getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IllegalStateException("openInputStream returned null");
                byte[] buffer = new byte[32 * 1024];
                int read;
                int total = 0;
                // Example: a 10485761-byte stream fails on its last chunk, because the total
                // passes the cap before those bytes are written.
                while ((read = in.read(buffer)) > 0) {
                    total += read;
                    if (total > maxFileBytes) throw new IllegalStateException("file exceeds 10MB");
                    bytes.write(buffer, 0, read);
                }
            }
            String dataUrl = "data:" + mimeType + ";base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
            String safeName = fileName;
            // JSONObject.quote produces a double-quoted, escaped string literal, so name, type and
            // data URL can be placed into the script without breaking it.
            final String quotedName = JSONObject.quote(safeName);
            final String quotedMimeType = JSONObject.quote(mimeType);
            final String safeDataUrl = dataUrl;
            final String quotedDataUrl = JSONObject.quote(safeDataUrl);
            // The script runs on the main thread because evaluate uses the WebView.
            inkHandler.post(() -> {
                Log.i("PdfClassViewer", "activity board file delivered to webview name=" + safeName + " chars=" + safeDataUrl.length());
                evaluate(
                        "(function(){"
                        + "if(window.pdfClassReceiveNativeFile){"
                        + "window.pdfClassReceiveNativeFile(" + quotedDataUrl + "," + quotedName + "," + quotedMimeType + ");"
                        + "return 'ok';"
                        + "}"
                        + "return 'callback-missing';"
                        + "})()",
                        "activity-board-file-picked"
                );
            });
        } catch (Throwable t) {
            Log.e("PdfClassViewer", "activity board file read/deliver failed uri=" + uri, t);
        }
    }

    /**
     * Image counterpart of the file read. It reads a picked content URI of up to 12 MB into a data
     * URL and calls the page's activityBoardAndroidImagePicked with the name and data. A missing
     * type becomes image/jpeg, and a non-image type is logged and dropped.
     */
    private void readAndDeliverActivityBoardImage(Uri uri) {
        try {
            String mimeType = getContentResolver().getType(uri);
            if (mimeType == null || mimeType.trim().isEmpty()) mimeType = "image/jpeg";
            if (!mimeType.toLowerCase(Locale.ROOT).startsWith("image/")) {
                Log.w("PdfClassViewer", "activity board selected non-image uri=" + uri + " mime=" + mimeType);
                return;
            }
            // Display name from the resolver if it has one, otherwise image.jpg; a failed query
            // keeps the default.
            String fileName = "image.jpg";
            try (Cursor cursor = getContentResolver().query(uri,
                    new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    if (idx >= 0) {
                        String resolved = cursor.getString(idx);
                        if (resolved != null && !resolved.trim().isEmpty()) fileName = resolved.trim();
                    }
                }
            } catch (Throwable ignored) {
            }

            final int maxImageBytes = 12 * 1024 * 1024;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IllegalStateException("openInputStream returned null");
                byte[] buffer = new byte[32 * 1024];
                int read;
                int total = 0;
                while ((read = in.read(buffer)) > 0) {
                    total += read;
                    if (total > maxImageBytes) throw new IllegalStateException("image exceeds 12MB");
                    bytes.write(buffer, 0, read);
                }
            }

            String dataUrl = "data:" + mimeType + ";base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
            String safeName = fileName;
            final String quotedName = JSONObject.quote(safeName);
            final String safeDataUrl = dataUrl;
            final String quotedDataUrl = JSONObject.quote(safeDataUrl);
            inkHandler.post(() -> {
                Log.i("PdfClassViewer", "activity board image delivered to webview name=" + safeName + " dataChars=" + safeDataUrl.length());
                evaluate(
                        "(function(){"
                        + "if(window.activityBoardAndroidImagePicked){"
                        + "window.activityBoardAndroidImagePicked(" + quotedName + "," + quotedDataUrl + ");"
                        + "return 'ok';"
                        + "}"
                        + "return 'callback-missing';"
                        + "})()",
                        "activity-board-image-picked"
                );
            });
        } catch (Throwable t) {
            Log.e("PdfClassViewer", "activity board image read/deliver failed uri=" + uri, t);
        }
    }


    /**
     * Each delay is measured from now rather than chained, so attempts fire at 0.25, 0.65, 1.2, 2,
     * 3.2 and 4.8 seconds. Each attempt skips itself once the root is attached or the service is
     * going away.
     */
    private void scheduleAttachRetries() {
        long[] retryDelays = new long[]{250L, 650L, 1200L, 2000L, 3200L, 4800L};
        for (int i = 0; i < retryDelays.length; i++) {
            final int attempt = i + 1;
            inkHandler.postDelayed(() -> {
                if (destroying || rootView == null || rootView.isAttachedToWindow()) {
                    return;
                }
                requestTabAttach("view-created-retry-" + attempt);
            }, retryDelays[i]);
        }
    }

    /**
     * Lets another component ask for an attach broadcast; the request is posted to the main thread
     * and tagged external- plus the reason, or unknown when the reason is null.
     */
    public static void requestAttachCurrentView(String reason) {
        PdfClassViewerService service = activeInstance;
        if (service == null || service.destroying || service.rootView == null) {
            return;
        }
        service.inkHandler.post(() -> service.requestTabAttach("external-" + (reason == null ? "unknown" : reason)));
    }

    /**
     * Broadcasts the tab-open request inside this package with the session id, a request id made
     * of reason plus session, the container title and whether a fusion lesson is active; failures
     * are ignored.
     */
    private void requestTabAttach(String reason) {
        try {
            Intent intent = new Intent("com.rentanix.classhelper.TAB_PDF_CLASS_OPEN_ACTION");
            intent.setPackage(getPackageName());
            intent.putExtra("sessionId", PdfClassSyncManager.readSessionIdSafe());
            intent.putExtra("requestId", reason + ":" + PdfClassSyncManager.readSessionIdSafe());
            intent.putExtra("title", FusionLessonTabState.getContainerTitle());
            intent.putExtra("isFusionLesson", FusionLessonTabState.isActive());
            sendBroadcast(intent);
        } catch (Throwable ignored) {
        }
    }

    public static View getTabView() {
        synchronized (OVERLAY_GATE) {
            return registeredRootView;
        }
    }

    /**
     * Reports whether the PDF tab counts as selected for capture, smoothing over short false
     * readings. Example: selected at uptime 1000 is recorded; at 2000 a false reading still
     * returns true if the root is attached and shown, because 1000 ms is within the 1200 ms grace;
     * at 2300 it returns false.
     */
    public static boolean isPdfCaptureSelectedStable() {
        long now = SystemClock.uptimeMillis();
        boolean selectedNow = false;
        try { selectedNow = WebViewWork.isPdfClassTabSelectedFast(); } catch (Throwable ignored) {}
        if (selectedNow) { pdfSelectedLastTrueUptime = now; return true; }
        PdfClassViewerService service = activeInstance;
        if (service == null || service.destroying || service.rootView == null) return false;
        try {
            if (!service.rootView.isAttachedToWindow()) return false;
            if (!service.rootView.isShown()) return false;
        } catch (Throwable ignored) {
            return false;
        }
        return now - pdfSelectedLastTrueUptime <= 1200L;
    }

    /**
     * Adds up top offsets from v to target, subtracting each ancestor's scroll before target is
     * reached, which gives v's top in target's coordinates; returns -1 when target is not an
     * ancestor. Example: a WebView at 0 inside a host at 46 inside a column at 0 gives 46.
     */
    private static int findLocalTopInTarget(View v, View target) {
        if (v == null || target == null) return -1;
        ViewParent p = v.getParent();
        int top = v.getTop();
        while (p instanceof View) {
            View pv = (View) p;
            if (pv == target) return top;
            top += pv.getTop() - pv.getScrollY();
            p = pv.getParent();
        }
        return -1;
    }

    /**
     * Asks the active page for a small snapshot of its canvases. It sends at most one request at a
     * time and one every 2 seconds, and only while the PDF tab is stably selected.
     */
    public static void requestCaptureFrameIfNeeded() {
        PdfClassViewerService inst = activeInstance;
        if (inst == null || inst.destroying) return;
        WebView wv = inst.webView;
        if (wv == null) return;
        if (!isPdfCaptureSelectedStable()) return;
        long now = SystemClock.uptimeMillis();
        if (now - lastCaptureRequestUptime < 2000L) return;
        if (!captureFrameInFlight.compareAndSet(false, true)) return;
        lastCaptureRequestUptime = now;
        wv.post(() -> {
            // Checked again on the UI thread: a hidden or missing WebView ends the request and
            // clears the in-flight flag.
            if (inst.destroying || inst.webView == null || !inst.webView.isShown()) { captureFrameInFlight.set(false); return; }
            try {
                // The script fits the viewport into 640x400 without upscaling and copies each
                // visible canvas at its on-screen position. Example: a 1280x800 viewport gives
                // scale 0.5 and a 640x400 JPEG at quality 0.55, sent to onCaptureFrame; a page
                // with no canvases calls onCaptureSkipped.
                String js =
                        "(function(){try{"
                      + "var cs=document.querySelectorAll('canvas');"
                      + "if(!cs||cs.length===0){PdfClassAndroid.onCaptureSkipped();return;}"
                      + "var vw=Math.max(1,(window.innerWidth||document.documentElement.clientWidth||1));"
                      + "var vh=Math.max(1,(window.innerHeight||document.documentElement.clientHeight||1));"
                      + "var mw=640,mh=400;"
                      + "var sc=Math.min(1,mw/vw,mh/vh);"
                      + "var ow=Math.max(1,Math.round(vw*sc)),oh=Math.max(1,Math.round(vh*sc));"
                      + "var out=document.createElement('canvas');out.width=ow;out.height=oh;"
                      + "var x=out.getContext('2d',{alpha:false});"
                      + "x.fillStyle='#ffffff';x.fillRect(0,0,ow,oh);"
                      + "for(var i=0;i<cs.length;i++){var c=cs[i];"
                      + "var r=c.getBoundingClientRect();"
                      + "if(!r||r.width<=0||r.height<=0||r.right<=0||r.bottom<=0||r.left>=vw||r.top>=vh)continue;"
                      + "try{x.drawImage(c,0,0,c.width,c.height,r.left*sc,r.top*sc,r.width*sc,r.height*sc);}catch(e){}"
                      + "}"
                      + "var d=out.toDataURL('image/jpeg',0.55);"
                      + "PdfClassAndroid.onCaptureFrame(d,vw,vh);"
                      + "}catch(e){try{PdfClassAndroid.onCaptureSkipped();}catch(_){}}})();";
                inst.webView.evaluateJavascript(js, null);
            } catch (Throwable ignored) {
                captureFrameInFlight.set(false);
            }
        });
    }

    /**
     * Paints the cached capture over target's area from the WebView's top offset downward, scaled
     * by scale and shifted by left and top. It returns true once the area is cleared even if no
     * bitmap is cached, and false for missing inputs, an unselected tab or an exception.
     */
    public static boolean drawCachedCapture(Canvas canvas, View target, float scale, float left, float top) {
        PdfClassViewerService inst = activeInstance;
        if (canvas == null || target == null || inst == null || inst.webView == null) return false;
        if (!isPdfCaptureSelectedStable()) return false;
        try {
            int targetW = Math.max(1, target.getWidth());
            int targetH = Math.max(1, target.getHeight());
            int visibleH = Math.max(1, Math.min(inst.webView.getHeight(), targetH));
            int localTop = findLocalTopInTarget(inst.webView, target);
            // An unknown or out-of-range offset falls back to bottom alignment of the visible
            // WebView height. Example: target 1000x700, offset 46, scale 0.5, origin 0,0 gives a
            // destination from 0,23 to 500,350.
            if (localTop < 0 || localTop >= targetH) localTop = Math.max(0, targetH - visibleH);
            // Place the capture from the WebView's top offset inside the target down to the target's bottom.
            float destTop = top + Math.max(0, Math.min(localTop, targetH - 1)) * scale;
            float right = left + targetW * scale;
            float bottom = top + targetH * scale;

            canvas.drawRect(left, destTop, right, bottom, PDF_CAPTURE_CLEAR_PAINT);
            synchronized (CAPTURE_CACHE_GATE) {
                Bitmap bmp = cachedCaptureBitmap;
                if (bmp == null || bmp.isRecycled()) return true;
                canvas.drawBitmap(
                        bmp,
                        new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
                        new RectF(left, destTop, right, bottom),
                        null);
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Sends the stop action as a start intent so that onStartCommand calls stopSelf; a failed
     * start is only logged.
     */
    public static void requestStop(Context context, String reason) {
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent(context, PdfClassViewerService.class);
            intent.setAction("com.wintech.aiclass.PDF_CLASS_VIEWER_STOP");
            context.startService(intent);
        } catch (Throwable t) {
            Log.w("PdfClassViewer", "PDF class service stop request failed reason=" + reason, t);
        }
    }

    /**
     * Shows or hides the tab line at a fixed 46 dp, then requests layout and redraw up the tree
     * without reordering any view. A post after layout checks the result again and, while visible,
     * repeats the redraws at 80 and 220 ms.
     */
    private void applyFusionTabLineVisibility(
            boolean visible,
            int tabCount,
            String reason) {
        HorizontalScrollView scrollView = fusionTabScroll;
        if (scrollView == null) return;

        try {
            int tabHeight = dp(46);
            android.view.ViewGroup.LayoutParams params = scrollView.getLayoutParams();
            // The height is forced only when showing; hiding uses GONE, so the old height takes no
            // space.
            if (params != null && visible && params.height != tabHeight) {
                params.height = tabHeight;
                scrollView.setLayoutParams(params);
            }
            scrollView.setVisibility(visible ? View.VISIBLE : View.GONE);
            scrollView.setAlpha(1f);
            if (visible) {
                scrollView.setElevation(dp(8));
                scrollView.setTranslationZ(dp(8));
                if (fusionTabBar != null) {
                    fusionTabBar.setVisibility(View.VISIBLE);
                    fusionTabBar.setAlpha(1f);
                }
            }
            scrollView.requestLayout();
            scrollView.invalidate();
            ViewParent parent = scrollView.getParent();
            if (parent instanceof View) {
                ((View) parent).requestLayout();
                ((View) parent).invalidate();
            }
            // 화면 레이어 삽입/순서는 바꾸지 않고 해당 트리 전체에 다시 배치/그리기 요청만 보낸다.
            if (contentHost != null) contentHost.requestLayout();
            if (rootView != null) {
                rootView.requestLayout();
                rootView.invalidate();
            }

            final HorizontalScrollView targetScroll = scrollView;
            final boolean targetVisible = visible;
            final int targetTabCount = tabCount;
            final int expectedHeight = visible ? dp(46) : 0;
            targetScroll.post(() -> {
                // Delayed work first checks that the same scroll view is still installed, so
                // callbacks from an older tree do not touch a rebuilt overlay.
                if (destroying || fusionTabScroll != targetScroll) return;
                // 레이아웃 이후 최종 상태를 다시 확인하고 동기화한다.
                if (targetVisible && targetScroll.getVisibility() != View.VISIBLE) {
                    targetScroll.setVisibility(View.VISIBLE);
                }
                android.view.ViewGroup.LayoutParams lp = targetScroll.getLayoutParams();
                if (targetVisible && lp != null && lp.height != dp(46)) {
                    lp.height = dp(46);
                    targetScroll.setLayoutParams(lp);
                }
                targetScroll.requestLayout();
                if (targetScroll.getParent() instanceof View) {
                    ((View) targetScroll.getParent()).requestLayout();
                }
                Log.i("PdfClassViewer",
                        "FUSION_TAB_LINE_VISIBILITY visible="
                                + targetVisible
                                + " tabs="
                                + targetTabCount
                                + " expectedHeight="
                                + expectedHeight
                                + " measuredHeight="
                                + targetScroll.getMeasuredHeight()
                                + " actualHeight="
                                + targetScroll.getHeight()
                                + " visibility="
                                + targetScroll.getVisibility()
                                + " reason="
                                + reason);

                // 표시 중일 때만 80ms/220ms 뒤에 같은 트리의 다시 그리기를 재요청한다.
                if (targetVisible) {
                    targetScroll.invalidate();
                    if (fusionTabBar != null) fusionTabBar.invalidate();
                    if (rootView != null) {
                        rootView.requestLayout();
                        rootView.invalidate();
                    }
                    final HorizontalScrollView delayedTabScroll = targetScroll;
                    delayedTabScroll.postDelayed(() -> {
                        if (destroying || fusionTabScroll != delayedTabScroll) return;
                        if (delayedTabScroll.getVisibility() != View.VISIBLE) return;
                        delayedTabScroll.setAlpha(1f);
                        delayedTabScroll.setElevation(dp(8));
                        delayedTabScroll.setTranslationZ(dp(8));
                        delayedTabScroll.requestLayout();
                        delayedTabScroll.invalidate();
                        if (fusionTabBar != null) fusionTabBar.invalidate();
                        if (rootView != null) rootView.invalidate();
                        Log.i("PdfClassViewer",
                                "FUSION_TAB_COMPOSE_REFRESH tabs="
                                        + targetTabCount
                                        + " reason="
                                        + reason);
                    }, 80L);
                    delayedTabScroll.postDelayed(() -> {
                        if (destroying || fusionTabScroll != delayedTabScroll) return;
                        if (delayedTabScroll.getVisibility() != View.VISIBLE) return;
                        delayedTabScroll.invalidate();
                        if (rootView != null) rootView.invalidate();
                    }, 220L);
                }
            });
        } catch (Throwable t) {
            Log.w("PdfClassViewer",
                    "FUSION_TAB_LINE_VISIBILITY_FAIL visible="
                            + visible
                            + " tabs="
                            + tabCount
                            + " reason="
                            + reason,
                    t);
        }
    }

    /**
     * Does nothing with fewer than two tabs. The repairs run at 0, 80, 220 and 500 ms, each delay
     * measured from this call.
     */
    private void stabilizeFusionTabLineAfterRefresh(final String reason) {
        final HorizontalScrollView scrollView = fusionTabScroll;
        final LinearLayout bar = fusionTabBar;
        if (scrollView == null || bar == null || destroying) return;
        List<FusionLessonTabState.TabInfo> tabs = FusionLessonTabState.snapshot();
        if ((tabs == null ? 0 : tabs.size()) < 2) return;

        // 탭이 2개 이상일 때 같은 ScrollView/LinearLayout을 그대로 둔 채
        // 여러 번 지연해서 높이/가시성을 복구하고 다시 배치/그리기를 요청한다.
        final long[] delays = new long[] {0L, 80L, 220L, 500L};
        for (int attempt = 0; attempt < delays.length; attempt++) {
            final long delay = delays[attempt];
            final int attemptNumber = attempt + 1;
            scrollView.postDelayed(() -> {
                // Each attempt reads the tab state again and stops if the views were replaced or
                // the tab count dropped below two.
                if (destroying || fusionTabScroll != scrollView || fusionTabBar != bar) return;
                List<FusionLessonTabState.TabInfo> currentTabs = FusionLessonTabState.snapshot();
                int tabCount = currentTabs == null ? 0 : currentTabs.size();
                if (tabCount < 2) return;

                boolean repaired = false;
                android.view.ViewGroup.LayoutParams lp = scrollView.getLayoutParams();
                int tabHeight = dp(46);
                if (lp != null && lp.height != tabHeight) {
                    lp.height = tabHeight;
                    scrollView.setLayoutParams(lp);
                    repaired = true;
                }
                if (scrollView.getVisibility() != View.VISIBLE) {
                    scrollView.setVisibility(View.VISIBLE);
                    repaired = true;
                }
                if (bar.getVisibility() != View.VISIBLE) {
                    bar.setVisibility(View.VISIBLE);
                    repaired = true;
                }
                scrollView.setAlpha(1f);
                bar.setAlpha(1f);
                scrollView.requestLayout();
                bar.requestLayout();
                if (scrollView.getParent() instanceof View) {
                    ((View) scrollView.getParent()).requestLayout();
                }
                if (contentHost != null) contentHost.requestLayout();
                if (rootView != null) rootView.requestLayout();
                scrollView.invalidate();
                bar.invalidate();
                if (rootView != null) rootView.invalidate();

                boolean attached = rootView != null && rootView.isAttachedToWindow();
                int actualHeight = scrollView.getHeight();
                boolean zeroHeight = actualHeight <= 0;
                // Logs only when something was repaired, when the line still has zero height, or
                // on the fourth and final attempt.
                if (repaired || zeroHeight || attemptNumber == delays.length) {
                    Log.i(
                            "PdfClassViewer",
                            "FUSION_TAB_INITIAL_STABILIZE reason="
                                    + reason
                                    + " attempt="
                                    + attemptNumber
                                    + " tabs="
                                    + tabCount
                                    + " attached="
                                    + attached
                                    + " childCount="
                                    + bar.getChildCount()
                                    + " measuredHeight="
                                    + scrollView.getMeasuredHeight()
                                    + " actualHeight="
                                    + actualHeight
                                    + " visibility="
                                    + scrollView.getVisibility()
                                    + " repaired="
                                    + repaired);
                }
            }, delay);
        }
    }

    /**
     * Rebuilds the tab buttons from FusionLessonTabState. Called off the main thread, it re-posts
     * itself to the scroll view, since views may only be changed on the UI thread.
     */
    private void refreshFusionTabBar() {
        // Layout order is repaired before the early returns, so the tab line stays above the
        // content host even when no tabs are drawn.
        ensureFusionLayoutOrder("refresh-tab-bar");
        LinearLayout bar = fusionTabBar;
        HorizontalScrollView scroll = fusionTabScroll;
        if (bar == null || scroll == null || destroying) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            scroll.post(this::refreshFusionTabBar);
            return;
        }
        List<FusionLessonTabState.TabInfo> tabs = FusionLessonTabState.snapshot();
        String activeResourceId = FusionLessonTabState.getActiveResourceId();
        // While following, the highlighted tab is the teacher's active one and the student choice
        // follows it. In manual mode the student's choice is kept only while it is still in the
        // tab list; otherwise it falls back to the teacher's tab.
        String displayResourceId = activeResourceId;
        boolean studentManual = !followTeacher;
        if (!followTeacher) {
            boolean saved = false;
            if (!TextUtils.isEmpty(studentSelectedResourceId) && tabs != null) {
                for (FusionLessonTabState.TabInfo tab : tabs) {
                    if (tab != null && studentSelectedResourceId.equals(tab.resourceId)) {
                        saved = true;
                        break;
                    }
                }
            }
            if (!saved) studentSelectedResourceId = activeResourceId;
            if (!TextUtils.isEmpty(studentSelectedResourceId)) {
                displayResourceId = studentSelectedResourceId;
            }
        } else {
            studentSelectedResourceId = activeResourceId;
        }
        // Old buttons are always removed; with fewer than two tabs the whole line is hidden and
        // nothing more is built.
        bar.removeAllViews();
        boolean visible = tabs != null && tabs.size() >= 2;
        applyFusionTabLineVisibility(
                visible,
                tabs == null ? 0 : tabs.size(),
                "refresh-tab-bar");
        if (!visible) return;
        TextView activeTab = null;
        for (FusionLessonTabState.TabInfo tab : tabs) {
            if (tab == null || TextUtils.isEmpty(tab.resourceId)) continue;
            boolean active = tab.resourceId.equals(displayResourceId);
            TextView tv = new TextView(this);
            String typeLabel = FusionLessonTabState.typeLabel(tab.resourceType);
            String labelText = FusionLessonTabState.displayTitle(tab);
            if (FusionLessonTabState.showTypePrefix(tab.resourceType)) {
                labelText = typeLabel + "  " + labelText;
            }
            tv.setText(labelText);
            tv.setTextSize(13f);
            tv.setGravity(Gravity.CENTER);
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setPadding(dp(14), 0, dp(14), 0);
            tv.setMinHeight(dp(34));
            tv.setMaxWidth(dp(230));
            tv.setContentDescription(typeLabel + " \uc218\uc5c5\uc790\ub8cc " + tab.title
                    + (active ? ", \ud604\uc7ac \uc120\ud0dd\ub428" : ""));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(9));
            if (active) {
                activeTab = tv;
                bg.setColor(0xFF2563EB);
                bg.setStroke(dp(1), 0xFF1D4ED8);
                tv.setTextColor(Color.WHITE);
                tv.setElevation(dp(1));
            } else {
                bg.setColor(Color.WHITE);
                bg.setStroke(dp(1), 0xFFD7DEE8);
                tv.setTextColor(0xFF334155);
                tv.setElevation(0f);
            }
            tv.setBackground(bg);
            // Tabs are clickable only in manual mode. A click on a resource with no cached viewer
            // is logged and ignored, since this handler does not load anything.
            tv.setClickable(studentManual);
            tv.setFocusable(studentManual);
            if (studentManual) {
                final String tappedResourceId = tab.resourceId;
                final String tappedResourceType = tab.resourceType;
                tv.setOnClickListener(v -> {
                    if (followTeacher || destroying) return;
                    if (!fusionPdfWebViewCache.containsKey(tappedResourceId)
                            && !fusionWebGeckoCache.containsKey(tappedResourceId)) {
                        Log.w("PdfClassViewer", "FUSION_STUDENT_TAB_CLICK_CACHE_MISS resource=" + tappedResourceId);
                        return;
                    }
                    studentSelectedResourceId = tappedResourceId;
                    // The GeckoView cache is checked before the WebView cache for the same id.
                    if (fusionWebGeckoCache.containsKey(tappedResourceId)) {
                        activateFusionWebGeckoViewer(tappedResourceId, "student-tab-click");
                    } else {
                        activateFusionViewer(tappedResourceId, tappedResourceType, "student-tab-click");
                    }
                    refreshFusionTabBar();
                    Log.i("PdfClassViewer",
                            "FUSION_STUDENT_TAB_SWITCH resource="
                                    + tappedResourceId
                                    + " type="
                                    + tappedResourceType
                                    + " follow="
                                    + followTeacher);
                });
            }
            LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    dp(34));
            tabParams.rightMargin = dp(6);
            bar.addView(tv, tabParams);
        }
        // After layout, the bar scrolls so the selected tab starts 12 dp from the left edge,
        // clamped to the scrollable range. Example at density 1: tab left 900, bar 1500 wide,
        // scroller 1000 wide gives min(888, 500) = 500.
        if (activeTab != null) {
            final TextView selectedTab = activeTab;
            scroll.post(() -> {
                if (destroying || fusionTabScroll != scroll || selectedTab.getParent() == null) return;
                int x = Math.max(0, selectedTab.getLeft() - dp(12));
                int maxX = Math.max(0, bar.getWidth() - scroll.getWidth());
                scroll.smoothScrollTo(Math.min(x, maxX), 0);
            });
        }
        Log.i("PdfClassViewer",
                "fusion tab bar refreshed tabs="
                        + bar.getChildCount()
                        + " active="
                        + displayResourceId
                        + " generation="
                        + FusionLessonTabState.getGeneration());
        // 탭이 2개 이상일 때만 지연 안정화한다.
        stabilizeFusionTabLineAfterRefresh("refresh-tab-bar");
    }

    /**
     * After a teacher switch in manual mode, puts the student's own tab back on screen when it
     * differs from the resource just opened. The GeckoView cache is checked first, then the
     * WebView cache; a choice with no cached viewer changes nothing.
     */
    private void restoreStudentSelectedViewerIfFree(String excludedResourceId, String reason) {
        if (followTeacher || TextUtils.isEmpty(studentSelectedResourceId)) return;
        if (studentSelectedResourceId.equals(excludedResourceId)) return;
        GeckoView geckoView = fusionWebGeckoCache.get(studentSelectedResourceId);
        if (geckoView != null) {
            activateFusionWebGeckoViewer(studentSelectedResourceId, "student-free-restore-" + reason);
            Log.i("PdfClassViewer",
                    "FUSION_STUDENT_FREE_KEEP current="
                            + studentSelectedResourceId
                            + " teacher="
                            + excludedResourceId
                            + " reason="
                            + reason);
            return;
        }
        WebView cachedWebView = fusionPdfWebViewCache.get(studentSelectedResourceId);
        if (cachedWebView != null) {
            String type = fusionViewerTypeByResource.get(studentSelectedResourceId);
            activateFusionViewer(
                    studentSelectedResourceId,
                    type == null ? "" : type,
                    "student-free-restore-" + reason);
            Log.i("PdfClassViewer",
                    "FUSION_STUDENT_FREE_KEEP current="
                            + studentSelectedResourceId
                            + " teacher="
                            + excludedResourceId
                            + " reason="
                            + reason);
        }
    }

    // 과목별 수업 이어보기는 WebView 자료만 사용하므로 mirror 명령은 무시한다.
    public static boolean showFusionMirror(
            String sessionId,
            int width,
            int height,
            int x,
            int y,
            String title
    ) {
        // Changes no views and always returns true after logging.
        Log.w("PdfClassViewer",
                "fusion mirror command ignored: subject lesson uses WebView resources only title="
                        + title);
        return true;
    }

    /**
     * Trimmed, case-insensitive match. AiQuiz takes the PDF path too; null and any other name do
     * not.
     */
    private boolean isPdfFusionType(String fusionActiveResourceType) {
        if (fusionActiveResourceType == null) return false;
        String type = fusionActiveResourceType.trim();

        // AiQuiz도 PDF와 같은 경로로 처리한다.
        return "Pdf".equalsIgnoreCase(type)
                || "PDF".equalsIgnoreCase(type)
                || "AiQuiz".equalsIgnoreCase(type);
    }

    /**
     * False for empty or unparsable JSON as well as for non-PDF types.
     */
    private boolean isPdfFusionPayload(String payloadJson) {
        if (payloadJson == null || payloadJson.trim().isEmpty()) return false;

        try {
            JSONObject root = new JSONObject(payloadJson);
            String type = root.optString("fusionActiveResourceType", "");
            return isPdfFusionType(type);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Matches PowerPoint or PPT, trimmed and case-insensitive; applyView then shows one page at a
     * time with zero scroll.
     */
    private boolean isPowerPointFusionType(String fusionActiveResourceType) {
        if (fusionActiveResourceType == null) return false;

        String type = fusionActiveResourceType.trim();

        return "PowerPoint".equalsIgnoreCase(type)
                || "PPT".equalsIgnoreCase(type);
    }

    /**
     * Resolves the type used by applyView. Example: for a payload without a type while the active
     * WebView is bound to a resource recorded as PowerPoint, this returns PowerPoint.
     */
    private String resolveActivePdfResourceType(String payloadJson) {
        String type = readFusionResourceType(payloadJson);

        if (!TextUtils.isEmpty(type)) {
            return type;
        }

        // payload에 fusionActiveResourceType이 없으면
        // 현재 화면에 붙은 WebView의 실제 소유자 타입을 사용한다.
        String ownerResourceId = getFusionViewerOwner(webView);
        if (!TextUtils.isEmpty(ownerResourceId)) {
            String ownerType = getFusionViewerType(ownerResourceId);
            if (!TextUtils.isEmpty(ownerType)) {
                return ownerType;
            }
        }

        // 마지막으로 탭 상태의 활성 자료 타입을 사용한다.
        String activeType = FusionLessonTabState.getActiveResourceType();
        return activeType == null ? "" : activeType.trim();
    }

    /**
     * A missing key, blank text or bad JSON gives an empty string, which callers treat as no
     * resource.
     */
    private String readFusionResourceId(String payloadJson) {
        if (payloadJson == null || payloadJson.trim().isEmpty()) return "";

        try {
            JSONObject root = new JSONObject(payloadJson);
            return root.optString("fusionActiveResourceId", "").trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private String readFusionResourceType(String payloadJson) {
        if (payloadJson == null || payloadJson.trim().isEmpty()) return "";

        try {
            JSONObject root = new JSONObject(payloadJson);
            return root.optString("fusionActiveResourceType", "").trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Binds resourceId to viewer in the cache, the reverse index and the type map while keeping
     * the cache one-to-one. A viewer already owned by another resource is refused with false; a
     * resource that had a different viewer loses that viewer's reverse entry; any other cache keys
     * still pointing at this viewer are removed along with their ready and type records.
     */
    private boolean bindFusionViewerOwner(
            String resourceId,
            String resourceType,
            WebView viewer,
            String reason
    ) {
        // Ids are trimmed so padded ids map to the same key; an empty id or a null viewer is
        // refused.
        String cleanResourceId = resourceId == null ? "" : resourceId.trim();
        if (cleanResourceId.isEmpty() || viewer == null) return false;

        String existingResourceForViewer = fusionViewerOwnerByView.get(viewer);
        if (existingResourceForViewer != null
                && !existingResourceForViewer.isEmpty()
                && !existingResourceForViewer.equals(cleanResourceId)) {
            Log.e("PdfClassViewer",
                    "FUSION_CACHE_ALIAS_REJECT viewer="
                            + System.identityHashCode(viewer)
                            + " oldResource="
                            + existingResourceForViewer
                            + " attemptedResource="
                            + cleanResourceId
                            + " type="
                            + resourceType
                            + " reason="
                            + reason);
            return false;
        }

        WebView existingViewerForResource = fusionPdfWebViewCache.get(cleanResourceId);
        if (existingViewerForResource != null && existingViewerForResource != viewer) {
            fusionViewerOwnerByView.remove(existingViewerForResource);
            Log.w("PdfClassViewer",
                    "FUSION_CACHE_RESOURCE_REBIND resource="
                            + cleanResourceId
                            + " oldViewer="
                            + System.identityHashCode(existingViewerForResource)
                            + " newViewer="
                            + System.identityHashCode(viewer)
                            + " reason="
                            + reason);
        }

        fusionViewerOwnerByView.put(viewer, cleanResourceId);
        fusionViewerTypeByResource.put(
                cleanResourceId,
                resourceType == null ? "" : resourceType);
        fusionPdfWebViewCache.put(cleanResourceId, viewer);

        // Aliases are collected first and removed afterwards, because removing from the map while
        // iterating its entry set would throw.
        ArrayList<String> aliases = new ArrayList<>();
        for (Map.Entry<String, WebView> entry : fusionPdfWebViewCache.entrySet()) {
            if (cleanResourceId.equals(entry.getKey())) continue;
            if (entry.getValue() == viewer) aliases.add(entry.getKey());
        }
        for (String alias : aliases) {
            fusionPdfWebViewCache.remove(alias);
            fusionPdfReadyResourceIds.remove(alias);
            fusionViewerReadyResourceIds.remove(alias);
            fusionViewerTypeByResource.remove(alias);
            Log.e("PdfClassViewer",
                    "FUSION_CACHE_ALIAS_REPAIRED owner="
                            + cleanResourceId
                            + " removedAlias="
                            + alias
                            + " viewer="
                            + System.identityHashCode(viewer)
                            + " reason="
                            + reason);
        }
        return true;
    }

    private String getFusionViewerOwner(WebView viewer) {
        if (viewer == null) return "";
        String owner = fusionViewerOwnerByView.get(viewer);
        return owner == null ? "" : owner;
    }

    private String getFusionViewerType(String resourceId) {
        String type = fusionViewerTypeByResource.get(resourceId);
        return type == null ? "" : type;
    }

    /**
     * Records a viewer whose document has rendered. It looks up the owner and type bound to that
     * WebView, binds again to confirm ownership, then marks the resource ready and makes it the
     * active cached id. Only PDF-type resources enter fusionPdfReadyResourceIds; others are taken
     * out of it.
     */
    private void markActivePdfViewerReady(WebView readyWebView, String reason, int expectedGeneration) {
        String resourceId = getFusionViewerOwner(readyWebView);
        String resourceType = getFusionViewerType(resourceId);

        if (resourceId == null || resourceId.trim().isEmpty() || readyWebView == null) {
            Log.w("PdfClassViewer",
                    "VIEWER_CACHE_READY_SKIP reason="
                            + reason
                            + " generation="
                            + expectedGeneration
                            + " resource="
                            + resourceId
                            + " type="
                            + resourceType
                            + " readyView="
                            + (readyWebView != null));
            return;
        }

        if (!bindFusionViewerOwner(resourceId, resourceType, readyWebView, "ready-" + reason)) return;

        fusionViewerReadyResourceIds.add(resourceId);
        fusionPdfActiveCachedResourceId = resourceId;

        if (isPdfFusionType(resourceType)) {
            fusionPdfReadyResourceIds.add(resourceId);
            Log.i("PdfClassViewer",
                    "PDF_CACHE_READY resource="
                            + resourceId
                            + " generation="
                            + expectedGeneration
                            + " reason="
                            + reason
                            + " url="
                            + currentUrl
                            + " cacheCount="
                            + fusionPdfWebViewCache.size());
        } else {
            fusionPdfReadyResourceIds.remove(resourceId);
            Log.i("PdfClassViewer",
                    "FUSION_VIEWER_READY_NONPDF resource="
                            + resourceId
                            + " type="
                            + resourceType
                            + " generation="
                            + expectedGeneration
                            + " reason="
                            + reason
                            + " cacheCount="
                            + fusionPdfWebViewCache.size());
        }
    }

    /** 현재 viewer가 준비 완료된 PDF viewer이면 그 자료 ID를 준비 완료로 기록한다. */
    private void rememberCurrentPdfViewerIfReady() {
        if (webView == null || !pageFinished || !bridgeReady) {
            return;
        }
        String resourceId = getFusionViewerOwner(webView);

        // An unbound viewer is logged and skipped and a bound non-PDF viewer is left alone; a PDF
        // viewer whose binding holds is marked ready in both sets and becomes the active cached
        // id.
        String type = getFusionViewerType(resourceId); if (resourceId.isEmpty()) { Log.w("PdfClassViewer", "FUSION_CACHE_REMEMBER_SKIP no-owner viewer=" + System.identityHashCode(webView)); return; } if (isPdfFusionType(type) && bindFusionViewerOwner(resourceId, type, webView, "remember-ready")) {
            fusionViewerReadyResourceIds.add(resourceId);
            fusionPdfReadyResourceIds.add(resourceId);
            fusionPdfActiveCachedResourceId = resourceId;
        }
    }

    /** 캐시된 자료 viewer 하나만 보이게 하고 현재 WebView로 전환한다. */
    private boolean activateFusionViewer(String resourceId, String type, String reason) {
        // Needs a cached WebView that still has a parent; otherwise returns false with nothing
        // changed.
        if (resourceId == null || resourceId.trim().isEmpty()) return false;
        WebView target = fusionPdfWebViewCache.get(resourceId);
        if (target == null || target.getParent() == null) {
            Log.w("PdfClassViewer", "FUSION_VIEWER_ACTIVATE_MISS resource=" + resourceId
                    + " type=" + type + " reason=" + reason
                    + " cacheCount=" + fusionPdfWebViewCache.size());
            return false;
        }
        String previous = fusionPdfActiveCachedResourceId == null ? "" : fusionPdfActiveCachedResourceId;
        // Every GeckoView is hidden first, because activating a WebView means no web resource is
        // on screen.
        hideAllFusionWebGeckoViewers("", "web-to-webview-" + reason);
        fusionWebActiveResourceId = "";
        Log.i("PdfClassViewer", "FUSION_VIEWER_ACTIVATE_BEGIN target=" + resourceId
                + " type=" + type + " previous=" + previous
                + " reason=" + reason + " cacheCount=" + fusionPdfWebViewCache.size());
        int targetIndex = -1;
        // The whole cache is walked so that exactly the target ends VISIBLE and every other cached
        // WebView ends GONE.
        for (Map.Entry<String, WebView> entry : fusionPdfWebViewCache.entrySet()) {
            String id = entry.getKey();
            WebView viewer = entry.getValue();
            if (viewer == null) continue;
            boolean active = resourceId.equals(id);
            viewer.setVisibility(active ? View.VISIBLE : View.GONE);
            if (active && contentHost != null && viewer.getParent() == contentHost) targetIndex = contentHost.indexOfChild(viewer);
            Log.d("PdfClassViewer", "FUSION_VIEWER_VISIBILITY resource=" + id + " selected=" + active
                    + " visibility=" + (active ? "VISIBLE" : "GONE")
                    + " reason=" + reason);
        }
        // A current WebView outside the cache, such as the first viewer before it is bound, is
        // hidden so it cannot cover the target.
        if (webView != null && webView != target && !fusionPdfWebViewCache.containsValue(webView)) { webView.setVisibility(View.GONE); Log.w("PdfClassViewer", "FUSION_VIEWER_ORPHAN_HIDDEN reason=" + reason); }
        // From here on evaluate and applyView address the target.
        webView = target;
        fusionPdfActiveCachedResourceId = resourceId;
        target.setVisibility(View.VISIBLE);
        target.bringToFront();
        target.requestFocus();
        // A visible close button is raised again above the viewer that was just brought to the
        // front.
        if (manualCloseButton != null && manualCloseButton.getVisibility() == View.VISIBLE) manualCloseButton.bringToFront();
        ensureFusionLayoutOrder("viewer-activate-" + reason);
        int visibleCount = 0;
        for (WebView v : fusionPdfWebViewCache.values()) if (v != null && v.getVisibility() == View.VISIBLE) visibleCount++;
        Log.i("PdfClassViewer", "FUSION_VIEWER_ACTIVATE_DONE target=" + resourceId
                + " type=" + type + " previous=" + previous + " reason=" + reason
                + " visibleCount=" + visibleCount + " targetIndex=" + targetIndex
                + " attached=" + (target.getParent() != null)
                + " activeWebViewMatch=" + (webView == target));
        // A visible count other than one is logged as an error, but the activation still reports
        // success.
        if (visibleCount != 1) Log.e("PdfClassViewer", "FUSION_VIEWER_VISIBLE_COUNT_INVALID target=" + resourceId + " count=" + visibleCount + " reason=" + reason);
        return true;
    }

    /** PDF cache hit 성공 시 새 로드 없이 표시 전환만 수행한다. */
    private boolean activateCachedPdfViewer(String combinedPayload) {
        // Tries to show an already cached PDF viewer for the payload. It returns true only when
        // that viewer exists, is attached, belongs to this resource and has a ready bridge; view
        // state is then applied without a reload.
        if (!isPdfFusionPayload(combinedPayload)) {
            return false;
        }
        String resourceId = readFusionResourceId(combinedPayload);
        if (resourceId.isEmpty()) {
            return false;
        }
        WebView cached = fusionPdfWebViewCache.get(resourceId);
        // The cached viewer must still have a parent; otherwise the caller goes on to the load
        // path.
        if (cached == null || cached.getParent() == null) return false; String boundOwner = getFusionViewerOwner(cached);
        // If the reverse index names a different owner, the cache key and both ready marks for
        // this id are dropped and false sends the caller to the load path.
        if (!boundOwner.isEmpty() && !resourceId.equals(boundOwner)) { Log.e("PdfClassViewer", "PDF_CACHE_HIT_OWNER_MISMATCH resource=" + resourceId + " owner=" + boundOwner + " viewer=" + System.identityHashCode(cached)); fusionPdfWebViewCache.remove(resourceId); fusionPdfReadyResourceIds.remove(resourceId); fusionViewerReadyResourceIds.remove(resourceId); return false; }
        String type = readFusionResourceType(combinedPayload);

        // A cached viewer whose pdf.js bridge never became ready is still shown, and false is
        // returned, so this path is not counted as a cache hit even though the visible viewer has
        // changed. Readiness is cleared only when switching from another viewer; a viewer that is
        // already current keeps its in-progress load state.
        if (!fusionPdfReadyResourceIds.contains(resourceId)) {
            // A viewer that is not ready yet is still shown, but false is returned so the caller
            // continues to the load path. Load state is reset only when switching from another
            // viewer; a viewer that is already current keeps its progress.
            boolean alreadyCurrent = cached == webView;
            activateFusionViewer(resourceId, type, "pdf-cache-pending");
            if (!alreadyCurrent) {
                pageFinished = false;
                bridgeReady = false;
                currentUrl = "";
                PdfClassSyncManager.setViewerReady(false);
            }
            Log.i("PdfClassViewer", "PDF_CACHE_SWITCH_PENDING resource=" + resourceId
                    + " readySet=" + fusionPdfReadyResourceIds.contains(resourceId)
                    + " cacheCount=" + fusionPdfWebViewCache.size());
            return false;
        }

        // Already current and visible: activation runs again to restore order and visibility, but
        // load state is not reset.
        if (cached == webView && cached.getVisibility() == View.VISIBLE) {
            fusionPdfActiveCachedResourceId = resourceId;
            activateFusionViewer(resourceId, type, "pdf-cache-hit-idempotent");
            return true;
        }

        // The outgoing viewer's readiness is recorded before switching, so switching back to it
        // later is a cache hit.
        rememberCurrentPdfViewerIfReady();
        if (!activateFusionViewer(resourceId, type, "pdf-cache-hit")) {
            return false;
        }
        waitingForInitialOpenRestore = false;
        pendingInitialOpenViewJson = combinedPayload == null ? "" : combinedPayload;
        currentUrl = PdfClassSyncManager.readUrl(combinedPayload);
        pendingLoadUrl = currentUrl;
        // A ready cached viewer already has its document and bridge, so the flags are set true
        // directly and the view is applied at once instead of after a load.
        pageFinished = true;
        bridgeReady = true;
        PdfClassSyncManager.setViewerReady(true);

        applyView(combinedPayload, true);
        applyStudentInputPolicy();
        applyStudentInkPolicy();

        Log.i("PdfClassViewer", "PDF_CACHE_SWITCH_HIT resource=" + resourceId
                + " url=" + currentUrl
                + " cacheCount=" + fusionPdfWebViewCache.size());
        return true;
    }

    /** 새 PDF 자료면 자료 전용 WebView를 만들어 캐시에 연결하고 그 viewer로 전환한다. */
    private void prepareNewPdfViewerIfNeeded(String combinedPayload) {
        // Gives a new PDF resource its own WebView before the open command loads it. It does
        // nothing for non-PDF payloads, an empty id, the active cached id or an id already in the
        // cache.
        if (!isPdfFusionPayload(combinedPayload)) {
            return;
        }
        String resourceId = readFusionResourceId(combinedPayload);
        String type = readFusionResourceType(combinedPayload);
        if (resourceId.isEmpty()
                || resourceId.equals(fusionPdfActiveCachedResourceId)
                || fusionPdfWebViewCache.containsKey(resourceId)) {
            return;
        }

        // 아직 아무것도 로드하지 않은 첫 viewer는 새로 만들지 않고 그대로 자료에 연결한다.
        if (fusionPdfWebViewCache.isEmpty()
                && webView != null
                && (currentUrl == null || currentUrl.trim().isEmpty())) {
            // The blank first viewer is claimed in place: the id becomes active and the existing
            // WebView is bound to it, with no new view created.
            fusionPdfActiveCachedResourceId = resourceId;
            if (bindFusionViewerOwner(resourceId, type, webView, "pdf-initial-bind")) {
                Log.i("PdfClassViewer", "PDF_CACHE_BIND_INITIAL_VIEWER resource=" + resourceId + " viewer=" + System.identityHashCode(webView));
            }
            return;
        }

        rememberCurrentPdfViewerIfReady();
        WebView oldViewer = webView;
        final WebView newViewer = createConfiguredLessonWebView();
        if (contentHost != null) {
            contentHost.addView(newViewer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        // The new viewer was added last, so it already sits on top; the old one is hidden and
        // stays cached for later switches.
        if (oldViewer != null) oldViewer.setVisibility(View.GONE);

        webView = newViewer;
        fusionPdfActiveCachedResourceId = resourceId;
        if (!bindFusionViewerOwner(resourceId, type, newViewer, "pdf-cache-add")) {
            try { newViewer.destroy(); } catch (Throwable ignored) {}
            return;
        }
        activateFusionViewer(resourceId, type, "pdf-cache-add");
        // Load state is reset and loadGeneration bumped so callbacks from the earlier load stop
        // matching; currentUrl is emptied, so the open that follows sees a changed URL and loads
        // into the new viewer.
        pageFinished = false;
        bridgeReady = false;
        currentUrl = "";
        pendingLoadUrl = "";
        loadGeneration++;
        PdfClassSyncManager.setViewerReady(false);
        Log.i("PdfClassViewer", "PDF_CACHE_ADD_VIEWER resource=" + resourceId
                + " cacheCount=" + fusionPdfWebViewCache.size());
    }

    /**
     * WebUrl or Web types, case-insensitive, go to GeckoView; bad JSON gives false.
     */
    private boolean isWebUrlFusionPayload(String combinedPayload) {
        if (combinedPayload == null || combinedPayload.trim().isEmpty()) return false;
        try {
            JSONObject p = new JSONObject(combinedPayload);
            String type = p.optString("fusionActiveResourceType", "").trim();
            return "WebUrl".equalsIgnoreCase(type) || "Web".equalsIgnoreCase(type);
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Shows only the GeckoView keyed by activeResourceId and tells WebViewWork which one is
     * active; an empty id hides all of them.
     */
    private void hideAllFusionWebGeckoViewers(String activeResourceId, String reason) {
        for (Map.Entry<String, GeckoView> entry : fusionWebGeckoCache.entrySet()) {
            GeckoView view = entry.getValue();
            if (view == null) continue;
            boolean active = entry.getKey().equals(activeResourceId);
            view.setVisibility(active ? View.VISIBLE : View.GONE);
            WebViewWork.setEmbeddedLessonGeckoActive(view, active, reason);
        }
    }

    /**
     * Requires a cached GeckoView that still has a parent. It hides every WebView, including a
     * current one outside the cache, then raises the GeckoView; webView keeps pointing at the last
     * WebView.
     */
    private boolean activateFusionWebGeckoViewer(String resourceId, String reason) {
        String safeId = resourceId == null ? "" : resourceId.trim();
        GeckoView view = fusionWebGeckoCache.get(safeId);
        if (safeId.isEmpty() || view == null || view.getParent() == null) return false;
        for (WebView wv : fusionPdfWebViewCache.values()) if (wv != null) wv.setVisibility(View.GONE);
        if (webView != null && !fusionPdfWebViewCache.containsValue(webView)) webView.setVisibility(View.GONE);
        hideAllFusionWebGeckoViewers(safeId, "activate-" + reason);
        view.setVisibility(View.VISIBLE);
        view.bringToFront();
        view.requestFocus();
        fusionWebActiveResourceId = safeId;
        if (manualCloseButton != null && manualCloseButton.getVisibility() == View.VISIBLE) {
            manualCloseButton.bringToFront();
        }
        ensureFusionLayoutOrder("web-gecko-activate-" + reason);
        Log.i("PdfClassViewer", "FUSION_WEB_GECKO_ACTIVATE resource=" + safeId
                + " reason=" + reason + " cacheCount=" + fusionWebGeckoCache.size());
        return true;
    }

    /**
     * URL lookup order: fusionWebUrl, then webUrl, then url, then the url of the fusionTabs entry
     * whose resourceId matches fusionActiveResourceId. Example: with all three direct keys empty
     * and a matching tab url, that tab url is returned. Bad JSON or no match gives an empty
     * string.
     */
    private String readFusionWebUrl(String combinedPayload) {
        try {
            JSONObject p = new JSONObject(combinedPayload == null ? "" : combinedPayload);
            String direct = p.optString("fusionWebUrl", "").trim();
            if (direct.isEmpty()) direct = p.optString("webUrl", "").trim();
            if (direct.isEmpty()) direct = p.optString("url", "").trim();
            if (!direct.isEmpty()) return direct;

            // 직접 URL이 없으면 활성 자료 ID에 맞는 탭의 URL을 쓴다.
            String activeId = p.optString("fusionActiveResourceId", "").trim();
            JSONArray tabs = p.optJSONArray("fusionTabs");
            if (tabs != null && !activeId.isEmpty()) {
                for (int i = 0; i < tabs.length(); i++) {
                    JSONObject t = tabs.optJSONObject(i);
                    if (t == null) continue;
                    if (activeId.equals(t.optString("resourceId", "").trim())) {
                        String u = t.optString("url", "").trim();
                        if (!u.isEmpty()) return u;
                    }
                }
            }
        } catch (Throwable ignore) {}
        return "";
    }

    /**
     * Opens a web-URL resource in its own GeckoView. A cached one is shown and marked ready;
     * otherwise one is created through WebViewWork, added to the host, cached with type WebUrl,
     * shown and loaded. Returns false for a non-web payload, a missing id or URL, or a failed
     * create.
     */
    private boolean handleWebUrlResourceWithGecko(String combinedPayload) {
        if (!isWebUrlFusionPayload(combinedPayload)) {
            return false;
        }
        String resourceId = readFusionResourceId(combinedPayload);
        String webUrl = readFusionWebUrl(combinedPayload);
        if (resourceId.isEmpty()) return false;
        if (webUrl == null || webUrl.trim().isEmpty()) {
            Log.e("PdfClassViewer", "FUSION_WEB_GECKO_URL_MISSING resource=" + resourceId
                    + " generation=" + readFusionGeneration(combinedPayload));
            return false;
        }

        GeckoView cached = fusionWebGeckoCache.get(resourceId);
        // Cache hit: shown as it is, with page and bridge marked ready and no reload.
        if (cached != null && cached.getParent() != null) {
            activateFusionWebGeckoViewer(resourceId, "web-cache-hit");
            PdfClassSyncManager.setViewerReady(true);

            currentUrl = webUrl == null ? "" : webUrl;
            pendingLoadUrl = currentUrl;
            pageFinished = true;
            bridgeReady = true;
            Log.i("PdfClassViewer", "FUSION_WEB_GECKO_CACHE_HIT resource=" + resourceId
                    + " url=" + currentUrl + " cacheCount=" + fusionWebGeckoCache.size());
            return true;
        }

        GeckoView newView = WebViewWork.createEmbeddedLessonGeckoView(this, resourceId);
        if (newView == null) {
            Log.e("PdfClassViewer", "FUSION_WEB_GECKO_CREATE_FAILED resource=" + resourceId
                    + " url=" + webUrl);
            return false;
        }
        if (contentHost != null) {
            contentHost.addView(newView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        fusionWebGeckoCache.put(resourceId, newView); fusionViewerTypeByResource.put(resourceId, "WebUrl");
        activateFusionWebGeckoViewer(resourceId, "web-cache-add");

        currentUrl = webUrl == null ? "" : webUrl;
        pendingLoadUrl = currentUrl;
        pageFinished = false;
        bridgeReady = false;
        PdfClassSyncManager.setViewerReady(false);
        Log.i("PdfClassViewer", "FUSION_WEB_GECKO_LOAD_REQUEST resource=" + resourceId
                + " generation=" + readFusionGeneration(combinedPayload)
                + " url=" + currentUrl);
        boolean loaded = WebViewWork.loadEmbeddedLessonGeckoUrl(newView, currentUrl, resourceId);
        // There is no bridge check for GeckoView here, so a successful load request marks the page
        // and bridge ready straight away.
        if (loaded) { pageFinished = true; bridgeReady = true; PdfClassSyncManager.setViewerReady(true); }
        ensureFusionLayoutOrder("web-gecko-cache-add");
        Log.i("PdfClassViewer", "FUSION_WEB_GECKO_CACHE_ADD resource=" + resourceId
                + " url=" + currentUrl + " loaded=" + loaded
                + " cacheCount=" + fusionWebGeckoCache.size());
        return true;
    }

    /**
     * Opens any non-PDF resource that has an id in its own cached WebView. A cache hit switches
     * viewers and applies view state only if that viewer was marked ready; a miss creates, binds
     * and loads a new WebView. PDF payloads and empty ids return false so the caller moves on to
     * the PDF paths.
     */
    private boolean handleNonPdfResource(String combinedPayload) {
        if (isPdfFusionPayload(combinedPayload)) {
            return false;
        }
        String resourceId = readFusionResourceId(combinedPayload);
        String type = readFusionResourceType(combinedPayload);
        String url = PdfClassSyncManager.readUrl(combinedPayload);
        if (resourceId.isEmpty()) {
            return false;
        }
        WebView cached = fusionPdfWebViewCache.get(resourceId);

        if (cached != null && cached.getParent() != null) {
            String boundOwner = getFusionViewerOwner(cached);
            // An owner mismatch drops the cache key and falls through to building a fresh viewer.
            if (!boundOwner.isEmpty() && !resourceId.equals(boundOwner)) {
                Log.e("PdfClassViewer", "FUSION_CACHE_HIT_OWNER_MISMATCH resource=" + resourceId + " owner=" + boundOwner + " type=" + type + " viewer=" + System.identityHashCode(cached));
                fusionPdfWebViewCache.remove(resourceId);
                cached = null;
            }
        }
        if (cached != null && cached.getParent() != null) {
            if (!activateFusionViewer(resourceId, type, "nonpdf-cache-hit")) {
                return false;
            }
            currentUrl = url == null ? "" : url;
            pendingLoadUrl = currentUrl;
            // Readiness comes from the ready set rather than from the outgoing viewer's flags;
            // view state is applied only to a viewer already marked ready.
            boolean ready = fusionViewerReadyResourceIds.contains(resourceId);
            pageFinished = ready;
            bridgeReady = ready;
            waitingForInitialOpenRestore = false;
            PdfClassSyncManager.setViewerReady(ready);
            if (ready) {
                pendingInitialOpenViewJson = combinedPayload == null ? "" : combinedPayload;
                applyView(combinedPayload, true);
            }
            applyStudentInputPolicy();
            applyStudentInkPolicy();
            ensureFusionLayoutOrder("nonpdf-cache-switch");
            Log.i("PdfClassViewer", "FUSION_VIEWER_CACHE_SWITCH_NONPDF resource=" + resourceId
                    + " type=" + type + " ready=" + ready
                    + " cacheCount=" + fusionPdfWebViewCache.size());
            return true;
        }

        rememberCurrentPdfViewerIfReady();
        WebView oldViewer = webView;
        final WebView newViewer = createConfiguredLessonWebView();
        if (contentHost != null) {
            contentHost.addView(newViewer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        // 캐시된 viewer와 이전 viewer를 모두 숨기고 새 viewer만 보이게 한다.
        for (Map.Entry<String, WebView> entry : fusionPdfWebViewCache.entrySet()) {
            WebView oldViewer2 = entry.getValue();
            if (oldViewer2 != null) oldViewer2.setVisibility(View.GONE);
        }
        if (oldViewer != null && oldViewer != newViewer) oldViewer.setVisibility(View.GONE);
        newViewer.setVisibility(View.VISIBLE);

        webView = newViewer;
        fusionPdfActiveCachedResourceId = resourceId;
        if (!bindFusionViewerOwner(resourceId, type, newViewer, "nonpdf-cache-add")) {
            try { newViewer.destroy(); } catch (Throwable ignored) {}
            return false;
        }
        activateFusionViewer(resourceId, type, "nonpdf-cache-add");
        // A new viewer starts unready: initial-state tracking is reset and the payload is held as
        // the pending open view. Loading begins only when the URL is non-empty.
        fusionPdfReadyResourceIds.remove(resourceId);
        fusionViewerReadyResourceIds.remove(resourceId);
        pageFinished = false;
        bridgeReady = false;
        currentUrl = "";
        pendingLoadUrl = "";
        initialReadyGeneration = -1;
        initialReadyAttempts = 0;
        loadGeneration++;
        PdfClassSyncManager.setViewerReady(false);
        pendingInitialOpenViewJson = combinedPayload == null ? "" : combinedPayload;
        waitingForInitialOpenRestore = !pendingInitialOpenViewJson.isEmpty();
        if (url != null && !url.trim().isEmpty()) {
            currentUrl = url;
            pendingLoadUrl = url;
            loadViewerWhenReady(url, loadGeneration, 0);
        }
        applyView(combinedPayload, true);
        ensureFusionLayoutOrder("nonpdf-cache-add");
        Log.i("PdfClassViewer", "FUSION_VIEWER_CACHE_ADD_NONPDF resource=" + resourceId
                + " type=" + type + " generation=" + loadGeneration
                + " cacheCount=" + fusionPdfWebViewCache.size());
        return true;
    }

    /**
     * Keeps the tab line ahead of the content host in their shared parent, moving it to index 0
     * with its layout params when it is found after. Missing views or different parents make this
     * a no-op.
     */
    private void ensureFusionLayoutOrder(String reason) {
        if (fusionTabScroll == null || contentHost == null) return;
        if (!(fusionTabScroll.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) fusionTabScroll.getParent();
        if (contentHost.getParent() != parent) return;
        int tabIndex = parent.indexOfChild(fusionTabScroll);
        int contentIndex = parent.indexOfChild(contentHost);
        if (tabIndex < 0 || contentIndex < 0) return;
        if (tabIndex > contentIndex) {
            // 탭줄이 콘텐츠보다 뒤에 있으면 부모의 첫 자식으로 옮긴다.
            ViewGroup.LayoutParams params = fusionTabScroll.getLayoutParams();
            parent.removeView(fusionTabScroll);
            parent.addView(fusionTabScroll, 0, params);
            Log.w("PdfClassViewer", "FUSION_LAYOUT_ORDER_REPAIRED reason=" + reason
                    + " tabIndex=" + parent.indexOfChild(fusionTabScroll)
                    + " contentIndex=" + parent.indexOfChild(contentHost));
            return;
        }
        Log.d("PdfClassViewer", "FUSION_LAYOUT_ORDER_OK reason=" + reason
                + " tabIndex=" + tabIndex
                + " contentIndex=" + contentIndex);
    }

    /**
     * fusionGeneration from the payload, or 0 for a missing key or bad JSON; 0 and below turn off
     * the duplicate check.
     */
    private long readFusionGeneration(String viewJson) {
        try {
            JSONObject root = new JSONObject(viewJson == null ? "" : viewJson);
            return root.optLong("fusionGeneration", 0L);
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Records only payloads with an id and a positive generation; each successful open route calls
     * it.
     */
    private void markFusionOpenHandled(String viewJson, String source) {
        String resourceId = readFusionResourceId(viewJson);
        long generation = readFusionGeneration(viewJson);
        if (!resourceId.isEmpty() && generation > 0L) {
            lastFusionOpenHandledResourceId = resourceId;
            lastFusionOpenHandledGeneration = generation;
            lastFusionOpenHandledAtMs = SystemClock.elapsedRealtime();
            Log.d("PdfClassViewer", "FUSION_OPEN_HANDLED_MARK source=" + source
                    + " resource=" + resourceId
                    + " generation=" + generation);
        }
    }

    // 같은 자료/세대의 열기 요청이 3초 안에 다시 오면 중복으로 본다.
    private boolean shouldSkipDuplicateFusionOpen(String viewJson) {
        // Example: resource A at generation 5 handled at t=10000 ms; the same open at t=12000 is
        // skipped, while at t=13500 it runs.
        String resourceId = readFusionResourceId(viewJson);
        long generation = readFusionGeneration(viewJson);
        if (resourceId.isEmpty() || generation <= 0L) return false;
        long now = SystemClock.elapsedRealtime();
        long age = now - lastFusionOpenHandledAtMs;
        boolean duplicate = generation == lastFusionOpenHandledGeneration
                && resourceId.equals(lastFusionOpenHandledResourceId)
                && age >= 0L
                && age <= 3000L;
        if (duplicate) {
            Log.i("PdfClassViewer", "FUSION_OPEN_DUPLICATE_SKIPPED resource=" + resourceId
                    + " generation=" + generation
                    + " ageMs=" + age);
        }
        return duplicate;
    }

    /**
     * Switches the lesson to the resource in viewJson without recreating the service. Fields are
     * parsed on the calling thread; on the main thread the tab state is updated, old requests are
     * dropped, and the payload goes to the GeckoView, non-PDF, cached-PDF or new-PDF path. Returns
     * true once posted, even if the request is later dropped.
     */
    public static boolean switchFusionPdfInPlace(String viewJson) {
        PdfClassViewerService instance = activeInstance;
        if (instance == null || instance.destroying || instance.rootView == null || instance.webView == null) return false;
        final String safeViewJson = viewJson == null ? "" : viewJson;
        String parsedResourceId;
        String parsedPdfUrl;
        long parsedGeneration;
        String parsedAction;
        try {
            JSONObject root = new JSONObject(safeViewJson);
            parsedResourceId = root.optString("fusionActiveResourceId", "").trim();
            parsedPdfUrl = root.optString("pdfUrl", "").trim();
            parsedGeneration = root.optLong("fusionGeneration", 0L);
            parsedAction = root.optString("fusionResourceAction", "").trim();
        } catch (Throwable ignored) {
            parsedResourceId = "";
            parsedPdfUrl = "";
            parsedGeneration = 0L;
            parsedAction = "";
        }
        final String incomingResourceId = parsedResourceId;
        final String incomingPdfUrl = parsedPdfUrl;
        final long incomingGeneration = parsedGeneration;
        final String incomingAction = parsedAction;
        instance.inkHandler.post(() -> {
            if (instance.destroying || instance.webView == null) return;
            // The state is accepted first, so the check below compares against the newest tab
            // state. Example: incoming generation 4 while the state is at 6 is dropped, as is a
            // resource id that is not the active one.
            FusionLessonTabState.accept(safeViewJson);
            String activeResourceId = FusionLessonTabState.getActiveResourceId();
            long activeGeneration = FusionLessonTabState.getGeneration();
            // 더 새 세대가 이미 적용됐거나 활성 자료가 다르면 오래된 요청으로 보고 무시한다.
            if ((incomingGeneration > 0L && activeGeneration > incomingGeneration)
                    || (!TextUtils.isEmpty(incomingResourceId) && !incomingResourceId.equals(activeResourceId))) {
                Log.w("PdfClassViewer", "stale fusion PDF switch skipped resource=" + incomingResourceId
                        + " incomingGeneration=" + incomingGeneration
                        + " activeResource=" + activeResourceId
                        + " activeGeneration=" + activeGeneration);
                return;
            }
            String resourceType = instance.readFusionResourceType(safeViewJson);
            Log.i("PdfClassViewer", "FUSION_RESOURCE_SWITCH_BEGIN action=" + incomingAction
                    + " resource=" + incomingResourceId
                    + " type=" + resourceType
                    + " generation=" + incomingGeneration
                    + " cacheExists=" + instance.fusionPdfWebViewCache.containsKey(incomingResourceId)
                    + " cacheReady=" + instance.fusionPdfReadyResourceIds.contains(incomingResourceId)
                    + " activeCached=" + instance.fusionPdfActiveCachedResourceId);
            if (instance.isWebUrlFusionPayload(safeViewJson)) {
                if (instance.handleWebUrlResourceWithGecko(safeViewJson)) {
                    // In manual mode the student's own tab may be brought back on screen over the
                    // one just opened.
                    instance.restoreStudentSelectedViewerIfFree(incomingResourceId, "web-gecko");
                    instance.refreshFusionTabBar();
                    instance.ensureFusionLayoutOrder("switch-web-gecko-return");
                    instance.requestTabAttach("fusion-web-gecko-" + FusionLessonTabState.getGeneration());
                    Log.i("PdfClassViewer", "FUSION_WEB_GECKO_SWITCH_DONE action=" + incomingAction
                            + " resource=" + incomingResourceId
                            + " generation=" + FusionLessonTabState.getGeneration());
                    instance.markFusionOpenHandled(safeViewJson, "switch-web-gecko");
                    return;
                }
                // A failed web open ends here with no WebView fallback.
                Log.e("PdfClassViewer", "FUSION_WEB_GECKO_SWITCH_FAILED_NO_FALLBACK action=" + incomingAction
                        + " resource=" + incomingResourceId
                        + " generation=" + FusionLessonTabState.getGeneration());
                return;
            }
            if (instance.handleNonPdfResource(safeViewJson)) {
                instance.restoreStudentSelectedViewerIfFree(incomingResourceId, "nonpdf");
                instance.refreshFusionTabBar();
                instance.ensureFusionLayoutOrder("switch-nonpdf-return");
                instance.requestTabAttach("fusion-nonpdf-" + FusionLessonTabState.getGeneration());
                Log.i("PdfClassViewer", "FUSION_NONPDF_SWITCH_DONE action=" + incomingAction
                        + " resource=" + incomingResourceId
                        + " type=" + resourceType
                        + " generation=" + FusionLessonTabState.getGeneration());
                instance.markFusionOpenHandled(safeViewJson, "switch-nonpdf");
                return;
            }
            // A ready cached PDF: the record of the last opened PDF is updated before the tab bar
            // and attach steps.
            if (instance.activateCachedPdfViewer(safeViewJson)) {
                currentFusionPdfResourceId = incomingResourceId;
                currentFusionPdfUrl = incomingPdfUrl;
                instance.restoreStudentSelectedViewerIfFree(incomingResourceId, "pdf-cache");
                instance.refreshFusionTabBar();
                instance.ensureFusionLayoutOrder("switch-pdf-cache-hit");
                instance.requestTabAttach("fusion-pdf-cache-switch-" + FusionLessonTabState.getGeneration());
                Log.i("PdfClassViewer", "fusion PDF resource action=" + incomingAction + " cached tab activated resource=" + incomingResourceId
                        + " generation=" + FusionLessonTabState.getGeneration());
                instance.markFusionOpenHandled(safeViewJson, "switch-pdf-cache-hit");
                return;
            }
            // No cache hit: a new PDF resource gets its own viewer first, then the document is
            // either reused or loaded.
            instance.prepareNewPdfViewerIfNeeded(safeViewJson);
            // Same resource and same pdfUrl as the last switch: the viewer is raised and only view
            // state applied, with the payload held as pending so the initial-state run can apply
            // it again once ready.
            if (!TextUtils.isEmpty(incomingResourceId)
                    && incomingResourceId.equals(currentFusionPdfResourceId)
                    && !TextUtils.isEmpty(incomingPdfUrl)
                    && incomingPdfUrl.equals(currentFusionPdfUrl)) {
                // 같은 PDF가 이미 열려 있으면 다시 열지 않고 view 상태만 적용한다.
                if (instance.webView != null) {
                    instance.webView.setVisibility(View.VISIBLE);
                    instance.webView.bringToFront();
                }
                instance.pendingInitialOpenViewJson = safeViewJson;
                instance.waitingForInitialOpenRestore = true;
                instance.applyView(safeViewJson, true);
                Log.i("PdfClassViewer", "fusion PDF resource action=" + incomingAction + " existing tab activated resource=" + incomingResourceId
                        + " page=" + PdfClassSyncManager.readPage(safeViewJson, 1)
                        + " scroll=" + PdfClassSyncManager.readScroll(safeViewJson)
                        + " ready=" + instance.pageFinished + "/" + instance.bridgeReady
                        + " generation=" + FusionLessonTabState.getGeneration());
            } else {
                // Otherwise the normal open path loads it, and the pair is remembered for the next
                // switch.
                instance.applyCommand("open", safeViewJson);
                currentFusionPdfResourceId = incomingResourceId;
                currentFusionPdfUrl = incomingPdfUrl;
                Log.i("PdfClassViewer", "fusion PDF resource action=" + incomingAction + " document loaded in existing container resource=" + incomingResourceId
                        + " generation=" + FusionLessonTabState.getGeneration());
            }
            instance.restoreStudentSelectedViewerIfFree(incomingResourceId, "pdf-load");
            instance.refreshFusionTabBar();
            instance.requestTabAttach("fusion-pdf-inplace-" + FusionLessonTabState.getGeneration());
            Log.i("PdfClassViewer", "fusion PDF switched in-place session=" + PdfClassSyncManager.readSessionIdSafe() + " generation=" + FusionLessonTabState.getGeneration());
        });
        return true;
    }

    /**
     * Checks the page bridge again without reloading. Nothing happens until the page has finished;
     * with the bridge already ready only the initial state is queued, otherwise verifyBridge
     * starts at attempt 0 for the current generation. Returns true once posted.
     */
    public static boolean requestBridgeProbe(String reason) {
        PdfClassViewerService instance = activeInstance;
        if (instance == null || instance.destroying || instance.webView == null) return false;
        instance.inkHandler.post(() -> {
            if (instance.destroying || instance.webView == null) return;
            if (!instance.pageFinished) return;
            if (instance.bridgeReady) {
                // bridge가 이미 붙어 있으면 reload 없이 초기 상태 적용만 예약한다.
                instance.scheduleUnifiedInitialState("bridge-probe-already-ready-" + reason);
                return;
            }
            Log.i("PdfClassViewer", "bridge probe requested without reload reason=" + reason + " loadGeneration=" + instance.loadGeneration);
            instance.verifyBridge(0, instance.loadGeneration);
        });
        return true;
    }

    /**
     * Shows the teacher mirror PIP only while a class sync or fusion lesson is active and the
     * overlay exists; the work is posted to the main thread, and true means it was queued.
     */
    public static boolean showTeacherMirrorPipIfActive(String mirrorIp, int mirrorPort, int mirrorScreenWidth, int mirrorScreenHeight, int mirrorFpsLimit, String teacherName, String requestId) {
        PdfClassViewerService instance = activeInstance;
        if (!PdfClassSyncManager.isActive() && !FusionLessonTabState.isActive()) return false;
        if (instance == null || instance.destroying || instance.rootView == null) return false;
        instance.inkHandler.post(() -> instance.showTeacherMirrorPipInternal(mirrorIp, mirrorPort, mirrorScreenWidth, mirrorScreenHeight, mirrorFpsLimit, teacherName, requestId));
        return true;
    }

    /**
     * Stops and hides the PIP if it is running; returns false when there is nothing to hide.
     */
    public static boolean hideFusionMirrorIfActive() {
        PdfClassViewerService instance = activeInstance;
        if (instance == null || instance.destroying) return false;
        if (!instance.teacherMirrorPipRunning) return false;
        instance.inkHandler.post(instance::hideTeacherMirrorPipInternal);
        return true;
    }

    /**
     * Runs when a new fusion tab state is accepted: the current WebView is made visible and
     * raised, the PIP and close button are raised above it, and the tab bar is rebuilt. The PIP
     * stream itself is not stopped.
     */
    private void hideFusionMirrorInternal() {
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
            webView.bringToFront();
        }
        bringTeacherMirrorPipToFront();
        refreshFusionTabBar();
    }

    /**
     * Builds the PIP card once: a dark rounded frame of 360x240 dp at the bottom right, with a
     * header of title, minimize and expand buttons above the mirror view. It starts GONE.
     */
    private void ensureTeacherMirrorPipUi() {
        if (rootView == null || teacherMirrorPipContainer != null) return;
        teacherMirrorPipContainer = new FrameLayout(this);
        GradientDrawable pipBg = new GradientDrawable();
        pipBg.setColor(0xE61A1A1A);
        pipBg.setCornerRadius(dp(14));
        pipBg.setStroke(dp(1), 0x44FFFFFF);
        teacherMirrorPipContainer.setBackground(pipBg);
        teacherMirrorPipContainer.setVisibility(View.GONE);
        teacherMirrorPipContainer.setElevation(dp(12));
        teacherMirrorPipContainer.setTranslationZ(dp(12));
        teacherMirrorPipContainer.setClipChildren(true);

        LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.VERTICAL);
        teacherMirrorPipContainer.addView(inner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(10), dp(6), dp(8), dp(6));
        final TextView headerTitle = new TextView(this);
        headerTitle.setTextColor(0xFFFFFFFF);
        headerTitle.setTextSize(14);
        headerTitle.setText("선생님 미러링");
        headerTitle.setSingleLine(true);
        header.addView(headerTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        final TextView minimizeBtn = buildTeacherMirrorPipHeaderButton("ㅡ", "선생님 미러링 최소화");
        final TextView expandBtn = buildTeacherMirrorPipHeaderButton("□", "선생님 미러링 확대/축소");
        header.addView(minimizeBtn);
        header.addView(expandBtn);
        inner.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        teacherMirrorPipView = new TeacherMirrorTabView(this);
        teacherMirrorPipView.setBackgroundColor(android.graphics.Color.BLACK);
        inner.addView(teacherMirrorPipView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f));

        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(dp(360), dp(240), Gravity.BOTTOM | Gravity.END);
        containerParams.rightMargin = dp(16);
        containerParams.bottomMargin = dp(16);
        rootView.addView(teacherMirrorPipContainer, containerParams);
        teacherMirrorPipTitleView = headerTitle;
        teacherMirrorPipExpandButton = expandBtn;
        teacherMirrorPipMinimizeButton = minimizeBtn;
        // Minimize toggles; expand toggles and always un-minimizes; tapping the header of a
        // minimized card restores it. Each change lays the card out again through
        // updateTeacherMirrorPipLayout.
        minimizeBtn.setOnClickListener(v -> {
            teacherMirrorPipMinimized = !teacherMirrorPipMinimized;
            updateTeacherMirrorPipLayout();
        });
        expandBtn.setOnClickListener(v -> {
            teacherMirrorPipExpanded = !teacherMirrorPipExpanded;
            teacherMirrorPipMinimized = false;
            updateTeacherMirrorPipLayout();
        });
        header.setOnClickListener(v -> {
            if (teacherMirrorPipMinimized) {
                teacherMirrorPipMinimized = false;
                updateTeacherMirrorPipLayout();
            }
        });
    }

    /**
     * Small rounded header button, placed with a 6 dp left margin.
     */
    private TextView buildTeacherMirrorPipHeaderButton(String text, String desc) {
        TextView btn = new TextView(this);
        btn.setText(text);
        btn.setTextColor(0xFFFFFFFF);
        btn.setTextSize(13);
        btn.setGravity(Gravity.CENTER);
        btn.setContentDescription(desc);
        btn.setPadding(dp(8), dp(2), dp(8), dp(2));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x33000000);
        bg.setCornerRadius(dp(8));
        bg.setStroke(dp(1), 0x33FFFFFF);
        btn.setBackground(bg);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.leftMargin = dp(6);
        btn.setLayoutParams(p);
        return btn;
    }

    /**
     * Sizes the card from the screen width, with a 16:9 video area under a 38 dp header. Example
     * at density 2 on 2560x1600: normal width max(560, min(972, 840)) = 840 and height 76 + 472 =
     * 548; expanded width min(1843, 1440) = 1440, height capped at min(832, 1040) = 832; minimized
     * 665 by 76.
     */
    private void updateTeacherMirrorPipLayout() {
        if (rootView == null || teacherMirrorPipContainer == null) return;
        if (teacherMirrorPipView != null) {
            teacherMirrorPipView.setVisibility(teacherMirrorPipMinimized ? View.GONE : View.VISIBLE);
        }
        int screenW = getResources().getDisplayMetrics().widthPixels;
        int screenH = getResources().getDisplayMetrics().heightPixels;
        int w;
        int h = teacherMirrorPipMinimized ? dp(38) : dp(240);
        if (teacherMirrorPipMinimized) {
            w = Math.max(dp(180), (int) (screenW * 0.26f));
        } else if (teacherMirrorPipExpanded) {
            w = Math.min((int) (screenW * 0.72f), dp(720));
            h = dp(38) + (int) (w * 9f / 16f);
            h = Math.min(h, Math.min((int) (screenH * 0.52f), dp(520)));
        } else {
            w = Math.max(dp(280), Math.min((int) (screenW * 0.38f), dp(420)));
            h = dp(38) + (int) (w * 9f / 16f);
            h = Math.min(h, Math.min((int) (screenH * 0.52f), dp(520)));
        }
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) teacherMirrorPipContainer.getLayoutParams();
        if (p == null) {
            p = new FrameLayout.LayoutParams(w, h, Gravity.BOTTOM | Gravity.END);
        }
        p.width = w;
        p.height = h;
        p.gravity = Gravity.BOTTOM | Gravity.END;
        p.rightMargin = dp(16);
        p.bottomMargin = dp(16);
        teacherMirrorPipContainer.setLayoutParams(p);
        if (teacherMirrorPipTitleView != null) {
            teacherMirrorPipTitleView.setText(teacherMirrorPipMinimized ? teacherMirrorPipTitle + " (최소화)" : teacherMirrorPipTitle);
        }
        if (teacherMirrorPipMinimizeButton != null) {
            teacherMirrorPipMinimizeButton.setText(teacherMirrorPipMinimized ? "▣" : "ㅡ");
        }
        if (teacherMirrorPipExpandButton != null) {
            teacherMirrorPipExpandButton.setText(teacherMirrorPipExpanded ? "❐" : "□");
            teacherMirrorPipExpandButton.setVisibility(teacherMirrorPipMinimized ? View.GONE : View.VISIBLE);
        }
        bringTeacherMirrorPipToFront();
    }

    /**
     * The close button is raised after the PIP, so it stays topmost.
     */
    private void bringTeacherMirrorPipToFront() {
        if (teacherMirrorPipContainer != null && teacherMirrorPipContainer.getVisibility() == View.VISIBLE) {
            teacherMirrorPipContainer.bringToFront();
        }
        if (manualCloseButton != null && manualCloseButton.getVisibility() == View.VISIBLE) {
            manualCloseButton.bringToFront();
        }
    }

    /**
     * Needs a non-empty host and a positive port, otherwise nothing changes. Showing clears
     * minimized, uses the teacher name or the default title, and starts or resyncs the stream at
     * the given frame limit, or 30 when that limit is zero or less.
     */
    private void showTeacherMirrorPipInternal(String mirrorIp, int mirrorPort, int mirrorScreenWidth, int mirrorScreenHeight, int mirrorFpsLimit, String teacherName, String requestId) {
        if (destroying || rootView == null) return;
        if (mirrorPort <= 0 || mirrorIp == null || mirrorIp.trim().isEmpty()) {
            return;
        }
        ensureTeacherMirrorPipUi();
        if (teacherMirrorPipContainer == null || teacherMirrorPipView == null) return;
        teacherMirrorPipRunning = true;
        teacherMirrorPipMinimized = false;
        teacherMirrorPipTitle = teacherName == null || teacherName.trim().isEmpty()
                ? "선생님 미러링"
                : teacherName.trim();
        teacherMirrorPipContainer.setVisibility(View.VISIBLE);
        teacherMirrorPipView.setVisibility(View.VISIBLE);
        updateTeacherMirrorPipLayout();
        teacherMirrorPipView.startOrResyncStream(
                mirrorIp,
                mirrorPort,
                mirrorScreenWidth,
                mirrorScreenHeight,
                mirrorFpsLimit > 0 ? mirrorFpsLimit : 30);
        Log.i("PdfClassViewer", "teacher mirror pip shown title=" + teacherMirrorPipTitle
                + " requestId=" + requestId
                + " target=" + mirrorIp + ":" + mirrorPort);
    }

    /**
     * Stops the stream, hides the card and resets running, minimized, expanded and title to their
     * defaults; a failed stop is logged and the reset still happens.
     */
    private void hideTeacherMirrorPipInternal() {
        teacherMirrorPipRunning = false;
        try {
            if (teacherMirrorPipView != null) teacherMirrorPipView.stop();
        } catch (Throwable e) {
            Log.w("PdfClassViewer", "teacher mirror pip stop failed", e);
        }
        if (teacherMirrorPipContainer != null) teacherMirrorPipContainer.setVisibility(View.GONE);
        teacherMirrorPipMinimized = false;
        teacherMirrorPipExpanded = false;
        teacherMirrorPipTitle = "선생님 미러링";
    }

    /**
     * Creates the 44 dp round close button once, hidden, at the top right; a click ends the local
     * lesson through PdfClassSyncManager.endLocal.
     */
    private void createManualCloseButton() {
        if (rootView == null || manualCloseButton != null) return;

        TextView button = new TextView(this);
        button.setText("×");
        button.setTextColor(Color.WHITE);
        button.setTextSize(28);
        button.setGravity(Gravity.CENTER);
        button.setContentDescription("교과수업창 닫기");
        button.setClickable(true);
        button.setFocusable(false);
        button.setElevation(dp(8));

        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(0xCC333333);
        background.setStroke(dp(1), 0x66FFFFFF);
        button.setBackground(background);

        int size = dp(44);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.TOP | Gravity.END;
        params.topMargin = dp(12);
        params.rightMargin = dp(12);
        rootView.addView(button, params);
        button.bringToFront();
        button.setVisibility(View.GONE);

        button.setOnClickListener(view -> {
            Log.w("PdfClassViewer", "manual PDF overlay close clicked disconnected=" + !App.CONN);
            PdfClassSyncManager.endLocal(getApplicationContext(), "pdf-viewer-manual-close-button");
        });

        manualCloseButton = button;
    }

    /**
     * Posted to the button's own queue, so it can be called from any thread. The posted task does
     * nothing if the button was replaced, the service is going away, or the visibility already
     * matches.
     */
    private void setManualCloseButtonVisible(boolean visible) {
        final TextView button = manualCloseButton;
        if (button == null || destroying) return;

        button.post(() -> {
            if (destroying || manualCloseButton != button) return;

            int target = visible ? View.VISIBLE : View.GONE;
            if (button.getVisibility() == target) return;

            button.setVisibility(target);
            if (visible) button.bringToFront();
        });
    }

    /**
     * Converts dp to pixels with rounding. Example: dp(46) at density 2.625 is 120.75, which
     * rounds to 121.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    /**
     * Sync manager callback; the command is posted onto the WebView's UI thread. A command that
     * arrives while no WebView exists is dropped, not queued.
     */
    @Override
    public void onPdfClassSync(final String type, final String json) {
        final WebView target = webView;
        if (target == null) return;

        target.post(() -> applyCommand(type, json == null ? "" : json));
    }

    /**
     * Handles one command by type on the main thread: end, open, view, stroke, permission or
     * clear. Unknown types do nothing, and any exception is logged.
     */
    private void applyCommand(String type, String json) {
        try {
            if ("end".equals(type)) {
                // An end carrying suspend or preserveState keeps the service and its viewers while
                // a fusion lesson is active; any other end stops the service.
                boolean preserveFusionSession = false;
                try {
                    JSONObject endObject = new JSONObject(json == null ? "" : json);
                    preserveFusionSession = endObject.optBoolean("suspend", false) || endObject.optBoolean("preserveState", false);
                } catch (Throwable ignored) {
                }
                if (preserveFusionSession && FusionLessonTabState.isActive()) {
                    Log.i("PdfClassViewer", "fusion suspend received; viewer container kept generation=" + FusionLessonTabState.getGeneration());
                    return;
                }
                stopSelf();
                return;
            }

            // Rebuilds the overlay if it is gone; without a WebView nothing else can run.
            if (webView == null) {
                createOverlay();
                if (webView == null) return;
            }

            if ("open".equals(type)) {
                // An open for the same resource and generation within 3 s is ignored before any
                // state changes.
                if (shouldSkipDuplicateFusionOpen(json)) return;
                String incomingOpen = json == null ? "" : json;
                // The open is held as the pending initial view; the view branch defers while this
                // is waiting, and the initial-state run applies it.
                pendingInitialOpenViewJson = incomingOpen;
                waitingForInitialOpenRestore = !incomingOpen.isEmpty();
                // When accept reports a changed tab state, the viewer is raised, the tab bar
                // rebuilt and the host asked to attach.
                if (FusionLessonTabState.accept(json)) {
                    hideFusionMirrorInternal();
                    refreshFusionTabBar();
                    requestTabAttach("fusion-state-" + FusionLessonTabState.getGeneration());
                }

                // Routing order: a web URL goes to GeckoView, another non-PDF type to its WebView,
                // then a ready cached PDF viewer, and last a new or reused PDF load. A failed web
                // open stops without a fallback.
                if (isWebUrlFusionPayload(json)) {
                    boolean opened = handleWebUrlResourceWithGecko(json);
                    refreshFusionTabBar();
                    ensureFusionLayoutOrder("apply-open-web-gecko-return");
                    requestTabAttach("web-gecko-open-" + FusionLessonTabState.getGeneration());
                    if (opened) {
                        Log.i("PdfClassViewer", "FUSION_WEB_GECKO_OPEN_DONE resource=" + readFusionResourceId(json) + " generation=" + FusionLessonTabState.getGeneration());
                        markFusionOpenHandled(json, "apply-open-web-gecko");
                        return;
                    }
                    Log.e("PdfClassViewer", "FUSION_WEB_GECKO_OPEN_FAILED_NO_FALLBACK resource=" + readFusionResourceId(json));
                    return;
                }

                if (handleNonPdfResource(json)) {
                    refreshFusionTabBar();
                    ensureFusionLayoutOrder("apply-open-nonpdf-return");
                    requestTabAttach("nonpdf-open-" + FusionLessonTabState.getGeneration());
                    markFusionOpenHandled(json, "apply-open-nonpdf");
                    return;
                }

                if (activateCachedPdfViewer(json)) {
                    refreshFusionTabBar();
                    requestTabAttach("pdf-cache-switch-" + FusionLessonTabState.getGeneration());
                    markFusionOpenHandled(json, "apply-open-pdf-cache-hit");
                    return;
                }

                prepareNewPdfViewerIfNeeded(json);
                String url = PdfClassSyncManager.readUrl(json);
                // Example: an open for the URL already loaded, with the page finished, only probes
                // the bridge if it is not yet ready. A new URL, or the same URL before the page
                // finished, resets state, bumps the generation and loads.
                boolean urlChanged = url != null && !url.trim().isEmpty() && !url.equals(currentUrl);
                if (!urlChanged && pageFinished) {
                    if (!bridgeReady) {
                        Log.i("PdfClassViewer", "same URL open: bridge probe only generation=" + loadGeneration);
                        verifyBridge(0, loadGeneration);
                    }
                } else {
                    // Forwarded stroke ids are cleared only when the document URL changes, under
                    // the set's own lock, so a reopen of the same URL keeps its dedupe history.
                    if (urlChanged) {
                        synchronized (forwardedStudentStrokeIds) {
                            forwardedStudentStrokeIds.clear();
                        }
                    }
                    pageFinished = false;
                    bridgeReady = false;
                    initialReadyGeneration = -1;
                    initialReadyAttempts = 0;
                    initialReadyHandler.removeCallbacks(initialReadyRunnable);
                    loadGeneration++;
                    PdfClassSyncManager.setViewerReady(false);

                    if (url != null && !url.trim().isEmpty()) {
                        currentUrl = url;
                        pendingLoadUrl = url;
                        loadViewerWhenReady(url, loadGeneration, 0);
                    }
                }
                applyView(json, true);
                // For an unchanged, finished page that is viewer-ready, the sync manager is asked
                // to replay its view state.
                if (!urlChanged && pageFinished && PdfClassSyncManager.isViewerReady()) PdfClassSyncManager.replayViewerState();
                markFusionOpenHandled(json, "apply-open-load");
            } else if ("view".equals(type)) {
                // Views that arrive before the initial open restore finishes are dropped, not
                // queued; the pending open view is applied later instead.
                if (waitingForInitialOpenRestore && (!pageFinished || !bridgeReady || !PdfClassSyncManager.isViewerReady())) {
                    Log.i("PdfClassViewer", "VIEW deferred during initial OPEN restore page=" + PdfClassSyncManager.readPage(json, 1) + " scroll=" + PdfClassSyncManager.readScroll(json) + " generation=" + loadGeneration);
                    return;
                }
                applyView(json, false);
            } else if ("stroke".equals(type)) {
                // The payload is sent as base64 of its UTF-8 bytes. In the page, atob returns the
                // byte string and decodeURIComponent(escape()) turns it back into Unicode text, so
                // no raw JSON is placed in the script.
                String encoded = Base64.encodeToString(
                        json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                evaluate("(function(){try{var j=decodeURIComponent(escape(atob('" +
                        encoded +
                        "')));if(window.pdfClassAddStroke){return window.pdfClassAddStroke(j);}return 'stroke-function-missing';}catch(e){return 'stroke-error:'+e;}})();", "stroke");
            } else if ("permission".equals(type)) {
                boolean permissionAllowed = false;
                try {
                    permissionAllowed = new JSONObject(json).optBoolean("allowed", false);
                } catch (Throwable ignored) {}
                // A missing or unparsable allowed flag means no ink, and revoking ink also leaves
                // keyboard input mode.
                studentInkAllowed = permissionAllowed;
                if (!studentInkAllowed) setOverlayInputMode(false);
                try {
                    JSONObject permissionObject = new JSONObject(json);
                    studentInkAuthor = permissionObject.optString("authorName", studentInkAuthor);
                    studentInkColor = permissionObject.optString("inkColor", studentInkColor);
                    studentInkClientId = permissionObject.optString("clientId", studentInkClientId);
                    studentInkOwnerId = permissionObject.optString("ownerId", studentInkOwnerId);
                } catch (Throwable ignored) {
                }
                applyStudentInkPolicy();
            } else if ("clear".equals(type)) {
                // Uses the same base64 transport as strokes and calls the page's pdfClassClear.
                String encoded = Base64.encodeToString(
                        json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                evaluate("(function(){try{var j=decodeURIComponent(escape(atob('" +
                        encoded +
                        "')));if(window.pdfClassClear){return window.pdfClassClear(j);}return 'clear-function-missing';}catch(e){return 'clear-error:'+e;}})();", "clear");
            }
        } catch (Throwable t) {
            Log.w("PdfClassViewer", "apply command failed type=" + type, t);
        }
    }

    /**
     * Waits for the active WebView to be attached and laid out before calling loadUrl, checking
     * every 50 ms. After 40 tries, about 2 seconds, it loads anyway. A newer generation or a
     * different pending URL ends the wait.
     */
    private void loadViewerWhenReady(final String url, final int generation, final int attempt) {
        if (destroying || webView == null || rootView == null) return;
        if (generation != loadGeneration || url == null || url.trim().isEmpty() || !url.equals(pendingLoadUrl)) return;

        boolean ready = webView.isAttachedToWindow()
                && rootView.isAttachedToWindow()
                && webView.getWidth() > 0
                && webView.getHeight() > 0;

        if (ready || attempt >= 40) {
            webView.loadUrl(url);
            forceFirstFrameRefresh(generation, "load-start");
            return;
        }

        webView.postDelayed(() -> loadViewerWhenReady(url, generation, attempt + 1), 50L);
    }

    /**
     * Requests layout and redraw now, at 100 ms and at 300 ms after a load starts; each run checks
     * the generation first.
     */
    private void forceFirstFrameRefresh(final int generation, final String reason) {
        if (destroying || webView == null || rootView == null) return;
        if (generation != loadGeneration) return;
        refreshOverlayFrame(generation, reason + "-now");
        webView.postDelayed(() -> refreshOverlayFrame(generation, reason + "-100ms"), 100L);
        webView.postDelayed(() -> refreshOverlayFrame(generation, reason + "-300ms"), 300L);
    }

    private void refreshOverlayFrame(final int generation, final String reason) {
        if (destroying || webView == null || rootView == null) return;
        if (generation != loadGeneration) return;
        // Layout and redraw of the WebView and the root, skipped for an older generation.
        try {
            webView.requestLayout();
            webView.invalidate();
            rootView.requestLayout();
            rootView.invalidate();
        } catch (IllegalArgumentException ignored) {
            // View가 이미 분리된 뒤라면 첫 화면 새로고침은 생략한다.
        } catch (Throwable t) {
            Log.w("PdfClassViewer", "first-frame refresh failed reason=" + reason, t);
        }
    }


    /**
     * Applies a view payload. It updates follow mode and the input lock; then, once page and
     * bridge are ready and the WebView has a size, it calls the page's pdfClassSetView with page,
     * scroll, zoom 1, follow, visible ratio, playback and sequence. A student in manual mode
     * ignores views unless forceOpenJump is set.
     */
    private void applyView(String json, boolean forceOpenJump) {
        boolean newFollowTeacher = PdfClassSyncManager.readFollow(json, followTeacher);
        boolean followChanged = newFollowTeacher != followTeacher;
        followTeacher = newFollowTeacher;
        applyStudentInputPolicy();
        // Turning follow on snaps back to the teacher's active tab if it has a cached WebView;
        // either change rebuilds the tab bar for the new click policy.
        if (followChanged) {
            if (followTeacher) {
                String teacherActiveResourceId = FusionLessonTabState.getActiveResourceId();
                studentSelectedResourceId = teacherActiveResourceId;
                if (!TextUtils.isEmpty(teacherActiveResourceId) && fusionPdfWebViewCache.containsKey(teacherActiveResourceId)) {
                    String type = fusionViewerTypeByResource.get(teacherActiveResourceId);
                    activateFusionViewer(teacherActiveResourceId, type == null ? "" : type, "follow-on-resync");
                }
            }
            refreshFusionTabBar();
            Log.i("PdfClassViewer", "FUSION_STUDENT_NAV_POLICY follow=" + followTeacher
                    + " navigationAllowed=" + !followTeacher
                    + " teacher=" + FusionLessonTabState.getActiveResourceId()
                    + " local=" + studentSelectedResourceId);
        }
        if (!followTeacher && !forceOpenJump) return;

        // In follow mode a plain view also moves the screen back to the teacher's active resource
        // when the current WebView belongs to a different one.
        if (followTeacher && !forceOpenJump) {
            String expectedResourceId = FusionLessonTabState.getActiveResourceId();
            if (!TextUtils.isEmpty(expectedResourceId) && !expectedResourceId.equals(getFusionViewerOwner(webView)) && fusionPdfWebViewCache.containsKey(expectedResourceId)) {
                activateFusionViewer(expectedResourceId, getFusionViewerType(expectedResourceId), "view-command-resync");
            }
        }

        // View state is pushed only to a page whose bridge is up and whose WebView is attached
        // with a non-zero size; earlier views are dropped.
        if (!pageFinished || !bridgeReady) return;
        if (webView == null || !webView.isAttachedToWindow()
                || webView.getWidth() <= 0 || webView.getHeight() <= 0) return;

        int page = PdfClassSyncManager.readPage(json, 1);
        float scroll = PdfClassSyncManager.readScroll(json);
        float visibleRatio = PdfClassSyncManager.readVisibleRatio(json);
        long seq = PdfClassSyncManager.readSequence(json);
        String resourceType = resolveActivePdfResourceType(json);
        boolean pptFusion = isPowerPointFusionType(resourceType);
        // PowerPoint shows one page at a time, so scroll and visible ratio are set to zero.
        if (pptFusion) {
            scroll = 0f;
            visibleRatio = 0f;
        } else if (visibleRatio < 0f) {
            Log.i("PdfClassViewer", "VIEW restore-own-viewport visibleRatio=" + visibleRatio + " page=" + page + " scroll=" + scroll);
        }

        String playbackCommand = PdfClassSyncManager.readPlaybackCommand(json);
        boolean hasPlaybackCommand = "play".equals(playbackCommand) || "pause".equals(playbackCommand) || "stop".equals(playbackCommand);
        // Playback maps play to true, pause and stop to false, and anything else to JavaScript
        // null.
        String playValue = hasPlaybackCommand ? ("play".equals(playbackCommand) ? "true" : "false") : "null";
        // For PowerPoint the script wraps pdfClassSetView once, guarded by a window flag. Later
        // calls then pass the page with zero scroll and zoom 1 and move the page's presentation
        // mode to that page.
        String viewScript =
                "(function(){try{" +
                        "var ppt=" + (pptFusion ? "true" : "false") + ";" +
                        "if(ppt&&window.pdfClassSetView){" +
                        "if(window.__aiClassPptSinglePageWrapped!==true){" +
                        "var original=window.pdfClassSetView;" +
                        "window.__aiClassPptOriginalSetView=original;" +
                        "window.pdfClassSetView=function(p,s,z,f,vr,play,seq){" +
                        "var pg=Math.max(1,Number(p)||1);" +
                        "var result=original.call(window,pg,0,1,f,0,play,seq);" +
                        "try{if(typeof window.pdfClassGoPresentationPage==='function'){window.pdfClassGoPresentationPage(pg);}" +
                        "else if(typeof window.pdfClassEnterPresentationMode==='function'){window.pdfClassEnterPresentationMode(pg);}}catch(_e){}" +
                        "return result;};" +
                        "window.__aiClassPptSinglePageWrapped=true;" +
                        "}" +
                        "}" +
                        "if(window.pdfClassSetView){" +
                        "return window.pdfClassSetView(" + page + "," + scroll + "," + 1 + "," + (followTeacher ? "true" : "false") + "," + visibleRatio + "," + playValue + "," + seq + ");" +
                        "}" +
                        "return 'view-function-missing';" +
                        "}catch(e){return 'view-error:'+String(e&&e.message||e);}})();";
        if (pptFusion) {
            Log.i("PdfClassViewer", "PDF_PPT_VIEW page=" + page + " follow=" + followTeacher + " resource=" + getFusionViewerOwner(webView) + " type=" + resourceType);
        }
        try {
            Log.i("PdfClassViewTrace", "VIEW_BRIDGE_CALL session=" + PdfClassSyncManager.readSessionId(json) + " seq=" + seq + " page=" + page + " scroll=" + scroll + " initialOpen=" + forceOpenJump + " follow=" + followTeacher + " ppt=" + pptFusion);
        } catch (Throwable ignored) {}
        evaluate(viewScript, pptFusion ? "view-ppt-single" : "view");
    }

    /**
     * Sets data-pdf-follow-lock to 1 while following and 0 otherwise, and turns off overscroll on
     * the document.
     */
    private void applyStudentInputPolicy() {
        if (webView == null) return;
        boolean lock = followTeacher;
        String script =
                "(function(){try{" +
                        "document.documentElement.style.overscrollBehavior='none';" +
                        "document.body.style.overscrollBehavior='none';" +
                        "document.body.setAttribute('data-pdf-follow-lock','" + (lock ? "1" : "0") + "');" +
                        "return 'input-lock:" + (lock ? "on" : "off") + "';" +
                        "}catch(e){return 'input-lock-error:'+e;}})();";
        evaluate(script, "input-policy");
    }

    /**
     * Sends permission and identity to the page. pdfClassSetStudentPermission is preferred;
     * otherwise identity is set and the pen or none tool is chosen.
     */
    private void applyStudentInkPolicy() {
        String toolName = studentInkAllowed ? "pen" : "none";
        // Backslashes are escaped before quotes, so the escapes added for quotes are not doubled.
        // Example: a'b becomes a\'b inside the single-quoted literal.
        String safeAuthor = studentInkAuthor.replace("\\", "\\\\").replace("'", "\\'");
        String safeColor = studentInkColor.replace("\\", "\\\\").replace("'", "\\'");
        String safeClientId = studentInkClientId.replace("\\", "\\\\").replace("'", "\\'");
        String safeOwnerId = studentInkOwnerId.replace("\\", "\\\\").replace("'", "\\'");
        evaluate("(function(){"
                + "if(window.pdfClassSetStudentPermission){return window.pdfClassSetStudentPermission(" + (studentInkAllowed ? "true" : "false") + ",'" + safeAuthor + "','" + safeColor + "','" + safeClientId + "','" + safeOwnerId + "');}"
                + "if(window.pdfClassSetInkIdentity){window.pdfClassSetInkIdentity('" + safeAuthor + "','" + safeColor + "','" + safeClientId + "','" + safeOwnerId + "');}"
                + "if(window.pdfClassSetTeacherTool){return window.pdfClassSetTeacherTool('" + toolName + "');}"
                + "return 'tool-not-ready';})()", "student-ink-policy");
    }

    /**
     * Parses the poll result. evaluateJavascript returns the JSON encoding of the value, so the
     * stringified array arrives as a quoted string; wrapping it as [value] and reading element 0
     * removes that layer. Only stroke events are forwarded.
     */
    private void handleStudentInkEvents(String eventsJson) {
        if (!studentInkAllowed || eventsJson == null) return;
        try {
            String payload = eventsJson;
            if (payload.startsWith("\"") && payload.endsWith("\"")) payload = new JSONArray("[" + payload + "]").getString(0);
            JSONArray events = new JSONArray(payload);
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.optJSONObject(i);
                if (event != null && "stroke".equals(event.optString("type", ""))) {
                    forwardStudentEvent(event, "poll");
                }
            }
        } catch (Throwable t) {
            Log.w("PdfClassViewer", "student ink event parse failed value=" + eventsJson, t);
        }
    }

    /**
     * Unpublishes the root under the lock, then removes it from its parent; returns true only when
     * it was in a ViewGroup and got removed.
     */
    public static boolean forceRemoveRegisteredOverlay(String reason) {
        View targetRoot = null;
        synchronized (OVERLAY_GATE) {
            targetRoot = registeredRootView;
            registeredRootView = null;
        }

        try {
            if (targetRoot != null && targetRoot.getParent() instanceof ViewGroup) {
                ((ViewGroup) targetRoot.getParent()).removeView(targetRoot);
                Log.w(TAG, "PDF class tab detached reason=" + reason);
                return true;
            }
        } catch (Throwable e) {
            Log.w(TAG, "PDF class tab detach failed reason=" + reason, e);
        }

        return false;
    }

    /**
     * Tear-down order: restore a suppressed overlay, cancel pending pickers, set destroying, stop
     * handlers and the send thread, clear readiness, destroy every viewer, broadcast the tab
     * close, unpublish, and free the capture bitmap.
     */
    @Override
    public void onDestroy() {
        try {
            activityBoardPickerHandler.removeCallbacks(activityBoardPickerRestoreFailsafe);
            boolean shouldRestore;
            synchronized (activityBoardPickerOverlayGate) {
                shouldRestore = activityBoardPickerOverlaySuppressed;
                activityBoardPickerOverlaySuppressed = false;
            }
            if (shouldRestore) {
                OverlayService.restoreOverlayWindowAfterActivityBoardPicker("service-destroy");
                Log.i(TAG, "activity board picker full overlay restore requested reason=service-destroy");
            }
        } catch (Throwable e) {
            Log.w(TAG, "activity board picker restore on destroy failed", e);
        }
        // A pending WebView chooser is answered with null so it is not left open.
        if (pendingFileChooserCallback != null) {
            try {
                pendingFileChooserCallback.onReceiveValue(null);
            } catch (Throwable ignored) {
            }
            pendingFileChooserCallback = null;
        }
        pendingActivityBoardDirectImagePicker = false;
        pendingActivityBoardDirectFilePicker = false;

        Log.w(TAG, "viewer service onDestroy session=" + PdfClassSyncManager.readSessionIdSafe()
                + " active=" + PdfClassSyncManager.isActive()
                + " appConn=" + App.CONN
                + " stack=" + Log.getStackTraceString(new Throwable("viewer onDestroy caller")));
        try {
            setOverlayInputMode(false);
        } catch (Throwable ignored) {
        }
        // Set before the handlers are cleared, so anything already running sees it and stops.
        destroying = true;
        inkPollRunning.set(false);
        try {
            inkHandler.removeCallbacksAndMessages(null);
        } catch (Throwable ignored) {
        }
        try {
            studentInkSendExecutor.shutdownNow();
        } catch (Throwable ignored) {
        }
        try {
            initialReadyHandler.removeCallbacksAndMessages(null);
        } catch (Throwable ignored) {
        }
        bridgeReady = false;
        initialReadyGeneration = -1;
        initialReadyAttempts = 0;
        disconnectedSince = 0L;
        disconnectedCloseButtonShown = false;
        // The generation is bumped so any callback still in flight fails its generation check.
        loadGeneration++;
        pendingLoadUrl = "";
        PdfClassSyncManager.setViewerReady(false);
        PdfClassSyncManager.setListener(null);

        // Cached viewers and the current one are gathered into a set, so a viewer that is both is
        // destroyed only once.
        LinkedHashSet<WebView> viewsToDestroy = new LinkedHashSet<>(fusionPdfWebViewCache.values());
        if (webView != null) viewsToDestroy.add(webView);
        for (WebView item : viewsToDestroy) {
            if (item == null) continue;
            try { item.stopLoading(); } catch (Throwable ignored) {}
            try { item.loadUrl("about:blank"); } catch (Throwable ignored) {}
            try { item.removeAllViews(); } catch (Throwable ignored) {}
            try { item.destroy(); } catch (Throwable ignored) {}
        }
        LinkedHashSet<GeckoView> gecksToDestroy = new LinkedHashSet<>(fusionWebGeckoCache.values());
        for (GeckoView item : gecksToDestroy) {
            if (item == null) continue;
            WebViewWork.destroyEmbeddedLessonGeckoView(item, "pdf-class-service-destroy");
        }
        fusionWebGeckoCache.clear();
        fusionWebActiveResourceId = "";
        fusionPdfWebViewCache.clear();
        fusionPdfReadyResourceIds.clear();
        fusionViewerReadyResourceIds.clear();
        fusionViewerOwnerByView.clear();
        fusionViewerTypeByResource.clear();
        fusionPdfActiveCachedResourceId = "";
        try { hideTeacherMirrorPipInternal(); } catch (Throwable ignored) {}
        teacherMirrorPipView = null;
        teacherMirrorPipContainer = null;
        teacherMirrorPipTitleView = null;
        teacherMirrorPipExpandButton = null;
        teacherMirrorPipMinimizeButton = null;
        webView = null;
        manualCloseButton = null;

        FrameLayout targetRoot = rootView;
        try {
            Intent closeBroadcast = new Intent(ACTION_CLOSE_TAB);
            closeBroadcast.setPackage(getPackageName());
            sendBroadcast(closeBroadcast);
        } catch (Throwable ignored) {
        }

        // Static references are cleared only if they still belong to this instance.
        synchronized (OVERLAY_GATE) {
            if (registeredRootView == targetRoot) {
                registeredRootView = null;
            }
            if (activeInstance == this) {
                activeInstance = null;
            }
        }
        viewAdded = false;
        rootView = null;

        captureFrameInFlight.set(false);
        // Recycling happens under the cache lock, so a draw already in progress finishes first.
        synchronized (CAPTURE_CACHE_GATE) {
            if (cachedCaptureBitmap != null && !cachedCaptureBitmap.isRecycled()) {
                cachedCaptureBitmap.recycle();
            }
            cachedCaptureBitmap = null;
            cachedCaptureViewportWidth = 0;
            cachedCaptureViewportHeight = 0;
        }
        super.onDestroy();
    }

    /**
     * Asks the active page to stop rendering through pdfClassAbortRender, posted to the WebView's
     * thread, and logs the result. The reason, or end when it is null, is escaped into a
     * single-quoted JavaScript literal.
     */
    public static void abortPdfRender(String reason) {
        PdfClassViewerService instance = activeInstance;
        if (instance == null || instance.destroying) {
            Log.i(TAG, "render abort skipped: no active viewer reason=" + reason);
            return;
        }
        WebView targetWebView = instance.webView;
        if (targetWebView == null) {
            Log.i(TAG, "render abort skipped: webView null reason=" + reason);
            return;
        }
        // Escape for use inside a single-quoted JS string literal.
        String escapedReason = String.valueOf(reason == null ? "end" : reason).replace("\\", "\\\\").replace("'", "\\'");
        targetWebView.post(() -> {
            try {
                targetWebView.evaluateJavascript("(function(){try{return window.pdfClassAbortRender?window.pdfClassAbortRender('"
                        + escapedReason + "'):'abort-api-missing';}catch(e){return 'abort-error:'+String(e);}})();",
                        result -> Log.i(TAG, "render abort js result=" + result + " reason=" + reason));
            } catch (Throwable t) {
                Log.w(TAG, "render abort js failed reason=" + reason, t);
            }
        });
    }

    /**
     * True while a service instance exists and is not being destroyed.
     */
    public static boolean hasActiveInstance() {
        PdfClassViewerService instance = activeInstance;
        return instance != null && !instance.destroying;
    }

    /**
     * True only when a root is published and attached to a window.
     */
    public static boolean hasRegisteredOverlay() {
        View targetRoot = registeredRootView;
        return targetRoot != null && targetRoot.isAttachedToWindow();
    }

    /**
     * Prepares one student event and queues it for sending. Strokes with a strokeId are
     * deduplicated: a seen id returns at once, a new id is kept, and beyond 1024 ids the oldest is
     * evicted. The type key moves to eventType and source and sessionId are added; if building
     * fails, the event is dropped.
     */
    private void forwardStudentEvent(JSONObject event, String source) {
        if (!studentInkAllowed || event == null || destroying) {
            return;
        }
        String payload;
        try {
            synchronized (forwardedStudentStrokeIds) {
                String type = event.optString("type", "stroke");
                String eventStrokeId = event.optString("strokeId", "");
                if ("stroke".equals(type) && !eventStrokeId.isEmpty()) {
                    if (forwardedStudentStrokeIds.contains(eventStrokeId)) return;
                    forwardedStudentStrokeIds.add(eventStrokeId);
                    // Keep the dedupe set bounded by evicting the oldest id.
                    if (forwardedStudentStrokeIds.size() > 1024) {
                        String first = forwardedStudentStrokeIds.iterator().next();
                        forwardedStudentStrokeIds.remove(first);
                    }
                }
            }
            event.put("eventType", event.optString("type", "stroke"));
            event.remove("type");
            event.put("source", "student");
            event.put("sessionId", PdfClassSyncManager.readSessionIdSafe());
            payload = event.toString();
        } catch (Throwable t) {
            Log.w(TAG, "student event build failed source=" + source, t);
            return;
        }

        try {
            // Once onDestroy has shut the executor down, execute throws RejectedExecutionException
            // and the event is dropped.
            studentInkSendExecutor.execute(() -> {
                if (destroying) return;
                try {
                    TGMainSocket.sendPdfClassStudentStroke(payload);
                } catch (Throwable t) {
                    Log.w(TAG, "student event tx failed source=" + source, t);
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Switches keyboard input mode. Entering makes the root and WebView focusable, focuses the
     * WebView and asks for the keyboard at 120 and 320 ms; leaving hides the keyboard and clears
     * focus. Enabling while already on only asks for the keyboard again.
     */
    private void setOverlayInputMode(boolean enabled) {
        if (destroying || rootView == null || webView == null) return;
        if (overlayInputMode == enabled) {
            if (enabled) requestImeShow();
            return;
        }
        overlayInputMode = enabled;

        try {
            if (enabled) {
                rootView.setFocusable(true);
                rootView.setFocusableInTouchMode(true);
                webView.setFocusable(true);
                webView.setFocusableInTouchMode(true);
                webView.requestFocus(View.FOCUS_DOWN);
                webView.postDelayed(this::requestImeShow, 120L);
                webView.postDelayed(this::requestImeShow, 320L);
            } else {
                hideIme();
                rootView.clearFocus();
                webView.clearFocus();
            }
        } catch (Throwable t) {
            Log.w(TAG, "tab input mode failed enabled=" + enabled, t);
        }
    }

    /**
     * Acts only while input mode is on; makes an implicit show request for the WebView.
     */
    private void requestImeShow() {
        if (!overlayInputMode || webView == null) return;
        try {
            webView.requestFocus(View.FOCUS_DOWN);
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
        } catch (Throwable t) {
            Log.w(TAG, "IME show failed", t);
        }
    }

    private void hideIme() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null && webView != null) imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs a script in whichever WebView is current and ignores the result; a null or blank script
     * or a missing WebView makes it a no-op.
     */
    private void evaluate(String script, String tag) {
        if (webView == null || script == null || script.trim().isEmpty()) return;
        System.identityHashCode(webView);
        webView.evaluateJavascript(script, null);
    }

    /**
     * Remove-then-post merges several triggers, such as page finished and bridge ready, into one
     * pending check.
     */
    private void scheduleUnifiedInitialState(String reason) {
        if (destroying || webView == null) return;
        initialReadyHandler.removeCallbacks(initialReadyRunnable);
        initialReadyHandler.post(initialReadyRunnable);
    }

    /**
     * Runs once per loadGeneration, when the page is finished, the bridge is ready and the WebView
     * is attached and sized. Until then it retries every 100 ms up to 30 times and afterwards only
     * logs; on success it refreshes the frame and waits for rendered pages.
     */
    private void tryApplyUnifiedInitialState(String reason) {
        if (destroying || webView == null || rootView == null) return;

        int currentGeneration = loadGeneration;
        if (initialReadyGeneration == currentGeneration) return;

        boolean attached = webView.isAttachedToWindow() && rootView.isAttachedToWindow();
        boolean sized = webView.getWidth() > 0 && webView.getHeight() > 0;
        if (!pageFinished || !bridgeReady || !attached || !sized) {
            initialReadyAttempts++;
            if (initialReadyAttempts <= INITIAL_RETRY) {
                initialReadyHandler.removeCallbacks(initialReadyRunnable);
                initialReadyHandler.postDelayed(initialReadyRunnable, INITIAL_RETRY_DELAY_MS);
            } else {
                Log.w(TAG, "unified initial state timeout generation=" + currentGeneration
                        + " pageFinished=" + pageFinished
                        + " bridgeReady=" + bridgeReady
                        + " attached=" + attached
                        + " size=" + webView.getWidth() + "x" + webView.getHeight());
            }
            return;
        }

        initialReadyGeneration = currentGeneration;
        initialReadyAttempts = 0;
        initialReadyHandler.removeCallbacks(initialReadyRunnable);

        refreshOverlayFrame(currentGeneration, "viewer-shell-ready");
        waitForPdfDocumentReadyAndApplyInitialOpen(webView, currentGeneration, 0);
    }

    /**
     * Polls the page's pdfClassGetReadyState every 100 ms until viewerReady is true and at least
     * one page has rendered, for up to 120 attempts, about 12 seconds. On timeout the viewer is
     * still declared ready and state replayed, but the pending open view is not applied.
     */
    private void waitForPdfDocumentReadyAndApplyInitialOpen(WebView readyWebView, int generation, int attempts) {
        if (destroying || readyWebView == null || generation != loadGeneration) return;
        String js = "(function(){try{"
                + "var s=window.pdfClassGetReadyState&&window.pdfClassGetReadyState();"
                + "return !!(s&&s.viewerReady===true&&Number(s.renderedPages||0)>0);"
                + "}catch(e){return false;}})()";
        readyWebView.evaluateJavascript(js, result -> {
            if (destroying || readyWebView == null || generation != loadGeneration) return;
            boolean ready = "true".equalsIgnoreCase(result);
            if (!ready) {
                if (attempts < 120) {
                    readyWebView.postDelayed(() -> waitForPdfDocumentReadyAndApplyInitialOpen(readyWebView, generation, attempts + 1), 100L);
                } else {
                    Log.w(TAG, "PDF document ready timeout generation=" + generation
                            + " pageFinished=" + pageFinished
                            + " bridgeReady=" + bridgeReady);
                    waitingForInitialOpenRestore = false;
                    PdfClassSyncManager.setViewerReady(true);
                    PdfClassSyncManager.replayViewerState();
                }
                return;
            }

            // A viewer that finished after being switched away is marked ready for its resource
            // but does not change the active viewer's state.
            if (webView != readyWebView) {
                Log.i(TAG, "PDF_READY_LATE_CALLBACK_IGNORED generation=" + generation
                        + " readyOwner=" + getFusionViewerOwner(readyWebView)
                        + " activeOwner=" + getFusionViewerOwner(webView));
                markActivePdfViewerReady(readyWebView, "pdfjs-rendered-background", generation);
                return;
            }
            markActivePdfViewerReady(readyWebView, "pdfjs-rendered", generation);

            PdfClassSyncManager.setViewerReady(true);
            String initialOpenViewJson = pendingInitialOpenViewJson;
            pendingInitialOpenViewJson = "";
            if (initialOpenViewJson != null && !initialOpenViewJson.isEmpty()) {
                Log.i(TAG, "apply pending OPEN view after PDF document ready page="
                        + PdfClassSyncManager.readPage(initialOpenViewJson, 1)
                        + " scroll=" + PdfClassSyncManager.readScroll(initialOpenViewJson)
                        + " generation=" + generation
                        + " attempts=" + attempts);
                // The pending open is applied now, promoted in the sync manager, and applied again
                // 180 ms later if the generation is unchanged.
                applyView(initialOpenViewJson, true);
                PdfClassSyncManager.promoteInitialOpenView(initialOpenViewJson);
                final String confirmedInitialView = initialOpenViewJson;
                webView.postDelayed(() -> {
                    if (!destroying && generation == loadGeneration) {
                        applyView(confirmedInitialView, true);
                        Log.i(TAG, "initial OPEN view confirmed after PDF ready generation=" + generation);
                    }
                }, 180L);
            }
            waitingForInitialOpenRestore = false;
            PdfClassSyncManager.replayViewerState();
        });
    }

    /**
     * Every 100 ms, for up to 80 retries after the given attempt, checks that the page defines
     * pdfClassSetView, pdfClassAddStroke and pdfClassClear. Success sets bridgeReady and queues
     * the initial state; a changed generation ends the loop.
     */
    private void verifyBridge(int attempt, int generation) {
        if (destroying || webView == null || generation != loadGeneration) return;
        webView.evaluateJavascript("(function(){return !!(window.pdfClassSetView&&window.pdfClassAddStroke&&window.pdfClassClear);})()", result -> {
            boolean ready = "true".equalsIgnoreCase(result);
            if (destroying || webView == null || generation != loadGeneration) return;
            if (ready) {
                bridgeReady = true;
                scheduleUnifiedInitialState("bridge-ready");
                return;
            }
            if (attempt < 80) webView.postDelayed(() -> verifyBridge(attempt + 1, generation), 100L);
        });
    }

    /**
     * Started, not bound; binding returns null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Bridge called from the board web page: student ink, clipboard, pickers, links and frame capture. */
    private final class StudentInkBridge {
        /**
         * Same handling as onStudentEvent.
         */
        @android.webkit.JavascriptInterface
        public void onStudentStroke(String eventJson) {
            onStudentEvent(eventJson);
        }

        /**
         * Called from page script on WebView's bridge thread, not the main thread. Stroke, erase
         * and student-op events are forwarded, while other types and bad JSON are ignored.
         */
        @android.webkit.JavascriptInterface
        public void onStudentEvent(String eventJson) {
            if (!studentInkAllowed || eventJson == null || eventJson.trim().isEmpty()) return;
            try {
                JSONObject event = new JSONObject(eventJson);
                String type = event.optString("type", "");
                if ("stroke".equals(type) || "erase".equals(type) || "student-op".equals(type)) {
                    forwardStudentEvent(event, "bridge");
                }
            } catch (Throwable parseError) {
                Log.w("PdfClassViewer", "direct student event parse failed", parseError);
            }
        }

        /** Returns the clipboard as JSON; an image item wins over text. */
        @android.webkit.JavascriptInterface
        public String readActivityBoardClipboard() {
            // Response kinds: image with mime, name, dataUrl and bytes; text; empty; or error,
            // each with a message for the page to show.
            JSONObject response = new JSONObject();
            try {
                ClipboardManager clipboard =
                        (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard == null || !clipboard.hasPrimaryClip()) {
                    response.put("kind", "empty");
                    response.put("error", "클립보드가 비어 있습니다.");
                    return response.toString();
                }
                ClipData clip = clipboard.getPrimaryClip();
                ClipDescription clipDescription = clipboard.getPrimaryClipDescription();
                if (clip == null || clip.getItemCount() <= 0) {
                    response.put("kind", "empty");
                    response.put("error", "클립보드가 비어 있습니다.");
                    return response.toString();
                }
                // First pass: the first URI item whose resolver type, or failing that any clip
                // description type, starts with image/ is read; its mime falls back to image/png.
                for (int itemIndex = 0; itemIndex < clip.getItemCount(); itemIndex++) {
                    ClipData.Item item = clip.getItemAt(itemIndex);
                    Uri uri = item == null ? null : item.getUri();
                    if (uri == null) {
                        continue;
                    }
                    String mime = null;
                    try {
                        mime = getContentResolver().getType(uri);
                    } catch (Throwable ignored) {
                    }
                    boolean isImage = mime != null
                            && mime.toLowerCase(Locale.ROOT).startsWith("image/");
                    if (!isImage && clipDescription != null) {
                        for (int i = 0; i < clipDescription.getMimeTypeCount(); i++) {
                            String clipMime = clipDescription.getMimeType(i);
                            if (clipMime != null
                                    && clipMime.toLowerCase(Locale.ROOT).startsWith("image/")) {
                                isImage = true;
                                if (mime == null) {
                                    mime = clipMime;
                                }
                                break;
                            }
                        }
                    }
                    if (!isImage) {
                        continue;
                    }
                    if (mime == null || mime.trim().isEmpty()) {
                        mime = "image/png";
                    }
                    String name = "clipboard-image";
                    try (Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            if (columnIndex >= 0) {
                                String displayName = cursor.getString(columnIndex);
                                if (displayName != null && !displayName.trim().isEmpty()) {
                                    name = displayName.trim();
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    // A display name without a dot gets an extension from the mime. Example:
                    // clipboard-image with image/jpeg becomes clipboard-image.jpg, and unknown
                    // types get png.
                    if (name.indexOf('.') < 0) {
                        String extension = "png";
                        if ("image/jpeg".equalsIgnoreCase(mime)) extension = "jpg";
                        else if ("image/gif".equalsIgnoreCase(mime)) extension = "gif";
                        else if ("image/webp".equalsIgnoreCase(mime)) extension = "webp";
                        else if ("image/svg+xml".equalsIgnoreCase(mime)) extension = "svg";
                        name = name + "." + extension;
                    }
                    long bytes = 0L;
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                        if (inputStream == null) {
                            throw new IllegalStateException("clipboard uri stream null");
                        }
                        byte[] buffer = new byte[32 * 1024];
                        int read;
                        // Reads to end of stream, skipping zero-length reads, and fails past 12
                        // MB; any failure returns the error response.
                        while ((read = inputStream.read(buffer)) >= 0) {
                            if (read == 0) {
                                continue;
                            }
                            bytes += read;
                            if (bytes > 12L * 1024L * 1024L) {
                                throw new IllegalStateException("image-too-large");
                            }
                            outputStream.write(buffer, 0, read);
                        }
                    }
                    String encoded = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
                    String dataUrl = "data:" + mime + ";base64," + encoded;
                    response.put("kind", "image");
                    response.put("mime", mime);
                    response.put("name", name);
                    response.put("dataUrl", dataUrl);
                    response.put("bytes", bytes);
                    Log.i("PdfClassViewer", "ACTIVITY_BOARD_CLIPBOARD image name=" + name
                            + " mime=" + mime + " bytes=" + bytes);
                    return response.toString();
                }
                // Second pass: returns the first item that has text, or text coerced from its
                // content.
                for (int itemIndex = 0; itemIndex < clip.getItemCount(); itemIndex++) {
                    ClipData.Item item = clip.getItemAt(itemIndex);
                    if (item == null) {
                        continue;
                    }
                    CharSequence text = item.getText();
                    if (text == null) {
                        try {
                            text = item.coerceToText(PdfClassViewerService.this);
                        } catch (Throwable ignored) {
                        }
                    }
                    if (text == null || text.length() <= 0) {
                        continue;
                    }
                    response.put("kind", "text");
                    response.put("text", text.toString());
                    Log.i("PdfClassViewer", "ACTIVITY_BOARD_CLIPBOARD text chars=" + text.length());
                    return response.toString();
                }
                response.put("kind", "empty");
                response.put("error", "붙여넣을 텍스트 또는 이미지가 없습니다.");
                return response.toString();
            } catch (Throwable t) {
                try {
                    response = new JSONObject();
                    response.put("kind", "error");
                    response.put("error", "클립보드 내용을 읽지 못했습니다.");
                } catch (Throwable ignored) {
                }
                Log.w("PdfClassViewer", "ACTIVITY_BOARD_CLIPBOARD read failed", t);
                return response.toString();
            }
        }

        @android.webkit.JavascriptInterface
        public void openActivityBoardImagePicker() {
            // Marks an image result as pending and detaches the overlay, then after 140 ms opens
            // the picker activity in image mode if the flag is still set. A failed launch clears
            // the flag and restores the overlay.
            if (destroying) return;
            try {
                pendingActivityBoardDirectFilePicker = false;
                pendingActivityBoardDirectImagePicker = true;
                suppressActivityBoardPickerOverlay("image-picker-open");
                inkHandler.postDelayed(() -> {
                    if (destroying || !pendingActivityBoardDirectImagePicker) return;
                    try {
                        Intent intent = new Intent(PdfClassViewerService.this,
                                ActivityBoardFilePickerActivity.class);
                        intent.putExtra("activity_board_picker_mode", "image");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        Log.i("PdfClassViewer", "activity board direct image picker requested via proxy after overlay detach");
                    } catch (Throwable launchError) {
                        pendingActivityBoardDirectImagePicker = false;
                        restoreActivityBoardPickerOverlay("image-picker-delayed-open-failed");
                        Log.e("PdfClassViewer", "activity board delayed image picker request failed", launchError);
                    }
                }, 140);
            } catch (Throwable t) {
                pendingActivityBoardDirectImagePicker = false;
                restoreActivityBoardPickerOverlay("image-picker-open-failed");
                Log.e("PdfClassViewer", "activity board direct image picker request failed", t);
            }
        }

        @android.webkit.JavascriptInterface
        public void openActivityBoardFilePicker() {
            // Same sequence as the image picker, but in file mode with the file flag.
            if (destroying) return;
            try {
                pendingActivityBoardDirectImagePicker = false;
                pendingActivityBoardDirectFilePicker = true;
                suppressActivityBoardPickerOverlay("file-picker-open");
                inkHandler.postDelayed(() -> {
                    if (destroying || !pendingActivityBoardDirectFilePicker) return;
                    try {
                        Intent intent = new Intent(PdfClassViewerService.this,
                                ActivityBoardFilePickerActivity.class);
                        intent.putExtra("activity_board_picker_mode", "file");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        Log.i("PdfClassViewer", "activity board direct file picker requested via proxy after overlay detach");
                    } catch (Throwable launchError) {
                        pendingActivityBoardDirectFilePicker = false;
                        restoreActivityBoardPickerOverlay("file-picker-delayed-open-failed");
                        Log.e("PdfClassViewer", "activity board delayed file picker request failed", launchError);
                    }
                }, 140);
            } catch (Throwable t) {
                pendingActivityBoardDirectFilePicker = false;
                restoreActivityBoardPickerOverlay("file-picker-open-failed");
                Log.e("PdfClassViewer", "activity board direct file picker request failed", t);
            }
        }

        @android.webkit.JavascriptInterface
        public void openActivityBoardCamera() {
            // Camera results come back as images, so the image flag and image delivery path are
            // used.
            if (destroying) return;
            try {
                pendingActivityBoardDirectFilePicker = false;
                pendingActivityBoardDirectImagePicker = true;
                suppressActivityBoardPickerOverlay("camera-open");
                inkHandler.postDelayed(() -> {
                    if (destroying || !pendingActivityBoardDirectImagePicker) return;
                    try {
                        Intent intent = new Intent(PdfClassViewerService.this,
                                ActivityBoardFilePickerActivity.class);
                        intent.putExtra("activity_board_picker_mode", "camera");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        Log.i("PdfClassViewer", "activity board direct camera requested via proxy");
                    } catch (Throwable launchError) {
                        pendingActivityBoardDirectImagePicker = false;
                        restoreActivityBoardPickerOverlay("camera-delayed-open-failed");
                        Log.e("PdfClassViewer", "activity board delayed camera request failed", launchError);
                    }
                }, 140);
            } catch (Throwable t) {
                pendingActivityBoardDirectImagePicker = false;
                restoreActivityBoardPickerOverlay("camera-open-failed");
                Log.e("PdfClassViewer", "activity board direct camera request failed", t);
            }
        }

        @android.webkit.JavascriptInterface
        public void openActivityBoardAudioRecorder() {
            // Recordings come back as files, so the file flag is used; a file: URI result is read
            // as audio/mp4.
            if (destroying) return;
            try {
                pendingActivityBoardDirectImagePicker = false;
                pendingActivityBoardDirectFilePicker = true;
                suppressActivityBoardPickerOverlay("audio-open");
                inkHandler.postDelayed(() -> {
                    if (destroying || !pendingActivityBoardDirectFilePicker) return;
                    try {
                        Intent intent = new Intent(PdfClassViewerService.this,
                                ActivityBoardFilePickerActivity.class);
                        intent.putExtra("activity_board_picker_mode", "audio");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        Log.i("PdfClassViewer", "activity board direct audio recorder requested via proxy");
                    } catch (Throwable launchError) {
                        pendingActivityBoardDirectFilePicker = false;
                        restoreActivityBoardPickerOverlay("audio-delayed-open-failed");
                        Log.e("PdfClassViewer", "activity board delayed audio request failed", launchError);
                    }
                }, 140);
            } catch (Throwable t) {
                pendingActivityBoardDirectFilePicker = false;
                restoreActivityBoardPickerOverlay("audio-open-failed");
                Log.e("PdfClassViewer", "activity board direct audio recorder request failed", t);
            }
        }

        @android.webkit.JavascriptInterface
        public void openActivityBoardExternalUrl(String rawUrl) {
            // Opens only http and https links in an outside app as a new task; other schemes and
            // blank input are ignored.
            if (destroying || rawUrl == null || rawUrl.trim().isEmpty()) return;
            try {
                Uri uri = Uri.parse(rawUrl.trim());
                String scheme = uri.getScheme();
                if (scheme == null || (!"http".equalsIgnoreCase(scheme)
                        && !"https".equalsIgnoreCase(scheme))) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Log.i("PdfClassViewer", "activity board external url opened=" + uri);
            } catch (Throwable t) {
                Log.w("PdfClassViewer", "activity board external url failed url=" + rawUrl, t);
            }
        }

        @android.webkit.JavascriptInterface
        public void onCaptureFrame(String base64Png, int viewportW, int viewportH) {
            // Receives the capture data URL. Short or missing data just clears the in-flight flag;
            // otherwise the part after the comma is base64-decoded on the worker, and the new
            // bitmap replaces the cached one under the lock before the old one is recycled. The
            // flag is cleared in every outcome.
            if (base64Png == null || base64Png.length() < 32 || destroying) {
                captureFrameInFlight.set(false);
                return;
            }
            int prefix = base64Png.indexOf(',');
            final String payload = prefix >= 0 ? base64Png.substring(prefix + 1) : base64Png;
            try {
                captureDecodeExecutor.execute(() -> {
                    Bitmap bitmap = null;
                    try {
                        byte[] data = android.util.Base64.decode(payload, android.util.Base64.DEFAULT);
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (bitmap != null) {
                            synchronized (CAPTURE_CACHE_GATE) {
                                Bitmap prev = cachedCaptureBitmap;
                                cachedCaptureBitmap = bitmap;
                                cachedCaptureViewportWidth = Math.max(1, viewportW);
                                cachedCaptureViewportHeight = Math.max(1, viewportH);
                                // Nulling the local after the swap keeps the catch block from
                                // recycling the bitmap that is now cached.
                                bitmap = null;
                                if (prev != null && !prev.isRecycled()) {
                                    prev.recycle();
                                }
                            }
                        }
                    } catch (Throwable t) {
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    } finally {
                        captureFrameInFlight.set(false);
                    }
                });
            } catch (Throwable start) {
                captureFrameInFlight.set(false);
            }
        }

        @android.webkit.JavascriptInterface
        public void onCaptureSkipped() {
            // No canvases or a script error: only the in-flight flag is released, so the next
            // request can run.
            captureFrameInFlight.set(false);
        }

        @android.webkit.JavascriptInterface
        public void requestTextInput() {
            // The page asked for text input, so input mode is turned on on the main thread.
            inkHandler.post(() -> setOverlayInputMode(true));
        }

        @android.webkit.JavascriptInterface
        public void finishTextInput() {
            // Leaving input mode is posted to the main thread with a 180 ms delay.
            inkHandler.postDelayed(() -> setOverlayInputMode(false), 180);
        }
    }
}
