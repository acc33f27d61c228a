package com.rentanix.classhelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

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
