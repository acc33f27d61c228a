package com.rentanix.classhelper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;
import androidx.documentfile.provider.DocumentFile;

import com.github.barteksc.pdfviewer.PDFView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

public class GeckoPdf extends FrameLayout {
    /**
     * Shared by every instance; used as the source PDF and for the output name whenever
     * annotationSourceFilePath is empty.
     */
    public static File pdfFile_in;
    private android.graphics.pdf.PdfRenderer annotationRenderer;
    private FrameLayout annotationRoot;
    private PDFView pdfView;
    // ✅ 중복 제출 방지 플래그
    private volatile boolean annotationSubmitInProgress = false;

    // ✅ PDF 수정사항 자동 제출 방지용 상태값
    // - 마지막 성공 제출 기준으로 필기/주석 변화가 생겼는지 추적
    private volatile boolean annotationChangedAfterSuccessfulSubmit = true;
    /**
     * Bumped per edit; a submission records the generation it was built from, so edits made while
     * it runs are still seen as unsubmitted.
     */
    private volatile int annotationChangeGeneration = 0;
    /**
     * Starts at -1 so that no generation, including 0, counts as already submitted.
     */
    private volatile int annotationLastSubmittedChangeGeneration = -1;
    private String annotationSourceFilePath = "";
    private int annotationPageIndex = 0;
    private final Handler handler;

    /**
     * The bitmap's pixel size may differ from pageWidth/pageHeight; the save path scales the
     * bitmap into the page size, so only the page size decides the output page.
     */
    private static class RenderedAnnotationPage {
        final android.graphics.Bitmap bitmap;
        final int pageWidth;
        final int pageHeight;

        RenderedAnnotationPage(android.graphics.Bitmap bitmap, int pageWidth, int pageHeight) {
            this.bitmap = bitmap;
            this.pageWidth = pageWidth;
            this.pageHeight = pageHeight;
        }
    }

