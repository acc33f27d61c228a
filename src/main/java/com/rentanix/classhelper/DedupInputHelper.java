package com.rentanix.classhelper;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

/**
 * 키 이벤트와 IME 입력이 같은 글자를 두 번 넣는 것을 막는다.
 * A character typed as a key event is dropped when the IME commits the same text right after it.
 */
public class DedupInputHelper {

    /** Asked to give the view's window input focus when an input connection opens. */
    public interface WindowFocusNudger {
        void nudgeWindowFocus(View view);
    }

    private static final long DUPLICATE_WINDOW_MS = 150L;

    private final View view;
    private WindowFocusNudger nudger;
    private String lastKeyText = "";
    private long lastKeyAt = 0L;

    public DedupInputHelper(View view) {
        this.view = view;
    }

    public void setWindowFocusNudger(WindowFocusNudger nudger) {
        this.nudger = nudger;
    }

    /** Remembers a handled character key; the dispatch result is returned unchanged. */
    public boolean onDispatchKeyEvent(KeyEvent event, boolean handled) {
        if (handled && event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            int ch = event.getUnicodeChar();
            if (ch > 0) {
                lastKeyText = new String(Character.toChars(ch));
                lastKeyAt = SystemClock.uptimeMillis();
            }
        }
        return handled;
    }

    public InputConnection wrapInputConnection(InputConnection connection, EditorInfo info) {
        if (connection == null) return null;
        if (nudger != null) nudger.nudgeWindowFocus(view);
        return new InputConnectionWrapper(connection, true) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                if (isDuplicateOfLastKey(text)) return true;
                return super.commitText(text, newCursorPosition);
            }
        };
    }

    private boolean isDuplicateOfLastKey(CharSequence text) {
        boolean duplicate = text != null && text.toString().equals(lastKeyText)
                && SystemClock.uptimeMillis() - lastKeyAt < DUPLICATE_WINDOW_MS;
        lastKeyText = "";
        return duplicate;
    }
}
