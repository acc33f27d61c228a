package com.rentanix.classhelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the frames of one group screen share stream, as they come from the teacher (RCRBM). Each
 * view shows the stream id it was made for; frames of other streams pass it by.
 */
public class GroupScreenShareFrameView extends View {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Views on screen; touched on the main thread only. */
    private static final List<GroupScreenShareFrameView> ATTACHED = new ArrayList<>();
    /** The window that shows the stream the teacher chose; main thread only. */
    private static View window;

    private final String streamId;
    private final Rect dst = new Rect();
    private Bitmap frame;

    public GroupScreenShareFrameView(Context context, String streamId) {
        super(context);
        this.streamId = streamId;
    }

    /**
     * Callable from the socket's thread: the frame is handed to the views of that stream on the main
     * thread.
     */
    public static void dispatchFrame(String streamId, CmdRCRBM frame) {
        if (frame == null || frame.BM == null) return;
        final Bitmap bm = frame.BM;
        MAIN.post(() -> {
            for (GroupScreenShareFrameView v : ATTACHED) {
                if (TextUtils.equals(v.streamId, streamId)) {
                    v.frame = bm;
                    v.invalidate();
                }
            }
        });
    }

    /**
     * Main thread: a window over the screen shows the frames of streamId, in place of the one shown
     * before; its 닫기 button closes it.
     */
    public static void show(Context context, String streamId) {
        close();
        FrameLayout box = new FrameLayout(context);
        box.setBackgroundColor(Color.BLACK);
        box.addView(new GroupScreenShareFrameView(context, streamId));
        Button close = new Button(context);
        close.setText("닫기");
        close.setOnClickListener(v -> close());
        box.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(box, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, PixelFormat.OPAQUE));
        window = box;
    }

    private static void close() {
        if (window != null) ((WindowManager) window.getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(window);
        window = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ATTACHED.add(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        ATTACHED.remove(this);
        super.onDetachedFromWindow();
    }

    /** The frame is scaled to fit, keeping its aspect ratio, and centred. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frame == null || getWidth() == 0 || getHeight() == 0) return;
        float scale = Math.min(getWidth() / (float) frame.getWidth(), getHeight() / (float) frame.getHeight());
        int w = Math.round(frame.getWidth() * scale);
        int h = Math.round(frame.getHeight() * scale);
        int left = (getWidth() - w) / 2;
        int top = (getHeight() - h) / 2;
        dst.set(left, top, left + w, top + h);
        canvas.drawBitmap(frame, null, dst, null);
    }
}
