/*
 * Shows a popup preview of a single document file: images load through Glide, PDFs are rasterised
 * one page at a time, and any other type gets a message plus a button to open it in another app. A
 * caller checks supportsPreview and then calls start, which packs the file's URI, MIME type, name,
 * size and modification time into the launching Intent. onCreate reads those extras back, fills
 * the header, and picks a preview branch from the MIME type or the file extension. PDF pages
 * render on a single background thread and are handed back to the main thread through a handler,
 * where a shared token drops results that are out of date. onDestroy queues the closing of the
 * renderer and its descriptor on that same thread.
 */
package com.rentanix.classhelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.bumptech.glide.Glide;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 파일 미리보기 화면 (팝업형)
 *
 * - 이미지: Glide로 즉시 렌더링
 * - PDF: PdfRenderer로 한 페이지씩 렌더링 (전체 래스터화 방지, 좌/우 버튼으로 이동)
 * - 그 외: "미리보기를 지원하지 않습니다 + [다른 앱으로 열기]"
 *
 * 사용법:
 *   if (FilePreviewActivity.supportsPreview(file)) FilePreviewActivity.start(context, file);
 */
public class FilePreviewActivity extends AppCompatActivity {

    /**
     * Intent extra keys shared by start and readExtras. The URI travels as a string and is parsed
     * back with Uri.parse.
     */
    private static final String EXTRA_URI      = "extra_uri";
    private static final String EXTRA_MIME     = "extra_mime";
    private static final String EXTRA_NAME     = "extra_name";
    private static final String EXTRA_SIZE     = "extra_size";
    private static final String EXTRA_MODIFIED = "extra_modified";

    private View cardView;
    private TextView tvTitle, tvMeta, tvMessage, tvPageInfo;
    private ImageView previewImage;
    private ImageButton btnClose;
    private Button btnPrev, btnNext, btnExternalOpen;

    /**
     * Delivers finished page bitmaps back to the UI thread, since views may only be touched there.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread means every openPage, render and close call on the PdfRenderer runs
     * one after another, never at the same time.
     */
    private final ExecutorService renderExecutor = Executors.newSingleThreadExecutor();

    private Uri fileUri;
    private String fileMime, fileName;
    private long fileSize, fileModified;

    /**
     * The renderer and its descriptor stay open for the activity's whole lifetime so pages can be
     * opened on demand. Both are nulled and closed only in onDestroy.
     */
    private PdfRenderer pdfRenderer;
    private ParcelFileDescriptor pdfFd;
    private int currentPageIndex = 0;
    /**
     * The bitmap currently shown, kept so it can be recycled when it is replaced or the screen
     * closes.
     */
    private Bitmap currentBitmap;
    /**
     * Generation counter. Each page request and onDestroy increments it, and a render result is
     * kept only if the value it captured is still current.
     */
    private volatile int renderToken = 0;

    /* ===== 정적 진입점 ===== */

    /** 미리보기를 지원하는 타입인지 (DocumentFile 버전) */
    public static boolean supportsPreview(@Nullable DocumentFile file) {
        // A null file is reported as unsupported rather than throwing.
        if (file == null) return false;
        return supportsPreview(file.getType(), file.getName());
    }

    /** 미리보기를 지원하는 타입인지 (MIME/이름 직접 판정) */
    public static boolean supportsPreview(@Nullable String mime, @Nullable String name) {
        // PDF is tested first, so a name like "x.pdf" with an image MIME type still counts as
        // supported.
        return isPdf(mime, name) || isImage(mime, name);
    }

    /** 파일 미리보기 Activity 시작 */
    public static void start(@NonNull Context context, @NonNull DocumentFile file) {
        Intent i = new Intent(context, FilePreviewActivity.class);
        Uri uri = file.getUri();
        // With no URI the extra is simply omitted. readExtras then leaves fileUri null, and
        // showPreview shows the "cannot identify file" message.
        if (uri != null) i.putExtra(EXTRA_URI, uri.toString());
        i.putExtra(EXTRA_MIME, file.getType());
        i.putExtra(EXTRA_NAME, file.getName());
        i.putExtra(EXTRA_SIZE, file.length());
        i.putExtra(EXTRA_MODIFIED, file.lastModified());
        // Starting an activity from a non-Activity context such as an Application or Service
        // requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /* ===== 수명주기 ===== */

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_preview);

