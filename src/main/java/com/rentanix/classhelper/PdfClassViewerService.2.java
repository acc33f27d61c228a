package com.rentanix.classhelper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;

public class PdfClassViewerService extends Service implements PdfClassSyncManager.Listener {
    private static volatile Bitmap cachedCaptureBitmap = null;
    private static final Object CAPTURE_CACHE_GATE = new Object();
    private static final Paint PDF_CAPTURE_CLEAR_PAINT = new Paint();
    private static final AtomicBoolean captureFrameInFlight;
    private static volatile long lastCaptureRequestUptime = 0L;
    private static volatile long pdfSelectedLastTrueUptime = 0L;
    private static volatile PdfClassViewerService activeInstance = null;
    private static volatile View registeredRootView = null;
    private static final ExecutorService captureDecodeExecutor;

    private static final Object OVERLAY_GATE = new Object();

    private FrameLayout rootView;
    private WebView webView;
    private boolean destroying = false;
    private final Handler inkHandler = new Handler(Looper.getMainLooper());
    private final Object activityBoardPickerOverlayGate = new Object();
    private boolean activityBoardPickerOverlaySuppressed = false;
    // Incremented on each suppress call.
    private int activityBoardPickerGeneration = 0;
    private final Handler activityBoardPickerHandler = new Handler(Looper.getMainLooper());
    private volatile boolean pendingActivityBoardDirectImagePicker = false;
    private volatile boolean pendingActivityBoardDirectFilePicker = false;
    private final Runnable activityBoardPickerRestoreFailsafe = new Runnable() {
        @Override public void run() {
            restoreActivityBoardPickerOverlay("failsafe-timeout");
        }
    };

    /**
     * Every call bumps the generation and asks for a full detach, even if the overlay is already
     * suppressed. The failsafe is removed before it is posted again, so only one timer is ever
     * pending and it counts from the latest call.
     */
    private void suppressActivityBoardPickerOverlay(String reason) {
        synchronized (activityBoardPickerOverlayGate) {
            activityBoardPickerGeneration++;
            if (!activityBoardPickerOverlaySuppressed) {
                activityBoardPickerOverlaySuppressed = true;
            }
        }
        try {
            OverlayService.detachOverlayWindowForActivityBoardPicker(reason);
            Log.i("PdfClassViewer", "activity board picker requested full overlay detach reason=" + reason);
        } catch (Throwable e) {
            Log.e("PdfClassViewer", "activity board picker full overlay detach request failed reason=" + reason, e);
        }
        try { activityBoardPickerHandler.removeCallbacks(activityBoardPickerRestoreFailsafe); } catch (Throwable ignored) {}
        // Failsafe: restore the overlay after 10 minutes if no picker result arrives.
        activityBoardPickerHandler.postDelayed(activityBoardPickerRestoreFailsafe, 10 * 60 * 1000L);
    }

    /**
     * The failsafe is cancelled first. The early return means a result followed by a timeout, or
     * two results, ask OverlayService to restore only once per suppression.
     */
    private void restoreActivityBoardPickerOverlay(String reason) {
        try { activityBoardPickerHandler.removeCallbacks(activityBoardPickerRestoreFailsafe); } catch (Throwable ignored) {}
        synchronized (activityBoardPickerOverlayGate) {
            if (!activityBoardPickerOverlaySuppressed) return;
            activityBoardPickerOverlaySuppressed = false;
        }
        try {
            OverlayService.restoreOverlayWindowAfterActivityBoardPicker(reason);
            Log.i("PdfClassViewer", "activity board picker requested full overlay restore reason=" + reason);
        } catch (Throwable e) {
            Log.e("PdfClassViewer", "activity board picker full overlay restore request failed reason=" + reason, e);
        }
    }

    public static void restoreActivityBoardPickerOverlayFromProxy(String reason) {
        PdfClassViewerService service = activeInstance;
        if (service == null || service.destroying) return;
        // A null reason is passed on as "proxy".
        String finalReason = reason == null ? "proxy" : reason;
        service.restoreActivityBoardPickerOverlay(finalReason);
    }

    public static boolean hasPendingActivityBoardImagePicker() {
        PdfClassViewerService service = activeInstance;
        return service != null && !service.destroying && service.pendingActivityBoardDirectImagePicker;
    }

