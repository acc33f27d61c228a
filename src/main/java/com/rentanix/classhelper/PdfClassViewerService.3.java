package com.rentanix.classhelper;

import android.app.Service;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.mozilla.geckoview.GeckoView;

public class PdfClassViewerService extends Service implements PdfClassSyncManager.Listener {

    private FrameLayout contentHost;

    private LinearLayout fusionTabBar;

    private HorizontalScrollView fusionTabScroll;

    private FrameLayout rootView;

    private WebView webView;

    /**
     * 현재 수업의 탭별 WebView 본문 캐시 (resourceId -> WebView).
     *
     * 캐시는 resourceId -> WebView 1:1이어야 하므로 "viewer -> 소유 resource" 역참조를 함께 유지하고,
     * 소유권이 다른 resource가 같은 viewer를 재사용하려는 순간 즉시 차단/복구한다.
     */
    private final LinkedHashMap<String, WebView> fusionPdfWebViewCache = new LinkedHashMap<>();

    /**
     * Keyed by resourceId like the WebView cache. Tab taps and restores check this cache first.
     */
    private final LinkedHashMap<String, GeckoView> fusionWebGeckoCache = new LinkedHashMap<>();

    /**
     * Ids whose bound viewer is ready and whose type is PDF-like.
     */
    private final LinkedHashSet<String> fusionPdfReadyResourceIds = new LinkedHashSet<>();

    /**
     * Ids whose bound viewer is ready, for any type.
     */
    private final LinkedHashSet<String> fusionViewerReadyResourceIds = new LinkedHashSet<>();

    /**
     * Keyed by view identity, not by equals/hashCode. This is the inverse of
     * fusionPdfWebViewCache.
     */
    private final IdentityHashMap<WebView, String> fusionViewerOwnerByView = new IdentityHashMap<>();

    /**
     * Recorded type per resource, "" when none was given.
     */
    private final LinkedHashMap<String, String> fusionViewerTypeByResource = new LinkedHashMap<>();

    /**
     * The resource most recently marked ready.
     */
    private String fusionPdfActiveCachedResourceId = "";

    /** 학생 단말에서 수동으로 열어 본 수업 탭. 선생님 탭을 따라갈 때는 선생님의 활성 탭으로 맞춘다. */
    private String studentSelectedResourceId = "";

    private String currentUrl = "";

    private boolean destroying = false;

    /**
     * Starts in follow mode, where tabs are not tappable and the teacher's active tab is shown.
     */
    private boolean followTeacher = true;