    /**
     * All UI work goes through handler.post, so this can run off the UI thread. Every path,
     * including the duplicate-submit early return and the failure path, posts one callback that
     * hides the loading overlay and redraws showPageAfterSave.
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

            if (sourceFile == null || !sourceFile.exists()) {
                throw new IOException("PDF \ud30c\uc77c\uc744 \ucc3e\uc744 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
            }

            // The signature is built only when submitting; a plain save leaves it empty.
            String submitSignature = "";
            if (submitAfterSave) {
                submitSignature = buildAnnotationSubmitSignature(sourceFile, pageOverlayBitmaps);
            }

            // Nothing is rendered or written here. The flag is cleared and this generation is
            // recorded, and the changed flag stays true only if edits arrived after
            // submitChangeGeneration was taken.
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

            // Opened read-only. The finally block closes renderer and descriptor, and also closes
            // outputDocument on the early return above.
            pfd = android.os.ParcelFileDescriptor.open(sourceFile, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new android.graphics.pdf.PdfRenderer(pfd);
            int pageCount = renderer.getPageCount();

            android.graphics.Paint bitmapPaint = createAnnotationBitmapPaint();

            // Each rendered bitmap is recycled in the inner finally, even when a page fails, so
            // only one full page bitmap is held at a time.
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

                    // Output pages keep the source page size and use 1-based page numbers.
                    PdfDocument.Page out = outputDocument.startPage(pageInfo);
                    Canvas canvas = out.getCanvas();
                    RectF dst = new RectF(0, 0, page.pageWidth, page.pageHeight);
                    android.graphics.Rect src = new android.graphics.Rect(0, 0, rendered.getWidth(), rendered.getHeight());
                    canvas.drawBitmap(rendered, src, dst, bitmapPaint);

                    // The overlay is stretched to the same rectangle as the page, so it lines up
                    // whatever its pixel size. A missing or recycled overlay leaves that page
                    // without ink. Overlays are never recycled here; the caller keeps them.
                    if (overlay != null && !overlay.isRecycled()) {
                        android.graphics.Rect overlaySrc = new android.graphics.Rect(0, 0, overlay.getWidth(), overlay.getHeight());
                        canvas.drawBitmap(overlay, overlaySrc, dst, bitmapPaint);
                    }
                    outputDocument.finishPage(out);
                } finally {
                    if (rendered != null && !rendered.isRecycled()) rendered.recycle();
                }
            }

            // 512 KiB is only the starting capacity; the buffer grows as needed.
            outputBuffer = new ByteArrayOutputStream(512 * 1024);
            outputDocument.writeTo(outputBuffer);

            // The whole document is serialized before any file is created, so a writeTo failure
            // leaves nothing in the send folder.
            java.io.File sentFile = writeAnnotationToSendFolder(suggestedFileName, outputBuffer.toByteArray());
            if (sentFile == null) {
                throw new IOException("\ubcf4\ub0bc\ud30c\uc77c \uc800\uc7a5 \uc2e4\ud328");
            }

            final String finalSubmitSignature = submitSignature;

            handler.post(() -> {
                hideAnnotationLoadingOverlay();
                markAnnotationFileButtonVisible();
                broadcastAnnotationSendFolderUpdated();
                boolean startedSubmit = false;
                if (submitAfterSave) {
                    startedSubmit = submitAnnotationFileToTeacher(sentFile);
                    if (startedSubmit) {
                        // When the transfer started, annotationSubmitInProgress is left set; it is
                        // cleared only on the refusal branch.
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
                    if (annotationRenderer != null) showAnnotationPage(showPageAfterSave);
                } catch (Exception ignored) {}
                if (submitAfterSave && !startedSubmit) {
                    annotationSubmitInProgress = false;
                }
                updateAnnotationSubmitButtonVisibility();
            });

        } catch (Exception ex) {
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
                // A failed plain save leaves the submit flag as it was.
                if (submitAfterSave) annotationSubmitInProgress = false;
                updateAnnotationSubmitButtonVisibility();
            });
        } finally {
            try { if (outputBuffer != null) outputBuffer.close(); } catch (Exception ignored) {}
            try { if (renderer != null) renderer.close(); } catch (Exception ignored) {}
            try { if (pfd != null) pfd.close(); } catch (Exception ignored) {}
            try { outputDocument.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Returns true only when a transfer was actually started. Permission is checked before the
     * file. An available OverlayService takes over the whole submit; otherwise the local queue
     * path below is used.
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

        OverlayService overlayService = findOverlayServiceContext(getContext());
        if (overlayService != null) {
            return overlayService.submitPdfAnswerFileToTeacher(pdfFile);
        }

        try {
            if (appCtx == null) return false;

            // Refused while another transfer runs, so the queue reset below never happens during
            // that transfer.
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
     * Returns null after showing a toast on any failure; the caller turns null into an
     * IOException.
     */
    private File writeAnnotationToSendFolder(String fileName, byte[] data) {
        try {
            // An empty folder setting, one without the literal checked here, or one equal to that
            // literal alone is replaced by the default path.
            if (TextUtils.isEmpty(App.USERSENDDIR) || !App.USERSENDDIR.contains("\ubcf4\ub0bc\ud30c\uc77c") || "\ubcf4\ub0bc\ud30c\uc77c".equals(App.USERSENDDIR.trim())) {
                App.USERSENDDIR = "AI \ud074\ub798\uc2a4 \uacf5\uc720\ud3f4\ub354/\ubcf4\ub0bc\ud30c\uc77c";
            }

            String sendParentPath = App.buildFolderPath(App.USERSENDDIR);
            File sendParent = new File(sendParentPath);
            // The mkdirs result is ignored; the existence and directory check below decides.
            if (!sendParent.exists()) sendParent.mkdirs();
            if (!sendParent.exists() || !sendParent.isDirectory()) {
                Toast.makeText(getContext(), "\ubcf4\ub0bc\ud30c\uc77c\ud3f4\ub354\ub97c \uc5f4 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_LONG).show();
                return null;
            }

            // Never overwrites an existing file in the send folder.
            File outFile = uniqueAnnotationFile(sendParent, fileName);
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                fos.write(data);
                fos.flush();
            }
            return outFile;
        } catch (Exception e) {
            Log.e("PDFAnnotate", "write to send folder failed", e);
            Toast.makeText(getContext(), "\ubcf4\ub0bc\ud30c\uc77c\ud3f4\ub354 \uc800\uc7a5 \uc2e4\ud328: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return null;
        }
    }

    /**
     * Each step has its own guard, so one failure does not skip the rest.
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

    /**
     * Opens 250 ms later. If the direct request throws, a broadcast is sent instead.
     */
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

    private void broadcastAnnotationSendFolderUpdated() {
        try {
            Intent intent = new Intent("com.rentanix.ACTION_FILE_DIR_UPDATED");
            intent.putExtra("dir", "send");
            getContext().sendBroadcast(intent);
        } catch (Exception ignored) {}
    }

    /**
     * With source "lesson.pdf" and a student name "Student One", the result is
     * "lesson_StudentOne.pdf", provided safeFileName leaves those characters as they are. Without
     * a source path the base is "PDF".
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
     * PUSER_NAME is used first and USR_NAME is the fallback. A name equal to the literal checked
     * below, or any exception, gives no suffix.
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
     * If "a.pdf" exists, "a (2).pdf" through "a (999).pdf" are tried, then a millisecond-timestamp
     * prefix is used.
     */
    private File uniqueAnnotationFile(File parent, String fileName) {
        String baseName = TextUtils.isEmpty(fileName) ? "PDF.pdf" : safeFileName(fileName);
        // The extension check ignores case, so "A.PDF" keeps its own extension.
        if (!baseName.toLowerCase(Locale.ROOT).endsWith(".pdf")) baseName = baseName + ".pdf";

        File target = new File(parent, baseName);
        if (!target.exists()) return target;

        // Cutting four characters is safe because baseName always ends in ".pdf" in some case
        // here.
        String stem = baseName.substring(0, baseName.length() - 4);
        for (int i = 2; i < 1000; i++) {
            File next = new File(parent, stem + " (" + i + ").pdf");
            if (!next.exists()) return next;
        }
        return new File(parent, System.currentTimeMillis() + "_" + baseName);
    }

    /**
     * The current overlay is stored before the PDF is closed so the last strokes are kept. The
     * whole body shares one try, so a failure part way skips the remaining steps, including
     * restoring the source view.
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
                // Returns the source viewer to the page last shown in annotation mode.
                try { pdfView.jumpTo(annotationPageIndex, false); } catch (Exception ignored) {}
            }
            // Cleared so a later output name falls back to pdfFile_in.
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

}
