package com.rentanix.classhelper;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class GeckoPdf extends FrameLayout {

    /**
     * Static, so it is shared by every instance. It is the source file used when
     * annotationSourceFilePath is empty.
     */
    public static File pdfFile_in = null;

    private final Handler handler;
    private PdfRenderer annotationRenderer;
    private FrameLayout annotationSaveConfirmOverlay;
    private FrameLayout annotationSubmitConfirmOverlay;
    /**
     * These flags are volatile because the save runs on a separate thread and writes must be
     * visible across threads.
     */
    private volatile boolean annotationSubmitInProgress = false;
    private volatile boolean annotationHasSuccessfulSubmit = false;
    private volatile int annotationChangeGeneration = 0;
    private String annotationSourceFilePath = "";
    private FrameLayout annotationExitConfirmOverlay;
    private FrameLayout annotationRoot;
    private int annotationPageIndex = 0;

    /**
     * Maps a page index to that page's annotation bitmap. A plain HashMap, so the save thread gets
     * a copy rather than this map.
     */
    private final java.util.Map<Integer, Bitmap> annotationPageOverlays = new java.util.HashMap<>();

    private void showAnnotationSaveConfirmOverlay() {
        try {
            if (annotationRenderer == null) {
                Toast.makeText(getContext(), "저장할 PDF가 없습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Removes any earlier save dialog so that repeated taps do not stack copies.
            removeAnnotationSaveConfirmOverlay();

            FrameLayout host = new FrameLayout(getContext());
            // A clickable, focusable host takes all touches, so the page beneath cannot be drawn
            // on while the dialog is open.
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

            // Before the first layout the root width is 0, so the display width is used. The
            // result is the width minus dp(64), clamped between dp(340) and dp(460).
            int modalMaxWidth = annotationRoot != null && annotationRoot.getWidth() > 0
                    ? annotationRoot.getWidth()
                    : getResources().getDisplayMetrics().widthPixels;
            int modalWidth = Math.min(dp(460), Math.max(dp(340), modalMaxWidth - dp(64)));
            LayoutParams modalLp = new LayoutParams(modalWidth, -2, Gravity.CENTER);
            host.addView(modal, modalLp);

            annotationSaveConfirmOverlay = host;
            // annotationRoot is not null-checked here. A null root throws, and the catch below
            // handles it.
            annotationRoot.addView(host, new FrameLayout.LayoutParams(-1, -1));
            // Keeps the dialog above any children added to the root earlier.
            host.bringToFront();
        } catch (Throwable e) {
            Log.e("PDFAnnotate", "save confirm overlay failed", e);
            saveAnnotatedPdfInOverlay();
        }
    }

    /**
     * Detaches the dialog from whatever parent holds it and always clears the field. It can be
     * called when no dialog is shown, and removal errors are ignored.
     */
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

    private void showAnnotationSubmitConfirmOverlay() {
        try {
            if (annotationRenderer == null) {
                Toast.makeText(getContext(), "제출할 PDF가 없습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Submitting is only offered on a PDF problem screen. The button visibility is
            // refreshed so it matches this rule.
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


            // Refuses when a submit has already succeeded and nothing has changed since.
            if (isAnnotationSubmitCompleteWithoutChanges()) {
                Toast.makeText(getContext(), "이미 제출한 내용입니다. 수정 후 다시 제출할 수 있습니다.", Toast.LENGTH_SHORT).show();
                updateAnnotationSubmitButtonVisibility();
                return;
            }
            // Read once when the dialog is built. It picks the title, message and button label for
            // a first submit or a resubmit.
            final boolean resubmitMode = annotationHasSuccessfulSubmit;

            // Drops any open save dialog and any older submit dialog before building a new one.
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
                // Permission is checked again at click time because the teacher may revoke it
                // while the dialog is open.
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
            Toast.makeText(getContext(), "제출 확인창을 열 수 없습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same contract as the save dialog removal: it detaches if attached, ignores errors and always
     * clears the field.
     */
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

    private void showAnnotationExitConfirmOverlay() {
        try {
            // With no visible annotation root, there is nothing to show the dialog on, so
            // annotation mode is exited directly.
            if (annotationRoot == null || annotationRoot.getVisibility() != VISIBLE) {
                exitAnnotationMode();
                return;
            }

            // Clears every other dialog first, so at most one confirmation is ever on screen.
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

    /**
     * Same contract as the other removals: it detaches if attached, ignores errors and always
     * clears the field.
     */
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
     * A plain save to the outgoing-files folder with nothing sent to the teacher.
     */
    private void saveAnnotatedPdfInOverlay() {
        saveAnnotatedPdfInOverlay(false);
    }

    /**
     * Shared path for save and submit. For a submit it rejects while another submit is running,
     * when sending is not allowed, or when nothing changed since the last successful submit. It
     * then snapshots the state and hands it to a background thread.
     */
    private void saveAnnotatedPdfInOverlay(boolean submitToTeacher) {
        if (annotationRenderer == null) {
            Toast.makeText(getContext(), submitToTeacher ? "제출할 PDF가 없습니다." : "저장할 PDF가 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Rechecks what the submit dialog already checked, because this method can also be reached
        // after the dialog has closed and the state may have changed.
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
            // Set before any work starts, so the guards here and in the submit dialog turn away a
            // second submit while this one runs.
            annotationSubmitInProgress = true;
            updateAnnotationSubmitButtonVisibility();
        }

        // Must run before the map is copied below, or the strokes on the current page would be
        // missing from the saved file.
        storeAnnotationCurrentOverlay();

        if (submitToTeacher) {
            showAnnotationBusyOverlay("PDF 저장 및 제출중입니다...", "작성한 PDF를 저장한 뒤 선생님께 전송합니다.");
        } else {
            showAnnotationSavingOverlay();
        }

        // Source priority is the annotation's own path, then pdfFile_in, then an empty string when
        // neither is set.
        String sourceFilePath = !TextUtils.isEmpty(annotationSourceFilePath)
                ? annotationSourceFilePath
                : (pdfFile_in != null ? pdfFile_in.getAbsolutePath() : "");
        String fileName = buildAnnotationOutputFileName();
        // The page open at save time is captured here for the background save.
        int startPage = annotationPageIndex;
        // Shallow copy of the page-to-overlay map for the save thread, so later edits on the UI
        // thread cannot change which pages are saved. The map is copied; the Bitmap objects inside
        // it are not.
        final java.util.Map<Integer, Bitmap> overlaysForSave = new java.util.HashMap<>(annotationPageOverlays);
        // Records the change generation seen at snapshot time when submitting. A plain save passes
        // -1.
        final int saveGeneration = submitToTeacher ? annotationChangeGeneration : -1;

        // The save runs on a new thread after a 180 ms delay, so this method returns at once and
        // the busy or saving overlay shown above goes on screen before the work starts.
        handler.postDelayed(() -> new Thread(() -> saveAnnotatedPdfInOverlayBackground(
                sourceFilePath,
                fileName,
                startPage,
                overlaysForSave,
                submitToTeacher,
                saveGeneration
        ), "GeckoPdfAnnotationSave").start(), 180L);
    }

}
