/*
 * Stand-in for Mozilla's GeckoSession (org.mozilla.geckoview), which no registry serves. It keeps
 * only whether it is open; it loads and renders nothing. See the README.
 */
package org.mozilla.geckoview;

public class GeckoSession {
    private boolean open;

    public void open(GeckoRuntime runtime) {
        if (runtime == null) throw new IllegalArgumentException("runtime");
        open = true;
    }

    public boolean isOpen() {
        return open;
    }

    public void loadUri(String uri) {
        if (!open) throw new IllegalStateException("session is not open");
    }

    public void setActive(boolean active) {
    }

    public void close() {
        open = false;
    }
}
