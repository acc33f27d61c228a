package com.rentanix.classhelper;
import android.content.Context;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;

public class GeckoPdf extends FrameLayout {

    // ScrollView whose scrolling can be switched off while a drawing tool is in use
    private static class AnnotationLockableScrollView extends ScrollView {
        private boolean scrollingEnabled = true;

        public AnnotationLockableScrollView(Context context) {
            super(context);
        }

        public void setScrollingEnabled(boolean enabled) {
            scrollingEnabled = enabled;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Returning false while locked lets the touch reach the child, so a drawing tool on
            // the page receives the gesture instead of the scroll view taking it as a scroll.
            if (!scrollingEnabled) return false;
            return super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Not consuming the event here keeps the scroll view from scrolling on touches that
            // reach it directly while a tool is active.
            if (!scrollingEnabled) return false;
            return super.onTouchEvent(ev);
        }
    }

    /**
     * Static, so every instance shares it; enterAnnotationMode reads it only when called and needs
     * a non-null file that exists.
     */
    public static File pdfFile_in;

    private FrameLayout annotationRoot;

    private ScrollView annotationScrollView;
    private LinearLayout annotationScrollContent;
    private FrameLayout annotationPageFrame;

    private ImageView annotationPdfImageView;
    private DrawingView annotationDrawingView;
    private PdfRenderer annotationRenderer;
    private String annotationSourceFilePath = "";

    private int annotationPageIndex = 0;

    private LinearLayout annotationMoreMenuPanel;

    private TextView annotationEraserButton;
    private TextView annotationCheckButton;
    private TextView annotationPenButton;
    private TextView annotationTextButton;
    private TextView annotationSubmitButton;
    private TextView annotationZoomText;
    private TextView annotationGuideText;
    private TextView annotationPageInfoText;

    private LinearLayout annotationPenPanel;
    private android.widget.SeekBar annotationStrokeSeekBar;

    private final int[] annotationColors = new int[]{
            Color.RED, Color.BLUE, Color.BLACK, 0xFF00AA33, 0xFFFF9800, 0xFF8E24AA
    };

    private float annotationZoomScale = 1.0f;
    private View annotationLoadingOverlayView;

    private void showAnnotationSavingOverlay() {
        showAnnotationBusyOverlay("PDF 저장중입니다...", "용량이 큰 PDF는 시간이 조금 걸릴 수 있습니다.");
    }

