/*
 * Stand-in (Robolectric shadow) for android.graphics.pdf.PdfRenderer.Page, whose drawing is native code that the JVM
 * host does not carry: the page is drawn into the Bitmap by Apache PDFBox (PdfBoxPages). Registered in
 * robolectric.properties.
 */
package com.rentanix.classhelper.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.UncheckedIOException;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {

    private PDDocument document;
    private int index;
    private float[] size;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        ShadowPdfRenderer shadowRenderer = Shadow.extract(renderer);
        this.document = shadowRenderer.document;
        this.index = index;
        this.size = PdfBoxPages.pageSize(document, index);
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    /** Width in points. */
    @Implementation
    protected int getWidth() {
        return Math.round(size[0]);
    }

    /** Height in points. */
    @Implementation
    protected int getHeight() {
        return Math.round(size[1]);
    }

    /**
     * Draws the page over the bitmap as it is. The transform maps page points to bitmap pixels; without one the page
     * fills destClip, or the whole bitmap. destClip limits the drawn area.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        AffineTransform toPixels;
        if (transform != null) {
            float[] v = new float[9];
            transform.getValues(v);
            toPixels = new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X],
                    v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]);
        } else {
            Rect area = destClip != null ? destClip : new Rect(0, 0, destination.getWidth(), destination.getHeight());
            toPixels = new AffineTransform();
            toPixels.translate(area.left, area.top);
            toPixels.scale(area.width() / size[0], area.height() / size[1]);
        }
        Rectangle clip = destClip == null ? null
                : new Rectangle(destClip.left, destClip.top, destClip.width(), destClip.height());
        try {
            PdfBoxPages.render(document, index, destination, toPixels, clip, false, true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected void close() {
    }
}
