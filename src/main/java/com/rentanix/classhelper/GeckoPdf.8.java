package com.rentanix.classhelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;

public class GeckoPdf extends FrameLayout {

    /**
     * The field is static, so the path is shared by every instance.
     */
    public static String pdfPath;
    private String youtubePath = null;
    private String exePath = null;

    // [ANNOTATION] PDF 판서 관련 멤버 변수
    private PdfRenderer annotationRenderer;

    private PDFView pdfView;
    private FrameLayout annotationRoot;
    private ScrollView annotationScrollView;
    private TextView annotationPageInfoText;
    private LinearLayout annotationPenPanel;
    private TextView annotationButton;
    private TextView pageNumberTextView;
    private TextView annotationGuideText;
    private EditText annotationTextEdit;
    private LinearLayout annotationTextInputBox;
    private LinearLayout annotationMoreMenuPanel;
    private TextView annotationSubmitButton;
    private Toolbar toolbar_pdf;
    private BroadcastReceiver annotationFileSendPolicyReceiver;
    private Context annotationFileSendPolicyReceiverContext;
    private boolean annotationFileSendPolicyReceiverRegistered = false;
    private volatile boolean annotationSubmitInProgress = false;
    private volatile boolean annotationHasSuccessfulSubmit = false;
    private int annotationPageIndex = 0;
    private float pendingTextX = 0f;
    private float pendingTextY = 0f;
    private long ignoreTextTouchUntilMs = 0L;
    private boolean annotationApplyingText = false;
    private final Handler handler;

    // [ANNOTATION] 입력상자 위치를 기준으로 입력된 텍스트 적용
    private void applyAnnotationPendingTextFromButton() {
        String text = annotationTextEdit != null && annotationTextEdit.getText() != null
                ? annotationTextEdit.getText().toString()
                : "";
        float[] tapPoint = captureAnnotationTextInputPosition();
        applyAnnotationTextAt(text, tapPoint[0], tapPoint[1]);
    }

    // [ANNOTATION] 입력상자 생성 위치를 텍스트 생성 기준점으로 계산
    private float[] captureAnnotationTextInputPosition() {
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
                // This converts the page frame position from scroll-content coordinates to root
                // coordinates. For example, a page at y=1200 inside a scroll view at y=100 that is
                // scrolled by 900 sits at 1200 + 100 - 900 = 400.
                pageLeftInRoot += annotationScrollView.getX() - annotationScrollView.getScrollX();
                pageTopInRoot += annotationScrollView.getY() - annotationScrollView.getScrollY();
            }

            // 페이지 내부 좌표 계산
            float relativeX = absoluteStartX - pageLeftInRoot;
            float relativeY = absoluteStartY - pageTopInRoot;

            // 페이지 밖으로 벗어나지 않도록 범위만 제한
            float maxX = pageFrame.getWidth() > 0 ? pageFrame.getWidth() - dp(8) : relativeX;
            float maxY = pageFrame.getHeight() > 0 ? pageFrame.getHeight() - dp(8) : relativeY;

            // The lower bound is applied last, so on a page smaller than the margins it wins over
            // the maximum. The 24dp top margin keeps the text baseline below the page edge.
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
        if (annotationApplyingText) {
            return;
        }

        annotationApplyingText = true;

        try {
            // 호출받은 좌표를 클래스 변수에 최신화
            pendingTextX = tapX;
            pendingTextY = tapY;

            DrawingView dv = getActiveAnnotationDrawingView();

            // Blank text or a missing drawing view adds nothing, but the input is still closed.
            if (!text.trim().isEmpty() && dv != null) {
                dv.addText(text, pendingTextX, pendingTextY);

                if (annotationGuideText != null) {
                    annotationGuideText.setText("글자 넣음: 다시 끌어 이동 가능");
                }
            }

            hideAnnotationTextInput();
            // This opens a 450 ms window, longer than the 300 ms guard, in which text touches are
            // meant to be ignored, so the tap that closed the input does not reopen it.
            ignoreTextTouchUntilMs = System.currentTimeMillis() + 450L;
        } finally {
            if (annotationRoot != null) {
                // The re-entry guard stays set for 300 ms after the text is applied, so a second
                // confirm arriving just after (for example from the keyboard action and the button
                // together) is dropped. Without a root view there is nothing to post to, so the
                // guard is cleared at once.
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
            // This hands touch interception back to the scroll view so it can scroll again.
            if (annotationScrollView != null) annotationScrollView.requestDisallowInterceptTouchEvent(false);
        } catch (Throwable ignored) {
        }
    }

