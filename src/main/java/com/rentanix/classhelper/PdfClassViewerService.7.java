package com.rentanix.classhelper;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;
import org.mozilla.geckoview.GeckoView;

/**
 * Keeps one viewer overlay plus its WebView and GeckoView caches. Most state is touched from the
 * main thread. Stroke sends run on one background thread so they go out in order.
 */
public class PdfClassViewerService extends Service implements PdfClassSyncManager.Listener {
    private static final String TAG = "PdfClassViewer";

    private static final String ACTION_CLOSE_TAB = "com.rentanix.classhelper.TAB_PDF_CLASS_CLOSE_ACTION";

    private static final int INITIAL_RETRY = 30;
    private static final long INITIAL_RETRY_DELAY_MS = 100L;

    private volatile boolean pendingActivityBoardDirectImagePicker = false;
    private volatile boolean pendingActivityBoardDirectFilePicker = false;

    /**
     * Guards registeredRootView and activeInstance, so a newer instance's registration is not
     * cleared by an older one.
     */
    private static final Object OVERLAY_GATE = new Object();
    private static volatile View registeredRootView = null;

    private static volatile PdfClassViewerService activeInstance = null;

    private static volatile Bitmap cachedCaptureBitmap;
    private static final Object CAPTURE_CACHE_GATE = new Object();
    private static final AtomicBoolean captureFrameInFlight;
    private static volatile int cachedCaptureViewportWidth;
    private static volatile int cachedCaptureViewportHeight;

    private boolean activityBoardPickerOverlaySuppressed;
    private ValueCallback<Uri[]> pendingFileChooserCallback;
    private FrameLayout teacherMirrorPipContainer;
    private TextView teacherMirrorPipExpandButton;
    private TextView teacherMirrorPipMinimizeButton;
    private TextView teacherMirrorPipTitleView;
    private TeacherMirrorTabView teacherMirrorPipView;
    private final LinkedHashMap<String, WebView> fusionPdfWebViewCache = new LinkedHashMap<>();
    private final LinkedHashMap<String, GeckoView> fusionWebGeckoCache = new LinkedHashMap<>();
    private String fusionWebActiveResourceId = "";
    private final LinkedHashSet<String> fusionPdfReadyResourceIds = new LinkedHashSet<>();
    private final LinkedHashSet<String> fusionViewerReadyResourceIds = new LinkedHashSet<>();
    private final IdentityHashMap<WebView, String> fusionViewerOwnerByView = new IdentityHashMap<>();
    private final LinkedHashMap<String, String> fusionViewerTypeByResource = new LinkedHashMap<>();
    private String fusionPdfActiveCachedResourceId = "";
    private final Object activityBoardPickerOverlayGate = new Object();
    private final Handler activityBoardPickerHandler = new Handler(Looper.getMainLooper());
    private final Runnable activityBoardPickerRestoreFailsafe = new Runnable() {
        @Override
        public void run() {
            restoreActivityBoardPickerOverlay("failsafe-timeout");
        }
    };

