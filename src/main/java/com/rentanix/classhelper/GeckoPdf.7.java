package com.rentanix.classhelper;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hosts the PDF annotation screen: a rendered PDF page inside a scroll view, a drawing view per
 * page, the tool buttons and a floating text input box. Per-page views and saved overlay bitmaps
 * are kept in maps keyed by the same page index.
 */
public class GeckoPdf extends FrameLayout {

    private PdfRenderer annotationRenderer;
    private ParcelFileDescriptor annotationFileDescriptor;
    private PdfRenderer.Page annotationCurrentPage;
    private Bitmap annotationCurrentPageBitmap;
    private final Map<Integer, Bitmap> annotationPageOverlays = new HashMap<>();

    private ScrollView annotationScrollView;
    private FrameLayout annotationRoot;
    private FrameLayout annotationPageFrame;
    private final Map<Integer, FrameLayout> annotationPageFrameMap = new HashMap<>();
    private final Map<Integer, ImageView> annotationImageViewMap = new HashMap<>();
    private final Map<Integer, DrawingView> annotationDrawingViewMap = new HashMap<>();
    private final AtomicInteger annotationRenderSeq = new AtomicInteger(0);
    private int annotationFlingUpdateSeq = 0;
    private DrawingView annotationDrawingView;
    private TextView annotationTextButton;
    private TextView annotationPenButton;
    private TextView annotationCheckButton;
    private TextView annotationEraserButton;
    private TextView annotationGuideText;
    private LinearLayout annotationPenPanel;
    private SeekBar annotationStrokeSeekBar;
    private TextView annotationZoomText;
    private LinearLayout annotationTextInputBox;
    private EditText annotationTextEdit;
    private float pendingTextX = 0;
    private float pendingTextY = 0;
    private int annotationColorIndex = 0;
    private final int[] annotationColors = new int[]{Color.RED, Color.BLUE, Color.BLACK, 0xFF00AA33, 0xFFFF9800, 0xFF8E24AA};
    private float annotationZoomScale = 1.0f;
    private boolean annotationPenActive = false;
    private DrawingView.DrawMode annotationActiveMode = null;

    /**
     * Both sequence counters are advanced before anything is closed, so a value captured earlier
     * no longer equals the current one. The page is closed before the renderer, because
     * PdfRenderer refuses to close while a page is still open. Each close has its own try so one
     * failure does not skip the rest.
     */
    private void closeAnnotationPdf() {
        annotationFlingUpdateSeq++;
        annotationRenderSeq.incrementAndGet();
        try { if (annotationCurrentPage != null) annotationCurrentPage.close(); } catch(Exception ignored) {}
        try { if (annotationRenderer != null) annotationRenderer.close(); } catch(Exception ignored) {}
        try { if (annotationFileDescriptor != null) annotationFileDescriptor.close(); } catch(Exception ignored) {}
        recycleAnnotationPageBitmaps();
        annotationPageFrameMap.clear();
        annotationImageViewMap.clear();
        annotationDrawingViewMap.clear();
        annotationCurrentPage = null;
        annotationRenderer = null;
        annotationFileDescriptor = null;
        annotationCurrentPageBitmap = null;
    }

    /**
     * Clears both the per-page drawing views and the single annotationDrawingView, so no view
     * keeps taking input in idle mode.
     */
    private void selectAnnotationIdleMode(String guide) {
        hideAnnotationMoreMenu();
        hideAnnotationTextInput();
        annotationPenActive = false;
        annotationActiveMode = null;
        for (DrawingView dv : annotationDrawingViewMap.values()) {
            if (dv != null) dv.setInputEnabled(false);
        }
        if (annotationDrawingView != null) annotationDrawingView.setInputEnabled(false);
        if (annotationPenPanel != null) annotationPenPanel.setVisibility(View.GONE);
        updateAnnotationToolButtons(null);
        if (annotationGuideText != null) annotationGuideText.setText(guide);
    }

    private void toggleAnnotationPenMode() {
        hideAnnotationTextInput();
        if (annotationPenActive) {
            selectAnnotationIdleMode("펜 종료됨 · 화면을 위아래로 움직일 수 있습니다.");
        } else {
            selectAnnotationTool(DrawingView.DrawMode.PEN, "펜: 한 손가락/펜으로 쓰고, 두 손가락으로 위아래 이동하세요.", true);
        }
    }

