package com.rentanix.classhelper;

import android.app.Service;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.geckoview.GeckoView;

/**
 * PDF Fusion 탭 전환에서 자료 ID별 viewer를 캐시한다.
 * - PDF 자료: 자료 ID별 WebView viewer
 * - Web 자료: 자료 ID별 GeckoView viewer
 */
public class PdfClassViewerService extends Service implements PdfClassSyncManager.Listener {

    private FrameLayout contentHost;
    private WebView webView;

    /**
     * FUSION 자료별 WebView 캐시.
     * key=자료 resourceId, value=해당 자료를 로드한 WebView.
     */
    private final LinkedHashMap<String, WebView> fusionPdfWebViewCache = new LinkedHashMap<String, WebView>();
    /** Web 자료별 GeckoView 캐시. */
    private final LinkedHashMap<String, GeckoView> fusionWebGeckoCache = new LinkedHashMap<String, GeckoView>();
    /**
     * An empty string means no Gecko viewer is active.
     */
    private String fusionWebActiveResourceId = "";
    /** pdf.js bridge 준비가 끝난 자료만 저장한다. */
    private final LinkedHashSet<String> fusionPdfReadyResourceIds = new LinkedHashSet<String>();
    /** viewer가 준비 완료된 FUSION 자료 ID. */
    private final LinkedHashSet<String> fusionViewerReadyResourceIds = new LinkedHashSet<String>();
    /** 자료별 viewer 타입 캐시. */
    private final LinkedHashMap<String, String> fusionViewerTypeByResource = new LinkedHashMap<String, String>();
    /**
     * An empty string means no cached WebView is active.
     */
    private String fusionPdfActiveCachedResourceId = "";
    
    private TextView manualCloseButton;

    private String currentUrl = "";
    private boolean pageFinished = false;
    private boolean bridgeReady = false;
    /** viewer 준비 전 들어온 최신 openView 보류값. */
    private String pendingInitialOpenViewJson = "";
    /** 보류된 초기 openView 복원을 기다리는 중인지 여부. */
    private boolean waitingForInitialOpenRestore = false;
    /**
     * -1 means no generation is being tracked for initial readiness.
     */
    private int initialReadyGeneration = -1;
    private int initialReadyAttempts = 0;
    private int loadGeneration = 0;
    /** 지연 로드용 최신 URL. */
    private String pendingLoadUrl = "";

    /** 현재 viewer가 준비 완료된 PDF viewer이면 그 자료 ID를 준비 완료로 기록한다. */
    private void rememberCurrentPdfViewerIfReady() {
        // Only a viewer that has both finished its page and reported its bridge ready is recorded.
        if (webView == null || !pageFinished || !bridgeReady) {
            return;
        }
        String resourceId = getFusionViewerOwner(webView);

        // An empty owner means this viewer was never bound to a resource, so there is no ID to
        // record it under.
        String type = getFusionViewerType(resourceId); if (resourceId.isEmpty()) { Log.w("PdfClassViewer", "FUSION_CACHE_REMEMBER_SKIP no-owner viewer=" + System.identityHashCode(webView)); return; } if (isPdfFusionType(type) && bindFusionViewerOwner(resourceId, type, webView, "remember-ready")) {
            fusionViewerReadyResourceIds.add(resourceId);
            fusionPdfReadyResourceIds.add(resourceId);
            fusionPdfActiveCachedResourceId = resourceId;
        }
    }

