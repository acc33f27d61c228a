package com.rentanix.classhelper;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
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
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import org.mozilla.geckoview.GeckoView;

public class PdfClassViewerService extends Service implements PdfClassSyncManager.Listener {
    public static final String ACTION_OPEN = "com.wintech.aiclass.PDF_CLASS_VIEWER_OPEN";
    public static final String ACTION_STOP = "com.wintech.aiclass.PDF_CLASS_VIEWER_STOP";
    public static final String TAB_TAG = "pdfclass://viewer";
    public static final String TAB_TITLE = "교과수업";

    private static final String TAG = "PdfClassViewer";
    private static final int ANDROID_16_API = 36;
    private static final Object OVERLAY_GATE = new Object();
    private static final Object CAPTURE_CACHE_GATE = new Object();
    private static volatile PdfClassViewerService activeInstance;
    private static volatile View registeredRootView;

    private WindowManager windowManager;
    private FrameLayout rootView;
    private FrameLayout contentHost;
    private LinearLayout fusionTabBar;

    private final LinkedHashMap<String, WebView> fusionPdfWebViewCache = new LinkedHashMap<>();
    private final LinkedHashMap<String, GeckoView> fusionWebGeckoCache = new LinkedHashMap<>();
    private String fusionWebActiveResourceId = "";
    private final LinkedHashSet<String> fusionPdfReadyResourceIds = new LinkedHashSet<>();
    private final LinkedHashSet<String> fusionViewerReadyResourceIds = new LinkedHashSet<>();
    private final IdentityHashMap<WebView, String> fusionViewerOwnerByView = new IdentityHashMap<>();
    private final LinkedHashMap<String, String> fusionViewerTypeByResource = new LinkedHashMap<>();
    private String fusionPdfActiveCachedResourceId = "";
    private String studentSelectedResourceId = "";
    private android.widget.HorizontalScrollView fusionTabScroll;
    private boolean activityBoardPickerOverlaySuppressed = false;
    private int activityBoardPickerGeneration = 0;
    private final Object activityBoardPickerOverlayGate = new Object();
    private int activityBoardPickerPreviousVisibility = 0;
    private final Handler activityBoardPickerHandler = new Handler(Looper.getMainLooper());
    private final Runnable activityBoardPickerRestoreFailsafe = () -> restoreActivityBoardPickerOverlay("failsafe-timeout");
    private volatile boolean pendingActivityBoardDirectImagePicker = false;
    private volatile boolean pendingActivityBoardDirectFilePicker = false;
    private android.webkit.ValueCallback<android.net.Uri[]> pendingFileChooserCallback;
    private static volatile android.graphics.Bitmap cachedCaptureBitmap;
    private static volatile String currentFusionPdfResourceId = "";
    private static volatile String currentFusionPdfUrl = "";

