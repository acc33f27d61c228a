package com.rentanix.classhelper;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;

/**
 * 화면 위 판서: OverlayDrawingLayout을 전체 화면 오버레이 창으로 띄운다.
 * 레이아웃의 닫기 버튼이 stopService로 이 서비스를 끝낸다.
 */
public class AnnotationOverlayService extends Service {

    private static final String TAG = "AnnotOverlay";

    private WindowManager windowManager;
    private OverlayDrawingLayout overlayLayout;

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        overlayLayout = new OverlayDrawingLayout(this);

        // Touchable, so strokes land on the layer; not focusable, so keys stay with the app below.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
        );
        try {
            windowManager.addView(overlayLayout, lp);
        } catch (Exception e) {
            Log.e(TAG, "overlay add failed", e);
            overlayLayout = null;
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        if (overlayLayout != null) {
            try {
                windowManager.removeView(overlayLayout);
            } catch (Exception ignored) {}
            overlayLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