    /** 캐시된 자료 viewer 하나만 보이게 하고 현재 WebView로 전환한다. */
    private boolean activateFusionViewer(String resourceId, String type, String reason) {
        if (resourceId == null || resourceId.trim().isEmpty()) return false;
        WebView target = fusionPdfWebViewCache.get(resourceId);
        // A viewer with no parent has been detached from the layout and cannot be shown, so it
        // counts as a miss.
        if (target == null || target.getParent() == null) {
            Log.w("PdfClassViewer", "FUSION_VIEWER_ACTIVATE_MISS resource=" + resourceId
                    + " type=" + type + " reason=" + reason
                    + " cacheCount=" + fusionPdfWebViewCache.size());
            return false;
        }
        String previous = fusionPdfActiveCachedResourceId == null ? "" : fusionPdfActiveCachedResourceId;
        // Gecko viewers sit in the same host, so they are all hidden (an empty ID matches none)
        // before a WebView is brought forward.
        hideAllFusionWebGeckoViewers("", "web-to-webview-" + reason);
        fusionWebActiveResourceId = "";
        Log.i("PdfClassViewer", "FUSION_VIEWER_ACTIVATE_BEGIN target=" + resourceId
                + " type=" + type + " previous=" + previous
                + " reason=" + reason + " cacheCount=" + fusionPdfWebViewCache.size());
        int targetIndex = -1;
        for (Map.Entry<String, WebView> entry : fusionPdfWebViewCache.entrySet()) {
            String id = entry.getKey();
            WebView viewer = entry.getValue();
            if (viewer == null) continue;
            boolean active = resourceId.equals(id);
            viewer.setVisibility(active ? View.VISIBLE : View.GONE);
            // targetIndex stays -1 when the viewer is not a direct child of contentHost; it is
            // used only for logging.
            if (active && contentHost != null && viewer.getParent() == contentHost) targetIndex = contentHost.indexOfChild(viewer);
            Log.d("PdfClassViewer", "FUSION_VIEWER_VISIBILITY resource=" + id + " selected=" + active
                    + " visibility=" + (active ? "VISIBLE" : "GONE")
                    + " reason=" + reason);
        }
        // A current WebView that is in no cache slot would stay on screen, because the loop above
        // only touches cached viewers, so it is hidden here.
        if (webView != null && webView != target && !fusionPdfWebViewCache.containsValue(webView)) { webView.setVisibility(View.GONE); Log.w("PdfClassViewer", "FUSION_VIEWER_ORPHAN_HIDDEN reason=" + reason); }
        webView = target;
        fusionPdfActiveCachedResourceId = resourceId;
        target.setVisibility(View.VISIBLE);
        target.bringToFront();
        target.requestFocus();
        // bringToFront moved the viewer above the close button, so the button is raised again
        // whenever it is showing.
        if (manualCloseButton != null && manualCloseButton.getVisibility() == View.VISIBLE) manualCloseButton.bringToFront();
        ensureFusionLayoutOrder("viewer-activate-" + reason);
        int visibleCount = 0;
        for (WebView v : fusionPdfWebViewCache.values()) if (v != null && v.getVisibility() == View.VISIBLE) visibleCount++;
        Log.i("PdfClassViewer", "FUSION_VIEWER_ACTIVATE_DONE target=" + resourceId
                + " type=" + type + " previous=" + previous + " reason=" + reason
                + " visibleCount=" + visibleCount + " targetIndex=" + targetIndex
                + " attached=" + (target.getParent() != null)
                + " activeWebViewMatch=" + (webView == target));
        // Exactly one cached WebView should be visible after activation. A different count is only
        // logged; nothing corrects it.
        if (visibleCount != 1) Log.e("PdfClassViewer", "FUSION_VIEWER_VISIBLE_COUNT_INVALID target=" + resourceId + " count=" + visibleCount + " reason=" + reason);
        return true;
    }

