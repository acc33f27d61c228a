/*
 * Provides a transparent overlay view where touches draw pen strokes, eraser strokes, check marks
 * and text labels. Each finished mark is kept as an operation in an ordered list, with a separate
 * redo stack. onTouchEvent first offers every event to the two-finger handler, which turns
 * multi-finger vertical movement into scroll and fling callbacks. Other events go to text-mode
 * handling or to the stroke and check logic. Finished operations are drawn once into an off-screen
 * cache over an optional restored background and redrawn only when marked dirty. exportBitmap
 * replays the same operations at any target size by scaling coordinates.
 */
package com.rentanix.classhelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class DrawingView extends View {

    /**
     * Minimum movement on either axis, in view pixels, before appendSmoothPoint adds another curve
     * segment; smaller moves are dropped so jitter does not produce tiny segments.
     */
    private static final float TOUCH_TOLERANCE = 2f;
    /**
     * A dragged label counts as moved only if its position changed by more than this on either
     * axis when the finger lifts; smaller drags leave the redo stack and listener untouched.
     */
    private static final float TEXT_DRAG_SLOP = 3f;
    /**
     * A tap on empty space in text mode still requests new text as long as the finger stays within
     * this distance of where it went down.
     */
    private static final float TEXT_TAP_SLOP = 12f;
    /**
     * A fling is sent on lift only if the last scroll sample is no more than this many
     * milliseconds old, so pausing before lifting gives no fling.
     */
    private static final long TWO_FINGER_FLING_TIMEOUT_MS = 180L;

    /**
     * Set by setDrawMode; PEN and ERASER build freehand paths, CHECK stamps a mark on touch down,
     * and TEXT selects, drags or requests labels.
     */
    public enum DrawMode {
        PEN,
        ERASER,
        CHECK,
        TEXT
    }

    /**
     * Called after a stroke, check, new text, label move, undo or redo changes the recorded
     * operations; clear, clearLiveOnly and setBitmap do not call it, and exceptions it throws are
     * swallowed.
     */
    public interface ContentChangedListener {
        void onContentChanged();
    }

    /**
     * Receives the view coordinates of a text-mode tap on empty space; addText can then place a
     * label at that point.
     */
    public interface TextRequestListener {
        void onTextRequest(float x, float y);
    }

    /**
     * onScrollBy receives whole pixels, positive when the fingers move up the screen, and onFling
     * receives pixels per second with the same sign.
     */
    public interface TwoFingerScrollListener {
        void onScrollBy(float distanceY);
        void onFling(float velocityY);
    }

    /**
     * One recorded annotation. The type decides which fields matter: path and paint for strokes,
     * path and strokeWidth for erase, position, color, strokeWidth and size for checks, and
     * position, color and textSize for text.
     */
    private static class DrawOp {
        static final int TYPE_PATH = 1;
        static final int TYPE_CHECK = 2;
        static final int TYPE_TEXT = 3;
        static final int TYPE_ERASE = 4;

        int type;
        Path path;
        Paint paint;
        float strokeWidth;
        String text;
        float x;
        float y;
        int color;
        float textSize;
        float size;

        /**
         * Keeps the given Path and Paint references as they are; onTouchEvent passes fresh copies
         * so later edits to the live path or paint leave the recorded stroke unchanged.
         */
        static DrawOp path(Path path, Paint paint) {
            DrawOp op = new DrawOp();
            op.type = TYPE_PATH;
            op.path = path;
            op.paint = paint;
            return op;
        }

        static DrawOp erase(Path path, float strokeWidth) {
            DrawOp op = new DrawOp();
            op.type = TYPE_ERASE;
            op.path = path;
            op.strokeWidth = strokeWidth;
            return op;
        }

        static DrawOp check(float x, float y, int color, float strokeWidth, float size) {
            DrawOp op = new DrawOp();
            op.type = TYPE_CHECK;
            op.x = x;
            op.y = y;
            op.color = color;
            op.strokeWidth = strokeWidth;
            op.size = size;
            return op;
        }

        /**
         * x and y are the baseline start used by Canvas.drawText, not the top-left corner of the
         * text.
         */
        static DrawOp text(String text, float x, float y, int color, float textSize) {
            DrawOp op = new DrawOp();
            op.type = TYPE_TEXT;
            op.text = text;
            op.x = x;
            op.y = y;
            op.color = color;
            op.textSize = textSize;
            return op;
        }

        /**
         * Tests whether a point lies in a generous box around the operation; erase operations and
         * any other type return false. For example, text of 4 characters at size 34 gets width
         * max(70, 4*34*0.65 = 88.4) = 88.4, so its box spans x-12 to x+100.4 and y-52 to y+18.
         */
        boolean hitTest(float tx, float ty) {
            if (type == TYPE_PATH && path != null) {
                RectF bounds = new RectF();
                // The bounds are then widened by 45 pixels on every side so touches near a thin
                // stroke still hit.
                path.computeBounds(bounds, true);
                bounds.inset(-45, -45);
                return bounds.contains(tx, ty);
            }
            if (type == TYPE_CHECK) {
                // Checks use a square whose half-side is at least 45 and grows with size; with the
                // fixed size 42 used by addCheck the half-side is 45.
                float radius = Math.max(45f, size);
                return Math.abs(tx - x) <= radius && Math.abs(ty - y) <= radius;
            }
            if (type == TYPE_TEXT && text != null) {
                float width = Math.max(70f, text.length() * textSize * 0.65f);
                RectF bounds = new RectF(x - 12f, y - textSize - 18f, x + width + 12f, y + 18f);
                return bounds.contains(tx, ty);
            }
            return false;
        }
    }

    /**
     * Private copy of the background passed to setBitmap; it is stretched to the view size beneath
     * all operations and recycled when replaced, cleared or detached.
     */
    private Bitmap restoredBitmap;
    /**
     * Live pen paint whose color and width follow the setters; a copy of it is stored with each
     * finished pen stroke.
     */
    private Paint paint;
    /**
     * Path of the pen or eraser gesture in progress; it is reset at the start and end of every
     * stroke.
     */
    private Path currentPath;
    private int currentColor = Color.RED;
    private float currentStrokeWidth = 6f;
    private float currentTextSize = 34f;
    private DrawMode currentMode = DrawMode.PEN;
    private ContentChangedListener contentChangedListener;
    private TextRequestListener textRequestListener;
    private TwoFingerScrollListener twoFingerScrollListener;

    /**
     * Operations in drawing order: later entries paint over earlier ones and are checked first by
     * hit tests.
     */
    private final List<DrawOp> opList = new ArrayList<>();
    /**
     * Operations taken off by undo and waiting for redo; every new stroke, check, text or label
     * move clears it.
     */
    private final Stack<DrawOp> undoStack = new Stack<>();
    /**
     * View-sized bitmap holding the background plus all operations, redrawn lazily when dirty or
     * when the view size changes.
     */
    private Bitmap annotationCache;
    /**
     * Latest touch position, used for the eraser cursor; -1 means none and hides the cursor.
     */
    private float lastTouchX = -1f;
    private float lastTouchY = -1f;
    /**
     * Last point added to currentPath; a negative value makes the next point start a new subpath
     * instead of a curve.
     */
    private float lastDrawX = -1f;
    private float lastDrawY = -1f;
    private boolean annotationCacheDirty = true;
    private boolean inputEnabled = true;
    private boolean twoFingerScrolling = false;
    /**
     * Set when a two-finger scroll ends by lifting one finger, so the remaining finger cannot
     * start drawing until all fingers are up.
     */
    private boolean ignoreTouchUntilAllPointersUp = false;
    private float lastTwoFingerFocusY = -1f;
    /**
     * Fractional scroll distance not yet sent, carried into the next move so rounding to whole
     * pixels loses nothing.
     */
    private float twoFingerScrollRemainderY = 0f;
    private long lastTwoFingerEventTimeMs = 0L;
    private float lastTwoFingerScrollVelocityY = 0f;
    /**
     * Defaults kept if ViewConfiguration cannot be read; init replaces them with scaled platform
     * values.
     */
    private int minTwoFingerFlingVelocity = 80;
    private int maxTwoFingerFlingVelocity = 8000;
    /**
     * Reused by getLocationOnScreen so moves do not allocate an array each time.
     */
    private final int[] screenLocationBuffer = new int[2];

    /**
     * Label drawn with a selection frame while in text mode.
     */
    private DrawOp selectedTextOp;
    /**
     * Label following the finger; non-null only from a down on that label until the gesture ends
     * or is cancelled.
     */
    private DrawOp draggingTextOp;
    private float textDragOffsetX = 0f;
    private float textDragOffsetY = 0f;
    private float textDragStartX = 0f;
    private float textDragStartY = 0f;
    /**
     * Label position at touch down, put back if the drag is cancelled.
     */
    private float textDragOriginalX = 0f;
    private float textDragOriginalY = 0f;
    /**
     * Armed by a down on empty space in text mode; the request fires on ACTION_UP unless the
     * finger moved beyond TEXT_TAP_SLOP or the gesture was cancelled.
     */
    private boolean pendingTextRequest = false;
    private float pendingTextRequestX = 0f;
    private float pendingTextRequestY = 0f;
    private float textTapStartX = 0f;
    private float textTapStartY = 0f;

    public DrawingView(Context context) {
        super(context);
        init();
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Builds the live paint with the same defaults as the fields (red, width 6) and reads the
     * platform fling limits, raised to at least 60 and 1200; any failure keeps the field defaults.
     */
    private void init() {
        paint = createPaint(Color.RED, 6f);
        currentPath = new Path();
        try {
            ViewConfiguration viewConfig = ViewConfiguration.get(getContext());
            minTwoFingerFlingVelocity = Math.max(60, viewConfig.getScaledMinimumFlingVelocity());
            maxTwoFingerFlingVelocity = Math.max(1200, viewConfig.getScaledMaximumFlingVelocity());
        } catch (Throwable ignored) {
        }
        // A transparent background lets content beneath the view show through wherever nothing is
        // drawn.
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * STROKE style is needed because paths and checks are drawn as outlines; round caps and joins
     * smooth stroke ends and corners.
     */
    private Paint createPaint(int color, float strokeWidth) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(strokeWidth);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        return p;
    }

    /**
     * Switching to PEN reapplies currentColor to the live paint, and any mode other than TEXT
     * drops the label selection so no frame or drag carries over.
     */
    public void setDrawMode(DrawMode mode) {
        currentMode = mode;
        if (mode == DrawMode.PEN) {
            paint.setColor(currentColor);
        }
        if (mode != DrawMode.TEXT) {
            clearTextSelection();
        }
        invalidate();
    }

    public void setPaintColor(int color) {
        currentColor = color;
        paint.setColor(currentColor);
        invalidate();
    }

    /**
     * Widths below 1 are raised to 1. The value also sets the eraser width (five times this, at
     * least 24) and the check width (at least 5).
     */
    public void setStrokeWidth(float width) {
        currentStrokeWidth = Math.max(1f, width);
        paint.setStrokeWidth(currentStrokeWidth);
        invalidate();
    }

    /**
     * Affects only labels added afterward; sizes below 18 are raised to 18.
     */
    public void setTextSize(float textSize) {
        currentTextSize = Math.max(18f, textSize);
        invalidate();
    }

    public void setTextRequestListener(TextRequestListener listener) {
        this.textRequestListener = listener;
    }

    public void setTwoFingerScrollListener(TwoFingerScrollListener listener) {
        this.twoFingerScrollListener = listener;
    }

    public void setContentChangedListener(ContentChangedListener listener) {
        this.contentChangedListener = listener;
    }

    /**
     * Reads the field once so the null check and the call use the same listener.
     */
    private void notifyContentChanged() {
        ContentChangedListener listener = contentChangedListener;
        if (listener != null) {
            try {
                listener.onContentChanged();
            } catch (Throwable ignored) {
                // 回调异常不影响绘图主流程。
            }
        }
    }

    /**
     * Disabling aborts any stroke or label drag and clears all two-finger state, so re-enabling
     * starts fresh; while disabled, onTouchEvent returns false and events pass to views below.
     */
    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
        if (!enabled) {
            cancelLiveTouchGesture();
            twoFingerScrolling = false;
            ignoreTouchUntilAllPointersUp = false;
            lastTwoFingerFocusY = -1f;
            lastTwoFingerEventTimeMs = 0L;
            lastTwoFingerScrollVelocityY = 0f;
            twoFingerScrollRemainderY = 0f;
            invalidate();
        }
    }

    public boolean isInputEnabled() {
        return inputEnabled;
    }

    private void clearTextSelection() {
        selectedTextOp = null;
        draggingTextOp = null;
    }

    private void clearPendingTextRequest() {
        pendingTextRequest = false;
        pendingTextRequestX = 0f;
        pendingTextRequestY = 0f;
        textTapStartX = 0f;
        textTapStartY = 0f;
    }

    /**
     * Rolls back an unfinished drag by moving the label to its start position and keeping it
     * selected; since the drag never reached ACTION_UP, no change is reported.
     */
    private void cancelTextDragAndPendingRequest() {
        clearPendingTextRequest();
        if (draggingTextOp != null) {
            draggingTextOp.x = textDragOriginalX;
            draggingTextOp.y = textDragOriginalY;
            selectedTextOp = draggingTextOp;
            draggingTextOp = null;
            markAnnotationCacheDirty();
            invalidate();
        }
    }

    /**
     * Searches from the newest operation so the label drawn on top wins where labels overlap.
     */
    private DrawOp findTopTextAt(float x, float y) {
        for (int i = opList.size() - 1; i >= 0; i--) {
            DrawOp op = opList.get(i);
            if (op != null && op.type == DrawOp.TYPE_TEXT && op.hitTest(x, y)) {
                return op;
            }
        }
        return null;
    }

    /**
     * If the range is inverted, for example on a view narrower than a margin, min is returned
     * rather than a value outside both bounds.
     */
    private float clamp(float value, float min, float max) {
        if (max < min) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Measures the bold text as it is drawn, keeps a minimum width of 70 and pads by 14 on every
     * side. Because y is the baseline, measured.top is negative, so the frame reaches above the
     * stored point.
     */
    private RectF getTextBounds(DrawOp op) {
        if (op == null || op.text == null) {
            return new RectF();
        }
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setTextSize(Math.max(1f, op.textSize));
        tp.setTypeface(Typeface.DEFAULT_BOLD);
        Rect measured = new Rect();
        tp.getTextBounds(op.text, 0, op.text.length(), measured);
        float frameWidth = Math.max(70f, measured.width());
        return new RectF(
                op.x + measured.left - 14f,
                op.y + measured.top - 14f,
                Math.max(op.x + measured.right, op.x + frameWidth) + 14f,
                op.y + measured.bottom + 14f
        );
    }

    private void drawSelectedTextFrame(Canvas canvas) {
        // The frame is drawn only in text mode and only while the selected label is still in
        // opList, so a label removed by undo shows no frame.
        if (currentMode != DrawMode.TEXT || selectedTextOp == null || !opList.contains(selectedTextOp)) {
            return;
        }
        RectF rect = getTextBounds(selectedTextOp);
        if (rect.isEmpty()) {
            return;
        }
        Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(2.5f);
        rectPaint.setColor(Color.argb(190, 0, 120, 255));
        canvas.drawRoundRect(rect, 8f, 8f, rectPaint);
    }

    /**
     * Handles one text-mode event. A down on a label starts a drag; a down elsewhere arms a text
     * request. A move drags the label or may disarm the request, an up commits the drag or fires
     * the request, and a cancel or extra finger rolls back. Returns false only for actions not
     * listed.
     */
    private boolean handleTextModeTouch(MotionEvent event, float x, float y) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                clearPendingTextRequest();
                DrawOp hitOp = findTopTextAt(x, y);
                if (hitOp != null) {
                    selectedTextOp = hitOp;
                    draggingTextOp = hitOp;
                    // Keeping the offset between the touch and the label origin stops the label
                    // from jumping so that its origin sits under the finger.
                    textDragOffsetX = x - hitOp.x;
                    textDragOffsetY = y - hitOp.y;
                    textDragStartX = x;
                    textDragStartY = y;
                    textDragOriginalX = hitOp.x;
                    textDragOriginalY = hitOp.y;
                    // The cache is marked dirty because the label is about to move.
                    markAnnotationCacheDirty();
                    invalidate();
                } else {
                    clearTextSelection();
                    pendingTextRequest = true;
                    pendingTextRequestX = x;
                    pendingTextRequestY = y;
                    textTapStartX = x;
                    textTapStartY = y;
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (draggingTextOp != null) {
                    // x stays between 0 and width-20, and the baseline between max(4, textSize)
                    // and height-4; for example, textSize 34 on a 600-pixel-high view limits y to
                    // 34..596.
                    draggingTextOp.x = clamp(x - textDragOffsetX, 0f, Math.max(0f, getWidth() - 20f));
                    draggingTextOp.y = clamp(y - textDragOffsetY, Math.max(4f, draggingTextOp.textSize), Math.max(4f, getHeight() - 4f));
                    markAnnotationCacheDirty();
                    invalidate();
                } else if (pendingTextRequest) {
                    float movedX = Math.abs(x - textTapStartX);
                    float movedY = Math.abs(y - textTapStartY);
                    if (movedX > TEXT_TAP_SLOP || movedY > TEXT_TAP_SLOP) {
                        clearPendingTextRequest();
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (draggingTextOp != null) {
                    float movedX = Math.abs(draggingTextOp.x - textDragOriginalX);
                    float movedY = Math.abs(draggingTextOp.y - textDragOriginalY);
                    // A move at or below TEXT_DRAG_SLOP counts as a tap on the label: it stays
                    // selected, but nothing is reported as changed.
                    if (movedX > TEXT_DRAG_SLOP || movedY > TEXT_DRAG_SLOP) {
                        // Like any other edit, a real move clears redo history and notifies the
                        // listener.
                        undoStack.clear();
                        markAnnotationCacheDirty();
                        notifyContentChanged();
                    }
                    selectedTextOp = draggingTextOp;
                    draggingTextOp = null;
                    clearPendingTextRequest();
                    invalidate();
                } else if (pendingTextRequest) {
                    // The coordinates are copied first because clearPendingTextRequest zeroes
                    // them.
                    float rx = pendingTextRequestX;
                    float ry = pendingTextRequestY;
                    clearPendingTextRequest();
                    if (textRequestListener != null) {
                        textRequestListener.onTextRequest(rx, ry);
                    }
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                cancelTextDragAndPendingRequest();
                return true;
            }
            // A second finger abandons any drag or pending tap.
            case MotionEvent.ACTION_POINTER_DOWN: {
                cancelTextDragAndPendingRequest();
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Draws in layers: the cached finished content, then either the live pen path or, in eraser
     * mode, only a cursor ring, then the text frame. Exceptions are printed rather than thrown.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            if (getWidth() <= 0 || getHeight() <= 0) {
                return;
            }
            Bitmap cache = getAnnotationCache();
            if (cache != null && !cache.isRecycled()) {
                canvas.drawBitmap(cache, 0, 0, null);
            }
            if (currentMode == DrawMode.PEN) {
                canvas.drawPath(currentPath, paint);
            } else if (currentMode == DrawMode.ERASER && lastTouchX >= 0f && lastTouchY >= 0f) {
                Paint eraserCursor = new Paint(Paint.ANTI_ALIAS_FLAG);
                eraserCursor.setStyle(Paint.Style.STROKE);
                eraserCursor.setStrokeWidth(2f);
                eraserCursor.setColor(Color.argb(130, 80, 80, 80));
                // The ring's diameter equals the eraser stroke width.
                canvas.drawCircle(lastTouchX, lastTouchY, getEraserStrokeWidth() / 2f, eraserCursor);
            }
            drawSelectedTextFrame(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Averages the pointer Y values in screen coordinates rather than view coordinates, so the
     * focus stays steady even if the view itself moves while the content scrolls. Example: view
     * top at 100 and pointers at 200 and 300 give 350.
     */
    private float getAveragePointerScreenY(MotionEvent event) {
        int count = event != null ? event.getPointerCount() : 0;
        if (count <= 0) {
            return 0f;
        }
        getLocationOnScreen(screenLocationBuffer);
        float total = 0f;
        for (int i = 0; i < count; i++) {
            total += screenLocationBuffer[1] + event.getY(i);
        }
        return total / count;
    }

    /**
     * Sends only whole pixels and keeps the rest. Deltas of 0.4, 0.4, 0.4: the first sends
     * nothing, the second rounds 0.8 to 1 and keeps -0.2, and the third leaves 0.2 pending.
     */
    private void dispatchTwoFingerScroll(float deltaY) {
        if (twoFingerScrollListener != null) {
            twoFingerScrollRemainderY += deltaY;
            int pixels = Math.round(twoFingerScrollRemainderY);
            if (pixels != 0) {
                twoFingerScrollRemainderY -= pixels;
                twoFingerScrollListener.onScrollBy(pixels);
            }
        }
    }

    /**
     * Velocity is pixels per second from this delta and the time since the previous sample,
     * smoothed as 0.55 of the old value plus 0.45 of the new one. Example: 12 pixels in 16 ms is
     * 750 px/s; with a prior 500 the result is 275 + 337.5 = 612.5. dt is at least 1 to avoid
     * dividing by zero, and samples above three times the maximum are skipped but still advance
     * the timestamp.
     */
    private void updateTwoFingerScrollVelocity(float deltaY, long eventTimeMs) {
        long now = eventTimeMs > 0L ? eventTimeMs : System.currentTimeMillis();
        if (lastTwoFingerEventTimeMs > 0L) {
            long dt = Math.max(1L, now - lastTwoFingerEventTimeMs);
            float instantVelocity = deltaY * 1000f / dt;
            if (Math.abs(instantVelocity) <= maxTwoFingerFlingVelocity * 3f) {
                if (lastTwoFingerScrollVelocityY == 0f) {
                    lastTwoFingerScrollVelocityY = instantVelocity;
                } else {
                    lastTwoFingerScrollVelocityY = lastTwoFingerScrollVelocityY * 0.55f + instantVelocity * 0.45f;
                }
                lastTwoFingerScrollVelocityY = clamp(lastTwoFingerScrollVelocityY, -maxTwoFingerFlingVelocity, maxTwoFingerFlingVelocity);
            }
        }
        lastTwoFingerEventTimeMs = now;
    }

    private void dispatchTwoFingerFlingIfNeeded(MotionEvent event) {
        if (twoFingerScrollListener == null) {
            return;
        }
        long eventTime = event != null ? event.getEventTime() : System.currentTimeMillis();
        // No fling if no scroll time was recorded or if the last movement is older than the
        // timeout.
        if (lastTwoFingerEventTimeMs <= 0L || eventTime - lastTwoFingerEventTimeMs > TWO_FINGER_FLING_TIMEOUT_MS) {
            return;
        }
        float velocity = lastTwoFingerScrollVelocityY;
        // A release slower than the minimum fling velocity ends without a fling.
        if (Math.abs(velocity) < minTwoFingerFlingVelocity) {
            return;
        }
        velocity = clamp(velocity, -maxTwoFingerFlingVelocity, maxTwoFingerFlingVelocity);
        twoFingerScrollListener.onFling(velocity);
    }

    private void resetTwoFingerScrollState() {
        twoFingerScrolling = false;
        lastTwoFingerFocusY = -1f;
        twoFingerScrollRemainderY = 0f;
        lastTwoFingerEventTimeMs = 0L;
        lastTwoFingerScrollVelocityY = 0f;
    }

    /**
     * Drops the stroke in progress and rolls back any label drag. The cache is marked dirty so
     * that a partial live erase, drawn straight into the cache, is discarded on the next draw.
     */
    private void cancelLiveTouchGesture() {
        currentPath.reset();
        lastTouchX = -1f;
        lastTouchY = -1f;
        lastDrawX = -1f;
        lastDrawY = -1f;
        markAnnotationCacheDirty();
        cancelTextDragAndPendingRequest();
    }

    /**
     * Returns true when it consumed the event, and onTouchEvent then does nothing else. Scrolling
     * starts as soon as two pointers are present, cancels any stroke begun by the first finger,
     * and keeps the parent from intercepting until the gesture ends.
     */
    private boolean handleTwoFingerScrollGesture(MotionEvent event) {
        if (event == null) {
            return false;
        }
        int action = event.getActionMasked();
        // After one finger has lifted from a scroll, every event is swallowed until the last
        // pointer goes up or the gesture is cancelled.
        if (ignoreTouchUntilAllPointersUp) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                ignoreTouchUntilAllPointersUp = false;
                resetTwoFingerScrollState();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
            return true;
        }
        if (event.getPointerCount() >= 2 || twoFingerScrolling) {
            // 多指按下或尚未进入双指滚动时，开始新的双指滚动。
            if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_DOWN || !twoFingerScrolling) {
                twoFingerScrolling = true;
                cancelLiveTouchGesture();
                twoFingerScrollRemainderY = 0f;
                lastTwoFingerScrollVelocityY = 0f;
                lastTwoFingerFocusY = getAveragePointerScreenY(event);
                lastTwoFingerEventTimeMs = event.getEventTime();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                return true;
            }
            if (twoFingerScrolling) {
                if (action == MotionEvent.ACTION_MOVE) {
                    float focusY = getAveragePointerScreenY(event);
                    if (lastTwoFingerFocusY >= 0f) {
                        // Fingers moving up lower the focus, which gives a positive delta.
                        float delta = lastTwoFingerFocusY - focusY;
                        if (delta != 0f) {
                            dispatchTwoFingerScroll(delta);
                            updateTwoFingerScrollVelocity(delta, event.getEventTime());
                        }
                    }
                    lastTwoFingerFocusY = focusY;
                    return true;
                }
                if (action == MotionEvent.ACTION_POINTER_UP) {
                    // The pointer count still includes the finger being lifted, so 2 means one
                    // finger remains; the scroll ends, and that finger is ignored until it lifts.
                    if (event.getPointerCount() <= 2) {
                        dispatchTwoFingerFlingIfNeeded(event);
                        resetTwoFingerScrollState();
                        ignoreTouchUntilAllPointersUp = true;
                        cancelLiveTouchGesture();
                        invalidate();
                    } else {
                        // With more fingers left, the focus is recomputed without the lifted
                        // pointer so the next move shows no false jump, and the velocity starts
                        // over.
                        int liftedIndex = event.getActionIndex();
                        float total = 0f;
                        getLocationOnScreen(screenLocationBuffer);
                        for (int i = 0; i < event.getPointerCount(); i++) {
                            if (i != liftedIndex) {
                                total += screenLocationBuffer[1] + event.getY(i);
                            }
                        }
                        lastTwoFingerFocusY = total / (event.getPointerCount() - 1);
                        lastTwoFingerEventTimeMs = event.getEventTime();
                        lastTwoFingerScrollVelocityY = 0f;
                    }
                    return true;
                }
                // Only a real lift may fling; a cancel just ends the scroll.
                if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                    if (action == MotionEvent.ACTION_UP) {
                        dispatchTwoFingerFlingIfNeeded(event);
                    }
                    resetTwoFingerScrollState();
                    ignoreTouchUntilAllPointersUp = false;
                    cancelLiveTouchGesture();
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    invalidate();
                    return true;
                }
                // Any other action is consumed so the drawing code never sees it during a scroll.
                return true;
            }
        }
        return false;
    }

    /**
     * Recreates the cache at the current view size when it is missing, recycled or resized. When
     * dirty, it redraws from scratch: clear, then the background stretched to fill, then every
     * operation at scale 1. Returns null for a zero-sized view.
     */
    private Bitmap getAnnotationCache() {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        if (annotationCache == null || annotationCache.isRecycled() || annotationCache.getWidth() != w || annotationCache.getHeight() != h) {
            recycleAnnotationCache();
            annotationCache = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            annotationCacheDirty = true;
        }
        if (annotationCacheDirty) {
            // Clearing first matters because erase operations cut transparent holes; without it,
            // old pixels would remain beneath the new content.
            annotationCache.eraseColor(Color.TRANSPARENT);
            Canvas cacheCanvas = new Canvas(annotationCache);
            if (restoredBitmap != null && !restoredBitmap.isRecycled()) {
                Rect src = new Rect(0, 0, restoredBitmap.getWidth(), restoredBitmap.getHeight());
                RectF dst = new RectF(0, 0, w, h);
                cacheCanvas.drawBitmap(restoredBitmap, src, dst, null);
            }
            for (DrawOp op : opList) {
                drawOp(cacheCanvas, op, 1f, 1f);
            }
            annotationCacheDirty = false;
        }
        return annotationCache;
    }

    private void markAnnotationCacheDirty() {
        annotationCacheDirty = true;
    }

    private void recycleAnnotationCache() {
        if (annotationCache != null && !annotationCache.isRecycled()) {
            annotationCache.recycle();
        }
        annotationCache = null;
    }

    /**
     * Draws one operation with coordinates scaled by sx and sy and with stroke and text sizes
     * scaled by their mean. Example: exporting a 1000x500 view at 500x250 gives sx = sy = 0.5, so
     * a width-6 stroke draws at 3 and a size-42 check at (200,100) is centred at (100,50) with
     * size 21.
     */
    private void drawOp(Canvas canvas, DrawOp op, float sx, float sy) {
        if (op == null) {
            return;
        }
        if (op.type == DrawOp.TYPE_PATH && op.path != null && op.paint != null) {
            // The stored path and paint are copied so scaling never changes the recorded
            // operation.
            Path scaledPath = new Path(op.path);
            if (sx != 1f || sy != 1f) {
                Matrix matrix = new Matrix();
                matrix.setScale(sx, sy);
                scaledPath.transform(matrix);
            }
            Paint scaledPaint = new Paint(op.paint);
            scaledPaint.setStrokeWidth(op.paint.getStrokeWidth() * ((sx + sy) / 2f));
            canvas.drawPath(scaledPath, scaledPaint);
        } else if (op.type == DrawOp.TYPE_ERASE && op.path != null) {
            Path scaledPath = new Path(op.path);
            if (sx != 1f || sy != 1f) {
                Matrix matrix = new Matrix();
                matrix.setScale(sx, sy);
                scaledPath.transform(matrix);
            }
            drawErasePath(canvas, scaledPath, op.strokeWidth * ((sx + sy) / 2f));
        } else if (op.type == DrawOp.TYPE_CHECK) {
            Paint p = createPaint(op.color, op.strokeWidth * ((sx + sy) / 2f));
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            float cx = op.x * sx;
            float cy = op.y * sy;
            float s = op.size * ((sx + sy) / 2f);
            Path path = new Path();
            // The mark is three points relative to its centre: from (-0.45s, -0.05s) down to
            // (-0.12s, 0.32s), then up to (0.52s, -0.42s).
            path.moveTo(cx - s * 0.45f, cy - s * 0.05f);
            path.lineTo(cx - s * 0.12f, cy + s * 0.32f);
            path.lineTo(cx + s * 0.52f, cy - s * 0.42f);
            canvas.drawPath(path, p);
        } else if (op.type == DrawOp.TYPE_TEXT && op.text != null) {
            TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            tp.setColor(op.color);
            tp.setTextSize(op.textSize * ((sx + sy) / 2f));
            tp.setTypeface(Typeface.DEFAULT_BOLD);
            // The stored point is the baseline start, so the text rises above it.
            canvas.drawText(op.text, op.x * sx, op.y * sy, tp);
        }
    }

    /**
     * Example: stroke width 6 gives max(24, 30) = 30, and width 3 gives 24.
     */
    private float getEraserStrokeWidth() {
        return Math.max(24f, currentStrokeWidth * 5f);
    }

    /**
     * CLEAR mode makes covered pixels transparent, so erasing removes whatever is beneath it in
     * the target bitmap, including the background. The width never falls below 24, even when
     * drawOp scales it down.
     */
    private void drawErasePath(Canvas canvas, Path path, float strokeWidth) {
        if (path == null || path.isEmpty()) {
            return;
        }
        Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        erasePaint.setStrokeWidth(Math.max(24f, strokeWidth));
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPath(path, erasePaint);
        erasePaint.setXfermode(null);
    }

    /**
     * Returning false while input is disabled lets events reach views below. Two-finger scrolling
     * sees each event first; for single-finger gestures the parent is kept from intercepting until
     * up or cancel. Exceptions are printed, and the event still counts as consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled) {
            return false;
        }
        try {
            if (handleTwoFingerScrollGesture(event)) {
                return true;
            }

            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
            }

            float x = event.getX();
            float y = event.getY();
            // Stored before the mode dispatch so the eraser cursor follows every event.
            lastTouchX = x;
            lastTouchY = y;

            if (currentMode == DrawMode.TEXT) {
                return handleTextModeTouch(event, x, y);
            }

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    if (currentMode == DrawMode.PEN || currentMode == DrawMode.ERASER) {
                        currentPath.reset();
                        currentPath.moveTo(x, y);
                        lastDrawX = x;
                        lastDrawY = y;
                        invalidate();
                    } else if (currentMode == DrawMode.CHECK) {
                        // The check is placed on touch down; later move and up events in check
                        // mode change nothing.
                        addCheck(x, y);
                        return true;
                    }
                    return true;
                }

                case MotionEvent.ACTION_MOVE: {
                    if (currentMode == DrawMode.PEN || currentMode == DrawMode.ERASER) {
                        // Samples batched into this event are added first, in order, so fast
                        // strokes keep their shape.
                        appendHistoricalPoints(event);
                        appendSmoothPoint(x, y);
                        if (currentMode == DrawMode.ERASER) {
                            // The stroke is cut into the cache at once so the erase shows before
                            // lifting; a later rebuild of the cache reproduces it from the
                            // recorded erase operation.
                            applyLiveEraserPreview();
                        }
                        invalidate();
                    }
                    return true;
                }

                case MotionEvent.ACTION_UP: {
                    if (currentMode == DrawMode.PEN || currentMode == DrawMode.ERASER) {
                        appendHistoricalPoints(event);
                        appendSmoothPoint(x, y);
                        // Ends the path exactly at the lift point, since each smoothed curve stops
                        // at a midpoint short of the last sample.
                        currentPath.lineTo(x, y);
                        if (!currentPath.isEmpty()) {
                            if (currentMode == DrawMode.PEN) {
                                // Copies are stored so resetting currentPath or later paint
                                // changes leave the recorded stroke intact; erase operations keep
                                // the eraser width in effect at lift.
                                opList.add(DrawOp.path(new Path(currentPath), new Paint(paint)));
                            } else {
                                opList.add(DrawOp.erase(new Path(currentPath), getEraserStrokeWidth()));
                            }
                            undoStack.clear();
                            markAnnotationCacheDirty();
                            notifyContentChanged();
                        }
                    }
                    currentPath.reset();
                    lastDrawX = -1f;
                    lastDrawY = -1f;
                    invalidate();
                    return true;
                }

                // Cancel drops the stroke and marks the cache dirty so any live erase preview is
                // undone on the next draw.
                case MotionEvent.ACTION_CANCEL: {
                    currentPath.reset();
                    lastDrawX = -1f;
                    lastDrawY = -1f;
                    markAnnotationCacheDirty();
                    invalidate();
                    return true;
                }

                default:
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    private void appendHistoricalPoints(MotionEvent event) {
        int historySize = event.getHistorySize();
        for (int i = 0; i < historySize; i++) {
            appendSmoothPoint(event.getHistoricalX(i), event.getHistoricalY(i));
        }
    }

    private void applyLiveEraserPreview() {
        Bitmap cache = getAnnotationCache();
        if (cache == null || cache.isRecycled()) {
            return;
        }
        drawErasePath(new Canvas(cache), currentPath, getEraserStrokeWidth());
    }

    /**
     * Smooths by adding a quadratic curve with the previous point as control and the midpoint as
     * end; for example, last (10,10) and new (20,10) add a curve ending at (15,10). Points closer
     * than TOUCH_TOLERANCE on both axes are skipped and do not update the last point.
     */
    private void appendSmoothPoint(float x, float y) {
        if (lastDrawX < 0f || lastDrawY < 0f) {
            currentPath.moveTo(x, y);
            lastDrawX = x;
            lastDrawY = y;
            return;
        }
        float dx = Math.abs(x - lastDrawX);
        float dy = Math.abs(y - lastDrawY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            currentPath.quadTo(lastDrawX, lastDrawY, (x + lastDrawX) / 2f, (y + lastDrawY) / 2f);
            lastDrawX = x;
            lastDrawY = y;
        }
    }

    public void addCheck(float x, float y) {
        // Checks use the current color, a width of at least 5 and a fixed size of 42.
        opList.add(DrawOp.check(x, y, currentColor, Math.max(5f, currentStrokeWidth), 42f));
        undoStack.clear();
        markAnnotationCacheDirty();
        notifyContentChanged();
        invalidate();
    }

    public void addText(String text, float x, float y) {
        // Blank input adds nothing; otherwise the trimmed text is stored and selected so its frame
        // shows at once.
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        DrawOp created = DrawOp.text(text.trim(), x, y, currentColor, currentTextSize);
        opList.add(created);
        selectedTextOp = created;
        draggingTextOp = null;
        undoStack.clear();
        markAnnotationCacheDirty();
        notifyContentChanged();
        invalidate();
    }

    /**
     * Removes the newest operation whose hit box contains the point and pushes it onto the undo
     * stack so redo can restore it; at most one operation goes per call.
     */
    private void eraseNear(float x, float y) {
        for (int i = opList.size() - 1; i >= 0; i--) {
            if (opList.get(i).hitTest(x, y)) {
                undoStack.push(opList.remove(i));
                markAnnotationCacheDirty();
                notifyContentChanged();
                invalidate();
                return;
            }
        }
    }

    /**
     * The selection is dropped if the removed operation was the selected or dragged label, so no
     * frame or drag refers to a label that is no longer drawn.
     */
    public void undo() {
        if (!opList.isEmpty()) {
            DrawOp op = opList.remove(opList.size() - 1);
            undoStack.push(op);
            if (op == selectedTextOp || op == draggingTextOp) {
                clearTextSelection();
            }
            markAnnotationCacheDirty();
            notifyContentChanged();
            invalidate();
        }
    }

    /**
     * Redo appends to the end, which is where undo took the operation from, because any new edit
     * in between would have cleared undoStack.
     */
    public void redo() {
        if (!undoStack.isEmpty()) {
            opList.add(undoStack.pop());
            markAnnotationCacheDirty();
            notifyContentChanged();
            invalidate();
        }
    }

    /**
     * Wipes every operation and the background, recycling the background; unlike the edits above,
     * it does not notify the content listener.
     */
    public void clear() {
        opList.clear();
        undoStack.clear();
        clearTextSelection();
        if (restoredBitmap != null && !restoredBitmap.isRecycled()) {
            restoredBitmap.recycle();
        }
        restoredBitmap = null;
        currentPath.reset();
        markAnnotationCacheDirty();
        invalidate();
    }

    /**
     * Removes the operations, redo history and live stroke but keeps the restored background.
     */
    public void clearLiveOnly() {
        opList.clear();
        undoStack.clear();
        clearTextSelection();
        currentPath.reset();
        lastDrawX = -1f;
        lastDrawY = -1f;
        markAnnotationCacheDirty();
        invalidate();
    }

    /**
     * A view holding only a restored background still counts as non-empty.
     */
    public boolean isEmpty() {
        return opList.isEmpty() && restoredBitmap == null;
    }

    public Bitmap getBitmap() {
        return exportBitmap(getWidth(), getHeight());
    }

    /**
     * Renders at the requested size without touching the on-screen cache: the background is
     * stretched to fill, and each operation is scaled by the ratio of target size to view size. A
     * view not yet laid out counts as 1x1 to avoid dividing by zero. Returns null for non-positive
     * sizes or on failure.
     */
    public Bitmap exportBitmap(int width, int height) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        try {
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            float sx = (float) width / Math.max(1f, getWidth());
            float sy = (float) height / Math.max(1f, getHeight());
            if (restoredBitmap != null) {
                Rect src = new Rect(0, 0, restoredBitmap.getWidth(), restoredBitmap.getHeight());
                RectF dst = new RectF(0, 0, width, height);
                canvas.drawBitmap(restoredBitmap, src, dst, null);
            }
            for (DrawOp op : opList) {
                drawOp(canvas, op, sx, sy);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores a mutable ARGB_8888 copy of the given bitmap as the new background and discards all
     * operations, so the caller keeps its own bitmap; a null or recycled bitmap just removes the
     * background.
     */
    public void setBitmap(Bitmap bitmap) {
        if (restoredBitmap != null && !restoredBitmap.isRecycled()) {
            restoredBitmap.recycle();
        }
        restoredBitmap = (bitmap != null && !bitmap.isRecycled()) ? bitmap.copy(Bitmap.Config.ARGB_8888, true) : null;
        clearLiveOnly();
        markAnnotationCacheDirty();
        invalidate();
    }

    public void restoreOverlayBitmap(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    /**
     * Frees both bitmaps when the view leaves the window; the cache is recreated on the next draw,
     * but the background is gone until setBitmap is called again.
     */
    @Override
    protected void onDetachedFromWindow() {
        recycleAnnotationCache();
        if (restoredBitmap != null && !restoredBitmap.isRecycled()) {
            restoredBitmap.recycle();
        }
        restoredBitmap = null;
        super.onDetachedFromWindow();
    }
}
