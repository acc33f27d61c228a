/*
 * Stand-in for Mozilla's GeckoView (org.mozilla.geckoview.GeckoView), which no registry serves.
 * A plain FrameLayout with the constructors and members this project calls; it renders no web
 * content. See the README.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GeckoView extends FrameLayout {
    private GeckoSession session;

    public GeckoView(Context context) {
        super(context);
    }

    public GeckoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSession(GeckoSession session) {
        this.session = session;
    }

    public GeckoSession getSession() {
        return session;
    }

    /** Detaches the session from this view and returns it, as the real view does. */
    public GeckoSession releaseSession() {
        GeckoSession released = session;
        session = null;
        return released;
    }
}
