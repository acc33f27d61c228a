package com.rentanix.classhelper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 화이트보드: 흰 바탕 위 DrawingView에 필기하고, 흰 바탕째 이미지로 저장한다.
 */
public class AnnotationActivity extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no instance of this
     * activity is alive.
     */
    public static AnnotationActivity instance;

    private DrawingView drawingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_annotation);

        drawingView = findViewById(R.id.drawingView);

        findViewById(R.id.btnPen).setOnClickListener(v -> drawingView.setDrawMode(DrawingView.DrawMode.PEN));
        findViewById(R.id.btnEraser).setOnClickListener(v -> drawingView.setDrawMode(DrawingView.DrawMode.ERASER));
        findViewById(R.id.btnUndo).setOnClickListener(v -> drawingView.undo());
        findViewById(R.id.btnRedo).setOnClickListener(v -> drawingView.redo());
        findViewById(R.id.btnClear).setOnClickListener(v -> drawingView.clear());
        findViewById(R.id.btnSave).setOnClickListener(v -> saveBoard());
        findViewById(R.id.btnClose).setOnClickListener(v -> finish());
    }

    private void saveBoard() {
        try {
            // DrawingView is transparent, so the strokes are laid on white as the board shows them.
            Bitmap strokes = drawingView.getBitmap();
            Bitmap board = null;
            if (strokes != null) {
                board = Bitmap.createBitmap(strokes.getWidth(), strokes.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(board);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(strokes, 0, 0, null);
            }
            DrawingUtils.saveBitmapToGallery(this, board, "WhiteBoard");
            Toast.makeText(this, "저장되었습니다.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "저장 실패: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }
}
