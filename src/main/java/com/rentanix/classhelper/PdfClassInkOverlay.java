/*
 * Keeps ink strokes for many pages, built from JSON messages, and draws only the strokes of the
 * current page over whatever lies beneath this view. All methods share the pages map:
 * addStrokeJson appends to it, clearPageJson and clearAll remove from it, and setCurrentPage picks
 * which entry onDraw renders. Points are stored as fractions from 0 to 1 and turned into pixels
 * only when drawing, so strokes follow the view's size.
 */
package com.rentanix.classhelper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
  * 作用: 在 PDF 上显示多页批注。支持增量增加、按页清空和全部清屏。
 */
public final class PdfClassInkOverlay extends View {
    /**
     * Width is a fraction of the view's shorter side, and each point is an {x, y} pair in 0..1.
     */
    private static final class Stroke {
        int color;
        float width;
        final List<float[]> pts = new ArrayList<>();
    }

    /**
     * Maps a 1-based page number to its strokes in arrival order; a page with no strokes has no
     * entry.
     */
    private final Map<Integer, List<Stroke>> pages = new HashMap<>();
    private int currentPage = 1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PdfClassInkOverlay(Context ctx) {
        super(ctx);
        setClickable(false);
        setFocusable(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setCurrentPage(int page) {
        currentPage = Math.max(1, page);
        invalidate();
    }

    public void addStrokeJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            // A missing "page" falls back to the page shown now, and any value below 1 becomes 1.
            int page = Math.max(1, o.optInt("page", currentPage));
            Stroke s = new Stroke();
            s.color = Color.parseColor(o.optString("color", "#E53935"));
            s.width = (float) o.optDouble("width", 0.004);
            JSONArray arr = o.optJSONArray("points");
            // Without a points array nothing is added; any parse failure, such as an unreadable
            // color string, is swallowed and adds nothing either.
            if (arr == null) return;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject p = arr.optJSONObject(i);
                // Non-object entries are skipped, a missing x or y becomes 0, and values out of
                // range are clamped, e.g. x=1.3 becomes 1.
                if (p != null) s.pts.add(new float[]{clamp((float) p.optDouble("x", 0)), clamp((float) p.optDouble("y", 0))});
            }
            // A stroke needs at least one segment, so one point or none is dropped.
            if (s.pts.size() < 2) return;
            List<Stroke> list = pages.get(page);
            if (list == null) { list = new ArrayList<>(); pages.put(page, list); }
            list.add(s);
            // Strokes for other pages are stored without redrawing and appear once setCurrentPage
            // switches to them.
            if (page == currentPage) invalidate();
        } catch (Throwable ignored) {}
    }

    public void clearPageJson(String json) {
        try {
            int page = Math.max(1, new JSONObject(json).optInt("page", currentPage));
            pages.remove(page);
        } catch (Throwable t) {
            // If the JSON cannot be parsed, the page shown now is cleared instead.
            pages.remove(currentPage);
        }
        invalidate();
    }

    public void clearAll() {
        pages.clear();
        invalidate();
    }

    private static float clamp(float v) { return Math.max(0f, Math.min(1f, v)); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<Stroke> list = pages.get(currentPage);
        if (list == null) return;
        for (Stroke s : list) {
            if (s.pts.size() < 2) continue;
            paint.setColor(s.color);
            // With the default 0.004 on a 1080px shorter side this gives 4.32px; below 2px it is
            // raised to 2px.
            paint.setStrokeWidth(Math.max(2f, s.width * Math.min(getWidth(), getHeight())));
            Path path = new Path();
            float[] first = s.pts.get(0);
            // x scales by width and y by height, so strokes stretch with the view's aspect ratio.
            path.moveTo(first[0] * getWidth(), first[1] * getHeight());
            for (int i = 1; i < s.pts.size(); i++) {
                float[] p = s.pts.get(i);
                path.lineTo(p[0] * getWidth(), p[1] * getHeight());
            }
            canvas.drawPath(path, paint);
        }
    }
}
