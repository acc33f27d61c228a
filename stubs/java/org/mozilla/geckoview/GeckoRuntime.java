/*
 * Stand-in for Mozilla's GeckoRuntime (org.mozilla.geckoview), which no registry serves: one
 * runtime per process, holding nothing but the application context. See the README.
 */
package org.mozilla.geckoview;

import android.content.Context;

public class GeckoRuntime {
    private static GeckoRuntime defaultRuntime;

    private GeckoRuntime() {
    }

    public static synchronized GeckoRuntime getDefault(Context context) {
        if (context == null) throw new IllegalArgumentException("context");
        if (defaultRuntime == null) defaultRuntime = new GeckoRuntime();
        return defaultRuntime;
    }
}