    private void toggleAnnotationToolMode(DrawingView.DrawMode mode, String guide) {
        // Choosing the active tool again turns it off instead of reselecting it.
        if (annotationActiveMode == mode) {
            String name = toolNameForAnnotationMode(mode);
            selectAnnotationIdleMode(name + " 종료됨 · 화면을 위아래로 움직일 수 있습니다.");
        } else {
            selectAnnotationTool(mode, guide, false);
        }
    }

    /**
     * Any mode not listed gets the generic label.
     */
    private String toolNameForAnnotationMode(DrawingView.DrawMode mode) {
        if (mode == DrawingView.DrawMode.CHECK) return "체크";
        if (mode == DrawingView.DrawMode.TEXT) return "글자";
        if (mode == DrawingView.DrawMode.ERASER) return "지우개";
        if (mode == DrawingView.DrawMode.PEN) return "펜";
        return "도구";
    }

    private void selectAnnotationTool(DrawingView.DrawMode mode, String guide, boolean showPenPanel) {
        hideAnnotationMoreMenu();
        hideAnnotationTextInput();
        // The pen flag is tied to the PEN mode, so toggleAnnotationPenMode and the mode stay
        // consistent.
        annotationPenActive = (mode == DrawingView.DrawMode.PEN);
        annotationActiveMode = mode;
        for (DrawingView dv : annotationDrawingViewMap.values()) {
            if (dv == null) continue;
            dv.setInputEnabled(true);
            dv.setDrawMode(mode);
        }
        if (annotationDrawingView != null) {
            annotationDrawingView.setInputEnabled(true);
            annotationDrawingView.setDrawMode(mode);
        }
        if (annotationPenPanel != null) annotationPenPanel.setVisibility(showPenPanel ? View.VISIBLE : View.GONE);
        updateAnnotationToolButtons(mode);
        if (annotationGuideText != null) annotationGuideText.setText(guide);
    }

    private void selectAnnotationMode(DrawingView.DrawMode mode, String guide) {
        // The pen panel is shown only for PEN.
        selectAnnotationTool(mode, guide, mode == DrawingView.DrawMode.PEN);
    }

    private void updateAnnotationToolButtons(DrawingView.DrawMode mode) {
        updateAnnotationButtonState(annotationPenButton, mode == DrawingView.DrawMode.PEN, "펜");
        updateAnnotationButtonState(annotationCheckButton, mode == DrawingView.DrawMode.CHECK, "✓");
        updateAnnotationButtonState(annotationTextButton, mode == DrawingView.DrawMode.TEXT, "글자");
        updateAnnotationButtonState(annotationEraserButton, mode == DrawingView.DrawMode.ERASER, "지움");
    }

    private void updateAnnotationButtonState(TextView button, boolean selected, String label) {
        if (button == null) return;
        button.setText(label);
        if (selected) {
            int c = currentAnnotationColorForButton();
            button.setTextColor(Color.WHITE);
            button.setBackground(makeRoundBg(c, 0x66000000));
        } else {
            button.setTextColor(0xFF222222);
            button.setBackground(makeRoundBg(Color.WHITE, 0x22000000));
        }
    }

    private int currentAnnotationColorForButton() {
        // The index is clamped into range. Red is returned only if the lookup throws.
        try { return annotationColors[Math.max(0, Math.min(annotationColorIndex, annotationColors.length - 1))]; } catch (Exception e) { return Color.RED; }
    }

    private void setAnnotationColor(int color) {
        // With no break, the last matching index wins. A colour not in the palette leaves the
        // index unchanged while still being sent to the views, so buttons keep the previous
        // palette colour.
        for (int i = 0; i < annotationColors.length; i++) if (annotationColors[i] == color) annotationColorIndex = i;
        for (DrawingView dv : annotationDrawingViewMap.values()) {
            if (dv != null) dv.setPaintColor(color);
        }
        if (annotationDrawingView != null) annotationDrawingView.setPaintColor(color);
        updateAnnotationToolButtons(annotationActiveMode);
        if (annotationGuideText != null) annotationGuideText.setText("펜 색상 변경됨");
    }

    private void cycleAnnotationColor() {
        // Wraps around: with six colours, index 5 goes to 0.
        annotationColorIndex = (annotationColorIndex + 1) % annotationColors.length;
        setAnnotationColor(annotationColors[annotationColorIndex]);
    }

