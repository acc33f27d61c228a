package com.rentanix.classhelper;

import android.app.Service;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PdfClassViewerService extends Service implements PdfClassSyncManager.Listener {
    private FrameLayout rootView;
    private WebView webView;
    private TextView manualCloseButton;
    private FrameLayout teacherMirrorPipContainer;
    private TeacherMirrorTabView teacherMirrorPipView;
    private final LinkedHashMap<String, WebView> fusionPdfWebViewCache = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> fusionViewerTypeByResource = new LinkedHashMap<>();
    private String studentSelectedResourceId = "";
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
    private final Runnable initialReadyRunnable = new Runnable() {
        @Override
        public void run() {
            tryApplyUnifiedInitialState("scheduled");
        }
    };
    private int loadGeneration = 0;
    private String pendingLoadUrl = "";
    private boolean destroying = false;
    private boolean followTeacher = true;
    private boolean studentInkAllowed = false;
    private final Set<String> forwardedStudentStrokeIds = new LinkedHashSet<>();
    private String studentInkAuthor = "";
    private String studentInkColor = "#1976D2";
    private String studentInkClientId = "";
    private String studentInkOwnerId = "";

    /**
     * The state is reset and the container hidden even if stop() throws.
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

    private void createManualCloseButton() {
        // Runs at most once per button. The button starts hidden and is not focusable.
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
     * The change is posted to the button, and it is skipped if the service is being destroyed or
     * the button has since been replaced.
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
     * Rounds to whole pixels, for example 44 dp at density 2.75 gives 121 px.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    @Override
    public void onPdfClassSync(final String type, final String json) {
        final WebView target = webView;
        if (target == null) return;

        // The command runs on the WebView's thread, with a null payload turned into "".
        target.post(() -> applyCommand(type, json == null ? "" : json));
    }

    private void applyCommand(String type, String json) {
        try {
            // The end command is handled before overlay creation so it never builds an overlay.
            // Unparseable JSON counts as a full end, and the service stops.
            if ("end".equals(type)) {
                boolean preserveFusionSession = false;
                try {
                    JSONObject endObject = new JSONObject(json == null ? "" : json);
                    preserveFusionSession = endObject.optBoolean("suspend", false) || endObject.optBoolean("preserveState", false);
                } catch (Throwable ignored) {
                }
                // The overlay is kept only when the payload asks to suspend or preserve state and
                // a fusion lesson is still active; otherwise the service stops.
                if (preserveFusionSession && FusionLessonTabState.isActive()) {
                    Log.i("PdfClassViewer", "fusion suspend received; viewer container kept generation=" + FusionLessonTabState.getGeneration());
                    return;
                }
                stopSelf();
                return;
            }

            if (webView == null) {
                createOverlay();
                if (webView == null) return;
            }

            if ("open".equals(type)) {
                // Duplicate fusion opens are rejected before any pending or readiness state is
                // touched.
                if (shouldSkipDuplicateFusionOpen(json)) return;
                String incomingOpen = json == null ? "" : json;
                // The open payload is remembered for the initial restore. Waiting is enabled only
                // for a non-empty payload, and while waiting, view commands are deferred below.
                pendingInitialOpenViewJson = incomingOpen;
                waitingForInitialOpenRestore = !incomingOpen.isEmpty();
                if (FusionLessonTabState.accept(json)) {
                    hideFusionMirrorInternal();
                    refreshFusionTabBar();
                    requestTabAttach("fusion-state-" + FusionLessonTabState.getGeneration());
                }

                // Web-URL payloads never fall through to the PDF path, even when the open fails.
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
                // A null or blank URL counts as unchanged. If the same page has already finished
                // loading, only the bridge is probed, so the document is not reloaded.
                boolean urlChanged = url != null && !url.trim().isEmpty() && !url.equals(currentUrl);
                if (!urlChanged && pageFinished) {
                    if (!bridgeReady) {
                        Log.i("PdfClassViewer", "same URL open: bridge probe only generation=" + loadGeneration);
                        verifyBridge(0, loadGeneration);
                    }
                } else {
                    // Forwarded stroke ids are cleared only when the document URL changes, under
                    // the service's monitor, so a reopen of the same URL keeps its dedupe history.
                    if (urlChanged) {
                        synchronized (PdfClassViewerService.this) {
                            forwardedStudentStrokeIds.clear();
                        }
                    }
                    pageFinished = false;
                    bridgeReady = false;
                    initialReadyGeneration = -1;
                    initialReadyAttempts = 0;
                    initialReadyHandler.removeCallbacks(initialReadyRunnable);
                    // Bumping the generation invalidates every pending load retry, frame refresh
                    // and initial-ready check scheduled for the previous page.
                    loadGeneration++;
                    PdfClassSyncManager.setViewerReady(false);

                    // A blank URL still resets readiness above but loads nothing, so the viewer
                    // stays not ready until a later open brings a URL.
                    if (url != null && !url.trim().isEmpty()) {
                        currentUrl = url;
                        pendingLoadUrl = url;
                        loadViewerWhenReady(url, loadGeneration, 0);
                    }
                }
                applyView(json, true);
                // The stored viewer state is replayed only when the existing page was kept and is
                // already ready. A fresh load reaches readiness later.
                if (!urlChanged && pageFinished && PdfClassSyncManager.isViewerReady()) PdfClassSyncManager.replayViewerState();
                markFusionOpenHandled(json, "apply-open-load");
            } else if ("view".equals(type)) {
                // View commands that arrive before the page, the bridge and the sync manager are
                // all ready are dropped rather than queued. The remembered open payload carries
                // the initial position instead.
                if (waitingForInitialOpenRestore && (!pageFinished || !bridgeReady || !PdfClassSyncManager.isViewerReady())) {
                    Log.i("PdfClassViewer", "VIEW deferred during initial OPEN restore page=" + PdfClassSyncManager.readPage(json, 1) + " scroll=" + PdfClassSyncManager.readScroll(json) + " generation=" + loadGeneration);
                    return;
                }
                applyView(json, false);
            } else if ("stroke".equals(type)) {
                // The stroke JSON is sent as Base64 so it can sit inside a single-quoted
                // JavaScript literal without escaping. In the page, atob followed by
                // decodeURIComponent(escape(...)) turns the UTF-8 bytes back into a JavaScript
                // string, so non-ASCII text survives.
                String encoded = Base64.encodeToString(
                        json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                evaluate("(function(){try{var j=decodeURIComponent(escape(atob('" +
                        encoded +
                        "')));if(window.pdfClassAddStroke){return window.pdfClassAddStroke(j);}return 'stroke-function-missing';}catch(e){return 'stroke-error:'+e;}})();", "stroke");
            } else if ("permission".equals(type)) {
                // A permission payload that cannot be parsed means ink is denied. Revoking ink
                // also switches the overlay input off.
                boolean permissionAllowed = false;
                try {
                    permissionAllowed = new JSONObject(json).optBoolean("allowed", false);
                } catch (Throwable ignored) {}
                studentInkAllowed = permissionAllowed;
                if (!studentInkAllowed) setOverlayInputMode(false);
                // Identity fields keep their previous values when a key is absent or the JSON
                // fails to parse.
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
     * Polls every 50 ms until both views are attached and the WebView has a non-zero size. After
     * 40 retries, roughly 2 seconds, it loads anyway so a layout that never settles does not block
     * the page.
     */
    private void loadViewerWhenReady(final String url, final int generation, final int attempt) {
        if (destroying || webView == null || rootView == null) return;
        // Retries from an older load give up once loadGeneration or pendingLoadUrl has moved on,
        // so a superseded URL is never loaded.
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
     * The overlay is refreshed now, at 100 ms and at 300 ms, each time only while the generation
     * is unchanged.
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
        // An IllegalArgumentException means the view was already detached, so it is ignored
        // silently. Any other failure is logged.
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


    private void applyView(String json, boolean forceOpenJump) {
        boolean newFollowTeacher = PdfClassSyncManager.readFollow(json, followTeacher);
        boolean followChanged = newFollowTeacher != followTeacher;
        followTeacher = newFollowTeacher;
        applyStudentInputPolicy();
        if (followChanged) {
            if (followTeacher) {
                String teacherActiveResourceId = FusionLessonTabState.getActiveResourceId();
                // The local selection is reset to the teacher's resource, even when that is empty,
                // whenever following is switched back on.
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
        // A student navigating freely receives only the input policy. Page and scroll follow the
        // teacher only on open or while following.
        if (!followTeacher && !forceOpenJump) return;

        if (followTeacher && !forceOpenJump) {
            String expectedResourceId = FusionLessonTabState.getActiveResourceId();
            if (!TextUtils.isEmpty(expectedResourceId) && !expectedResourceId.equals(getFusionViewerOwner(webView)) && fusionPdfWebViewCache.containsKey(expectedResourceId)) {
                activateFusionViewer(expectedResourceId, getFusionViewerType(expectedResourceId), "view-command-resync");
            }
        }

        // Views that arrive before the bridge is ready or while the WebView has zero size are
        // dropped, not retried.
        if (!pageFinished || !bridgeReady) return;
        if (webView == null || !webView.isAttachedToWindow()
                || webView.getWidth() <= 0 || webView.getHeight() <= 0) return;

        int page = PdfClassSyncManager.readPage(json, 1);
        float scroll = PdfClassSyncManager.readScroll(json);
        float visibleRatio = PdfClassSyncManager.readVisibleRatio(json);
        long seq = PdfClassSyncManager.readSequence(json);
        String resourceType = resolveActivePdfResourceType(json);
        boolean pptFusion = isPowerPointFusionType(resourceType);
        // PowerPoint resources show one slide at a time, so scroll and visible ratio are forced to
        // 0. A negative ratio on a PDF is passed through, and only logged here.
        if (pptFusion) {
            scroll = 0f;
            visibleRatio = 0f;
        } else if (visibleRatio < 0f) {
            Log.i("PdfClassViewer", "VIEW restore-own-viewport visibleRatio=" + visibleRatio + " page=" + page + " scroll=" + scroll);
        }

        String playbackCommand = PdfClassSyncManager.readPlaybackCommand(json);
        boolean hasPlaybackCommand = "play".equals(playbackCommand) || "pause".equals(playbackCommand) || "stop".equals(playbackCommand);
        // Maps "play" to true and "pause"/"stop" to false. Any other command becomes JavaScript
        // null, meaning no playback change.
        String playValue = hasPlaybackCommand ? ("play".equals(playbackCommand) ? "true" : "false") : "null";
        // The page-level flag wraps pdfClassSetView only once per loaded page. The wrapper clamps
        // the page to at least 1, forces scroll 0, zoom 1 and ratio 0, then jumps to the
        // presentation page.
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

    private void applyStudentInputPolicy() {
        if (webView == null) return;
        // Input is locked exactly while the student follows the teacher.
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

    private void applyStudentInkPolicy() {
        String toolName = studentInkAllowed ? "pen" : "none";
        // Backslashes are escaped before single quotes; the reverse order would double the
        // backslash added for each quote. For example, a'b becomes a\'b, and a\b becomes a\\b, so
        // each value stays inside its single-quoted JavaScript literal.
        String safeAuthor = studentInkAuthor.replace("\\", "\\\\").replace("'", "\\'");
        String safeColor = studentInkColor.replace("\\", "\\\\").replace("'", "\\'");
        String safeClientId = studentInkClientId.replace("\\", "\\\\").replace("'", "\\'");
        String safeOwnerId = studentInkOwnerId.replace("\\", "\\\\").replace("'", "\\'");
        // Uses the combined permission call when the page has it. Otherwise it sets identity and
        // tool separately, and returns 'tool-not-ready' when neither exists.
        evaluate("(function(){"
                + "if(window.pdfClassSetStudentPermission){return window.pdfClassSetStudentPermission(" + (studentInkAllowed ? "true" : "false") + ",'" + safeAuthor + "','" + safeColor + "','" + safeClientId + "','" + safeOwnerId + "');}"
                + "if(window.pdfClassSetInkIdentity){window.pdfClassSetInkIdentity('" + safeAuthor + "','" + safeColor + "','" + safeClientId + "','" + safeOwnerId + "');}"
                + "if(window.pdfClassSetTeacherTool){return window.pdfClassSetTeacherTool('" + toolName + "');}"
                + "return 'tool-not-ready';})()", "student-ink-policy");
    }

    private void handleStudentInkEvents(String eventsJson) {
        // Ink events are ignored while student ink is not allowed, and only entries of type
        // "stroke" are forwarded.
        if (!studentInkAllowed || eventsJson == null) return;
        try {
            String payload = eventsJson;
            // A payload wrapped in double quotes is a JSON-encoded string, as evaluateJavascript
            // returns it. Parsing it as a one-element array unescapes it, so "\"[{...}]\"" becomes
            // "[{...}]" before it is parsed as the event array.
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

}