    private TextView manualCloseButton;
    private WindowManager.LayoutParams overlayParams;
    private WebView webView;
    private TeacherMirrorTabView teacherMirrorPipView;
    private FrameLayout teacherMirrorPipContainer;
    private TextView teacherMirrorPipMinimizeButton;
    private TextView teacherMirrorPipExpandButton;
    private TextView teacherMirrorPipTitleView;
    private boolean teacherMirrorPipExpanded = false;
    private boolean teacherMirrorPipMinimized = false;
    private boolean teacherMirrorPipRunning = false;
    private String teacherMirrorPipTitle = "선생님 미러링";
    private String currentUrl = "";
    private boolean pageFinished = false;
    private boolean bridgeReady = false;
    private String pendingInitialOpenViewJson = "";
    private boolean waitingForInitialOpenRestore = false;
    private int initialReadyGeneration = -1;
    private int initialReadyAttempts = 0;
    private final Handler initialReadyHandler = new Handler(Looper.getMainLooper());
    private final Runnable initialReadyRunnable = () -> tryApplyUnifiedInitialState("scheduled");
    private boolean viewAdded = false;
    private boolean overlayInputMode = false;
    private int loadGeneration = 0;
    private String pendingLoadUrl = "";
    private long lastFusionOpenHandledGeneration = -1L;
    private String lastFusionOpenHandledResourceId = "";
    private long lastFusionOpenHandledAtMs = 0L;
    private boolean destroying = false;
    private boolean followTeacher = true;
    private boolean studentInkAllowed = false;
    private final Set<String> forwardedStudentStrokeIds = new LinkedHashSet<>();
    private String studentInkAuthor = "";
    private String studentInkColor = "#1976D2";
    private String studentInkClientId = "";
    private String studentInkOwnerId = "";
    private final Handler inkHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean inkPollRunning = new AtomicBoolean(false);
    private final ExecutorService studentInkSendExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PdfClassStudentInkSender");
        t.setDaemon(true);
        return t;
    });

    @Override
    public void onCreate() {
        super.onCreate();
        activeInstance = this;
        createOverlay();
        PdfClassSyncManager.setListener(this);
        inkHandler.post(inkPoll);
        inkHandler.post(connectionWatch);
        inkHandler.post(viewerHealthReport);
        Log.w(TAG, "viewer service created session=" + PdfClassSyncManager.readSessionIdSafe() + " pid=" + android.os.Process.myPid());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PdfClassSyncManager.setListener(this);
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            Log.w(TAG, "ACTION_STOP received session=" + PdfClassSyncManager.readSessionIdSafe() + " stack=" + Log.getStackTraceString(new Throwable("ACTION_STOP caller")));
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent != null && ACTION_OPEN.equals(intent.getAction())) {
            String json = intent.getStringExtra("json");
            applyCommand("open", json == null ? "" : json);
        } else {
            PdfClassSyncManager.replay(getApplicationContext());
        }
        return START_NOT_STICKY;
    }


    private void createOverlay() {
        if (webView != null) return;
        rootView = new FrameLayout(this);
        rootView.setBackgroundColor(Color.WHITE);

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
        fusionTabScroll.setElevation(dp(8));
        fusionTabScroll.setTranslationZ(dp(8));
        fusionTabScroll.addView(fusionTabBar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(46));
        column.addView(fusionTabScroll, tabParams);
        fusionTabScroll.setVisibility(View.GONE);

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

        refreshFusionTabBar();
        createManualCloseButton();
        ensureTeacherMirrorPipUi();
        rootView.setTag(TAB_TAG);
        synchronized (OVERLAY_GATE) {
            registeredRootView = rootView;
        }
        requestTabAttach("view-created");
        scheduleAttachRetries();
        stabilizeFusionTabLineAfterRefresh("view-created");
    }

    private WebView createConfiguredLessonWebView() {
        WebView target = new WebView(this);
        if (Build.VERSION.SDK_INT >= ANDROID_16_API) {
            target.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        WebSettings s = target.getSettings();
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
                if (destroying || filePathCallback == null) return false;
                try {
                    if (pendingFileChooserCallback != null) {
                        try { pendingFileChooserCallback.onReceiveValue(null); } catch (Throwable ignored) {}
                    }
                    pendingFileChooserCallback = filePathCallback;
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

        target.addJavascriptInterface(new StudentInkBridge(), "PdfClassAndroid");

        target.setOnTouchListener((v, event) -> {
            // Swallow touches while following the teacher without student ink, except on board resources.
            String activeType = FusionLessonTabState.getActiveResourceType();
            boolean boardAccessAllowed = "ActivityBoard".equalsIgnoreCase(activeType) || "Board".equalsIgnoreCase(activeType) || "Padlet".equalsIgnoreCase(activeType);
            return followTeacher && !studentInkAllowed && !boardAccessAllowed;
        });

        target.setWebViewClient(new WebViewClient() {
            @Override
            public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, android.webkit.WebResourceRequest request) {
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
                if (destroying || webView == null || view != webView) return;
                pageFinished = true;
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

    public static boolean hasPendingFileChooser() {
        PdfClassViewerService service = activeInstance;
        return service != null && !service.destroying && service.pendingFileChooserCallback != null;
    }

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

    public static boolean cancelPendingFileChooser() {
        return deliverFileChooserResult(null);
    }


    private static volatile long lastCaptureRequestUptime = 0L;

    private static volatile long pdfSelectedLastTrueUptime = 0L;
    private static volatile int cachedCaptureViewportWidth = 0;
    private static volatile int cachedCaptureViewportHeight = 0;

    private static final long PDF_SELECTED_FALSE_GRACE_MS = 1200L;

    private static final Paint PDF_CAPTURE_CLEAR_PAINT = new Paint();
    private static final AtomicBoolean captureFrameInFlight = new AtomicBoolean(false);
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

    private static final long DISCONNECTED_CLOSE_BUTTON_DELAY_MS = 2L * 60L * 1000L;
    private static final long DISCONNECTED_CLOSE_DELAY_MS = 120_000L;

    private long disconnectedSince = 0L;
    private boolean disconnectedCloseButtonShown = false;
    private boolean wasHostConnected = false;

    private final Runnable connectionWatch = new Runnable() {
        @Override
        public void run() {
            if (destroying) return;
            try {
                long now = SystemClock.elapsedRealtime();
                boolean connected = App.CONN;
                if (connected) {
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
            inkHandler.postDelayed(this, 1000L);
        }
    };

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

    private final Runnable inkPoll = new Runnable() {
        @Override
        public void run() {
            if (destroying || webView == null) {
                inkPollRunning.set(false);
                return;
            }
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

}
