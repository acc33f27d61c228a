package com.rentanix.classhelper;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import java.io.File;
import java.io.RandomAccessFile;

public class GeckoPdf extends FrameLayout {
    private PDFView pdfView;
    private WebView internetwebView;
    private TextView pageNumberTextView;
    private XmlProcessor xmlProcessor = null;
    public static String pdfPath;
    private String youtubePath = null;
    private String exePath = null;

    public static int pdfPage;
    private String lastOpenedPdfPath = null;

    private Toolbar toolbar_pdf;
    private volatile boolean isExpanded = false;

    private int pdfReadyAttempts;
    private final Handler handler;
    private boolean isLoadingPdf; // 중복 호출 방지

    private FrameLayout annotationRoot;

    private PdfRenderer annotationRenderer;
    public static File pdfFile_in;

    private static class AnnotationLockableScrollView extends ScrollView {
        private boolean scrollingEnabled = true;

        public AnnotationLockableScrollView(Context context) {
            super(context);
        }

        public void setScrollingEnabled(boolean enabled) {
            scrollingEnabled = enabled;
        }

        /**
         * Returning false from both methods while scrolling is disabled keeps the ScrollView from
         * taking touch events, so they stay with its children.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (!scrollingEnabled) return false;
            return super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (!scrollingEnabled) return false;
            return super.onTouchEvent(ev);
        }
    }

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
     * Walks the ContextWrapper chain to find the service hosting this view. It stops after 8
     * levels, on a non-wrapper, or when a base context returns itself, so a looping chain cannot
     * spin forever.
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

    private void onRefreshButtonClicked(PDFView pdfView) {
        try {
            if (pdfFile_in != null) {
                // The counter is reset so that a manual refresh gets the full set of retries.
                pdfReadyAttempts = 0;
                tryLoadPdfWithGuards(); // 안전 로드
            } else {
                Toast.makeText(getContext(), "PDF 파일 경로를 찾을 수 없습니다.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {e.printStackTrace();}
    }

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

    public void goToQuestion(int questionNumber, int pdfPageNumber, float pdfYRatio) {
        goToQuestion(questionNumber, pdfPageNumber, pdfYRatio, -1);
    }

    /**
     * Annotation mode is used only when its root is visible and a renderer is open. Otherwise
     * PDFView is required. pdfPageNumber is 1-based, and 0 or below means "estimate from
     * questionNumber". A negative ratio means the top of the page.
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

            // Falls back to 1 page if the count cannot be read, so the clamping below always
            // leaves the index at 0.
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
            if (targetPage >= totalPages) targetPage = totalPages - 1;

            // 음수면 페이지 꼭대기로 이동, 0.0~1.0이면 해당 문제 추정 위치로 이동
            final float finalYRatio = normalizeYRatio(pdfYRatio, questionNumber, totalPages, totalQuestionCount);

            if (annotationMode) {
                final int finalTargetPage = targetPage;
                handler.post(() -> {
                    try {
                        storeAnnotationCurrentOverlay();
                        setAnnotationActivePage(finalTargetPage);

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
     * The default is 10 questions per page whenever the total count is unknown or the document has
     * one page. Example: 20 questions over 10 pages gives ceil(2.0) = 2 per page, so question 5
     * maps to index (5-1)/2 = 2. The result is always clamped into 0..totalPages-1.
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
     * Values above 1 are taken as percentages, so 45 becomes 0.45. Values above 100 end up clamped
     * to 1.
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
            // The estimate spreads questions from 0.14 to 0.88 of the page height. With 10 per
            // page, question 3 gives index 2 and 0.14 + 0.74*2/9 ≈ 0.30. With one question per
            // page, max(1, 0) keeps the divisor at 1 and the result is 0.14.
            float ratio = 0.14f + ((0.74f * indexInPage) / Math.max(1, questionsPerPage - 1));
            if (ratio < 0.03f) ratio = 0.03f;
            if (ratio > 0.95f) ratio = 0.95f;
            return ratio;
        }

        // 문항 번호도 없으면 페이지 상단으로 이동
        return -1f;
    }

    /**
     * The target point is placed at the vertical centre of the view. For example, a view 1000 px
     * high and a target at 2500 px from the top of the document gives moveTo(0, -2000). The offset
     * adds up estimated heights of all earlier pages, plus the same 1 dp gap given to spacing(1)
     * when loading.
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
     * The page size is read by reflection, so if PDFView has no such method the fallback height is
     * used. With a fit-to-width layout, a 595 x 842 page in a view 1080 px wide at zoom 1 comes
     * out to about 1080 * 842 / 595 ≈ 1528 px. Zoom is never taken below 1.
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
        // Fallback: the view height times the zoom, and never less than the view height itself.
        return Math.max(fallback, zoom * fallback);
    }

    private void onPdfLoaded(int numberOfPages) {}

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
        // Returns false so the WebView still gets and handles every touch.
        internetwebView.setOnTouchListener((v, event) -> {
            event.getActionMasked();
            return false;
        });
        // This replaces the plain WebViewClient set above. Returning true for any URL containing
        // "youtube" stops the WebView from loading that URL itself.
        internetwebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return url.contains("youtube");
            }
        });
    }

    /**
     * The replacement is a brand-new instance. Its lastOpenedPdfPath starts null, so the PDF
     * reopens at the first page.
     */
    private void refreshGeckoPdf() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
            parent.addView(new GeckoPdf(getContext()));
        }
    }

    /**
     * Collapsing sends a broadcast whose action depends on which of the three paths are set.
     * Expanding always sends MAXIMIZE_PDF whatever else is open.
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

    private void saveCurrentPage(int page) { pdfPage = page; }

    private int loadSavedPage() { return pdfPage; }

    private void loadLocalPDFFile() {
        Context context = getContext();
        File homeDir = (context != null) ? new File(context.getFilesDir(), "cloudplatform.xml") : null;
        xmlProcessor = new XmlProcessor(homeDir);

        youtubePath = XmlProcessor.getHtml파일();
        pdfPath = XmlProcessor.get교재파일();
        exePath = XmlProcessor.get인터넷파일();

        try {
            // If getting the file fails, the exception is swallowed and pdfFile_in keeps whatever
            // value it held before.
            pdfFile_in = new File(getContext().getFilesDir(), pdfPath);
        } catch (Exception ignored) {}

        try {
            // A missing file here starts no retry series. Only an existing file goes through the
            // guarded load.
            if (pdfFile_in.exists()) {
                pdfReadyAttempts = 0;
                tryLoadPdfWithGuards();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Pending handler callbacks are removed first, so a queued retry or scroll cannot reach views
     * released below. The WebView is loaded with about:blank and stopped before destroy().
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

                internetwebView.loadUrl("about:blank");
                internetwebView.stopLoading();
                internetwebView.clearHistory();
                internetwebView.removeAllViews();
                internetwebView.destroy();

                internetwebView = null;
            }

            // 다음 실행에서 새 PDF를 열 수 있도록 페이지 상태 초기화
            try {
                // pdfPage is static, so resetting it here affects every instance.
                pdfPage = 0;
                lastOpenedPdfPath = null;
            } catch (Exception e) {e.printStackTrace();}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isLoadingPdf blocks re-entry while a load is in progress. It is cleared in finally, so every
     * exit, including a scheduled retry, releases it. Retries are posted to the handler rather
     * than called inline, so the flag is already false when they run.
     */
    private void tryLoadPdfWithGuards() {
        if (isLoadingPdf) return;
        isLoadingPdf = true;
        try {
            if (pdfFile_in != null && pdfFile_in.exists()) {
                // 아직 복사/생성 중일 수 있으니 파일 안정화 대기
                if (waitFileStable(pdfFile_in, 1024, 5000)) {
                    // PDF 시그니처 체크 (크기 잘림/손상 방지)
                    if (isPdfSignature(pdfFile_in)) {
                        loadPdfFile(pdfView, pdfFile_in);

                        pdfReadyAttempts = 0; // 성공 시 초기화
                        return;
                    }
                }
                Log.w("GeckoPdf", "PDF not stable or invalid signature. retry=" + pdfReadyAttempts);
                retryLoadPdfLater();
            } else {
                retryLoadPdfLater();
            }
        } finally {
            isLoadingPdf = false;
        }
    }

    /**
     * The counter is checked before it is incremented, so calls see 0 through 11 and schedule 12
     * more tries 350 ms apart, about 4.2 s in all. The 13th failure shows the toast instead.
     * Callers that want a fresh series must reset pdfReadyAttempts to 0 first.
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
        long start = SystemClock.uptimeMillis();
        long lastSize = -1;
        int stableCount = 0;

        // A file is stable once it reaches at least thresholdBytes and keeps the same length for 3
        // polls in a row after the first matching sample. That takes at least 4 reads 120 ms
        // apart, roughly 360 ms or more. The loop sleeps on the calling thread until it succeeds
        // or the timeout passes.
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
        // When the timeout passes, any existing non-empty file is accepted even if it is still
        // growing. The signature check that follows decides whether it is opened.
        return (f.exists() && f.length() > 0);
    }

    // PDF 시그니처(%PDF-) 체크: 열기 전 사전 검사
    private boolean isPdfSignature(File f) {
        // Only the first 5 bytes are compared. Files shorter than that, and any read error, count
        // as "not a PDF".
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
        if (pageCount >= 15) return 1.5f;
        // Bitmap memory grows with the square of the scale: 2.0 uses 4 times the pixels of 1.0,
        // and 1.15 about 1.32 times.
        return 2.0f;
    }

}
