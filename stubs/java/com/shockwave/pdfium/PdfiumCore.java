/*
 * Stand-in for com.shockwave.pdfium.PdfiumCore of com.github.mhiew:pdfium-android, whose pdfium engine is native code
 * built for Android only. It holds the members that the PDF viewer (com.github.barteksc.pdfviewer) calls, and hands
 * the work to Apache PDFBox (com.rentanix.classhelper.stubs.PdfBoxPages). The library's other classes stay as they are.
 */
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.rentanix.classhelper.stubs.PdfBoxPages;
import com.shockwave.pdfium.util.Size;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class PdfiumCore {

    private final int mCurrentDpi;
    private final Map<PdfDocument, PDDocument> documents = new WeakHashMap<>();

    public PdfiumCore(Context ctx) {
        mCurrentDpi = ctx.getResources().getDisplayMetrics().densityDpi;
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        PDDocument pdf = PdfBoxPages.load(fd, password);
        PdfDocument document = new PdfDocument();
        document.parcelFileDescriptor = fd;
        synchronized (documents) {
            documents.put(document, pdf);
        }
        return document;
    }

    private PDDocument pdf(PdfDocument doc) {
        synchronized (documents) {
            return documents.get(doc);
        }
    }

    public int getPageCount(PdfDocument doc) {
        return pdf(doc).getNumberOfPages();
    }

    public long openPage(PdfDocument doc, int pageIndex) {
        synchronized (doc.mNativePagesPtr) {
            doc.mNativePagesPtr.put(pageIndex, (long) pageIndex);
        }
        return pageIndex;
    }

    /** The page size in pixels at the screen's density. */
    public Size getPageSize(PdfDocument doc, int index) {
        float[] points = PdfBoxPages.pageSize(pdf(doc), index);
        return new Size(Math.round(points[0] * mCurrentDpi / 72f), Math.round(points[1] * mCurrentDpi / 72f));
    }

    /**
     * Draws the page, scaled to drawSizeX x drawSizeY and moved by startX/startY, on white into the bitmap. A page that
     * cannot be drawn (the document closed meanwhile, a damaged page) leaves the bitmap as it is and is logged.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, boolean renderAnnot) {
        try {
            PDDocument pdf = pdf(doc);
            float[] points = PdfBoxPages.pageSize(pdf, pageIndex);
            AffineTransform toPixels = new AffineTransform();
            toPixels.translate(startX, startY);
            toPixels.scale(drawSizeX / points[0], drawSizeY / points[1]);
            PdfBoxPages.render(pdf, pageIndex, bitmap, toPixels, null, true, renderAnnot);
        } catch (IOException | RuntimeException e) {
            Log.e("PdfiumCore", "page " + pageIndex + " could not be drawn", e);
        }
    }

    public void closeDocument(PdfDocument doc) {
        PDDocument pdf;
        synchronized (documents) {
            pdf = documents.remove(doc);
        }
        try {
            // a page being drawn (PdfBoxPages.render holds the document) is finished first
            if (pdf != null) synchronized (pdf) { pdf.close(); }
            if (doc.parcelFileDescriptor != null) doc.parcelFileDescriptor.close();
        } catch (IOException ignored) {
        }
        doc.parcelFileDescriptor = null;
    }

    /** The page's links, their bounds in PDF page space (points, origin bottom left). */
    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        List<PdfDocument.Link> links = new ArrayList<>();
        PDDocument pdf = pdf(doc);
        try {
            for (PDAnnotation annotation : pdf.getPage(pageIndex).getAnnotations()) {
                if (!(annotation instanceof PDAnnotationLink)) continue;
                PDAnnotationLink link = (PDAnnotationLink) annotation;
                PDRectangle r = link.getRectangle();
                PDAction action = link.getAction();
                PDDestination destination = action instanceof PDActionGoTo
                        ? ((PDActionGoTo) action).getDestination() : link.getDestination();
                Integer destPage = null;
                if (destination instanceof PDPageDestination) {
                    PDPage target = ((PDPageDestination) destination).getPage();
                    int number = target != null ? pdf.getPages().indexOf(target)
                            : ((PDPageDestination) destination).getPageNumber();
                    if (number >= 0) destPage = number;
                }
                String uri = action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null;
                links.add(new PdfDocument.Link(new RectF(r.getLowerLeftX(), r.getUpperRightY(),
                        r.getUpperRightX(), r.getLowerLeftY()), destPage, uri));
            }
        } catch (IOException ignored) {
        }
        return links;
    }

    /** Maps a rectangle in PDF page space to the pixels of a page drawn at startX/startY with size sizeX x sizeY. */
    public RectF mapRectToDevice(PdfDocument doc, int pageIndex, int startX, int startY, int sizeX, int sizeY,
                                 int rotate, RectF coords) {
        PDPage page = pdf(doc).getPage(pageIndex);
        PDRectangle box = page.getCropBox();
        float scaleX = sizeX / box.getWidth();
        float scaleY = sizeY / box.getHeight();
        float left = startX + (coords.left - box.getLowerLeftX()) * scaleX;
        float right = startX + (coords.right - box.getLowerLeftX()) * scaleX;
        float top = startY + (box.getUpperRightY() - coords.top) * scaleY;
        float bottom = startY + (box.getUpperRightY() - coords.bottom) * scaleY;
        return new RectF(Math.min(left, right), Math.min(top, bottom), Math.max(left, right), Math.max(top, bottom));
    }
}