    /**
     * The pending flag is cleared before the restore, so a second delivery returns false. A null
     * uri counts as a cancel and still returns true. Reading happens on captureDecodeExecutor, not
     * on the caller's thread.
     */
    public static boolean deliverActivityBoardImageResult(Uri uri) {
        PdfClassViewerService service = activeInstance;
        if (service == null || service.destroying || !service.pendingActivityBoardDirectImagePicker) return false;
        service.pendingActivityBoardDirectImagePicker = false;
        service.restoreActivityBoardPickerOverlay(uri == null ? "image-result-null" : "image-result");
        if (uri == null) {
            Log.i("PdfClassViewer", "activity board image picker canceled");
            return true;
        }
        captureDecodeExecutor.execute(() -> service.readAndDeliverActivityBoardImage(uri));
        return true;
    }

    public static boolean cancelPendingActivityBoardImagePicker() {
        PdfClassViewerService service = activeInstance;
        if (service == null || service.destroying || !service.pendingActivityBoardDirectImagePicker) return false;
        service.pendingActivityBoardDirectImagePicker = false;
        service.restoreActivityBoardPickerOverlay("image-cancel");
        Log.i("PdfClassViewer", "activity board image picker canceled");
        return true;
    }

    public static boolean hasPendingActivityBoardFilePicker() {
        PdfClassViewerService service = activeInstance;
        return service != null && !service.destroying && service.pendingActivityBoardDirectFilePicker;
    }

    /**
     * This follows the same rules as the image result: the flag is cleared first, and a null uri
     * is treated as a cancel that returns true.
     */
    public static boolean deliverActivityBoardFileResult(Uri uri) {
        PdfClassViewerService service = activeInstance;
        if (service == null || service.destroying || !service.pendingActivityBoardDirectFilePicker) return false;
        service.pendingActivityBoardDirectFilePicker = false;
        service.restoreActivityBoardPickerOverlay(uri == null ? "file-result-null" : "file-result");
        if (uri == null) {
            Log.i("PdfClassViewer", "activity board file picker canceled");
            return true;
        }
        captureDecodeExecutor.execute(() -> service.readAndDeliverActivityBoardFile(uri));
        return true;
    }

    public static boolean cancelPendingActivityBoardFilePicker() {
        PdfClassViewerService service = activeInstance;
        if (service == null || service.destroying || !service.pendingActivityBoardDirectFilePicker) return false;
        service.pendingActivityBoardDirectFilePicker = false;
        service.restoreActivityBoardPickerOverlay("file-cancel");
        Log.i("PdfClassViewer", "activity board file picker canceled");
        return true;
    }

