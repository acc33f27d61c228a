/*
 * Stand-in (Robolectric shadow) for android.graphics.pdf.PdfDocument, whose PDF writer is native code that the JVM
 * host does not carry: each page's Canvas draws into a Bitmap (twice the page size in points, for sharpness), and
 * writeTo puts each finished page's picture on a PDF page with Apache PDFBox (PdfBoxPages). Registered in
 * robolectric.properties.
 */
package com.rentanix.classhelper.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private static final int PIXELS_PER_POINT = 2;

    private final List<Bitmap> pictures = new ArrayList<>();
    private final List<int[]> pageSizes = new ArrayList<>();
    private Bitmap currentPicture;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        currentPicture = Bitmap.createBitmap(pageInfo.getPageWidth() * PIXELS_PER_POINT,
                pageInfo.getPageHeight() * PIXELS_PER_POINT, Bitmap.Config.ARGB_8888);
        currentPicture.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(currentPicture);
        canvas.scale(PIXELS_PER_POINT, PIXELS_PER_POINT);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pictures.add(currentPicture);
        pageSizes.add(new int[] {page.getInfo().getPageWidth(), page.getInfo().getPageHeight()});
        currentPicture = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        PdfBoxPages.write(pictures, pageSizes, out);
    }
}
