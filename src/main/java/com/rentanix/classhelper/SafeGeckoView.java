/*
 * Wraps GeckoView so that it is built with the MainActivity instance as its context when that
 * activity is still running, and so that exceptions thrown while attaching or detaching are caught
 * instead of escaping. Caught failures are logged at most once per ten seconds for each of attach
 * and detach, with a count of the ones held back. After a failed attach it asks for a new layout
 * and redraw. The static helpers give other code the same context choice and a way to find an
 * Activity behind any Context.
 */
package com.rentanix.classhelper;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;

import org.mozilla.geckoview.GeckoView;

/** GeckoView 的稳态封装。
 *  - 优先把可用的 MainActivity 作为 GeckoView 的 Context；
 *  - 捕获 attach/detach 时 WindowInsetsListener 偶发的 NPE 并限频记录日志；
 *  - attach 失败后强制重新布局。
 */
public class SafeGeckoView extends GeckoView {
    private static final String TAG = "SafeGeckoView";
    private static final long LOG_MIN_INTERVAL_MS = 10000L;
    /**
     * Attach and detach keep separate timestamps and counters, shared by every instance, so one
     * kind of failure never silences the other.
     */
    private static volatile long sLastAttachLogAt;
    private static volatile long sLastDetachLogAt;
    private static volatile int sAttachSuppressed;
    private static volatile int sDetachSuppressed;

    public SafeGeckoView(Context context) {
        // overlayContext runs before the superclass constructor, so GeckoView receives
        // MainActivity when it is usable, otherwise the given context.
        super(overlayContext(context));
    }

    public SafeGeckoView(Context context, AttributeSet attrs) {
        super(overlayContext(context), attrs);
    }

    @Override
    public void onAttachedToWindow() {
        try {
            super.onAttachedToWindow();
        } catch (NullPointerException e) {
            // The message gives both the view's context and what overlayContext would choose now,
            // to show whether the two differ.
            rateLimitedWarn(true, "Failed to attach GeckoView WindowInsetsListener. context=" + describeContext(getContext()) + ", overlayContext=" + describeContext(overlayContext(getContext())), e);
            pokeAfterAttachFailure();
        } catch (Throwable t) {
            rateLimitedWarn(true, "GeckoView attach failed. context=" + describeContext(getContext()), t);
            pokeAfterAttachFailure();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch (NullPointerException e) {
            rateLimitedWarn(false, "Failed to detach GeckoView WindowInsetsListener. context=" + describeContext(getContext()), e);
        } catch (Throwable t) {
            rateLimitedWarn(false, "GeckoView detach failed. context=" + describeContext(getContext()), t);
        }
    }

    /**
     * Each call is guarded on its own so that one throwing does not skip the rest; the posted
     * invalidate redraws again on a later pass of the message loop.
     */
    private void pokeAfterAttachFailure() {
        try { requestLayout(); } catch (Throwable ignored) {}
        try { invalidate(); } catch (Throwable ignored) {}
        try { post(() -> invalidate()); } catch (Throwable ignored) {}
    }

    private static void rateLimitedWarn(boolean attach, String msg, Throwable t) {
        long now = SystemClock.elapsedRealtime();
        if (attach) {
            // E.g. failures at 0s, 3s, 8s and 12s: 0s is logged, 3s and 8s are counted, 12s is
            // logged with "(suppressed=2)".
            if (now - sLastAttachLogAt < LOG_MIN_INTERVAL_MS) { sAttachSuppressed++; return; }
            int sup = sAttachSuppressed; sAttachSuppressed = 0; sLastAttachLogAt = now;
            Log.w(TAG, sup > 0 ? msg + " (suppressed=" + sup + ")" : msg, t);
        } else {
            if (now - sLastDetachLogAt < LOG_MIN_INTERVAL_MS) { sDetachSuppressed++; return; }
            int sup = sDetachSuppressed; sDetachSuppressed = 0; sLastDetachLogAt = now;
            Log.w(TAG, sup > 0 ? msg + " (suppressed=" + sup + ")" : msg, t);
        }
    }

    /** 若 MainActivity 实例可用，则把它交给 GeckoView，否则保留传入的 Context。 */
    public static Context overlayContext(Context fallback) {
        // Any exception from getInstance or the checks keeps the fallback.
        try {
            MainActivity activity = MainActivity.getInstance();
            if (isActivityUsable(activity)) {
                // Logs only when the context really changes, compared by identity.
                if (fallback != activity) {
                    Log.i(TAG, "Gecko context bridge: " + describeContext(fallback) + " -> " + describeContext(activity));
                }
                return activity;
            }
        } catch (Throwable t) {
            Log.w(TAG, "Gecko context bridge unavailable; keep overlay context", t);
        }
        return fallback;
    }

    public static Context bestContext(Context viewContext) {
        return overlayContext(viewContext);
    }

    public static boolean hasUsableActivity(Context context) {
        try {
            // True only if the chosen context is, or wraps, an Activity that is neither finishing
            // nor destroyed; any exception gives false.
            return isActivityUsable(findActivity(bestContext(context)));
        } catch (Throwable t) {
            return false;
        }
    }

    public static Activity findActivity(Context context) {
        Context c = context;
        // Unwraps base contexts until an Activity is found; a null Context, or one that is not a
        // ContextWrapper, ends the walk with null.
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    private static boolean isActivityUsable(Activity activity) {
        if (activity == null) return false;
        // Each check is guarded on its own, so a check that throws counts as passing.
        try { if (activity.isFinishing()) return false; } catch (Throwable ignored) {}
        try {
            if (activity.isDestroyed()) return false;
        } catch (Throwable ignored) {}
        return true;
    }

    private static String describeContext(Context context) {
        if (context == null) return "null";
        try {
            Activity activity = findActivity(context);
            // Produces text such as "ContextThemeWrapper/activity=MainActivity".
            return context.getClass().getSimpleName() + (activity != null ? "/activity=" + activity.getClass().getSimpleName() : "/activity=null");
        } catch (Throwable ignored) {
            return context.getClass().getSimpleName();
        }
    }
}
