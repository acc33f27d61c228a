package com.rentanix.classhelper;

import android.content.Context;
import android.content.Intent;

/**
 * 판서 모드(화이트보드 / PDF 판서 / 화면 위 판서)를 한 번에 닫는다. 툴바 서비스는 남긴다.
 */
public class BoardManager {

    /** Called on the main thread, so the activities are finished directly. */
    public static void closeAllRunningExceptToolbar(Context context) {
        if (AnnotationActivity.instance != null && !AnnotationActivity.instance.isFinishing()) {
            AnnotationActivity.instance.finish();
        }
        if (PDFAnnotationActivity.instance != null && !PDFAnnotationActivity.instance.isFinishing()) {
            PDFAnnotationActivity.instance.finish();
        }
        context.stopService(new Intent(context, AnnotationOverlayService.class));
    }
}
