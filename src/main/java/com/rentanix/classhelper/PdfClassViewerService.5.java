package com.rentanix.classhelper;

import android.app.Service;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import org.json.JSONObject;

public class PdfClassViewerService extends Service implements PdfClassSyncManager.Listener {

    /**
     * Static entry points read this once into a local, so every check and the posted task use the
     * same instance.
     */
    private static volatile PdfClassViewerService activeInstance;
    private static volatile String currentFusionPdfResourceId = "";
    private static volatile String currentFusionPdfUrl = "";

    private TextView manualCloseButton;
    private FrameLayout contentHost;
    private HorizontalScrollView fusionTabScroll;
    private TeacherMirrorTabView teacherMirrorPipView;
    private FrameLayout rootView;

    private WebView webView;

    private int loadGeneration = 0;

    // PDF 자료별 WebView 캐시와 bridge 준비 상태.
    private final LinkedHashMap<String, WebView> fusionPdfWebViewCache = new LinkedHashMap<>();
    private final LinkedHashSet<String> fusionPdfReadyResourceIds = new LinkedHashSet<>();
    private String fusionPdfActiveCachedResourceId = "";

    // 우측 하단 선생님 미러링 PIP 오버레이.
    private FrameLayout teacherMirrorPipContainer;

    private TextView teacherMirrorPipExpandButton;
    private TextView teacherMirrorPipMinimizeButton;
    private TextView teacherMirrorPipTitleView;
    private boolean teacherMirrorPipExpanded = false;
    private boolean teacherMirrorPipMinimized = false;
    private boolean teacherMirrorPipRunning = false;
    private String teacherMirrorPipTitle = "선생님 미러링";
    private boolean pageFinished = false;
    private boolean bridgeReady = false;
    private String pendingInitialOpenViewJson = "";
    private boolean waitingForInitialOpenRestore = false;
    private long lastFusionOpenHandledGeneration = -1L;
    private String lastFusionOpenHandledResourceId = "";
    private long lastFusionOpenHandledAtMs = 0L;

    private boolean destroying = false;
    /**
     * All view changes requested through the static entry points are posted here, onto the main
     * thread.
     */
    private final Handler inkHandler = new Handler(Looper.getMainLooper());

