/*
 * Keeps a small annotation toolbar as an overlay window at the top-left of the screen and launches
 * the whiteboard, PDF annotation or on-screen overlay drawing from its buttons. When collapsed,
 * the window slides left so only a 20dp handle stays on screen. onCreate inflates the view, then
 * on the main thread adds it to the WindowManager, collapses it after its first layout, wires the
 * listeners and schedules showToolbar 300 ms later. A 5-second timer on hideHandler collapses it
 * again unless a touch or click restarts the timer. Before launching a mode, the toolbar checks
 * whether another annotation mode is open and asks through an overlay dialog to close it.
 * isViewAdded gates every layout update and the final removal in onDestroy, which also clears the
 * static instance.
 */
package com.rentanix.classhelper;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/**
 * 화면 좌측 상단에 붙는 판서 툴바 오버레이.
 * - 접힘 상태에서는 손잡이(20dp)만 화면 안에 남는다.
 * - 손잡이 탭 시 펼치고, 무동작이 이어지면 자동으로 접는다.
 * - 버튼으로 화이트보드 / PDF 판서 / 화면 위 판서(오버레이)를 실행한다.
 */
public class OverlayAnnotationToolbarService extends Service {

    /** logcat 태그(필터용) */
    private static final String TAG = "AnnotToolbar";

    /** 무동작 시 자동으로 접는 지연(ms) */
    private static final long AUTO_HIDE_DELAY = 5000L;

    // =========================================================================
    // [필드: 싱글톤/매니저]
    // =========================================================================
    private static OverlayAnnotationToolbarService instance;

    /**
     * Set to hideToolbar by setupAutoHide; the same object must be reused so removeCallbacks can
     * cancel the pending post.
     */
    private Runnable hideRunnable;
    /**
     * x is the only value changed after creation: 0 when expanded, negative width plus 20dp when
     * collapsed; y stays at 100dp.
     */
    private WindowManager.LayoutParams toolbarParams;
    private View toolbarView;
    private WindowManager windowManager;

    /**
     * Every window-manager call is posted here so it runs on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 실제 addView에 성공했을 때만 true (제거 시 "View not attached" 방지) */
    private volatile boolean isViewAdded = false;

    /** 툴바 펼침 여부 */
    private volatile boolean isToolbarVisible = false;

    /**
     * Used only for the auto-hide timer; resetAutoHideTimer cancels and re-posts hideRunnable on
     * it.
     */
    private final Handler hideHandler = new Handler(Looper.getMainLooper());

    public static OverlayAnnotationToolbarService getInstance() {
        return instance;
    }

    /**
     * Returns null once the cleanup posted by onDestroy has run.
     */
    public View getToolbarRootView() {
        return toolbarView;
    }

