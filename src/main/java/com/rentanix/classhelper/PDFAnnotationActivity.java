/*
 * Shows a PDF one page at a time as a rendered bitmap under a transparent DrawingView layer, and
 * saves the pages plus their annotations as a new PDF. Opening happens on a worker thread that
 * renders page 0, and the result is handed back to the main thread only if no newer open or close
 * has begun since. Page turns go through showPageWithStore, which first saves the current drawing
 * layer into pageOverlays, keyed by page index, and then renders the next page and restores its
 * saved layer. Saving re-renders every page, draws the stored overlay for each page scaled onto
 * it, and writes the result to the public Downloads folder. Opening, closing and saving all share
 * one PdfRenderer, so only one page can be open at a time.
 */
package com.rentanix.classhelper;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PDFAnnotationActivity extends AppCompatActivity {
    public static final String EXTRA_PDF_PATH = "pdfPath";
    public static final String EXTRA_PDF_NAME = "pdfName";

    /**
     * Request code that links requestPdfFile's document picker to the check in onActivityResult.
     */
    private static final int PICK_PDF_FILE = 1001;

    /**
     * Static reference to the live activity, set in onCreate and set back to null in onDestroy.
     */
    public static PDFAnnotationActivity instance;

    /**
     * Returns the window's decor view, or null while the activity has no window.
     */
    public View getActivityRootView() {
        if (getWindow() != null) return getWindow().getDecorView();
        return null;
    }

    public View getDrawingRootView() {
        return drawingView;
    }

    /**
     * Either an absolute file path or a content Uri string, depending on how the PDF was opened;
     * it is used in the error toast when opening fails.
     */
    private String currentPdfPath;
    /**
     * "PDF" serves as the default name: openPdfFromFileAsync replaces it with the file name only
     * while it still equals "PDF", so a name passed in the intent takes priority.
     */
    private String currentPdfFileName = "PDF";

    private FrameLayout root;
    private ImageView pdfImageView;
    private DrawingView drawingView;

    private ParcelFileDescriptor fileDescriptor;
    private PdfRenderer pdfRenderer;
    /**
     * The page showPage keeps open; PdfRenderer allows one open page at a time, so this page must
     * be closed before any other openPage call.
     */
    private PdfRenderer.Page currentPage;

    private int currentPageIndex = 0;
    /**
     * The rendered base image of the visible page; its width and height set the size at which the
     * drawing layer is exported.
     */
    private Bitmap currentPageBitmap;
    /**
     * Saved drawing layers by zero-based page index; a page with no entry has no annotations, and
     * the map owns these bitmaps and recycles them when they are replaced or removed.
     */
    private final Map<Integer, Bitmap> pageOverlays = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Generation counter for async opens: closePdf and openPdfAsync both increment it, and a
     * worker's result is kept only if the counter still matches the value taken at start.
     */
    private final AtomicInteger pdfOpenSeq = new AtomicInteger(0);

    private View loadingOverlay;
    /**
     * Set when the overlay is handed to the WindowManager, so hideLoading knows to remove it from
     * there.
     */
    private View loadingWindowOverlay;
    private TextView loadingMessage;

    private ImageButton btnPrevPage;
    private ImageButton btnNextPage;
    private TextView pageInfoText;

    private ImageButton btnPen;
    private ImageButton btnCheck;
    private ImageButton btnText;
    private ImageButton btnEraser;
    private ImageButton btnUndo;
    private ImageButton btnRedo;
    private ImageButton btnSavePdf;
    private ImageButton btnClose;
    private ImageButton btnColor;
    private ImageButton btnOpen;

    private TextView guideText;

    private SeekBar strokeSeekBar;

    private LinearLayout textInputBox;
    private EditText textEdit;
    /**
     * Tap position from the drawing layer, kept until the user confirms the text with the insert
     * button.
     */
    private float pendingTextX;
    private float pendingTextY;

    /**
     * Wall-clock deadline before which text-placement requests from the drawing layer are ignored.
     */
    private long ignoreTouchUntilMs = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        setupLayout();

        // A path and name may come in the intent; without a path the screen opens empty until the
        // user picks a file.
        String path = getIntent().getStringExtra(EXTRA_PDF_PATH);
        String name = getIntent().getStringExtra(EXTRA_PDF_NAME);
        if (name != null && !name.trim().isEmpty()) {
            // For example, a name of " Notes.PDF " is stored as "Notes".
            currentPdfFileName = stripPdfExt(name.trim());
        }
        if (path != null && !path.trim().isEmpty()) {
            showLoading("PDF 준비중입니다...");
            // The open is posted 180 ms later through the root view's queue, so the loading
            // overlay can appear before the work starts.
            root.postDelayed(() -> openPdfFromFileAsync(path.trim()), 180);
        }
    }

    private void setupLayout() {
        root = new FrameLayout(this);

        pdfImageView = new ImageView(this);
        // FIT_XY stretches the page bitmap over the whole view, the same area the drawing layer
        // covers, so both layers line up on screen.
        pdfImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        drawingView = new DrawingView(this);
        FrameLayout contentArea = new FrameLayout(this);
        contentArea.setBackgroundColor(0xFFF2F2F2);
        contentArea.addView(pdfImageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The drawing layer is added after the image view, so it is drawn on top and gets touches
        // first.
        contentArea.addView(drawingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(contentArea, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout pageBox = makeCapsule();
        pageBox.setOrientation(LinearLayout.HORIZONTAL);

        btnPrevPage = createIconButton("◀");
        btnNextPage = createIconButton("▶");
        pageInfoText = new TextView(this);
        pageInfoText.setTextColor(0xFF222222);
        pageInfoText.setTextSize(16);
        pageInfoText.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48));
        infoParams.setMarginStart(dp(10));
        infoParams.setMarginEnd(dp(10));
        pageInfoText.setLayoutParams(infoParams);

        addWithStdLayout(pageBox, btnPrevPage);
        pageBox.addView(pageInfoText);
        addWithStdLayout(pageBox, btnNextPage);

        FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        leftParams.setMargins(dp(8), dp(8), 0, 0);
        root.addView(pageBox, leftParams);

        LinearLayout toolbar = makeCapsule();
        toolbar.setOrientation(LinearLayout.HORIZONTAL);

        TextView handle = new TextView(this);
        handle.setText("⋮");
        handle.setTextSize(20);
        handle.setAlpha(0.7f);
        handle.setPadding(dp(8), dp(8), dp(8), dp(8));
        toolbar.addView(handle);

        btnPen = createIconButton("✎");
        btnCheck = createIconButton("✓");
        btnText = createIconButton("가");
        btnEraser = createIconButton("⌫");
        btnUndo = createIconButton("↶");
        btnRedo = createIconButton("↷");
        btnSavePdf = createIconButton("PDF");
        btnColor = createIconButton("●");
        btnOpen = createIconButton("📂");
        btnClose = createIconButton("×");

        addWithStdLayout(toolbar, btnPen);
        addWithStdLayout(toolbar, btnCheck);
        addWithStdLayout(toolbar, btnText);
        addWithStdLayout(toolbar, btnEraser);
        addWithStdLayout(toolbar, btnUndo);
        addWithStdLayout(toolbar, btnRedo);
        addWithStdLayout(toolbar, btnSavePdf);
        addWithStdLayout(toolbar, btnColor);
        addWithStdLayout(toolbar, btnOpen);
        addWithStdLayout(toolbar, btnClose);

        strokeSeekBar = new SeekBar(this);
        // Progress runs from 0 to 30; the starting value 6 gives a text size of max(44, 60) = 60
        // before the listener is set up.
        strokeSeekBar.setMax(30);
        strokeSeekBar.setProgress(6);
        drawingView.setTextSize(Math.max(44, strokeSeekBar.getProgress() * 10));
        LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(dp(120), ViewGroup.LayoutParams.WRAP_CONTENT);
        seekParams.setMarginStart(dp(10));
        toolbar.addView(strokeSeekBar, seekParams);

        FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        rightParams.setMargins(0, dp(8), dp(8), 0);
        root.addView(toolbar, rightParams);

        guideText = new TextView(this);
        guideText.setText("PDF 작성 모드");
        guideText.setTextSize(15);
        guideText.setTextColor(0xFF222222);
        guideText.setBackground(makeRoundBg(0xDDFFFFFF, 0x22000000));
        guideText.setPadding(dp(12), dp(8), dp(12), dp(8));

        FrameLayout.LayoutParams guideParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        guideParams.setMargins(0, 0, 0, dp(18));
        root.addView(guideText, guideParams);

        // The loading overlay is built here but not attached; showLoading attaches it on demand.
        setupLoadingOverlay();

        setContentView(root);

        // The handle glyph drags the whole right-hand toolbar.
        setupDrag(handle, toolbar);
        // The text input box is added to root after the toolbars, so it appears above them.
        setupTextInputBox();
        setupListeners();
    }

    private void setupLoadingOverlay() {
        LinearLayout overlay = new LinearLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.CENTER);
        overlay.setBackgroundColor(0xAA000000);
        // Being clickable and focusable lets the overlay absorb touches while it is visible.
        overlay.setClickable(true);
        overlay.setFocusable(true);
        overlay.setVisibility(View.GONE);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(28), dp(24), dp(28), dp(24));
        card.setBackground(makeRoundBg(0xF5FFFFFF, 0x22000000));
        card.setElevation(dp(10));

        ProgressBar progressBar = new ProgressBar(this);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(42), dp(42));
        card.addView(progressBar, progressParams);

        loadingMessage = new TextView(this);
        loadingMessage.setText("PDF 준비중입니다...");
        loadingMessage.setTextColor(0xFF222222);
        loadingMessage.setTextSize(17);
        loadingMessage.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgParams.setMargins(0, dp(14), 0, 0);
        card.addView(loadingMessage, msgParams);

        TextView sub = new TextView(this);
        sub.setText("잠시만 기다려주세요");
        sub.setTextColor(0xFF666666);
        sub.setTextSize(13);
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subParams.setMargins(0, dp(4), 0, 0);
        card.addView(sub, subParams);

        overlay.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        loadingOverlay = overlay;
    }

    private void showLoading(String message) {
        if (loadingMessage != null && message != null) loadingMessage.setText(message);
        if (loadingOverlay == null) return;

        try {
            // Any earlier attachment is removed first, because a view that already has a parent
            // cannot be added again.
            hideLoading();

            loadingOverlay.setVisibility(View.VISIBLE);
            loadingOverlay.bringToFront();
            // Recorded before addView, so hideLoading still tries a WindowManager removal even if
            // the add below fails part-way.
            loadingWindowOverlay = loadingOverlay;

            WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            // A full-screen TYPE_APPLICATION_OVERLAY window above the activity; if adding it
            // throws, the catch below attaches the overlay inside root instead.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT
            );
            lp.gravity = Gravity.CENTER;
            if (wm != null) {
                wm.addView(loadingOverlay, lp);
            } else {
                root.addView(loadingOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        } catch (Throwable ignored) {
            // Fallback: show the overlay as a full-size child of root, but only if it has no
            // parent yet.
            try {
                if (loadingOverlay.getParent() == null) {
                    root.addView(loadingOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                loadingOverlay.setVisibility(View.VISIBLE);
                loadingOverlay.bringToFront();
            } catch (Throwable ignored2) {}
        }
    }

    /**
     * Undoes either way showLoading attached the overlay, first through the WindowManager and then
     * through any parent view, ignoring failures so that it can be called at any time.
     */
    private void hideLoading() {
        try {
            if (loadingWindowOverlay != null) {
                WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) {
                    try { wm.removeView(loadingWindowOverlay); } catch (Throwable ignored) {}
                }
            }

            // This handles the case where the overlay was placed in root by the fallback path.
            if (loadingOverlay != null && loadingOverlay.getParent() instanceof ViewGroup) {
                try { ((ViewGroup) loadingOverlay.getParent()).removeView(loadingOverlay); } catch (Throwable ignored) {}
            }
            if (loadingOverlay != null) loadingOverlay.setVisibility(View.GONE);
        } catch (Throwable ignored) {}
        // Cleared even if removal failed, so the next hideLoading does not try the WindowManager
        // again.
        loadingWindowOverlay = null;
    }

    private void setupTextInputBox() {
        textInputBox = new LinearLayout(this);
        textInputBox.setOrientation(LinearLayout.HORIZONTAL);
        textInputBox.setGravity(Gravity.CENTER_VERTICAL);
        textInputBox.setBackground(makeRoundBg(0xEEFFFFFF, 0x33000000));
        textInputBox.setPadding(dp(8), dp(6), dp(8), dp(6));
        textInputBox.setElevation(dp(8));
        textInputBox.setVisibility(View.GONE);

        textEdit = new EditText(this);
        textEdit.setSingleLine(true);
        textEdit.setTextSize(17);
        textEdit.setHint("글자 입력");
        LinearLayout.LayoutParams etParams = new LinearLayout.LayoutParams(dp(220), dp(48));
        textInputBox.addView(textEdit, etParams);

        TextView enter = new TextView(this);
        enter.setText("넣기");
        enter.setTextSize(16);
        enter.setTextColor(0xFFFFFFFF);
        enter.setGravity(Gravity.CENTER);
        enter.setBackground(makeRoundBg(0xFF2F74D0, 0));
        LinearLayout.LayoutParams enterParams = new LinearLayout.LayoutParams(dp(68), dp(44));
        enterParams.setMarginStart(dp(8));
        textInputBox.addView(enter, enterParams);
        // The insert button is the only place that commits typed text to the drawing layer.
        enter.setOnClickListener(v -> applyPendingText());

        FrameLayout.LayoutParams boxParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        boxParams.gravity = Gravity.TOP | Gravity.START;
        // Top-start gravity makes setX and setY in showTextInputAt act as absolute positions
        // inside root.
        root.addView(textInputBox, boxParams);
    }

    private void setupListeners() {
        btnPen.setOnClickListener(v -> selectMode(DrawingView.DrawMode.PEN, "펜: PDF 위에 필기하세요."));
        btnCheck.setOnClickListener(v -> selectMode(DrawingView.DrawMode.CHECK, "체크: 표시할 위치를 누르세요."));
        btnText.setOnClickListener(v -> selectMode(DrawingView.DrawMode.TEXT, "글자: 빈 곳은 입력, 등록 글자는 끌어 이동."));
        btnEraser.setOnClickListener(v -> selectMode(DrawingView.DrawMode.ERASER, "지우개: 지울 부분을 문지르세요."));

        btnUndo.setOnClickListener(v -> drawingView.undo());
        btnRedo.setOnClickListener(v -> drawingView.redo());
        btnSavePdf.setOnClickListener(v -> saveAnnotatedPdf());
        btnClose.setOnClickListener(v -> finish());
        btnColor.setOnClickListener(v -> showColorPicker());
        btnOpen.setOnClickListener(v -> requestPdfFile());

        strokeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The stroke width never drops below 1, so progress 0 still draws 1-wide strokes.
                drawingView.setStrokeWidth(Math.max(progress, 1));
                // Text size is ten times the progress with a floor of 44: progress 3 gives 44, and
                // progress 12 gives 120.
                drawingView.setTextSize(Math.max(44, progress * 10));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        btnPrevPage.setOnClickListener(v -> {
            // The overlay is stored before the move, and nothing happens on the first page.
            if (currentPageIndex > 0) showPageWithStore(currentPageIndex - 1);
        });

        btnNextPage.setOnClickListener(v -> {
            // pdfRenderer is null while no PDF is open, so the next-page button does nothing until
            // a file loads.
            if (pdfRenderer != null && currentPageIndex < pdfRenderer.getPageCount() - 1) showPageWithStore(currentPageIndex + 1);
        });

        // The drawing layer reports the tap position where text should go; taps during the short
        // guard window after an insertion are dropped.
        drawingView.setTextRequestListener((x, y) -> {
            if (System.currentTimeMillis() < ignoreTouchUntilMs) return;
            showTextInputAt(x, y);
        });
    }

    /**
     * Any text entry still open is discarded before the mode changes, so pending text is never
     * applied under another mode.
     */
    private void selectMode(DrawingView.DrawMode mode, String message) {
        hideTextInput();
        drawingView.setDrawMode(mode);
        guideText.setText(message);
    }

    /**
     * Asks the system document picker for a PDF; the result arrives in onActivityResult with
     * PICK_PDF_FILE.
     */
    private void requestPdfFile() {
        Intent intent;
        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("application/pdf");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, PICK_PDF_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and empty results are ignored without a message.
        if (requestCode != PICK_PDF_FILE || resultCode != RESULT_OK || data == null || data.getData() == null) return;

        Uri uri = data.getData();
        // The display name is resolved here on the main thread, before the async open.
        currentPdfFileName = stripPdfExt(getDisplayName(uri));

        showLoading("PDF 준비중입니다...");
        root.postDelayed(() -> openPdfFromUriAsync(uri), 180);
    }

    private void openPdfFromFile(String path) {
        try {
            closePdf();
            File file = new File(path);
            currentPdfPath = file.getAbsolutePath();
            if (currentPdfFileName == null || currentPdfFileName.equals("PDF")) {
                currentPdfFileName = stripPdfExt(file.getName());
            }
            fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            pdfRenderer = new PdfRenderer(fileDescriptor);
            currentPageIndex = 0;
            recyclePageOverlays();
            showPage(currentPageIndex);
        } catch (Exception e) {
            hideLoading();
            Toast.makeText(this, "PDF를 열 수 없습니다: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void openPdfFromUri(Uri uri) {
        try {
            closePdf();
            currentPdfPath = uri.toString();
            fileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
            if (fileDescriptor == null) throw new java.io.IOException("파일을 열 수 없습니다.");
            pdfRenderer = new PdfRenderer(fileDescriptor);
            currentPageIndex = 0;
            recyclePageOverlays();
            showPage(currentPageIndex);
        } catch (Exception e) {
            hideLoading();
            Toast.makeText(this, "PDF를 열 수 없습니다: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private interface PdfFdOpener { ParcelFileDescriptor open() throws Exception; }

    /**
     * Sets the path and, if still the default, the name from the file, then leaves the rest to
     * openPdfAsync with a read-only file opener.
     */
    private void openPdfFromFileAsync(String path) {
        File file = new File(path);
        currentPdfPath = file.getAbsolutePath();
        if (currentPdfFileName == null || currentPdfFileName.equals("PDF")) {
            currentPdfFileName = stripPdfExt(file.getName());
        }
        openPdfAsync(() -> ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), currentPdfPath);
    }

    /**
     * The content Uri is opened read-only through the ContentResolver inside the worker thread.
     */
    private void openPdfFromUriAsync(Uri uri) {
        currentPdfPath = uri.toString();
        openPdfAsync(() -> getContentResolver().openFileDescriptor(uri, "r"), currentPdfPath);
    }

    /**
     * Clears the current document, then opens the descriptor and renderer and renders page 0 on a
     * background thread, posting the outcome back to the main thread, where it is either adopted,
     * reported as an error, or discarded as stale.
     */
    private void openPdfAsync(PdfFdOpener opener, String pathForError) {
        closePdf();
        recyclePageOverlays();
        // closePdf has already incremented the counter; this second increment gives the job its
        // own value. From 0, this job gets 2, and a later open moves it to 4, so this job's result
        // is discarded.
        final int seq = pdfOpenSeq.incrementAndGet();
        Thread t = new Thread(() -> {
            ParcelFileDescriptor fd = null;
            PdfRenderer renderer = null;
            Bitmap bmp = null;
            Exception err = null;
            try {
                fd = opener.open();
                if (fd == null) throw new java.io.IOException("파일을 열 수 없습니다.");
                renderer = new PdfRenderer(fd);

                PdfRenderer.Page page = null;
                try {
                    // Only page 0 is rendered here; that page is closed in the finally block so
                    // the renderer is handed over with no page open.
                    page = renderer.openPage(0);
                    bmp = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                    // The bitmap is filled with white first because its pixels start transparent,
                    // which would let the grey content background show where the page draws
                    // nothing.
                    bmp.eraseColor(Color.WHITE);
                    page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                } finally {
                    try { if (page != null) page.close(); } catch (Exception ignored) {}
                }
            } catch (Exception e) {
                err = e;
            }

            final ParcelFileDescriptor fdFinal = fd;
            final PdfRenderer rendererFinal = renderer;
            final Bitmap bmpFinal = bmp;
            final Exception errFinal = err;

            // Every outcome is handled on the main thread, because views and the shared renderer
            // fields are used only there.
            mainHandler.post(() -> {
                // A newer open or close happened meanwhile: discard this result
                if (seq != pdfOpenSeq.get()) {
                    try { if (bmpFinal != null && !bmpFinal.isRecycled()) bmpFinal.recycle(); } catch (Exception ignored) {}
                    try { if (rendererFinal != null) rendererFinal.close(); } catch (Exception ignored) {}
                    try { if (fdFinal != null) fdFinal.close(); } catch (Exception ignored) {}
                    return;
                }

                // On any error, every resource the worker opened is released here, since nothing
                // else holds it.
                if (errFinal != null || rendererFinal == null || bmpFinal == null) {
                    try { if (bmpFinal != null && !bmpFinal.isRecycled()) bmpFinal.recycle(); } catch (Exception ignored) {}
                    try { if (rendererFinal != null) rendererFinal.close(); } catch (Exception ignored) {}
                    try { if (fdFinal != null) fdFinal.close(); } catch (Exception ignored) {}
                    hideLoading();
                    Toast.makeText(this, "PDF를 열 수 없습니다: " + (errFinal != null ? errFinal.getMessage() : pathForError), Toast.LENGTH_LONG).show();
                    return;
                }

                // The main thread now owns the descriptor and renderer; closePdf is what later
                // closes them.
                fileDescriptor = fdFinal;
                pdfRenderer = rendererFinal;
                currentPageIndex = 0;
                releaseCurrentPageBitmap();
                currentPageBitmap = bmpFinal;
                pdfImageView.setImageBitmap(currentPageBitmap);
                // currentPage stays null here; the first page turn or save opens pages through the
                // renderer directly.
                drawingView.clear();
                updatePageInfo();
                hideLoading();
            });
        }, "PdfActivityOpen");
        t.start();
    }

    /**
     * storeCurrentOverlay keys by currentPageIndex, so it must run before the index changes or the
     * strokes would be filed under the new page.
     */
    private void showPageWithStore(int newIndex) {
        storeCurrentOverlay();
        currentPageIndex = newIndex;
        showPage(currentPageIndex);
    }

    /**
     * Renders a page for display, replaces the drawing layer with that page's saved overlay if one
     * exists, and always hides the loading overlay, even when rendering fails.
     */
    private void showPage(int index) {
        try {
            hideTextInput();

            // The previous page must be closed before opening another, or PdfRenderer refuses the
            // open.
            if (currentPage != null) currentPage.close();
            currentPage = pdfRenderer.openPage(index);

            releaseCurrentPageBitmap();
            currentPageBitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
            currentPageBitmap.eraseColor(Color.WHITE);
            currentPage.render(currentPageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            pdfImageView.setImageBitmap(currentPageBitmap);

            drawingView.clear();
            Bitmap overlay = pageOverlays.get(index);
            // Recycled bitmaps are skipped, leaving a blank layer rather than restoring from freed
            // pixels.
            if (overlay != null && !overlay.isRecycled()) drawingView.restoreOverlayBitmap(overlay);
            updatePageInfo();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "페이지 표시 실패", Toast.LENGTH_SHORT).show();
        } finally {
            hideLoading();
        }
    }

    /**
     * Exports the drawing layer at the page bitmap's pixel size into pageOverlays; an empty layer
     * removes and recycles any stored overlay for the page, so erased pages do not come back.
     */
    private void storeCurrentOverlay() {
        try {
            if (drawingView == null || currentPageBitmap == null) return;
            if (drawingView.isEmpty()) {
                recycleOverlay(currentPageIndex);
                return;
            }
            Bitmap overlay = drawingView.exportBitmap(currentPageBitmap.getWidth(), currentPageBitmap.getHeight());
            if (overlay != null) {
                Bitmap old = pageOverlays.put(currentPageIndex, overlay);
                // The replaced bitmap is recycled unless it is the same object, which keeps one
                // live bitmap per page.
                if (old != null && old != overlay && !old.isRecycled()) old.recycle();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Renders one page into a new white-filled bitmap in print mode; the page is closed in the
     * finally block even if rendering throws, so the next openPage can succeed.
     */
    private Bitmap renderPageBitmap(int index) throws java.io.IOException {
        PdfRenderer.Page page = null;
        Bitmap bitmap;
        try {
            page = pdfRenderer.openPage(index);
            bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
        } finally {
            if (page != null) page.close();
        }
        return bitmap;
    }

    /**
     * Nothing happens without an open document; otherwise every page is rebuilt into a new
     * PdfDocument with its overlay on top.
     */
    private void saveAnnotatedPdf() {
        if (pdfRenderer == null) {
            Toast.makeText(this, "저장할 PDF가 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The visible page's current strokes are stored first, so they are included in the output.
        storeCurrentOverlay();

        PdfDocument document = new PdfDocument();
        FileOutputStream fos = null;

        try {
            int count = pdfRenderer.getPageCount();

            // The displayed page is closed so renderPageBitmap can open each page in turn; the
            // finally block reopens it.
            if (currentPage != null) {
                try { currentPage.close(); } catch (Exception ignored) {}
                currentPage = null;
            }

            for (int i = 0; i < count; i++) {
                Bitmap base = renderPageBitmap(i);
                Bitmap overlay = pageOverlays.get(i);

                // Each output page matches the rendered page size, and PdfDocument page numbers
                // start at 1, hence i + 1.
                PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(base.getWidth(), base.getHeight(), i + 1).create();
                PdfDocument.Page page = document.startPage(info);
                Canvas canvas = page.getCanvas();
                canvas.drawBitmap(base, 0, 0, null);
                if (overlay != null) {
                    Rect src = new Rect(0, 0, overlay.getWidth(), overlay.getHeight());
                    Rect dst = new Rect(0, 0, base.getWidth(), base.getHeight());
                    // The overlay is scaled from its own size to the base size, so a layer
                    // exported at another size still covers the whole page.
                    canvas.drawBitmap(overlay, src, dst, null);
                }
                document.finishPage(page);
                // Each base bitmap is recycled once drawn, so only one full page bitmap is held at
                // a time during the loop.
                base.recycle();
            }

            // The output goes to Downloads/AIClass/PDF, which is created if it is missing.
            File outDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AIClass/PDF");
            if (!outDir.exists()) outDir.mkdirs();

            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA).format(new Date());
            // The name is the cleaned PDF name plus a fixed Korean suffix and a yyyyMMdd_HHmmss
            // stamp, so repeated saves get different files.
            File out = new File(outDir, safeFileName(currentPdfFileName) + "_작성본_" + timestamp + ".pdf");

            fos = new FileOutputStream(out);
            document.writeTo(fos);
            Toast.makeText(this, "새 PDF 저장됨\n" + out.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "PDF 저장 실패: " + e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            try { if (fos != null) fos.close(); } catch (Exception ignored) {}
            document.close();
            // This restores the display after the page was closed above; showPage also reloads the
            // drawing layer from pageOverlays.
            try { if (pdfRenderer != null) showPage(currentPageIndex); } catch (Exception ignored) {}
        }
    }

    /**
     * Remembers the tap point, clears the field and shows the box, then positions it after layout
     * so that it stays inside root near the tap.
     */
    private void showTextInputAt(float x, float y) {
        pendingTextX = x;
        pendingTextY = y;
        textEdit.setText("");
        textInputBox.setVisibility(View.VISIBLE);

        textInputBox.post(() -> {
            // Before the first layout the width and height are 0, so assumed sizes of 320x60 dp
            // are used.
            int boxW = textInputBox.getWidth() > 0 ? textInputBox.getWidth() : dp(320);
            int boxH = textInputBox.getHeight() > 0 ? textInputBox.getHeight() : dp(60);
            float newX = Math.max(dp(8), Math.min(x, root.getWidth() - boxW - dp(8)));
            float newY = y - boxH - dp(10);
            // The box is placed above the tap; if that comes within 78 dp of the top, it goes 16
            // dp below. At density 2, a tap at y=100 with a 120-pixel box gives -40, so it moves
            // to 132.
            if (newY < dp(78)) newY = y + dp(16);
            if (newY + boxH > root.getHeight() - dp(8)) newY = root.getHeight() - boxH - dp(8);
            textInputBox.setX(newX);
            textInputBox.setY(Math.max(dp(8), newY));
            textEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(textEdit, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /**
     * Blank or whitespace-only input only closes the box; otherwise the untrimmed text goes to the
     * drawing layer at the stored tap point.
     */
    private void applyPendingText() {
        String text = textEdit.getText() == null ? "" : textEdit.getText().toString();
        if (!text.trim().isEmpty()) {
            drawingView.addText(text, pendingTextX, pendingTextY);
            if (guideText != null) guideText.setText("글자 넣음: 다시 끌어 이동 가능");
        }
        hideTextInput();
        // A 350 ms guard, so a touch that follows the insertion does not open a new input box
        // straight away.
        ignoreTouchUntilMs = System.currentTimeMillis() + 350;
    }

    /**
     * Hides the box, closes the soft keyboard and drops focus; it is safe to call before
     * setupTextInputBox, since both views are checked for null.
     */
    private void hideTextInput() {
        if (textInputBox != null) textInputBox.setVisibility(View.GONE);
        if (textEdit != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
            textEdit.clearFocus();
        }
    }

    private void showColorPicker() {
        String[] colors = {"빨강", "파랑", "검정", "초록", "주황", "보라"};
        new AlertDialog.Builder(this)
                .setTitle("색상 선택")
                .setItems(colors, (dialog, which) -> {
                    // The order must match the names array, because the tapped index selects the
                    // color.
                    int[] colorValues = {0xFFFF0000, 0xFF0000FF, 0xFF000000, 0xFF00AA33, 0xFFFF9800, 0xFF8E24AA};
                    drawingView.setPaintColor(colorValues[which]);
                })
                .show();
    }

    private void updatePageInfo() {
        // With no document open, this shows "1 / 0".
        int total = pdfRenderer == null ? 0 : pdfRenderer.getPageCount();
        pageInfoText.setText((currentPageIndex + 1) + " / " + total);
    }

    private LinearLayout makeCapsule() {
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackground(makeRoundBg(0xCCFFFFFF, 0x22000000));
        layout.setPadding(dp(10), dp(8), dp(10), dp(8));
        layout.setElevation(dp(4));
        return layout;
    }

    /**
     * A stroke color of 0 means no border, so fully transparent black cannot be used as a border
     * color.
     */
    private GradientDrawable makeRoundBg(int fillColor, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(dp(14));
        if (strokeColor != 0) drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    private ImageButton createIconButton(String iconText) {
        ImageButton button = new ImageButton(this);
        button.setBackgroundColor(0x00000000);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Labels longer than one character, such as "PDF", get a smaller size of 22 dp instead of
        // 30 dp so they fit the 46 dp button.
        button.setImageBitmap(TextToBitmapConverter.convert(this, iconText, iconText.length() > 1 ? dp(22) : dp(30)));
        return button;
    }

    private void addWithStdLayout(LinearLayout layout, ImageButton button) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(46), dp(46));
        lp.setMarginStart(dp(5));
        button.setLayoutParams(lp);
        button.setPadding(dp(7), dp(7), dp(7), dp(7));
        layout.addView(button);
    }

    /**
     * On touch-down this records the offset between the target's position and the raw finger
     * position, so during moves the target keeps that offset and does not jump to the finger.
     */
    private void setupDrag(View handle, View target) {
        handle.setOnTouchListener(new View.OnTouchListener() {
            float dX;
            float dY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                View parent = (View) target.getParent();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        dX = target.getX() - event.getRawX();
                        dY = target.getY() - event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (parent == null) return false;
                        float margin = dp(8);
                        float newX = event.getRawX() + dX;
                        float newY = event.getRawY() + dY;
                        // The target stays at least 8 dp inside its parent on every side.
                        newX = Math.max(margin, Math.min(newX, parent.getWidth() - target.getWidth() - margin));
                        newY = Math.max(margin, Math.min(newY, parent.getHeight() - target.getHeight() - margin));
                        target.setX(newX);
                        target.setY(newY);
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    /**
     * Converts dp to pixels with rounding; at density 2.625, 46 dp becomes 121 pixels.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * For content Uris this reads DISPLAY_NAME from the provider; otherwise, or if the query
     * yields nothing, it uses the last path segment, and "PDF" if even that is null.
     */
    private String getDisplayName(Uri uri) {
        String result = null;
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) result = cursor.getString(index);
                }
            } catch (Exception ignored) {}
        }
        if (result == null) {
            result = uri.getLastPathSegment();
        }
        return result == null ? "PDF" : result;
    }

    private String stripPdfExt(String name) {
        if (name == null || name.trim().isEmpty()) return "PDF";
        String n = name.trim();
        // The match is case-insensitive, so "a.Pdf" becomes "a"; a bare ".pdf" becomes an empty
        // string.
        if (n.toLowerCase(Locale.ROOT).endsWith(".pdf")) n = n.substring(0, n.length() - 4);
        return n;
    }

    private String safeFileName(String name) {
        if (name == null || name.trim().isEmpty()) return "PDF";
        // Each backslash, slash, colon, asterisk, question mark, quote, angle bracket or pipe
        // becomes an underscore: "a/b:c" becomes "a_b_c".
        return name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    }

    /**
     * Releases the page, renderer and descriptor in that order, then drops the page bitmap and
     * every stored overlay, so nothing from the old document can reach the next one.
     */
    private void closePdf() {
        // The increment makes any open still running in the background discard its result.
        pdfOpenSeq.incrementAndGet();
        try { if (currentPage != null) currentPage.close(); } catch (Exception ignored) {}
        try { if (pdfRenderer != null) pdfRenderer.close(); } catch (Exception ignored) {}
        try { if (fileDescriptor != null) fileDescriptor.close(); } catch (Exception ignored) {}
        currentPage = null;
        pdfRenderer = null;
        fileDescriptor = null;
        releaseCurrentPageBitmap();
        recyclePageOverlays();
    }

    /**
     * Only detaches the bitmap from the view and drops the field's reference; the bitmap is not
     * recycled here.
     */
    private void releaseCurrentPageBitmap() {
        try {
            if (pdfImageView != null) {
                pdfImageView.setImageDrawable(null);
                pdfImageView.invalidate();
            }
        } catch (Exception ignored) {}
        currentPageBitmap = null;
    }

    /**
     * Removes one page's overlay and frees its pixels.
     */
    private void recycleOverlay(int index) {
        Bitmap bitmap = pageOverlays.remove(index);
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }

    /**
     * Recycles every stored overlay and empties the map; it is used whenever the document changes.
     */
    private void recyclePageOverlays() {
        for (Bitmap bitmap : pageOverlays.values()) {
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        }
        pageOverlays.clear();
    }

    @Override
    protected void onDestroy() {
        // The loading overlay is removed first, because a WindowManager view is not removed with
        // the activity's own views.
        hideLoading();
        storeCurrentOverlay();
        closePdf();
        instance = null;
        super.onDestroy();
    }
}