    private void ensureFusionLayoutOrder(String reason) {
        // Nothing is done unless both views exist and share the same parent.
        if (fusionTabScroll == null || contentHost == null) return;
        if (!(fusionTabScroll.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) fusionTabScroll.getParent();
        if (contentHost.getParent() != parent) return;
        int tabIndex = parent.indexOfChild(fusionTabScroll);
        int contentIndex = parent.indexOfChild(contentHost);
        if (tabIndex < 0 || contentIndex < 0) return;
        // Only a tab row that sits after the content is moved. It goes to index 0, the very first
        // child rather than just before the content, and keeps its own layout params.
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

    private long readFusionGeneration(String viewJson) {
        try {
            // A null payload, malformed JSON, or a missing or non-numeric field all read as
            // generation 0, which the duplicate logic treats as having no generation.
            JSONObject root = new JSONObject(viewJson == null ? "" : viewJson);
            return root.optLong("fusionGeneration", 0L);
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    private void markFusionOpenHandled(String viewJson, String source) {
        String resourceId = readFusionResourceId(viewJson);
        long generation = readFusionGeneration(viewJson);
        // Payloads with no resource id or with generation 0 are never recorded, so they can never
        // be skipped as duplicates.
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
        String resourceId = readFusionResourceId(viewJson);
        long generation = readFusionGeneration(viewJson);
        if (resourceId.isEmpty() || generation <= 0L) return false;
        long now = SystemClock.elapsedRealtime();
        long age = now - lastFusionOpenHandledAtMs;
        // The first call can never match, because the handled generation starts at -1 and only
        // generations above 0 get this far. For example, a request handled at 10,000 ms and
        // repeated at 12,500 ms (age 2,500) is skipped. Repeated at 13,001 ms, it is handled
        // again. A negative age is never treated as a duplicate.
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

    public static boolean switchFusionPdfInPlace(String viewJson) {
        PdfClassViewerService instance = activeInstance;
        if (instance == null || instance.destroying || instance.rootView == null || instance.webView == null) return false;
        final String safeViewJson = viewJson == null ? "" : viewJson;
        String parsedResourceId;
        String parsedPdfUrl;
        long parsedGeneration;
        String parsedAction;
        // A null or malformed payload leaves empty ids, generation 0 and an empty action instead
        // of aborting the switch.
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
        // The switch runs later on the main thread, so true only means the request was queued. The
        // destroyed and WebView checks are repeated inside because they may change before the task
        // runs.
        instance.inkHandler.post(() -> {
            if (instance.destroying || instance.webView == null) return;
            // The payload goes to the tab state before the stale check, so the comparison below is
            // against the tab state as it stands after accepting it.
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
                // A web URL payload that the Gecko path cannot handle stops here. It never falls
                // through to the non-PDF or PDF branches and is not marked as handled.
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
            if (instance.activateCachedPdfViewer(safeViewJson)) {
                // A cache hit also updates the shared current PDF id and URL, so a later request
                // for the same document takes the no-reload path.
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
            instance.prepareNewPdfViewerIfNeeded(safeViewJson);
            // Both the resource id and the URL must be non-empty and equal to what was last
            // opened. An empty id or URL always takes the full open path below.
            if (!TextUtils.isEmpty(incomingResourceId)
                    && incomingResourceId.equals(currentFusionPdfResourceId)
                    && !TextUtils.isEmpty(incomingPdfUrl)
                    && incomingPdfUrl.equals(currentFusionPdfUrl)) {
                // 같은 PDF가 이미 열려 있으면 다시 열지 않고 view 상태만 적용한다.
                if (instance.webView != null) {
                    instance.webView.setVisibility(View.VISIBLE);
                    instance.webView.bringToFront();
                }
                // The pending payload and the restore flag are set before applyView, so the
                // initial view state is still on hand to apply again once the page and bridge
                // report ready.
                instance.pendingInitialOpenViewJson = safeViewJson;
                instance.waitingForInitialOpenRestore = true;
                instance.applyView(safeViewJson, true);
                Log.i("PdfClassViewer", "fusion PDF resource action=" + incomingAction + " existing tab activated resource=" + incomingResourceId
                        + " page=" + PdfClassSyncManager.readPage(safeViewJson, 1)
                        + " scroll=" + PdfClassSyncManager.readScroll(safeViewJson)
                        + " ready=" + instance.pageFinished + "/" + instance.bridgeReady
                        + " generation=" + FusionLessonTabState.getGeneration());
            } else {
                instance.applyCommand("open", safeViewJson);
                // The current id and URL are recorded only after the open command. Neither PDF
                // load path marks the open as handled, so only the web, non-PDF and cache-hit
                // branches feed the duplicate check.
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

    public static boolean requestBridgeProbe(String reason) {
        PdfClassViewerService instance = activeInstance;
        if (instance == null || instance.destroying || instance.webView == null) return false;
        instance.inkHandler.post(() -> {
            if (instance.destroying || instance.webView == null) return;
            // A probe that arrives before the page has finished is dropped silently, even though
            // the caller already got true.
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

    public static boolean showTeacherMirrorPipIfActive(String mirrorIp, int mirrorPort, int mirrorScreenWidth, int mirrorScreenHeight, int mirrorFpsLimit, String teacherName, String requestId) {
        PdfClassViewerService instance = activeInstance;
        // The PIP is shown only while a PDF sync session or a fusion lesson tab is active. These
        // checks run on the caller's thread.
        if (!PdfClassSyncManager.isActive() && !FusionLessonTabState.isActive()) return false;
        if (instance == null || instance.destroying || instance.rootView == null) return false;
        instance.inkHandler.post(() -> instance.showTeacherMirrorPipInternal(mirrorIp, mirrorPort, mirrorScreenWidth, mirrorScreenHeight, mirrorFpsLimit, teacherName, requestId));
        return true;
    }

    public static boolean hideFusionMirrorIfActive() {
        PdfClassViewerService instance = activeInstance;
        if (instance == null || instance.destroying) return false;
        // Only a running PIP is hidden. The running flag is read on the caller's thread before the
        // hide is queued.
        if (!instance.teacherMirrorPipRunning) return false;
        instance.inkHandler.post(instance::hideTeacherMirrorPipInternal);
        return true;
    }

    private void hideFusionMirrorInternal() {
        // The WebView is raised first, so the PIP and the close button, raised next, stay above
        // it.
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
            webView.bringToFront();
        }
        bringTeacherMirrorPipToFront();
        refreshFusionTabBar();
    }

    private void ensureTeacherMirrorPipUi() {
        // The PIP is built only once, and later calls return early. The container starts hidden
        // and carries elevation so it draws above its siblings in the root.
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

        // This starting size is replaced on the first updateTeacherMirrorPipLayout call.
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(dp(360), dp(240), Gravity.BOTTOM | Gravity.END);
        containerParams.rightMargin = dp(16);
        containerParams.bottomMargin = dp(16);
        rootView.addView(teacherMirrorPipContainer, containerParams);
        teacherMirrorPipTitleView = headerTitle;
        teacherMirrorPipExpandButton = expandBtn;
        teacherMirrorPipMinimizeButton = minimizeBtn;
        minimizeBtn.setOnClickListener(v -> {
            teacherMirrorPipMinimized = !teacherMirrorPipMinimized;
            updateTeacherMirrorPipLayout();
        });
        expandBtn.setOnClickListener(v -> {
            teacherMirrorPipExpanded = !teacherMirrorPipExpanded;
            // Expanding or shrinking always leaves the minimized state. The header tap below only
            // restores the PIP and never minimizes it.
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

    private void updateTeacherMirrorPipLayout() {
        if (rootView == null || teacherMirrorPipContainer == null) return;
        if (teacherMirrorPipView != null) {
            teacherMirrorPipView.setVisibility(teacherMirrorPipMinimized ? View.GONE : View.VISIBLE);
        }
        int screenW = getResources().getDisplayMetrics().widthPixels;
        int screenH = getResources().getDisplayMetrics().heightPixels;
        int w;
        // When minimized, the PIP is a strip dp(38) tall with the mirror view gone. Otherwise the
        // height is dp(38) plus a 16:9 area for the width. For example, a width of 800 px gives
        // 800 × 9 / 16 = 450 px plus dp(38), capped at 52% of the screen height and at dp(520).
        int h = teacherMirrorPipMinimized ? dp(38) : dp(240);
        if (teacherMirrorPipMinimized) {
            // The minimized width is 26% of the screen width but never below dp(180).
            w = Math.max(dp(180), (int) (screenW * 0.26f));
        } else if (teacherMirrorPipExpanded) {
            // The expanded width is 72% of the screen width, capped at dp(720), with no lower
            // bound.
            w = Math.min((int) (screenW * 0.72f), dp(720));
            h = dp(38) + (int) (w * 9f / 16f);
            h = Math.min(h, Math.min((int) (screenH * 0.52f), dp(520)));
        } else {
            // The normal width is 38% of the screen width, capped at dp(420). It is then raised to
            // at least dp(280), because the max is applied last. On a 1,000 px wide screen, 38%
            // gives 380 px before the bounds.
            w = Math.max(dp(280), Math.min((int) (screenW * 0.38f), dp(420)));
            h = dp(38) + (int) (w * 9f / 16f);
            h = Math.min(h, Math.min((int) (screenH * 0.52f), dp(520)));
        }
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) teacherMirrorPipContainer.getLayoutParams();
        if (p == null) {
            p = new FrameLayout.LayoutParams(w, h, Gravity.BOTTOM | Gravity.END);
        }
        // Gravity and margins are reapplied on every call, so the PIP stays pinned to the
        // bottom-right corner.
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
     * The close button is raised after the PIP so it ends up above it. Hidden views are not
     * raised.
     */
    private void bringTeacherMirrorPipToFront() {
        if (teacherMirrorPipContainer != null && teacherMirrorPipContainer.getVisibility() == View.VISIBLE) {
            teacherMirrorPipContainer.bringToFront();
        }
        if (manualCloseButton != null && manualCloseButton.getVisibility() == View.VISIBLE) {
            manualCloseButton.bringToFront();
        }
    }

    private void showTeacherMirrorPipInternal(String mirrorIp, int mirrorPort, int mirrorScreenWidth, int mirrorScreenHeight, int mirrorFpsLimit, String teacherName, String requestId) {
        if (destroying || rootView == null) return;
        // Without a usable host and port, the PIP is not shown and the running flag is left as it
        // was.
        if (mirrorPort <= 0 || mirrorIp == null || mirrorIp.trim().isEmpty()) {
            return;
        }
        ensureTeacherMirrorPipUi();
        if (teacherMirrorPipContainer == null || teacherMirrorPipView == null) return;
        // A new or resynced stream always opens un-minimized, while the expanded choice is kept
        // across calls.
        teacherMirrorPipRunning = true;
        teacherMirrorPipMinimized = false;
        teacherMirrorPipTitle = teacherName == null || teacherName.trim().isEmpty()
                ? "선생님 미러링"
                : teacherName.trim();
        teacherMirrorPipContainer.setVisibility(View.VISIBLE);
        teacherMirrorPipView.setVisibility(View.VISIBLE);
        updateTeacherMirrorPipLayout();
        // A frame limit of 0 or less falls back to 30.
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
}