    // =========================================================================
    // [라이프사이클]
    // =========================================================================
    @Override
    public void onCreate() {
        super.onCreate();
        RcDebugLog.d(TAG, "service onCreate");

        instance = this;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Inflated with no parent because the window manager becomes its parent in addView.
        toolbarView = LayoutInflater.from(this).inflate(R.layout.toolbar_annotation, null);
        toolbarView.setClickable(true);
        toolbarView.setFocusable(false);

        // FLAG_NOT_FOCUSABLE lets keys and outside touches reach the app beneath.
        // FLAG_LAYOUT_NO_LIMITS allows a negative x so the window can sit partly off-screen, which
        // collapsing relies on. WATCH_OUTSIDE_TOUCH adds ACTION_OUTSIDE events.
        toolbarParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        toolbarParams.gravity = Gravity.TOP | Gravity.START;
        toolbarParams.y = dpToPx(100);

        // The isViewAdded check keeps a second run from adding the same view twice.
        mainHandler.post(() -> {
            try {
                if (windowManager != null && !isViewAdded) {
                    windowManager.addView(toolbarView, toolbarParams);
                    // Set only after addView returns, so a failed add leaves updates and removal
                    // skipped.
                    isViewAdded = true;
                    RcDebugLog.d(TAG, "addView success x=" + toolbarParams.x
                            + " y=" + toolbarParams.y
                            + " flags=" + toolbarParams.flags);

                    // 첫 레이아웃 후 폭을 알 수 있으므로, 그때 손잡이만 남기고 접는다.
                    toolbarView.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // Removed on the first callback so later relayouts, such as
                                    // those caused by updateViewLayout, do not collapse the bar
                                    // again.
                                    toolbarView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    // Width is known only after layout. Example: width 300 px at
                                    // density 2 gives x = -300 + 40 = -260, leaving 40 px (20dp)
                                    // visible.
                                    toolbarParams.x = -toolbarView.getWidth() + dpToPx(20);
                                    safeUpdateViewLayout();
                                    isToolbarVisible = false;
                                }
                            });

                    setupListeners();
                    setupAutoHide();
                    // The bar expands briefly after start, then the 5-second timer collapses it.
                    mainHandler.postDelayed(this::showToolbar, 300L);
                }
            } catch (Exception e) {
                RcDebugLog.e(TAG, "addView/init failed", e);
                e.printStackTrace();
                // If any part of setup throws, the service stops so it never runs without its
                // window.
                stopSelf();
            }
        });
    }

    /** 크롬북에서는 별도 창(인접 실행)으로 띄운다. */
    private void addChromebookFlags(Intent intent) {
        if (App.DB != null && App.DB.CHROMEBOOK == 1) {
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        }
    }

    // =========================================================================
    // [버튼/터치]
    // =========================================================================
    private void setupListeners() {
        // Touches not consumed by a child button reach this listener. When collapsed, a down
        // expands the bar and is consumed. When expanded, it only restarts the timer and returns
        // false so normal handling continues.
        toolbarView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // 접힘 상태에서 손잡이를 누르면 펼친다.
                if (!isToolbarVisible) {
                    showToolbar();
                    return true;
                }
                resetAutoHideTimer();
            }
            return false;
        });

        // Both activity buttons share setupButton; the overlay button is separate because it
        // starts a service.
        setupButton(R.id.btnWhiteboard, AnnotationActivity.class);
        setupButton(R.id.btnPdf, PDFAnnotationActivity.class);

        View btnOverlay = toolbarView.findViewById(R.id.btnOverlay);
        if (btnOverlay != null) {
            btnOverlay.setOnClickListener(v -> handleOverlayServiceStart());
        }

        View btnClose = toolbarView.findViewById(R.id.btnCloseToolbar);
        if (btnClose != null) {
            btnClose.setOnClickListener(v -> hideToolbar());
        }
    }

    private void setupButton(int viewId, Class<?> target) {
        View button = toolbarView.findViewById(viewId);
        // Buttons missing from the layout are skipped.
        if (button == null) {
            return;
        }
        button.setOnClickListener(v -> {
            RcDebugLog.d(TAG, "button click target=" + target.getSimpleName());
            resetAutoHideTimer();

            // If the target is already open, the toolbar collapses instead of relaunching the
            // activity.
            if (isActivityRunning(target)) {
                Toast.makeText(this, "이미 실행 중입니다.", Toast.LENGTH_SHORT).show();
                hideToolbar();
                return;
            }

            checkConflictAndRun(() -> {
                try {
                    Intent intent = new Intent(this, target);
                    // NEW_TASK is needed to start an activity from a service context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    addChromebookFlags(intent);
                    startActivity(intent);
                    hideToolbar();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        });
    }

    private void handleOverlayServiceStart() {
        resetAutoHideTimer();
        RcDebugLog.d(TAG, "btnOverlay click overlayRunning=" + isServiceRunning(AnnotationOverlayService.class));

        // Overlay mode is detected through the running-services list, not through a static
        // instance.
        if (isServiceRunning(AnnotationOverlayService.class)) {
            Toast.makeText(this, "이미 오버레이가 실행 중입니다.", Toast.LENGTH_SHORT).show();
            hideToolbar();
            return;
        }

        checkConflictAndRun(() -> {
            try {
                startService(new Intent(this, AnnotationOverlayService.class));
                RcDebugLog.d(TAG, "AnnotationOverlayService start requested");
                hideToolbar();
            } catch (Exception e) {
                RcDebugLog.e(TAG, "AnnotationOverlayService start failed", e);
                e.printStackTrace();
            }
        });
    }

    /** 다른 판서 모드가 실행 중이면 확인 후 닫고 실행, 아니면 바로 실행한다. */
    private void checkConflictAndRun(Runnable action) {
        // The target itself was already ruled out by the caller, so true here means a different
        // mode is open.
        boolean anyRunning = isActivityRunning(AnnotationActivity.class)
                || isActivityRunning(PDFAnnotationActivity.class)
                || isServiceRunning(AnnotationOverlayService.class);

        RcDebugLog.d(TAG, "checkConflictAndRun anyRunning=" + anyRunning);

        if (anyRunning) {
            // In the dialog path the action runs only after the user confirms.
            showCloseOthersDialog(action);
            return;
        }
        action.run();
    }

    private void showCloseOthersDialog(Runnable action) {
        try {
            ContextThemeWrapper wrapper = new ContextThemeWrapper(this,
                    androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
            AlertDialog dialog = new AlertDialog.Builder(wrapper)
                    .setTitle("알림")
                    .setMessage("다른 판서 모드가 실행 중입니다.\n기존 창을 닫고 실행하시겠습니까?")
                    .setNegativeButton("취소", (d, which) -> hideToolbar())
                    .setPositiveButton("확인", (d, which) -> {
                        try {
                            BoardManager.closeAllRunningExceptToolbar(this);
                        } catch (Exception ignored) {}
                        // The launch is delayed 300 ms so the closed modes have time to finish
                        // first.
                        mainHandler.postDelayed(action, 300L);
                    })
                    .create();

            // 서비스에서 띄우므로 오버레이 창 타입이 필요하다.
            if (dialog.getWindow() != null) {
                // A service has no activity window to attach to, so the dialog uses the same
                // overlay window type as the toolbar.
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            // 다이얼로그를 띄울 수 없으면 확인 없이 닫고 실행한다.
            try {
                BoardManager.closeAllRunningExceptToolbar(this);
            } catch (Exception ignored) {}
            // Fallback when the dialog cannot be shown: other modes are closed and the action runs
            // without asking.
            action.run();
        }
    }

    // =========================================================================
    // [접힘/펼침]
    // =========================================================================
    private void showToolbar() {
        // The flag changes at once so the next touch sees the expanded state; the move itself is
        // posted.
        isToolbarVisible = true;
        resetAutoHideTimer();
        mainHandler.post(() -> {
            toolbarParams.x = 0;
            safeUpdateViewLayout();
        });
    }

    private void hideToolbar() {
        isToolbarVisible = false;
        mainHandler.post(() -> {
            View view = toolbarView;
            if (view != null) {
                // 손잡이(20dp)만 화면 안에 남긴다.
                toolbarParams.x = -view.getWidth() + dpToPx(20);
                safeUpdateViewLayout();
            }
        });
    }

    /** updateViewLayout은 창이 붙어 있을 때만 호출한다. */
    private void safeUpdateViewLayout() {
        try {
            // updateViewLayout on a detached view throws, so it is called only after a successful
            // addView.
            if (isViewAdded) {
                WindowManager wm = windowManager;
                if (wm != null) {
                    View view = toolbarView;
                    if (view != null) {
                        wm.updateViewLayout(view, toolbarParams);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupAutoHide() {
        hideRunnable = this::hideToolbar;
        resetAutoHideTimer();
    }

    /**
     * Removing before posting means each interaction restarts a full 5-second countdown instead of
     * stacking timers.
     */
    private void resetAutoHideTimer() {
        hideHandler.removeCallbacks(hideRunnable);
        hideHandler.postDelayed(hideRunnable, AUTO_HIDE_DELAY);
    }

    // =========================================================================
    // [유틸]
    // =========================================================================
    /** dp -> px 변환 */
    private int dpToPx(int dp) {
        // Example: 20dp at density 2.75 gives 55 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Relies on each activity's static instance; any class other than the two annotation
     * activities gives false.
     */
    private boolean isActivityRunning(Class<?> target) {
        if (target == AnnotationActivity.class) {
            return AnnotationActivity.instance != null && !AnnotationActivity.instance.isFinishing();
        }
        return target == PDFAnnotationActivity.class
                && PDFAnnotationActivity.instance != null
                && !PDFAnnotationActivity.instance.isFinishing();
    }

    private boolean isServiceRunning(Class<?> target) {
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (am != null) {
                // Since Android 8.0 this list contains only the app's own services, which covers
                // the in-app overlay service. Any exception is treated as not running.
                for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
                    if (target.getName().equals(info.service.getClassName())) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    // =========================================================================
    // [onDestroy: WM에서 제거]
    // =========================================================================
    @Override
    public void onDestroy() {
        RcDebugLog.d(TAG, "service onDestroy viewAdded=" + isViewAdded + " visible=" + isToolbarVisible);
        super.onDestroy();
        // Stops a pending auto-hide from touching the window after destroy.
        hideHandler.removeCallbacks(hideRunnable);
        // Removal runs after any earlier posts on mainHandler. toolbarView is cleared whether or
        // not the view was attached.
        mainHandler.post(() -> {
            if (isViewAdded) {
                WindowManager wm = windowManager;
                if (wm != null) {
                    View view = toolbarView;
                    if (view != null) {
                        try {
                            wm.removeViewImmediate(view);
                        } catch (Exception ignored) {}
                        isViewAdded = false;
                    }
                }
            }
            toolbarView = null;
        });
        instance = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
