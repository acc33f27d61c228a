/*
 * Takes PDF-class commands (open, view, stroke, permission, clear, end), drops stale ones by
 * session, fusion generation, fusion resource, view sequence and stroke id, and keeps the latest
 * open, view and permission JSON plus a stroke history as a snapshot that can be replayed. Each
 * command that passes goes to the registered Listener on the main thread; with no listener,
 * strokes and clears are queued for setListener and other types are broadcast inside the app. All
 * state is static and shared, and separate lock objects guard the stroke ids, the pending queue,
 * the snapshot and the alias set. An accepted open sets the active flag that replay,
 * replayViewerState, ensureViewerAlive and reportViewerHealth depend on, and it starts a
 * main-looper watchdog that restarts a missing viewer and reports its health. A full end clears
 * all of this state.
 */
package com.rentanix.classhelper;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Receives PDF class commands immediately and holds an authoritative replay snapshot. */
public final class PdfClassSyncManager {

    /**
     * Broadcast action used both for live commands and for replayed state; every send sets this
     * app's package, so only this app receives it.
     */
    public static final String ACTION = "com.wintech.aiclass.PDF_CLASS_SYNC";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_JSON = "json";

    /**
     * Callbacks are always posted to the main looper by this class, never made on the caller's
     * thread; json is passed through as the raw command text.
     */
    public interface Listener {
        void onPdfClassSync(String type, String json);
    }

    /**
     * Guards receivedStrokeIds, the set of stroke ids already accepted, which is used to drop
     * repeated strokes.
     */
    private static final Object strokeGate = new Object();
    private static final LinkedHashSet<String> receivedStrokeIds = new LinkedHashSet<>();
    private static final Object pendingGate = new Object();
    /**
     * Stroke and clear commands that arrived while no listener was set, in arrival order;
     * setListener drains it and an accepted open empties it.
     */
    private static final List<PendingEvent> pendingEvents = new ArrayList<>();
    private static final Object stateGate = new Object();
    /**
     * Maps strokeId to stroke JSON in insertion order so replayViewerState can redraw strokes in
     * the order they arrived; clear commands remove entries from it.
     */
    private static final LinkedHashMap<String, String> strokeHistory = new LinkedHashMap<>();

    private static volatile Listener listener;
    /**
     * Set by an accepted open and cleared by a full end; replay, replayViewerState,
     * ensureViewerAlive, reportViewerHealth and the watchdog all do nothing while it is false.
     */
    private static volatile boolean active;
    /**
     * True after an END that asks to suspend or preserve state; only a later open sets it back to
     * false, so replay stays blocked until then.
     */
    private static volatile boolean suspended;
    /**
     * Set through setViewerReady and reset on a fusion resource or generation change and on END;
     * isPdfReady uses it with pdfClassUrl.
     */
    private static volatile boolean viewerReady;
    private static volatile Context appContext;
    /**
     * elapsedRealtime of the last accept call, reported as lastCommandAgoMs in health reports.
     */
    private static volatile long lastCommandUptime;
    /**
     * Time of the last health report sent; only watchdog reports are throttled against it.
     */
    private static volatile long lastViewerHealthSentUptime;
    /**
     * Time of the last watchdog recovery attempt, so restarts happen at most once per 15 s.
     */
    private static volatile long lastRecoveryAttemptUptime;
    /**
     * URL and time of the last viewer launch; launchHttpViewer skips a relaunch of the same URL
     * within 1200 ms.
     */
    private static volatile String lastLaunchedUrl = "";
    private static volatile long lastLaunchAt;

    /** Current session; other session ids opened for the same fusion plan are kept as aliases. */
    private static volatile String currentSessionId = "";
    /**
     * Fusion plan of the current session; an open with the same plan but another session id is
     * folded into the current session.
     */
    private static volatile String currentFusionPlanId = "";
    private static final Object FUSION_ALIAS_GATE = new Object();
    /**
     * Session ids that count as the current session; non-open commands carrying one of them are
     * rewritten to currentSessionId instead of being dropped.
     */
    private static final Set<String> fusionSessionAliases = new HashSet<>();
    /**
     * Highest view sequence accepted; a view with sequence 0 does not change it, and it is reset
     * to 0 whenever the session, resource or generation changes.
     */
    private static volatile long lastAcceptedViewSequence;
    /**
     * Incremented on each accepted open; used only in logs and health reports.
     */
    private static volatile long stateGeneration;
    /**
     * Generation of the last open that carried a positive fusionGeneration; any command with a
     * lower positive generation is dropped unless it is an authoritative open.
     */
    private static volatile long currentFusionGeneration;
    private static volatile String currentFusionResourceId = "";
    /**
     * Identity string of the last accepted open, compared by the duplicate-open check.
     */
    private static volatile String lastAcceptedOpenIdentity = "";

    /**
     * Snapshot of the last open after URL and session rewriting; replay sends it first and
     * ensureViewerAlive restarts the viewer with it.
     */
    private static volatile String lastOpenJson = "";
    private static volatile String lastViewJson = "";
    private static volatile String lastPermissionJson = "";
    /**
     * pdfUrl read from the last open; empty until an open is parsed, and cleared by a full end.
     */
    private static volatile String pdfClassUrl = "";
    private static volatile String readyPdfPath = "";
    private static volatile String readyPdfName = "";

