package com.rentanix.classhelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * 버튼 아이콘용: 글자(기호, 짧은 단어)를 투명 배경의 비트맵으로 그린다.
 */
public class TextToBitmapConverter {

    /**
     * The bitmap is as wide as the text (at least textSizePx) and one line high, each plus 4px,
     * with the text centered.
     */
    public static Bitmap convert(Context context, String text, int textSizePx) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSizePx);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);

        Paint.FontMetrics fm = paint.getFontMetrics();
        int width = (int) Math.ceil(Math.max(textSizePx, paint.measureText(text))) + 4;
        int height = (int) Math.ceil(fm.descent - fm.ascent) + 4;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The baseline sits so the line box (ascent..descent) is centered vertically.
        canvas.drawText(text, width / 2f, height / 2f - (fm.ascent + fm.descent) / 2f, paint);
        return bitmap;
    }
}
