package com.rentanix.classhelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DrawingUtils {

    /**
     * Writes the bitmap as "<prefix>_yyyyMMdd_HHmmss.png" under Pictures/AIClass and hands the
     * file to the media scanner so the gallery lists it. Failures are thrown for the caller's
     * message.
     */
    public static File saveBitmapToGallery(Context ctx, Bitmap bitmap, String prefix) throws IOException {
        if (bitmap == null) throw new IOException("저장할 그림이 없습니다.");
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AIClass");
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("폴더를 만들 수 없습니다: " + dir);

        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA).format(new Date());
        File out = new File(dir, prefix + "_" + timestamp + ".png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) throw new IOException("이미지 변환 실패");
        }
        MediaScannerConnection.scanFile(ctx, new String[]{out.getAbsolutePath()}, new String[]{"image/png"}, null);
        return out;
    }
}