    private void applyAnnotationStrokeToAllDrawingViews(int value) {
        // Width is at least 1. Text size is at least 44, otherwise ten times the width: 3 gives 44
        // and 6 gives 60.
        int w = Math.max(value, 1);
        float textSize = Math.max(44, w * 10);
        for (DrawingView dv : annotationDrawingViewMap.values()) {
            if (dv != null) {
                dv.setStrokeWidth(w);
                dv.setTextSize(textSize);
            }
        }
        if (annotationDrawingView != null) {
            annotationDrawingView.setStrokeWidth(w);
            annotationDrawingView.setTextSize(textSize);
        }
    }

    private void applyAnnotationToolStateToAllDrawingViews() {
        // Falls back to a stroke of 6 when the seek bar has not been created.
        int stroke = annotationStrokeSeekBar == null ? 6 : Math.max(1, annotationStrokeSeekBar.getProgress());
        int color = currentAnnotationColorForButton();
        for (DrawingView dv : annotationDrawingViewMap.values()) {
            if (dv == null) continue;
            dv.setPaintColor(color);
            dv.setStrokeWidth(stroke);
            dv.setTextSize(Math.max(44, stroke * 10f));
            // With no active mode, the page views get no input, which matches idle mode.
            if (annotationActiveMode != null) {
                dv.setDrawMode(annotationActiveMode);
                dv.setInputEnabled(true);
            } else {
                dv.setInputEnabled(false);
            }
        }
    }

    private void updateAnnotationZoomText() {
        // 1.25 is shown as "125%".
        if (annotationZoomText != null) annotationZoomText.setText(Math.round(annotationZoomScale * 100f) + "% 원래크기");
    }

    /**
     * The scale is clamped to 0.75..2.60. A change under 0.01, for example 1.0 to 1.004, is
     * ignored. The current overlay is stored before the scale changes so the relayout does not
     * lose strokes. Each page view is then cleared and refilled from annotationPageOverlays. An
     * exception after the scale has been assigned leaves the new scale in place.
     */
    private void applyAnnotationZoom(float newScale) {
        try {
            float next = Math.max(0.75f, Math.min(2.60f, newScale));
            if (Math.abs(next - annotationZoomScale) < 0.01f) return;
            storeAnnotationCurrentOverlay();
            annotationZoomScale = next;
            updateAnnotationZoomText();
            updateAnnotationPageFrameLayout();
            for (Map.Entry<Integer, DrawingView> entry : annotationDrawingViewMap.entrySet()) {
                DrawingView dv = entry.getValue();
                if (dv == null) continue;
                dv.clear();
                Bitmap bmp = annotationPageOverlays.get(entry.getKey());
                if (bmp != null) dv.restoreOverlayBitmap(bmp);
            }
            // Colour, stroke and mode are applied again to every page view after the rebuild.
            applyAnnotationToolStateToAllDrawingViews();
            if (annotationGuideText != null) annotationGuideText.setText("확대율 " + Math.round(annotationZoomScale * 100f) + "%");
        } catch (Exception e) {
            Log.e("PDFAnnotate", "zoom failed", e);
        }
    }

    private void showAnnotationTextInputAt(float x, float y) {
        pendingTextX = x;
        pendingTextY = y;
        if (annotationTextEdit != null) {
            // 글자 입력 화면이 새로 열릴 때마다 입력값과 글자색을 초기 상태로 되돌립니다.
            annotationTextEdit.setText("");
            resetAnnotationTextInputIdleState();
        }
        if (annotationTextInputBox != null) {
            // 위치 계산 전에는 잠깐 숨깁니다.
            annotationTextInputBox.setVisibility(INVISIBLE);
            annotationTextInputBox.bringToFront();
            // The box is scrolled into place first and positioned afterwards, because positioning
            // subtracts the current scroll offset.
            annotationTextInputBox.post(() -> scrollAnnotationTextPointToTypingCenter(() -> {
                try {
                    positionAnnotationTextInputBox();
                    annotationTextInputBox.setVisibility(VISIBLE);
                    annotationTextInputBox.bringToFront();
                    resetAnnotationTextInputIdleState();
                } catch (Exception ignored) {
                }
            }));
        }
    }

