/*
 * Shows a textbook inside a FrameLayout, chosen from a config file in app storage: either a local
 * PDF rendered by the PDFView library under a toolbar, or a web address loaded in a WebView. For
 * local PDFs it also offers an annotation mode. That mode renders every page with PdfRenderer into
 * bitmaps on a background thread, stacks a DrawingView over each page, and lets the user draw,
 * tick, type and erase. Saving flattens the page bitmaps and drawings into a new PdfDocument
 * written to a send folder. Submitting also queues that file for transfer and follows the transfer
 * through broadcasts. Per-page views, bitmaps and exported drawings live in maps keyed by
 * zero-based page index, and sequence counters drop background work that a later rebuild or close
 * has made stale.
 */
package com.rentanix.classhelper;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hosts the page-annotation overlay for a PDF. Each page is a frame stacking the rendered page, a
 * loading label and a DrawingView, and the class also tracks whether the annotations have been
 * submitted since the last edit.
 *
 * Hosts the PDF annotation screen: a rendered PDF page inside a scroll view, a drawing view per
 * page, the tool buttons and a floating text input box. Per-page views and saved overlay bitmaps
 * are kept in maps keyed by the same page index.
 */
public class GeckoPdf extends FrameLayout {
    /**
     * Pixel budget for on-screen page bitmaps. The render call in showAnnotationAllPagesAsync
     * passes the same 3,000,000 as a literal, and clampAnnotationRenderScale turns it into a scale
     * cap.
     */
    private static final int ANNOTATION_DISPLAY_MAX_BITMAP_PIXELS = 3_000_000;
    /**
     * Pixel budget for the print-quality page bitmaps built while saving;
     * renderAnnotationPageForSave passes the same 8,000,000 directly.
     */
    private static final int ANNOTATION_SAVE_MAX_BITMAP_PIXELS = 8_000_000;
    /**
     * Longest bitmap side allowed. clampAnnotationRenderScale uses the same 4096 as its side cap,
     * so a page 842 points tall can be scaled at most about 4.86 times.
     */
    private static final int ANNOTATION_MAX_BITMAP_SIDE = 4096;
    private static final float ANNOTATION_DISPLAY_RENDER_SCALE = 2.0f;
    private static final float ANNOTATION_SAVE_RENDER_SCALE = 2.0f;
    /**
     * Zoom limits for the annotation pages; applyAnnotationZoom clamps to the same 0.75 to 2.60
     * range before it lays out the page frames again.
     */
    private static final float ANNOTATION_MIN_ZOOM = 0.75f;
    private static final float ANNOTATION_MAX_ZOOM = 2.6f;
    /**
     * Viewer for the local PDF, found in the inflated layout. It stays null if inflation throws,
     * and destroyPdfView sets it back to null, so every use checks it first.
     */
    private PDFView pdfView;
    /**
     * WebView used when the textbook entry is a web address; the PDF viewer is hidden in that
     * case.
     */
    private WebView internetwebView;
    private Toolbar toolbar_pdf;
    /**
     * Absolute path of the last file handed to loadPdfFile. A different path resets the shared
     * pdfPage to the first page; the same path keeps it.
     */
    private String lastOpenedPdfPath = null;
    /**
     * Companion content paths read from the config. Either being non-null makes the maximize item
     * visible, and together with pdfPath they decide which broadcast toggleToolbarIcons sends.
     */
    private String youtubePath = null;
    private String exePath = null;
    private TextView annotationButton;
    private TextView annotationCheckButton;
    private TextView pageNumberTextView;
    private View annotationLoadingOverlayView;
    private FrameLayout pdfEditConfirmOverlay;
    private View pdfEditConfirmWindowView;
    private PdfRenderer.Page annotationCurrentPage;
    /**
     * Bitmap of the active page, copied from annotationPageBitmapMap by setAnnotationActivePage;
     * it is null until that page finishes rendering.
     */
    private Bitmap annotationCurrentPageBitmap;
    /**
     * DrawingView of the active page. ensureAnnotationLayout first creates a standalone one; once
     * pages are built, setAnnotationActivePage replaces it with the map entry. Tool changes update
     * both the map views and this field.
     */
    private DrawingView annotationDrawingView;
    private TextView annotationEraserButton;
    private FrameLayout annotationExitConfirmOverlay;
    /**
     * Read-only descriptor that backs annotationRenderer; closeAnnotationPdf closes it after the
     * renderer.
     */
    private ParcelFileDescriptor annotationFileDescriptor;
    /**
     * Receiver for send-policy and transfer broadcasts, stored with the application context it was
     * registered on. Unregistering uses that stored context so it matches the one that registered.
     */
    private BroadcastReceiver annotationFileSendPolicyReceiver;
    private Context annotationFileSendPolicyReceiverContext;
    private TextView annotationGuideText;
    private LinearLayout annotationMoreMenuPanel;
    /**
     * Frame of the active page, kept in step with annotationPageFrameMap by
     * setAnnotationActivePage. Text placement and scrolling read it as the page's coordinate
     * origin.
     */
    private FrameLayout annotationPageFrame;
    private TextView annotationPageInfoText;
    private ImageView annotationPdfImageView;
    private TextView annotationPenButton;
    private LinearLayout annotationPenPanel;
    // [ANNOTATION] PDF 판서 관련 멤버 변수
    private PdfRenderer annotationRenderer;
    /**
     * Full-screen container for annotation mode. ensureAnnotationLayout creates it once and adds
     * it last to this view, so it covers the viewer. Its visibility is what
     * isAnnotationModeVisible reports.
     */
    private FrameLayout annotationRoot;
    private FrameLayout annotationSaveConfirmOverlay;
    /**
     * Vertical list holding one frame per PDF page. showAnnotationAllPagesAsync empties and
     * refills it on every rebuild, and updateAnnotationPageFrameLayout sets its top and bottom
     * padding.
     */
    private LinearLayout annotationScrollContent;
    /**
     * Holds an AnnotationLockableScrollView; two-finger gestures from the drawing views scroll it
     * by code through scrollBy and fling.
     */
    private ScrollView annotationScrollView;
    /**
     * Pen width slider with a range of 0 to 30, starting at 6; every reader treats 0 as 1.
     */
    private SeekBar annotationStrokeSeekBar;
    private TextView annotationSubmitButton;
    private FrameLayout annotationSubmitConfirmOverlay;
    private TextView annotationTextButton;
    private TextView annotationTextDragHandle;
    private EditText annotationTextEdit;
    private LinearLayout annotationTextInputBox;
    private TextView annotationZoomText;
    private DrawCanvasView drawCanvas;
    /**
     * Guards registerAnnotationFileSendPolicyReceiver so that attaching again does not register
     * the receiver a second time.
     */
    private boolean annotationFileSendPolicyReceiverRegistered = false;
    // ✅ 중복 제출 방지 플래그
    /**
     * The submit fields are volatile so a submit running off the UI thread and the UI see each
     * other's latest values.
     *
     * The submit fields are volatile so writes made on one thread are seen by readers on another.
     *
     * These flags are volatile because the save runs on a separate thread and writes must be
     * visible across threads.
     */
    private volatile boolean annotationSubmitInProgress = false;
    /**
     * Set only by markAnnotationSubmitSucceeded and cleared for each opened PDF. Once true, later
     * submits use the resubmit wording and are compared against the last signature.
     */
    private volatile boolean annotationHasSuccessfulSubmit = false;
    // ✅ PDF 수정사항 자동 제출 방지용 상태값
    // - 마지막 성공 제출 기준으로 필기/주석 변화가 생겼는지 추적
    /**
     * Starts true so the state counts as unsubmitted until the first successful submit.
     *
     * Starts true so a PDF that has never been submitted counts as changed.
     */
    private volatile boolean annotationChangedAfterSuccessfulSubmit = true;
    /**
     * Hex SHA-256 of the source file details and page drawings from the last successful submit;
     * empty means nothing has been submitted yet.
     */
    private volatile String annotationLastSubmittedSignature = "";
    /**
     * Signature and file name of the upload in flight. handleAnnotationSubmitTransferStateChanged
     * matches queue items against the name and, on success, promotes this signature to
     * annotationLastSubmittedSignature.
     */
    private volatile String annotationPendingSubmitSignature = "";
    private volatile String annotationPendingSubmitFileName = "";
    /**
     * Rises by one on every drawing change. Each submit records the value it started at, so edits
     * made during an upload can be told apart from the uploaded state.
     *
     * Bumped per edit; a submission records the generation it was built from, so edits made while
     * it runs are still seen as unsubmitted.
     */
    private volatile int annotationChangeGeneration = 0;
    /**
     * -1 is below the starting generation of 0, so no generation matches the "last submitted" one
     * before any submit.
     *
     * Starts at -1 so that no generation, including 0, counts as already submitted.
     */
    private volatile int annotationLastSubmittedChangeGeneration = -1;
    /**
     * Change generation captured when the in-flight submit began, or -1 when no submit is pending.
     */
    private volatile int annotationPendingSubmitChangeGeneration = -1;
    /**
     * Absolute path of the PDF opened in annotation mode. exitAnnotationMode empties it, and
     * saving falls back to pdfFile_in while it is empty.
     */
    private String annotationSourceFilePath = "";
    /**
     * Exported drawing bitmaps per zero-based page, each sized like that page's display bitmap.
     * They outlive rebuilds of the page views, which restore from them, and are cleared only when
     * openAnnotationPdf opens a document.
     */
    private final Map<Integer, Bitmap> annotationPageOverlays = new HashMap<>();
    /**
     * Page frame, image view and drawing view for each page index. showAnnotationAllPagesAsync
     * fills all three maps together for every page, and they are cleared together on rebuild or
     * close.
     */
    private final Map<Integer, FrameLayout> annotationPageFrameMap = new HashMap<>();
    private final Map<Integer, ImageView> annotationImageViewMap = new HashMap<>();
    private final Map<Integer, DrawingView> annotationDrawingViewMap = new HashMap<>();
    /**
     * Display bitmaps per page, filled one at a time as background renders arrive. A page without
     * an entry keeps its 10dp placeholder frame, because the layout pass skips it.
     */
    private final Map<Integer, Bitmap> annotationPageBitmapMap = new HashMap<>();
    /**
     * Render generation. Every rebuild and every close increments it. The background render loop
     * and its posted results compare their captured value against it, and stop or recycle the
     * bitmap when the values no longer match.
     */
    private final AtomicInteger annotationRenderSeq = new AtomicInteger(0);
    /**
     * Held while a page is opened and rendered, and while the renderer is closed, so
     * closeAnnotationPdf cannot close the renderer in the middle of a background render.
     */
    private final Object annotationRenderLock = new Object();
    /**
     * Number of the latest fling poll. Each new fling and each close increments it, which ends
     * older polls in scheduleAnnotationActivePageUpdateAfterFling.
     */
    private int annotationFlingUpdateSeq = 0;
    /**
     * Zero-based active page in annotation mode; setAnnotationActivePage keeps it at 0 or above.
     */
    private int annotationPageIndex = 0;
    /**
     * Where the next text goes, in pixels relative to the active page frame.
     */
    private float pendingTextX = 0.0f;
    private float pendingTextY = 0.0f;
    /**
     * Wall-clock time before which text requests from a drawing view are dropped;
     * applyAnnotationTextAt sets it 450 ms ahead after closing the input box.
     */
    private long ignoreTextTouchUntilMs = 0L;
    /**
     * Stops a second apply while one is settling. The editor-action listener and the key listener
     * can both report the same Enter, and the flag clears 300 ms after an apply.
     */
    private boolean annotationApplyingText = false;
    /**
     * Index into annotationColors of the chosen pen color; 0 selects the first entry.
     */
    private int annotationColorIndex = 0;
    // 펜 색상 목록: 빨강, 파랑, 검정, 초록, 주황, 보라
    private final int[] annotationColors = {-65536, -16776961, -16777216, -16733645, -26624, -7461718};
    /**
     * Multiplier on the fit-to-width page size; 1.0 means each page fills the width less its
     * margins.
     */
    private float annotationZoomScale = 1.0f;
    private boolean annotationPenActive = false;
    /**
     * Tool in use, or null when idle. DrawingViews created while it is null start with input
     * disabled.
     */
    private DrawingView.DrawMode annotationActiveMode = null;
    /**
     * True while the textbook is maximized; toggleToolbarIcons flips it and swaps the two menu
     * items.
     */
    private volatile boolean isExpanded = false;
    private final boolean isDrawingEnabled;
    /**
     * Static, so the last instance to read the config overwrites the value for every other
     * instance.
     *
     * The field is static, so the path is shared by every instance.
     */
    public static String pdfPath;
    /**
     * Built from the config file before the static XmlProcessor getters are read.
     */
    private XmlProcessor xmlProcessor = null;
    /**
     * Static and shared like pdfPath; it is only assigned once the layout has inflated without an
     * exception.
     *
     * Static, so every instance shares it; enterAnnotationMode reads it only when called and needs
     * a non-null file that exists.
     *
     * Static, so it is shared by every instance. It is the source file used when
     * annotationSourceFilePath is empty.
     *
     * Shared by every instance; used as the source PDF and for the output name whenever
     * annotationSourceFilePath is empty.
     */
    public static File pdfFile_in;
    /**
     * Failed config lookups so far. With MAX_ATTEMPTS at 10 and CHECK_INTERVAL at 3000 ms, the
     * lookup runs at construction and then nine more times, so the give-up message appears about
     * 27 s later.
     */
    private int fileCheckAttempts = 0;
    /**
     * Main-thread handler that every background thread here posts its UI work to; destroyPdfView
     * removes all pending callbacks.
     */
    private final Handler handler;
    private static final int MAX_ATTEMPTS = 10;
    private static final int CHECK_INTERVAL = 3000;
    /**
     * Retries of the guarded PDF load. retryLoadPdfLater allows 12 retries at 350 ms intervals,
     * the same values as PDF_MAX_ATTEMPTS and PDF_RETRY_DELAY_MS.
     */
    private int pdfReadyAttempts = 0;
    /**
     * True while tryLoadPdfWithGuards has a check running, so a second call returns at once.
     */
    private boolean isLoadingPdf = false;
    private static final int PDF_MAX_ATTEMPTS = 12;
    private static final int PDF_RETRY_DELAY_MS = 350;
    // 전역 변수
    public static int pdfPage;

    /**
     * Reloads the textbook from the config file through loadLocalPDFFile; the argument is not
     * read.
     */
    public void updateUrl(String url) {
        loadLocalPDFFile();
    }

    public GeckoPdf(Context base) {
        // Themes the base context so the inflated toolbar layout can resolve AppTheme attributes.
        // findOverlayServiceContext later unwraps this wrapper to reach an OverlayService base.
        super(new ContextThemeWrapper(base, R.style.AppTheme));
        this.isDrawingEnabled = false;
        this.fileCheckAttempts = 0;
        // Main looper, so retries and results posted from background threads run on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.pdfReadyAttempts = 0;
        this.isLoadingPdf = false;
        // Starts the config lookup, which may keep retrying after the constructor returns.
        init();
    }

    private void init() {
        checkFileExists();
    }