    /**
     * Runs the watchdog on the main thread so it is ordered with the listener dispatches posted to
     * the same looper.
     */
    private static final Handler recoveryHandler = new Handler(Looper.getMainLooper());
    /**
     * Once started, this task re-posts itself every 10 s whether or not a class is active; its
     * body does work only while active and not suspended.
     */
    private static final Runnable recoveryWatch = new Runnable() {
        @Override public void run() {
            try {
                Context ctx = appContext;
                if (ctx != null && active && !suspended) {
                    boolean alive = PdfClassViewerService.hasActiveInstance();
                    boolean attached = PdfClassViewerService.hasRegisteredOverlay();
                    // Recovery is needed when either the service instance or its overlay is
                    // missing, not only when both are.
                    if (!alive || !attached) {
                        long now = SystemClock.elapsedRealtime();
                        // Throttles restarts: with ticks every 10 s and a 15 s gap, a viewer that
                        // stays missing is restarted on about every second tick, for example at 0
                        // s and 20 s but not 10 s.
                        if (now - lastRecoveryAttemptUptime >= 15000L) {
                            lastRecoveryAttemptUptime = now;
                            Log.e("PdfClassRecovery", "viewer missing; auto recover"
                                    + " serviceAlive=" + alive
                                    + " tabAlive=" + attached
                                    + " session=" + currentSessionId
                                    + " generation=" + stateGeneration
                                    + " appConn=" + App.CONN);
                            ensureViewerAlive(ctx, "watchdog-missing");
                        }
                    }
                    // Runs on every tick; reportViewerHealth throttles watchdog reports to one per
                    // 9 s, so the 10 s tick normally lets each one through.
                    reportViewerHealth(ctx, "manager-watchdog", viewerReady, attached, alive);
                }
            } catch (Throwable t) {
                Log.e("PdfClassRecovery", "recovery watch failed", t);
            }
            // Re-posted outside the try so a failing tick does not stop the watchdog.
            recoveryHandler.postDelayed(this, 10000L);
        }
    };

    private PdfClassSyncManager() {
    }

