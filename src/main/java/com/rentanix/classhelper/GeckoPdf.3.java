package com.rentanix.classhelper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hosts the page-annotation overlay for a PDF. Each page is a frame stacking the rendered page, a
 * loading label and a DrawingView, and the class also tracks whether the annotations have been
 * submitted since the last edit.
 */
public class GeckoPdf extends FrameLayout {
    // 전역 변수
    public static int pdfPage = 0;
    private PDFView pdfView;

    private FrameLayout annotationRoot;
    private ScrollView annotationScrollView;
    private LinearLayout annotationScrollContent;
    private TextView annotationGuideText;
    private TextView annotationTextDragHandle;
    private SeekBar annotationStrokeSeekBar;
    private LinearLayout annotationTextInputBox;
    private EditText annotationTextEdit;
    private PdfRenderer annotationRenderer;
    private ParcelFileDescriptor annotationFileDescriptor;

    /**
     * The submit fields are volatile so writes made on one thread are seen by readers on another.
     */
    private volatile boolean annotationSubmitInProgress = false;
    private volatile boolean annotationHasSuccessfulSubmit = false;
    /**
     * Starts true so a PDF that has never been submitted counts as changed.
     */
    private volatile boolean annotationChangedAfterSuccessfulSubmit = true;
    private volatile String annotationLastSubmittedSignature = "";
    private volatile String annotationPendingSubmitSignature = "";
    private volatile String annotationPendingSubmitFileName = "";
    /**
     * Rises by one on every drawing change. Each submit records the value it started at, so edits
     * made during an upload can be told apart from the uploaded state.
     */
    private volatile int annotationChangeGeneration = 0;
    private volatile int annotationLastSubmittedChangeGeneration = -1;
    private volatile int annotationPendingSubmitChangeGeneration = -1;

    private String annotationSourceFilePath = "";

    private Bitmap annotationCurrentPageBitmap;
    private final Map<Integer, Bitmap> annotationPageOverlays = new HashMap<Integer, Bitmap>();
    private final Map<Integer, FrameLayout> annotationPageFrameMap = new HashMap<Integer, FrameLayout>();
    private final Map<Integer, ImageView> annotationImageViewMap = new HashMap<Integer, ImageView>();
    private final Map<Integer, DrawingView> annotationDrawingViewMap = new HashMap<Integer, DrawingView>();
    private final Map<Integer, Bitmap> annotationPageBitmapMap = new HashMap<Integer, Bitmap>();
    /**
     * Render generation token. The background render thread compares against it, so it is atomic
     * rather than a plain int.
     */
    private final AtomicInteger annotationRenderSeq = new AtomicInteger(0);
    private int annotationPageIndex = 0;
    private long ignoreTextTouchUntilMs = 0L;
    private float annotationZoomScale = 1.0f;

    private DrawingView.DrawMode annotationActiveMode = null;
    private final Handler handler;