        cardView = findViewById(R.id.previewCard);
        tvTitle = findViewById(R.id.previewTitle);
        tvMeta = findViewById(R.id.previewMeta);
        tvMessage = findViewById(R.id.previewMessage);
        tvPageInfo = findViewById(R.id.previewPageInfo);
        previewImage = findViewById(R.id.previewImage);
        btnPrev = findViewById(R.id.previewPrevButton);
        btnNext = findViewById(R.id.previewNextButton);
        btnExternalOpen = findViewById(R.id.previewOpenExternalButton);
        btnClose = findViewById(R.id.previewCloseButton);

        // 배경(루트)을 누르면 닫힘, 카드 본문 클릭은 소비해서 닫히지 않게 함
        findViewById(R.id.previewRoot).setOnClickListener(v -> finish());
        cardView.setOnClickListener(v -> { });

        btnClose.setOnClickListener(v -> finish());
        btnExternalOpen.setOnClickListener(v -> openWithExternalApp());
        btnPrev.setOnClickListener(v -> showPdfPage(currentPageIndex - 1));
        btnNext.setOnClickListener(v -> showPdfPage(currentPageIndex + 1));

        // The order matters: bindHeader and showPreview both read the fields that readExtras
        // fills.
        readExtras();
        bindHeader();
        showPreview();
    }

    private void readExtras() {
        Intent i = getIntent();
        String uriStr = i.getStringExtra(EXTRA_URI);
        if (!TextUtils.isEmpty(uriStr)) fileUri = Uri.parse(uriStr);
        fileMime = i.getStringExtra(EXTRA_MIME);
        fileName = i.getStringExtra(EXTRA_NAME);
        // Missing size or time defaults to 0. bindHeader then shows "0B" and leaves out the date.
        fileSize = i.getLongExtra(EXTRA_SIZE, 0);
        fileModified = i.getLongExtra(EXTRA_MODIFIED, 0);

        // When the name or type is missing, it falls back to the URI's last path segment and the
        // content resolver's type. A failure in the resolver leaves fileMime unset rather than
        // aborting.
        if (TextUtils.isEmpty(fileName) && fileUri != null) fileName = fileUri.getLastPathSegment();
        if (TextUtils.isEmpty(fileMime) && fileUri != null) {
            try { fileMime = getContentResolver().getType(fileUri); } catch (Exception ignore) { }
        }
    }

    private void bindHeader() {
        tvTitle.setText(TextUtils.isEmpty(fileName) ? "빠른보기" : fileName);
        String meta = humanSize(fileSize);
        if (fileModified > 0) {
            // Example: 1700000000000 ms is formatted as two-digit year, month, day, hour and
            // minute in the device's time zone, separated from the size by a middle dot.
            meta += " · " + new SimpleDateFormat("yy.MM.dd HH:mm", Locale.getDefault())
                    .format(new Date(fileModified));
        }
        tvMeta.setText(meta);
    }

    /* ===== 미리보기 분기 ===== */

    private void showPreview() {
        // With no URI, neither branch can load anything, so the message is shown straight away.
        if (fileUri == null) {
            showUnsupported("파일 정보를 확인할 수 없습니다.");
            return;
        }
        if (isPdf(fileMime, fileName)) {
            showPdfPreview();
        } else if (isImage(fileMime, fileName)) {
            showImagePreview();
        } else {
            showUnsupported("이 파일 형식은 빠른보기를 지원하지 않습니다.");
        }
    }

    /* ===== 이미지 ===== */

    private void showImagePreview() {
        setPagerVisible(false);
        tvMessage.setVisibility(View.GONE);
        previewImage.setVisibility(View.VISIBLE);
        previewImage.setBackgroundColor(Color.TRANSPARENT);
        try {
            Glide.with(getApplicationContext())
                    .load(fileUri)
                    .into(previewImage);
        } catch (Exception e) {
            showUnsupported("이미지 미리보기를 열 수 없습니다.");
        }
    }

    /* ===== PDF ===== */

    private void showPdfPreview() {
        setPagerVisible(true);
        tvMessage.setVisibility(View.GONE);
        previewImage.setVisibility(View.VISIBLE);
        // A white backdrop keeps transparent or unrendered areas of a PDF page readable. The image
        // branch uses a transparent backdrop instead.
        previewImage.setBackgroundColor(Color.WHITE);
        try {
            // The descriptor is stored in the field before the renderer is built, so onDestroy
            // still closes it if construction throws or the page count check fails.
            pdfFd = openParcelFileDescriptor(fileUri);
            if (pdfFd == null) { showUnsupported("PDF 파일을 열 수 없습니다."); return; }
            pdfRenderer = new PdfRenderer(pdfFd);
            if (pdfRenderer.getPageCount() <= 0) { showUnsupported("PDF 페이지가 없습니다."); return; }
            showPdfPage(0);
        } catch (Exception e) {
            showUnsupported("PDF 미리보기를 열 수 없습니다.");
        }
    }

    /** pageIndex 페이지를 비동기 렌더링. PdfRenderer는 페이지 하나만 동시에 열 수 있으므로
     *  연속 이동 시 이전 요청 결과는 renderToken으로 폐기한다. */
    private void showPdfPage(int pageIndex) {
        // Out-of-range requests, such as a Prev tap on page 0, are silently ignored, so the button
        // handlers need no bounds checks of their own.
        if (pdfRenderer == null || pageIndex < 0 || pageIndex >= pdfRenderer.getPageCount()) return;
        final int token = ++renderToken;
        currentPageIndex = pageIndex;
        updatePagerButtons();
        int total = pdfRenderer.getPageCount();
        // The page counter updates at once, before rendering starts. Example: index 2 of 5 pages
        // shows "3 / 5".
        tvPageInfo.setText((currentPageIndex + 1) + " / " + total);
        tvMessage.setVisibility(View.VISIBLE);
        tvMessage.setText("페이지 불러오는 중...");
        // The previous page is cleared immediately, so a stale page is never shown under the new
        // page number while loading.
        previewImage.setImageDrawable(null);

        renderExecutor.execute(() -> {
            Bitmap bmp = null;
            PdfRenderer.Page page = null;
            try {
                // Any failure, including an out-of-memory error during bitmap allocation, is
                // caught as a Throwable and leaves bmp null. The page is closed in finally because
                // only one page may be open at a time.
                page = pdfRenderer.openPage(pageIndex);
                bmp = renderPageBitmap(page);
            } catch (Throwable ignore) {
            } finally {
                if (page != null) { try { page.close(); } catch (Exception ignore) { } }
            }
            final Bitmap result = bmp;
            mainHandler.post(() -> {
                // Example: tapping Next twice quickly queues tokens 4 and 5. When result 4
                // arrives, renderToken is already 5, so that bitmap is recycled and only page 5's
                // result is displayed.
                if (isFinishing() || isDestroyed() || token != renderToken) {
                    if (result != null && !result.isRecycled()) result.recycle();
                    return;
                }
                // The old bitmap is detached and recycled before the new one is stored, so at most
                // one rendered page is kept on screen.
                releaseCurrentBitmap();
                currentBitmap = result;
                if (result == null) {
                    showUnsupported("페이지를 렌더링할 수 없습니다.");
                } else {
                    tvMessage.setVisibility(View.GONE);
                    previewImage.setVisibility(View.VISIBLE);
                    previewImage.setImageBitmap(result);
                }
            });
        });
    }

    private void updatePagerButtons() {
        int total = (pdfRenderer != null) ? pdfRenderer.getPageCount() : 0;
        btnPrev.setEnabled(currentPageIndex > 0);
        // Example: with 3 pages, index 0 enables only Next and index 2 enables only Prev. With no
        // renderer, total is 0 and both stay disabled except Prev at a positive index.
        btnNext.setEnabled(total > 0 && currentPageIndex < total - 1);
        tvPageInfo.setVisibility(total > 0 ? View.VISIBLE : View.GONE);
    }

    private void setPagerVisible(boolean visible) {
        int v = visible ? View.VISIBLE : View.GONE;
        btnPrev.setVisibility(v);
        btnNext.setVisibility(v);
        tvPageInfo.setVisibility(v);
    }

    /**
     * Used both for unsupported types and for every load or render failure. It hides the pager
     * controls so the message stands alone.
     */
    private void showUnsupported(@NonNull String msg) {
        setPagerVisible(false);
        previewImage.setImageDrawable(null);
        previewImage.setVisibility(View.GONE);
        tvMessage.setVisibility(View.VISIBLE);
        tvMessage.setText(msg);
    }

    /* ===== 유틸 ===== */

    @Nullable
    private ParcelFileDescriptor openParcelFileDescriptor(@NonNull Uri uri) {
        try {
            // Content URIs go through the resolver. File URIs and scheme-less paths are opened
            // directly, but only if the file exists. Every other case, or any exception, yields
            // null.
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                return getContentResolver().openFileDescriptor(uri, "r");
            }
            if ("file".equalsIgnoreCase(uri.getScheme()) || TextUtils.isEmpty(uri.getScheme())) {
                File f = new File(uri.getPath());
                if (f.exists()) return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            }
        } catch (Exception ignore) { }
        return null;
    }

    /** 화면 밀도 기준 배율로 페이지를 렌더. 너무 큰 페이지는 OOM 방지를 위해 총 픽셀 수 제한. */
    private Bitmap renderPageBitmap(@NonNull PdfRenderer.Page page) {
        float density = getResources().getDisplayMetrics().density;
        // The scale is never below 1.5. Example: density 1.0 gives 1.5, while density 3.0 gives
        // 4.05.
        float scale = Math.max(1.5f, density * 1.35f);
        int width = Math.max(1, Math.round(page.getWidth() * scale));
        int height = Math.max(1, Math.round(page.getHeight() * scale));
        // OOM 방지: 페이지당 최대 픽셀 수 제한 (~550만 px = ARGB 약 22MB)
        final long MAX_PIXELS = 5_500_000L;
        // Both sides shrink by 10% per pass until the area fits. Example: a 612x792 page at scale
        // 4.05 starts at 2479x3208, about 7.95M px. It passes through 2231x2887 and stops at
        // 2008x2598, about 5.22M px, roughly 21MB at 4 bytes per pixel.
        while ((long) width * height > MAX_PIXELS) {
            width = Math.max(1, Math.round(width * 0.9f));
            height = Math.max(1, Math.round(height * 0.9f));
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // PdfRenderer draws onto whatever is already in the bitmap, so it is filled with white
        // first, or pages with no background would come out transparent.
        bitmap.eraseColor(Color.WHITE);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        return bitmap;
    }

    private void openWithExternalApp() {
        if (fileUri == null) {
            Toast.makeText(this, "파일을 열 수 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Uri shareUri = toSharableUri(fileUri);
            String mime = !TextUtils.isEmpty(fileMime) ? fileMime : resolveMimeFromName(fileName);
            if (TextUtils.isEmpty(mime)) mime = "*/*";
            Intent yes = new Intent(Intent.ACTION_VIEW);
            yes.setDataAndType(shareUri, mime);
            // The read grant lets the receiving app open content URIs it would otherwise have no
            // permission for.
            yes.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(yes, "다른 앱으로 열기"));
        } catch (Exception e) {
            // This catches both a missing handler app and FileProvider rejecting a path that its
            // configuration does not cover.
            Toast.makeText(this, "이 파일을 열 수 없습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    /** file:// 경로를 FileProvider content:// 로 변환 */
    private Uri toSharableUri(@NonNull Uri raw) {
        // Only the file scheme is converted. Content URIs, and URIs with no scheme, are returned
        // unchanged.
        if (!"file".equalsIgnoreCase(raw.getScheme())) return raw;
        return FileProvider.getUriForFile(this, "com.wintech_android_app.aiclassstudent.fileprovider",
                new File(raw.getPath()));
    }

    @Nullable
    private static String resolveMimeFromName(@Nullable String name) {
        if (TextUtils.isEmpty(name)) return null;
        String ext = getLowerExt(name);
        if (TextUtils.isEmpty(ext)) return null;
        switch (ext) {
            case "pdf": return "application/pdf";
            case "png": return "image/png";
            case "jpg":
            case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            default: return null;
        }
    }

    private static boolean isPdf(@Nullable String mime, @Nullable String name) {
        // The MIME check is a substring match, so variants such as "application/x-pdf" also count.
        return (mime != null && mime.toLowerCase(Locale.getDefault()).contains("pdf"))
                || "pdf".equals(getLowerExt(name));
    }

    private static boolean isImage(@Nullable String mime, @Nullable String name) {
        if (mime != null && mime.toLowerCase(Locale.getDefault()).startsWith("image/")) {
            return true;
        }
        String ext = getLowerExt(name);
        // bmp is accepted here for preview even though resolveMimeFromName cannot map it to a
        // type.
        return "png".equals(ext) || "jpg".equals(ext) || "jpeg".equals(ext)
                || "gif".equals(ext) || "webp".equals(ext) || "bmp".equals(ext);
    }

    @Nullable
    private static String getLowerExt(@Nullable String name) {
        if (TextUtils.isEmpty(name)) return null;
        int dot = name.lastIndexOf('.');
        // Examples: "a.PDF" gives "pdf" and "archive.tar.gz" gives "gz". "notes." and "README"
        // give null because nothing follows a dot.
        if (dot < 0 || dot >= name.length() - 1) return null;
        return name.substring(dot + 1).toLowerCase(Locale.getDefault());
    }

    @NonNull
    private static String humanSize(long bytes) {
        // Each unit is 1024 of the previous one. Example: 1023 gives "1023B" and 1536 gives
        // "1.5KB". The decimal separator follows the default locale.
        if (bytes < 1024) return bytes + "B";
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format(Locale.getDefault(), "%.1fKB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024) return String.format(Locale.getDefault(), "%.1fMB", mb);
        return String.format(Locale.getDefault(), "%.2fGB", mb / 1024.0);
    }

    private void releaseCurrentBitmap() {
        if (currentBitmap == null) return;
        // The drawable is detached first, so the ImageView never tries to draw a recycled bitmap.
        try { previewImage.setImageDrawable(null); } catch (Exception ignore) { }
        try { if (!currentBitmap.isRecycled()) currentBitmap.recycle(); } catch (Exception ignore) { }
        currentBitmap = null;
    }

    @Override
    protected void onDestroy() {
        renderToken++; // 진행 중인 렌더 결과 폐기 유도
        releaseCurrentBitmap();
        // The renderer is closed before the descriptor it reads from. Both are closed on the
        // render thread, after any page render already queued or in progress has finished.
        final PdfRenderer renderer = pdfRenderer;
        final ParcelFileDescriptor fd = pdfFd;
        pdfRenderer = null;
        pdfFd = null;
        renderExecutor.execute(() -> {
            try { if (renderer != null) renderer.close(); } catch (Exception ignore) { }
            try { if (fd != null) fd.close(); } catch (Exception ignore) { }
        });
        // shutdown refuses new tasks but still runs the close task queued just above, so the
        // renderer and descriptor are closed after the activity is gone.
        renderExecutor.shutdown();
        super.onDestroy();
    }
}