    /**
     * file: URIs are treated as local audio recordings, and any other scheme is read through the
     * ContentResolver. The cap is 10 MB, which is 10,485,760 bytes.
     */
    private void readAndDeliverActivityBoardFile(Uri uri) {
        try {
            final int maxFileBytes = 10 * 1024 * 1024;
            boolean isLocalFile = uri != null && "file".equalsIgnoreCase(uri.getScheme());
            File localFile = (isLocalFile && uri.getPath() != null) ? new File(uri.getPath()) : null;
            // For a local file the type is always audio/mp4, whatever its extension.
            String mimeType = isLocalFile ? "audio/mp4" : getContentResolver().getType(uri);
            if (mimeType == null || mimeType.trim().isEmpty()) mimeType = "application/octet-stream";
            String fileName = localFile != null && localFile.getName() != null && !localFile.getName().trim().isEmpty()
                    ? localFile.getName().trim()
                    : (mimeType.toLowerCase(Locale.ROOT).startsWith("audio/") ? "aiclass_audio.m4a" : "attachment.bin");

            if (isLocalFile) {
                if (localFile == null || !localFile.exists()) throw new IllegalStateException("local audio file missing");
                // A local file is checked by its length before reading, and every source is
                // checked again while it is streamed.
                if (localFile.length() > maxFileBytes) throw new IllegalStateException("file exceeds 10MB");
            } else {
                try (Cursor cursor = getContentResolver().query(uri,
                        new String[]{android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE},
                        null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                        if (nameIndex >= 0) {
                            String resolved = cursor.getString(nameIndex);
                            if (resolved != null && !resolved.trim().isEmpty()) fileName = resolved.trim();
                        }
                        int sizeIndex = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE);
                        if (sizeIndex >= 0 && !cursor.isNull(sizeIndex) && cursor.getLong(sizeIndex) > maxFileBytes) {
                            throw new IllegalStateException("file exceeds 10MB");
                        }
                    }
                } catch (Throwable ignored) {
                }
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = isLocalFile
                    ? new FileInputStream(localFile)
                    : getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IllegalStateException("openInputStream returned null");
                byte[] buffer = new byte[32 * 1024];
                int read;
                int total = 0;
                // The total is checked before each write, so the buffer never holds more than the
                // cap. Base64 grows the data by 4/3, so a full 10 MB becomes 13,981,016 characters
                // plus the data: prefix.
                while ((read = in.read(buffer)) > 0) {
                    total += read;
                    if (total > maxFileBytes) throw new IllegalStateException("file exceeds 10MB");
                    bytes.write(buffer, 0, read);
                }
            }
            String dataUrl = "data:" + mimeType + ";base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
            String safeName = fileName;
            // The values are quoted as JSON string literals, so quotes or backslashes in the name,
            // type or data cannot end the inline script string early.
            final String quotedName = JSONObject.quote(safeName);
            final String quotedMimeType = JSONObject.quote(mimeType);
            final String safeDataUrl = dataUrl;
            final String quotedDataUrl = JSONObject.quote(safeDataUrl);
            // inkHandler runs on the main looper, which is where the WebView script has to be
            // evaluated. The script returns 'callback-missing' when the page has not defined the
            // receiver.
            inkHandler.post(() -> {
                Log.i("PdfClassViewer", "activity board file delivered to webview name=" + safeName + " chars=" + safeDataUrl.length());
                evaluate(
                        "(function(){"
                        + "if(window.pdfClassReceiveNativeFile){"
                        + "window.pdfClassReceiveNativeFile(" + quotedDataUrl + "," + quotedName + "," + quotedMimeType + ");"
                        + "return 'ok';"
                        + "}"
                        + "return 'callback-missing';"
                        + "})()",
                        "activity-board-file-picked"
                );
            });
        } catch (Throwable t) {
            Log.e("PdfClassViewer", "activity board file read/deliver failed uri=" + uri, t);
        }
    }

    /**
     * A missing type defaults to image/jpeg. A non-image type is only logged and dropped, so the
     * page gets no callback.
     */
    private void readAndDeliverActivityBoardImage(Uri uri) {
        try {
            String mimeType = getContentResolver().getType(uri);
            if (mimeType == null || mimeType.trim().isEmpty()) mimeType = "image/jpeg";
            if (!mimeType.toLowerCase(Locale.ROOT).startsWith("image/")) {
                Log.w("PdfClassViewer", "activity board selected non-image uri=" + uri + " mime=" + mimeType);
                return;
            }
            String fileName = "image.jpg";
            // The name stays "image.jpg" when the provider gives no display name or the query
            // fails.
            try (Cursor cursor = getContentResolver().query(uri,
                    new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    if (idx >= 0) {
                        String resolved = cursor.getString(idx);
                        if (resolved != null && !resolved.trim().isEmpty()) fileName = resolved.trim();
                    }
                }
            } catch (Throwable ignored) {
            }

            // The image cap is 12 MB, which is 12,582,912 bytes and is checked while streaming.
            final int maxImageBytes = 12 * 1024 * 1024;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IllegalStateException("openInputStream returned null");
                byte[] buffer = new byte[32 * 1024];
                int read;
                int total = 0;
                while ((read = in.read(buffer)) > 0) {
                    total += read;
                    if (total > maxImageBytes) throw new IllegalStateException("image exceeds 12MB");
                    bytes.write(buffer, 0, read);
                }
            }

            String dataUrl = "data:" + mimeType + ";base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
            String safeName = fileName;
            final String quotedName = JSONObject.quote(safeName);
            final String safeDataUrl = dataUrl;
            final String quotedDataUrl = JSONObject.quote(safeDataUrl);
            inkHandler.post(() -> {
                Log.i("PdfClassViewer", "activity board image delivered to webview name=" + safeName + " dataChars=" + safeDataUrl.length());
                evaluate(
                        "(function(){"
                        + "if(window.activityBoardAndroidImagePicked){"
                        + "window.activityBoardAndroidImagePicked(" + quotedName + "," + quotedDataUrl + ");"
                        + "return 'ok';"
                        + "}"
                        + "return 'callback-missing';"
                        + "})()",
                        "activity-board-image-picked"
                );
            });
        } catch (Throwable t) {
            Log.e("PdfClassViewer", "activity board image read/deliver failed uri=" + uri, t);
        }
    }


    /**
     * The delays are each measured from now, not from the previous attempt, so the last attempt
     * runs 4.8 s after scheduling. Each attempt does nothing once the view is attached, missing,
     * or the service is stopping.
     */
    private void scheduleAttachRetries() {
        long[] retryDelays = new long[]{250L, 650L, 1200L, 2000L, 3200L, 4800L};
        for (int i = 0; i < retryDelays.length; i++) {
            final int attempt = i + 1;
            inkHandler.postDelayed(() -> {
                if (destroying || rootView == null || rootView.isAttachedToWindow()) {
                    return;
                }
                requestTabAttach("view-created-retry-" + attempt);
            }, retryDelays[i]);
        }
    }

    public static void requestAttachCurrentView(String reason) {
        PdfClassViewerService service = activeInstance;
        if (service == null || service.destroying || service.rootView == null) {
            return;
        }
        // The attach request is posted to the main looper. A null reason becomes "unknown".
        service.inkHandler.post(() -> service.requestTabAttach("external-" + (reason == null ? "unknown" : reason)));
    }

    private void requestTabAttach(String reason) {
        try {
            Intent intent = new Intent("com.rentanix.classhelper.TAB_PDF_CLASS_OPEN_ACTION");
            // setPackage limits the broadcast to this app's own receivers.
            intent.setPackage(getPackageName());
            intent.putExtra("sessionId", PdfClassSyncManager.readSessionIdSafe());
            // The requestId pairs the caller's reason with the current session id.
            intent.putExtra("requestId", reason + ":" + PdfClassSyncManager.readSessionIdSafe());
            intent.putExtra("title", FusionLessonTabState.getContainerTitle());
            intent.putExtra("isFusionLesson", FusionLessonTabState.isActive());
            sendBroadcast(intent);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The registered root view is read under OVERLAY_GATE.
     */
    public static View getTabView() {
        synchronized (OVERLAY_GATE) {
            return registeredRootView;
        }
    }

    /**
     * This returns true while the tab is selected, or up to 1200 ms after it was last seen
     * selected, as long as the root view is still attached and shown. That stops brief selection
     * flickers from stopping capture.
     */
    public static boolean isPdfCaptureSelectedStable() {
        long now = SystemClock.uptimeMillis();
        boolean selectedNow = false;
        try { selectedNow = WebViewWork.isPdfClassTabSelectedFast(); } catch (Throwable ignored) {}
        if (selectedNow) { pdfSelectedLastTrueUptime = now; return true; }
        PdfClassViewerService service = activeInstance;
        if (service == null || service.destroying || service.rootView == null) return false;
        try {
            if (!service.rootView.isAttachedToWindow()) return false;
            if (!service.rootView.isShown()) return false;
        } catch (Throwable ignored) {
            return false;
        }
        // For example, if selection was last true at 10,000 ms and now is 11,100 ms, the gap of
        // 1,100 is at most 1,200, so the result is true.
        return now - pdfSelectedLastTrueUptime <= 1200L;
    }

    /**
     * This adds each ancestor's top minus its scrollY until it reaches target, but does not add
     * target's own top. It returns -1 when either view is null or target is not an ancestor. For
     * example, v.top=40 under a parent with top=100 and scrollY=20 gives 120.
     */
    private static int findLocalTopInTarget(View v, View target) {
        if (v == null || target == null) return -1;
        ViewParent p = v.getParent();
        int top = v.getTop();
        while (p instanceof View) {
            View pv = (View) p;
            if (pv == target) return top;
            top += pv.getTop() - pv.getScrollY();
            p = pv.getParent();
        }
        return -1;
    }

    public static void requestCaptureFrameIfNeeded() {
        PdfClassViewerService inst = activeInstance;
        if (inst == null || inst.destroying) return;
        WebView wv = inst.webView;
        if (wv == null) return;
        if (!isPdfCaptureSelectedStable()) return;
        long now = SystemClock.uptimeMillis();
        // This throttles capture requests to at most one every 2000 ms of uptime.
        if (now - lastCaptureRequestUptime < 2000L) return;
        // Only one capture may be pending at a time. The flag is won before the timestamp is
        // stamped, so a caller that loses the race does not push the 2 s window forward.
        if (!captureFrameInFlight.compareAndSet(false, true)) return;
        lastCaptureRequestUptime = now;
        wv.post(() -> {
            // State may have changed between the post and this run. Each early exit must clear the
            // in-flight flag, or every later request would be refused.
            if (inst.destroying || inst.webView == null || !inst.webView.isShown()) { captureFrameInFlight.set(false); return; }
            try {
                // The script scales the viewport to fit 640x400 and never enlarges it. For
                // example, 1280x800 gives sc=0.5 and a 640x400 output, and 1920x1080 gives
                // sc≈0.333 and a 640x360 output. Off-screen or zero-size canvases are skipped, and
                // draw errors on a single canvas are ignored. The white fill is there because JPEG
                // has no alpha.
                String js =
                        "(function(){try{"
                      + "var cs=document.querySelectorAll('canvas');"
                      + "if(!cs||cs.length===0){PdfClassAndroid.onCaptureSkipped();return;}"
                      + "var vw=Math.max(1,(window.innerWidth||document.documentElement.clientWidth||1));"
                      + "var vh=Math.max(1,(window.innerHeight||document.documentElement.clientHeight||1));"
                      + "var mw=640,mh=400;"
                      + "var sc=Math.min(1,mw/vw,mh/vh);"
                      + "var ow=Math.max(1,Math.round(vw*sc)),oh=Math.max(1,Math.round(vh*sc));"
                      + "var out=document.createElement('canvas');out.width=ow;out.height=oh;"
                      + "var x=out.getContext('2d',{alpha:false});"
                      + "x.fillStyle='#ffffff';x.fillRect(0,0,ow,oh);"
                      + "for(var i=0;i<cs.length;i++){var c=cs[i];"
                      + "var r=c.getBoundingClientRect();"
                      + "if(!r||r.width<=0||r.height<=0||r.right<=0||r.bottom<=0||r.left>=vw||r.top>=vh)continue;"
                      + "try{x.drawImage(c,0,0,c.width,c.height,r.left*sc,r.top*sc,r.width*sc,r.height*sc);}catch(e){}"
                      + "}"
                      + "var d=out.toDataURL('image/jpeg',0.55);"
                      + "PdfClassAndroid.onCaptureFrame(d,vw,vh);"
                      + "}catch(e){try{PdfClassAndroid.onCaptureSkipped();}catch(_){}}})();";
                inst.webView.evaluateJavascript(js, null);
            } catch (Throwable ignored) {
                // If evaluateJavascript throws, no script callback will run, so the flag is
                // released here.
                captureFrameInFlight.set(false);
            }
        });
    }

    public static boolean drawCachedCapture(Canvas canvas, View target, float scale, float left, float top) {
        PdfClassViewerService inst = activeInstance;
        if (canvas == null || target == null || inst == null || inst.webView == null) return false;
        if (!isPdfCaptureSelectedStable()) return false;
        try {
            int targetW = Math.max(1, target.getWidth());
            int targetH = Math.max(1, target.getHeight());
            int visibleH = Math.max(1, Math.min(inst.webView.getHeight(), targetH));
            int localTop = findLocalTopInTarget(inst.webView, target);
            // If the WebView is not inside target, or its offset falls outside target, the capture
            // is aligned to the bottom instead. For example, targetH=1000 and a WebView height of
            // 600 give localTop=400.
            if (localTop < 0 || localTop >= targetH) localTop = Math.max(0, targetH - visibleH);
            // Place the capture from the WebView's top offset inside the target down to the target's bottom.
            float destTop = top + Math.max(0, Math.min(localTop, targetH - 1)) * scale;
            float right = left + targetW * scale;
            float bottom = top + targetH * scale;

            // The destination is painted first, so the area is covered even when no bitmap is
            // cached.
            canvas.drawRect(left, destTop, right, bottom, PDF_CAPTURE_CLEAR_PAINT);
            // The bitmap is read and drawn under the gate. The recycled check matters because
            // drawing a recycled bitmap throws.
            synchronized (CAPTURE_CACHE_GATE) {
                Bitmap bmp = cachedCaptureBitmap;
                // This still returns true: the area counts as handled and is left with only the
                // clear paint.
                if (bmp == null || bmp.isRecycled()) return true;
                canvas.drawBitmap(
                        bmp,
                        new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
                        new RectF(left, destTop, right, bottom),
                        null);
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The stop is sent as an action to the service itself through startService. Any failure, such
     * as the platform refusing the start, is only logged.
     */
    public static void requestStop(Context context, String reason) {
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent(context, PdfClassViewerService.class);
            intent.setAction("com.wintech.aiclass.PDF_CLASS_VIEWER_STOP");
            context.startService(intent);
        } catch (Throwable t) {
            Log.w("PdfClassViewer", "PDF class service stop request failed reason=" + reason, t);
        }
    }
}
