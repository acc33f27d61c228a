package com.rentanix.classhelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The teacher's fusion lesson as the PDF class viewer shows it: the lesson's resource tabs
 * ("fusionTabs": resourceId, resourceType, title, url), the resource the teacher has active and
 * the fusion generation. PdfClassViewerService and PdfClassSyncManager read it from any thread.
 */
public final class FusionLessonTabState {

    /** One resource tab of the lesson. */
    public static final class TabInfo {
        public final String resourceId;
        public final String resourceType;
        public final String title;

        TabInfo(String resourceId, String resourceType, String title) {
            this.resourceId = resourceId;
            this.resourceType = resourceType;
            this.title = title;
        }
    }

    private static boolean active;
    private static long generation;
    private static String activeResourceId = "";
    private static String activeResourceType = "";
    private static List<TabInfo> tabs = Collections.emptyList();

    private FusionLessonTabState() {
    }

    /**
     * Takes a PDF class payload. Only a fusion payload (an active resource id or a tab list)
     * counts. Like PdfClassSyncManager, generation 0 means absent, and a lower generation than the
     * current one is stale unless the payload is authoritative. A payload without tabs keeps the
     * tabs it had. Returns true when the state was taken.
     */
    public static synchronized boolean accept(String json) {
        JSONObject obj;
        try {
            obj = new JSONObject(json == null ? "" : json);
        } catch (Throwable ignored) {
            return false;
        }
        String resourceId = obj.optString("fusionActiveResourceId", "").trim();
        JSONArray tabArray = obj.optJSONArray("fusionTabs");
        if (resourceId.isEmpty() && tabArray == null) return false;
        long incomingGeneration = obj.optLong("fusionGeneration", 0L);
        if (!obj.optBoolean("fusionAuthoritative", false)
                && incomingGeneration > 0 && generation > 0 && incomingGeneration < generation) {
            return false;
        }
        if (incomingGeneration > 0) generation = incomingGeneration;
        if (tabArray != null) {
            List<TabInfo> list = new ArrayList<>();
            for (int i = 0; i < tabArray.length(); i++) {
                JSONObject tab = tabArray.optJSONObject(i);
                if (tab == null) continue;
                list.add(new TabInfo(tab.optString("resourceId", "").trim(),
                        tab.optString("resourceType", "").trim(),
                        tab.optString("title", "").trim()));
            }
            tabs = Collections.unmodifiableList(list);
        }
        activeResourceId = resourceId;
        activeResourceType = obj.optString("fusionActiveResourceType", "").trim();
        // Without a type in the payload, the active tab's type stands for it.
        if (activeResourceType.isEmpty()) {
            for (TabInfo tab : tabs) {
                if (tab.resourceId.equals(resourceId)) activeResourceType = tab.resourceType;
            }
        }
        active = true;
        return true;
    }

    public static synchronized void clear() {
        active = false;
        generation = 0L;
        activeResourceId = "";
        activeResourceType = "";
        tabs = Collections.emptyList();
    }

    public static synchronized boolean isActive() {
        return active;
    }

    public static synchronized long getGeneration() {
        return generation;
    }

    public static synchronized String getActiveResourceId() {
        return activeResourceId;
    }

    public static synchronized String getActiveResourceType() {
        return activeResourceType;
    }

    public static synchronized List<TabInfo> snapshot() {
        return tabs;
    }

    /** The title of the overlay tab that holds the viewer: the PDF class's own, or the fusion lesson's. */
    public static synchronized String getContainerTitle() {
        return active ? "융합수업" : PdfClassViewerService.TAB_TITLE;
    }

    public static String typeLabel(String resourceType) {
        String type = resourceType == null ? "" : resourceType.trim();
        if (type.isEmpty()) return "자료";
        if (type.equalsIgnoreCase("Pdf")) return "PDF";
        if (type.equalsIgnoreCase("AiQuiz")) return "AI 퀴즈";
        if (type.equalsIgnoreCase("PowerPoint") || type.equalsIgnoreCase("PPT")) return "PPT";
        if (type.equalsIgnoreCase("WebUrl") || type.equalsIgnoreCase("Web")) return "웹";
        if (type.equalsIgnoreCase("ActivityBoard") || type.equalsIgnoreCase("Board")) return "활동 보드";
        if (type.equalsIgnoreCase("Padlet")) return "패들렛";
        return type;
    }

    /** The tab's title, or its resource id when it has none. */
    public static String displayTitle(TabInfo tab) {
        return tab.title.isEmpty() ? tab.resourceId : tab.title;
    }

    /** PDF is the plain kind of resource; every other known type is named before the title. */
    public static boolean showTypePrefix(String resourceType) {
        String type = resourceType == null ? "" : resourceType.trim();
        return !type.isEmpty() && !type.equalsIgnoreCase("Pdf");
    }
}