    /**
     * Shown means a fixed 46 dp height plus VISIBLE. Hidden only sets GONE and leaves the height
     * as it was. A posted pass re-applies the shown state after layout, because height or
     * visibility may not have stuck on the first pass.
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
            // Used only in the log line.
            final int expectedHeight = visible ? dp(46) : 0;
            targetScroll.post(() -> {
                // Every deferred step bails once the service is destroying or a different scroll
                // view has become the tab line.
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
     * Schedules four repair passes at 0, 80, 220 and 500 ms, reusing the same views rather than
     * rebuilding them. Each pass re-reads the tab snapshot and does nothing if fewer than two tabs
     * remain.
     */
    private void stabilizeFusionTabLineAfterRefresh(final String reason) {
        final HorizontalScrollView scrollView = fusionTabScroll;
        final LinearLayout bar = fusionTabBar;
        if (scrollView == null || bar == null || destroying) return;
        List<FusionLessonTabState.TabInfo> tabs = FusionLessonTabState.snapshot();
        // A null snapshot or one with fewer than two tabs schedules nothing.
        if ((tabs == null ? 0 : tabs.size()) < 2) return;

        // 탭이 2개 이상일 때 같은 ScrollView/LinearLayout을 그대로 둔 채
        // 여러 번 지연해서 높이/가시성을 복구하고 다시 배치/그리기를 요청한다.
        final long[] delays = new long[] {0L, 80L, 220L, 500L};
        for (int attempt = 0; attempt < delays.length; attempt++) {
            final long delay = delays[attempt];
            final int attemptNumber = attempt + 1;
            scrollView.postDelayed(() -> {
                // The captured scroll view and bar must still be the current ones, or the pass is
                // dropped.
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
                // Logs only on a repair, a zero height or the final attempt, so one call writes at
                // most four lines.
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

    private void refreshFusionTabBar() {
        ensureFusionLayoutOrder("refresh-tab-bar");
        LinearLayout bar = fusionTabBar;
        HorizontalScrollView scroll = fusionTabScroll;
        if (bar == null || scroll == null || destroying) return;
        // Off the main thread the whole refresh is reposted to the scroll view's queue, so views
        // are only touched on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            scroll.post(this::refreshFusionTabBar);
            return;
        }
        List<FusionLessonTabState.TabInfo> tabs = FusionLessonTabState.snapshot();
        String activeResourceId = FusionLessonTabState.getActiveResourceId();
        String displayResourceId = activeResourceId;
        boolean studentManual = !followTeacher;
        // In manual mode the student's pick survives only while it is still one of the tabs.
        // Otherwise it falls back to the teacher's active tab. In follow mode it is overwritten on
        // every refresh, so switching to manual starts from the teacher's tab.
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
            // If both ids are empty, the displayed id stays the teacher's active one.
            if (!TextUtils.isEmpty(studentSelectedResourceId)) {
                displayResourceId = studentSelectedResourceId;
            }
        } else {
            studentSelectedResourceId = activeResourceId;
        }
        // Old tabs are cleared before the visibility check. With fewer than two tabs the bar is
        // left empty and hidden.
        bar.removeAllViews();
        boolean visible = tabs != null && tabs.size() >= 2;
        applyFusionTabLineVisibility(
                visible,
                tabs == null ? 0 : tabs.size(),
                "refresh-tab-bar");
        if (!visible) return;
        TextView activeTab = null;
        for (FusionLessonTabState.TabInfo tab : tabs) {
            // Null tabs and tabs without an id are skipped, so the child count can be lower than
            // the snapshot size.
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
            // Tabs are tappable only in manual mode. The listener still rechecks followTeacher at
            // tap time, because the mode can change after the bar is built.
            tv.setClickable(studentManual);
            tv.setFocusable(studentManual);
            if (studentManual) {
                final String tappedResourceId = tab.resourceId;
                final String tappedResourceType = tab.resourceType;
                tv.setOnClickListener(v -> {
                    if (followTeacher || destroying) return;
                    // A tap on a resource with no cached viewer in either cache is ignored and
                    // leaves the selection unchanged. When both caches hold the id, the Gecko
                    // viewer wins.
                    if (!fusionPdfWebViewCache.containsKey(tappedResourceId)
                            && !fusionWebGeckoCache.containsKey(tappedResourceId)) {
                        Log.w("PdfClassViewer", "FUSION_STUDENT_TAB_CLICK_CACHE_MISS resource=" + tappedResourceId);
                        return;
                    }
                    studentSelectedResourceId = tappedResourceId;
                    if (fusionWebGeckoCache.containsKey(tappedResourceId)) {
                        activateFusionWebGeckoViewer(tappedResourceId, "student-tab-click");
                    } else {
                        activateFusionViewer(tappedResourceId, tappedResourceType, "student-tab-click");
                    }
                    // Rebuilds the bar so the highlight moves to the tapped tab.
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
        if (activeTab != null) {
            final TextView selectedTab = activeTab;
            scroll.post(() -> {
                // Skipped if the scroll view was replaced or this tab was removed by a later
                // refresh before the post ran.
                if (destroying || fusionTabScroll != scroll || selectedTab.getParent() == null) return;
                // Scrolls so the active tab sits 12 dp from the left edge, clamped to [0, bar
                // width - scroll width]. For example, if dp(12) is 36 px and the tab's left is 500
                // px, x is 464. A 1200 px bar in a 1000 px scroll caps it at 200.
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
     * In manual mode, re-activates the student's own tab unless it is the teacher's excluded
     * resource. The Gecko viewer is preferred. If the id is in neither cache, nothing happens and
     * nothing is logged.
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
            // An unknown recorded type is passed as "".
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
        // Always returns true and shows nothing. Only title is read, and only for the log.
        Log.w("PdfClassViewer",
                "fusion mirror command ignored: subject lesson uses WebView resources only title="
                        + title);
        return true;
    }

    /**
     * Matches after trimming and ignoring case, so " pdf " counts. AiQuiz also takes the PDF path.
     * Null gives false.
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
     * A null, blank or malformed payload, or one without the type field, gives false instead of
     * throwing.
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

    private boolean isPowerPointFusionType(String fusionActiveResourceType) {
        if (fusionActiveResourceType == null) return false;

        String type = fusionActiveResourceType.trim();

        return "PowerPoint".equalsIgnoreCase(type)
                || "PPT".equalsIgnoreCase(type);
    }

    /**
     * Type precedence is the payload field, then the recorded type of the resource owning the
     * attached webView, then the tab state's active type. Never returns null, and an empty string
     * means no source knew the type.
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
     * Returns the trimmed id, or "" for a null, blank or malformed payload or a missing key.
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

    /**
     * Returns the trimmed type, or "" for a null, blank or malformed payload or a missing key.
     */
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
     * Keeps fusionPdfWebViewCache and fusionViewerOwnerByView as exact inverses. Returns false for
     * an empty or blank id, a null viewer, or a viewer owned by another resource. On true, the
     * viewer is owned by the trimmed id, the type is recorded ("" for null) and the cache maps the
     * id to the viewer.
     */
    private boolean bindFusionViewerOwner(
            String resourceId,
            String resourceType,
            WebView viewer,
            String reason
    ) {
        // Ids are compared trimmed, so " r1 " and "r1" bind the same entry.
        String cleanResourceId = resourceId == null ? "" : resourceId.trim();
        if (cleanResourceId.isEmpty() || viewer == null) return false;

        // A viewer already owned by a different resource is never handed over. The call returns
        // false, so the caller skips readiness and the existing resourceId -> WebView pairing
        // stays intact.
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
        // Rebinding a resource to a new viewer drops the old viewer's owner entry. Without this,
        // the old viewer would stay claimed and could never be bound to another resource.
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

        // Sweeps any other key that still points at this viewer, so each viewer is cached under
        // exactly one resourceId. The owner check above rejects a conflicting owner first, so this
        // only runs when the cache and the reverse map have drifted apart. An alias loses its
        // cache entry, both ready flags and its type.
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
     * The resource comes from the viewer's owner entry, not from the payload. A viewer that was
     * never bound resolves to "" and is skipped without touching any ready set.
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

        // Every bound type counts as viewer-ready, and it also becomes the active cached resource.
        // Only PDF-like types enter the PDF ready set.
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
            // Clears a PDF-ready flag left from when this resource was recorded with a PDF-like
            // type.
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

}
