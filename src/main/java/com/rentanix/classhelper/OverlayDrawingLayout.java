/*
 * Stacks a full-size DrawingView beneath a floating toolbar, built entirely in code, that can be
 * dragged around the layout. The toolbar holds pen, eraser, colour, undo, redo, clear, save and
 * close buttons plus a stroke-width seek bar. init builds the views and then setupListeners routes
 * each control to a DrawingView call or a dialog. Button icons are emoji drawn onto bitmaps. Close
 * stops AnnotationOverlayService instead of detaching this layout itself.
 */
package com.rentanix.classhelper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

/**
 * The drawing surface fills the layout. The toolbar is the second child, so it draws on top and
 * gets touches first where the two overlap.
 */
public class OverlayDrawingLayout extends FrameLayout {

    private DrawingView drawingView;

    private LinearLayout toolbar;
    private ImageButton btnPen, btnEraser, btnUndo, btnRedo, btnClear, btnSave, btnClose, btnColor;

    private SeekBar strokeSeekBar;

    public OverlayDrawingLayout(Context context) {
        super(context);
        init(context);
    }

    public OverlayDrawingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {

        // Transparent so the screen beneath shows through wherever nothing has been drawn.
        setBackgroundColor(Color.TRANSPARENT);

        // 그림판
        drawingView = new DrawingView(context);
        LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        addView(drawingView, lp);

        // 툴바
        toolbar = new LinearLayout(context);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);