    private void updateAnnotationPageInfo() {
        int pageCount = annotationRenderer != null ? annotationRenderer.getPageCount() : 0;

        // 페이지 정보 (1 / N 형식)
        if (annotationPageInfoText != null) {
            // Without a renderer the count is 0, which shows "1 / 0".
            annotationPageInfoText.setText((annotationPageIndex + 1) + " / " + pageCount);
        }

        // 작성 화면이 보일 때 페이지 번호 표시 (작성 1 / N 형식)
        if (pageNumberTextView != null && annotationRoot != null && annotationRoot.getVisibility() == VISIBLE) {
            pageNumberTextView.setText("작성 " + (annotationPageIndex + 1) + " / " + pageCount);
        }
    }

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
                // PDFView pages are 0-based, hence the +1.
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

    private void toggleAnnotationMoreMenu() {
        if (annotationMoreMenuPanel == null) return;
        if (annotationMoreMenuPanel.getVisibility() == VISIBLE) {
            annotationMoreMenuPanel.setVisibility(GONE);
        } else {
            // Opening this menu closes the pen panel, so at most one of them is shown.
            if (annotationPenPanel != null) annotationPenPanel.setVisibility(GONE);
            annotationMoreMenuPanel.setVisibility(VISIBLE);
            // The menu is raised above sibling views so it is not covered.
            annotationMoreMenuPanel.bringToFront();
        }
    }

    private void hideAnnotationMoreMenu() {
        if (annotationMoreMenuPanel != null) annotationMoreMenuPanel.setVisibility(GONE);
    }

    private void updateAnnotationSubmitButtonVisibility() {
        try {
            if (annotationSubmitButton == null) return;
            // The button shows only for PDF answer content when student file sending is allowed.
            // Among visible states, in progress comes before complete, and complete before submit
            // or resubmit.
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
            // On any error the button is hidden rather than left in a stale state.
            if (annotationSubmitButton != null) annotationSubmitButton.setVisibility(GONE);
        }
    }

