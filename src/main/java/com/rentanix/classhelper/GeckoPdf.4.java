package com.rentanix.classhelper;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeckoPdf extends FrameLayout {

    private final Handler handler;
    private LinearLayout annotationScrollContent;
    private FrameLayout annotationPageFrame;

    private FrameLayout annotationRoot;
    private ScrollView annotationScrollView;
    private ImageView annotationPdfImageView;
    private DrawingView annotationDrawingView;
    private Bitmap annotationCurrentPageBitmap;
    private TextView annotationGuideText;
    private LinearLayout annotationTextInputBox;
    private FrameLayout annotationSaveConfirmOverlay;
    private FrameLayout annotationSubmitConfirmOverlay;
    private FrameLayout annotationExitConfirmOverlay;

    private volatile boolean annotationHasSuccessfulSubmit = false;
    private volatile String annotationLastSubmittedSignature = "";
    private volatile String annotationPendingSubmitSignature = "";
    private volatile String annotationPendingSubmitFileName = "";
    private volatile int annotationPendingSubmitChangeGeneration = -1;

    private final Map<Integer, Bitmap> annotationPageOverlays = new HashMap<>();
    private final Map<Integer, FrameLayout> annotationPageFrameMap = new HashMap<>();
    private final Map<Integer, ImageView> annotationImageViewMap = new HashMap<>();
    private final Map<Integer, DrawingView> annotationDrawingViewMap = new HashMap<>();
    private final Map<Integer, Bitmap> annotationPageBitmapMap = new HashMap<>();

    private int annotationPageIndex = 0;
    private float annotationZoomScale = 1f;
    private int annotationFlingUpdateSeq = 0;

    private static class RenderedAnnotationPage {
        final Bitmap bitmap;
        final int pageWidth;
        final int pageHeight;

        RenderedAnnotationPage(Bitmap bitmap, int pageWidth, int pageHeight) {
            this.bitmap = bitmap;
            this.pageWidth = pageWidth;
            this.pageHeight = pageHeight;
        }
    }

    /**
     * A generation of -1 together with empty strings means no submit is pending.
     */
    private void clearAnnotationPendingSubmitState() {
        annotationPendingSubmitSignature = "";
        annotationPendingSubmitFileName = "";
        annotationPendingSubmitChangeGeneration = -1;
    }

    /**
     * Matches only after a successful submit, and never for an empty signature, so a failed hash
     * can never block a submit as a duplicate.
     */
    private boolean isSameAsLastSubmittedAnnotation(String currentSignature) {
        return annotationHasSuccessfulSubmit
                && !TextUtils.isEmpty(currentSignature)
                && TextUtils.equals(currentSignature, annotationLastSubmittedSignature);
    }

    /**
     * Builds a SHA-256 fingerprint of a submission: a version tag, the PDF file's path, size and
     * modification time, then every usable answer page in index order with its index, size and raw
     * ARGB pixels. Any failure returns "", which isSameAsLastSubmittedAnnotation never treats as a
     * match.
     */
    private String buildAnnotationSubmitSignature(File pdfFile, Map<Integer, Bitmap> pageAnswers) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            // Changing this tag changes every signature, so none will equal one recorded before
            // the change.
            updateDigestString(digest, "PDF_ANSWER_SUBMIT_V1");

            if (pdfFile != null) {
                updateDigestString(digest, pdfFile.getAbsolutePath());
                updateDigestLong(digest, pdfFile.length());
                updateDigestLong(digest, pdfFile.lastModified());
            }

            List<Integer> pageIndexes = new ArrayList<>();

            if (pageAnswers != null) {
                for (Map.Entry<Integer, Bitmap> entry : pageAnswers.entrySet()) {
                    Bitmap bitmap = entry.getValue();

                    if (bitmap != null
                            && !bitmap.isRecycled()
                            && bitmap.getWidth() > 0
                            && bitmap.getHeight() > 0) {
                        pageIndexes.add(entry.getKey());
                    }
                }
            }

            // HashMap iteration order is unspecified, so the page indexes are sorted to make the
            // same answers always hash the same way.
            Collections.sort(pageIndexes);

            updateDigestInt(digest, pageIndexes.size());

            for (Integer pageIndex : pageIndexes) {
                Bitmap bitmap = pageAnswers.get(pageIndex);
                if (bitmap == null || bitmap.isRecycled()) {
                    continue;
                }

                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                updateDigestInt(digest, pageIndex == null ? -1 : pageIndex);
                updateDigestInt(digest, width);
                updateDigestInt(digest, height);

                // One row is hashed at a time to keep memory small; a 600 px wide page needs 600
                // ints and 2400 bytes per row.
                int[] lineColors = new int[Math.max(1, width)];
                byte[] lineBytes = new byte[Math.max(4, width * 4)];

                for (int y = 0; y < height; y++) {
                    bitmap.getPixels(lineColors, 0, width, 0, y, width, 1);

                    for (int x = 0; x < width; x++) {
                        int color = lineColors[x];
                        int index = x * 4;

                        // Each pixel is fed as A, R, G, B bytes.
                        lineBytes[index] = (byte) ((color >>> 24) & 0xff);
                        lineBytes[index + 1] = (byte) ((color >>> 16) & 0xff);
                        lineBytes[index + 2] = (byte) ((color >>> 8) & 0xff);
                        lineBytes[index + 3] = (byte) (color & 0xff);
                    }

                    digest.update(lineBytes, 0, width * 4);
                }
            }

            return bytesToHex(digest.digest());
        } catch (Throwable t) {
            Log.w("PDFAnnotate", "build submit signature failed", t);
            return "";
        }
    }

    /**
     * The length prefix keeps adjacent strings apart, so "ab" then "c" hashes differently from "a"
     * then "bc". If encoding fails, the string adds nothing to the digest.
     */
    private void updateDigestString(MessageDigest digest, String value) {
        try {
            String text = value == null ? "" : value;
            byte[] bytes = text.getBytes("UTF-8");

            updateDigestInt(digest, bytes.length);
            digest.update(bytes);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Writes the value big-endian, for example 258 becomes 00 00 01 02.
     */
    private void updateDigestInt(MessageDigest digest, int value) {
        digest.update((byte) ((value >>> 24) & 0xff));
        digest.update((byte) ((value >>> 16) & 0xff));
        digest.update((byte) ((value >>> 8) & 0xff));
        digest.update((byte) (value & 0xff));
    }

    /**
     * Writes the high 32 bits, then the low 32 bits.
     */
    private void updateDigestLong(MessageDigest digest, long value) {
        updateDigestInt(digest, (int) (value >>> 32));
        updateDigestInt(digest, (int) value);
    }

    /**
     * Gives two lowercase hex characters per byte, so a 32-byte SHA-256 digest becomes 64
     * characters.
     */
    private String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder(bytes.length * 2);
        char[] table = "0123456789abcdef".toCharArray();

        for (byte b : bytes) {
            int value = b & 0xff;
            builder.append(table[value >>> 4]);
            builder.append(table[value & 0x0f]);
        }

        return builder.toString();
    }

    /**
     * A negative index is clamped to 0. The cached fields become null for pages that are not in
     * the maps.
     */
    private void setAnnotationActivePage(int pageIndex) {
        try {
            annotationPageIndex = Math.max(0, pageIndex);

            annotationPageFrame = annotationPageFrameMap.get(annotationPageIndex);
            annotationPdfImageView = annotationImageViewMap.get(annotationPageIndex);
            annotationDrawingView = annotationDrawingViewMap.get(annotationPageIndex);
            annotationCurrentPageBitmap = annotationPageBitmapMap.get(annotationPageIndex);

            updateAnnotationPageInfo();
        } catch (Exception ignored) {
        }
    }

    private DrawingView getActiveAnnotationDrawingView() {
        DrawingView view = annotationDrawingViewMap.get(annotationPageIndex);
        if (view != null) {
            return view;
        }

        return annotationDrawingView;
    }

    private FrameLayout getActiveAnnotationPageFrame() {
        FrameLayout frame = annotationPageFrameMap.get(annotationPageIndex);
        if (frame != null) {
            return frame;
        }

        return annotationPageFrame;
    }

    private void scrollAnnotationPageIntoView(int pageIndex) {
        try {
            if (annotationScrollView == null) {
                return;
            }

            FrameLayout frame = annotationPageFrameMap.get(pageIndex);
            if (frame == null) {
                return;
            }

            // The dp(92) matches the top padding set in updateAnnotationPageFrameLayout, so the
            // page top lands just below that reserved band.
            int y = Math.round(frame.getY()) - dp(92);
            y = Math.max(0, y);

            annotationScrollView.smoothScrollTo(annotationScrollView.getScrollX(), y);
        } catch (Exception ignored) {
        }
    }

    private void scrollAnnotationPageYIntoView(int pageIndex, float contentY) {
        try {
            if (annotationScrollView == null) {
                return;
            }

            FrameLayout frame = annotationPageFrameMap.get(pageIndex);
            if (frame == null) {
                scrollAnnotationPageIntoView(pageIndex);
                return;
            }

            // A fraction of the page height. Negative values and NaN become 0, and values above 1
            // become 1.
            float safeContentY = contentY >= 0f ? Math.max(0f, Math.min(1f, contentY)) : 0f;

            // Puts the point 42% down the viewport. A frame at y 1000 with height 1200, contentY
            // 0.5 and an 800 px viewport gives a target of 1000 + 600 - 336 = 1264.
            int target = Math.round(frame.getY() + frame.getHeight() * safeContentY
                    - Math.max(1, annotationScrollView.getHeight()) * 0.42f);

            // The largest scroll offset is the content height minus the viewport height, and never
            // less than 0.
            int maxY = 0;
            if (annotationScrollView.getChildCount() > 0
                    && annotationScrollView.getChildAt(0) != null) {
                maxY = Math.max(
                        0,
                        annotationScrollView.getChildAt(0).getHeight()
                                - annotationScrollView.getHeight()
                );
            }

            target = Math.max(0, Math.min(target, maxY));

            annotationScrollView.smoothScrollTo(annotationScrollView.getScrollX(), target);
        } catch (Exception ignored) {
            scrollAnnotationPageIntoView(pageIndex);
        }
    }

    private void scrollAnnotationByGesture(float distanceY) {
        try {
            if (annotationScrollView == null) {
                return;
            }

            int delta = Math.round(distanceY);
            if (delta == 0) {
                return;
            }

            annotationScrollView.scrollBy(0, delta);
            updateAnnotationActivePageFromScroll();
        } catch (Exception ignored) {
        }
    }

    private void flingAnnotationByGesture(float velocityY) {
        try {
            if (annotationScrollView == null) {
                return;
            }

            int velocity = Math.round(velocityY);
            if (velocity == 0) {
                return;
            }

            annotationScrollView.fling(velocity);
            scheduleAnnotationActivePageUpdateAfterFling();
        } catch (Exception ignored) {
        }
    }

    private void scheduleAnnotationActivePageUpdateAfterFling() {
        try {
            if (annotationScrollView == null) {
                return;
            }

            // Each fling takes a new sequence number, so the polling from an earlier fling stops
            // once a newer one starts.
            final int seq = ++annotationFlingUpdateSeq;
            final ScrollView targetScrollView = annotationScrollView;
            final int[] lastScrollY = new int[]{targetScrollView.getScrollY()};
            final int[] stableFrames = new int[]{0};

            // Poll the scroll position until the fling settles, is superseded, or times out.
            handler.post(new Runnable() {
                int ticks = 0;

                @Override
                public void run() {
                    try {
                        if (seq != annotationFlingUpdateSeq) {
                            return;
                        }
                        if (annotationScrollView != targetScrollView) {
                            return;
                        }

                        updateAnnotationActivePageFromScroll();

                        int nowScrollY = targetScrollView.getScrollY();
                        if (Math.abs(nowScrollY - lastScrollY[0]) <= 1) {
                            stableFrames[0]++;
                        } else {
                            stableFrames[0] = 0;
                        }
                        lastScrollY[0] = nowScrollY;

                        ticks++;
                        // Polling stops after 80 ticks, about 4 s at 50 ms, or after 5 ticks in a
                        // row that moved 1 px or less.
                        if (ticks < 80 && stableFrames[0] < 5) {
                            handler.postDelayed(this, 50);
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    private void updateAnnotationActivePageFromScroll() {
        try {
            if (annotationScrollView == null || annotationPageFrameMap.isEmpty()) {
                return;
            }

            // The viewport centre in content coordinates; the height is kept at least 1.
            int viewportCenter = annotationScrollView.getScrollY() + Math.max(1, annotationScrollView.getHeight()) / 2;
            int nearest = annotationPageIndex;
            int best = Integer.MAX_VALUE;

            for (Map.Entry<Integer, FrameLayout> entry : annotationPageFrameMap.entrySet()) {
                FrameLayout frame = entry.getValue();
                if (frame == null) {
                    continue;
                }

                int top = frame.getTop();
                int bottom = frame.getBottom();
                // A page that contains the centre wins at once. Otherwise the page with the
                // closest centre wins, and with no usable frame the current index is kept.
                if (viewportCenter >= top && viewportCenter <= bottom) {
                    nearest = entry.getKey();
                    break;
                }

                int center = (top + bottom) / 2;
                int distance = Math.abs(viewportCenter - center);
                if (distance < best) {
                    best = distance;
                    nearest = entry.getKey();
                }
            }

            if (nearest != annotationPageIndex) {
                setAnnotationActivePage(nearest);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * When per-page views exist, every page is exported at its page bitmap's size so the overlay
     * lines up with the rendered page. An empty drawing removes any stored overlay, and a null
     * export keeps the old one. The single-view path runs only when there are no per-page views.
     */
    private void storeAnnotationCurrentOverlay() {
        try {
            if (!annotationDrawingViewMap.isEmpty()) {
                for (Map.Entry<Integer, DrawingView> entry : annotationDrawingViewMap.entrySet()) {
                    int pageIndex = entry.getKey();
                    DrawingView drawing = entry.getValue();
                    Bitmap pageBitmap = annotationPageBitmapMap.get(pageIndex);

                    if (drawing == null || pageBitmap == null) {
                        continue;
                    }

                    if (drawing.isEmpty()) {
                        annotationPageOverlays.remove(pageIndex);
                        continue;
                    }

                    Bitmap overlay = drawing.exportBitmap(
                            pageBitmap.getWidth(),
                            pageBitmap.getHeight()
                    );

                    if (overlay != null) {
                        annotationPageOverlays.put(pageIndex, overlay);
                    }
                }

                return;
            }

            if (annotationDrawingView == null || annotationCurrentPageBitmap == null) {
                return;
            }

            if (annotationDrawingView.isEmpty()) {
                annotationPageOverlays.remove(annotationPageIndex);
                return;
            }

            Bitmap overlay = annotationDrawingView.exportBitmap(
                    annotationCurrentPageBitmap.getWidth(),
                    annotationCurrentPageBitmap.getHeight()
            );

            if (overlay != null) {
                annotationPageOverlays.put(annotationPageIndex, overlay);
            }
        } catch (Exception ignored) {
        }
    }

    private void updateAnnotationPageFrameLayout() {
        try {
            if (annotationRoot == null
                    || annotationScrollContent == null) {
                return;
            }

            int rootWidth = annotationRoot.getWidth();
            int rootHeight = annotationRoot.getHeight();

            if (rootWidth <= 0 || rootHeight <= 0) {
                // Runs again after the next layout pass until the root has a real size.
                annotationRoot.post(this::updateAnnotationPageFrameLayout);
                return;
            }

            int margin = dp(14);
            int topReserve = dp(92);
            int bottomReserve = dp(96);
            // Pages are never narrower than dp(360), even on narrower screens. For a 1080 px root
            // at density 3 the margin is 42 and the page width is 996.
            int targetPageWidth = Math.max(dp(360), rootWidth - margin * 2);

            annotationScrollContent.setPadding(0, topReserve, 0, bottomReserve);

            if (!annotationPageFrameMap.isEmpty()) {
                for (Map.Entry<Integer, FrameLayout> entry : annotationPageFrameMap.entrySet()) {
                    int pageIndex = entry.getKey();
                    FrameLayout frame = entry.getValue();
                    Bitmap bitmap = annotationPageBitmapMap.get(pageIndex);

                    if (frame == null || bitmap == null) {
                        continue;
                    }

                    int bitmapWidth = Math.max(1, bitmap.getWidth());
                    int bitmapHeight = Math.max(1, bitmap.getHeight());

                    // For a 1654x2339 bitmap at zoom 1 and a target of 996, the scale is about
                    // 0.602, giving a 996x1408 frame.
                    float scale = targetPageWidth / (float) bitmapWidth;
                    scale *= annotationZoomScale;

                    if (scale <= 0f || Float.isNaN(scale) || Float.isInfinite(scale)) {
                        scale = 1f;
                    }

                    int targetHeight = Math.max(1, Math.round(bitmapHeight * scale));
                    int targetWidth = Math.max(1, Math.round(bitmapWidth * scale));

                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(targetWidth, targetHeight);

                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    params.leftMargin = margin;
                    params.rightMargin = margin;
                    // The first page needs no top margin because the content padding already
                    // reserves that space.
                    params.topMargin = pageIndex == 0 ? 0 : dp(14);

                    frame.setLayoutParams(params);
                }

                // Refreshes the cached active-page views and page info after relayout.
                setAnnotationActivePage(annotationPageIndex);
            }

            // The overlays are raised in this order, so the exit confirmation ends up on top of
            // everything.
            if (annotationGuideText != null) {
                annotationGuideText.bringToFront();
            }

            if (annotationTextInputBox != null) {
                annotationTextInputBox.bringToFront();
            }

            if (annotationSaveConfirmOverlay != null) {
                annotationSaveConfirmOverlay.bringToFront();
            }

            if (annotationSubmitConfirmOverlay != null) {
                annotationSubmitConfirmOverlay.bringToFront();
            }

            if (annotationExitConfirmOverlay != null) {
                annotationExitConfirmOverlay.bringToFront();
            }
        } catch (Exception e) {
            Log.e("PDFAnnotate", "update annotation page frame failed", e);
        }
    }

    /**
     * Only detaches the images and drops the references; no bitmap is recycled here, and stored
     * overlays stay as they are.
     */
    private void recycleAnnotationPageBitmaps() {
        try {
            for (ImageView imageView : annotationImageViewMap.values()) {
                if (imageView != null) {
                    imageView.setImageDrawable(null);
                    imageView.invalidate();
                }
            }
        } catch (Exception ignored) {
        }

        annotationPageBitmapMap.clear();
        annotationCurrentPageBitmap = null;
    }

    /**
     * Starts from at least 1x and limits the scale to a 4096 px longest side and to the pixel
     * budget. For a 595x842 page at target 2, the side cap is 4.86 and the 8,000,000 budget cap is
     * about 3.99, so 2 is kept and the result is 1190x1684.
     */
    private float clampAnnotationRenderScale(
            PdfRenderer.Page page,
            float targetScale,
            int maxPixelCount
    ) {
        int pageWidth = Math.max(1, page.getWidth());
        int pageHeight = Math.max(1, page.getHeight());

        float scale = Math.max(1f, targetScale);

        int maxSidePixels = 4096;
        float maxScaleBySide = maxSidePixels / (float) Math.max(pageWidth, pageHeight);

        if (maxScaleBySide > 0f) {
            scale = Math.min(scale, maxScaleBySide);
        }

        if (maxPixelCount > 0) {
            double basePixels = (double) pageWidth * (double) pageHeight;
            float maxScaleByPixels = (float) Math.sqrt(maxPixelCount / Math.max(1d, basePixels));

            if (maxScaleByPixels > 0f) {
                scale = Math.min(scale, maxScaleByPixels);
            }
        }

        if (scale <= 0f || Float.isNaN(scale) || Float.isInfinite(scale)) {
            scale = 1f;
        }

        // The 0.25 floor wins over both caps, so a very large page can still exceed them; a 20000
        // pt wide page renders 5000 px wide.
        return Math.max(0.25f, scale);
    }

    private Paint createAnnotationBitmapPaint() {
        return new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    private Bitmap renderAnnotationPageBitmap(
            PdfRenderer.Page page,
            int renderMode,
            float targetScale,
            int maxPixelCount
    ) {
        float scale = clampAnnotationRenderScale(page, targetScale, maxPixelCount);

        int width = Math.max(1, Math.round(page.getWidth() * scale));
        int height = Math.max(1, Math.round(page.getHeight() * scale));

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The renderer draws page content onto the bitmap as it is, so the white fill gives pages
        // with no background of their own a white paper look.
        bitmap.eraseColor(Color.WHITE);

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);

        page.render(bitmap, new Rect(0, 0, width, height), matrix, renderMode);

        return bitmap;
    }

    /**
     * Returns the page size in PDF points, unscaled, next to the scaled bitmap. The page is always
     * closed because PdfRenderer allows only one open page at a time.
     */
    private RenderedAnnotationPage renderAnnotationPageForSave(
            PdfRenderer renderer,
            int pageIndex
    ) throws IOException {
        PdfRenderer.Page page = null;

        try {
            page = renderer.openPage(pageIndex);

            int pageWidth = Math.max(1, page.getWidth());
            int pageHeight = Math.max(1, page.getHeight());

            Bitmap bitmap = renderAnnotationPageBitmap(
                    page,
                    PdfRenderer.Page.RENDER_MODE_FOR_PRINT,
                    2f,
                    8_000_000
            );

            return new RenderedAnnotationPage(bitmap, pageWidth, pageHeight);
        } finally {
            if (page != null) {
                page.close();
            }
        }
    }

}