    /**
     * Reads the config, inflates the viewer layout and takes one of two paths. A local PDF file
     * under the app files directory gets the PDF toolbar, the annotation button and the guarded
     * load. A textbook name containing http gets the browsing toolbar and a WebView instead.
     * Without the config file, the method reschedules itself until MAX_ATTEMPTS is reached.
     */
    private void checkFileExists() {
        File cloudplatform = new File(this.getContext().getFilesDir(), "cloudplatform.xml");

        if (cloudplatform.exists()) {
            xmlProcessor = new XmlProcessor(cloudplatform);
            // The getters are static, so they reflect the config just parsed by the XmlProcessor
            // built above.
            exePath = XmlProcessor.get인터넷파일();
            pdfPath = XmlProcessor.get교재파일();
            youtubePath = XmlProcessor.getHtml파일();

            // Without a textbook entry nothing is inflated, and the view stays empty.
            if (pdfPath != null) {
                try {
                    LayoutInflater inflater1 = LayoutInflater.from(getContext());
                    inflater1.inflate(R.layout.fragment_pdf_viewer, this, true);
                    pdfView = (PDFView) findViewById(R.id.pdfView);
                    toolbar_pdf = (Toolbar) findViewById(R.id.toolbar_pdf);
                    internetwebView = (WebView) findViewById(R.id.internetwebView);
                    // The file name comes from the static 교재파일 field rather than from pdfPath.
                    pdfFile_in = new File(this.getContext().getFilesDir(), XmlProcessor.교재파일);
                } catch (Exception e) {
                }

                try {
                    // Local-file branch. It returns after starting the load, so the web branch
                    // below runs only when no such file exists.
                    if (pdfFile_in != null && pdfFile_in.exists()) {
                        toolbar_pdf.inflateMenu(R.menu.pdf_menu);
                        //툴바 로고 넣기
                        ViewTreeObserver vto = toolbar_pdf.getViewTreeObserver();
                        // Waits for the first layout pass, when the toolbar has a height, before
                        // sizing the logo; the listener removes itself so it runs only once.
                        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                int toolbarHeight = toolbar_pdf.getHeight();
                                android.graphics.drawable.Drawable logoDrawable = ContextCompat.getDrawable(toolbar_pdf.getContext(), R.drawable.aiclass_logo);
                                if (logoDrawable != null) {
                                    // The logo is 70% of the toolbar height, and its width follows
                                    // the drawable's aspect ratio: a 56px toolbar and a 200x100
                                    // logo give 39px high and 78px wide. A drawable with no
                                    // intrinsic size is treated as square.
                                    int targetHeight = (int) (toolbarHeight * 0.7f);
                                    int drawableWidth = logoDrawable.getIntrinsicWidth();
                                    int drawableHeight = logoDrawable.getIntrinsicHeight();
                                    float aspectRatio = (drawableWidth > 0 && drawableHeight > 0) ? (float) drawableWidth / (float) drawableHeight : 1f;
                                    int targetWidth = Math.max(1, Math.round(targetHeight * aspectRatio));
                                    logoDrawable.setBounds(0, 0, targetWidth, targetHeight);
                                    // The leading space is the placeholder that the ImageSpan
                                    // replaces, so the logo sits before the title text.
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
                        // Makes the toolbar and its title text request a split resize when tapped.
                        setupTextbookResizeTitleShortcut();

                        MenuItem menuMaximize = toolbar_pdf.getMenu().findItem(R.id.menu_maximize);
                        MenuItem menuMinimize = toolbar_pdf.getMenu().findItem(R.id.menu_minimize);

                        // Maximize is offered only when there is other content to share the screen
                        // with. Minimize starts hidden, and toggleToolbarIcons swaps the two
                        // items.
                        boolean isEnabled = youtubePath != null || exePath != null;

                        if (!isEnabled) {
                            menuMaximize.setVisible(false);
                            menuMinimize.setVisible(false);
                        } else {
                            menuMaximize.setVisible(true);
                            menuMinimize.setVisible(false);
                        }

                        // Holds the annotation toggle and the page label, and is added to the
                        // toolbar at its end edge.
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
                        // Toggles annotation mode. When the mode is showing, the exit dialog asks
                        // first; otherwise the confirmation window asks before enterAnnotationMode
                        // runs.
                        annotationButton.setOnClickListener(v -> {
                            if (isAnnotationModeVisible()) {
                                showAnnotationExitConfirmOverlay();
                            } else {
                                showPdfEditConfirmDialog(this::enterAnnotationMode);
                            }
                        });
                        // Shows the viewer's page as current / total. The PDFView page listener
                        // updates it, and annotation mode replaces its text.
                        pageNumberTextView = new TextView(getContext());
                        pageNumberTextView.setTextColor(Color.BLACK);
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

                        // Refresh re-runs the guarded load. Maximize and minimize both go to
                        // toggleToolbarIcons, which picks the direction from isExpanded.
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

                        // Resets the retry count so this load gets the full 12 retries.
                        pdfReadyAttempts = 0;
                        tryLoadPdfWithGuards();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                try {
                    // Web branch: the textbook entry is treated as a web address and opened in the
                    // WebView instead of the PDF viewer.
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

                        boolean isEnabled = this.youtubePath != null || this.exePath != null;

                        if (!isEnabled) {
                            menuMaximize.setVisible(false);
                            menuMinimize.setVisible(false);
                        } else {
                            menuMaximize.setVisible(true);
                            menuMinimize.setVisible(false);
                        }

                        // Back, forward, refresh and home act on the WebView; home loads the
                        // configured textbook address again.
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
                                    // Clears the WebView cache before reloading, so the page is
                                    // fetched again.
                                    internetwebView.clearCache(true);
                                    internetwebView.reload();
                                }
                                return true;
                            } else if (id == R.id.menu_home) {
                                if (internetwebView != null) {
                                    internetwebView.loadUrl(pdfPath);
                                }
                                return true;
                            } else if (id == R.id.menu_maximize || id == R.id.menu_minimize) {
                                toggleToolbarIcons();
                                return true;
                            }

                            return false;
                        });

                        // Hides the PDF viewer and shows the WebView before loading the address.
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
            // The config file is not written yet: retry every CHECK_INTERVAL ms until the count
            // reaches MAX_ATTEMPTS, then show a message.
            fileCheckAttempts++;

            if (fileCheckAttempts >= MAX_ATTEMPTS) {
                App.swt("PDF수업내용이 없습니다. 수업종료후 다시 수업내용을 전송해주세요");
            } else {
                handler.postDelayed(this::checkFileExists, CHECK_INTERVAL);
            }
        }
    }

    /**
     * Shows a confirmation before annotation mode opens, as a separate full-screen window. If the
     * window cannot be built or added, onConfirm runs at once, so annotation still opens without
     * asking.
     */
    private void showPdfEditConfirmDialog(Runnable onConfirm) {
        try {
            // Removes a dialog still showing from an earlier tap, so only one exists.
            removePdfEditConfirmDialog();
            FrameLayout overlay = new FrameLayout(getContext());
            overlay.setBackgroundColor(0x99000000);
            // A clickable, focusable backdrop takes all touches, so nothing behind the dialog
            // reacts.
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
            // Panel width is the screen width less 40dp, kept between 280dp and 340dp. At density
            // 2 on a 1080px screen, the 1000px result is capped to 680px; on a 500px screen, the
            // 420px result is raised to 560px.
            int panelWidth = Math.min(dp(340), Math.max(dp(280), screenWidth - dp(40)));
            FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                panelWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            );
            overlay.addView(panel, panelParams);
            // The overlay reference is stored before the window is added, so
            // removePdfEditConfirmDialog can still find it.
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
     * Removes the confirmation whether it was added as a window or attached to a parent view,
     * ignoring failures. Both references are cleared afterwards in every case.
     */
    private void removePdfEditConfirmDialog() {
        try {
            // Prefers the view recorded as a window; if only the overlay field is set, adding the
            // window did not finish.
            View target = pdfEditConfirmWindowView != null ? pdfEditConfirmWindowView : pdfEditConfirmOverlay;
            if (target != null) {
                Context appContext = getContext() != null ? getContext().getApplicationContext() : App.CTX;
                WindowManager windowManager = appContext != null ? (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE) : null;
                if (windowManager != null) {
                    try {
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
     * Adds the view as a full-screen, translucent application overlay window through the
     * application context's WindowManager. A missing WindowManager throws, so the caller falls
     * back. addView can also throw when the overlay window type is not permitted.
     */
    private void showWindowOverlay(View overlay) {
        Context appContext = getContext() != null ? getContext().getApplicationContext() : App.CTX;
        WindowManager windowManager = appContext != null ? (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE) : null;
        if (windowManager == null) {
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
        // Recorded only after addView succeeds, so removal knows that a window exists.
        pdfEditConfirmWindowView = overlay;
    }

    /**
     * Annotation mode counts as on while its root exists and is visible.
     */
    private boolean isAnnotationModeVisible() {
        return annotationRoot != null && annotationRoot.getVisibility() == VISIBLE;
    }

    private void showAnnotationLoadingOverlay() {
        showAnnotationBusyOverlay("PDF 준비중입니다...", "잠시만 기다려주세요");
    }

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
            // Returning false while scrolling is disabled lets touches go to the child views
            // instead of being turned into scrolls.
            if (!scrollingEnabled) return false;
            return super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // The same switch applies to touches that reach the scroll view itself.
            if (!scrollingEnabled) return false;
            return super.onTouchEvent(ev);
        }
    }

    private void showAnnotationSavingOverlay() {
        showAnnotationBusyOverlay("PDF 저장중입니다...", "용량이 큰 PDF는 시간이 조금 걸릴 수 있습니다.");
    }

    /**
     * Shows a blocking card with a spinner, a title and a body. Any existing busy overlay is
     * removed first, so at most one is tracked. It attaches to the annotation root when present,
     * else to this view. Empty texts fall back to default wording.
     */
    private void showAnnotationBusyOverlay(String title, String body) {
        try {
            hideAnnotationLoadingOverlay();

            FrameLayout overlay = new FrameLayout(getContext());
            overlay.setBackgroundColor(0x99000000);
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

            ViewGroup parent = annotationRoot != null ? annotationRoot : this;
            // Added last and raised, so it covers the tools and pages while work runs.
            parent.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            overlay.bringToFront();
        } catch (Throwable t) {
            Log.w("PDFAnnotate", "busy overlay failed", t);
        }
    }

    /**
     * Removes the busy overlay from its parent, or through WindowManager when it has no parent,
     * ignoring errors. The reference is cleared either way, so a later show starts fresh.
     */
    private void hideAnnotationLoadingOverlay() {
        try {
            if (annotationLoadingOverlayView != null) {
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
        annotationLoadingOverlayView = null;
    }

    /**
     * Switches to annotation mode for the file in pdfFile_in. It hides the PDFView, builds or
     * reuses the annotation layout, shows the loading overlay, then opens the PDF 180 ms later. On
     * any failure it hides the overlay, restores the PDFView and shows a message.
     */
    private void enterAnnotationMode() {
        try {
            if (pdfFile_in == null || !pdfFile_in.exists()) {
                Toast.makeText(getContext(), "PDF 파일을 찾을 수 없습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Recorded before opening, so saving and naming use this file even if the static
            // pdfFile_in changes.
            annotationSourceFilePath = pdfFile_in.getAbsolutePath();
            hideAnnotationSourcePdfView();
            ensureAnnotationLayout();
            annotationRoot.setVisibility(VISIBLE);
            annotationRoot.bringToFront();

            // 오버레이를 먼저 올린 뒤 PDF 열기를 지연한다.
            showAnnotationLoadingOverlay();

            // Captured now, so the delayed open uses the file that was checked above.
            final File pdfForAnnotation = pdfFile_in;
            // The delay gives the loading overlay time to appear before openAnnotationPdf does its
            // work on the UI thread.
            annotationRoot.postDelayed(() -> {
                try {
                    openAnnotationPdf(pdfForAnnotation);
                    // 렌더링이 끝난 뒤 어노테이션 화면을 다시 최상단으로 올린다.
                    annotationRoot.setVisibility(VISIBLE);
                    annotationRoot.bringToFront();
                    // Marks the toolbar button as active only after the PDF has opened.
                    setAnnotationToolbarActive(true);
                } catch (Exception e) {
                    hideAnnotationLoadingOverlay();
                    restoreAnnotationSourcePdfView();
                    Log.e("PDFAnnotate", "enterAnnotationMode failed", e);
                    Toast.makeText(getContext(), "PDF 작성 모드를 열 수 없습니다.", Toast.LENGTH_SHORT).show();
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

    /**
     * Builds the annotation screen once: a scroll view of page frames, a hidden page-navigation
     * capsule, the tool capsule, the more-menu and pen panels, a guide label and the text input
     * box, then wires every button. Later calls return at once. showAnnotationAllPagesAsync
     * replaces the placeholder page frame built here.
     */
    private void ensureAnnotationLayout() {
        if (annotationRoot != null) return;

        annotationRoot = new FrameLayout(getContext());
        annotationRoot.setBackgroundColor(Color.WHITE);
        annotationRoot.setVisibility(GONE);

        annotationScrollView = new AnnotationLockableScrollView(getContext());
        annotationScrollView.setBackgroundColor(Color.WHITE);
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

        // A 10dp placeholder; updateAnnotationPageFrameLayout gives frames their real size once a
        // bitmap exists.
        annotationScrollContent.addView(annotationPageFrame, new LinearLayout.LayoutParams(
                dp(10),
                dp(10)));

        annotationScrollView.addView(annotationScrollContent, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        annotationRoot.addView(annotationScrollView, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // 좌측 상단 페이지 이동 캡슐 (숨김 상태로 추가)
        LinearLayout pageNav = makeCapsule();
        // Page navigation stays hidden, though its buttons still move between pages without a
        // rebuild.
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
        pageNav.setVisibility(GONE);
        annotationRoot.addView(pageNav, pageNavLp);

        LinearLayout tools = makeCapsule();
        tools.setOrientation(LinearLayout.HORIZONTAL);
        tools.setPadding(dp(6), dp(6), dp(6), dp(6));

        // This label is the drag handle for the whole tool capsule, wired by setupAnnotationDrag
        // below.
        TextView menuButton = createToolLabel("⋮", 30);
        tools.addView(menuButton, new LinearLayout.LayoutParams(dp(26), dp(44)));

        // Minimum sizes are in dp; createTextButton converts them to pixels.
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

        // More-menu items. The zoom entry doubles as the current zoom readout and resets to 100%
        // when tapped.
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
        // Pen width runs from 0 to 30 and starts at 6; the same default of 6 is used when the
        // slider does not exist.
        annotationStrokeSeekBar.setMax(30);
        annotationStrokeSeekBar.setProgress(6);
        annotationPenPanel.addView(annotationStrokeSeekBar, new LinearLayout.LayoutParams(dp(150), ViewGroup.LayoutParams.WRAP_CONTENT));

        // One round swatch per palette color; each click handler captures its own color value.
        for (int color : annotationColors) {
            TextView colorButton = createTextButton("", 34, 34);
            colorButton.setBackground(makeRoundBg(color, 0x66000000));
            LinearLayout.LayoutParams colorLp = new LinearLayout.LayoutParams(dp(34), dp(34));
            colorLp.setMarginStart(dp(6));
            annotationPenPanel.addView(colorButton, colorLp);
            colorButton.setOnClickListener(v -> setAnnotationColor(color));
        }

        // The pen panel opens only with the pen tool and sits under the tool capsule, where the
        // more-menu also appears; opening the menu hides it.
        annotationPenPanel.setVisibility(GONE);
        LayoutParams penPanelLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP);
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

        // Must run after annotationRoot exists, because the input box is added to it.
        setupAnnotationTextInputBox();

        // Added after the inflated layout, so the annotation root draws above the PDF viewer and
        // the toolbar.
        addView(annotationRoot, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Dragging the menu label moves the tool capsule inside the annotation root.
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

        // Undo and redo act only on the active page's drawing view.
        undoButton.setOnClickListener(v -> {
            hideAnnotationMoreMenu();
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
            // Each zoom-out multiplies by 0.85: from 100% to 85%, and the next step computes
            // 72.25%, which applyAnnotationZoom raises to the 75% floor.
            applyAnnotationZoom(annotationZoomScale * 0.85f);
        });

        annotationZoomText.setOnClickListener(v -> {
            hideAnnotationMoreMenu();
            applyAnnotationZoom(1.0f);
        });

        moreZoomInItem.setOnClickListener(v -> {
            hideAnnotationMoreMenu();
            // Each zoom-in multiplies by 1.15: 100%, 115%, 132% and so on, until the 260% cap.
            applyAnnotationZoom(annotationZoomScale * 1.15f);
        });

        moreFinishItem.setOnClickListener(v -> {
            hideAnnotationMoreMenu();
            showAnnotationExitConfirmOverlay();
        });

        // Moves between pages without a rebuild: the page is activated and scrolled into view.
        prevPageButton.setOnClickListener(v -> {
            if (annotationPageIndex > 0) {
                showAnnotationPageWithStore(annotationPageIndex - 1);
            }
        });

        // Next is allowed only below the last page index of the open renderer.
        nextPageButton.setOnClickListener(v -> {
            if (annotationRenderer != null
                    && annotationPageIndex < annotationRenderer.getPageCount() - 1) {
                showAnnotationPageWithStore(annotationPageIndex + 1);
            }
        });

        annotationStrokeSeekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is raised to 1, so a stroke always has width.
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

        // Settles the submit button state and starts idle, with every drawing view ignoring input.
        updateAnnotationSubmitButtonVisibility();
        selectAnnotationIdleMode("도구를 선택하거나 화면을 위아래로 움직이세요.");
    }

    /**
     * Builds the floating text box from a drag handle and a single-line field. The box takes focus
     * instead of the field, so the keyboard appears only when the field is touched. Done, Go, Send
     * and an Enter key-up all apply the text at the box position.
     */
    private void setupAnnotationTextInputBox() {
        annotationTextInputBox = new LinearLayout(getContext());
        annotationTextInputBox.setOrientation(LinearLayout.HORIZONTAL);
        annotationTextInputBox.setGravity(Gravity.CENTER_VERTICAL);
        annotationTextInputBox.setBackground(makeRoundBg(Color.WHITE, 0xFF2F74D0));
        annotationTextInputBox.setPadding(dp(6), dp(6), dp(6), dp(6));
        annotationTextInputBox.setElevation(dp(10));
        annotationTextInputBox.setVisibility(View.GONE);
        annotationTextInputBox.setClickable(true);
        // Not focusable at first; resetAnnotationTextInputIdleState makes the box focusable when
        // it opens, to draw focus away from the field.
        annotationTextInputBox.setFocusable(false);
        annotationTextInputBox.setFocusableInTouchMode(false);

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
        // The cursor stays hidden until the user touches the field.
        annotationTextEdit.setCursorVisible(false);
        annotationTextEdit.setHint("글자 입력");
        annotationTextEdit.setPadding(dp(10), 0, dp(10), 0);
        annotationTextEdit.setBackground(makeRoundBg(Color.WHITE, 0x442F74D0));
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(dp(306), dp(48));
        textParams.setMarginStart(dp(6));
        annotationTextInputBox.addView(annotationTextEdit, textParams);

        // Returns false so the EditText still handles the touch after the keyboard request.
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
        // Catches Enter from hardware keyboards, which may not produce an editor action.
        // annotationApplyingText stops a double apply when both listeners fire.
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

    /**
     * Lets the handle drag the text box. Movement follows raw screen deltas from the down point
     * and is clamped so the box stays 8dp inside the root. The pending point is updated on every
     * move, so the text lands where the box is.
     */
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
                            startRawX = motionEvent.getRawX();
                            startRawY = motionEvent.getRawY();
                            startBoxX = annotationTextInputBox.getX();
                            startBoxY = annotationTextInputBox.getY();
                            if (annotationScrollView != null) {
                                // Stops the scroll view and the box's parent from claiming the
                                // gesture as a scroll.
                                annotationScrollView.requestDisallowInterceptTouchEvent(true);
                            }
                            view.getParent().requestDisallowInterceptTouchEvent(true);
                            return true;

                        case MotionEvent.ACTION_MOVE:
                            // The box follows the finger: a box at x 200 and a finger moving from
                            // raw 500 to 560 puts the box at 260, before clamping.
                            float newX = startBoxX + (motionEvent.getRawX() - startRawX);
                            float newY = startBoxY + (motionEvent.getRawY() - startRawY);

                            int rootW = Math.max(1, annotationRoot.getWidth());
                            int rootH = Math.max(1, annotationRoot.getHeight());
                            // A box that is not yet measured uses a 350dp by 60dp guess for the
                            // clamp.
                            int boxW = annotationTextInputBox.getWidth() > 0 ? annotationTextInputBox.getWidth() : dp(350);
                            int boxH = annotationTextInputBox.getHeight() > 0 ? annotationTextInputBox.getHeight() : dp(60);
                            float margin = dp(8);

                            // Keeps the box 8dp inside the root on every side; if the box is wider
                            // than the root, the lower bound wins.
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

    /**
     * Opens a PDF for annotation on the calling thread. It closes the previous document, resets
     * submit tracking, opens a read-only renderer, starts at the viewer's current page, resets
     * zoom and drawings, then starts the page build. Throws IOException when the file cannot be
     * opened.
     */
    private void openAnnotationPdf(File pdfFile) throws IOException {
        closeAnnotationPdf();

        annotationSourceFilePath = pdfFile != null ? pdfFile.getAbsolutePath() : "";
        resetAnnotationSubmitStateForNewPdf();

        // Opening can throw; enterAnnotationMode catches the error and restores the viewer.
        annotationFileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
        annotationRenderer = new PdfRenderer(annotationFileDescriptor);

        int startPage = 0;
        try {
            // Uses the viewer's page when the viewer exists, else the shared last page. The clamp
            // turns 12 into 9 for a 10-page file, and any error leaves page 0.
            int viewerPage = pdfView != null ? pdfView.getCurrentPage() : pdfPage;
            startPage = Math.max(0, Math.min(viewerPage, annotationRenderer.getPageCount() - 1));
        } catch (Exception ignored) {
        }

        annotationPageIndex = startPage;
        annotationZoomScale = 1.0f;
        updateAnnotationZoomText();
        // Drawings from an earlier document are dropped, so they are not restored onto this one.
        annotationPageOverlays.clear();
        showAnnotationAllPagesAsync(annotationPageIndex);
    }

    /**
     * Activates a page and scrolls to it without rebuilding any views.
     */
    private void showAnnotationPageWithStore(int index) {
        setAnnotationActivePage(index);
        scrollAnnotationPageIntoView(index);
    }

    /**
     * Rebuilds every page view, restoring drawings from annotationPageOverlays, and scrolls to the
     * given page.
     */
    private void showAnnotationPage(int index) {
        showAnnotationAllPagesAsync(index);
    }

    /**
     * Replaces all page views and renders page bitmaps in the background. On the UI thread it
     * bumps the render generation, drops the old views and bitmaps, and builds an image, a loading
     * label and a drawing view per page at placeholder size. A worker thread then renders pages
     * from startPage onward, wrapping around, and posts each bitmap back. Results from an older
     * generation are recycled instead of shown.
     */
    private void showAnnotationAllPagesAsync(int startPage) {
        try {
            // Closes the text box, whose stored position refers to the views about to be replaced.
            hideAnnotationTextInput();
            if (annotationRenderer == null || annotationScrollContent == null) return;

            // Bumped before anything is cleared, so results still in flight from an earlier build
            // no longer match and are discarded.
            final int renderSeq = annotationRenderSeq.incrementAndGet();
            recycleAnnotationPageBitmaps();
            annotationPageFrameMap.clear();
            annotationImageViewMap.clear();
            annotationDrawingViewMap.clear();
            annotationScrollContent.removeAllViews();

            final int pageCount = annotationRenderer.getPageCount();
            final PdfRenderer renderer = annotationRenderer;
            // Longer documents get a lower scale, which bounds the memory used by holding every
            // page bitmap at once.
            final float renderScale = getAnnotationDisplayRenderScaleForPageCount(pageCount);
            // Clamps the start into the page range; a document with no pages gives 0, and the
            // render loop then does nothing.
            final int safeStartPage = Math.max(0, Math.min(startPage, Math.max(0, pageCount - 1)));

            for (int i = 0; i < pageCount; i++) {
                final int pageIndex = i;
                FrameLayout pageFrame = new FrameLayout(getContext());
                pageFrame.setBackgroundColor(Color.WHITE);
                pageFrame.setClipChildren(true);
                pageFrame.setClipToPadding(true);
                // Tapping a page makes it the active one for undo, redo and text.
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

                // Restores drawings saved before a rebuild, such as after a zoom or a save.
                Bitmap savedOverlay = annotationPageOverlays.get(pageIndex);
                if (savedOverlay != null && !savedOverlay.isRecycled()) {
                    drawingView.restoreOverlayBitmap(savedOverlay);
                }

                // Child order matters: the image is child 0, the loading label child 1 and the
                // drawing view sits on top as child 2. The render callback hides child 1.
                pageFrame.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                pageFrame.addView(loading, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                pageFrame.addView(drawingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(dp(10), dp(10));
                annotationScrollContent.addView(pageFrame, frameParams);
                annotationPageFrameMap.put(pageIndex, pageFrame);
                annotationImageViewMap.put(pageIndex, imageView);
                annotationDrawingViewMap.put(pageIndex, drawingView);
            }

            setAnnotationActivePage(safeStartPage);
            updateAnnotationPageFrameLayout();
            // Scrolls after layout, once the frames have positions.
            annotationRoot.post(() -> scrollAnnotationPageIntoView(safeStartPage));

            // Pages are rendered in the background, starting at the requested page and wrapping around.
            new Thread(() -> {
                boolean firstLoaded = false;

                for (int step = 0; step < pageCount; step++) {
                    // Wrap-around order: starting at page 3 of 5 renders 3, 4, 0, 1, 2, so the
                    // page on screen appears first.
                    int pageIndex = (safeStartPage + step) % pageCount;
                    // Leaves early when a rebuild or close has happened since this build started.
                    if (renderSeq != annotationRenderSeq.get()) break;

                    Bitmap bitmap = null;
                    PdfRenderer.Page page = null;
                    try {
                        synchronized (annotationRenderLock) {
                            // Checked again after taking the lock, because closeAnnotationPdf
                            // bumps the generation before it waits for the lock and then closes
                            // the renderer.
                            if (renderSeq != annotationRenderSeq.get()) break;
                            try {
                                page = renderer.openPage(pageIndex);
                                // Mode 1 is PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY, and
                                // 3,000,000 is the display pixel budget.
                                bitmap = renderAnnotationPageBitmap(page, 1, renderScale, 3_000_000);
                            } finally {
                                // The page is closed in every case before another page can be
                                // opened.
                                if (page != null) {
                                    try { page.close(); } catch (Exception ignored) {}
                                }
                            }
                        }

                        final Bitmap finalBitmap = bitmap;
                        // Only the first posted result hides the loading overlay.
                        final boolean finalFirstTask = !firstLoaded;
                        firstLoaded = true;
                        handler.post(() -> {
                            // A newer build or a close happened while this bitmap was queued; no
                            // view will use it, so it is recycled.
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
                            // When this is the active page, its mirror fields are refreshed too.
                            if (pageIndex == annotationPageIndex) {
                                annotationCurrentPageBitmap = finalBitmap;
                                setAnnotationActivePage(pageIndex);
                            }

                            FrameLayout frame = annotationPageFrameMap.get(pageIndex);
                            // Hides the loading label only if the frame still has its three
                            // children in build order.
                            if (frame != null && frame.getChildCount() >= 3) {
                                View loading = frame.getChildAt(1);
                                if (loading instanceof TextView) {
                                    loading.setVisibility(View.GONE);
                                }
                            }

                            // Lays the frames out again now that this page's size is known; the
                            // frame grows from its 10dp placeholder.
                            updateAnnotationPageFrameLayout();
                            // A page at or before the start page shifts the start page's position
                            // when it grows, so the scroll is repeated 80 ms later.
                            if (annotationRoot != null && pageIndex <= safeStartPage) {
                                annotationRoot.postDelayed(() -> scrollAnnotationPageIntoView(safeStartPage), 80);
                            }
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

                // Covers a loop that ends with no result, such as zero pages or an early stop.
                if (!firstLoaded) {
                    handler.post(this::hideAnnotationLoadingOverlay);
                }
            }, "GeckoPdfAnnotationPages").start();

        } catch (Exception e) {
            // Building the views failed on the UI thread; the overlay is removed and a message is
            // shown.
            hideAnnotationLoadingOverlay();
            Log.e("PDFAnnotate", "showAnnotationAllPages failed", e);
            Toast.makeText(getContext(), "페이지 표시 실패", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Applies the current color, width, text size and tool to a new page's drawing view, and
     * routes its callbacks to this page. Changes bump the submit generation, a touch activates the
     * page, two-finger gestures scroll the shared scroll view, and text requests open the input
     * box.
     */
    private void setupAnnotationDrawingViewForPage(DrawingView drawingView, final int pageIndex) {
        if (drawingView == null) return;

        drawingView.setPaintColor(currentAnnotationColorForButton());
        // Width comes from the slider with 0 raised to 1, or is 6 without a slider. Text size is
        // ten times the width but at least 44, so width 3 gives 44 and width 6 gives 60.
        final int safeStroke = annotationStrokeSeekBar != null ? Math.max(1, annotationStrokeSeekBar.getProgress()) : 6;
        drawingView.setStrokeWidth(safeStroke);
        drawingView.setTextSize(Math.max(44, safeStroke * 10));
        if (annotationActiveMode != null) {
            drawingView.setDrawMode(annotationActiveMode);
            drawingView.setInputEnabled(true);
        } else {
            drawingView.setInputEnabled(false);
        }
        drawingView.setContentChangedListener(() -> handleAnnotationContentChanged(pageIndex));
        // Returns false so the drawing view still receives the touch after the page is activated.
        drawingView.setOnTouchListener((v, event) -> {
            if (event != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                setAnnotationActivePage(pageIndex);
            }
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
            // Drops text requests in the short window after text was applied, so the closing tap
            // does not open a new box.
            if (System.currentTimeMillis() < ignoreTextTouchUntilMs) return;
            showAnnotationTextInputAt(x, y);
        });
    }

    /**
     * Every drawing change increments the generation. After a successful submit it also marks the
     * state as changed, which re-enables the submit button with the resubmit label. Before any
     * submit, the flag is already true.
     */
    private void handleAnnotationContentChanged(int pageIndex) {
        try {
            setAnnotationActivePage(pageIndex);
            annotationChangeGeneration++;
            if (annotationHasSuccessfulSubmit) {
                annotationChangedAfterSuccessfulSubmit = true;
            }
            updateAnnotationSubmitButtonVisibility();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clears all submit tracking when a PDF is opened, so submit state belongs to one document.
     */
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

    /**
     * True only when a submit has succeeded, nothing has changed since, a signature was recorded
     * and no submit is running. In that state the button is disabled and another submit is
     * blocked.
     */
    private boolean isAnnotationSubmitCompleteWithoutChanges() {
        return annotationHasSuccessfulSubmit
                && !annotationChangedAfterSuccessfulSubmit
                && !TextUtils.isEmpty(annotationLastSubmittedSignature)
                && !annotationSubmitInProgress;
    }

    /**
     * Records what is being uploaded and keeps the button in its in-progress state until transfer
     * broadcasts report an outcome.
     */
    private void markAnnotationSubmitTransferPending(final String submittedSignature,
                                                     final String submittedFileName,
                                                     final int changeGenerationAtStart) {
        annotationPendingSubmitSignature = submittedSignature != null ? submittedSignature : "";
        annotationPendingSubmitFileName = submittedFileName != null ? submittedFileName : "";
        annotationPendingSubmitChangeGeneration = changeGenerationAtStart;
        annotationSubmitInProgress = true;
        updateAnnotationSubmitButtonVisibility();
    }

    /**
     * Runs on each transfer broadcast. It finds the queue item whose display name equals the
     * pending file name, or whose remote path ends with it, and maps its status. DONE marks
     * success, FAILED or CANCELED marks failure, and other states keep the submit in progress.
     * With no matching item, pending state is cleared only once the queue is empty and nothing is
     * transferring.
     */
    private void handleAnnotationSubmitTransferStateChanged() {
        try {
            // Nothing is pending, so the broadcast concerns another transfer; only the button
            // state is refreshed.
            if (TextUtils.isEmpty(annotationPendingSubmitSignature) || TextUtils.isEmpty(annotationPendingSubmitFileName)) {
                updateAnnotationSubmitButtonVisibility();
                return;
            }

            HostFileTransferManager.QueueItem matched = null;
            List<HostFileTransferManager.QueueItem> snapshot = HostFileTransferManager.getQueueSnapshot();
            for (HostFileTransferManager.QueueItem item : snapshot) {
                if (item == null) continue;
                if (TextUtils.equals(annotationPendingSubmitFileName, item.displayName)) {
                    matched = item;
                    break;
                }
                // Suffix match: a remote path ending in send/Unit3_A.pdf matches a pending name of
                // Unit3_A.pdf.
                if (!TextUtils.isEmpty(item.remotePath) && item.remotePath.endsWith(annotationPendingSubmitFileName)) {
                    matched = item;
                    break;
                }
            }

            if (matched == null) {
                // The item is gone and the queue is idle, so the outcome can no longer be read.
                // The submit is released without being counted as either success or failure.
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

            annotationSubmitInProgress = true;
            updateAnnotationSubmitButtonVisibility();
        } catch (Throwable t) {
            Log.w("PDFAnnotate", "submit transfer state update failed", t);
        }
    }

    /**
     * Promotes the pending submit to the last successful one. Changes made during the upload keep
     * the state marked as changed: a submit started at generation 5 followed by two strokes ends
     * at generation 7, so resubmission stays enabled.
     */
    private void markAnnotationSubmitSucceeded(String resultMessage) {
        try {
            int completedGeneration = annotationPendingSubmitChangeGeneration;
            annotationHasSuccessfulSubmit = true;
            annotationLastSubmittedSignature = annotationPendingSubmitSignature;
            annotationLastSubmittedChangeGeneration = completedGeneration;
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

    /**
     * Releases the in-progress state and clears the pending data. Details of any earlier
     * successful submit stay, so the button returns to submit or resubmit.
     */
    private void markAnnotationSubmitFailed(String resultMessage) {
        try {
            annotationSubmitInProgress = false;
            clearAnnotationPendingSubmitState();
            if (annotationGuideText != null) {
                annotationGuideText.setText("제출 실패 · 다시 제출할 수 있습니다.");
            }
            updateAnnotationSubmitButtonVisibility();
        } catch (Throwable ignored) {
        }
    }

    /**
     * A save-quality page bitmap together with the source page size, which PdfRenderer gives in
     * points; the output page uses that size so it matches the original.
     */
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
     * Pending values return to their idle markers: empty strings and generation -1.
     */
    private void clearAnnotationPendingSubmitState() {
        annotationPendingSubmitSignature = "";
        annotationPendingSubmitFileName = "";
        annotationPendingSubmitChangeGeneration = -1;
    }

    /**
     * An empty signature never matches, so a failed hash leads to a full save rather than the
     * shortcut.
     */
    private boolean isSameAsLastSubmittedAnnotation(String currentSignature) {
        return annotationHasSuccessfulSubmit
                && !TextUtils.isEmpty(currentSignature)
                && TextUtils.equals(currentSignature, annotationLastSubmittedSignature);
    }

    /**
     * Hashes what a submission would contain with SHA-256 and returns lowercase hex. The input is
     * a version tag and the source file's path, length and modified time, then each usable page in
     * ascending index order with its index, size and every pixel as ARGB bytes. Sorting makes the
     * result independent of map order. Any error returns an empty string.
     */
    private String buildAnnotationSubmitSignature(File pdfFile, Map<Integer, Bitmap> pageAnswers) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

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

                    // Only non-recycled bitmaps with a real size count; the page count hashed
                    // below is the count of these.
                    if (bitmap != null
                            && !bitmap.isRecycled()
                            && bitmap.getWidth() > 0
                            && bitmap.getHeight() > 0) {
                        pageIndexes.add(entry.getKey());
                    }
                }
            }

            Collections.sort(pageIndexes);

            // The count prefix keeps, for example, one page apart from two pages whose data happen
            // to concatenate to the same bytes.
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

                // One row buffer is reused for every row; width is at least 1 here because of the
                // filter above.
                int[] lineColors = new int[Math.max(1, width)];
                byte[] lineBytes = new byte[Math.max(4, width * 4)];

                for (int y = 0; y < height; y++) {
                    // Reads one row at a time, so memory holds one row rather than a full pixel
                    // copy.
                    bitmap.getPixels(lineColors, 0, width, 0, y, width, 1);

                    for (int x = 0; x < width; x++) {
                        int color = lineColors[x];
                        int index = x * 4;

                        // Each pixel is written as alpha, red, green, blue in that order, so
                        // 0xFF112233 becomes FF 11 22 33.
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
     * Adds the UTF-8 bytes after their length, so "ab" then "c" hashes differently from "a" then
     * "bc"; null counts as empty.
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
     * Four bytes, most significant first: 258 gives 00 00 01 02.
     */
    private void updateDigestInt(MessageDigest digest, int value) {
        digest.update((byte) ((value >>> 24) & 0xff));
        digest.update((byte) ((value >>> 16) & 0xff));
        digest.update((byte) ((value >>> 8) & 0xff));
        digest.update((byte) (value & 0xff));
    }

    /**
     * High 32 bits, then low 32 bits, giving eight bytes in big-endian order.
     */
    private void updateDigestLong(MessageDigest digest, long value) {
        updateDigestInt(digest, (int) (value >>> 32));
        updateDigestInt(digest, (int) value);
    }

    /**
     * Two lowercase hex digits per byte: 0x0F gives 0f and 0xA5 gives a5; null gives an empty
     * string.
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
     * Makes a page active. It stores the index, never below 0, and points the mirror fields at
     * that page's frame, image, drawing view and bitmap. An index with no entries sets those
     * fields to null.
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

    /**
     * Prefers the map entry for the active page; the mirror field covers the time before the pages
     * are built.
     */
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

    /**
     * Scrolls so the page top sits 92dp below the viewport top, the same as the content's top
     * padding, so page 0 at 92dp scrolls to 0. Negative targets become 0.
     */
    private void scrollAnnotationPageIntoView(int pageIndex) {
        try {
            if (annotationScrollView == null) {
                return;
            }

            FrameLayout frame = annotationPageFrameMap.get(pageIndex);
            if (frame == null) {
                return;
            }

            int y = Math.round(frame.getY()) - dp(92);
            y = Math.max(0, y);

            annotationScrollView.smoothScrollTo(annotationScrollView.getScrollX(), y);
        } catch (Exception ignored) {
        }
    }

    /**
     * Scrolls so a point at contentY, a 0 to 1 fraction of page height, lands 42% down the
     * viewport, within the scroll range. A frame at 2000px with height 1500px, fraction 0.5 and a
     * 1000px viewport give 2000 + 750 - 420 = 2330. A negative fraction means the page top.
     */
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

            float safeContentY = contentY >= 0f ? Math.max(0f, Math.min(1f, contentY)) : 0f;

            int target = Math.round(frame.getY() + frame.getHeight() * safeContentY
                    - Math.max(1, annotationScrollView.getHeight()) * 0.42f);

            // The maximum scroll is content height minus viewport height, never below 0.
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
            // Falls back to the plain page scroll if anything fails.
            scrollAnnotationPageIntoView(pageIndex);
        }
    }

    /**
     * Scrolls by a two-finger movement from a drawing view and re-picks the active page; movements
     * that round to 0px are ignored.
     */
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

    /**
     * Starts a fling from a two-finger gesture. The fling keeps moving after the gesture ends, so
     * the active page is updated by polling.
     */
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

    /**
     * Polls every 50 ms during a fling and updates the active page. Polling stops after 5 polls in
     * a row with at most 1px of movement, after 80 polls (about 4 s), when a newer fling starts,
     * or when the scroll view is replaced.
     */
    private void scheduleAnnotationActivePageUpdateAfterFling() {
        try {
            if (annotationScrollView == null) {
                return;
            }

            // Pre-incremented so this poll's number is the newest; a later fling or close raises
            // the counter, and this poll ends at its next tick.
            final int seq = ++annotationFlingUpdateSeq;
            final ScrollView targetScrollView = annotationScrollView;
            // The arrays let the anonymous runnable update these values between ticks.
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

    /**
     * Picks the page under the middle of the viewport. The first frame that contains that line
     * wins; otherwise the frame whose centre is closest wins. Only a different result changes the
     * active page.
     */
    private void updateAnnotationActivePageFromScroll() {
        try {
            if (annotationScrollView == null || annotationPageFrameMap.isEmpty()) {
                return;
            }

            // Viewport centre in content coordinates: a scroll of 3000 and a height of 1200 give
            // 3600.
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
     * Exports every built page's drawing into annotationPageOverlays at the size of that page's
     * display bitmap. Empty drawings remove the entry, and pages without a bitmap yet keep their
     * old entry. Before the pages exist, it exports only the single active view.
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

                    // The export size equals the page bitmap, so the overlay and the page can be
                    // scaled onto the output page together.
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

    /**
     * Sizes every rendered page frame to fit the root width times the zoom, and keeps the overlays
     * in front. A root 1080px wide at density 2 gives a 1024px target; a 1190x1684 bitmap then
     * scales by 0.8605 to 1024x1449, or to 1178x1666 at 115% zoom. It runs again after the next
     * layout when the root has no size yet.
     */
    private void updateAnnotationPageFrameLayout() {
        try {
            if (annotationRoot == null
                    || annotationScrollContent == null) {
                return;
            }

            int rootWidth = annotationRoot.getWidth();
            int rootHeight = annotationRoot.getHeight();

            if (rootWidth <= 0 || rootHeight <= 0) {
                // Not measured yet; tries again on the next UI loop.
                annotationRoot.post(this::updateAnnotationPageFrameLayout);
                return;
            }

            int margin = dp(14);
            int topReserve = dp(92);
            int bottomReserve = dp(96);
            // Pages are never narrower than 360dp.
            int targetPageWidth = Math.max(dp(360), rootWidth - margin * 2);

            // The top and bottom padding leave room for the tool capsule and the guide label.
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

                    float scale = targetPageWidth / (float) bitmapWidth;
                    scale *= annotationZoomScale;

                    // Guards against zero or invalid sizes producing an unusable scale.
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
                    // Pages after the first get a 14dp gap above them.
                    params.topMargin = pageIndex == 0 ? 0 : dp(14);

                    frame.setLayoutParams(params);
                }

                // Refreshes the active page's mirror fields after the frames change.
                setAnnotationActivePage(annotationPageIndex);
            }

            // Raised in this order, so the last-raised dialog ends up on top of the guide, the
            // text box and the tools.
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
     * Detaches page bitmaps from their ImageViews and forgets them; it does not call
     * Bitmap.recycle.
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
     * Returns the render scale for a page: targetScale raised to at least 1, then capped so the
     * longer side is at most 4096px and the pixel count at most maxPixelCount, with a floor of
     * 0.25. An A4 page of 595x842 points at target 2 stays at 2, giving 1190x1684. A 2000x3000
     * page under 3,000,000 pixels is capped at about 0.707.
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

        // A budget of 0 or less skips the pixel cap.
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

        return Math.max(0.25f, scale);
    }

    /**
     * Antialiasing, dithering and bitmap filtering for scaling the page and overlay bitmaps onto
     * the output page.
     */
    private Paint createAnnotationBitmapPaint() {
        return new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    /**
     * Renders a page into a new ARGB_8888 bitmap at the clamped scale. The matrix maps page points
     * to bitmap pixels.
     */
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
        // Filled white first, so areas the page does not paint come out white rather than
        // transparent.
        bitmap.eraseColor(Color.WHITE);

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);

        page.render(bitmap, new Rect(0, 0, width, height), matrix, renderMode);

        return bitmap;
    }

    /**
     * Opens one page of the save renderer and renders it in print mode at up to twice its point
     * size under an 8,000,000-pixel budget. Returns the bitmap together with the point size. The
     * page is closed even when rendering throws.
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

    /**
     * Asks before saving, inside the annotation root. Cancel closes the dialog; confirm closes it
     * and saves. If the dialog cannot be built, saving starts without asking.
     */
    private void showAnnotationSaveConfirmOverlay() {
        try {
            if (annotationRenderer == null) {
                Toast.makeText(getContext(), "저장할 PDF가 없습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            removeAnnotationSaveConfirmOverlay();

            FrameLayout host = new FrameLayout(getContext());
            host.setBackgroundColor(0x99000000);
            host.setClickable(true);
            host.setFocusable(true);

            LinearLayout modal = new LinearLayout(getContext());
            modal.setOrientation(LinearLayout.VERTICAL);
            modal.setGravity(Gravity.CENTER_HORIZONTAL);
            modal.setPadding(dp(28), dp(24), dp(28), dp(24));
            modal.setBackground(makeRoundBg(0xFFFFFFFF, 0x18000000));
            modal.setElevation(dp(18));

            TextView title = new TextView(getContext());
            title.setText("PDF 저장");
            title.setTextColor(0xFF202124);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setGravity(Gravity.CENTER);
            modal.addView(title, new LinearLayout.LayoutParams(-1, -2));

            TextView message = new TextView(getContext());
            message.setText("보낼파일로 저장하시겠습니까?");
            message.setTextColor(0xFF202124);
            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            message.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams messageLp = new LinearLayout.LayoutParams(-1, -2);
            messageLp.topMargin = dp(16);
            modal.addView(message, messageLp);

            TextView detail = new TextView(getContext());
            detail.setText("작성한 PDF를 보낼파일 폴더에 저장합니다.");
            detail.setTextColor(0xFF6B7280);
            detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            detail.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams detailLp = new LinearLayout.LayoutParams(-1, -2);
            detailLp.topMargin = dp(8);
            modal.addView(detail, detailLp);

            LinearLayout buttonRow = new LinearLayout(getContext());
            buttonRow.setOrientation(LinearLayout.HORIZONTAL);
            buttonRow.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
            rowLp.topMargin = dp(24);
            modal.addView(buttonRow, rowLp);

            TextView cancel = createTextButton("취소", 96, 48);
            cancel.setTextColor(0xFF4B5563);
            cancel.setBackground(makeRoundBg(0xFFF3F4F6, 0));
            cancel.setOnClickListener(v -> removeAnnotationSaveConfirmOverlay());
            LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(0, dp(48), 1f);
            buttonRow.addView(cancel, cancelLp);

            TextView ok = createTextButton("확인", 96, 48);
            ok.setTextColor(0xFFFFFFFF);
            ok.setBackground(makeRoundBg(0xFF16A085, 0));
            ok.setOnClickListener(v -> {
                removeAnnotationSaveConfirmOverlay();
                saveAnnotatedPdfInOverlay();
            });
            LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(0, dp(48), 1f);
            okLp.leftMargin = dp(12);
            buttonRow.addView(ok, okLp);

            int modalMaxWidth = annotationRoot != null && annotationRoot.getWidth() > 0
                    ? annotationRoot.getWidth()
                    : getResources().getDisplayMetrics().widthPixels;
            // Width is the root width less 64dp, kept between 340dp and 460dp: a 1600px root at
            // density 2 gives 1472px, which is capped to 920px.
            int modalWidth = Math.min(dp(460), Math.max(dp(340), modalMaxWidth - dp(64)));
            LayoutParams modalLp = new LayoutParams(modalWidth, -2, Gravity.CENTER);
            host.addView(modal, modalLp);

            annotationSaveConfirmOverlay = host;
            annotationRoot.addView(host, new FrameLayout.LayoutParams(-1, -1));
            host.bringToFront();
        } catch (Throwable e) {
            Log.e("PDFAnnotate", "save confirm overlay failed", e);
            saveAnnotatedPdfInOverlay();
        }
    }

    private void removeAnnotationSaveConfirmOverlay() {
        try {
            if (annotationSaveConfirmOverlay != null
                    && annotationSaveConfirmOverlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) annotationSaveConfirmOverlay.getParent())
                        .removeView(annotationSaveConfirmOverlay);
            }
        } catch (Throwable ignored) {
        }
        annotationSaveConfirmOverlay = null;
    }

    /**
     * Asks before submitting, after checking in order that a PDF is open, the content is an
     * answer-sheet problem, file sending is allowed, no submit is running, and something changed
     * since the last successful submit. Each failed check shows a message and refreshes the
     * button. After an earlier success, the wording switches to resubmit.
     */
    private void showAnnotationSubmitConfirmOverlay() {
        try {
            if (annotationRenderer == null) {
                Toast.makeText(getContext(), "제출할 PDF가 없습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!isPdfAnswerProblemContent()) {
                Toast.makeText(getContext(), "PDF 문제 화면에서만 제출할 수 있습니다.", Toast.LENGTH_SHORT).show();
                updateAnnotationSubmitButtonVisibility();
                return;
            }

            if (!isStudentFileSendAllowedForAnnotation()) {
                Toast.makeText(getContext(), "선생님이 학생 파일 전송을 허용하지 않았습니다.", Toast.LENGTH_SHORT).show();
                updateAnnotationSubmitButtonVisibility();
                return;
            }

            if (annotationSubmitInProgress) {
                Toast.makeText(getContext(), "제출 처리가 진행 중입니다.", Toast.LENGTH_SHORT).show();
                return;
            }


            if (isAnnotationSubmitCompleteWithoutChanges()) {
                Toast.makeText(getContext(), "이미 제출한 내용입니다. 수정 후 다시 제출할 수 있습니다.", Toast.LENGTH_SHORT).show();
                updateAnnotationSubmitButtonVisibility();
                return;
            }
            // Captured once, so the dialog's wording does not change while it is open.
            final boolean resubmitMode = annotationHasSuccessfulSubmit;

            // Closes the other dialogs, so only one sits over the pages.
            removeAnnotationSaveConfirmOverlay();
            removeAnnotationSubmitConfirmOverlay();

            FrameLayout host = new FrameLayout(getContext());
            host.setBackgroundColor(0x99000000);
            host.setClickable(true);
            host.setFocusable(true);

            LinearLayout modal = new LinearLayout(getContext());
            modal.setOrientation(LinearLayout.VERTICAL);
            modal.setGravity(Gravity.CENTER_HORIZONTAL);
            modal.setPadding(dp(28), dp(24), dp(28), dp(24));
            modal.setBackground(makeRoundBg(0xFFFFFFFF, 0x18000000));
            modal.setElevation(dp(18));

            TextView title = new TextView(getContext());
            title.setText(resubmitMode ? "문제 재제출" : "문제 제출");
            title.setTextColor(0xFF202124);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setGravity(Gravity.CENTER);
            modal.addView(title, new LinearLayout.LayoutParams(-1, -2));

            TextView message = new TextView(getContext());
            message.setText(resubmitMode
                    ? "이미 제출한 문제입니다.\n수정한 문제를 다시 저장하고 선생님께 전송합니다.\n선생님께 재제출하시겠습니까?"
                    : "작성한 문제를 저장하고 선생님께 전송합니다.\n선생님께 제출하시겠습니까?");
            message.setTextColor(0xFF202124);
            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            message.setGravity(Gravity.CENTER);
            message.setLineSpacing(dp(2), 1.0f);
            LinearLayout.LayoutParams messageLp = new LinearLayout.LayoutParams(-1, -2);
            messageLp.topMargin = dp(16);
            modal.addView(message, messageLp);


            LinearLayout buttonRow = new LinearLayout(getContext());
            buttonRow.setOrientation(LinearLayout.HORIZONTAL);
            buttonRow.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
            rowLp.topMargin = dp(24);
            modal.addView(buttonRow, rowLp);

            TextView cancel = createTextButton("취소", 96, 48);
            cancel.setTextColor(0xFF4B5563);
            cancel.setBackground(makeRoundBg(0xFFF3F4F6, 0));
            cancel.setOnClickListener(v -> removeAnnotationSubmitConfirmOverlay());
            LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(0, dp(48), 1f);
            buttonRow.addView(cancel, cancelLp);

            TextView ok = createTextButton(resubmitMode ? "재제출" : "제출하기", resubmitMode ? 98 : 108, 48);
            ok.setTextColor(0xFFFFFFFF);
            ok.setBackground(makeRoundBg(0xFF2F74D0, 0));
            ok.setOnClickListener(v -> {
                // Checked again on confirm, since sending may have been turned off while the
                // dialog was open.
                if (!isStudentFileSendAllowedForAnnotation()) {
                    removeAnnotationSubmitConfirmOverlay();
                    Toast.makeText(getContext(), "선생님이 학생 파일 전송을 허용하지 않았습니다.", Toast.LENGTH_SHORT).show();
                    updateAnnotationSubmitButtonVisibility();
                    return;
                }
                removeAnnotationSubmitConfirmOverlay();
                saveAnnotatedPdfInOverlay(true);
            });
            LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(0, dp(48), 1f);
            okLp.leftMargin = dp(12);
            buttonRow.addView(ok, okLp);

            int modalMaxWidth = annotationRoot != null && annotationRoot.getWidth() > 0
                    ? annotationRoot.getWidth()
                    : getResources().getDisplayMetrics().widthPixels;
            int modalWidth = Math.min(dp(480), Math.max(dp(340), modalMaxWidth - dp(64)));
            LayoutParams modalLp = new LayoutParams(modalWidth, -2, Gravity.CENTER);
            host.addView(modal, modalLp);

            annotationSubmitConfirmOverlay = host;
            annotationRoot.addView(host, new FrameLayout.LayoutParams(-1, -1));
            host.bringToFront();
        } catch (Throwable e) {
            Log.e("PDFAnnotate", "submit confirm overlay failed", e);
            // Unlike saving, a dialog that fails to build does not lead to a submit.
            Toast.makeText(getContext(), "제출 확인창을 열 수 없습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    private void removeAnnotationSubmitConfirmOverlay() {
        try {
            if (annotationSubmitConfirmOverlay != null
                    && annotationSubmitConfirmOverlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) annotationSubmitConfirmOverlay.getParent())
                        .removeView(annotationSubmitConfirmOverlay);
            }
        } catch (Throwable ignored) {
        }
        annotationSubmitConfirmOverlay = null;
    }

    /**
     * Asks before leaving annotation mode. When the mode is not showing, or the dialog fails, it
     * leaves directly.
     */
    private void showAnnotationExitConfirmOverlay() {
        try {
            if (annotationRoot == null || annotationRoot.getVisibility() != VISIBLE) {
                exitAnnotationMode();
                return;
            }

            removeAnnotationSaveConfirmOverlay();
            removeAnnotationSubmitConfirmOverlay();
            removeAnnotationExitConfirmOverlay();

            FrameLayout host = new FrameLayout(getContext());
            host.setBackgroundColor(0x99000000);
            host.setClickable(true);
            host.setFocusable(true);

            LinearLayout modal = new LinearLayout(getContext());
            modal.setOrientation(LinearLayout.VERTICAL);
            modal.setGravity(Gravity.CENTER_HORIZONTAL);
            modal.setPadding(dp(28), dp(24), dp(28), dp(24));
            modal.setBackground(makeRoundBg(0xFFFFFFFF, 0x18000000));
            modal.setElevation(dp(18));

            TextView title = new TextView(getContext());
            title.setText("작성종료");
            title.setTextColor(0xFF202124);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setGravity(Gravity.CENTER);
            modal.addView(title, new LinearLayout.LayoutParams(-1, -2));

            TextView message = new TextView(getContext());
            message.setText("작성종료시 작성한 내용이 모두 지워집니다.");
            message.setTextColor(0xFF202124);
            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            message.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams messageLp = new LinearLayout.LayoutParams(-1, -2);
            messageLp.topMargin = dp(16);
            modal.addView(message, messageLp);
            LinearLayout buttonRow = new LinearLayout(getContext());
            buttonRow.setOrientation(LinearLayout.HORIZONTAL);
            buttonRow.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
            rowLp.topMargin = dp(24);
            modal.addView(buttonRow, rowLp);

            TextView cancel = createTextButton("취소", 96, 48);
            cancel.setTextColor(0xFF4B5563);
            cancel.setBackground(makeRoundBg(0xFFF3F4F6, 0));
            cancel.setOnClickListener(v -> removeAnnotationExitConfirmOverlay());
            LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(0, dp(48), 1f);
            buttonRow.addView(cancel, cancelLp);

            TextView ok = createTextButton("작성종료", 108, 48);
            ok.setTextColor(0xFFFFFFFF);
            ok.setBackground(makeRoundBg(0xFFE67E22, 0));
            ok.setOnClickListener(v -> {
                removeAnnotationExitConfirmOverlay();
                exitAnnotationMode();
            });
            LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(0, dp(48), 1f);
            okLp.leftMargin = dp(12);
            buttonRow.addView(ok, okLp);

            int modalMaxWidth = annotationRoot != null && annotationRoot.getWidth() > 0
                    ? annotationRoot.getWidth()
                    : getResources().getDisplayMetrics().widthPixels;
            int modalWidth = Math.min(dp(460), Math.max(dp(330), modalMaxWidth - dp(64)));
            LayoutParams modalLp = new LayoutParams(modalWidth, -2, Gravity.CENTER);
            host.addView(modal, modalLp);

            annotationExitConfirmOverlay = host;
            annotationRoot.addView(host, new FrameLayout.LayoutParams(-1, -1));
            host.bringToFront();
        } catch (Throwable e) {
            Log.e("PDFAnnotate", "exit confirm overlay failed", e);
            exitAnnotationMode();
        }
    }

    private void removeAnnotationExitConfirmOverlay() {
        try {
            if (annotationExitConfirmOverlay != null
                    && annotationExitConfirmOverlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) annotationExitConfirmOverlay.getParent())
                        .removeView(annotationExitConfirmOverlay);
            }
        } catch (Throwable ignored) {
        }
        annotationExitConfirmOverlay = null;
    }

    /**
     * Plain save: writes the annotated PDF to the send folder without submitting it.
     */
    private void saveAnnotatedPdfInOverlay() {
        saveAnnotatedPdfInOverlay(false);
    }

    /**
     * Prepares a save on the UI thread and runs it on a worker thread. For a submit it first
     * repeats the checks and marks the submit as in progress, so a second tap is refused. It then
     * exports the drawings, shows the busy overlay, and copies the source path, file name, active
     * page, overlay map and change generation into locals for the worker.
     */
    private void saveAnnotatedPdfInOverlay(boolean submitToTeacher) {
        if (annotationRenderer == null) {
            Toast.makeText(getContext(), submitToTeacher ? "제출할 PDF가 없습니다." : "저장할 PDF가 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (submitToTeacher) {
            if (annotationSubmitInProgress) {
                Toast.makeText(getContext(), "제출 처리가 진행 중입니다.", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!isStudentFileSendAllowedForAnnotation()) {
                Toast.makeText(getContext(), "선생님이 학생 파일 전송을 허용하지 않았습니다.", Toast.LENGTH_SHORT).show();
                updateAnnotationSubmitButtonVisibility();
                return;
            }

            if (isAnnotationSubmitCompleteWithoutChanges()) {
                Toast.makeText(getContext(), "이미 제출한 내용입니다. 수정 후 다시 제출할 수 있습니다.", Toast.LENGTH_SHORT).show();
                updateAnnotationSubmitButtonVisibility();
                return;
            }
            // Set before the worker starts, so the button shows its in-progress state at once.
            annotationSubmitInProgress = true;
            updateAnnotationSubmitButtonVisibility();
        }

        // Exports the latest drawings, so the copy below includes them.
        storeAnnotationCurrentOverlay();

        if (submitToTeacher) {
            showAnnotationBusyOverlay("PDF 저장 및 제출중입니다...", "작성한 PDF를 저장한 뒤 선생님께 전송합니다.");
        } else {
            showAnnotationSavingOverlay();
        }

        String sourceFilePath = !TextUtils.isEmpty(annotationSourceFilePath)
                ? annotationSourceFilePath
                : (pdfFile_in != null ? pdfFile_in.getAbsolutePath() : "");
        String fileName = buildAnnotationOutputFileName();
        int startPage = annotationPageIndex;
        // A copy of the map, so later changes to annotationPageOverlays on the UI thread do not
        // reach the worker; the bitmaps themselves are shared.
        final java.util.Map<Integer, Bitmap> overlaysForSave = new java.util.HashMap<>(annotationPageOverlays);
        // -1 for a plain save, which never compares generations.
        final int saveGeneration = submitToTeacher ? annotationChangeGeneration : -1;

        // The 180 ms delay lets the busy overlay draw before the heavy work starts.
        handler.postDelayed(() -> new Thread(() -> saveAnnotatedPdfInOverlayBackground(
                sourceFilePath,
                fileName,
                startPage,
                overlaysForSave,
                submitToTeacher,
                saveGeneration
        ), "GeckoPdfAnnotationSave").start(), 180L);
    }

    /**
     * Saves on the worker thread. For a submit it hashes the source and drawings first, and stops
     * early when they match the last successful submit. Otherwise it renders every page with its
     * own renderer at print quality and draws page and overlay onto a new PdfDocument page of the
     * original size. The document is written to memory, then to the send folder. Results and
     * errors return through the handler, and resources close in finally.
     */
    private void saveAnnotatedPdfInOverlayBackground(
            final String workingSourceFilePath,
            final String suggestedFileName,
            final int showPageAfterSave,
            final Map<Integer, android.graphics.Bitmap> pageOverlayBitmaps,
            final boolean submitAfterSave,
            final int submitChangeGeneration) {
        android.os.ParcelFileDescriptor pfd = null;
        android.graphics.pdf.PdfRenderer renderer = null;
        PdfDocument outputDocument = new PdfDocument();
        ByteArrayOutputStream outputBuffer = null;

        try {
            File sourceFile;
            if (!android.text.TextUtils.isEmpty(workingSourceFilePath)) {
                sourceFile = new File(workingSourceFilePath);
            } else {
                sourceFile = pdfFile_in;
            }

            // A missing source ends here and takes the error path, which shows its message.
            if (sourceFile == null || !sourceFile.exists()) {
                throw new IOException("PDF \ud30c\uc77c\uc744 \ucc3e\uc744 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
            }

            String submitSignature = "";
            if (submitAfterSave) {
                submitSignature = buildAnnotationSubmitSignature(sourceFile, pageOverlayBitmaps);
            }

            // Same content as the last submit, so nothing is written or sent. The UI thread
            // releases the submit state and records the starting generation, so edits made in the
            // meantime still count as changes.
            if (submitAfterSave && isSameAsLastSubmittedAnnotation(submitSignature)) {
                handler.post(() -> {
                    hideAnnotationLoadingOverlay();
                    annotationSubmitInProgress = false;
                    annotationLastSubmittedChangeGeneration = submitChangeGeneration;
                    annotationChangedAfterSuccessfulSubmit = annotationChangeGeneration != submitChangeGeneration;
                    Toast.makeText(getContext(), "\uc774\ubbf8 \uc81c\ucd9c\ud55c \ub0b4\uc6a9\uacfc \uac19\uc2b5\ub2c8\ub2e4. \uc218\uc815 \ud6c4 \ub2e4\uc2dc \uc81c\ucd9c\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_LONG).show();
                    try {
                        if (annotationRenderer != null) showAnnotationPage(showPageAfterSave);
                    } catch (Exception ignored) {}
                    updateAnnotationSubmitButtonVisibility();
                });
                return;
            }

            // A separate descriptor and renderer, independent of annotationRenderer and its lock,
            // so the on-screen pages stay usable during the save.
            pfd = android.os.ParcelFileDescriptor.open(sourceFile, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new android.graphics.pdf.PdfRenderer(pfd);
            int pageCount = renderer.getPageCount();

            android.graphics.Paint bitmapPaint = createAnnotationBitmapPaint();

            for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                android.graphics.Bitmap rendered = null;
                try {
                    RenderedAnnotationPage page = renderAnnotationPageForSave(renderer, pageIndex);
                    rendered = page.bitmap;

                    android.graphics.Bitmap overlay = null;
                    if (pageOverlayBitmaps != null) {
                        overlay = pageOverlayBitmaps.get(Integer.valueOf(pageIndex));
                    }

                    // ✅ 원본 PDF 페이지 크기/비율을 그대로 유지
                    PdfDocument.PageInfo pageInfo =
                            new PdfDocument.PageInfo.Builder(page.pageWidth, page.pageHeight, pageIndex + 1).create();

                    PdfDocument.Page out = outputDocument.startPage(pageInfo);
                    Canvas canvas = out.getCanvas();
                    RectF dst = new RectF(0, 0, page.pageWidth, page.pageHeight);
                    android.graphics.Rect src = new android.graphics.Rect(0, 0, rendered.getWidth(), rendered.getHeight());
                    // The high-resolution render is drawn scaled down into the point-sized page,
                    // for example 1190x1684 pixels into 595x842.
                    canvas.drawBitmap(rendered, src, dst, bitmapPaint);

                    if (overlay != null && !overlay.isRecycled()) {
                        android.graphics.Rect overlaySrc = new android.graphics.Rect(0, 0, overlay.getWidth(), overlay.getHeight());
                        // The overlay is stretched to the same rectangle, so it lines up with the
                        // page whatever its resolution.
                        canvas.drawBitmap(overlay, overlaySrc, dst, bitmapPaint);
                    }
                    outputDocument.finishPage(out);
                } finally {
                    // Each page bitmap is recycled once its page is finished, so only one render
                    // is held in memory at a time.
                    if (rendered != null && !rendered.isRecycled()) rendered.recycle();
                }
            }

            // The whole output is held in memory before writing; the 512 KB is only the initial
            // capacity.
            outputBuffer = new ByteArrayOutputStream(512 * 1024);
            outputDocument.writeTo(outputBuffer);

            // Null means the folder or the write failed; writeAnnotationToSendFolder has already
            // posted a message.
            java.io.File sentFile = writeAnnotationToSendFolder(suggestedFileName, outputBuffer.toByteArray());
            if (sentFile == null) {
                throw new IOException("\ubcf4\ub0bc\ud30c\uc77c \uc800\uc7a5 \uc2e4\ud328");
            }

            final String finalSubmitSignature = submitSignature;

            // Back on the UI thread: hide the overlay, show the file button and announce the
            // send-folder change, then either start the submit or open the file explorer.
            handler.post(() -> {
                hideAnnotationLoadingOverlay();
                markAnnotationFileButtonVisible();
                broadcastAnnotationSendFolderUpdated();
                boolean startedSubmit = false;
                if (submitAfterSave) {
                    // The pending record is made only when the transfer actually began. Otherwise
                    // the submit is released and the user is told the file was saved.
                    startedSubmit = submitAnnotationFileToTeacher(sentFile);
                    if (startedSubmit) {
                        markAnnotationSubmitTransferPending(finalSubmitSignature, sentFile.getName(), submitChangeGeneration);
                    } else {
                        annotationSubmitInProgress = false;
                        Toast.makeText(getContext(),
                                "PDF\ub294 \ubcf4\ub0bc\ud30c\uc77c\uc5d0 \uc800\uc7a5\ub418\uc5c8\uc2b5\ub2c8\ub2e4. \uc5f0\uacb0 \uc0c1\ud0dc\ub97c \ud655\uc778\ud55c \ub4a4 \ub2e4\uc2dc \uc81c\ucd9c\ud558\uc138\uc694.",
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getContext(), "\ubcf4\ub0bc\ud30c\uc77c\ub85c \uc800\uc7a5\ub418\uc5c8\uc2b5\ub2c8\ub2e4", Toast.LENGTH_LONG).show();
                    openAnnotationFileCenterAfterSave();
                }
                try {
                    // Rebuilds the page views from the stored drawings, starting at the page that
                    // was active when saving began.
                    if (annotationRenderer != null) showAnnotationPage(showPageAfterSave);
                } catch (Exception ignored) {}
                if (submitAfterSave && !startedSubmit) {
                    annotationSubmitInProgress = false;
                }
                updateAnnotationSubmitButtonVisibility();
            });

        } catch (Exception ex) {
            // Any failure on the worker is reported on the UI thread with the exception message,
            // and the submit state is released.
            Log.e("PDFAnnotate", "saveAnnotatedPdfInOverlay failed", ex);
            String msg = ex.getMessage();
            handler.post(() -> {
                hideAnnotationLoadingOverlay();
                Toast.makeText(getContext(),
                        (submitAfterSave ? "PDF \uc81c\ucd9c \uc900\ube44 \uc2e4\ud328" : "PDF \uc800\uc7a5 \uc2e4\ud328") + (android.text.TextUtils.isEmpty(msg) ? "" : ": " + msg),
                        Toast.LENGTH_LONG).show();
                try {
                    if (annotationRenderer != null) showAnnotationPage(showPageAfterSave);
                } catch (Exception ignored) {}
                if (submitAfterSave) annotationSubmitInProgress = false;
                updateAnnotationSubmitButtonVisibility();
            });
        } finally {
            // Closes in reverse order of use; each close is isolated, so one failure does not skip
            // the rest.
            try { if (outputBuffer != null) outputBuffer.close(); } catch (Exception ignored) {}
            try { if (renderer != null) renderer.close(); } catch (Exception ignored) {}
            try { if (pfd != null) pfd.close(); } catch (Exception ignored) {}
            try { outputDocument.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Starts sending the saved PDF and returns whether the transfer began. It refuses when file
     * sending is off or the file is missing. Inside an OverlayService, that service does the
     * sending. Otherwise it refuses during another active transfer, resets the transfer queue,
     * enqueues the file for sending and starts the queue.
     */
    private boolean submitAnnotationFileToTeacher(File pdfFile) {
        Context appCtx = getSafeAnnotationContext();

        if (!com.rentanix.classhelper.HostFileTransferManager.isStudentFileSendAllowed(appCtx)) {
            updateAnnotationSubmitButtonVisibility();
            Toast.makeText(getContext(),
                    "\uc120\uc0dd\ub2d8\uc774 \ud559\uc0dd \ud30c\uc77c \uc804\uc1a1\uc744 \ud5c8\uc6a9\ud558\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4.",
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        if (pdfFile == null || !pdfFile.exists() || !pdfFile.isFile()) {
            Toast.makeText(getContext(), "\uc81c\ucd9c\ud560 PDF \ud30c\uc77c\uc744 \ud655\uc778\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Walks the context chain; the service's result is returned as is.
        OverlayService overlayService = findOverlayServiceContext(getContext());
        if (overlayService != null) {
            return overlayService.submitPdfAnswerFileToTeacher(pdfFile);
        }

        try {
            if (appCtx == null) return false;

            // Only one transfer at a time is accepted from here.
            if (com.rentanix.classhelper.HostFileTransferManager.hasActiveTransfer()) {
                Toast.makeText(appCtx, "\uc804\uc1a1 \uc911\uc778 \ud30c\uc77c\uc774 \uc788\uc2b5\ub2c8\ub2e4. \uc644\ub8cc \ud6c4 \ub2e4\uc2dc \uc81c\ucd9c\ud558\uc138\uc694.", Toast.LENGTH_SHORT).show();
                return false;
            }

            if (!com.rentanix.classhelper.HostFileTransferManager.resetQueue(appCtx)) {
                Toast.makeText(appCtx, "\uc804\uc1a1 \ubaa9\ub85d\uc744 \uc900\ube44\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
                return false;
            }

            boolean enqueued = com.rentanix.classhelper.HostFileTransferManager.enqueueFile(
                    appCtx,
                    "SEND",
                    DocumentFile.fromFile(pdfFile)
            );
            if (!enqueued) return false;

            com.rentanix.classhelper.HostFileTransferManager.startQueuedTransfers(appCtx);
            Toast.makeText(appCtx, "\uc120\uc0dd\ub2d8\uaed8 \uc81c\ucd9c\uc744 \uc2dc\uc791\ud588\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
            return true;
        } catch (Throwable t) {
            Log.e("PDFAnnotate", "submitAnnotationFileToTeacher failed", t);
            Toast.makeText(getContext(), "\uc81c\ucd9c\uc744 \uc2dc\uc791\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Writes the bytes to a new file in the send folder and returns it, or returns null after
     * posting a message. It is called from the save worker, which is why messages go through the
     * handler.
     */
    private File writeAnnotationToSendFolder(String fileName, byte[] data) {
        try {
            // An empty value, one lacking the expected folder segment, or that segment alone is
            // replaced with a fixed default relative path before the folder path is built.
            if (TextUtils.isEmpty(App.USERSENDDIR) || !App.USERSENDDIR.contains("\ubcf4\ub0bc\ud30c\uc77c") || "\ubcf4\ub0bc\ud30c\uc77c".equals(App.USERSENDDIR.trim())) {
                App.USERSENDDIR = "AI \ud074\ub798\uc2a4 \uacf5\uc720\ud3f4\ub354/\ubcf4\ub0bc\ud30c\uc77c";
            }

            String sendParentPath = App.buildFolderPath(App.USERSENDDIR);
            File sendParent = new File(sendParentPath);
            // Creates the folder chain when missing, then checks that it really is a directory.
            if (!sendParent.exists()) sendParent.mkdirs();
            if (!sendParent.exists() || !sendParent.isDirectory()) {
                handler.post(() -> Toast.makeText(getContext(), "\ubcf4\ub0bc\ud30c\uc77c\ud3f4\ub354\ub97c \uc5f4 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_LONG).show());
                return null;
            }

            // Never overwrites: an existing name gets a numbered variant.
            File outFile = uniqueAnnotationFile(sendParent, fileName);
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                fos.write(data);
                fos.flush();
            }
            return outFile;
        } catch (Exception e) {
            Log.e("PDFAnnotate", "write to send folder failed", e);
            handler.post(() -> Toast.makeText(getContext(), "\ubcf4\ub0bc\ud30c\uc77c\ud3f4\ub354 \uc800\uc7a5 \uc2e4\ud328: " + e.getMessage(), Toast.LENGTH_LONG).show());
            return null;
        }
    }

    /**
     * Flags the file button as visible in the other screens that show it. Each step is isolated,
     * so a screen that is not available does not stop the others.
     */
    private void markAnnotationFileButtonVisible() {
        // ✅ PDF 저장이 끝나면 파일 버튼을 표시 상태로 만든다.
        try { MainActivity.file_view_ys = true; } catch (Throwable ignored) {}
        try { OverlayService.fileViewys = true; } catch (Throwable ignored) {}
        try { MainActivity.showReceiveFileMenuItem(); } catch (Throwable ignored) {}
        try { TGF.showbutton(); } catch (Throwable ignored) {}
        try { MainActivity.file_view_ys_handler = true; } catch (Throwable ignored) {}
        try { MainActivity.conditionCheckCount = 0; } catch (Throwable ignored) {}
    }

    private void openAnnotationFileCenterAfterSave() {
        // ✅ 보낼파일로 저장한 직후 파일탐색기를 열어 방금 만든 파일을 확인할 수 있게 한다.
        // 짧게 지연한 뒤 연다.
        handler.postDelayed(() -> {
            try {
                Context explorerContext = getContext() != null ? getContext() : App.CTX;
                if (explorerContext != null) {
                    OverlayService.requestShowFileExplorerOverlay(explorerContext);
                }
            } catch (Throwable t) {
                // If the service call throws, a broadcast asks for the explorer instead.
                Log.w("PDFAnnotate", "open file center after save failed", t);
                try {
                    Context explorerContext = getContext() != null ? getContext() : App.CTX;
                    if (explorerContext != null) {
                        explorerContext.sendBroadcast(new Intent("show_file_explorer_overlay"));
                    }
                } catch (Throwable ignored) {}
            }
        }, 250L);
    }

    /**
     * Tells listeners that the send folder changed, with dir set to send.
     */
    private void broadcastAnnotationSendFolderUpdated() {
        try {
            Intent intent = new Intent("com.rentanix.ACTION_FILE_DIR_UPDATED");
            intent.putExtra("dir", "send");
            getContext().sendBroadcast(intent);
        } catch (Exception ignored) {}
    }

    /**
     * Builds the output name from the source file name without its extension, plus an underscore
     * and the user's name when one is available: Unit3.PDF with name A gives Unit3_A.pdf. With no
     * source, the name is PDF.pdf.
     */
    private String buildAnnotationOutputFileName() {
        String sourcePath = !TextUtils.isEmpty(annotationSourceFilePath)
                ? annotationSourceFilePath
                : (pdfFile_in != null ? pdfFile_in.getAbsolutePath() : "");
        String base = safeFileName(!TextUtils.isEmpty(sourcePath) ? stripPdfExt(new File(sourcePath).getName()) : "PDF");
        String student = buildAnnotationStudentSuffix();
        if (!TextUtils.isEmpty(student)) base = base + "_" + student;
        return base + ".pdf";
    }

    /**
     * Uses PUSER_NAME, else USR_NAME, trimmed, with spaces removed, and passed through
     * safeFileName. An empty value or the fixed placeholder returns empty, and so does any
     * exception.
     */
    private String buildAnnotationStudentSuffix() {
        String name = "";
        try {
            name = App.DB != null ? App.DB.PUSER_NAME : "";
            if (TextUtils.isEmpty(name) && App.DB != null) name = App.DB.USR_NAME;
            name = name == null ? "" : name.trim();
            if (TextUtils.isEmpty(name) || "\uc774\ub984\uc744 \uc785\ub825\ud558\uc138\uc694".equals(name)) return "";
            return safeFileName(name.replace(" ", ""));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns a name that does not exist yet: Unit3.pdf, then Unit3 (2).pdf up to Unit3 (999).pdf,
     * and after those a millisecond-timestamp prefix. A missing .pdf ending is added first.
     */
    private File uniqueAnnotationFile(File parent, String fileName) {
        String baseName = TextUtils.isEmpty(fileName) ? "PDF.pdf" : safeFileName(fileName);
        if (!baseName.toLowerCase(Locale.ROOT).endsWith(".pdf")) baseName = baseName + ".pdf";

        File target = new File(parent, baseName);
        if (!target.exists()) return target;

        // Drops the last four characters, the .pdf ending ensured above, in any letter case.
        String stem = baseName.substring(0, baseName.length() - 4);
        for (int i = 2; i < 1000; i++) {
            File next = new File(parent, stem + " (" + i + ").pdf");
            if (!next.exists()) return next;
        }
        return new File(parent, System.currentTimeMillis() + "_" + baseName);
    }

    /**
     * Leaves annotation mode. It exports the drawings, closes every dialog and the text box,
     * releases any running submit state, closes the renderer, hides the annotation root and shows
     * the PDFView again at the page last annotated. Exported drawings stay until the next
     * openAnnotationPdf clears them.
     */
    private void exitAnnotationMode() {
        try {
            storeAnnotationCurrentOverlay();
            removeAnnotationSaveConfirmOverlay();
            removeAnnotationSubmitConfirmOverlay();
            removeAnnotationExitConfirmOverlay();
            annotationSubmitInProgress = false;
            hideAnnotationMoreMenu();
            hideAnnotationTextInput();
            hideAnnotationLoadingOverlay();
            closeAnnotationPdf();
            if (annotationRoot != null) annotationRoot.setVisibility(View.GONE);
            setAnnotationToolbarActive(false);

            // 주석모드에서 숨겼던 원본 PDFView를 다시 표시한다.
            restoreAnnotationSourcePdfView();
            if (pdfView != null) {
                // Jumps without animation, so the viewer opens where annotating ended.
                try { pdfView.jumpTo(annotationPageIndex, false); } catch (Exception ignored) {}
            }
            annotationSourceFilePath = "";
        } catch (Exception ignored) {}
    }

    private void hideAnnotationSourcePdfView() {
        try {
            if (pdfView != null) pdfView.setVisibility(View.GONE);
        } catch (Exception ignored) {}
    }

    private void restoreAnnotationSourcePdfView() {
        try {
            if (pdfView != null) {
                pdfView.setVisibility(View.VISIBLE);
                pdfView.invalidate();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Stops fling polling and background rendering by bumping both counters before taking the
     * lock. Inside the lock the renderer is closed while no page render is running; then the
     * descriptor is closed and all page views and bitmaps are dropped.
     */
    private void closeAnnotationPdf() {
        annotationFlingUpdateSeq++;
        annotationRenderSeq.incrementAndGet();
        synchronized (annotationRenderLock) {
            try { if (annotationCurrentPage != null) annotationCurrentPage.close(); } catch(Exception ignored) {}
            try { if (annotationRenderer != null) annotationRenderer.close(); } catch(Exception ignored) {}
        }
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
     * No tool is active: every drawing view ignores input, the pen panel closes, and all tool
     * buttons show as unselected.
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

    /**
     * The pen toggles between pen and idle, and only the pen opens the width and color panel.
     */
    private void toggleAnnotationPenMode() {
        hideAnnotationTextInput();
        if (annotationPenActive) {
            selectAnnotationIdleMode("펜 종료됨 · 화면을 위아래로 움직일 수 있습니다.");
        } else {
            selectAnnotationTool(DrawingView.DrawMode.PEN, "펜: 한 손가락/펜으로 쓰고, 두 손가락으로 위아래 이동하세요.", true);
        }
    }

    /**
     * Tapping the active tool again returns to idle, with a message naming the tool.
     */
    private void toggleAnnotationToolMode(DrawingView.DrawMode mode, String guide) {
        if (annotationActiveMode == mode) {
            String name = toolNameForAnnotationMode(mode);
            selectAnnotationIdleMode(name + " 종료됨 · 화면을 위아래로 움직일 수 있습니다.");
        } else {
            selectAnnotationTool(mode, guide, false);
        }
    }

    private String toolNameForAnnotationMode(DrawingView.DrawMode mode) {
        if (mode == DrawingView.DrawMode.CHECK) return "체크";
        if (mode == DrawingView.DrawMode.TEXT) return "글자";
        if (mode == DrawingView.DrawMode.ERASER) return "지우개";
        if (mode == DrawingView.DrawMode.PEN) return "펜";
        return "도구";
    }

    /**
     * Turns input on and sets the mode on every page's drawing view and on the mirror field, so
     * whichever page is touched uses the tool.
     */
    private void selectAnnotationTool(DrawingView.DrawMode mode, String guide, boolean showPenPanel) {
        hideAnnotationMoreMenu();
        hideAnnotationTextInput();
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
        selectAnnotationTool(mode, guide, mode == DrawingView.DrawMode.PEN);
    }

    private void updateAnnotationToolButtons(DrawingView.DrawMode mode) {
        updateAnnotationButtonState(annotationPenButton, mode == DrawingView.DrawMode.PEN, "펜");
        updateAnnotationButtonState(annotationCheckButton, mode == DrawingView.DrawMode.CHECK, "✓");
        updateAnnotationButtonState(annotationTextButton, mode == DrawingView.DrawMode.TEXT, "글자");
        updateAnnotationButtonState(annotationEraserButton, mode == DrawingView.DrawMode.ERASER, "지움");
    }

    /**
     * A selected button takes the pen color as its background with white text; unselected ones are
     * white with dark text.
     */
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

    /**
     * Clamps the index, so a value outside the palette picks the nearest end; any error falls back
     * to red.
     */
    private int currentAnnotationColorForButton() {
        try { return annotationColors[Math.max(0, Math.min(annotationColorIndex, annotationColors.length - 1))]; } catch (Exception e) { return Color.RED; }
    }

    /**
     * Applies a color to every drawing view. The index moves only when the color is in the
     * palette, so a color outside it is still drawn while the buttons keep the old index.
     */
    private void setAnnotationColor(int color) {
        for (int i = 0; i < annotationColors.length; i++) if (annotationColors[i] == color) annotationColorIndex = i;
        for (DrawingView dv : annotationDrawingViewMap.values()) {
            if (dv != null) dv.setPaintColor(color);
        }
        if (annotationDrawingView != null) annotationDrawingView.setPaintColor(color);
        updateAnnotationToolButtons(annotationActiveMode);
        if (annotationGuideText != null) annotationGuideText.setText("펜 색상 변경됨");
    }

    /**
     * Steps to the next palette color, wrapping from the last one back to the first.
     */
    private void cycleAnnotationColor() {
        annotationColorIndex = (annotationColorIndex + 1) % annotationColors.length;
        setAnnotationColor(annotationColors[annotationColorIndex]);
    }

    private void applyAnnotationStrokeToAllDrawingViews(int value) {
        int w = Math.max(value, 1);
        // Text size is ten times the width but at least 44: width 8 gives 80, and width 2 gives
        // 44.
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

    /**
     * Re-applies color, width, text size and tool to each page's drawing view; used after a zoom,
     * when the views were cleared and restored.
     */
    private void applyAnnotationToolStateToAllDrawingViews() {
        int stroke = annotationStrokeSeekBar == null ? 6 : Math.max(1, annotationStrokeSeekBar.getProgress());
        int color = currentAnnotationColorForButton();
        for (DrawingView dv : annotationDrawingViewMap.values()) {
            if (dv == null) continue;
            dv.setPaintColor(color);
            dv.setStrokeWidth(stroke);
            dv.setTextSize(Math.max(44, stroke * 10f));
            if (annotationActiveMode != null) {
                dv.setDrawMode(annotationActiveMode);
                dv.setInputEnabled(true);
            } else {
                dv.setInputEnabled(false);
            }
        }
    }

    private void updateAnnotationZoomText() {
        // Zoom shown as a whole percentage: 1.3225 shows 132%.
        if (annotationZoomText != null) annotationZoomText.setText(Math.round(annotationZoomScale * 100f) + "% 원래크기");
    }

    /**
     * Changes the page size. The new scale is clamped to 0.75 through 2.60, and a change under
     * 0.01 does nothing, so zooming out again at 75% returns at once. Drawings are exported before
     * the frames change size; then each view is cleared, restored from annotationPageOverlays and
     * given the current tool state.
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
            applyAnnotationToolStateToAllDrawingViews();
            if (annotationGuideText != null) annotationGuideText.setText("확대율 " + Math.round(annotationZoomScale * 100f) + "%");
        } catch (Exception e) {
            Log.e("PDFAnnotate", "zoom failed", e);
        }
    }

    /**
     * Opens the text box for a point given in page-frame pixels. The field is emptied, and the box
     * is made invisible but kept in layout so it can be measured. After the next layout, the page
     * scrolls the point toward the typing area, and then the box is placed and shown.
     */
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

    /**
     * Scrolls without animation so the tapped point sits about 40% down the root, then runs
     * afterScroll on the next loop. The anchor stays at least 150dp from the top and, where
     * possible, 260dp from the bottom: a 1600px root at density 2 gives 640px, and an 800px root
     * gives 280px, raised to 300px. Missing views or any error run afterScroll directly.
     */
    private void scrollAnnotationTextPointToTypingCenter(Runnable afterScroll) {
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
            // The tapped point in scroll-content terms: the page frame's position plus the point's
            // y within the page, plus the scroll view's offset in the root.
            final float targetPointY = annotationPageFrame.getY() + pendingTextY + annotationScrollView.getY();
            int target = Math.round(targetPointY - anchorY);
            target = Math.max(0, Math.min(target, maxScroll));

            // An immediate scroll, so the positions that afterScroll reads are already final.
            annotationScrollView.scrollTo(annotationScrollView.getScrollX(), target);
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

    /**
     * Places the text box at the pending point converted to root coordinates: the page frame's
     * position, minus the scroll offset, plus the scroll view's own position. The box is clamped
     * 8dp inside the root and kept below the 78dp header. An unmeasured box is assumed to be 360dp
     * by 64dp.
     */
    private void positionAnnotationTextInputBox() {
        try {
            if (annotationTextInputBox == null || annotationRoot == null) return;
            final int boxW = annotationTextInputBox.getWidth() > 0 ? annotationTextInputBox.getWidth() : dp(360);
            final int boxH = annotationTextInputBox.getHeight() > 0 ? annotationTextInputBox.getHeight() : dp(64);

            float targetX = pendingTextX;
            float targetY = pendingTextY;
            final FrameLayout activePage = getActiveAnnotationPageFrame();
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

            final float headerArea = dp(78);
            // Applied after the clamp, so the header rule wins on a very short root.
            if (targetY < headerArea) targetY = headerArea;

            annotationTextInputBox.setX(targetX);
            annotationTextInputBox.setY(targetY);
            resetAnnotationTextInputIdleState();
        } catch (Exception e) {
            Log.w("PDFAnnotate", "text input position failed", e);
        }
    }

    /**
     * Returns the field to black text and the idle focus state. With the hardware-keyboard flag,
     * the field gets focus and a cursor right away. Otherwise the field loses focus, the box or
     * the root takes focus instead, and the soft keyboard stays hidden until the field is touched.
     */
    private void resetAnnotationTextInputIdleState() {
        try {
            if (annotationTextEdit != null) {
                annotationTextEdit.setTextColor(Color.BLACK);
                annotationTextEdit.setHintTextColor(0xFF777777);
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
            return App.DB != null && App.DB.CHROMEBOOK == 1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Gives the field focus and a cursor, then does so again on the next loop with the cursor at
     * the end of the text, so typing goes straight in.
     */
    private void focusAnnotationTextEditForHardwareKeyboard() {
        try {
            if (annotationTextEdit == null) return;
            annotationTextEdit.setFocusable(true);
            annotationTextEdit.setFocusableInTouchMode(true);
            annotationTextEdit.setCursorVisible(true);
            annotationTextEdit.requestFocus();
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

    /**
     * Only a key-up of Enter or numpad Enter applies the text, so one press is handled once.
     */
    private boolean isAnnotationTextApplyKeyEvent(KeyEvent event) {
        if (event == null) return false;
        int keyCode = event.getKeyCode();
        // Enter(66), Numpad Enter(160) 키업 시에만 글자를 적용합니다.
        return event.getAction() == KeyEvent.ACTION_UP
                && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER);
    }

    /**
     * Makes the field focusable and shows the soft keyboard on touch; with a hardware keyboard it
     * only focuses the field.
     */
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
            if (imm != null) imm.showSoftInput(annotationTextEdit, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception ignored) {
        }
    }

    /**
     * Hides the soft keyboard through each window token that may own it.
     */
    private void hideAnnotationTextKeyboardOnly() {
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                if (annotationTextEdit != null) imm.hideSoftInputFromWindow(annotationTextEdit.getWindowToken(), 0);
                if (annotationTextInputBox != null) imm.hideSoftInputFromWindow(annotationTextInputBox.getWindowToken(), 0);
                if (annotationRoot != null) imm.hideSoftInputFromWindow(annotationRoot.getWindowToken(), 0);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Converts the box position back into page coordinates. It takes the point 54dp right of and
     * 38dp below the box's corner, minus the page's position in the root, clamped across to
     * between 4dp and width less 8dp, and down to between 24dp and height less 8dp. A box at (300,
     * 400) over a page at (28, 150), at density 2, gives (380, 326).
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
            float maxX = activePage.getWidth() > 0 ? activePage.getWidth() - dp(8) : localX;
            float maxY = activePage.getHeight() > 0 ? activePage.getHeight() - dp(8) : localY;
            pendingTextX = Math.max(dp(4), Math.min(localX, maxX));
            pendingTextY = Math.max(dp(24), Math.min(localY, maxY));
        } catch (Exception ignored) {
        }
    }

    // [ANNOTATION] 입력상자 위치를 기준으로 입력된 텍스트 적용
    private void applyAnnotationPendingTextFromButton() {
        // Applies the field's text at the point the input box currently marks.
        String text = annotationTextEdit != null && annotationTextEdit.getText() != null
                ? annotationTextEdit.getText().toString()
                : "";
        float[] tapPoint = captureAnnotationTextInputPosition();
        applyAnnotationTextAt(text, tapPoint[0], tapPoint[1]);
    }

    // [ANNOTATION] 입력상자 생성 위치를 텍스트 생성 기준점으로 계산
    private float[] captureAnnotationTextInputPosition() {
        // Does the same conversion as updateAnnotationPendingTextFromInputBox but returns the
        // point without storing it. Without a box or a page, or on error, the stored pending point
        // is returned.
        try {
            FrameLayout pageFrame = getActiveAnnotationPageFrame();
            if (annotationTextInputBox == null || pageFrame == null) {
                return new float[]{pendingTextX, pendingTextY};
            }

            float boxStartX = annotationTextInputBox.getX();
            float boxStartY = annotationTextInputBox.getY();

            // 입력상자 시작점에서 일정 간격 떨어진 기준점
            float absoluteStartX = boxStartX + dp(54);
            float absoluteStartY = boxStartY + dp(38);

            float pageLeftInRoot = pageFrame.getX();
            float pageTopInRoot = pageFrame.getY();

            if (annotationScrollView != null) {
                pageLeftInRoot += annotationScrollView.getX() - annotationScrollView.getScrollX();
                pageTopInRoot += annotationScrollView.getY() - annotationScrollView.getScrollY();
            }

            // 페이지 내부 좌표 계산
            float relativeX = absoluteStartX - pageLeftInRoot;
            float relativeY = absoluteStartY - pageTopInRoot;

            // 페이지 밖으로 벗어나지 않도록 범위만 제한
            float maxX = pageFrame.getWidth() > 0 ? pageFrame.getWidth() - dp(8) : relativeX;
            float maxY = pageFrame.getHeight() > 0 ? pageFrame.getHeight() - dp(8) : relativeY;

            float safeX = Math.max(dp(4), Math.min(relativeX, maxX));
            float safeY = Math.max(dp(24), Math.min(relativeY, maxY));

            return new float[]{safeX, safeY};
        } catch (Exception ignored) {
            return new float[]{pendingTextX, pendingTextY};
        }
    }

    // [ANNOTATION] 입력상자에서 좌표를 갱신한 뒤 텍스트 적용
    private void applyAnnotationPendingText() {
        String text = annotationTextEdit != null && annotationTextEdit.getText() != null ? annotationTextEdit.getText().toString() : "";
        updateAnnotationPendingTextFromInputBox();
        applyAnnotationTextAt(text, pendingTextX, pendingTextY);
    }

    // [ANNOTATION] 확정 시점에 전달받은 위치에 텍스트 적용하고 입력창 안전하게 종료
    private void applyAnnotationTextAt(String text, float tapX, float tapY) {
        // Adds the text to the active page's drawing view at the given point and closes the input
        // box; blank text only closes the box. A second call while one is settling is ignored. The
        // guard clears 300 ms later, or at once when there is no root to post to.
        if (annotationApplyingText) {
            return;
        }

        annotationApplyingText = true;

        try {
            // 호출받은 좌표를 클래스 변수에 최신화
            pendingTextX = tapX;
            pendingTextY = tapY;

            DrawingView dv = getActiveAnnotationDrawingView();

            if (!text.trim().isEmpty() && dv != null) {
                dv.addText(text, pendingTextX, pendingTextY);

                if (annotationGuideText != null) {
                    annotationGuideText.setText("글자 넣음: 다시 끌어 이동 가능");
                }
            }

            hideAnnotationTextInput();
            // Text requests in the next 450 ms are dropped, so the closing touch does not reopen
            // the box.
            ignoreTextTouchUntilMs = System.currentTimeMillis() + 450L;
        } finally {
            if (annotationRoot != null) {
                annotationRoot.postDelayed(() -> annotationApplyingText = false, 300L);
            } else {
                annotationApplyingText = false;
            }
        }
    }

    // [ANNOTATION] 텍스트 입력창 닫기 — 키보드 숨김 중 예외가 나면 스크롤 차단 해제는 건너뜀
    private void hideAnnotationTextInput() {
        try {
            if (annotationTextInputBox != null) annotationTextInputBox.setVisibility(GONE);

            if (annotationTextEdit != null) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(annotationTextEdit.getWindowToken(), 0);
                annotationTextEdit.clearFocus();
            }
        } catch (Exception ignored) {
            return;
        }

        try {
            // Hands scrolling back to the scroll view after a box drag held it.
            if (annotationScrollView != null) annotationScrollView.requestDisallowInterceptTouchEvent(false);
        } catch (Throwable ignored) {
        }
    }

    private void updateAnnotationPageInfo() {
        // The page label is the active page plus one over the renderer's page count; without a
        // renderer the total reads 0. The toolbar label changes only while annotation mode is
        // visible.
        int pageCount = annotationRenderer != null ? annotationRenderer.getPageCount() : 0;

        // 페이지 정보 (1 / N 형식)
        if (annotationPageInfoText != null) {
            annotationPageInfoText.setText((annotationPageIndex + 1) + " / " + pageCount);
        }

        // 작성 화면이 보일 때 페이지 번호 표시 (작성 1 / N 형식)
        if (pageNumberTextView != null && annotationRoot != null && annotationRoot.getVisibility() == VISIBLE) {
            pageNumberTextView.setText("작성 " + (annotationPageIndex + 1) + " / " + pageCount);
        }
    }

    /**
     * Switches the toolbar button between its active and idle colors and labels; leaving restores
     * the viewer's page label.
     */
    private void setAnnotationToolbarActive(boolean active) {
        try {
            // 작성하기 버튼 디자인 변경
            if (annotationButton != null) {
                annotationButton.setText(active ? "작성중" : "작성하기");
                annotationButton.setBackground(makeRoundBg(active ? 0xFFE67E22 : 0xFF2F74D0, 0));
            }

            // [ANNOTATION] 작성 중에는 "PDF 작성 중" 표시
            if (pageNumberTextView != null && active) {
                pageNumberTextView.setText("PDF 작성 중");
            }
            // 작성 모드 종료 시 원래의 페이지 번호 정보로 복구
            else if (pageNumberTextView != null && pdfView != null) {
                pageNumberTextView.setText((pdfView.getCurrentPage() + 1) + " / " + pdfView.getPageCount());
            }
        } catch (Throwable ignored) {
        }
    }

    private TextView createAnnotationMoreMenuItem(String text) {
        TextView item = createTextButton(text, 150, 44);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(dp(14), 0, dp(14), 0);
        item.setTextSize(14);
        return item;
    }

    private void addAnnotationMoreMenuItem(LinearLayout parent, TextView item) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
        lp.setMargins(0, dp(4), 0, dp(4));
        parent.addView(item, lp);
    }

    /**
     * Opening the more menu closes the pen panel, since both open at the same spot under the
     * tools.
     */
    private void toggleAnnotationMoreMenu() {
        if (annotationMoreMenuPanel == null) return;
        if (annotationMoreMenuPanel.getVisibility() == VISIBLE) {
            annotationMoreMenuPanel.setVisibility(GONE);
        } else {
            if (annotationPenPanel != null) annotationPenPanel.setVisibility(GONE);
            annotationMoreMenuPanel.setVisibility(VISIBLE);
            annotationMoreMenuPanel.bringToFront();
        }
    }

    private void hideAnnotationMoreMenu() {
        if (annotationMoreMenuPanel != null) annotationMoreMenuPanel.setVisibility(GONE);
    }

    /**
     * Sets the submit button by priority. It is hidden unless the content is an answer-sheet
     * problem and file sending is allowed. It is disabled and dimmed while a submit runs, and
     * disabled as complete when nothing has changed since the last success. Otherwise it is
     * enabled as submit or resubmit. Errors hide it.
     */
    private void updateAnnotationSubmitButtonVisibility() {
        try {
            if (annotationSubmitButton == null) return;
            boolean visible = isPdfAnswerProblemContent() && isStudentFileSendAllowedForAnnotation();
            annotationSubmitButton.setVisibility(visible ? VISIBLE : GONE);
            if (!visible) {
                annotationSubmitButton.setEnabled(false);
                annotationSubmitButton.setAlpha(1f);
                return;
            }
            if (annotationSubmitInProgress) {
                setAnnotationSubmitButtonText("제출중");
                annotationSubmitButton.setEnabled(false);
                annotationSubmitButton.setAlpha(0.55f);
                return;
            }
            // 제출 이후 변경이 없으면 완료 상태로 제출버튼 비활성화
            if (isAnnotationSubmitCompleteWithoutChanges()) {
                setAnnotationSubmitButtonText("완료");
                annotationSubmitButton.setEnabled(false);
                annotationSubmitButton.setAlpha(0.75f);
                return;
            }
            setAnnotationSubmitButtonText(annotationHasSuccessfulSubmit ? "재제출" : "제출");
            annotationSubmitButton.setEnabled(true);
            annotationSubmitButton.setAlpha(1f);
        } catch (Throwable ignored) {
            if (annotationSubmitButton != null) annotationSubmitButton.setVisibility(GONE);
        }
    }

    private void setAnnotationSubmitButtonText(String text) {
        if (annotationSubmitButton == null) return;
        annotationSubmitButton.setText(text);
        // Labels longer than two characters use 12sp so they fit the button; shorter ones use
        // 16sp.
        annotationSubmitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, text != null && text.length() > 2 ? 12f : 16f);
    }

    /**
     * False when there is no context or the check throws.
     */
    private boolean isStudentFileSendAllowedForAnnotation() {
        try {
            Context context = getSafeAnnotationContext();
            return context != null && HostFileTransferManager.isStudentFileSendAllowed(context);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The view's context, else the application-wide App.CTX.
     */
    private Context getSafeAnnotationContext() {
        Context context = getContext();
        if (context != null) return context;
        return App.CTX;
    }

    /**
     * Submission is offered only when the textbook path contains .pdf and one of the companion
     * config entries points to answer-sheet content, as judged by looksLikePdfAnswerProblemFile.
     * Any error means no.
     */
    private boolean isPdfAnswerProblemContent() {
        try {
            // Uses the static pdfPath, falling back to the config getter when it is empty.
            String currentFile = !TextUtils.isEmpty(pdfPath) ? pdfPath : XmlProcessor.get교재파일();
            if (TextUtils.isEmpty(currentFile) || !currentFile.toLowerCase(Locale.ROOT).contains(".pdf")) {
                return false;
            }
            String[] candidates = new String[]{
                    XmlProcessor.get주수업도구파일(),
                    XmlProcessor.get인터넷파일(),
                    exePath,
                    youtubePath,
                    XmlProcessor.getHtml파일()
            };
            for (String candidate : candidates) {
                if (looksLikePdfAnswerProblemFile(candidate)) return true;
            }
            return false;
        } catch (Throwable e) {
            Log.w("PDFAnnotate", "isPdfAnswerProblemContent failed", e);
            return false;
        }
    }

    /**
     * Checks one path. Marker words in the path itself give true, and web addresses give false.
     * Otherwise the file, resolved against the app files directory when relative, must exist and
     * be non-empty; up to its first 256 KB is read, lower-cased and searched for marker words.
     */
    private boolean looksLikePdfAnswerProblemFile(String path) {
        if (path == null) return false;
        try {
            String clean = path.trim();
            if (clean.isEmpty()) return false;
            String lower = clean.toLowerCase(Locale.ROOT);
            if (lower.contains("pdf_answer_sheet") || lower.contains("go_pdf_question") || lower.contains("gopdfquestion")) {
                return true;
            }
            if (lower.startsWith("http://") || lower.startsWith("https://")) return false;
            File file = new File(clean);
            if (!file.isAbsolute()) file = new File(getContext().getFilesDir(), clean);
            if (!file.exists() || !file.isFile() || file.length() <= 0L) return false;
            // 파일 앞부분(최대 256KB)만 읽어 표식 문자열 검사
            long maxRead = Math.min(file.length(), 262144L);
            StringBuilder sb = new StringBuilder((int) maxRead);
            char[] buffer = new char[4096];
            long readTotal = 0L;
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                int n;
                // Stops at the 262,144-character budget, and the last chunk is cut so exactly the
                // budget is kept: with 260,000 already read, a 4096 chunk adds only 2,144.
                while ((n = reader.read(buffer)) > 0 && readTotal < maxRead) {
                    int part = (int) Math.min(n, maxRead - readTotal);
                    sb.append(buffer, 0, part);
                    readTotal += part;
                }
            }
            String content = sb.toString().toLowerCase(Locale.ROOT);
            return content.contains("pdf_answer_sheet")
                    || content.contains("pdfanswersheet")
                    || content.contains("gopdfquestion")
                    || content.contains("ai_class_pdf_goto")
                    || content.contains("aic_pdf_goto")
                    || content.contains("pdf_answer_sheet_mode")
                    || content.contains("pdf_answer_sheet_renderer");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Registers one receiver on the application context, not exported, for send-policy changes,
     * transfer-queue changes and send results. Policy changes refresh the button and close the
     * submit dialog when sending is no longer allowed. Transfer broadcasts update submit tracking.
     * All work is posted to the main handler.
     */
    private void registerAnnotationFileSendPolicyReceiver() {
        try {
            if (annotationFileSendPolicyReceiverRegistered) return;
            Context context = getSafeAnnotationContext();
            Context applicationContext = context != null ? context.getApplicationContext() : App.CTX;
            if (applicationContext == null) return;
            if (annotationFileSendPolicyReceiver == null) {
                annotationFileSendPolicyReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent == null) return;
                        String action = intent.getAction();
                        if ("com.rentanix.classhelper.ACTION_STUDENT_FILE_SEND_POLICY_CHANGED".equals(action)) {
                            handler.post(() -> {
                                updateAnnotationSubmitButtonVisibility();
                                if (!isStudentFileSendAllowedForAnnotation()) {
                                    removeAnnotationSubmitConfirmOverlay();
                                }
                            });
                        } else if ("com.rentanix.classhelper.ACTION_TRANSFER_QUEUE_CHANGED".equals(action)
                                || "com.rentanix.classhelper.ACTION_HOST_FILE_SEND_RESULT".equals(action)) {
                            handler.post(() -> handleAnnotationSubmitTransferStateChanged());
                        }
                    }
                };
            }
            IntentFilter filter = new IntentFilter("com.rentanix.classhelper.ACTION_STUDENT_FILE_SEND_POLICY_CHANGED");
            filter.addAction("com.rentanix.classhelper.ACTION_TRANSFER_QUEUE_CHANGED");
            filter.addAction("com.rentanix.classhelper.ACTION_HOST_FILE_SEND_RESULT");
            applicationContext.registerReceiver(annotationFileSendPolicyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            annotationFileSendPolicyReceiverContext = applicationContext;
            annotationFileSendPolicyReceiverRegistered = true;
        } catch (Throwable e) {
            Log.w("PDFAnnotate", "register file send policy receiver failed", e);
        }
    }

    /**
     * Unregisters from the context it was registered on, and resets the flag even when
     * unregistering throws.
     */
    private void unregisterAnnotationFileSendPolicyReceiver() {
        if (!annotationFileSendPolicyReceiverRegistered) return;
        try {
            Context context = annotationFileSendPolicyReceiverContext != null ? annotationFileSendPolicyReceiverContext : getSafeAnnotationContext();
            if (context != null && annotationFileSendPolicyReceiver != null) {
                context.unregisterReceiver(annotationFileSendPolicyReceiver);
            }
        } catch (Throwable ignored) {
        }
        annotationFileSendPolicyReceiverRegistered = false;
        annotationFileSendPolicyReceiverContext = null;
    }

    /**
     * Listens only while attached, refreshing the button for the current policy on each attach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerAnnotationFileSendPolicyReceiver();
        updateAnnotationSubmitButtonVisibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        unregisterAnnotationFileSendPolicyReceiver();
        super.onDetachedFromWindow();
    }

    /**
     * A rounded, translucent white container shared by the tool, menu, pen and navigation groups.
     */
    private LinearLayout makeCapsule() {
        LinearLayout box = new LinearLayout(getContext());
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setBackground(makeRoundBg(0xCCFFFFFF, 0x22000000));
        box.setPadding(dp(10), dp(8), dp(10), dp(8));
        box.setElevation(dp(4));
        return box;
    }

    /**
     * A rounded, bold label button. Labels longer than two characters use 13sp and shorter ones
     * 16sp; minimum sizes are given in dp.
     */
    private TextView createTextButton(String text, int minW, int minH) {
        TextView t = new TextView(getContext());
        t.setText(text);
        t.setTextColor(0xFF222222);
        t.setTextSize(text.length() > 2 ? 13 : 16);
        t.setTypeface(null, android.graphics.Typeface.BOLD);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(4), 0, dp(4), 0);
        t.setBackground(makeRoundBg(0xFFFFFFFF, 0x22000000));
        t.setMinWidth(dp(minW));
        t.setMinHeight(dp(minH));
        return t;
    }

    private TextView createToolLabel(String text, int size) {
        TextView t = new TextView(getContext());
        t.setText(text);
        t.setTextSize(size);
        t.setAlpha(0.7f);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    private void addTool(LinearLayout parent, TextView v) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(46));
        lp.setMarginStart(dp(5));
        parent.addView(v, lp);
    }

    /**
     * A rounded 12dp background; a stroke color of 0 means no border.
     */
    private GradientDrawable makeRoundBg(int color, int strokeColor) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(12));
        if (strokeColor != 0) d.setStroke(dp(1), strokeColor);
        return d;
    }

    /**
     * Drags target by handle. The offset between the target position and the raw touch is stored
     * on down, and each move keeps the target 8dp inside its parent. With no parent, moves are
     * ignored.
     */
    private void setupAnnotationDrag(View handle, View target) {
        handle.setOnTouchListener(new OnTouchListener() {
            float dX, dY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View p = (View) target.getParent();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        dX = target.getX() - event.getRawX();
                        dY = target.getY() - event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (p == null) return false;
                        float m = dp(8);
                        float nx = event.getRawX() + dX;
                        float ny = event.getRawY() + dY;
                        nx = Math.max(m, Math.min(nx, p.getWidth() - target.getWidth() - m));
                        ny = Math.max(m, Math.min(ny, p.getHeight() - target.getHeight() - m));
                        target.setX(nx);
                        target.setY(ny);
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Rounds dp to pixels at the display density: dp(10) at density 2.75 gives 28.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Removes a trailing .pdf in any letter case after trimming; blank names give PDF.
     */
    private String stripPdfExt(String n) {
        if (n == null || n.trim().isEmpty()) return "PDF";
        n = n.trim();
        return n.toLowerCase(Locale.ROOT).endsWith(".pdf") ? n.substring(0, n.length() - 4) : n;
    }

    /**
     * Replaces backslash, slash, colon, star, question mark, quote, angle brackets and bar with
     * underscores, then trims: A/B:1 becomes A_B_1. Blank names give PDF.
     */
    private String safeFileName(String n) {
        if (n == null || n.trim().isEmpty()) return "PDF";
        return n.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    }

    /**
     * Makes the toolbar, and after its first layout every title text containing the textbook word,
     * request a split resize. Focus is kept off, so the touch does not move focus.
     */
    private void setupTextbookResizeTitleShortcut() {
        try {
            if (toolbar_pdf == null) return;
            toolbar_pdf.setOnClickListener(v -> requestTextbookResizeFromTitle());
            toolbar_pdf.setClickable(true);
            toolbar_pdf.setFocusable(false);
            toolbar_pdf.post(() -> bindTextbookResizeShortcutToTitleViews(toolbar_pdf));
        } catch (Throwable e) {
            Log.w("SplitResize", "setupTextbookResizeTitleShortcut failed", e);
        }
    }

    // "교재" 제목 뷰를 누르면 분할 크기 조정을 요청하도록 연결한다.
    private void bindTextbookResizeShortcutToTitleViews(View v) {
        try {
            if (v == null) return;

            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                CharSequence cs = tv.getText();

                if (cs != null && cs.toString().contains("교재")) {
                    tv.setOnClickListener(view -> requestTextbookResizeFromTitle());
                    tv.setClickable(true);
                    tv.setFocusable(false);
                }
            }

            // Recurses through child views, so the title's inner TextView is found.
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    bindTextbookResizeShortcutToTitleViews(vg.getChildAt(i));
                }
            }
        } catch (Throwable t) {
            Log.w("SplitResize", "bindTextbookResizeShortcutToTitleViews failed", t);
        }
    }

    /**
     * Asks the hosting OverlayService to resize the split; outside a service it only logs.
     */
    private void requestTextbookResizeFromTitle() {
        try {
            OverlayService service = findOverlayServiceContext(getContext());
            if (service != null) {
                service.requestSplitResizeFromTextbookTitle();
            } else {
                Log.w("SplitResize", "OverlayService context not found for textbook title resize");
            }
        } catch (Throwable t) {
            Log.w("SplitResize", "requestTextbookResizeFromTitle failed", t);
        }
    }

    /**
     * Unwraps context wrappers, at most 8 levels deep, until an OverlayService is found. This
     * view's context is a ContextThemeWrapper, so a service base is found one level down. The walk
     * stops at a non-wrapper or at a wrapper that is its own base.
     */
    private OverlayService findOverlayServiceContext(Context context) {
        int depth = 0;
        while (context != null && depth++ < 8) {
            if (context instanceof OverlayService) {
                return (OverlayService) context;
            }

            if (context instanceof ContextWrapper) {
                Context next = ((ContextWrapper) context).getBaseContext();
                if (next == context) break;
                context = next;
            } else {
                break;
            }
        }
        return null;
    }

    /**
     * Refresh re-runs the guarded load with a fresh retry count.
     */
    private void onRefreshButtonClicked(PDFView pdfView) {
        try {
            if (pdfFile_in != null) {
                pdfReadyAttempts = 0;
                tryLoadPdfWithGuards(); // 안전 로드
            } else {
                Toast.makeText(getContext(), "PDF 파일 경로를 찾을 수 없습니다.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Loads a file into the PDFView, fit to width with 1 spacing between pages, opening at the
     * shared last page; a file at a new path starts from the first page. Page changes update the
     * label and the shared page, and the first render fits the width again at the current page.
     */
    private void loadPdfFile(PDFView pdfView, File pdfFile) {
        try {
            if (pdfView != null) {
                String newPath = pdfFile.getAbsolutePath();
                // 새 파일이면 페이지 초기화, 같은 파일이면 마지막 저장된 페이지 사용
                if (lastOpenedPdfPath == null || !newPath.equals(lastOpenedPdfPath)) {
                    pdfPage = 0; // ✅ 정적 변수 리셋
                }
                lastOpenedPdfPath = newPath;

                this.pdfView.fromFile(pdfFile)
                        .defaultPage(loadSavedPage())
                        .pageFitPolicy(FitPolicy.WIDTH)
                        .onPageChange((page, pageCount) -> {
                            try {
                                String pageInfo = (page + 1) + " / " + pageCount;
                                pageNumberTextView.setText(pageInfo);
                                saveCurrentPage(page); // ✅ 페이지 저장
                            } catch (Exception e) {
                                // 무시
                            }
                        })
                        .onLoad(this::onPdfLoaded)
                        .onRender(new OnRenderListener() {
                            @Override
                            public void onInitiallyRendered(int nbPages) {
                                try {
                                    int currentPage = GeckoPdf.this.pdfView.getCurrentPage();
                                    GeckoPdf.this.pdfView.fitToWidth(currentPage);
                                } catch (Exception e) {
                                    // 무시
                                }
                            }
                        })
                        .spacing(1)
                        .load();
            } else {
                Toast.makeText(getContext(), "PDF 뷰가 초기화되지 않았습니다.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "PDF 파일 로딩 중 오류가 발생했습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same as the four-argument form, with an unknown question count.
     */
    public void goToQuestion(int questionNumber, int pdfPageNumber, float pdfYRatio) {
        goToQuestion(questionNumber, pdfPageNumber, pdfYRatio, -1);
    }

    /**
     * Moves to a question. In annotation mode it scrolls the page views; otherwise it jumps the
     * PDFView. A positive page number is 1-based and takes priority; otherwise the page is
     * estimated from the question number. The y position comes from normalizeYRatio, where a
     * negative result means the page top.
     */
    public void goToQuestion(int questionNumber, int pdfPageNumber, float pdfYRatio, int totalQuestionCount) {
        try {
            boolean annotationMode =
                    annotationRoot != null
                            && annotationRoot.getVisibility() == View.VISIBLE
                            && annotationRenderer != null;

            if (pdfView == null && !annotationMode) {
                Toast.makeText(getContext(), "PDF 화면이 아직 준비되지 않았습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Defaults to 1 page, so the clamps below stay valid if the count cannot be read.
            int totalPages = 1;
            try {
                totalPages = annotationMode
                        ? Math.max(1, annotationRenderer.getPageCount())
                        : Math.max(1, pdfView.getPageCount());
            } catch (Throwable ignored) {
            }

            int targetPage;
            if (pdfPageNumber > 0) {
                // 페이지 번호가 주어지면 그 페이지를 우선 사용한다.
                targetPage = pdfPageNumber - 1;
            } else {
                // 페이지 번호가 없으면 문제 번호로 페이지를 추정한다.
                targetPage = estimatePageIndexFromQuestion(questionNumber, totalPages, totalQuestionCount);
            }

            if (targetPage < 0) targetPage = 0;
            // Keeps the target inside the document: page 15 of a 10-page file becomes index 9.
            if (targetPage >= totalPages) targetPage = totalPages - 1;

            // 음수면 페이지 꼭대기로 이동, 0.0~1.0이면 해당 문제 추정 위치로 이동
            final float finalYRatio = normalizeYRatio(pdfYRatio, questionNumber, totalPages, totalQuestionCount);

            if (annotationMode) {
                final int finalTargetPage = targetPage;
                handler.post(() -> {
                    try {
                        // Exports the drawings before moving to another page.
                        storeAnnotationCurrentOverlay();
                        setAnnotationActivePage(finalTargetPage);

                        // Scrolls now and again 220 ms later, since frames still growing from
                        // their placeholders can move the page.
                        if (finalYRatio >= 0f) {
                            scrollAnnotationPageYIntoView(finalTargetPage, finalYRatio);
                        } else {
                            scrollAnnotationPageIntoView(finalTargetPage);
                        }

                        // 잠시 뒤 한 번 더 위치를 보정한다.
                        handler.postDelayed(() -> {
                            if (finalYRatio >= 0f) {
                                scrollAnnotationPageYIntoView(finalTargetPage, finalYRatio);
                            } else {
                                scrollAnnotationPageIntoView(finalTargetPage);
                            }
                        }, 220);

                        Toast.makeText(getContext(), (finalTargetPage + 1) + "쪽으로 이동", Toast.LENGTH_SHORT).show();
                    } catch (Throwable t) {
                        Log.e("GeckoPdf", "goToQuestion annotation jump failed", t);
                    }
                });
            } else {
                final int finalTargetPage = targetPage;
                pdfView.post(() -> {
                    try {
                        // Jumps with animation; the finer y correction follows 180 ms later when a
                        // position is known.
                        pdfView.jumpTo(finalTargetPage, true);

                        if (finalYRatio >= 0f) {
                            // 페이지 높이/줌 배율을 이용해 PDFView 전체 스크롤 위치를 보정한다.
                            pdfView.postDelayed(() -> centerPageY(finalTargetPage, finalYRatio), 180);
                        }

                        Toast.makeText(getContext(), (finalTargetPage + 1) + "쪽으로 이동", Toast.LENGTH_SHORT).show();
                    } catch (Throwable t) {
                        Log.e("GeckoPdf", "goToQuestion jump failed", t);
                    }
                });
            }
        } catch (Throwable t) {
            Log.e("GeckoPdf", "goToQuestion failed", t);
        }
    }

    private int estimatePageIndexFromQuestion(int questionNumber, int totalPages) {
        return estimatePageIndexFromQuestion(questionNumber, totalPages, -1);
    }

    /**
     * Estimates the zero-based page from questions per page: the ceiling of total questions over
     * pages when both are known and there are several pages, else 10. Twenty-five questions over 4
     * pages gives 7 per page, so question 15 lands on page 2; with no total, question 23 also
     * lands on page 2. Question 0 or less gives 0.
     */
    private int estimatePageIndexFromQuestion(int questionNumber, int totalPages, int totalQuestionCount) {
        if (questionNumber <= 0) return 0;

        // 전체 문항 수 / 전체 PDF 페이지 수 기준으로 동적으로 페이지를 나눈다.
        // 예: 문항 20개, PDF 10쪽이면 2문항마다 1페이지로 이동한다.
        int effectiveQuestionCount = totalQuestionCount > 0 && totalPages > 1
                ? (int) Math.ceil((double) totalQuestionCount / totalPages)
                : 10;
        int pageIndex = (questionNumber - 1) / (effectiveQuestionCount > 0 ? effectiveQuestionCount : 10);
        if (pageIndex < 0) pageIndex = 0;
        if (pageIndex >= totalPages) pageIndex = totalPages - 1;
        return pageIndex;
    }

    private float normalizeYRatio(float pdfYRatio, int questionNumber) {
        return normalizeYRatio(pdfYRatio, questionNumber, 1, -1);
    }

    /**
     * Returns the vertical position inside the page as 0 to 1, or -1 for the page top. Values
     * above 1 are read as percentages: 45 becomes 0.45 and 250 becomes 1. Without a value, the
     * question's slot in its page is spread from 0.14 to 0.88; with 10 per page, question 4 gives
     * 0.14 + 0.74 x 3 / 9 ≈ 0.387.
     */
    private float normalizeYRatio(float pdfYRatio, int questionNumber, int totalPages, int totalQuestionCount) {
        if (pdfYRatio >= 0f) {
            float ratio = pdfYRatio;
            if (ratio > 1f) ratio = ratio / 100f;
            if (ratio < 0f) return -1f;
            if (ratio > 1f) return 1f;
            return ratio;
        }

        // PDF 매핑 좌표가 없으면 페이지 안에서 문항 위치를 추정한다.
        // -1을 그대로 쓰면 페이지 맨 위로 스크롤되어 현재 문항 위쪽 내용만 보인다.
        // questionNumber 기준 + 1페이지의 문항 최대 개수 기준으로 대략적인 문항 위치를 계산한다.
        if (questionNumber > 0) {
            int effectiveQuestionCount = totalQuestionCount > 0 && totalPages > 1
                    ? (int) Math.ceil((double) totalQuestionCount / totalPages)
                    : 10;
            int questionsPerPage = effectiveQuestionCount > 0 ? effectiveQuestionCount : 10;
            int indexInPage = (questionNumber - 1) % questionsPerPage;
            // With one question per page the divisor is raised to 1, so every question sits at
            // 0.14.
            float ratio = 0.14f + ((0.74f * indexInPage) / Math.max(1, questionsPerPage - 1));
            if (ratio < 0.03f) ratio = 0.03f;
            if (ratio > 0.95f) ratio = 0.95f;
            return ratio;
        }

        // 문항 번호도 없으면 페이지 상단으로 이동
        return -1f;
    }

    /**
     * Moves the PDFView so a point yRatio down the page sits at the view centre. The point's
     * offset is the estimated heights of the earlier pages plus 1dp spacing each, plus yRatio of
     * this page's height. The move is minus that offset plus half the view height. If this throws,
     * it only jumps to the page.
     */
    private void centerPageY(int pageIndex, float yRatio) {
        try {
            if (pdfView == null || pdfView.getHeight() <= 0) return;

            float viewHeight = pdfView.getHeight();
            float targetInPageHeightY = estimateRenderedPageHeight(pageIndex);
            float spacing = dp(1);
            float offsetY = 0f;
            for (int i = 0; i < pageIndex; i++) {
                offsetY += estimateRenderedPageHeight(i) + spacing;
            }

            float ratio = Math.max(0f, Math.min(1f, yRatio));
            // Example: two earlier pages of 1500px with 2px spacing, a ratio of 0.5 and a 1000px
            // view give a pageY of 3754 and a move of -3254.
            float pageY = offsetY + (targetInPageHeightY * ratio);
            float moveY = -(pageY - (viewHeight / 2f));
            // x는 0으로, y는 대상 위치가 화면 가운데 오도록 이동
            pdfView.moveTo(0f, moveY);

            // 이동한 위치의 페이지를 다시 불러온다.
            pdfView.loadPages();
        } catch (Throwable t) {
            Log.w("GeckoPdf", "centerPageY skipped", t);
            // 좌표 이동에 실패하면 페이지 이동만 수행한다.
            try {
                if (pdfView != null) pdfView.jumpTo(pageIndex, false);
            } catch (Throwable ignored2) {
            }
        }
    }

    /**
     * Estimates a page's on-screen height as view width times the page's height over width times
     * the zoom (at least 1), reading the page size through reflection on getPageSize. If that
     * fails, it uses the view height times the zoom; without a PDFView it returns 1.
     */
    private float estimateRenderedPageHeight(int pageIndex) {
        float zoom = 1f;
        try {
            if (pdfView == null) return 1f;

            float pageZoom = Math.max(1f, pdfView.getZoom());
            float viewWidth = Math.max(1f, pdfView.getWidth());
            java.lang.reflect.Method m = pdfView.getClass().getMethod("getPageSize", int.class);
            Object size = m.invoke(pdfView, pageIndex);
            if (size != null) {
                Class<?> cls = size.getClass();
                float w = ((Number) cls.getMethod("getWidth").invoke(size)).floatValue();
                float h = ((Number) cls.getMethod("getHeight").invoke(size)).floatValue();
                if (w > 0 && h > 0) {
                    return viewWidth * (h / w) * pageZoom;
                }
            }
        } catch (Throwable ignored) {
        }

        float fallback = (pdfView != null && pdfView.getHeight() > 0) ? pdfView.getHeight() : 1f;
        try {
            if (pdfView != null) {
                zoom = Math.max(1f, pdfView.getZoom());
            }
        } catch (Throwable ignored) {
        }
        return Math.max(fallback, zoom * fallback);
    }

    private void onPdfLoaded(int numberOfPages) {}

    /**
     * Enables JavaScript, DOM storage and wide viewport for web textbooks. The second
     * WebViewClient replaces the first. It returns true for any address containing youtube, so the
     * WebView does not load those addresses.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void internetwebViewSetting() {
        WebSettings webSettings = internetwebView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        internetwebView.setWebViewClient(new WebViewClient());
        internetwebView.setWebChromeClient(new WebChromeClient());
        internetwebView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {internetwebView.requestFocus(View.FOCUS_DOWN);}
        });
        internetwebView.setOnTouchListener((v, event) -> {
            event.getActionMasked();
            return false;
        });
        internetwebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return url.contains("youtube");
            }
        });
    }

    /**
     * Swaps this view for a newly constructed one in the same parent, which runs the config lookup
     * again.
     */
    private void refreshGeckoPdf() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
            parent.addView(new GeckoPdf(getContext()));
        }
    }

    /**
     * Toggles the expanded state and broadcasts a layout request. Expanding always asks to
     * maximize the PDF. Collapsing picks the action from which of pdfPath, youtubePath and exePath
     * are set: only pdfPath and exePath give SPLIT_PDF_WEBVIEW, and all three give SPLIT_ALL.
     */
    private void toggleToolbarIcons() {
        try {
            MenuItem item1 = toolbar_pdf.getMenu().findItem(R.id.menu_maximize);
            MenuItem item2 = toolbar_pdf.getMenu().findItem(R.id.menu_minimize);
            Context context = getContext();
            Intent intent = new Intent();
            if (isExpanded) {
                isExpanded = false;
                item1.setVisible(true);
                item2.setVisible(false);

                // 열려 있는 콘텐츠 조합에 맞는 액션을 고른다.
                if (pdfPath != null || youtubePath != null || exePath != null) {
                    if (pdfPath != null && youtubePath == null && exePath == null) {
                        intent.setAction("com.rentanix.classhelper.MAXIMIZE_PDF");
                    } else if (pdfPath == null && youtubePath != null && exePath == null) {
                        intent.setAction("com.rentanix.classhelper.MAXIMIZE_YOUTUBE");
                    } else if (pdfPath == null && youtubePath == null && exePath != null) {
                        intent.setAction("com.rentanix.classhelper.MAXIMIZE_WEBVIEW");
                    } else if (pdfPath != null && youtubePath != null && exePath == null) {
                        intent.setAction("com.rentanix.classhelper.SPLIT_PDF_YOUTUBE");
                    } else if (pdfPath != null && youtubePath == null && exePath != null) {
                        intent.setAction("com.rentanix.classhelper.SPLIT_PDF_WEBVIEW");
                    } else if (pdfPath == null && youtubePath != null && exePath != null) {
                        intent.setAction("com.rentanix.classhelper.SPLIT_YOUTUBE_WEBVIEW");
                    } else {
                        intent.setAction("com.rentanix.classhelper.SPLIT_ALL");
                    }
                }
                context.sendBroadcast(intent);
            } else {
                isExpanded = true;
                item1.setVisible(false);
                item2.setVisible(true);
                intent.setAction("com.rentanix.classhelper.MAXIMIZE_PDF");
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace(); // 예외 처리 (애플리케이션 크래시 방지)
        }
    }

    /**
     * Page memory is the static pdfPage, shared across instances.
     */
    private void saveCurrentPage(int page) { pdfPage = page; }

    private int loadSavedPage() { return pdfPage; }

    /**
     * Re-reads the config, recomputes pdfFile_in in the files directory, and starts the guarded
     * load when that file exists; errors are ignored.
     */
    private void loadLocalPDFFile() {
        Context context = getContext();
        File homeDir = (context != null) ? new File(context.getFilesDir(), "cloudplatform.xml") : null;
        xmlProcessor = new XmlProcessor(homeDir);

        youtubePath = XmlProcessor.getHtml파일();
        pdfPath = XmlProcessor.get교재파일();
        exePath = XmlProcessor.get인터넷파일();

        try {
            pdfFile_in = new File(getContext().getFilesDir(), pdfPath);
        } catch (Exception ignored) {}

        try {
            if (pdfFile_in.exists()) {
                pdfReadyAttempts = 0;
                tryLoadPdfWithGuards();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Tears the view down. Pending handler work is removed first, so no retry or render result
     * runs afterwards. It then closes dialogs and annotation mode, recycles the PDFView, blanks
     * and destroys the WebView, and resets the page memory so a later PDF starts at page one.
     */
    public void destroyPdfView() {
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (toolbar_pdf != null) {
                toolbar_pdf.setOnMenuItemClickListener(null);
            }

            try { removePdfEditConfirmDialog(); } catch (Exception ignored) {}
            try { hideAnnotationLoadingOverlay(); } catch (Exception ignored) {}
            try { exitAnnotationMode(); } catch (Exception ignored) {}
            try { closeAnnotationPdf(); } catch (Exception ignored) {}

            if (pdfView != null) {
                pdfView.recycle();
                pdfView = null;
            }

            if (internetwebView != null) {
                internetwebView.setOnFocusChangeListener(null);
                internetwebView.setOnTouchListener(null);
                internetwebView.setWebViewClient(null);

                // Loads a blank page first, then stops and clears, before destroying the WebView.
                internetwebView.loadUrl("about:blank");
                internetwebView.stopLoading();
                internetwebView.clearHistory();
                internetwebView.removeAllViews();
                internetwebView.destroy();

                internetwebView = null;
            }

            // 다음 실행에서 새 PDF를 열 수 있도록 페이지 상태 초기화
            try {
                pdfPage = 0;
                lastOpenedPdfPath = null;
            } catch (Exception e) {e.printStackTrace();}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads pdfFile_in once the file looks complete. A worker waits for its size to settle and
     * checks the PDF header; then the UI thread loads it or schedules a retry. isLoadingPdf keeps
     * one check running at a time and is cleared only after the result is handled.
     */
    private void tryLoadPdfWithGuards() {
        if (isLoadingPdf) return;
        isLoadingPdf = true;
        // Captured so the worker and the result use the same file, even if pdfFile_in changes.
        final File target = pdfFile_in;
        new Thread(() -> {
            boolean ready = false;
            try {
                // The size must settle at 1 KB or more within 5 s, and the file must start with
                // the PDF header.
                if (target != null && target.exists()) {
                    // 아직 복사/생성 중일 수 있으니 파일 안정화 대기
                    // PDF 시그니처 체크 (크기 잘림/손상 방지)
                    ready = waitFileStable(target, 1024, 5000) && isPdfSignature(target);
                }
            } catch (Exception ignored) {}
            final boolean finalReady = ready;
            handler.post(() -> {
                try {
                    if (finalReady) {
                        loadPdfFile(pdfView, target);

                        pdfReadyAttempts = 0; // 성공 시 초기화
                        return;
                    }
                    if (target != null && target.exists()) {
                        Log.w("GeckoPdf", "PDF not stable or invalid signature. retry=" + pdfReadyAttempts);
                    }
                    retryLoadPdfLater();
                } finally {
                    isLoadingPdf = false;
                }
            });
        }, "GeckoPdfFileWait").start();
    }

    /**
     * Retries up to 12 times, 350 ms apart, then shows a message; each try also waits up to 5 s
     * for the file.
     */
    private void retryLoadPdfLater() {
        // 최대 12회, 350ms 간격으로 재시도
        if (pdfReadyAttempts++ < 12) {
            handler.postDelayed(this::tryLoadPdfWithGuards, 350);
        } else {
            Toast.makeText(getContext(), "PDF 파일을 열 수 없습니다. (복사/생성 지연)", Toast.LENGTH_SHORT).show();
        }
    }

    // 파일 크기가 일정 유지될 때까지 대기 (파일 복사 완료/안정화)
    private boolean waitFileStable(File f, long thresholdBytes, long timeoutMs) {
        // Polls the size every 120 ms for up to timeoutMs. A size of at least thresholdBytes seen
        // unchanged on three more polls counts as stable, so the earliest true comes after about
        // 360 ms. On timeout, any existing non-empty file is accepted.
        long start = SystemClock.uptimeMillis();
        long lastSize = -1;
        int stableCount = 0;

        while (SystemClock.uptimeMillis() - start < timeoutMs) {
            long len = f.length();
            if (len >= thresholdBytes && len == lastSize) {
                stableCount++;
                if (stableCount >= 3) return true; // 3회 연속 동일 = 안정
            } else {
                stableCount = 0;
                lastSize = len;
            }
            SystemClock.sleep(120);
        }
        return (f.exists() && f.length() > 0);
    }

    // PDF 시그니처(%PDF-) 체크: 열기 전 사전 검사
    private boolean isPdfSignature(File f) {
        // True when the first five bytes are %PDF-; files shorter than five bytes, or unreadable
        // files, give false.
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            if (raf.length() < 5) return false;
            byte[] sig = new byte[5];
            raf.readFully(sig);
            return sig[0]=='%' && sig[1]=='P' && sig[2]=='D' && sig[3]=='F' && sig[4]=='-';
        } catch (Exception e) {
            return false;
        }
    }

    private float getAnnotationDisplayRenderScaleForPageCount(int pageCount) {
        // PdfRenderer는 render() 호출마다 해당 페이지 전체 Bitmap을 만든다.
        // 기본 표시 품질을 위해 1페이지는 2배 유지하되, 페이지 수가 늘어나면 자동으로 낮춘다.
        // 예: 3페이지 => 2.0, 15페이지 => 1.5, 30페이지 이상 => 1.15
        if (pageCount >= 30) return 1.15f;
        // These scales are still capped by the side and pixel limits in
        // clampAnnotationRenderScale.
        if (pageCount >= 15) return 1.5f;
        return 2.0f;
    }
}