    private void setupAnnotationTextInputBox() {
        annotationTextInputBox = new LinearLayout(getContext());
        annotationTextInputBox.setOrientation(LinearLayout.HORIZONTAL);
        annotationTextInputBox.setGravity(Gravity.CENTER_VERTICAL);
        annotationTextInputBox.setBackground(makeRoundBg(Color.WHITE, 0xFF2F74D0));
        annotationTextInputBox.setPadding(dp(6), dp(6), dp(6), dp(6));
        annotationTextInputBox.setElevation(dp(10));
        annotationTextInputBox.setVisibility(View.GONE);
        annotationTextInputBox.setClickable(true);
        annotationTextInputBox.setFocusable(false);
        annotationTextInputBox.setFocusableInTouchMode(false);

        // Touch handling for this handle is set in setupAnnotationTextInputBoxDrag, which must run
        // after the handle exists.
        annotationTextDragHandle = createTextButton("↕", 38, 44);
        annotationTextDragHandle.setTextSize(18);
        annotationTextDragHandle.setTextColor(Color.WHITE);
        annotationTextDragHandle.setBackground(makeRoundBg(0xFF2F74D0, 0xFF1E5FAF));
        annotationTextInputBox.addView(annotationTextDragHandle, new LinearLayout.LayoutParams(dp(38), dp(44)));

        annotationTextEdit = new EditText(getContext());
        annotationTextEdit.setSingleLine(true);
        annotationTextEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        annotationTextEdit.setTextSize(17);
        annotationTextEdit.setTextColor(Color.BLACK);
        annotationTextEdit.setHintTextColor(0xFF777777);
        annotationTextEdit.setCursorVisible(false);
        annotationTextEdit.setHint("글자 입력");
        annotationTextEdit.setPadding(dp(10), 0, dp(10), 0);
        annotationTextEdit.setBackground(makeRoundBg(Color.WHITE, 0x442F74D0));
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(dp(306), dp(48));
        textParams.setMarginStart(dp(6));
        annotationTextInputBox.addView(annotationTextEdit, textParams);

        // Returns false so the EditText still receives the touch for focus and cursor placement.
        annotationTextEdit.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                showAnnotationTextKeyboardFromUser();
            }
            return false;
        });
        annotationTextEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_SEND
                    || isAnnotationTextApplyKeyEvent(event)) {
                applyAnnotationPendingTextFromButton();
                return true;
            }
            return false;
        });
        // Apply keys can arrive as raw key events that never become an editor action, so both
        // listeners route to the same apply call.
        annotationTextEdit.setOnKeyListener((v, keyCode, event) -> {
            if (isAnnotationTextApplyKeyEvent(event)) {
                applyAnnotationPendingTextFromButton();
                return true;
            }
            return false;
        });
        setupAnnotationTextInputBoxDrag();

        annotationRoot.addView(annotationTextInputBox,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
    }

    private void setupAnnotationTextInputBoxDrag() {
        if (annotationTextDragHandle == null || annotationTextInputBox == null) return;

        annotationTextDragHandle.setOnTouchListener(new OnTouchListener() {
            float startRawX;
            float startRawY;
            float startBoxX;
            float startBoxY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    if (annotationTextInputBox == null || annotationRoot == null) return false;

                    switch (motionEvent.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // Uses raw screen coordinates because the box itself moves during the
                            // drag, which would make view-relative coordinates drift.
                            startRawX = motionEvent.getRawX();
                            startRawY = motionEvent.getRawY();
                            startBoxX = annotationTextInputBox.getX();
                            startBoxY = annotationTextInputBox.getY();
                            if (annotationScrollView != null) {
                                // Keeps the scroll view from taking over the gesture as a scroll
                                // while the box is being dragged.
                                annotationScrollView.requestDisallowInterceptTouchEvent(true);
                            }
                            view.getParent().requestDisallowInterceptTouchEvent(true);
                            // Returning true on ACTION_DOWN is what makes the MOVE and UP events
                            // arrive here.
                            return true;

                        case MotionEvent.ACTION_MOVE:
                            float newX = startBoxX + (motionEvent.getRawX() - startRawX);
                            float newY = startBoxY + (motionEvent.getRawY() - startRawY);

                            int rootW = Math.max(1, annotationRoot.getWidth());
                            int rootH = Math.max(1, annotationRoot.getHeight());
                            // Before the first layout the box reports a width or height of 0. An
                            // estimated size (350dp x 60dp) stands in so the clamp still works.
                            int boxW = annotationTextInputBox.getWidth() > 0 ? annotationTextInputBox.getWidth() : dp(350);
                            int boxH = annotationTextInputBox.getHeight() > 0 ? annotationTextInputBox.getHeight() : dp(60);
                            float margin = dp(8);

                            // Keeps the box at least 8dp inside the root. If the root is narrower
                            // than box plus margins, the max() wins and the box is pinned to the
                            // left or top margin.
                            newX = Math.max(margin, Math.min(newX, rootW - boxW - margin));
                            newY = Math.max(margin, Math.min(newY, rootH - boxH - margin));

                            annotationTextInputBox.setX(newX);
                            annotationTextInputBox.setY(newY);
                            updateAnnotationPendingTextFromInputBox();
                            return true;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (annotationScrollView != null) {
                                annotationScrollView.requestDisallowInterceptTouchEvent(false);
                            }
                            updateAnnotationPendingTextFromInputBox();
                            return true;
                    }
                } catch (Exception e) {
                    Log.w("PDFAnnotate", "text input drag failed", e);
                }
                return false;
            }
        });
    }

    private void openAnnotationPdf(File pdfFile) throws IOException {
        // Releases the previous renderer and descriptor before the fields are overwritten.
        closeAnnotationPdf();

        annotationSourceFilePath = pdfFile != null ? pdfFile.getAbsolutePath() : "";
        // Submit state belongs to one document, so it is reset before the new file is rendered.
        resetAnnotationSubmitStateForNewPdf();

        annotationFileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
        annotationRenderer = new PdfRenderer(annotationFileDescriptor);

        int startPage = 0;
        try {
            int viewerPage = pdfView != null ? pdfView.getCurrentPage() : pdfPage;
            // Opens on the page the viewer was showing, clamped into range. With 0 pages, min
            // gives -1 and max raises it to 0.
            startPage = Math.max(0, Math.min(viewerPage, annotationRenderer.getPageCount() - 1));
        } catch (Exception ignored) {
        }

        annotationPageIndex = startPage;
        annotationZoomScale = 1.0f;
        updateAnnotationZoomText();
        // Cleared before rendering, so restoreOverlayBitmap below only restores overlays when the
        // same PDF is re-rendered.
        annotationPageOverlays.clear();
        showAnnotationAllPagesAsync(annotationPageIndex);
    }

    private void showAnnotationPageWithStore(int index) {
        setAnnotationActivePage(index);
        scrollAnnotationPageIntoView(index);
    }

    private void showAnnotationPage(int index) {
        showAnnotationAllPagesAsync(index);
    }

    private void showAnnotationAllPagesAsync(int startPage) {
        try {
            hideAnnotationTextInput();
            if (annotationRenderer == null || annotationScrollContent == null) return;

            // A new generation makes any still-running render thread from an earlier call stop,
            // and makes it recycle bitmaps it has already posted.
            final int renderSeq = annotationRenderSeq.incrementAndGet();
            recycleAnnotationPageBitmaps();
            annotationPageFrameMap.clear();
            annotationImageViewMap.clear();
            annotationDrawingViewMap.clear();
            annotationScrollContent.removeAllViews();

            final int pageCount = annotationRenderer.getPageCount();
            final float renderScale = getAnnotationDisplayRenderScaleForPageCount(pageCount);
            // With pageCount 0 this stays 0, the loop below adds no frames and the thread only
            // hides the loading overlay.
            final int safeStartPage = Math.max(0, Math.min(startPage, Math.max(0, pageCount - 1)));

            for (int i = 0; i < pageCount; i++) {
                final int pageIndex = i;
                FrameLayout pageFrame = new FrameLayout(getContext());
                pageFrame.setBackgroundColor(Color.WHITE);
                pageFrame.setClipChildren(true);
                pageFrame.setClipToPadding(true);
                pageFrame.setOnClickListener(v -> setAnnotationActivePage(pageIndex));

                ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setBackgroundColor(Color.WHITE);

                TextView loading = new TextView(getContext());
                loading.setText((i + 1) + "페이지 준비중...");
                loading.setTextColor(0xFF777777);
                loading.setGravity(Gravity.CENTER);
                loading.setTextSize(14);

                DrawingView drawingView = new DrawingView(getContext());
                setupAnnotationDrawingViewForPage(drawingView, pageIndex);

                Bitmap savedOverlay = annotationPageOverlays.get(pageIndex);
                if (savedOverlay != null && !savedOverlay.isRecycled()) {
                    drawingView.restoreOverlayBitmap(savedOverlay);
                }

                pageFrame.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // Child order is fixed: image at 0, loading label at 1, drawing layer at 2 on top.
                // The completion callback finds the label by index 1.
                pageFrame.addView(loading, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                pageFrame.addView(drawingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // The 10dp size is only an initial value. updateAnnotationPageFrameLayout runs
                // after the loop and again as each bitmap arrives.
                LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(dp(10), dp(10));
                annotationScrollContent.addView(pageFrame, frameParams);
                annotationPageFrameMap.put(pageIndex, pageFrame);
                annotationImageViewMap.put(pageIndex, imageView);
                annotationDrawingViewMap.put(pageIndex, drawingView);
            }

            setAnnotationActivePage(safeStartPage);
            updateAnnotationPageFrameLayout();
            // Posted so the scroll happens after the new frames have been laid out.
            annotationRoot.post(() -> scrollAnnotationPageIntoView(safeStartPage));

            // Pages are rendered in the background, starting at the requested page and wrapping around.
            new Thread(() -> {
                boolean firstLoaded = false;

                for (int step = 0; step < pageCount; step++) {
                    // Renders the requested page first, then wraps around. With 5 pages starting
                    // at 3 the order is 3, 4, 0, 1, 2.
                    int pageIndex = (safeStartPage + step) % pageCount;
                    // A newer call has replaced the frames, so further rendering would be
                    // discarded.
                    if (renderSeq != annotationRenderSeq.get()) break;

                    Bitmap bitmap = null;
                    PdfRenderer.Page page = null;
                    try {
                        try {
                            page = annotationRenderer.openPage(pageIndex);
                            bitmap = renderAnnotationPageBitmap(page, 1, renderScale, 3_000_000);
                        } finally {
                            // The page is closed before the next openPage. PdfRenderer allows only
                            // one open page at a time.
                            if (page != null) {
                                try { page.close(); } catch (Exception ignored) {}
                            }
                        }

                        final Bitmap finalBitmap = bitmap;
                        final boolean finalFirstTask = !firstLoaded;
                        firstLoaded = true;
                        handler.post(() -> {
                            // Checked again on the UI thread because a newer render may have
                            // started while this bitmap was in the queue. A stale bitmap is
                            // recycled instead of being shown.
                            if (renderSeq != annotationRenderSeq.get()) {
                                try {
                                    if (!finalBitmap.isRecycled()) {
                                        finalBitmap.recycle();
                                    }
                                } catch (Exception ignored) { }
                                return;
                            }

                            ImageView imageView = annotationImageViewMap.get(pageIndex);
                            if (imageView != null) {
                                imageView.setImageBitmap(finalBitmap);
                            }
                            annotationPageBitmapMap.put(pageIndex, finalBitmap);
                            // Only the page currently marked active updates
                            // annotationCurrentPageBitmap.
                            if (pageIndex == annotationPageIndex) {
                                annotationCurrentPageBitmap = finalBitmap;
                                setAnnotationActivePage(pageIndex);
                            }

                            FrameLayout frame = annotationPageFrameMap.get(pageIndex);
                            // Hides the loading label only when the frame still has the
                            // three-child layout built above.
                            if (frame != null && frame.getChildCount() >= 3) {
                                View loading = frame.getChildAt(1);
                                if (loading instanceof TextView) {
                                    loading.setVisibility(View.GONE);
                                }
                            }

                            updateAnnotationPageFrameLayout();
                            // Pages at or before the start page change height once their bitmap
                            // arrives, which shifts the target page. Re-scrolling after layout
                            // keeps it in view.
                            if (annotationRoot != null && pageIndex <= safeStartPage) {
                                annotationRoot.postDelayed(() -> scrollAnnotationPageIntoView(safeStartPage), 80);
                            }
                            // The loading overlay is hidden once, on the first page that finishes,
                            // whether it succeeded or failed.
                            if (finalFirstTask) {
                                hideAnnotationLoadingOverlay();
                            }
                        });
                    } catch (Exception e) {
                        Log.e("PDFAnnotate", "render annotation page failed: " + pageIndex, e);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        if (!firstLoaded) {
                            handler.post(this::hideAnnotationLoadingOverlay);
                            firstLoaded = true;
                        }
                    }
                }

                // Covers a loop that stopped before any page was handled (stale generation or no
                // pages), so the overlay never stays up.
                if (!firstLoaded) {
                    handler.post(this::hideAnnotationLoadingOverlay);
                }
            }, "GeckoPdfAnnotationPages").start();

        } catch (Exception e) {
            hideAnnotationLoadingOverlay();
            Log.e("PDFAnnotate", "showAnnotationAllPages failed", e);
            Toast.makeText(getContext(), "페이지 표시 실패", Toast.LENGTH_SHORT).show();
        }
    }

    private void setupAnnotationDrawingViewForPage(DrawingView drawingView, final int pageIndex) {
        if (drawingView == null) return;

        drawingView.setPaintColor(currentAnnotationColorForButton());
        // Stroke is at least 1, or 6 when there is no seek bar.
        final int safeStroke = annotationStrokeSeekBar != null ? Math.max(1, annotationStrokeSeekBar.getProgress()) : 6;
        drawingView.setStrokeWidth(safeStroke);
        // Text size is ten times the stroke, with a floor of 44. Stroke 6 gives 60, and stroke 3
        // gives 44.
        drawingView.setTextSize(Math.max(44, safeStroke * 10));
        if (annotationActiveMode != null) {
            drawingView.setDrawMode(annotationActiveMode);
            drawingView.setInputEnabled(true);
        } else {
            // Without an active mode the layer takes no drawing input, so the page scrolls
            // normally.
            drawingView.setInputEnabled(false);
        }
        drawingView.setContentChangedListener(() -> handleAnnotationContentChanged(pageIndex));
        drawingView.setOnTouchListener((v, event) -> {
            if (event != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                setAnnotationActivePage(pageIndex);
            }
            // Returns false so the DrawingView still handles the touch after the active page is
            // set.
            return false;
        });
        drawingView.setTwoFingerScrollListener(new DrawingView.TwoFingerScrollListener() {
            @Override
            public void onScrollBy(float dy) {
                setAnnotationActivePage(pageIndex);
                scrollAnnotationByGesture(dy);
            }

            @Override
            public void onFling(float velocityY) {
                setAnnotationActivePage(pageIndex);
                flingAnnotationByGesture(velocityY);
            }
        });
        drawingView.setTextRequestListener((x, y) -> {
            setAnnotationActivePage(pageIndex);
            // Taps inside the ignore window only change the active page and do not open the text
            // box.
            if (System.currentTimeMillis() < ignoreTextTouchUntilMs) return;
            showAnnotationTextInputAt(x, y);
        });
    }

    private void handleAnnotationContentChanged(int pageIndex) {
        try {
            setAnnotationActivePage(pageIndex);
            annotationChangeGeneration++;
            // Before any successful submit the changed flag is already true, so only later edits
            // need to set it.
            if (annotationHasSuccessfulSubmit) {
                annotationChangedAfterSuccessfulSubmit = true;
            }
            updateAnnotationSubmitButtonVisibility();
        } catch (Throwable ignored) {
        }
    }

    private void resetAnnotationSubmitStateForNewPdf() {
        annotationSubmitInProgress = false;
        annotationHasSuccessfulSubmit = false;
        annotationChangedAfterSuccessfulSubmit = true;
        annotationLastSubmittedSignature = "";
        annotationPendingSubmitSignature = "";
        annotationPendingSubmitFileName = "";
        annotationChangeGeneration = 0;
        annotationLastSubmittedChangeGeneration = -1;
        annotationPendingSubmitChangeGeneration = -1;
        updateAnnotationSubmitButtonVisibility();
    }

    private boolean isAnnotationSubmitCompleteWithoutChanges() {
        return annotationHasSuccessfulSubmit
                && !annotationChangedAfterSuccessfulSubmit
                && !TextUtils.isEmpty(annotationLastSubmittedSignature)
                && !annotationSubmitInProgress;
    }

    private void markAnnotationSubmitTransferPending(final String submittedSignature,
                                                     final String submittedFileName,
                                                     final int changeGenerationAtStart) {
        annotationPendingSubmitSignature = submittedSignature != null ? submittedSignature : "";
        annotationPendingSubmitFileName = submittedFileName != null ? submittedFileName : "";
        // Records the generation at submit start. Success is judged against it, not against the
        // generation at completion.
        annotationPendingSubmitChangeGeneration = changeGenerationAtStart;
        annotationSubmitInProgress = true;
        updateAnnotationSubmitButtonVisibility();
    }

    private void handleAnnotationSubmitTransferStateChanged() {
        try {
            if (TextUtils.isEmpty(annotationPendingSubmitSignature) || TextUtils.isEmpty(annotationPendingSubmitFileName)) {
                updateAnnotationSubmitButtonVisibility();
                return;
            }

            HostFileTransferManager.QueueItem matched = null;
            List<HostFileTransferManager.QueueItem> snapshot = HostFileTransferManager.getQueueSnapshot();
            for (HostFileTransferManager.QueueItem item : snapshot) {
                if (item == null) continue;
                // The first queue item whose display name matches, or whose remote path ends with
                // the pending file name, is taken as this submit.
                if (TextUtils.equals(annotationPendingSubmitFileName, item.displayName)) {
                    matched = item;
                    break;
                }
                if (!TextUtils.isEmpty(item.remotePath) && item.remotePath.endsWith(annotationPendingSubmitFileName)) {
                    matched = item;
                    break;
                }
            }

            if (matched == null) {
                // With no match, the pending state is dropped only once the queue is empty and
                // nothing is transferring. Otherwise it keeps waiting.
                if (!HostFileTransferManager.hasActiveTransfer() && snapshot.isEmpty()) {
                    annotationSubmitInProgress = false;
                    clearAnnotationPendingSubmitState();
                    updateAnnotationSubmitButtonVisibility();
                }
                return;
            }

            if (matched.status == HostFileTransferManager.Status.DONE) {
                markAnnotationSubmitSucceeded(matched.message);
                return;
            }

            if (matched.status == HostFileTransferManager.Status.FAILED || matched.status == HostFileTransferManager.Status.CANCELED) {
                markAnnotationSubmitFailed(matched.message);
                return;
            }

            // Any status other than done, failed or canceled still counts as in progress.
            annotationSubmitInProgress = true;
            updateAnnotationSubmitButtonVisibility();
        } catch (Throwable t) {
            Log.w("PDFAnnotate", "submit transfer state update failed", t);
        }
    }

    private void markAnnotationSubmitSucceeded(String resultMessage) {
        try {
            int completedGeneration = annotationPendingSubmitChangeGeneration;
            annotationHasSuccessfulSubmit = true;
            annotationLastSubmittedSignature = annotationPendingSubmitSignature;
            annotationLastSubmittedChangeGeneration = completedGeneration;
            // Edits made during the upload keep the changed flag set. For example, a submit starts
            // at generation 4, the user draws and makes it 5, so resubmit stays available after
            // success.
            annotationChangedAfterSuccessfulSubmit = annotationChangeGeneration != completedGeneration;
            annotationSubmitInProgress = false;
            clearAnnotationPendingSubmitState();
            if (annotationGuideText != null) {
                annotationGuideText.setText(annotationChangedAfterSuccessfulSubmit
                        ? "제출완료 · 수정 내용은 재제출할 수 있습니다."
                        : "제출완료");
            }
            updateAnnotationSubmitButtonVisibility();
        } catch (Throwable ignored) {
        }
    }

    private void markAnnotationSubmitFailed(String resultMessage) {
        try {
            // Failure leaves the last successful signature and generation untouched. Only the
            // pending submit is cleared.
            annotationSubmitInProgress = false;
            clearAnnotationPendingSubmitState();
            if (annotationGuideText != null) {
                annotationGuideText.setText("제출 실패 · 다시 제출할 수 있습니다.");
            }
            updateAnnotationSubmitButtonVisibility();
        } catch (Throwable ignored) {
        }
    }

}
