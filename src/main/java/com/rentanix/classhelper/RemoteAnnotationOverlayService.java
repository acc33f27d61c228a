/*
 * Draws annotations from static calls onto a full-screen, translucent overlay window that does not
 * take touch or key input; the calls can draw pen or highlighter strokes, show a laser dot or
 * erase. Each drawing or style entry point posts its work to the main looper. As a result, the
 * tool, color and width fields and the view's stroke lists are only changed on the main thread.
 * Calls made before onCreate or after onDestroy find no instance and do nothing. A gesture runs as
 * beginStroke, then addPoint, then endStroke, and the tool active at each call decides its effect.
 * Undo and redo move whole strokes between two lists, and a new stroke or an erase empties the
 * redo list.
 */
package com.rentanix.classhelper;

import android.app.Service;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class RemoteAnnotationOverlayService extends Service {
    /**
     * Static so the static entry points can post work without holding a service; every queued
     * action runs on the main thread, which owns the overlay view.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate and cleared in onDestroy; volatile because getDebugOverlayInfo reads it on
     * the caller's thread without posting.
     */
    private static volatile RemoteAnnotationOverlayService instance;
    /**
     * Shared style for strokes started after a change; strokes already drawn keep the color, width
     * and alpha captured in their own Stroke.
     */
    private static int currentColor = Color.RED;
    private static float currentWidth = 6f;
    // 0 = pen, 1 = highlighter, 2 = laser, 3 = eraser
    private static int currentTool = 0;
    /**
     * Counts only the debug log lines that found an overlay; it is changed inside posted
     * runnables.
     */
    private static volatile int debugEventSeq = 0;

    private WindowManager windowManager;
    private DrawingView overlayView;

    /**
     * The value is not range-checked, and the view tests only for 1, 2 and 3; any other number
     * draws like the pen, with alpha 230.
     */
    public static void setTool(int tool) {
        MAIN.post(() -> {
            currentTool = tool;
            if (instance != null && instance.overlayView != null) instance.overlayView.invalidate();
        });
    }

    public static void setStyle(int r, int g, int b, int width) {
        MAIN.post(() -> {
            // Each channel is clamped to 0..255, so (300, -5, 128) becomes (255, 0, 128); a width
            // below 1 becomes 1.
            currentColor = Color.rgb(Math.max(0, Math.min(255, r)), Math.max(0, Math.min(255, g)), Math.max(0, Math.min(255, b)));
            currentWidth = Math.max(1f, width);
            if (instance != null && instance.overlayView != null) instance.overlayView.invalidate();
        });
    }

    /**
     * Coordinates are passed through unchanged and are used as overlay pixels.
     */
    public static void beginStroke(int x, int y) {
        MAIN.post(() -> { if (instance != null && instance.overlayView != null) instance.overlayView.beginStroke(x, y); });
    }

    public static void addPoint(int x, int y) {
        MAIN.post(() -> { if (instance != null && instance.overlayView != null) instance.overlayView.addPoint(x, y); });
    }

    public static void endStroke(int x, int y) {
        MAIN.post(() -> { if (instance != null && instance.overlayView != null) instance.overlayView.endStroke(x, y); });
    }

    public static void clearAll() {
        MAIN.post(() -> { if (instance != null && instance.overlayView != null) instance.overlayView.clearAll(); });
    }

    public static void undo() {
        MAIN.post(() -> { if (instance != null && instance.overlayView != null) instance.overlayView.undo(); });
    }

    public static void redo() {
        MAIN.post(() -> { if (instance != null && instance.overlayView != null) instance.overlayView.redo(); });
    }

    public static void showLaser(int x, int y) {
        MAIN.post(() -> { if (instance != null && instance.overlayView != null) instance.overlayView.showLaser(x, y); });
    }

    /**
     * Reads the view directly instead of posting, so the result comes back at once; it returns
     * "overlay=null" when there is no service or no view.
     */
    public static String getDebugOverlayInfo() {
        RemoteAnnotationOverlayService service = instance;
        if (service == null || service.overlayView == null) return "overlay=null";
        View v = service.overlayView;
        return "overlay=" + v.getWidth() + "x" + v.getHeight()
                + ", shown=" + v.isShown()
                + ", alpha=" + v.getAlpha();
    }

    /**
     * When no overlay exists the line is still logged, but the sequence number does not advance.
     */
    public static void logDebugPoint(String stage, int rawX, int rawY, int drawX, int drawY) {
        MAIN.post(() -> {
            RemoteAnnotationOverlayService service = instance;
            if (service == null || service.overlayView == null) {
                Log.d("RCDBG", "ANNOTATION[OVERLAY] " + stage + " raw=(" + rawX + "," + rawY + ") draw=(" + drawX + "," + drawY + ") overlay=null");
                return;
            }
            debugEventSeq++;
            View v = service.overlayView;
            Log.d("RCDBG", "ANNOTATION[OVERLAY] #" + debugEventSeq + " " + stage
                    + " raw=(" + rawX + "," + rawY + ")"
                    + " draw=(" + drawX + "," + drawY + ")"
                    + " overlay=(" + v.getWidth() + "x" + v.getHeight() + ")"
                    + " shown=" + v.isShown());
        });
    }

    @Override public void onCreate() {
        super.onCreate();
        // Published before the window is set up; the entry points also check overlayView, which
        // stays null if the view cannot be built.
        instance = this;
        try {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            overlayView = new DrawingView(this);
            // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission; without it
            // addView throws, and the catch below handles that.
            int type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            // NOT_TOUCHABLE and NOT_FOCUSABLE pass touches and keys to the apps underneath,
            // TRANSLUCENT keeps undrawn areas see-through, and the layout flags let the window
            // span the whole screen.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
            if (windowManager != null) windowManager.addView(overlayView, lp);
            Log.d("RCDBG", "RemoteAnnotationOverlayService added");
            // Runs as a later message on the view's queue, giving the window time to attach before
            // the size is logged.
            overlayView.post(() -> Log.d("RCDBG", "ANNOTATION[OVERLAY] attached size=" + overlayView.getWidth() + "x" + overlayView.getHeight() + ", shown=" + overlayView.isShown()));
        } catch (Throwable t) {
            Log.e("RCDBG", "RemoteAnnotationOverlayService create failed", t);
        }
    }
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * START_STICKY asks the system to recreate the service if it is killed; onCreate then adds a
     * new, empty overlay.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }
    @Override public void onDestroy() {
        try { if (windowManager != null && overlayView != null) windowManager.removeView(overlayView); } catch (Throwable t) { Log.e("RCDBG", "RemoteAnnotationOverlayService remove failed", t); }
        // With both cleared, actions still queued when the service is destroyed do nothing.
        overlayView = null;
        instance = null;
        Log.d("RCDBG", "RemoteAnnotationOverlayService removed");
        super.onDestroy();
    }

    /**
     * Holds all annotation state: committed strokes in drawing order, undone strokes as a stack,
     * the stroke in progress, the laser point and the eraser's previous point. A value of -1 means
     * no laser point or no eraser point is set.
     */
    private static final class DrawingView extends View {
        private final List<Stroke> strokes = new ArrayList<>();
        private final List<Stroke> redoStrokes = new ArrayList<>();
        private Stroke currentStroke;
        private float laserX = -1f;
        private float laserY = -1f;
        private float eraserLastX = -1f;
        private float eraserLastY = -1f;
        /**
         * Queued 1200 ms after the latest laser update and hides the dot.
         */
        private final Runnable clearLaser = () -> { laserX = -1f; laserY = -1f; invalidate(); };
        DrawingView(RemoteAnnotationOverlayService service) {
            super(service);
            // Without this a plain View skips onDraw.
            setWillNotDraw(false);
        }
        void beginStroke(int x, int y) {
            Log.d("RCDBG", "ANNOTATION[DRAW] begin x=" + x + ", y=" + y + ", view=" + getWidth() + "x" + getHeight());
            if (currentTool == 2) {
                showLaser(x, y);
                return;
            }
            if (currentTool == 3) {
                eraserLastX = x;
                eraserLastY = y;
                eraseAlongSegment(x, y, x, y);
                return;
            }
            // Highlighter strokes get alpha 96 and others 230. The stroke goes into strokes at
            // once so it shows while being drawn, and starting it empties the redo stack.
            currentStroke = new Stroke(currentColor, Math.max(1f, currentWidth), currentTool == 1 ? 96 : 230);
            currentStroke.addPoint(x, y);
            strokes.add(currentStroke);
            redoStrokes.clear();
            invalidate();
        }
        void addPoint(int x, int y) {
            if (currentTool == 2) {
                showLaser(x, y);
                return;
            }
            if (currentTool == 3) {
                // Covers an addPoint that arrives with the eraser but no beginStroke: the first
                // point erases as a zero-length segment.
                if (eraserLastX < 0f || eraserLastY < 0f) {
                    eraserLastX = x;
                    eraserLastY = y;
                }
                eraseAlongSegment(eraserLastX, eraserLastY, x, y);
                eraserLastX = x;
                eraserLastY = y;
                return;
            }
            // A move with no open stroke starts one, so a gesture whose begin was missed still
            // draws.
            if (currentStroke == null) beginStroke(x, y);
            else currentStroke.addPoint(x, y);
            invalidate();
        }
        void endStroke(int x, int y) {
            Log.d("RCDBG", "ANNOTATION[DRAW] end x=" + x + ", y=" + y + ", view=" + getWidth() + "x" + getHeight());
            if (currentTool == 2) {
                showLaser(x, y);
                return;
            }
            if (currentTool == 3) {
                // Erases the last segment, or a single spot if no earlier point exists, then
                // resets so the next gesture starts fresh.
                if (eraserLastX >= 0f && eraserLastY >= 0f) eraseAlongSegment(eraserLastX, eraserLastY, x, y);
                else eraseAlongSegment(x, y, x, y);
                eraserLastX = -1f;
                eraserLastY = -1f;
                invalidate();
                return;
            }
            // An end with no open stroke leaves a one-point stroke, which onDraw shows as a dot.
            if (currentStroke == null) beginStroke(x, y);
            else currentStroke.addPoint(x, y);
            // Closing the stroke makes the next addPoint begin a new stroke instead of extending
            // this one.
            currentStroke = null;
            invalidate();
        }
        void clearAll() {
            strokes.clear();
            redoStrokes.clear();
            currentStroke = null;
            invalidate();
        }
        /**
         * Pushes the newest stroke onto the redo stack; redo pops it, so strokes come back in the
         * reverse of the order they were undone.
         */
        void undo() {
            if (strokes.isEmpty()) return;
            redoStrokes.add(strokes.remove(strokes.size() - 1));
            invalidate();
        }
        void redo() {
            if (redoStrokes.isEmpty()) return;
            strokes.add(redoStrokes.remove(redoStrokes.size() - 1));
            invalidate();
        }
        /**
         * Each call restarts the timer, so the dot stays while updates keep coming and disappears
         * 1.2 s after the last one.
         */
        void showLaser(int x, int y) {
            laserX = x;
            laserY = y;
            MAIN.removeCallbacks(clearLaser);
            MAIN.postDelayed(clearLaser, 1200L);
            invalidate();
        }
        private void eraseAlongSegment(float fromX, float fromY, float toX, float toY) {
            if (strokes.isEmpty()) return;
            // The radius grows with the pen width but is at least 18 px: width 6 gives 10.8, so 18
            // applies; width 20 gives 36.
            float radius = Math.max(18f, currentWidth * 1.8f);
            List<Stroke> next = new ArrayList<>();
            // Each stroke is replaced by zero or more pieces; a stroke lying wholly inside the
            // radius disappears.
            for (Stroke s : strokes) next.addAll(splitStrokeByEraser(s, fromX, fromY, toX, toY, radius));
            strokes.clear();
            strokes.addAll(next);
            // Like a new stroke, an erase discards the redo history.
            redoStrokes.clear();
            invalidate();
        }
        // Erased points split the stroke into separate pieces.
        private List<Stroke> splitStrokeByEraser(Stroke source, float fromX, float fromY, float toX, float toY, float radius) {
            // For example, points A, B, C, D with only C in range give the pieces [A, B] and [D],
            // each with the source's color, width and alpha.
            List<Stroke> out = new ArrayList<>();
            Stroke current = null;
            for (PointF p : source.points) {
                float d = distancePointToSegment(p.x, p.y, fromX, fromY, toX, toY);
                if (d <= radius) {
                    current = null;
                    continue;
                }
                if (current == null) {
                    current = source.copyEmpty();
                    out.add(current);
                }
                current.addPoint(p.x, p.y);
            }
            out.removeIf(s -> s.points.isEmpty());
            return out;
        }
        /**
         * Projects P onto segment AB, clamps the parameter t to 0..1 so the nearest point lies on
         * the segment, and returns the distance to it. A zero-length segment is handled first to
         * avoid dividing by zero.
         */
        private float distancePointToSegment(float px, float py, float ax, float ay, float bx, float by) {
            float dx = bx - ax;
            float dy = by - ay;
            if (dx == 0f && dy == 0f) {
                float ox = px - ax;
                float oy = py - ay;
                return (float) Math.sqrt(ox * ox + oy * oy);
            }
            float t = ((px - ax) * dx + (py - ay) * dy) / (dx * dx + dy * dy);
            // Example: A=(0,0), B=(10,0) and P=(15,5) give t=1.5, clamped to 1. The nearest point
            // is then (10,0), at a distance of about 7.07.
            t = Math.max(0f, Math.min(1f, t));
            float cx = ax + t * dx;
            float cy = ay + t * dy;
            float ox = px - cx;
            float oy = py - cy;
            return (float) Math.sqrt(ox * ox + oy * oy);
        }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Logs only when there is something to draw.
            if (!strokes.isEmpty() || currentStroke != null || (laserX >= 0 && laserY >= 0)) Log.d("RCDBG", "ANNOTATION[DRAW] onDraw size=" + getWidth() + "x" + getHeight() + ", strokes=" + strokes.size() + ", current=" + (currentStroke != null));
            for (Stroke stroke : strokes) {
                // A paint is built for each stroke from its captured values; the setAlpha call
                // below replaces the alpha in the stroke's color.
                Paint paint = new Paint();
                paint.setColor(stroke.color);
                paint.setStrokeWidth(stroke.width);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setAntiAlias(true);
                paint.setAlpha(stroke.alpha);
                // A path with one point draws nothing, so the point is drawn as a filled circle of
                // half the stroke width, at least 1 px.
                if (stroke.points.size() <= 1) {
                    PointF p = stroke.points.get(0);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(p.x, p.y, Math.max(1f, stroke.width * 0.5f), paint);
                } else {
                    canvas.drawPath(stroke.path, paint);
                }
            }
            // The laser is a translucent 24 px glow under a solid 8 px dot, always red whatever
            // the current color.
            if (laserX >= 0 && laserY >= 0) {
                Paint glow = new Paint();
                glow.setColor(Color.argb(96, 255, 64, 64));
                glow.setAntiAlias(true);
                glow.setStyle(Paint.Style.FILL);
                canvas.drawCircle(laserX, laserY, 24f, glow);
                Paint dot = new Paint();
                dot.setColor(Color.argb(230, 255, 64, 64));
                dot.setAntiAlias(true);
                dot.setStyle(Paint.Style.FILL);
                canvas.drawCircle(laserX, laserY, 8f, dot);
            }
        }
    }

    /**
     * Keeps a point list and a Path that match; color, width and alpha are fixed when the stroke
     * is made, and copyEmpty reuses them for erase pieces.
     */
    private static final class Stroke {
        final List<PointF> points = new ArrayList<>();
        final Path path = new Path();
        final int color;
        final float width;
        final int alpha;
        Stroke(int color, float width, int alpha) { this.color = color; this.width = width; this.alpha = alpha; }
        Stroke copyEmpty() { return new Stroke(color, width, alpha); }
        /**
         * Each new point rebuilds the whole path from the list, so the path always matches the
         * points.
         */
        void addPoint(float x, float y) { points.add(new PointF(x, y)); rebuildPath(); }
        void rebuildPath() {
            path.reset();
            if (points.isEmpty()) return;
            PointF first = points.get(0);
            path.moveTo(first.x, first.y);
            for (int i = 1; i < points.size(); i++) { PointF p = points.get(i); path.lineTo(p.x, p.y); }
        }
    }
}