    private void showAnnotationBusyOverlay(String title, String body) {
        try {
            // Removing any earlier overlay first keeps at most one busy overlay on screen.
            hideAnnotationLoadingOverlay();

            FrameLayout overlay = new FrameLayout(getContext());
            // Alpha 0x99 is 153 of 255, about 60% black.
            overlay.setBackgroundColor(0x99000000);
            // Clickable and focusable so taps on the dimmed area are swallowed and never reach the
            // tools or page underneath.
            overlay.setClickable(true);
            overlay.setFocusable(true);

            LinearLayout card = new LinearLayout(getContext());
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER);
            card.setPadding(dp(28), dp(24), dp(28), dp(24));
            card.setBackground(makeRoundBg(0xF8FFFFFF, 0x22000000));
            card.setElevation(dp(12));

            ProgressBar progress = new ProgressBar(getContext());
            card.addView(progress, new LinearLayout.LayoutParams(dp(42), dp(42)));

            TextView titleView = new TextView(getContext());
            titleView.setText(TextUtils.isEmpty(title) ? "처리중입니다..." : title);
            titleView.setTextColor(0xFF222222);
            titleView.setTextSize(17);
            titleView.setTypeface(null, android.graphics.Typeface.BOLD);
            titleView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleLp.setMargins(0, dp(14), 0, 0);
            card.addView(titleView, titleLp);

            TextView bodyView = new TextView(getContext());
            bodyView.setText(TextUtils.isEmpty(body) ? "잠시만 기다려주세요" : body);
            bodyView.setTextColor(0xFF666666);
            bodyView.setTextSize(13);
            bodyView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bodyLp.setMargins(0, dp(4), 0, 0);
            card.addView(bodyView, bodyLp);

            overlay.addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            annotationLoadingOverlayView = overlay;

            // Before the annotation layout exists the overlay is attached to this view itself.
            ViewGroup parent = annotationRoot != null ? annotationRoot : this;
            parent.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            overlay.bringToFront();
        } catch (Throwable t) {
            // Any failure is only logged, so the work behind the overlay still goes on without it.
            Log.w("PDFAnnotate", "busy overlay failed", t);
        }
    }

    private void hideAnnotationLoadingOverlay() {
        try {
            if (annotationLoadingOverlayView != null) {
                // An overlay with a ViewGroup parent is removed from that parent; any other
                // attached overlay is assumed to sit directly in a window and goes through the
                // WindowManager.
                if (annotationLoadingOverlayView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) annotationLoadingOverlayView.getParent()).removeView(annotationLoadingOverlayView);
                } else {
                    Context ctx;
                    if (getContext() != null) ctx = getContext().getApplicationContext();
                    else ctx = App.CTX;

                    WindowManager windowManager = null;
                    if (ctx != null) windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
                    if (windowManager != null) {
                        windowManager.removeView(annotationLoadingOverlayView);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // Cleared even when removal throws, so the next show never removes a stale view twice.
        annotationLoadingOverlayView = null;
    }

    private void enterAnnotationMode() {
        try {
            // With no file nothing else happens: the source view stays and no layout is built.
            if (pdfFile_in == null || !pdfFile_in.exists()) {
                Toast.makeText(getContext(), "PDF 파일을 찾을 수 없습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            annotationSourceFilePath = pdfFile_in.getAbsolutePath();
            // The source view is hidden before the annotation screen is shown, so the two never
            // appear together.
            hideAnnotationSourcePdfView();
            ensureAnnotationLayout();
            annotationRoot.setVisibility(VISIBLE);
            // Raises the annotation screen above the other children of this view.
            annotationRoot.bringToFront();

            // 오버레이를 먼저 올린 뒤 PDF 열기를 지연한다.
            showAnnotationLoadingOverlay();

            // Captured once so the posted task opens the file that passed the existence check,
            // even if the shared static field is reassigned during the delay.
            final File pdfForAnnotation = pdfFile_in;
            // View.postDelayed runs on the UI thread after returning to the looper, so the overlay
            // gets a frame to draw before openAnnotationPdf blocks that thread; 180 ms is the wait
            // before opening starts.
            annotationRoot.postDelayed(() -> {
                try {
                    openAnnotationPdf(pdfForAnnotation);
                    // 렌더링이 끝난 뒤 어노테이션 화면을 다시 최상단으로 올린다.
                    annotationRoot.setVisibility(VISIBLE);
                    annotationRoot.bringToFront();
                    setAnnotationToolbarActive(true);
                } catch (Exception e) {
                    hideAnnotationLoadingOverlay();
                    restoreAnnotationSourcePdfView();
                    Log.e("PDFAnnotate", "enterAnnotationMode failed", e);
                    Toast.makeText(getContext(), "PDF 작성 모드를 열 수 없습니다.", Toast.LENGTH_SHORT).show();
                    // After a failed open the annotation screen is hidden again so the restored
                    // source view is not covered.
                    if (annotationRoot != null) annotationRoot.setVisibility(GONE);
                }
            }, 180);
        } catch (Exception e) {
            hideAnnotationLoadingOverlay();
            restoreAnnotationSourcePdfView();
            Log.e("PDFAnnotate", "enterAnnotationMode failed", e);
            Toast.makeText(getContext(), "PDF 작성 모드를 열 수 없습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    private void ensureAnnotationLayout() {
        // Built only once; later calls reuse the same views and listeners.
        if (annotationRoot != null) return;

        annotationRoot = new FrameLayout(getContext());
        annotationRoot.setBackgroundColor(Color.WHITE);
        annotationRoot.setVisibility(GONE);

        annotationScrollView = new AnnotationLockableScrollView(getContext());
        annotationScrollView.setBackgroundColor(Color.WHITE);
        // Without fill-viewport the content keeps its own height, so a short page is not stretched
        // to the screen.
        annotationScrollView.setFillViewport(false);
        annotationScrollView.setClipChildren(true);
        annotationScrollView.setClipToPadding(false);
        annotationScrollView.setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);

        annotationScrollContent = new LinearLayout(getContext());
        annotationScrollContent.setOrientation(LinearLayout.VERTICAL);
        annotationScrollContent.setGravity(Gravity.CENTER_HORIZONTAL);
        annotationScrollContent.setBackgroundColor(Color.WHITE);
        annotationScrollContent.setClipChildren(true);
        annotationScrollContent.setClipToPadding(false);

        annotationPageFrame = new FrameLayout(getContext());
        annotationPageFrame.setBackgroundColor(Color.WHITE);
        annotationPageFrame.setClipChildren(true);
        annotationPageFrame.setClipToPadding(true);

        annotationPdfImageView = new ImageView(getContext());
        annotationPdfImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        annotationPdfImageView.setBackgroundColor(Color.WHITE);

        annotationDrawingView = new DrawingView(getContext());

        // DrawingView는 페이지 이미지와 같은 크기로 그 위에 겹쳐 놓는다.
        annotationPageFrame.addView(annotationPdfImageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        annotationPageFrame.addView(annotationDrawingView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Starts as a 10dp square; the image and drawing layers both match the frame, so whatever
        // size it is given later they stay aligned.
        annotationScrollContent.addView(annotationPageFrame, new LinearLayout.LayoutParams(
                dp(10),
                dp(10)));

        annotationScrollView.addView(annotationScrollContent, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Children of the annotation root stack in the order added: the scroll view is at the
        // bottom, then the page nav, pen panel, toolbar, more menu and guide text on top.
        annotationRoot.addView(annotationScrollView, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // 좌측 상단 페이지 이동 캡슐 (숨김 상태로 추가)
        LinearLayout pageNav = makeCapsule();
        pageNav.setOrientation(LinearLayout.HORIZONTAL);
        TextView prevPageButton = createTextButton("◀", 46, 46);
        TextView nextPageButton = createTextButton("▶", 46, 46);

        annotationPageInfoText = new TextView(getContext());
        annotationPageInfoText.setTextColor(0xFF222222);
        annotationPageInfoText.setTextSize(16);
        annotationPageInfoText.setTypeface(null, android.graphics.Typeface.BOLD);
        annotationPageInfoText.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams pageInfoLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(46));
        pageInfoLp.setMargins(dp(10), 0, dp(10), 0);

        pageNav.addView(prevPageButton);
        pageNav.addView(annotationPageInfoText, pageInfoLp);
        pageNav.addView(nextPageButton);

        LayoutParams pageNavLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP);
        pageNavLp.setMargins(dp(8), dp(8), 0, 0);
        // The page nav starts hidden.
        pageNav.setVisibility(GONE);
        annotationRoot.addView(pageNav, pageNavLp);

        LinearLayout tools = makeCapsule();
        tools.setOrientation(LinearLayout.HORIZONTAL);
        tools.setPadding(dp(6), dp(6), dp(6), dp(6));

        TextView menuButton = createToolLabel("⋮", 30);
        tools.addView(menuButton, new LinearLayout.LayoutParams(dp(26), dp(44)));

        annotationPenButton = createTextButton("펜", 46, 44);
        annotationCheckButton = createTextButton("✓", 42, 44);
        annotationTextButton = createTextButton("글자", 50, 44);
        annotationEraserButton = createTextButton("지움", 54, 44);
        TextView undoButton = createTextButton("↶", 42, 44);
        TextView saveButton = createTextButton("저장", 54, 44);
        annotationSubmitButton = createTextButton("제출", 60, 44);
        TextView moreButton = createTextButton("⋯", 42, 44);

        addTool(tools, annotationPenButton);
        addTool(tools, annotationCheckButton);
        addTool(tools, annotationTextButton);
        addTool(tools, annotationEraserButton);
        addTool(tools, undoButton);
        addTool(tools, saveButton);
        addTool(tools, annotationSubmitButton);
        addTool(tools, moreButton);

        TextView moreRedoItem = createAnnotationMoreMenuItem("↷ 다시하기");
        TextView moreZoomOutItem = createAnnotationMoreMenuItem("− 축소");
        annotationZoomText = createAnnotationMoreMenuItem("100% 원래크기");
        TextView moreZoomInItem = createAnnotationMoreMenuItem("+ 확대");
        TextView moreFinishItem = createAnnotationMoreMenuItem("작성종료");
        moreFinishItem.setTextColor(Color.WHITE);
        moreFinishItem.setBackground(makeRoundBg(0xFFE67E22, 0));

        annotationMoreMenuPanel = makeCapsule();
        annotationMoreMenuPanel.setOrientation(LinearLayout.VERTICAL);
        annotationMoreMenuPanel.setVisibility(GONE);
        annotationMoreMenuPanel.setClickable(true);
        annotationMoreMenuPanel.setElevation(dp(12));

        addAnnotationMoreMenuItem(annotationMoreMenuPanel, moreRedoItem);
        addAnnotationMoreMenuItem(annotationMoreMenuPanel, moreZoomOutItem);
        addAnnotationMoreMenuItem(annotationMoreMenuPanel, annotationZoomText);
        addAnnotationMoreMenuItem(annotationMoreMenuPanel, moreZoomInItem);
        addAnnotationMoreMenuItem(annotationMoreMenuPanel, moreFinishItem);

        annotationPenPanel = makeCapsule();
        annotationPenPanel.setOrientation(LinearLayout.HORIZONTAL);

        TextView strokeLabel = createToolLabel("펜 굵기", 13);
        annotationPenPanel.addView(strokeLabel, new LinearLayout.LayoutParams(dp(58), dp(42)));

        annotationStrokeSeekBar = new android.widget.SeekBar(getContext());
        // Range 0 to 30; the starting value 6 is set before the listener exists, so it is not
        // pushed to the drawing views here.
        annotationStrokeSeekBar.setMax(30);
        annotationStrokeSeekBar.setProgress(6);
        annotationPenPanel.addView(annotationStrokeSeekBar, new LinearLayout.LayoutParams(dp(150), ViewGroup.LayoutParams.WRAP_CONTENT));

        for (int color : annotationColors) {
            TextView colorButton = createTextButton("", 34, 34);
            colorButton.setBackground(makeRoundBg(color, 0x66000000));
            LinearLayout.LayoutParams colorLp = new LinearLayout.LayoutParams(dp(34), dp(34));
            colorLp.setMarginStart(dp(6));
            annotationPenPanel.addView(colorButton, colorLp);
            // Each button captures its own color, because the loop variable is a fresh value on
            // every pass.
            colorButton.setOnClickListener(v -> setAnnotationColor(color));
        }

        annotationPenPanel.setVisibility(GONE);
        LayoutParams penPanelLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP);
        // Toolbar bottom is 8 + 6 + 44 + 6 = 64dp from the top, so 68dp leaves a 4dp gap; the more
        // menu uses the same spot.
        penPanelLp.setMargins(0, dp(68), dp(8), 0);
        annotationRoot.addView(annotationPenPanel, penPanelLp);

        LayoutParams toolsLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP);
        toolsLp.setMargins(0, dp(8), dp(8), 0);
        annotationRoot.addView(tools, toolsLp);

        LayoutParams moreMenuLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP);
        moreMenuLp.setMargins(0, dp(68), dp(8), 0);
        annotationRoot.addView(annotationMoreMenuPanel, moreMenuLp);

        annotationGuideText = new TextView(getContext());
        annotationGuideText.setText("PDF 문제 작성 중");
        annotationGuideText.setTextColor(0xFF222222);
        annotationGuideText.setTextSize(15);
        annotationGuideText.setGravity(Gravity.CENTER);
        annotationGuideText.setPadding(dp(12), dp(8), dp(12), dp(8));
        annotationGuideText.setBackground(makeRoundBg(0xDDFFFFFF, 0x22000000));
        LayoutParams guideLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        guideLp.setMargins(0, 0, 0, dp(18));
        annotationRoot.addView(annotationGuideText, guideLp);

        setupAnnotationTextInputBox();

        // Added to this view after all its children are in place, last, so it lies above whatever
        // this view already holds.
        addView(annotationRoot, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Drag handling is attached to the toolbar only after the root is attached to this view.
        setupAnnotationDrag(menuButton, tools);

        annotationPenButton.setOnClickListener(v ->
                toggleAnnotationPenMode());

        annotationCheckButton.setOnClickListener(v ->
                toggleAnnotationToolMode(
                        DrawingView.DrawMode.CHECK,
                        "체크: 표시할 위치를 누르세요. 두 손가락으로 위아래 이동"));

        annotationTextButton.setOnClickListener(v ->
                toggleAnnotationToolMode(
                        DrawingView.DrawMode.TEXT,
                        "글자: 빈 곳은 입력, 등록 글자는 끌어 이동. 두 손가락으로 위아래 이동"));

        annotationEraserButton.setOnClickListener(v ->
                toggleAnnotationToolMode(
                        DrawingView.DrawMode.ERASER,
                        "지우개: 지울 부분을 문지르세요. 두 손가락으로 위아래 이동"));

        undoButton.setOnClickListener(v -> {
            // Every toolbar and menu action closes the more menu first, so it never stays open
            // over the page.
            hideAnnotationMoreMenu();
            // Undo and redo act on whichever drawing view is active and do nothing when there is
            // none.
            DrawingView overlay = getActiveAnnotationDrawingView();
            if (overlay != null) overlay.undo();
        });

        saveButton.setOnClickListener(v -> {
            hideAnnotationMoreMenu();
            showAnnotationSaveConfirmOverlay();
        });

        annotationSubmitButton.setOnClickListener(v -> {
            hideAnnotationMoreMenu();
            showAnnotationSubmitConfirmOverlay();
        });

        moreButton.setOnClickListener(v ->
                toggleAnnotationMoreMenu());

        moreRedoItem.setOnClickListener(v -> {
            hideAnnotationMoreMenu();
            DrawingView overlay = getActiveAnnotationDrawingView();
            if (overlay != null) overlay.redo();
        });

        moreZoomOutItem.setOnClickListener(v -> {
            hideAnnotationMoreMenu();
            // Zoom steps are not inverses: 1.0 out then in gives 0.85 × 1.15 = 0.9775, so the 100%
            // item is the way back to exact size.
            applyAnnotationZoom(annotationZoomScale * 0.85f);
        });

        annotationZoomText.setOnClickListener(v -> {
            hideAnnotationMoreMenu();
            applyAnnotationZoom(1.0f);
        });

        moreZoomInItem.setOnClickListener(v -> {
            hideAnnotationMoreMenu();
            applyAnnotationZoom(annotationZoomScale * 1.15f);
        });

        moreFinishItem.setOnClickListener(v -> {
            hideAnnotationMoreMenu();
            showAnnotationExitConfirmOverlay();
        });

        prevPageButton.setOnClickListener(v -> {
            // Indexes are zero based; with 5 pages, prev works from 1 to 4 and next from 0 to 3.
            if (annotationPageIndex > 0) {
                showAnnotationPageWithStore(annotationPageIndex - 1);
            }
        });

        nextPageButton.setOnClickListener(v -> {
            // No renderer means no page count, so next does nothing until a PDF is open.
            if (annotationRenderer != null
                    && annotationPageIndex < annotationRenderer.getPageCount() - 1) {
                showAnnotationPageWithStore(annotationPageIndex + 1);
            }
        });

        annotationStrokeSeekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is raised to 1 so a stroke width is never zero.
                int width = Math.max(progress, 1);
                applyAnnotationStrokeToAllDrawingViews(width);
            }

            @Override
            public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
            }
        });

        // Run after all listeners are set, so the initial submit visibility and idle state apply
        // to the finished layout.
        updateAnnotationSubmitButtonVisibility();
        selectAnnotationIdleMode("도구를 선택하거나 화면을 위아래로 움직이세요.");
    }

}