    private void scrollAnnotationTextPointToTypingCenter(Runnable afterScroll) {
        // afterScroll runs on every path: immediately when views are missing, posted after the
        // scroll, or directly after a failure. Callers can rely on it to show the box.
        try {
            if (annotationScrollView == null || annotationPageFrame == null || annotationRoot == null) {
                if (afterScroll != null) afterScroll.run();
                return;
            }

            final int rootH = Math.max(1, annotationRoot.getHeight());
            final int scrollH = Math.max(1, annotationScrollView.getHeight());
            final int contentH = annotationScrollView.getChildCount() > 0 && annotationScrollView.getChildAt(0) != null
                    ? annotationScrollView.getChildAt(0).getHeight()
                    : 0;
            final int maxScroll = Math.max(0, contentH - scrollH);

            // 누른 글자 위치를 화면 높이의 약 40% 지점으로 옮깁니다. 상단 버튼 영역/키보드 영역을 피합니다.
            final float anchorY = Math.max(dp(150), Math.min(rootH * 0.40f, rootH - dp(260)));
            final float targetPointY = annotationPageFrame.getY() + pendingTextY + annotationScrollView.getY();
            int target = Math.round(targetPointY - anchorY);
            // Clamped to 0..maxScroll, so a point near the top or bottom of the content cannot be
            // centred and stays where scrolling ends.
            target = Math.max(0, Math.min(target, maxScroll));

            annotationScrollView.scrollTo(annotationScrollView.getScrollX(), target);
            // Posted so the positioning step reads the scroll offset after scrollTo has taken
            // effect.
            annotationScrollView.post(() -> {
                if (afterScroll != null) {
                    try {
                        afterScroll.run();
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception e) {
            Log.w("PDFAnnotate", "text input center scroll failed", e);
            if (afterScroll != null) {
                try {
                    afterScroll.run();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void positionAnnotationTextInputBox() {
        try {
            if (annotationTextInputBox == null || annotationRoot == null) return;
            // Before the first layout the box reports zero size, so fixed dp estimates are used
            // for clamping.
            final int boxW = annotationTextInputBox.getWidth() > 0 ? annotationTextInputBox.getWidth() : dp(360);
            final int boxH = annotationTextInputBox.getHeight() > 0 ? annotationTextInputBox.getHeight() : dp(64);

            float targetX = pendingTextX;
            float targetY = pendingTextY;
            final FrameLayout activePage = getActiveAnnotationPageFrame();
            // pendingTextX/Y are relative to the page frame. The page offset and the scroll view
            // offset minus its scroll give the point in root coordinates.
            if (activePage != null) {
                targetX += activePage.getX();
                targetY += activePage.getY();
            }
            if (annotationScrollView != null) {
                targetX += annotationScrollView.getX() - annotationScrollView.getScrollX();
                targetY += annotationScrollView.getY() - annotationScrollView.getScrollY();
            }

            final int rootW = Math.max(1, annotationRoot.getWidth());
            final int rootH = Math.max(1, annotationRoot.getHeight());
            final float margin = dp(8);
            targetX = Math.max(margin, Math.min(targetX, rootW - boxW - margin));
            targetY = Math.max(margin, Math.min(targetY, rootH - boxH - margin));

            // This floor is applied after the bottom clamp, so on a very short root it wins and
            // the box may extend past the bottom edge.
            final float headerArea = dp(78);
            if (targetY < headerArea) targetY = headerArea;

            annotationTextInputBox.setX(targetX);
            annotationTextInputBox.setY(targetY);
            resetAnnotationTextInputIdleState();
        } catch (Exception e) {
            Log.w("PDFAnnotate", "text input position failed", e);
        }
    }

    private void resetAnnotationTextInputIdleState() {
        try {
            if (annotationTextEdit != null) {
                annotationTextEdit.setTextColor(Color.BLACK);
                annotationTextEdit.setHintTextColor(0xFF777777);
                // The Chromebook branch returns early. The focus stays in the EditText and the
                // soft keyboard is not hidden.
                if (isAnnotationChromebookHardwareKeyboard()) {
                    focusAnnotationTextEditForHardwareKeyboard();
                    return;
                } else {
                    // 커서는 실제 입력창을 누를 때만 표시합니다.
                    annotationTextEdit.setCursorVisible(false);
                    annotationTextEdit.clearFocus();
                    annotationTextEdit.setFocusable(false);
                    annotationTextEdit.setFocusableInTouchMode(false);
                }
            }

            // Chromebook 물리 키보드에서는 글자 입력 창이 열린 즉시 EditText가 포커스를 갖습니다.
            // 그 밖의 기기에서는 입력창을 눌러야 키보드가 올라오도록 포커스를 입력 상자로 옮깁니다.
            if (annotationTextInputBox != null) {
                annotationTextInputBox.setFocusable(true);
                annotationTextInputBox.setFocusableInTouchMode(true);
                annotationTextInputBox.requestFocus();
            } else if (annotationRoot != null) {
                annotationRoot.setFocusableInTouchMode(true);
                annotationRoot.requestFocus();
            }
            hideAnnotationTextKeyboardOnly();
        } catch (Exception ignored) {
        }
    }

    private boolean isAnnotationChromebookHardwareKeyboard() {
        try {
            // Any Throwable while reading the flag is treated as no hardware keyboard.
            return App.DB != null && App.DB.CHROMEBOOK == 1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void focusAnnotationTextEditForHardwareKeyboard() {
        try {
            if (annotationTextEdit == null) return;
            annotationTextEdit.setFocusable(true);
            annotationTextEdit.setFocusableInTouchMode(true);
            annotationTextEdit.setCursorVisible(true);
            annotationTextEdit.requestFocus();
            // Focus is requested again after posting and the cursor is moved to the end of the
            // text, since the first request can come before the view is ready.
            annotationTextEdit.post(() -> {
                try {
                    annotationTextEdit.requestFocus();
                    annotationTextEdit.setSelection(annotationTextEdit.getText() == null ? 0 : annotationTextEdit.getText().length());
                } catch (Throwable ignored) {
                }
            });
        } catch (Throwable ignored) {
        }
    }

    private boolean isAnnotationTextApplyKeyEvent(KeyEvent event) {
        if (event == null) return false;
        int keyCode = event.getKeyCode();
        // Enter(66), Numpad Enter(160) 키업 시에만 글자를 적용합니다.
        return event.getAction() == KeyEvent.ACTION_UP
                && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER);
    }

    private void showAnnotationTextKeyboardFromUser() {
        try {
            if (annotationTextEdit == null) return;
            annotationTextEdit.setFocusable(true);
            annotationTextEdit.setFocusableInTouchMode(true);
            annotationTextEdit.setCursorVisible(true);
            annotationTextEdit.requestFocus();
            if (isAnnotationChromebookHardwareKeyboard()) {
                // 크롬북 물리 키보드 입력은 입력창 포커스만 주고 소프트 키보드는 올리지 않습니다.
                focusAnnotationTextEditForHardwareKeyboard();
                return;
            }
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT asks for the keyboard without forcing it. Only reached from an
            // explicit user action.
            if (imm != null) imm.showSoftInput(annotationTextEdit, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception ignored) {
        }
    }

    private void hideAnnotationTextKeyboardOnly() {
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Hides through every window token available, so it works whichever of these views
                // is attached.
                if (annotationTextEdit != null) imm.hideSoftInputFromWindow(annotationTextEdit.getWindowToken(), 0);
                if (annotationTextInputBox != null) imm.hideSoftInputFromWindow(annotationTextInputBox.getWindowToken(), 0);
                if (annotationRoot != null) imm.hideSoftInputFromWindow(annotationRoot.getWindowToken(), 0);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reverses the mapping used in positionAnnotationTextInputBox: a fixed point inside the box,
     * given as dp(54), dp(38) from its corner, is turned back into page-local coordinates.
     */
    private void updateAnnotationPendingTextFromInputBox() {
        try {
            FrameLayout activePage = getActiveAnnotationPageFrame();
            if (annotationTextInputBox == null || activePage == null) return;
            float boxCenterX = annotationTextInputBox.getX() + dp(54);
            float boxCenterY = annotationTextInputBox.getY() + dp(38);
            float frameParentX = activePage.getX();
            float frameParentY = activePage.getY();
            if (annotationScrollView != null) {
                frameParentX += annotationScrollView.getX() - annotationScrollView.getScrollX();
                frameParentY += annotationScrollView.getY() - annotationScrollView.getScrollY();
            }
            float localX = boxCenterX - frameParentX;
            float localY = boxCenterY - frameParentY;
            // When the page is not yet measured, the maximum equals the local value itself, so
            // only the lower bounds dp(4) and dp(24) apply.
            float maxX = activePage.getWidth() > 0 ? activePage.getWidth() - dp(8) : localX;
            float maxY = activePage.getHeight() > 0 ? activePage.getHeight() - dp(8) : localY;
            pendingTextX = Math.max(dp(4), Math.min(localX, maxX));
            pendingTextY = Math.max(dp(24), Math.min(localY, maxY));
        } catch (Exception ignored) {
        }
    }

}