    private void setAnnotationSubmitButtonText(String text) {
        if (annotationSubmitButton == null) return;
        annotationSubmitButton.setText(text);
        // Labels longer than 2 characters get 12sp, so "재제출" (3 characters) is smaller than "제출"
        // (16sp).
        annotationSubmitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, text != null && text.length() > 2 ? 12f : 16f);
    }

    private boolean isStudentFileSendAllowedForAnnotation() {
        try {
            Context context = getSafeAnnotationContext();
            return context != null && HostFileTransferManager.isStudentFileSendAllowed(context);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private Context getSafeAnnotationContext() {
        Context context = getContext();
        if (context != null) return context;
        return App.CTX;
    }

    private boolean isPdfAnswerProblemContent() {
        try {
            String currentFile = !TextUtils.isEmpty(pdfPath) ? pdfPath : XmlProcessor.get교재파일();
            // ".pdf" may appear anywhere in the path, not only as the suffix, so "a.pdf.tmp" also
            // passes.
            if (TextUtils.isEmpty(currentFile) || !currentFile.toLowerCase(Locale.ROOT).contains(".pdf")) {
                return false;
            }
            // Entries may be null. looksLikePdfAnswerProblemFile returns false for them.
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

    private boolean looksLikePdfAnswerProblemFile(String path) {
        if (path == null) return false;
        try {
            String clean = path.trim();
            if (clean.isEmpty()) return false;
            String lower = clean.toLowerCase(Locale.ROOT);
            // Markers in the path itself match without opening the file.
            if (lower.contains("pdf_answer_sheet") || lower.contains("go_pdf_question") || lower.contains("gopdfquestion")) {
                return true;
            }
            // URLs are never opened as local files.
            if (lower.startsWith("http://") || lower.startsWith("https://")) return false;
            File file = new File(clean);
            // Relative paths are resolved against the app's internal files directory.
            if (!file.isAbsolute()) file = new File(getContext().getFilesDir(), clean);
            if (!file.exists() || !file.isFile() || file.length() <= 0L) return false;
            // 파일 앞부분(최대 256KB)만 읽어 표식 문자열 검사
            long maxRead = Math.min(file.length(), 262144L);
            StringBuilder sb = new StringBuilder((int) maxRead);
            char[] buffer = new char[4096];
            long readTotal = 0L;
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                int n;
                // The read happens before the limit check, so one more buffer may be read after
                // the limit is reached. Its characters are not appended.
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

    private void registerAnnotationFileSendPolicyReceiver() {
        try {
            // The flag stops a second registration when the view is attached again.
            if (annotationFileSendPolicyReceiverRegistered) return;
            Context context = getSafeAnnotationContext();
            // The receiver is registered on the application context and that context is stored, so
            // unregistering later uses the same context it was registered with.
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
                                    // When sending is switched off, any pending submit
                                    // confirmation is removed as well.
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
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
            ContextCompat.registerReceiver(applicationContext, annotationFileSendPolicyReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            annotationFileSendPolicyReceiverContext = applicationContext;
            annotationFileSendPolicyReceiverRegistered = true;
        } catch (Throwable e) {
            Log.w("PDFAnnotate", "register file send policy receiver failed", e);
        }
    }

    private void unregisterAnnotationFileSendPolicyReceiver() {
        if (!annotationFileSendPolicyReceiverRegistered) return;
        try {
            Context context = annotationFileSendPolicyReceiverContext != null ? annotationFileSendPolicyReceiverContext : getSafeAnnotationContext();
            if (context != null && annotationFileSendPolicyReceiver != null) {
                context.unregisterReceiver(annotationFileSendPolicyReceiver);
            }
        } catch (Throwable ignored) {
        }
        // The flags are reset even if unregistering threw, so the next attach registers again.
        annotationFileSendPolicyReceiverRegistered = false;
        annotationFileSendPolicyReceiverContext = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerAnnotationFileSendPolicyReceiver();
        // The policy may have changed while the view was detached, so the button state is
        // recomputed on attach.
        updateAnnotationSubmitButtonVisibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        unregisterAnnotationFileSendPolicyReceiver();
        super.onDetachedFromWindow();
    }

    private LinearLayout makeCapsule() {
        LinearLayout box = new LinearLayout(getContext());
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setBackground(makeRoundBg(0xCCFFFFFF, 0x22000000));
        box.setPadding(dp(10), dp(8), dp(10), dp(8));
        box.setElevation(dp(4));
        return box;
    }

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

    private GradientDrawable makeRoundBg(int color, int strokeColor) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(12));
        // A stroke color of 0 means no border at all, not a transparent one.
        if (strokeColor != 0) d.setStroke(dp(1), strokeColor);
        return d;
    }

    private void setupAnnotationDrag(View handle, View target) {
        handle.setOnTouchListener(new OnTouchListener() {
            float dX, dY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View p = (View) target.getParent();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // The offset between the view position and the raw finger position is
                        // kept, so the view moves with the finger without jumping.
                        dX = target.getX() - event.getRawX();
                        dY = target.getY() - event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // A view without a parent has no bounds to clamp against, so the move is
                        // not handled.
                        if (p == null) return false;
                        float m = dp(8);
                        float nx = event.getRawX() + dX;
                        float ny = event.getRawY() + dY;
                        // The view is clamped to an 8dp margin inside its parent. For example,
                        // with a parent of 1000 px, a target of 300 px and m=16, x stays within
                        // [16, 684]. If the parent is too small, the lower bound wins.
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

    private int dp(int v) {
        // Values are rounded to whole pixels. For example, at density 2.75, dp(54) = 148.5, which
        // rounds to 149.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private String stripPdfExt(String n) {
        if (n == null || n.trim().isEmpty()) return "PDF";
        n = n.trim();
        // Only a trailing ".pdf" is removed, matched case-insensitively, so "Book.PDF" becomes
        // "Book". Null or blank input becomes "PDF".
        return n.toLowerCase(Locale.ROOT).endsWith(".pdf") ? n.substring(0, n.length() - 4) : n;
    }

    private String safeFileName(String n) {
        if (n == null || n.trim().isEmpty()) return "PDF";
        // Characters not allowed in file names are replaced with "_", so "a/b:c" becomes "a_b_c".
        // Trimming happens after the replacement.
        return n.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    }

    private void setupTextbookResizeTitleShortcut() {
        try {
            if (toolbar_pdf == null) return;
            toolbar_pdf.setOnClickListener(v -> requestTextbookResizeFromTitle());
            toolbar_pdf.setClickable(true);
            // The toolbar takes clicks without taking focus.
            toolbar_pdf.setFocusable(false);
            // Binding is deferred to a later message-loop turn, after the current setup has
            // finished.
            toolbar_pdf.post(() -> bindTextbookResizeShortcutToTitleViews(toolbar_pdf));
        } catch (Throwable e) {
            Log.w("SplitResize", "setupTextbookResizeTitleShortcut failed", e);
        }
    }

}