    /**
     * Drops stale commands, folds alias sessions into the current one, updates the snapshot for
     * the command type, then dispatches or queues the command. Returning early drops the command
     * entirely: nothing is stored, dispatched or broadcast.
     */
    public static void accept(Context context, String type, String json) {
        if (context == null) return;
        // Stored so the watchdog and setViewerReady can act without a caller-supplied context.
        appContext = context.getApplicationContext();
        if (json == null) json = "";
        lastCommandUptime = SystemClock.elapsedRealtime();

        try {
            // Reads return empty or 0 on unparsable JSON, so a command with no session id or
            // generation passes the session and generation checks below.
            String incomingSessionId = readSessionId(json);
            long incomingFusionGeneration = readFusionGeneration(json);
            String incomingFusionResourceId = "";
            boolean incomingFusionAuthoritative = false;
            String incomingFusionPlanId = "";
            // A parse failure here leaves the resource id, plan id and authoritative flag at their
            // defaults, so the fusion checks treat the command as non-fusion.
            try {
                JSONObject incomingOrigin = new JSONObject(json);
                incomingFusionResourceId = incomingOrigin
                        .optString("fusionActiveResourceId", "").trim();
                incomingFusionAuthoritative = incomingOrigin
                        .optBoolean("fusionAuthoritative", false);
                incomingFusionPlanId = incomingOrigin
                        .optString("fusionPlanId", "").trim();
            } catch (Throwable ignored) {
            }
            // An open for the same fusion plan under a different session id is treated as the
            // current session, not as a new one, so strokes and view state survive the change.
            if ("open".equals(type)
                    && !incomingFusionPlanId.isEmpty()
                    && incomingFusionPlanId.equals(currentFusionPlanId)
                    && !currentSessionId.isEmpty()
                    && !incomingSessionId.isEmpty()
                    && !incomingSessionId.equals(currentSessionId)) {
                // Both ids are recorded as aliases. The open branch below keeps this set while
                // the session stays the same.
                synchronized (FUSION_ALIAS_GATE) {
                    fusionSessionAliases.add(incomingSessionId);
                    fusionSessionAliases.add(currentSessionId);
                }
                try {
                    // The JSON is rewritten so the snapshot and listener see currentSessionId; if
                    // this throws, incomingSessionId stays different and the open below replaces
                    // the session.
                    JSONObject obj = new JSONObject(json);
                    obj.put("sessionId", currentSessionId);
                    json = obj.toString();
                    Log.w("PdfClassSync", "FUSION_SESSION_NORMALIZED_SAME_PLAN"
                            + " plan=" + incomingFusionPlanId
                            + " originalSession=" + incomingSessionId
                            + " normalizedSession=" + currentSessionId
                            + " resource=" + incomingFusionResourceId
                            + " generation=" + incomingFusionGeneration);
                    incomingSessionId = currentSessionId;
                } catch (Throwable t) {
                    Log.e("PdfClassSync", "FUSION_SESSION_NORMALIZE_FAILED"
                            + " plan=" + incomingFusionPlanId, t);
                }
            } else if (!"open".equals(type)
                    && !"end".equals(type)
                    && !incomingSessionId.isEmpty()
                    && !currentSessionId.isEmpty()
                    && !incomingSessionId.equals(currentSessionId)) {
                boolean knownFusionAlias;
                synchronized (FUSION_ALIAS_GATE) {
                    knownFusionAlias = fusionSessionAliases.contains(incomingSessionId);
                }
                if (knownFusionAlias) {
                    try {
                        JSONObject obj = new JSONObject(json);
                        obj.put("sessionId", currentSessionId);
                        json = obj.toString();
                        Log.i("PdfClassSync", "FUSION_SESSION_ALIAS_NORMALIZED"
                                + " type=" + type
                                + " originalSession=" + incomingSessionId
                                + " normalizedSession=" + currentSessionId
                                + " resource=" + incomingFusionResourceId);
                        incomingSessionId = currentSessionId;
                    } catch (Throwable t) {
                        Log.e("PdfClassSync", "FUSION_SESSION_ALIAS_NORMALIZE_FAILED type=" + type, t);
                    }
                }
            }

            // An authoritative open may reset fusion tracking when it starts a new session or
            // carries a lower generation than the current one.
            boolean authoritativeOpen = "open".equals(type) && incomingFusionAuthoritative;
            boolean authoritativeSessionReplace = authoritativeOpen
                    && !incomingSessionId.isEmpty()
                    && !incomingSessionId.equals(currentSessionId);
            // Example: current generation 7 and an authoritative open with generation 3 gives a
            // rebase, so the tracked generation becomes 0 and this open can then set it to 3.
            boolean authoritativeGenerationRebase = authoritativeOpen
                    && incomingFusionGeneration > 0
                    && currentFusionGeneration > 0
                    && incomingFusionGeneration < currentFusionGeneration;
            if (authoritativeSessionReplace || authoritativeGenerationRebase) {
                Log.w("PdfClassSync", "FUSION_GEN_AUTHORITATIVE_REBASE"
                        + " reason=" + (authoritativeSessionReplace
                        ? "session-replace" : "lower-authoritative-open")
                        + " oldSession=" + currentSessionId
                        + " newSession=" + incomingSessionId
                        + " oldGeneration=" + currentFusionGeneration
                        + " incomingGeneration=" + incomingFusionGeneration
                        + " oldResource=" + currentFusionResourceId
                        + " incomingResource=" + incomingFusionResourceId);
                // Resetting these before the stale checks keeps this open from being judged
                // against the old generation, resource, view sequence or open identity.
                currentFusionGeneration = 0L;
                currentFusionResourceId = "";
                lastViewJson = "";
                lastAcceptedViewSequence = 0L;
                lastAcceptedOpenIdentity = "";
            }

            Log.i("PdfClassSync", "accept type=" + type
                    + " incomingSession=" + incomingSessionId
                    + " currentSession=" + currentSessionId
                    + " active=" + active
                    + " viewerReady=" + viewerReady
                    + " fusionGeneration=" + incomingFusionGeneration + "/" + currentFusionGeneration);

            // Checked after alias rewriting, so alias commands already carry the current session
            // here; an empty id on either side always passes.
            boolean staleSession = !"open".equals(type)
                    && !"end".equals(type)
                    && !incomingSessionId.isEmpty()
                    && !currentSessionId.isEmpty()
                    && !incomingSessionId.equals(currentSessionId);
            if (staleSession) {
                Log.w("PdfClassSync", "stale command ignored type=" + type
                        + " incomingSession=" + incomingSessionId
                        + " currentSession=" + currentSessionId);
                return;
            }
            // Example: current generation 5 and a view with generation 4 is dropped; generation 0
            // or missing passes; a non-authoritative open with generation 4 is also dropped.
            boolean staleFusionGeneration = !authoritativeOpen
                    && incomingFusionGeneration > 0
                    && currentFusionGeneration > 0
                    && incomingFusionGeneration < currentFusionGeneration;
            if (staleFusionGeneration) {
                Log.w("PdfClassSync", "stale fusion command ignored type=" + type
                        + " incomingGeneration=" + incomingFusionGeneration
                        + " currentGeneration=" + currentFusionGeneration
                        + " authoritative=" + incomingFusionAuthoritative);
                return;
            }
            // Only a strictly lower generation is stale; a differing resource id
            // also marks a non-open, non-end command as stale.
            boolean staleFusionResource = !"open".equals(type)
                    && !"end".equals(type)
                    && !incomingFusionResourceId.isEmpty()
                    && !currentFusionResourceId.isEmpty()
                    && !incomingFusionResourceId.equals(currentFusionResourceId);
            if (staleFusionResource) {
                Log.w("PdfClassSync", "stale fusion resource command ignored type=" + type
                        + " incomingResource=" + incomingFusionResourceId
                        + " currentResource=" + currentFusionResourceId
                        + " generation=" + incomingFusionGeneration + "/" + currentFusionGeneration);
                return;
            }

            // The open branch: duplicate check, fusion transition resets, session switch, then an
            // in-place switch or a viewer launch.
            if ("open".equals(type)) {
                try {
                    JSONObject openObj = new JSONObject(json);
                    String rawUrl = openObj.optString("pdfUrl", "").trim();
                    // Rewritten before buildOpenIdentity, so the identity and stored snapshots
                    // hold the URL of the connected server.
                    String connectedUrl = NetworkHostUtil.rewriteUrlToConnectedServer(rawUrl);
                    if (!connectedUrl.equals(rawUrl)) {
                        openObj.put("pdfUrl", connectedUrl);
                        json = openObj.toString();
                    }
                } catch (Throwable t) {
                    Log.w("PdfClassSync", "PDF URL correction failed before duplicate check", t);
                }

                String openIdentity = buildOpenIdentity(json);
                // A duplicate is ignored only while the viewer service and its overlay both exist;
                // otherwise the same open is processed again and relaunches the viewer.
                boolean viewerHealthy = active && !suspended
                        && PdfClassViewerService.hasActiveInstance()
                        && PdfClassViewerService.hasRegisteredOverlay();
                String incomingFusionActiveResourceId = "";
                String incomingFusionActiveResourceType = "";
                try {
                    JSONObject incomingOpen = new JSONObject(json);
                    incomingFusionActiveResourceId = incomingOpen
                            .optString("fusionActiveResourceId", "").trim();
                    incomingFusionActiveResourceType = incomingOpen
                            .optString("fusionActiveResourceType", "").trim();
                } catch (Throwable ignored) {
                }
                // Compares the open's active fusion resource with FusionLessonTabState; the type
                // comparison ignores case.
                boolean sameActiveFusionResource = !incomingFusionActiveResourceId.isEmpty()
                        && incomingFusionActiveResourceId.equals(FusionLessonTabState.getActiveResourceId())
                        && incomingFusionActiveResourceType.equalsIgnoreCase(FusionLessonTabState.getActiveResourceType());
                // A duplicate open needs all of: authoritative, a non-empty identity equal to the
                // last one, a healthy viewer and a matching active resource; it then only requests
                // a bridge probe.
                if (authoritativeOpen
                        && !openIdentity.isEmpty()
                        && openIdentity.equals(lastAcceptedOpenIdentity)
                        && viewerHealthy
                        && sameActiveFusionResource) {
                    Log.i("PdfClassSync", "duplicate fusion OPEN ignored identity=" + openIdentity
                            + " active=" + incomingFusionActiveResourceId
                            + " type=" + incomingFusionActiveResourceType
                            + " viewerReady=" + viewerReady);
                    PdfClassViewerService.requestBridgeProbe("duplicate-open");
                    return;
                }
                // Example: current generation 5 and an open with generation 6 sets
                // generationChanged; an open without a generation (0) never does.
                boolean resourceChanged = !incomingFusionResourceId.isEmpty()
                        && !incomingFusionResourceId.equals(currentFusionResourceId);
                boolean generationChanged = incomingFusionGeneration > 0
                        && incomingFusionGeneration != currentFusionGeneration;
                if (resourceChanged || generationChanged) {
                    synchronized (stateGate) {
                        lastViewJson = "";
                        lastAcceptedViewSequence = 0L;
                    }
                    Log.i("PdfClassSync", "fusion VIEW sequence reset resourceChanged=" + resourceChanged
                            + " generationChanged=" + generationChanged
                            + " oldResource=" + currentFusionResourceId
                            + " newResource=" + incomingFusionResourceId
                            + " oldGeneration=" + currentFusionGeneration
                            + " newGeneration=" + incomingFusionGeneration);
                }
                // The viewer must report ready again through setViewerReady after a resource or
                // generation change.
                if (resourceChanged || generationChanged) {
                    viewerReady = false;
                    Log.i("PdfClassRecovery", "viewerReady reset for fusion transition"
                            + " resourceChanged=" + resourceChanged
                            + " generationChanged=" + generationChanged
                            + " oldResource=" + currentFusionResourceId
                            + " newResource=" + incomingFusionResourceId
                            + " oldGeneration=" + currentFusionGeneration
                            + " newGeneration=" + incomingFusionGeneration);
                }
                if (!incomingFusionResourceId.isEmpty()) {
                    currentFusionResourceId = incomingFusionResourceId;
                }
                // The open JSON also becomes the view snapshot, so a replay right after an open
                // restores its starting page and scroll.
                lastOpenJson = json;
                lastViewJson = json;
                lastAcceptedOpenIdentity = openIdentity;
                // A missing or zero generation keeps the previous currentFusionGeneration.
                if (incomingFusionGeneration > 0) {
                    long oldFusionGeneration = currentFusionGeneration;
                    currentFusionGeneration = incomingFusionGeneration;
                    Log.i("PdfClassSync", "FUSION_GEN_SET source=ADMIN_OPEN"
                            + " old=" + oldFusionGeneration
                            + " new=" + currentFusionGeneration
                            + " resource=" + incomingFusionResourceId
                            + " authoritative=" + incomingFusionAuthoritative);
                }
                active = true;
                suspended = false;
                stateGeneration++;
                // Restarts the watchdog timer so its first tick comes 10 s after this open.
                startRecoveryWatch();

                // Read again because the JSON may have been rewritten to the current session
                // above.
                String sessionId = readSessionId(json);
                boolean sameSession;
                synchronized (stateGate) {
                    sameSession = sessionId.equals(currentSessionId);
                    // A new session discards stroke history and view ordering; the same session
                    // keeps its strokes.
                    if (!sameSession) {
                        strokeHistory.clear();
                        lastViewJson = "";
                        lastAcceptedViewSequence = 0L;
                    }
                    currentSessionId = sessionId;
                    if (!incomingFusionPlanId.isEmpty()) {
                        currentFusionPlanId = incomingFusionPlanId;
                    }
                    // An OPEN for a new session resets the alias set to just the current session.
                    synchronized (FUSION_ALIAS_GATE) {
                        if (!sameSession) {
                            fusionSessionAliases.clear();
                        }
                        if (!currentSessionId.isEmpty()) {
                            fusionSessionAliases.add(currentSessionId);
                        }
                    }
                    // The view snapshot cleared just above is set back to this open's JSON for a
                    // new session.
                    if (!sameSession) {
                        lastViewJson = json;
                        if (!incomingFusionResourceId.isEmpty()) {
                            currentFusionResourceId = incomingFusionResourceId;
                        }
                    }
                }
                // receivedStrokeIds has its own lock and is cleared after stateGate is released,
                // so the two locks are never held together.
                if (!sameSession) {
                    synchronized (strokeGate) {
                        receivedStrokeIds.clear();
                    }
                }
                // Queued strokes and clears are dropped on every accepted open, including one in
                // the same session.
                synchronized (pendingGate) {
                    pendingEvents.clear();
                }

                try {
                    JSONObject openObj = new JSONObject(json);
                    pdfClassUrl = openObj.optString("pdfUrl", "").trim();
                    lastOpenJson = json;
                } catch (Throwable t) {
                    pdfClassUrl = "";
                    Log.w("PdfClassSync", "PDF URL read failed", t);
                }
                // An in-place switch is tried only when the open sets fusionInPlace; if the switch
                // returns false, the viewer is launched as usual.
                boolean inPlace = false;
                try {
                    inPlace = new JSONObject(json).optBoolean("fusionInPlace", false);
                } catch (Throwable ignored) {
                }
                if (inPlace && PdfClassViewerService.switchFusionPdfInPlace(json)) {
                    Log.i("FusionLessonTabs", "PDF resource switched in-place session="
                            + currentSessionId + " generation=" + currentFusionGeneration);
                } else {
                    launchHttpViewer(context.getApplicationContext(), json);
                }
            } else if ("view".equals(type)) {
                // Views with a positive sequence are ordered; unsequenced views always replace the
                // snapshot.
                long sequence = readSequence(json);
                try {
                    Log.i("PdfClassViewTrace", "VIEW_SYNC_ACCEPT session="
                            + readSessionId(json)
                            + " seq=" + sequence
                            + " page=" + readPage(json, 1)
                            + " scroll=" + readScroll(json));
                } catch (Throwable ignored) {
                }
                // Example: last accepted sequence 10; incoming 10 or 9 is dropped and not
                // dispatched, 11 is stored; sequence 0 is stored without changing the counter.
                if (sequence > 0) {
                    synchronized (stateGate) {
                        if (sequence <= lastAcceptedViewSequence) return;
                        lastAcceptedViewSequence = sequence;
                        lastViewJson = json;
                    }
                } else {
                    lastViewJson = json;
                }
            } else if ("stroke".equals(type)) {
                String strokeId = "";
                try {
                    strokeId = new JSONObject(json).optString("strokeId", "").trim();
                } catch (Throwable ignored) {
                }
                // Strokes without an id are neither deduplicated nor recorded, but are still
                // dispatched below.
                if (!strokeId.isEmpty()) {
                    synchronized (strokeGate) {
                        // A repeated stroke id drops the whole command, so it is not dispatched
                        // again.
                        if (receivedStrokeIds.contains(strokeId)) return;
                        receivedStrokeIds.add(strokeId);
                        // At 4097 ids the whole set is emptied rather than trimmed, so any earlier
                        // id can be accepted again after that.
                        if (receivedStrokeIds.size() > 4096) receivedStrokeIds.clear();
                    }
                    synchronized (stateGate) {
                        strokeHistory.put(strokeId, json);
                        // History keeps the newest 4096 strokes; the first key in insertion order
                        // is the oldest one and is removed first.
                        while (strokeHistory.size() > 4096) {
                            String oldest = strokeHistory.keySet().iterator().next();
                            strokeHistory.remove(oldest);
                        }
                    }
                }
            } else if ("permission".equals(type)) {
                lastPermissionJson = json;
            } else if ("clear".equals(type)) {
                // Operation "all" clears everything, "remove" deletes the listed ids, and any
                // other value clears the strokes of one page.
                int page = readPage(json, 1);
                String operation = "page";
                List<String> removedIds = new ArrayList<>();
                try {
                    JSONObject obj = new JSONObject(json);
                    operation = obj.optString("operation", "page");
                    JSONArray ids = obj.optJSONArray("strokeIds");
                    if (ids != null) {
                        for (int i = 0; i < ids.length(); i++) {
                            String id = ids.optString(i, "").trim();
                            if (!id.isEmpty()) removedIds.add(id);
                        }
                    }
                } catch (Throwable ignored) {
                }
                synchronized (stateGate) {
                    if ("all".equals(operation)) {
                        strokeHistory.clear();
                    } else if ("remove".equals(operation)) {
                        for (String id : removedIds) strokeHistory.remove(id);
                    } else {
                        List<String> pageIds = new ArrayList<>();
                        for (Map.Entry<String, String> entry : strokeHistory.entrySet()) {
                            if (readPage(entry.getValue(), 1) == page) pageIds.add(entry.getKey());
                        }
                        for (String id : pageIds) strokeHistory.remove(id);
                    }
                }
                // A page clear leaves the dedupe set unchanged, so ids cleared that way stay
                // marked as received.
                synchronized (strokeGate) {
                    if ("all".equals(operation)) receivedStrokeIds.clear();
                    else if ("remove".equals(operation)) receivedStrokeIds.removeAll(removedIds);
                }
            } else if ("end".equals(type)) {
                // An END for another session is dropped; an END with no session id, as endLocal
                // sends, always passes.
                String eventSessionId = readSessionId(json);
                if (!eventSessionId.isEmpty()
                        && !currentSessionId.isEmpty()
                        && !eventSessionId.equals(currentSessionId)) {
                    Log.e("PdfClassSync", "stale END ignored incomingSession=" + eventSessionId
                            + " currentSession=" + currentSessionId
                            + " generation=" + stateGeneration);
                    return;
                }
                // Either flag makes this a suspend, which keeps the snapshot instead of clearing
                // it.
                boolean suspend = false;
                try {
                    JSONObject obj = new JSONObject(json);
                    suspend = obj.optBoolean("suspend", false)
                            || obj.optBoolean("preserveState", false);
                } catch (Throwable ignored) {
                }
                Log.w("PdfClassSync", (suspend ? "SUSPEND" : "END") + " accepted"
                        + " incomingSession=" + eventSessionId
                        + " currentSession=" + currentSessionId
                        + " generation=" + stateGeneration
                        + " stack=" + Log.getStackTraceString(new Throwable("END caller")));
                // In this case nothing else in the end branch runs: no reset, no close broadcast
                // and no service stop; the END is still dispatched below.
                if (suspend && FusionLessonTabState.isActive()) {
                    // A suspend while the fusion container is active keeps the viewer open.
                    suspended = false;
                    Log.i("FusionLessonTabs", "suspend kept inside fusion container session=" + currentSessionId);
                } else {
                // Suspend keeps all snapshots and strokes but blocks replay until a new open
                // clears the flag.
                if (suspend) {
                    suspended = true;
                    viewerReady = false;
                } else {
                    // A full end resets every snapshot, the session, the aliases, queued events,
                    // stroke ids and history, and the shared fusion tab state.
                    suspended = false;
                    active = false;
                    viewerReady = false;
                    lastOpenJson = "";
                    lastViewJson = "";
                    lastPermissionJson = "";
                    lastAcceptedOpenIdentity = "";
                    readyPdfPath = "";
                    readyPdfName = "";
                    pdfClassUrl = "";
                    lastLaunchedUrl = "";
                    lastLaunchAt = 0L;
                    currentSessionId = "";
                    currentFusionPlanId = "";
                    lastAcceptedViewSequence = 0L;
                    synchronized (FUSION_ALIAS_GATE) {
                        fusionSessionAliases.clear();
                    }
                    synchronized (strokeGate) {
                        receivedStrokeIds.clear();
                    }
                    synchronized (pendingGate) {
                        pendingEvents.clear();
                    }
                    synchronized (stateGate) {
                        strokeHistory.clear();
                    }
                    FusionLessonTabState.clear();
                }
                boolean stopRequested = false;
                try {
                    // The close broadcast is sent for both suspend and full end, with
                    // preserveState telling the receiver which one it is.
                    Intent close = new Intent("com.rentanix.classhelper.TAB_PDF_CLASS_CLOSE_ACTION");
                    close.setPackage(context.getPackageName());
                    close.putExtra("preserveState", suspend);
                    context.sendBroadcast(close);
                } catch (Throwable t) {
                    Log.w("PdfClassSync", "PDF class tab close broadcast failed", t);
                }
                // For a full end, a render abort is requested first and the stop is posted 120 ms
                // later; if posting fails, the service is stopped at once.
                if (!suspend) {
                    try {
                        PdfClassViewerService.abortPdfRender("pdf-class-end");
                        Log.i("PdfClassSync", "viewer render abort requested before stop");
                    } catch (Throwable t) {
                        Log.w("PdfClassSync", "viewer render abort request failed", t);
                    }
                    try {
                        final Context appCtx = context.getApplicationContext();
                        // Stop the service after a short delay instead of synchronously.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            try {
                                boolean delayedStop = appCtx.stopService(new Intent(appCtx, PdfClassViewerService.class));
                                Log.w("PdfClassSync", "PDF class viewer delayed stop completed stopRequested=" + delayedStop);
                            } catch (Throwable t) {
                                Log.w("PdfClassSync", "viewer delayed stop request failed", t);
                            }
                        }, 120L);
                        // True here means the stop was scheduled, not that it has run.
                        stopRequested = true;
                    } catch (Throwable t) {
                        Log.w("PdfClassSync", "viewer delayed stop schedule failed", t);
                        try {
                            stopRequested = context.stopService(new Intent(context, PdfClassViewerService.class));
                        } catch (Throwable stop) {
                            Log.w("PdfClassSync", "viewer stop request failed", stop);
                        }
                    }
                } else {
                    // A suspend stops the service at once, without a render abort.
                    try {
                        stopRequested = context.stopService(new Intent(context, PdfClassViewerService.class));
                    } catch (Throwable t) {
                        Log.w("PdfClassSync", "viewer stop request failed", t);
                    }
                }
                Log.w("PdfClassSync", "PDF class tab close completed suspend=" + suspend
                        + " stopRequested=" + stopRequested);
                }
            }

            // Every command that reached this point, END included, goes to the listener when one
            // is set.
            if (dispatchDirect(type, json)) return;
            if ("stroke".equals(type) || "clear".equals(type)) {
                synchronized (pendingGate) {
                    pendingEvents.add(new PendingEvent(type, json));
                    // With no listener, at most 2048 events are queued; the oldest is dropped
                    // first.
                    if (pendingEvents.size() > 2048) pendingEvents.remove(0);
                }
            } else {
                // Open, view, permission and end commands are broadcast instead of queued when no
                // listener is set.
                Intent intent = new Intent(ACTION);
                intent.setPackage(context.getPackageName());
                intent.putExtra(EXTRA_TYPE, type);
                intent.putExtra(EXTRA_JSON, json);
                context.sendBroadcast(intent);
            }
        } catch (Throwable t) {
            // Any failure drops the command after logging; callers get no error.
            Log.w("PdfClassSync", "accept failed", t);
        }
    }

    /**
     * Ends the class from this device by passing an empty END through accept; with no session id
     * or suspend flag it passes the session check and does a full end.
     */
    public static void endLocal(Context context, String reason) {
        if (context == null) return;
        try {
            Log.w("PdfClassSync", "local end requested reason=" + reason + " active=" + active);
            accept(context.getApplicationContext(), "end", "{}");
        } catch (Throwable t) {
            Log.w("PdfClassSync", "local end failed reason=" + reason, t);
            try {
                context.stopService(new Intent(context, PdfClassViewerService.class));
            } catch (Throwable ignored) {
            }
            try {
                PdfClassViewerService.forceRemoveRegisteredOverlay("local-end-fallback");
            } catch (Throwable ignored) {
            }
        }
    }

    /** Replays open, view and permission state to the listener, or by broadcast when none is set. */
    public static void replay(Context context) {
        // Only the open, view and permission snapshots are replayed; strokes are replayed only by
        // replayViewerState. dispatchDirect returns true whenever a listener exists, so broadcasts
        // are used only without one.
        if (!active || suspended || context == null) return;
        if (!lastOpenJson.isEmpty() && !dispatchDirect("open", lastOpenJson)) {
            sendStateBroadcast(context, "open", lastOpenJson, "replay-open");
        }
        if (!lastViewJson.isEmpty() && !dispatchDirect("view", lastViewJson)) {
            sendStateBroadcast(context, "view", lastViewJson, "replay-view");
        }
        if (!lastPermissionJson.isEmpty() && !dispatchDirect("permission", lastPermissionJson)) {
            sendStateBroadcast(context, "permission", lastPermissionJson, "replay-permission");
        }
    }

    /** Stores the initial OPEN view as the latest view state. */
    public static void promoteInitialOpenView(String viewJson) {
        // Null or blank input is ignored; the view sequence counter is not touched, so a later
        // sequenced view still replaces this one.
        if (viewJson == null || viewJson.trim().isEmpty()) return;
        synchronized (stateGate) {
            lastViewJson = viewJson;
        }
        Log.i("PdfClassSync", "initial OPEN view promoted page=" + readPage(viewJson, 1)
                + " scroll=" + readScroll(viewJson));
    }

    /**
     * Posts the view snapshot, then permission, then every recorded stroke in insertion order to
     * the current listener. It runs only with a listener while active, and it does not check
     * suspended.
     */
    public static void replayViewerState() {
        Listener target = listener;
        if (!active || target == null) return;
        // View and strokes are copied now, but permission is read when the posted task runs, so it
        // reflects any change made in between.
        String viewSnapshot = lastViewJson;
        List<String> strokeSnapshot;
        synchronized (stateGate) {
            strokeSnapshot = new ArrayList<>(strokeHistory.values());
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (!viewSnapshot.isEmpty()) target.onPdfClassSync("view", viewSnapshot);
                if (!lastPermissionJson.isEmpty()) target.onPdfClassSync("permission", lastPermissionJson);
                for (String stroke : strokeSnapshot) target.onPdfClassSync("stroke", stroke);
            } catch (Throwable t) {
                Log.w("PdfClassSync", "viewer state replay failed", t);
            }
        });
    }

    private static int getStrokeHistorySize() {
        synchronized (stateGate) {
            return strokeHistory.size();
        }
    }

    /**
     * Setting a listener delivers and removes all queued events on the main thread in arrival
     * order; passing null only removes the listener and leaves the queue in place.
     */
    public static void setListener(Listener target) {
        listener = target;
        if (target == null) return;
        List<PendingEvent> snapshot;
        synchronized (pendingGate) {
            snapshot = new ArrayList<>(pendingEvents);
            pendingEvents.clear();
        }
        if (snapshot.isEmpty()) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (PendingEvent event : snapshot) {
                try {
                    // Each event is guarded separately, so one failing callback does not stop the
                    // rest.
                    target.onPdfClassSync(event.type, event.json);
                } catch (Throwable t) {
                    Log.w("PdfClassSync", "pending event dispatch failed type=" + event.type, t);
                }
            }
        });
    }

    /**
     * Logs only real changes; a transition to ready also sends an unthrottled health report, which
     * still resets the watchdog's 9 s throttle window.
     */
    public static void setViewerReady(boolean ready) {
        boolean oldReady = viewerReady;
        viewerReady = ready;
        if (oldReady != ready) {
            Log.i("PdfClassRecovery", "viewerReady=" + ready
                    + " session=" + currentSessionId
                    + " generation=" + stateGeneration);
        }
        if (ready) {
            Context ctx = appContext;
            if (ctx != null) {
                reportViewerHealth(ctx, "viewer-ready-change", true,
                        PdfClassViewerService.hasRegisteredOverlay(),
                        PdfClassViewerService.hasActiveInstance());
            }
        }
    }

    public static boolean isViewerReady() {
        return viewerReady;
    }

    /**
     * Returns true as soon as the call is posted, not after the listener has run; a null json is
     * delivered as an empty string.
     */
    private static boolean dispatchDirect(String type, String json) {
        Listener target = listener;
        if (target == null) return false;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                target.onPdfClassSync(type, json == null ? "" : json);
            } catch (Throwable t) {
                Log.w("PdfClassSync", "direct listener dispatch failed type=" + type, t);
            }
        });
        return true;
    }

    /**
     * Sends one stored state as an app-internal broadcast; failures are logged with the reason and
     * do not stop the other replays.
     */
    private static void sendStateBroadcast(Context context, String type, String json, String reason) {
        try {
            Intent intent = new Intent(ACTION);
            intent.setPackage(context.getPackageName());
            intent.putExtra(EXTRA_TYPE, type);
            intent.putExtra(EXTRA_JSON, json == null ? "" : json);
            context.sendBroadcast(intent);
        } catch (Throwable t) {
            Log.w("PdfClassSync", "state broadcast failed reason=" + reason + " type=" + type, t);
        }
    }

    /**
     * Starts the viewer for an open. Example: the same URL at 1000 ms and 2000 ms is launched
     * once, but again at 2300 ms; an empty URL is never skipped.
     */
    private static void launchHttpViewer(Context context, String json) {
        String url = "";
        try {
            JSONObject obj = new JSONObject(json == null ? "" : json);
            url = obj.optString("pdfUrl", "").trim();
        } catch (Throwable ignored) {
        }

        try {
            long now = SystemClock.elapsedRealtime();
            if (!url.isEmpty() && url.equals(lastLaunchedUrl) && now - lastLaunchAt < 1200L) return;
            // The URL and time are recorded before launching, so a launch that throws still blocks
            // the same URL for 1200 ms.
            lastLaunchedUrl = url;
            lastLaunchAt = now;

            // The socket's bootstrap is used when a socket instance exists; otherwise the viewer
            // service is started directly with the open JSON.
            TGMainSocket socket = TGMainSocket.getCurrentInstance();
            if (socket != null) {
                socket.startPdfClassViewerBootstrap(json);
            } else {
                Intent intent = new Intent(context, PdfClassViewerService.class);
                intent.setAction("com.wintech.aiclass.PDF_CLASS_VIEWER_OPEN");
                intent.putExtra("json", json == null ? "" : json);
                context.startService(intent);
                Log.w("PdfClassSync", "PDF class bootstrap socket unavailable; viewer fallback used");
            }
        } catch (Throwable t) {
            Log.e("PdfClassSync", "PDF class launch failed", t);
        }
    }

    /**
     * Null path or name is stored as empty, which makes isPdfReady depend only on viewerReady and
     * the URL.
     */
    public static void markPdfReady(String pdfPath, String fileName) {
        readyPdfPath = pdfPath == null ? "" : pdfPath;
        readyPdfName = fileName == null ? "" : fileName;
    }

    /**
     * True when the viewer is ready and a URL is known, or else when the stored local path names a
     * file that exists.
     */
    public static boolean isPdfReady() {
        if (viewerReady && pdfClassUrl != null && !pdfClassUrl.isEmpty()) return true;
        if (readyPdfPath == null || readyPdfPath.isEmpty()) return false;
        try {
            return new File(readyPdfPath).exists();
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static String getReadyPdfPath() {
        return readyPdfPath == null ? "" : readyPdfPath;
    }

    public static String getReadyPdfName() {
        return readyPdfName == null ? "" : readyPdfName;
    }

    public static boolean isActive() {
        return active;
    }

    public static String getPdfClassUrl() {
        return pdfClassUrl == null ? "" : pdfClassUrl;
    }

    /**
     * A queued command held until setListener delivers it.
     */
    private static final class PendingEvent {
        final String type;
        final String json;

        PendingEvent(String type, String json) {
            this.type = type;
            this.json = json;
        }
    }

    /**
     * Joins the open fields that affect what is shown, with defaults for missing ones (page 1,
     * scroll 0.0, zoom 1.0, follow true). Any change, such as scroll 0.0 to 0.5, gives a new
     * identity; bad JSON yields empty, which never counts as a duplicate.
     */
    private static String buildOpenIdentity(String json) {
        if (json == null || json.trim().isEmpty()) return "";
        try {
            JSONObject obj = new JSONObject(json);
            Object tabs = obj.opt("fusionTabs");
            return obj.optString("sessionId", "").trim()
                    + "|" + obj.optString("fusionPlanId", "").trim()
                    + "|" + obj.optString("fusionActiveResourceId", "").trim()
                    + "|" + obj.optString("fusionActiveResourceType", "").trim()
                    + "|" + obj.optLong("fusionGeneration", 0L)
                    + "|" + obj.optString("pdfUrl", "").trim()
                    + "|" + obj.optInt("page", 1)
                    + "|" + obj.optDouble("scroll", 0.0)
                    + "|" + obj.optDouble("zoom", 1.0)
                    + "|" + obj.optBoolean("follow", true)
                    + "|" + obj.optBoolean("fusionStudentNavigationAllowed", false)
                    + "|" + (tabs == null ? "" : String.valueOf(tabs));
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Missing, blank or unparsable input yields 0, which every generation check treats as no
     * generation.
     */
    private static long readFusionGeneration(String json) {
        if (json == null || json.trim().isEmpty()) return 0L;
        try {
            return new JSONObject(json).optLong("fusionGeneration", 0L);
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Current session id, or empty when no session is open.
     */
    public static String readSessionIdSafe() {
        return currentSessionId == null ? "" : currentSessionId;
    }

    /**
     * Session id trimmed of spaces; any parse failure yields an empty id, which the session checks
     * treat as matching any session.
     */
    public static String readSessionId(String json) {
        try {
            return new JSONObject(json).optString("sessionId", "").trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static String readUrl(String json) {
        try {
            return new JSONObject(json).optString("pdfUrl", "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Page is at least 1, so 0 or -2 becomes 1; the fallback returned on a parse failure is not
     * clamped.
     */
    public static int readPage(String json, int fallback) {
        try {
            return Math.max(1, new JSONObject(json).optInt("page", fallback));
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Negative sequences become 0, which accept treats as an unsequenced view.
     */
    public static long readSequence(String json) {
        try {
            return Math.max(0L, new JSONObject(json).optLong("sequence", 0L));
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Scroll is clamped to 0..1, so 1.4 becomes 1.0 and -0.2 becomes 0.0.
     */
    public static float readScroll(String json) {
        try {
            return (float) Math.max(0.0, Math.min(1.0, new JSONObject(json).optDouble("scroll", 0.0)));
        } catch (Throwable ignored) {
            return 0f;
        }
    }

    /**
     * A negative ratio returns -1; otherwise the value is clamped to 0..1, so 1.5 gives 1.0; a
     * missing key or parse failure gives 0.
     */
    public static float readVisibleRatio(String json) {
        try {
            double value = new JSONObject(json).optDouble("visibleRatio", 0.0);
            if (value < 0.0) return -1f;
            return (float) Math.max(0.0, Math.min(1.0, value));
        } catch (Throwable ignored) {
            return 0f;
        }
    }

    /**
     * Reports whether the key exists at all, whatever its value.
     */
    public static boolean hasPlaying(String json) {
        try {
            return new JSONObject(json == null ? "" : json).has("playing");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The fallback applies both when the key is missing and when it is not a boolean.
     */
    public static boolean readPlaying(String json, boolean fallback) {
        try {
            JSONObject obj = new JSONObject(json == null ? "" : json);
            return obj.has("playing") ? obj.optBoolean("playing", fallback) : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Lower-cased with Locale.US so the result does not depend on the device locale.
     */
    public static String readPlaybackCommand(String json) {
        try {
            return new JSONObject(json == null ? "" : json)
                    .optString("playbackCommand", "")
                    .trim()
                    .toLowerCase(Locale.US);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * As with readPlaying, a missing or non-boolean follow gives the fallback.
     */
    public static boolean readFollow(String json, boolean fallback) {
        try {
            JSONObject obj = new JSONObject(json == null ? "" : json);
            return obj.has("follow") ? obj.optBoolean("follow", fallback) : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Removing any pending tick first keeps only one watchdog chain queued.
     */
    private static void startRecoveryWatch() {
        recoveryHandler.removeCallbacks(recoveryWatch);
        recoveryHandler.postDelayed(recoveryWatch, 10000L);
    }

    /**
     * Restarts the viewer service with the last open JSON, then replays state. It needs an active
     * class and a stored open but does not check suspended, while replay returns early when
     * suspended.
     */
    public static void ensureViewerAlive(Context context, String reason) {
        if (context == null || !active || lastOpenJson.isEmpty()) return;
        final Context appCtx = context.getApplicationContext();
        try {
            Log.w("PdfClassRecovery", "ensureViewerAlive reason=" + reason
                    + " session=" + currentSessionId
                    + " generation=" + stateGeneration
                    + " serviceAlive=" + PdfClassViewerService.hasActiveInstance()
                    + " overlay=" + PdfClassViewerService.hasRegisteredOverlay());
            Intent intent = new Intent(appCtx, PdfClassViewerService.class);
            intent.setAction("com.wintech.aiclass.PDF_CLASS_VIEWER_OPEN");
            intent.putExtra("json", lastOpenJson);
            appCtx.startService(intent);
            replay(appCtx);
        } catch (Throwable t) {
            Log.e("PdfClassRecovery", "ensureViewerAlive failed reason=" + reason, t);
        }
    }

    /**
     * Sends a viewerHealth JSON report through the socket while active. Only reason
     * "manager-watchdog" is throttled: at 9 s or more since the last report it is sent, below that
     * it is skipped.
     */
    public static void reportViewerHealth(Context context, String reason,
                                          boolean ready, boolean attached, boolean serviceAlive) {
        if (context == null || !active) return;
        long nowUptime = SystemClock.elapsedRealtime();
        if ("manager-watchdog".equals(reason) && (nowUptime - lastViewerHealthSentUptime < 9000L)) {
            return;
        }
        lastViewerHealthSentUptime = nowUptime;
        try {
            JSONObject obj = new JSONObject();
            obj.put("eventType", "viewerHealth");
            obj.put("platform", "android");
            obj.put("sessionId", currentSessionId);
            obj.put("ready", ready);
            obj.put("attached", attached);
            obj.put("serviceAlive", serviceAlive);
            obj.put("processId", android.os.Process.myPid());
            String fusionResourceId = currentFusionResourceId == null ? "" : currentFusionResourceId;
            // Negative generations are reported as 0.
            long fusionGeneration = Math.max(0L, currentFusionGeneration);
            obj.put("fusionResourceId", fusionResourceId);
            obj.put("fusionGeneration", fusionGeneration);
            // The same values are also sent under the keys resourceId/generation.
            obj.put("resourceId", fusionResourceId);
            obj.put("generation", fusionGeneration);
            obj.put("stateGeneration", stateGeneration);
            obj.put("reason", reason == null ? "" : reason);
            obj.put("appConnected", App.CONN);
            obj.put("lastCommandAgoMs", Math.max(0L, nowUptime - lastCommandUptime));
            // The boolean result is only logged; a report that fails to send is not retried.
            boolean sent = TGMainSocket.sendPdfClassViewerHealth(obj.toString());
            Log.i("PdfClassRecovery", "health sent=" + sent
                    + " reason=" + reason
                    + " session=" + currentSessionId
                    + " ready=" + ready
                    + " resource=" + fusionResourceId
                    + " fusionGeneration=" + fusionGeneration
                    + " stateGeneration=" + stateGeneration
                    + " attached=" + attached
                    + " serviceAlive=" + serviceAlive);
        } catch (Throwable t) {
            Log.e("PdfClassRecovery", "health report failed reason=" + reason, t);
        }
    }
}
