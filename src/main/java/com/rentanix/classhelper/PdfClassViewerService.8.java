package com.rentanix.classhelper;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;

public class PdfClassViewerService extends Service
        implements PdfClassSyncManager.Listener {

    /**
     * Latest captured page frame. It is replaced only under CAPTURE_CACHE_GATE, and the previous
     * frame is then recycled.
     */
    private static volatile Bitmap cachedCaptureBitmap;
    private static final Object CAPTURE_CACHE_GATE = new Object();
    /**
     * True while a capture frame is awaited or being decoded. The bridge clears it on every
     * outcome.
     */
    private static final AtomicBoolean captureFrameInFlight;
    private static final ExecutorService captureDecodeExecutor;
    /**
     * Page viewport size delivered with the cached frame, each at least 1.
     */
    private static volatile int cachedCaptureViewportWidth;
    private static volatile int cachedCaptureViewportHeight;
    /**
     * Set when a direct picker launch is requested and checked again by the delayed launch on the
     * main thread.
     */
    private volatile boolean pendingActivityBoardDirectFilePicker;
    private volatile boolean pendingActivityBoardDirectImagePicker;
    private boolean destroying = false;
    private boolean studentInkAllowed = false;
    private final Handler inkHandler = new Handler(Looper.getMainLooper());

    /** Bridge called from the board web page: student ink, clipboard, pickers, links and frame capture. */
    private final class StudentInkBridge {
        @android.webkit.JavascriptInterface
        public void onStudentStroke(String eventJson) {
            // Same handling as onStudentEvent, including the ink gate and type filter.
            onStudentEvent(eventJson);
        }

        @android.webkit.JavascriptInterface
        public void onStudentEvent(String eventJson) {
            // Events are ignored while student ink is not allowed. Blank input is dropped, and
            // malformed JSON is logged, without reaching forwardStudentEvent.
            if (!studentInkAllowed || eventJson == null || eventJson.trim().isEmpty()) return;
            try {
                JSONObject event = new JSONObject(eventJson);
                String type = event.optString("type", "");
                // Only "stroke", "erase" and "student-op" are forwarded. Other types are dropped
                // silently.
                if ("stroke".equals(type) || "erase".equals(type) || "student-op".equals(type)) {
                    forwardStudentEvent(event, "bridge");
                }
            } catch (Throwable parseError) {
                Log.w("PdfClassViewer", "direct student event parse failed", parseError);
            }
        }

        /** Returns the clipboard as JSON; an image item wins over text. */
        @android.webkit.JavascriptInterface
        public String readActivityBoardClipboard() {
            JSONObject response = new JSONObject();
            try {
                ClipboardManager clipboard =
                        (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // A missing clipboard service and an empty clipboard both answer "empty" with a
                // message the page can show.
                if (clipboard == null || !clipboard.hasPrimaryClip()) {
                    response.put("kind", "empty");
                    response.put("error", "클립보드가 비어 있습니다.");
                    return response.toString();
                }
                ClipData clip = clipboard.getPrimaryClip();
                ClipDescription clipDescription = clipboard.getPrimaryClipDescription();
                if (clip == null || clip.getItemCount() <= 0) {
                    response.put("kind", "empty");
                    response.put("error", "클립보드가 비어 있습니다.");
                    return response.toString();
                }
                // First pass handles image items only. Text is considered only if no item gives an
                // image.
                for (int itemIndex = 0; itemIndex < clip.getItemCount(); itemIndex++) {
                    ClipData.Item item = clip.getItemAt(itemIndex);
                    Uri uri = item == null ? null : item.getUri();
                    if (uri == null) {
                        continue;
                    }
                    String mime = null;
                    try {
                        mime = getContentResolver().getType(uri);
                    } catch (Throwable ignored) {
                    }
                    boolean isImage = mime != null
                            && mime.toLowerCase(Locale.ROOT).startsWith("image/");
                    // When the resolver gives no image type, any image type in the clip
                    // description marks the item as an image. It also supplies the mime when none
                    // was found.
                    if (!isImage && clipDescription != null) {
                        for (int i = 0; i < clipDescription.getMimeTypeCount(); i++) {
                            String clipMime = clipDescription.getMimeType(i);
                            if (clipMime != null
                                    && clipMime.toLowerCase(Locale.ROOT).startsWith("image/")) {
                                isImage = true;
                                if (mime == null) {
                                    mime = clipMime;
                                }
                                break;
                            }
                        }
                    }
                    if (!isImage) {
                        continue;
                    }
                    // A missing or blank type falls back to "image/png" for both the data URL and
                    // the extension.
                    if (mime == null || mime.trim().isEmpty()) {
                        mime = "image/png";
                    }
                    String name = "clipboard-image";
                    try (Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            if (columnIndex >= 0) {
                                String displayName = cursor.getString(columnIndex);
                                if (displayName != null && !displayName.trim().isEmpty()) {
                                    name = displayName.trim();
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    // Adds an extension only when the display name has no dot. Types not listed
                    // below get "png".
                    if (name.indexOf('.') < 0) {
                        String extension = "png";
                        if ("image/jpeg".equalsIgnoreCase(mime)) extension = "jpg";
                        else if ("image/gif".equalsIgnoreCase(mime)) extension = "gif";
                        else if ("image/webp".equalsIgnoreCase(mime)) extension = "webp";
                        else if ("image/svg+xml".equalsIgnoreCase(mime)) extension = "svg";
                        name = name + "." + extension;
                    }
                    long bytes = 0L;
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                        if (inputStream == null) {
                            throw new IllegalStateException("clipboard uri stream null");
                        }
                        byte[] buffer = new byte[32 * 1024];
                        int read;
                        while ((read = inputStream.read(buffer)) >= 0) {
                            // A read of 0 bytes is skipped. Only -1 ends the loop.
                            if (read == 0) {
                                continue;
                            }
                            bytes += read;
                            // The cap is 12 * 1024 * 1024 = 12,582,912 bytes, and the Base64 data
                            // URL is about 4/3 of that, roughly 16.8 million characters. Going
                            // over it throws into the outer catch, which answers "error" instead
                            // of falling back to text.
                            if (bytes > 12L * 1024L * 1024L) {
                                throw new IllegalStateException("image-too-large");
                            }
                            outputStream.write(buffer, 0, read);
                        }
                    }
                    // NO_WRAP keeps the data URL free of line breaks.
                    String encoded = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
                    String dataUrl = "data:" + mime + ";base64," + encoded;
                    response.put("kind", "image");
                    response.put("mime", mime);
                    response.put("name", name);
                    response.put("dataUrl", dataUrl);
                    response.put("bytes", bytes);
                    Log.i("PdfClassViewer", "ACTIVITY_BOARD_CLIPBOARD image name=" + name
                            + " mime=" + mime + " bytes=" + bytes);
                    return response.toString();
                }
                // Second pass returns the first non-empty text. coerceToText is tried when an item
                // has no plain text.
                for (int itemIndex = 0; itemIndex < clip.getItemCount(); itemIndex++) {
                    ClipData.Item item = clip.getItemAt(itemIndex);
                    if (item == null) {
                        continue;
                    }
                    CharSequence text = item.getText();
                    if (text == null) {
                        try {
                            text = item.coerceToText(PdfClassViewerService.this);
                        } catch (Throwable ignored) {
                        }
                    }
                    if (text == null || text.length() <= 0) {
                        continue;
                    }
                    response.put("kind", "text");
                    response.put("text", text.toString());
                    Log.i("PdfClassViewer", "ACTIVITY_BOARD_CLIPBOARD text chars=" + text.length());
                    return response.toString();
                }
                response.put("kind", "empty");
                response.put("error", "붙여넣을 텍스트 또는 이미지가 없습니다.");
                return response.toString();
            } catch (Throwable t) {
                try {
                    response = new JSONObject();
                    response.put("kind", "error");
                    response.put("error", "클립보드 내용을 읽지 못했습니다.");
                } catch (Throwable ignored) {
                }
                Log.w("PdfClassViewer", "ACTIVITY_BOARD_CLIPBOARD read failed", t);
                return response.toString();
            }
        }

        @android.webkit.JavascriptInterface
        public void openActivityBoardImagePicker() {
            if (destroying) return;
            try {
                // Each request clears the other pending flag, so only the latest request can
                // launch. Camera shares the image flag, and the audio recorder shares the file
                // flag.
                pendingActivityBoardDirectFilePicker = false;
                pendingActivityBoardDirectImagePicker = true;
                suppressActivityBoardPickerOverlay("image-picker-open");
                // The launch runs 140 ms after the overlay is suppressed. The flag and destroying
                // are checked again when it runs, so a request cleared or replaced in the meantime
                // does not launch.
                inkHandler.postDelayed(() -> {
                    if (destroying || !pendingActivityBoardDirectImagePicker) return;
                    try {
                        Intent intent = new Intent(PdfClassViewerService.this,
                                ActivityBoardFilePickerActivity.class);
                        intent.putExtra("activity_board_picker_mode", "image");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        Log.i("PdfClassViewer", "activity board direct image picker requested via proxy after overlay detach");
                    } catch (Throwable launchError) {
                        // On launch failure the flag is cleared and the overlay restored, so the
                        // board is not left with its overlay suppressed.
                        pendingActivityBoardDirectImagePicker = false;
                        restoreActivityBoardPickerOverlay("image-picker-delayed-open-failed");
                        Log.e("PdfClassViewer", "activity board delayed image picker request failed", launchError);
                    }
                }, 140);
            } catch (Throwable t) {
                // Covers failures before the delayed launch is posted, including from
                // suppressActivityBoardPickerOverlay.
                pendingActivityBoardDirectImagePicker = false;
                restoreActivityBoardPickerOverlay("image-picker-open-failed");
                Log.e("PdfClassViewer", "activity board direct image picker request failed", t);
            }
        }

        @android.webkit.JavascriptInterface
        public void openActivityBoardFilePicker() {
            if (destroying) return;
            try {
                pendingActivityBoardDirectImagePicker = false;
                pendingActivityBoardDirectFilePicker = true;
                suppressActivityBoardPickerOverlay("file-picker-open");
                inkHandler.postDelayed(() -> {
                    if (destroying || !pendingActivityBoardDirectFilePicker) return;
                    try {
                        Intent intent = new Intent(PdfClassViewerService.this,
                                ActivityBoardFilePickerActivity.class);
                        intent.putExtra("activity_board_picker_mode", "file");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        Log.i("PdfClassViewer", "activity board direct file picker requested via proxy after overlay detach");
                    } catch (Throwable launchError) {
                        pendingActivityBoardDirectFilePicker = false;
                        restoreActivityBoardPickerOverlay("file-picker-delayed-open-failed");
                        Log.e("PdfClassViewer", "activity board delayed file picker request failed", launchError);
                    }
                }, 140);
            } catch (Throwable t) {
                pendingActivityBoardDirectFilePicker = false;
                restoreActivityBoardPickerOverlay("file-picker-open-failed");
                Log.e("PdfClassViewer", "activity board direct file picker request failed", t);
            }
        }

        @android.webkit.JavascriptInterface
        public void openActivityBoardCamera() {
            if (destroying) return;
            try {
                pendingActivityBoardDirectFilePicker = false;
                pendingActivityBoardDirectImagePicker = true;
                suppressActivityBoardPickerOverlay("camera-open");
                inkHandler.postDelayed(() -> {
                    if (destroying || !pendingActivityBoardDirectImagePicker) return;
                    try {
                        Intent intent = new Intent(PdfClassViewerService.this,
                                ActivityBoardFilePickerActivity.class);
                        intent.putExtra("activity_board_picker_mode", "camera");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        Log.i("PdfClassViewer", "activity board direct camera requested via proxy");
                    } catch (Throwable launchError) {
                        pendingActivityBoardDirectImagePicker = false;
                        restoreActivityBoardPickerOverlay("camera-delayed-open-failed");
                        Log.e("PdfClassViewer", "activity board delayed camera request failed", launchError);
                    }
                }, 140);
            } catch (Throwable t) {
                pendingActivityBoardDirectImagePicker = false;
                restoreActivityBoardPickerOverlay("camera-open-failed");
                Log.e("PdfClassViewer", "activity board direct camera request failed", t);
            }
        }

        @android.webkit.JavascriptInterface
        public void openActivityBoardAudioRecorder() {
            if (destroying) return;
            try {
                pendingActivityBoardDirectImagePicker = false;
                pendingActivityBoardDirectFilePicker = true;
                suppressActivityBoardPickerOverlay("audio-open");
                inkHandler.postDelayed(() -> {
                    if (destroying || !pendingActivityBoardDirectFilePicker) return;
                    try {
                        Intent intent = new Intent(PdfClassViewerService.this,
                                ActivityBoardFilePickerActivity.class);
                        intent.putExtra("activity_board_picker_mode", "audio");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        Log.i("PdfClassViewer", "activity board direct audio recorder requested via proxy");
                    } catch (Throwable launchError) {
                        pendingActivityBoardDirectFilePicker = false;
                        restoreActivityBoardPickerOverlay("audio-delayed-open-failed");
                        Log.e("PdfClassViewer", "activity board delayed audio request failed", launchError);
                    }
                }, 140);
            } catch (Throwable t) {
                pendingActivityBoardDirectFilePicker = false;
                restoreActivityBoardPickerOverlay("audio-open-failed");
                Log.e("PdfClassViewer", "activity board direct audio recorder request failed", t);
            }
        }

        @android.webkit.JavascriptInterface
        public void openActivityBoardExternalUrl(String rawUrl) {
            // Does nothing once the service is being destroyed or the URL is blank.
            if (destroying || rawUrl == null || rawUrl.trim().isEmpty()) return;
            try {
                Uri uri = Uri.parse(rawUrl.trim());
                String scheme = uri.getScheme();
                // Only http and https links are opened. Other schemes and unparseable input are
                // dropped with no reply to the page.
                if (scheme == null || (!"http".equalsIgnoreCase(scheme)
                        && !"https".equalsIgnoreCase(scheme))) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Log.i("PdfClassViewer", "activity board external url opened=" + uri);
            } catch (Throwable t) {
                Log.w("PdfClassViewer", "activity board external url failed url=" + rawUrl, t);
            }
        }

        @android.webkit.JavascriptInterface
        public void onCaptureFrame(String base64Png, int viewportW, int viewportH) {
            // Every exit from this method clears captureFrameInFlight, so the next capture can
            // start: short input, a refused executor task, a decode failure and a finished decode
            // all do it. Payloads under 32 characters count as empty.
            if (base64Png == null || base64Png.length() < 32 || destroying) {
                captureFrameInFlight.set(false);
                return;
            }
            // Strips a data URL header such as "data:image/png;base64," so only the Base64 body is
            // decoded. A bare Base64 string passes through unchanged.
            int prefix = base64Png.indexOf(',');
            final String payload = prefix >= 0 ? base64Png.substring(prefix + 1) : base64Png;
            try {
                captureDecodeExecutor.execute(() -> {
                    Bitmap bitmap = null;
                    try {
                        byte[] data = android.util.Base64.decode(payload, android.util.Base64.DEFAULT);
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (bitmap != null) {
                            synchronized (CAPTURE_CACHE_GATE) {
                                // The old frame is recycled only after the new one has replaced it
                                // under the gate, so the cache field never holds a recycled
                                // bitmap.
                                Bitmap prev = cachedCaptureBitmap;
                                cachedCaptureBitmap = bitmap;
                                // Viewport sizes from the page are clamped to at least 1, so 0 or
                                // negative values become 1.
                                cachedCaptureViewportWidth = Math.max(1, viewportW);
                                cachedCaptureViewportHeight = Math.max(1, viewportH);
                                // Clearing the local after the swap keeps the catch block from
                                // recycling the bitmap that is now cached.
                                bitmap = null;
                                if (prev != null && !prev.isRecycled()) {
                                    prev.recycle();
                                }
                            }
                        }
                    } catch (Throwable t) {
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    } finally {
                        captureFrameInFlight.set(false);
                    }
                });
            } catch (Throwable start) {
                captureFrameInFlight.set(false);
            }
        }

        /**
         * The page reports it sent no frame. Clearing the flag lets the next capture be requested.
         */
        @android.webkit.JavascriptInterface
        public void onCaptureSkipped() {
            captureFrameInFlight.set(false);
        }

        @android.webkit.JavascriptInterface
        public void requestTextInput() {
            // Bridge methods are called on a WebView background thread, so the mode change is
            // posted to the main looper.
            inkHandler.post(() -> setOverlayInputMode(true));
        }

        @android.webkit.JavascriptInterface
        public void finishTextInput() {
            // Leaving input mode runs 180 ms later, while entering it is posted at once.
            inkHandler.postDelayed(() -> setOverlayInputMode(false), 180);
        }
    }
}