    /** PDF cache hit 성공 시 새 로드 없이 표시 전환만 수행한다. */
    private boolean activateCachedPdfViewer(String combinedPayload) {
        if (!isPdfFusionPayload(combinedPayload)) {
            return false;
        }
        String resourceId = readFusionResourceId(combinedPayload);
        if (resourceId.isEmpty()) {
            return false;
        }
        WebView cached = fusionPdfWebViewCache.get(resourceId);
        if (cached == null || cached.getParent() == null) return false; String boundOwner = getFusionViewerOwner(cached);
        // A cached viewer bound to a different resource is evicted from the cache and both ready
        // sets, so later lookups for this ID cannot reuse it.
        if (!boundOwner.isEmpty() && !resourceId.equals(boundOwner)) { Log.e("PdfClassViewer", "PDF_CACHE_HIT_OWNER_MISMATCH resource=" + resourceId + " owner=" + boundOwner + " viewer=" + System.identityHashCode(cached)); fusionPdfWebViewCache.remove(resourceId); fusionPdfReadyResourceIds.remove(resourceId); fusionViewerReadyResourceIds.remove(resourceId); return false; }
        String type = readFusionResourceType(combinedPayload);

        // A cached viewer whose pdf.js bridge never became ready is still shown, but readiness is
        // cleared and false is returned, so this path is not counted as a cache hit even though
        // the visible viewer has changed.
        if (!fusionPdfReadyResourceIds.contains(resourceId)) {
            activateFusionViewer(resourceId, type, "pdf-cache-pending");
            pageFinished = false;
            bridgeReady = false;
            currentUrl = "";
            PdfClassSyncManager.setViewerReady(false);
            Log.i("PdfClassViewer", "PDF_CACHE_SWITCH_PENDING resource=" + resourceId
                    + " readySet=" + fusionPdfReadyResourceIds.contains(resourceId)
                    + " cacheCount=" + fusionPdfWebViewCache.size());
            return false;
        }

        // Already the visible current viewer: activation is repeated only to re-enforce single
        // visibility. Load state and the pending view are left untouched.
        if (cached == webView && cached.getVisibility() == View.VISIBLE) {
            fusionPdfActiveCachedResourceId = resourceId;
            activateFusionViewer(resourceId, type, "pdf-cache-hit-idempotent");
            return true;
        }

        // This must run before the switch, because it reads webView, pageFinished and bridgeReady,
        // which still describe the outgoing viewer; once activateFusionViewer reassigns webView,
        // that viewer's readiness would be lost.
        rememberCurrentPdfViewerIfReady();
        if (!activateFusionViewer(resourceId, type, "pdf-cache-hit")) {
            return false;
        }
        waitingForInitialOpenRestore = false;
        pendingInitialOpenViewJson = combinedPayload == null ? "" : combinedPayload;
        currentUrl = PdfClassSyncManager.readUrl(combinedPayload);
        pendingLoadUrl = currentUrl;
        pageFinished = true;
        bridgeReady = true;
        PdfClassSyncManager.setViewerReady(true);

        // The view is applied right away because the cached viewer already has its document loaded
        // and its bridge ready.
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
        if (!isPdfFusionPayload(combinedPayload)) {
            return;
        }
        String resourceId = readFusionResourceId(combinedPayload);
        String type = readFusionResourceType(combinedPayload);
        // This returns with no new viewer when the ID is empty, is already the active one, or
        // already has a cache entry; cache hits are handled by activateCachedPdfViewer.
        if (resourceId.isEmpty()
                || resourceId.equals(fusionPdfActiveCachedResourceId)
                || fusionPdfWebViewCache.containsKey(resourceId)) {
            return;
        }

        // 아직 아무것도 로드하지 않은 첫 viewer는 새로 만들지 않고 그대로 자료에 연결한다.
        if (fusionPdfWebViewCache.isEmpty()
                && webView != null
                && (currentUrl == null || currentUrl.trim().isEmpty())) {
            fusionPdfActiveCachedResourceId = resourceId;
            if (bindFusionViewerOwner(resourceId, type, webView, "pdf-initial-bind")) {
                Log.i("PdfClassViewer", "PDF_CACHE_BIND_INITIAL_VIEWER resource=" + resourceId + " viewer=" + System.identityHashCode(webView));
            }
            return;
        }

        // This records the outgoing viewer's readiness before webView is replaced below.
        rememberCurrentPdfViewerIfReady();
        WebView oldViewer = webView;
        final WebView newViewer = createConfiguredLessonWebView();
        if (contentHost != null) {
            contentHost.addView(newViewer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        if (oldViewer != null) oldViewer.setVisibility(View.GONE);

        webView = newViewer;
        fusionPdfActiveCachedResourceId = resourceId;
        if (!bindFusionViewerOwner(resourceId, type, newViewer, "pdf-cache-add")) {
            try { newViewer.destroy(); } catch (Throwable ignored) {}
            return;
        }
        // Activation succeeds only if the cache holds an attached viewer for this ID.
        activateFusionViewer(resourceId, type, "pdf-cache-add");
        pageFinished = false;
        bridgeReady = false;
        currentUrl = "";
        pendingLoadUrl = "";
        // The new viewer gets a new load generation number, so it is distinguishable from loads
        // begun for the previous viewer.
        loadGeneration++;
        PdfClassSyncManager.setViewerReady(false);
        Log.i("PdfClassViewer", "PDF_CACHE_ADD_VIEWER resource=" + resourceId
                + " cacheCount=" + fusionPdfWebViewCache.size());
    }

    private boolean isWebUrlFusionPayload(String combinedPayload) {
        if (combinedPayload == null || combinedPayload.trim().isEmpty()) return false;
        try {
            JSONObject p = new JSONObject(combinedPayload);
            String type = p.optString("fusionActiveResourceType", "").trim();
            // "WebUrl" and "Web" both match, ignoring case and surrounding spaces; null, blank or
            // unparsable payloads give false.
            return "WebUrl".equalsIgnoreCase(type) || "Web".equalsIgnoreCase(type);
        } catch (Throwable ignore) {
            return false;
        }
    }

    private void hideAllFusionWebGeckoViewers(String activeResourceId, String reason) {
        for (Map.Entry<String, GeckoView> entry : fusionWebGeckoCache.entrySet()) {
            GeckoView view = entry.getValue();
            if (view == null) continue;
            boolean active = entry.getKey().equals(activeResourceId);
            view.setVisibility(active ? View.VISIBLE : View.GONE);
            WebViewWork.setEmbeddedLessonGeckoActive(view, active, reason);
        }
    }

    private boolean activateFusionWebGeckoViewer(String resourceId, String reason) {
        String safeId = resourceId == null ? "" : resourceId.trim();
        GeckoView view = fusionWebGeckoCache.get(safeId);
        // An empty ID is rejected even if the map holds a viewer under "".
        if (safeId.isEmpty() || view == null || view.getParent() == null) return false;
        // All WebViews are hidden, including an uncached current one. webView itself is not
        // reassigned, so it still refers to the last WebView.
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
     * The URL is taken in priority order: fusionWebUrl, webUrl, url, then the first tab whose
     * resourceId equals fusionActiveResourceId and has a non-empty url. A parse failure returns
     * "".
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
     * This returns true once a Gecko viewer is shown, even if its load failed. It returns false
     * for non-web payloads, an empty ID, a missing URL, or a failed view creation.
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
        if (cached != null && cached.getParent() != null) {
            activateFusionWebGeckoViewer(resourceId, "web-cache-hit");
            // A cached Gecko viewer is treated as ready at once. It is not reloaded, even if the
            // URL in the payload has changed.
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
        // The type is stored as "WebUrl" even when the payload said "Web".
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
        // Readiness becomes true only if the load call reports success; otherwise the Gecko viewer
        // stays cached with pageFinished and bridgeReady false.
        boolean loaded = WebViewWork.loadEmbeddedLessonGeckoUrl(newView, currentUrl, resourceId);
        if (loaded) { pageFinished = true; bridgeReady = true; PdfClassSyncManager.setViewerReady(true); }
        ensureFusionLayoutOrder("web-gecko-cache-add");
        Log.i("PdfClassViewer", "FUSION_WEB_GECKO_CACHE_ADD resource=" + resourceId
                + " url=" + currentUrl + " loaded=" + loaded
                + " cacheCount=" + fusionWebGeckoCache.size());
        return true;
    }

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

        // On an owner mismatch only the map entry is removed; the ready sets keep the ID.
        if (cached != null && cached.getParent() != null) {
            String boundOwner = getFusionViewerOwner(cached);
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
            // A cache hit is ready only if this resource earlier reached ready. If it did not, the
            // view is not applied and readiness is reported false.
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
        // A new viewer starts unready even if this ID was once marked ready under an earlier
        // viewer.
        fusionPdfReadyResourceIds.remove(resourceId);
        fusionViewerReadyResourceIds.remove(resourceId);
        pageFinished = false;
        bridgeReady = false;
        currentUrl = "";
        pendingLoadUrl = "";
        // -1 and 0 reset the initial-ready tracking for the new viewer.
        initialReadyGeneration = -1;
        initialReadyAttempts = 0;
        loadGeneration++;
        PdfClassSyncManager.setViewerReady(false);
        pendingInitialOpenViewJson = combinedPayload == null ? "" : combinedPayload;
        // Restore is awaited only when there is a payload to restore.
        waitingForInitialOpenRestore = !pendingInitialOpenViewJson.isEmpty();
        // No load starts without a URL; the viewer then stays blank with currentUrl "".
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


}