        // 배경 스타일
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xEEFFFFFF);
        bg.setCornerRadius(dp(14));
        bg.setStroke(dp(1), 0x22000000);
        toolbar.setBackground(bg);
        toolbar.setPadding(dp(8), dp(4), dp(12), dp(4));

        toolbar.setElevation(dp(6));

        // 핸들바 (⋮ 버튼): 잡고 끌어서 툴바를 옮긴다.
        TextView handle = new TextView(context);
        handle.setText("⋮");
        handle.setTextSize(20);
        handle.setTextColor(0xFF444444);
        handle.setGravity(Gravity.CENTER);
        handle.setPadding(dp(10), dp(10), dp(10), dp(10));

        // Dragging stores the offset between the toolbar and the finger at down and keeps it
        // during moves so the bar does not jump. Example: toolbar x 100 and finger raw x 150 give
        // dX -50; with the finger at 400, x becomes 350.
        handle.setOnTouchListener(new View.OnTouchListener() {
            float dX, dY;
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Before the toolbar is attached there are no bounds to clamp to, so the touch is
                // ignored.
                View parent = (View) toolbar.getParent(); // 툴바 이동 범위(이 레이아웃)
                if (parent == null) return false;

                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        dX = toolbar.getX() - e.getRawX();
                        dY = toolbar.getY() - e.getRawY();
                        // Down must be consumed to receive the following MOVE events.
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        float newX = e.getRawX() + dX;
                        float newY = e.getRawY() + dY;

                        // 화면 안으로 제한
                        float maxX = parent.getWidth() - toolbar.getWidth();
                        float maxY = parent.getHeight() - toolbar.getHeight();

                        newX = Math.max(0, Math.min(newX, maxX));
                        newY = Math.max(0, Math.min(newY, maxY));

                        toolbar.setX(newX);
                        toolbar.setY(newY);
                        return true;
                }
                return false;
            }
        });


        toolbar.addView(handle);


        // 버튼들
        btnPen     = createButton(context, "✏️");
        btnEraser  = createButton(context, "🧽");
        btnColor   = createButton(context, "🎨");
        btnUndo    = createButton(context, "↩️");
        btnRedo    = createButton(context, "↪️");
        btnClear   = createButton(context, "🗑️");
        btnSave    = createButton(context, "💾");
        btnClose   = createButton(context, "❌");

        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(dp(44), dp(44));
        btnLp.setMarginStart(dp(4));

        // This array order, not the creation order, sets the left-to-right order after the handle,
        // so colour sits between save and close.
        ImageButton[] buttons = {
                btnPen, btnEraser, btnUndo, btnRedo, btnClear, btnSave, btnColor, btnClose
        };
        for (ImageButton b : buttons) toolbar.addView(b, btnLp);

        strokeSeekBar = new SeekBar(context);
        LinearLayout.LayoutParams seekLp = new LinearLayout.LayoutParams(dp(120), ViewGroup.LayoutParams.WRAP_CONTENT);
        seekLp.setMarginStart(dp(12));
        seekLp.gravity = Gravity.CENTER_VERTICAL;
        strokeSeekBar.setLayoutParams(seekLp);
        // Range 0 to 50, starting at 10. setProgress runs before the listener is attached, so it
        // does not call setStrokeWidth.
        strokeSeekBar.setMax(50);
        strokeSeekBar.setProgress(10);
        toolbar.addView(strokeSeekBar);

        // 상단 중앙 배치
        LayoutParams tlp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );

        // This is the starting position; dragging moves the toolbar from here with setX and setY.
        tlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        // 화면 최상단에서 20dp 내려서 띄운다.
        tlp.topMargin = dp(20);

        addView(toolbar, tlp);

        setupListeners(context);
    }

    private void setupListeners(Context ctx) {

        // 펜
        btnPen.setOnClickListener(v -> {
            drawingView.setDrawMode(DrawingView.DrawMode.PEN);
            // Pen always resets the colour to red, replacing any colour picked in the dialog.
            drawingView.setPaintColor(Color.RED);
            toast("펜 모드");
        });

        // 지우개
        btnEraser.setOnClickListener(v -> {
            drawingView.setDrawMode(DrawingView.DrawMode.ERASER);
            toast("지우개 모드");
        });

        // Undo
        btnUndo.setOnClickListener(v -> drawingView.undo());

        // Redo
        btnRedo.setOnClickListener(v -> drawingView.redo());

        // Clear
        btnClear.setOnClickListener(v -> drawingView.clear());

        // Save
        btnSave.setOnClickListener(v -> {
            try {
                // Saves the DrawingView bitmap under the name NormalBoard; failures show the
                // exception message.
                DrawingUtils.saveBitmapToGallery(ctx, drawingView.getBitmap(), "NormalBoard");
                toast("저장되었습니다.");
            } catch (Exception e) {
                e.printStackTrace();
                toast("저장 실패: " + e.getMessage());
            }
        });

        // Color dialog
        btnColor.setOnClickListener(v -> showColorDialog(ctx));

        // Close
        btnClose.setOnClickListener(v -> {
            try {
                Intent i = new Intent(ctx, AnnotationOverlayService.class);
                // Closing goes through stopping the overlay service, not through removing this
                // view.
                ctx.stopService(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Stroke width
        strokeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is clamped to at least 2: 0 and 1 both give width 2, and 30 gives 30.
                drawingView.setStrokeWidth(Math.max(progress, 2));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }


    private void showColorDialog(Context ctx) {

        // items and colors are parallel arrays; the tapped index w picks from both.
        final String[] items = {"검정","빨강","파랑","초록","노랑","하늘","자주","흰색"};
        final int[] colors = {
                Color.BLACK,
                Color.RED,
                Color.BLUE,
                0xFF008000,
                Color.YELLOW,
                Color.CYAN,
                Color.MAGENTA,
                Color.WHITE
        };

        // The AppCompat dialog theme is supplied through a wrapper so the dialog can be built from
        // this context.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ctx, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert));
        builder.setTitle("펜 색상 선택");
        builder.setItems(items, (d, w) -> {
            // Picking a colour also switches back to pen mode.
            drawingView.setDrawMode(DrawingView.DrawMode.PEN);
            drawingView.setPaintColor(colors[w]);
        });

        AlertDialog dialog = builder.create();

        if (dialog.getWindow() != null) {
            // Uses the overlay window type so the dialog can appear above other apps from this
            // overlay.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }

        dialog.show();
    }

    /** String emoji → Bitmap 변환 (font size 적용 가능) */
    private Bitmap emojiToBitmap(Context ctx, String emoji, int textSizePx) {

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSizePx);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(Color.BLACK);

        // 측정
        Rect bounds = new Rect();
        // Bounds are measured from the text origin on the baseline, so top is usually negative.
        paint.getTextBounds(emoji, 0, emoji.length(), bounds);

        // 글자 크기 + 여백의 정사각형
        int width  = textSizePx + 4;
        int height = textSizePx + 4;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);

        // 가운데 정렬
        float x = (width - bounds.width()) / 2f - bounds.left;
        float y = (height - bounds.height()) / 2f - bounds.top;

        c.drawText(emoji, x, y, paint);

        return bitmap;
    }

    private ImageButton createButton(Context ctx, String emoji) {
        ImageButton btn = new ImageButton(ctx);
        btn.setBackgroundColor(Color.TRANSPARENT);
        btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // The emoji is rendered at 24dp in pixels and drawn by CENTER_INSIDE inside the 44dp
        // button.
        int iconSize = dp(24);

        Bitmap bmp = emojiToBitmap(ctx, emoji, iconSize);
        btn.setImageBitmap(bmp);

        return btn;
    }


    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private void toast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
