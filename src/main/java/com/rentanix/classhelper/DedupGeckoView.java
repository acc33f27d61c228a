/*
 * Extends SafeGeckoView and passes key handling and IME connections through a DedupInputHelper.
 * Each key event is first dispatched normally, then the helper decides what to return. Each input
 * connection the superclass creates is handed to the helper to wrap. The view always reports
 * itself as a text editor, so input methods attach to it.
 */
package com.rentanix.classhelper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class DedupGeckoView extends SafeGeckoView {

    private final DedupInputHelper helper = new DedupInputHelper(this);

    public DedupGeckoView(Context context) {
        super(context);
    }

    public DedupGeckoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DedupGeckoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
    }

    public void setWindowFocusNudger(DedupInputHelper.WindowFocusNudger nudger) {
        helper.setWindowFocusNudger(nudger);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The superclass dispatch always runs first; its result goes to the helper, which chooses
        // the final return value.
        return helper.onDispatchKeyEvent(event, super.dispatchKeyEvent(event));
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo info) {
        InputConnection connection = super.onCreateInputConnection(info);
        // The helper gets the EditorInfo after the superclass has filled it in.
        return helper.wrapInputConnection(connection, info);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }
}