    /**
     * Takes and clears the registration under the lock, then detaches outside it. Returns true
     * only when a view with a ViewGroup parent was actually removed. A second call finds nothing
     * and returns false.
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

    @Override
    public void onDestroy() {
        // Cancel the failsafe before reading the suppressed flag, so the overlay restore cannot
        // run twice.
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
        // A pending WebView file chooser must always get a reply. Null tells it the pick was
        // cancelled.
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
        // Set before clearing handlers and the executor, because queued tasks and JS callbacks
        // check this flag and stop.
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
        // -1 never equals loadGeneration, which starts at 0 and only grows, so the next load gets
        // a fresh initial-state pass.
        initialReadyGeneration = -1;
        initialReadyAttempts = 0;
        disconnectedSince = 0L;
        disconnectedCloseButtonShown = false;
        // Bumping the generation invalidates every pending callback that captured the old value.
        loadGeneration++;
        pendingLoadUrl = "";
        PdfClassSyncManager.setViewerReady(false);
        PdfClassSyncManager.setListener(null);

        // A set, because the active webView may also sit in the cache. Each view is then destroyed
        // only once.
        LinkedHashSet<WebView> viewsToDestroy = new LinkedHashSet<>(fusionPdfWebViewCache.values());
        if (webView != null) viewsToDestroy.add(webView);
        for (WebView item : viewsToDestroy) {
            if (item == null) continue;
            try { item.stopLoading(); } catch (Throwable ignored) {}
            // Loading a blank page first stops the current page's scripts and media before
            // destroy().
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
            // Restricts the close broadcast to receivers in this app.
            closeBroadcast.setPackage(getPackageName());
            sendBroadcast(closeBroadcast);
        } catch (Throwable ignored) {
        }

        synchronized (OVERLAY_GATE) {
            // Only clear the registration if it still points at this instance's root. A newer
            // service may already have registered its own.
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
        // Recycle under the lock so a concurrent reader never gets a bitmap recycled halfway
        // through.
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
     * Reads activeInstance once, so the checks and the use see the same instance. The JS runs on
     * the WebView's thread via post(). A null reason is sent as "end". If the page has no abort
     * hook, the result is 'abort-api-missing'.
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

    public static boolean hasActiveInstance() {
        PdfClassViewerService instance = activeInstance;
        return instance != null && !instance.destroying;
    }

    public static boolean hasRegisteredOverlay() {
        // A root that is registered but no longer attached to a window counts as no overlay.
        View targetRoot = registeredRootView;
        return targetRoot != null && targetRoot.isAttachedToWindow();
    }

    private void forwardStudentEvent(JSONObject event, String source) {
        // Note that this changes the caller's event in place: "type" is renamed to "eventType",
        // and source and sessionId are added.
        if (!studentInkAllowed || event == null || destroying) {
            return;
        }
        String payload;
        try {
            synchronized (forwardedStudentStrokeIds) {
                String type = event.optString("type", "stroke");
                String eventStrokeId = event.optString("strokeId", "");
                // Only stroke events with a non-empty strokeId are deduplicated. Other event types
                // and stroke events without an id are always forwarded.
                if ("stroke".equals(type) && !eventStrokeId.isEmpty()) {
                    if (forwardedStudentStrokeIds.contains(eventStrokeId)) return;
                    forwardedStudentStrokeIds.add(eventStrokeId);
                    // Keep the dedupe set bounded by evicting the oldest id.
                    if (forwardedStudentStrokeIds.size() > 1024) {
                        // The LinkedHashSet keeps insertion order, so the first element is the
                        // oldest id. This caps the set at 1024 entries.
                        String first = forwardedStudentStrokeIds.iterator().next();
                        forwardedStudentStrokeIds.remove(first);
                    }
                }
            }
            // A missing "type" defaults to "stroke", matching the dedupe check above.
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
            // A single thread keeps strokes in send order. The payload is built on the caller
            // thread, so the task only sends it.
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

    private FrameLayout rootView;
    private WebView webView;
    private TextView manualCloseButton;
    private boolean pageFinished = false;
    private boolean bridgeReady = false;
    private String pendingInitialOpenViewJson = "";
    private boolean waitingForInitialOpenRestore = false;
    private int initialReadyGeneration = -1;
    private int initialReadyAttempts = 0;
    private final Handler initialReadyHandler = new Handler(Looper.getMainLooper());
    private final Runnable initialReadyRunnable = new Runnable() {
        @Override
        public void run() {
            tryApplyUnifiedInitialState("scheduled");
        }
    };
    private boolean viewAdded = false;
    private boolean overlayInputMode = false;

    private int loadGeneration = 0;
    private String pendingLoadUrl = "";
    private boolean destroying = false;
    private boolean studentInkAllowed = false;
    private final Set<String> forwardedStudentStrokeIds = new LinkedHashSet<String>();
    private final Handler inkHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean inkPollRunning = new AtomicBoolean(false);
    private final ExecutorService studentInkSendExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "PdfClassStudentInkSender");
            thread.setDaemon(true);
            return thread;
        }
    });

    private long disconnectedSince = 0L;
    private boolean disconnectedCloseButtonShown = false;

    private void setOverlayInputMode(boolean enabled) {
        if (destroying || rootView == null || webView == null) return;
        // When input mode is already on, ask for the keyboard again, since it may have been
        // dismissed.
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
                // Two later retries give the focus change time to take effect. Each retry is a
                // no-op if input mode was turned off in the meantime.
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

    private void requestImeShow() {
        // Checks the flag again because this also runs delayed, after the mode may have changed.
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

    private void evaluate(String script, String tag) {
        if (webView == null || script == null || script.trim().isEmpty()) return;
        System.identityHashCode(webView);
        webView.evaluateJavascript(script, null);
    }

    private void scheduleUnifiedInitialState(String reason) {
        if (destroying || webView == null) return;
        // Remove, then post, so several triggers fold into a single attempt.
        initialReadyHandler.removeCallbacks(initialReadyRunnable);
        initialReadyHandler.post(initialReadyRunnable);
    }

    private void tryApplyUnifiedInitialState(String reason) {
        if (destroying || webView == null || rootView == null) return;

        int currentGeneration = loadGeneration;
        // The initial state is applied at most once per load generation.
        if (initialReadyGeneration == currentGeneration) return;

        boolean attached = webView.isAttachedToWindow() && rootView.isAttachedToWindow();
        boolean sized = webView.getWidth() > 0 && webView.getHeight() > 0;
        if (!pageFinished || !bridgeReady || !attached || !sized) {
            initialReadyAttempts++;
            // Up to 30 retries, 100 ms apart, about 3 s. After that each call only logs, but a
            // later call still succeeds once every condition holds.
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

    private void waitForPdfDocumentReadyAndApplyInitialOpen(WebView readyWebView, int generation, int attempts) {
        // Polls up to 120 times, 100 ms apart, about 12 s, until pdf.js reports the viewer ready
        // and at least one page rendered.
        if (destroying || readyWebView == null || generation != loadGeneration) return;
        String js = "(function(){try{"
                + "var s=window.pdfClassGetReadyState&&window.pdfClassGetReadyState();"
                + "return !!(s&&s.viewerReady===true&&Number(s.renderedPages||0)>0);"
                + "}catch(e){return false;}})()";
        readyWebView.evaluateJavascript(js, result -> {
            if (destroying || readyWebView == null || generation != loadGeneration) return;
            // evaluateJavascript returns the result JSON-encoded, so a boolean true arrives as the
            // string "true".
            boolean ready = "true".equalsIgnoreCase(result);
            if (!ready) {
                if (attempts < 120) {
                    readyWebView.postDelayed(() -> waitForPdfDocumentReadyAndApplyInitialOpen(readyWebView, generation, attempts + 1), 100L);
                } else {
                    Log.w(TAG, "PDF document ready timeout generation=" + generation
                            + " pageFinished=" + pageFinished
                            + " bridgeReady=" + bridgeReady);
                    // On timeout the viewer is still marked ready and state is replayed, so sync
                    // is not blocked forever. A pending OPEN view is not applied on this path.
                    waitingForInitialOpenRestore = false;
                    PdfClassSyncManager.setViewerReady(true);
                    PdfClassSyncManager.replayViewerState();
                }
                return;
            }

            // The callback came from a WebView that is no longer active. It is marked ready for
            // later reuse, but it must not apply the view or flip global readiness.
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
            // Cleared before applying, so the same OPEN view is applied only once per ready event.
            pendingInitialOpenViewJson = "";
            if (initialOpenViewJson != null && !initialOpenViewJson.isEmpty()) {
                Log.i(TAG, "apply pending OPEN view after PDF document ready page="
                        + PdfClassSyncManager.readPage(initialOpenViewJson, 1)
                        + " scroll=" + PdfClassSyncManager.readScroll(initialOpenViewJson)
                        + " generation=" + generation
                        + " attempts=" + attempts);
                applyView(initialOpenViewJson, true);
                PdfClassSyncManager.promoteInitialOpenView(initialOpenViewJson);
                final String confirmedInitialView = initialOpenViewJson;
                // Applies the same view again after 180 ms, unless the load generation changed in
                // between.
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
            // Up to 80 checks, 100 ms apart, about 8 s. If the bridge never appears, bridgeReady
            // stays false and the initial-state retries time out.
            if (attempt < 80) webView.postDelayed(() -> verifyBridge(attempt + 1, generation), 100L);
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
