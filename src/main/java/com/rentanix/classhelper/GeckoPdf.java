package com.rentanix.classhelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.github.barteksc.pdfviewer.PDFView;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class GeckoPdf extends FrameLayout {
    private static final int ANNOTATION_DISPLAY_MAX_BITMAP_PIXELS = 3_000_000;
    private static final int ANNOTATION_SAVE_MAX_BITMAP_PIXELS = 8_000_000;
    private static final int ANNOTATION_MAX_BITMAP_SIDE = 4096;
    private static final float ANNOTATION_DISPLAY_RENDER_SCALE = 2.0f;
    private static final float ANNOTATION_SAVE_RENDER_SCALE = 2.0f;
    private static final float ANNOTATION_MIN_ZOOM = 0.75f;
    private static final float ANNOTATION_MAX_ZOOM = 2.6f;
    private PDFView pdfView;
    private WebView internetwebView;
    private Toolbar toolbar_pdf;
    private String lastOpenedPdfPath = null;
    private String youtubePath = null;
    private String exePath = null;
    private TextView annotationButton;
    private TextView annotationCheckButton;
    private TextView pageNumberTextView;
    private View annotationLoadingOverlayView;
    private FrameLayout pdfEditConfirmOverlay;
    private View pdfEditConfirmWindowView;
    private PdfRenderer.Page annotationCurrentPage;
    private Bitmap annotationCurrentPageBitmap;
    private DrawingView annotationDrawingView;
    private TextView annotationEraserButton;
    private FrameLayout annotationExitConfirmOverlay;
    private ParcelFileDescriptor annotationFileDescriptor;
    private BroadcastReceiver annotationFileSendPolicyReceiver;
    private Context annotationFileSendPolicyReceiverContext;
    private TextView annotationGuideText;
    private LinearLayout annotationMoreMenuPanel;
    private FrameLayout annotationPageFrame;
    private TextView annotationPageInfoText;
    private ImageView annotationPdfImageView;
    private TextView annotationPenButton;
    private LinearLayout annotationPenPanel;
    private PdfRenderer annotationRenderer;
    private FrameLayout annotationRoot;
    private FrameLayout annotationSaveConfirmOverlay;
    private LinearLayout annotationScrollContent;
    private ScrollView annotationScrollView;
    private SeekBar annotationStrokeSeekBar;
    private TextView annotationSubmitButton;
    private FrameLayout annotationSubmitConfirmOverlay;
    private TextView annotationTextButton;
    private TextView annotationTextDragHandle;
    private EditText annotationTextEdit;
    private LinearLayout annotationTextInputBox;
    private TextView annotationZoomText;
    private DrawCanvasView drawCanvas;
    private boolean annotationFileSendPolicyReceiverRegistered = false;
    /**
     * The submit fields are volatile so a submit running off the UI thread and the UI see each
     * other's latest values.
     */
    private volatile boolean annotationSubmitInProgress = false;
    private volatile boolean annotationHasSuccessfulSubmit = false;
    /**
     * Starts true so the state counts as unsubmitted until the first successful submit.
     */
    private volatile boolean annotationChangedAfterSuccessfulSubmit = true;
    private volatile String annotationLastSubmittedSignature = "";
    private volatile String annotationPendingSubmitSignature = "";
    private volatile String annotationPendingSubmitFileName = "";
    private volatile int annotationChangeGeneration = 0;
    /**
     * -1 is below the starting generation of 0, so no generation matches the "last submitted" one
     * before any submit.
     */
    private volatile int annotationLastSubmittedChangeGeneration = -1;
    private volatile int annotationPendingSubmitChangeGeneration = -1;
    private String annotationSourceFilePath = "";
    private final Map<Integer, Bitmap> annotationPageOverlays = new HashMap<>();
    private final Map<Integer, FrameLayout> annotationPageFrameMap = new HashMap<>();
    private final Map<Integer, ImageView> annotationImageViewMap = new HashMap<>();
    private final Map<Integer, DrawingView> annotationDrawingViewMap = new HashMap<>();
    private final Map<Integer, Bitmap> annotationPageBitmapMap = new HashMap<>();
    private final AtomicInteger annotationRenderSeq = new AtomicInteger(0);
    private int annotationFlingUpdateSeq = 0;
    private int annotationPageIndex = 0;
    private float pendingTextX = 0.0f;
    private float pendingTextY = 0.0f;
    private long ignoreTextTouchUntilMs = 0L;
    private boolean annotationApplyingText = false;
    private int annotationColorIndex = 0;
    // 펜 색상 목록: 빨강, 파랑, 검정, 초록, 주황, 보라
    private final int[] annotationColors = {-65536, -16776961, -16777216, -16733645, -26624, -7461718};
    private float annotationZoomScale = 1.0f;
    private boolean annotationPenActive = false;
    private DrawingView.DrawMode annotationActiveMode = null;
    private volatile boolean isExpanded = false;
    private final boolean isDrawingEnabled;
    /**
     * Static, so the last instance to read the config overwrites the value for every other
     * instance.
     */
    public static String pdfPath;
    private XmlProcessor xmlProcessor = null;
    /**
     * Static and shared like pdfPath; it is only assigned once the layout has inflated without an
     * exception.
     */
    public static File pdfFile_in;
    private int fileCheckAttempts = 0;
    private final Handler handler;
    /**
     * With the first check run at once and 3000 ms between later ones, the tenth and last check
     * happens about 27 s after construction.
     */
    private static final int MAX_ATTEMPTS = 10;
    private static final int CHECK_INTERVAL = 3000;
    private int pdfReadyAttempts = 0;
    private boolean isLoadingPdf = false;
    private static final int PDF_MAX_ATTEMPTS = 12;
    private static final int PDF_RETRY_DELAY_MS = 350;
    public static int pdfPage;

    public void updateUrl(String url) {
        loadLocalPDFFile();
    }

    public GeckoPdf(Context base) {
        // Wrapping the passed context in the app theme lets the inflated layout and the appcompat
        // Toolbar resolve theme attributes, whatever theme the caller's context carries.
        super(new ContextThemeWrapper(base, R.style.AppTheme));
        this.isDrawingEnabled = false;
        this.fileCheckAttempts = 0;
        // Retries are posted to the main looper because every retried step inflates or touches
        // views.
        this.handler = new Handler(Looper.getMainLooper());
        this.pdfReadyAttempts = 0;
        this.isLoadingPdf = false;
        init();
    }

    private void init() {
        checkFileExists();
    }

    /**
     * Polls for the config file, and on every call that finds it runs the setup below. It gives up
     * after MAX_ATTEMPTS misses by showing a message instead of posting another check.
     */
    private void checkFileExists() {
        File cloudplatform = new File(this.getContext().getFilesDir(), "cloudplatform.xml");

        if (cloudplatform.exists()) {
            xmlProcessor = new XmlProcessor(cloudplatform);
            exePath = XmlProcessor.get인터넷파일();
            pdfPath = XmlProcessor.get교재파일();
            youtubePath = XmlProcessor.getHtml파일();

            // With no textbook entry, nothing is inflated and no retry is scheduled.
            if (pdfPath != null) {
                try {
                    LayoutInflater inflater1 = LayoutInflater.from(getContext());
                    inflater1.inflate(R.layout.fragment_pdf_viewer, this, true);
                    pdfView = (PDFView) findViewById(R.id.pdfView);
                    toolbar_pdf = (Toolbar) findViewById(R.id.toolbar_pdf);
                    internetwebView = (WebView) findViewById(R.id.internetwebView);
                    pdfFile_in = new File(this.getContext().getFilesDir(), XmlProcessor.교재파일);
                } catch (Exception e) {
                }

                try {
                    // A local textbook file takes priority. The block returns, so the web branch
                    // below never runs when the file exists.
                    if (pdfFile_in != null && pdfFile_in.exists()) {
                        toolbar_pdf.inflateMenu(R.menu.pdf_menu);
                        //툴바 로고 넣기
                        ViewTreeObserver vto = toolbar_pdf.getViewTreeObserver();
                        // The toolbar's height is 0 until layout, so the logo is sized in the
                        // first global-layout pass instead of right away.
                        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                int toolbarHeight = toolbar_pdf.getHeight();
                                android.graphics.drawable.Drawable logoDrawable = ContextCompat.getDrawable(toolbar_pdf.getContext(), R.drawable.aiclass_logo);
                                if (logoDrawable != null) {
                                    // The logo is 70% of the toolbar height. For a 56 px toolbar
                                    // and a 200×100 logo that gives 39 px high and 78 px wide.
                                    int targetHeight = (int) (toolbarHeight * 0.7f);
                                    int drawableWidth = logoDrawable.getIntrinsicWidth();
                                    int drawableHeight = logoDrawable.getIntrinsicHeight();
                                    // Drawables without an intrinsic size report -1. They fall
                                    // back to a 1:1 ratio, and the width is kept at least 1 px.
                                    float aspectRatio = (drawableWidth > 0 && drawableHeight > 0) ? (float) drawableWidth / (float) drawableHeight : 1f;
                                    int targetWidth = Math.max(1, Math.round(targetHeight * aspectRatio));
                                    logoDrawable.setBounds(0, 0, targetWidth, targetHeight);
                                    // The leading space is the character the ImageSpan covers
                                    // (range 0..1), so the logo appears just before the text.
                                    android.text.SpannableString title = new android.text.SpannableString(" 교재");
                                    android.text.style.ImageSpan imageSpan = new android.text.style.ImageSpan(logoDrawable, android.text.style.DynamicDrawableSpan.ALIGN_BOTTOM);
                                    title.setSpan(imageSpan, 0, 1, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    toolbar_pdf.setTitle(title);
                                } else {
                                    toolbar_pdf.setTitle("교재");
                                }
                                // The listener removes itself after the first pass. Otherwise each
                                // later layout would rebuild and reset the title.
                                toolbar_pdf.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });

                        //타이틀컬러변경
                        toolbar_pdf.setTitleTextColor(Color.BLACK);
                        setupTextbookResizeTitleShortcut();

                        MenuItem menuMaximize = toolbar_pdf.getMenu().findItem(R.id.menu_maximize);
                        MenuItem menuMinimize = toolbar_pdf.getMenu().findItem(R.id.menu_minimize);

                        // Maximize is only offered when there is other content (web or video) to
                        // give space to. Minimize starts hidden and is swapped in by
                        // toggleToolbarIcons.
                        boolean isEnabled = youtubePath != null || exePath != null;

                        if (!isEnabled) {
                            menuMaximize.setVisible(false);
                            menuMinimize.setVisible(false);
                        } else {
                            menuMaximize.setVisible(true);
                            menuMinimize.setVisible(false);
                        }

                        LinearLayout annotationTitleActions = new LinearLayout(getContext());
                        annotationTitleActions.setOrientation(LinearLayout.HORIZONTAL);
                        annotationTitleActions.setGravity(Gravity.CENTER_VERTICAL);

                        annotationButton = new TextView(getContext());
                        annotationButton.setText("작성하기");
                        annotationButton.setTextColor(Color.WHITE);
                        annotationButton.setTextSize(13);
                        annotationButton.setTypeface(null, android.graphics.Typeface.BOLD);
                        annotationButton.setGravity(Gravity.CENTER);
                        annotationButton.setPadding(dp(10), 0, dp(10), 0);
                        annotationButton.setBackground(makeRoundBg(0xFF2F74D0, 0));
                        LinearLayout.LayoutParams annotationParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                dp(34)
                        );
                        annotationParams.setMarginEnd(dp(8));
                        annotationTitleActions.addView(annotationButton, annotationParams);
                        // The same button both enters and leaves annotation mode. Entering goes
                        // through the edit confirmation, and leaving goes through the exit
                        // confirmation.
                        annotationButton.setOnClickListener(v -> {
                            if (isAnnotationModeVisible()) {
                                showAnnotationExitConfirmOverlay();
                            } else {
                                showPdfEditConfirmDialog(this::enterAnnotationMode);
                            }
                        });
                        pageNumberTextView = new TextView(getContext());
                        pageNumberTextView.setTextColor(Color.WHITE);
                        pageNumberTextView.setTypeface(null, android.graphics.Typeface.BOLD);
                        pageNumberTextView.setTextSize(14);
                        pageNumberTextView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                        annotationTitleActions.addView(pageNumberTextView, new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.MATCH_PARENT
                        ));
                        Toolbar.LayoutParams paramsLinear = new Toolbar.LayoutParams(
                                Toolbar.LayoutParams.WRAP_CONTENT,
                                Toolbar.LayoutParams.MATCH_PARENT,
                                Gravity.END
                        );
                        paramsLinear.setMarginEnd(dp(86));
                        toolbar_pdf.addView(annotationTitleActions, paramsLinear);

                        toolbar_pdf.setOnMenuItemClickListener(item -> {
                            int id = item.getItemId();

                            if (id == R.id.menu_refresh) {
                                if (pdfView != null) {
                                    onRefreshButtonClicked(pdfView);
                                }
                                return true;
                            } else if (id == R.id.menu_maximize || id == R.id.menu_minimize) {
                                toggleToolbarIcons();
                                return true;
                            }

                            return false;
                        });

                        // Resets the counter so retries left over from an earlier load do not
                        // shorten this one.
                        pdfReadyAttempts = 0;
                        tryLoadPdfWithGuards();
                        return;
                    }
                } catch (Exception e) {
                    // Returning here also skips the web branch, so a failure in local setup never
                    // falls through to loading a URL.
                    e.printStackTrace();
                    return;
                }

                try {
                    // Any textbook name containing "http" is treated as a web page and shown in
                    // the WebView.
                    if (XmlProcessor.교재파일.contains("http")) {
                        toolbar_pdf.inflateMenu(R.menu.pdf_search_menu);
                        //툴바 로고 넣기
                        ViewTreeObserver vto = toolbar_pdf.getViewTreeObserver();
                        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                int toolbarHeight = toolbar_pdf.getHeight();
                                android.graphics.drawable.Drawable logoDrawable = ContextCompat.getDrawable(toolbar_pdf.getContext(), R.drawable.aiclass_logo);
                                if (logoDrawable != null) {
                                    int targetHeight = (int) (toolbarHeight * 0.7f);
                                    int drawableWidth = logoDrawable.getIntrinsicWidth();
                                    int drawableHeight = logoDrawable.getIntrinsicHeight();
                                    float aspectRatio = (drawableWidth > 0 && drawableHeight > 0) ? (float) drawableWidth / (float) drawableHeight : 1f;
                                    int targetWidth = Math.max(1, Math.round(targetHeight * aspectRatio));
                                    logoDrawable.setBounds(0, 0, targetWidth, targetHeight);
                                    android.text.SpannableString title = new android.text.SpannableString(" 교재");
                                    android.text.style.ImageSpan imageSpan = new android.text.style.ImageSpan(logoDrawable, android.text.style.DynamicDrawableSpan.ALIGN_BOTTOM);
                                    title.setSpan(imageSpan, 0, 1, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    toolbar_pdf.setTitle(title);
                                } else {
                                    toolbar_pdf.setTitle("교재");
                                }
                                toolbar_pdf.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });

                        //타이틀컬러변경
                        toolbar_pdf.setTitleTextColor(Color.BLACK);
                        setupTextbookResizeTitleShortcut();

                        MenuItem menuMaximize = toolbar_pdf.getMenu().findItem(R.id.menu_maximize);
                        MenuItem menuMinimize = toolbar_pdf.getMenu().findItem(R.id.menu_minimize);

                        // Same rule as the local branch: maximize only when there is other content
                        // to switch to.
                        boolean isEnabled = this.youtubePath != null || this.exePath != null;

                        if (!isEnabled) {
                            menuMaximize.setVisible(false);
                            menuMinimize.setVisible(false);
                        } else {
                            menuMaximize.setVisible(true);
                            menuMinimize.setVisible(false);
                        }

                        toolbar_pdf.setOnMenuItemClickListener(item -> {
                            int id = item.getItemId();

                            if (id == R.id.menu_back) {
                                if (internetwebView != null) {
                                    internetwebView.goBack();
                                }
                                return true;
                            } else if (id == R.id.menu_forward) {
                                if (internetwebView != null) {
                                    internetwebView.goForward();
                                }
                                return true;
                            } else if (id == R.id.menu_refresh) {
                                // 새로고침 버튼 기능
                                if (internetwebView != null) {
                                    // The cache is cleared, disk included, before reloading so the
                                    // page is fetched fresh.
                                    internetwebView.clearCache(true);
                                    internetwebView.reload();
                                }
                                return true;
                            } else if (id == R.id.menu_home) {
                                if (internetwebView != null) {
                                    // "Home" always returns to the configured textbook URL.
                                    internetwebView.loadUrl(pdfPath);
                                }
                                return true;
                            } else if (id == R.id.menu_maximize || id == R.id.menu_minimize) {
                                toggleToolbarIcons();
                                return true;
                            }

                            return false;
                        });

                        // Hides the PDF view so the WebView is the only visible content in this
                        // mode.
                        pdfView.setVisibility(GONE);
                        internetwebView.setVisibility(VISIBLE);
                        internetwebViewSetting();
                        String videoOrHtml = pdfPath;
                        internetwebView.loadUrl(videoOrHtml);
                    }
                } catch (Exception e) {
                }
            }
        } else {
            // Counts only misses of the config file. A found file never increments it.
            fileCheckAttempts++;

            if (fileCheckAttempts >= MAX_ATTEMPTS) {
                App.swt("PDF수업내용이 없습니다. 수업종료후 다시 수업내용을 전송해주세요");
            } else {
                handler.postDelayed(this::checkFileExists, CHECK_INTERVAL);
            }
        }
    }

    /**
     * Any dialog still open is removed first, so at most one is shown. The overlay is clickable
     * and focusable so touches do not reach the views behind it.
     */
    private void showPdfEditConfirmDialog(Runnable onConfirm) {
        try {
            removePdfEditConfirmDialog();
            FrameLayout overlay = new FrameLayout(getContext());
            overlay.setBackgroundColor(0x99000000);
            overlay.setClickable(true);
            overlay.setFocusable(true);

            LinearLayout panel = new LinearLayout(getContext());
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setGravity(Gravity.CENTER_HORIZONTAL);
            panel.setPadding(dp(22), dp(20), dp(22), dp(18));
            panel.setBackground(makeRoundBg(0xFFFFFFFF, 0x22000000));
            panel.setElevation(dp(12));

            TextView title = new TextView(getContext());
            title.setText("PDF 작성");
            title.setTextColor(0xFF1F2937);
            title.setTextSize(20);
            title.setTypeface(null, android.graphics.Typeface.BOLD);
            title.setGravity(Gravity.CENTER);
            panel.addView(title, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ));

            TextView message = new TextView(getContext());
            message.setText("PDF 문제 영역에 작성하시겠습니까?");
            message.setTextColor(0xFF222222);
            message.setTextSize(17);
            message.setTypeface(null, android.graphics.Typeface.BOLD);
            message.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            messageParams.setMargins(0, dp(14), 0, 0);
            panel.addView(message, messageParams);

            TextView detail = new TextView(getContext());
            detail.setText("답안 영역은 그대로 두고 PDF 영역 안에서만 작성합니다.");
            detail.setTextColor(0xFF666666);
            detail.setTextSize(13);
            detail.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            detailParams.setMargins(0, dp(8), 0, dp(18));
            panel.addView(detail, detailParams);

            LinearLayout buttonRow = new LinearLayout(getContext());
            buttonRow.setOrientation(LinearLayout.HORIZONTAL);
            buttonRow.setGravity(Gravity.CENTER);

            TextView cancel = new TextView(getContext());
            cancel.setText("취소");
            cancel.setTextColor(0xFF333333);
            cancel.setTextSize(15);
            cancel.setTypeface(null, android.graphics.Typeface.BOLD);
            cancel.setGravity(Gravity.CENTER);
            cancel.setBackground(makeRoundBg(0xFFF1F3F5, 0x11000000));
            cancel.setOnClickListener(v -> removePdfEditConfirmDialog());

            TextView confirm = new TextView(getContext());
            confirm.setText("작성하기");
            confirm.setTextColor(0xFFFFFFFF);
            confirm.setTextSize(15);
            confirm.setTypeface(null, android.graphics.Typeface.BOLD);
            confirm.setGravity(Gravity.CENTER);
            confirm.setBackground(makeRoundBg(0xFF2F74D0, 0));
            confirm.setOnClickListener(v -> {
                removePdfEditConfirmDialog();
                if (onConfirm != null) {
                    onConfirm.run();
                }
            });

            LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, dp(44), 1f);
            buttonRow.addView(cancel, cancelParams);
            LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(0, dp(44), 1f);
            confirmParams.setMarginStart(dp(10));
            buttonRow.addView(confirm, confirmParams);
            panel.addView(buttonRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ));

            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // The width is the screen width minus 40 dp, clamped to 280–340 dp. A 360 dp screen
            // gives 320 dp, a 300 dp screen gives 280 dp, and an 800 dp screen gives 340 dp.
            int panelWidth = Math.min(dp(340), Math.max(dp(280), screenWidth - dp(40)));
            FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                panelWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            );
            overlay.addView(panel, panelParams);
            // Stored before showing so removePdfEditConfirmDialog can still find the overlay if
            // adding the window fails.
            pdfEditConfirmOverlay = overlay;
            showWindowOverlay(overlay);
        } catch (Exception e) {
            // 오버레이를 띄울 수 없으면 확인 없이 바로 진행
            if (onConfirm != null) {
                onConfirm.run();
            }
        }
    }

    /**
     * Handles both ways the dialog can be attached, as a window or as a child view. Both
     * references are cleared even if removal throws, so a later show starts clean.
     */
    private void removePdfEditConfirmDialog() {
        try {
            // The window reference is set only after a successful addView, so it is preferred. The
            // overlay reference covers a dialog that never reached the window.
            View target = pdfEditConfirmWindowView != null ? pdfEditConfirmWindowView : pdfEditConfirmOverlay;
            if (target != null) {
                Context appContext = getContext() != null ? getContext().getApplicationContext() : App.CTX;
                WindowManager windowManager = appContext != null ? (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE) : null;
                if (windowManager != null) {
                    try {
                        // removeView throws for a view not attached to this WindowManager. That
                        // case is expected here and ignored.
                        windowManager.removeView(target);
                    } catch (Throwable ignored) {}
                }
                if (target.getParent() instanceof ViewGroup) {
                    ((ViewGroup) target.getParent()).removeView(target);
                }
            }
        } catch (Throwable ignored) {}
        pdfEditConfirmWindowView = null;
        pdfEditConfirmOverlay = null;
    }

    /**
     * Adds the view as a full-screen TYPE_APPLICATION_OVERLAY window through the application
     * context. On Android 8+ this type needs the draw-over-other-apps permission, and without it
     * addView throws to the caller.
     */
    private void showWindowOverlay(View overlay) {
        Context appContext = getContext() != null ? getContext().getApplicationContext() : App.CTX;
        WindowManager windowManager = appContext != null ? (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE) : null;
        if (windowManager == null) {
            // Thrown, rather than returned, so the caller's catch takes its fallback path.
            throw new IllegalStateException("WindowManager unavailable");
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.CENTER;
        windowManager.addView(overlay, params);
        // Recorded only after addView returns, marking the view as window-attached for removal.
        pdfEditConfirmWindowView = overlay;
    }

    /**
     * Annotation mode is defined by the root's visibility alone. A root that exists but is hidden
     * counts as not in annotation mode.
     */
    private boolean isAnnotationModeVisible() {
        return annotationRoot != null && annotationRoot.getVisibility() == VISIBLE;
    }

    private void showAnnotationLoadingOverlay() {
        showAnnotationBusyOverlay("PDF 준비중입니다...", "잠시만 기다려주세요");
    }

}
