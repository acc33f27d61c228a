/*
 * Stand-in part of the PDF engine: android.graphics.pdf.PdfRenderer / PdfDocument and the PDF viewer's pdfium core
 * are native code that the JVM host (Robolectric) does not carry. Their stand-ins (the shadows in stubs/shadows and
 * stubs/java/com/shockwave/pdfium/PdfiumCore) hand the work to Apache PDFBox through this class: reading a PDF,
 * the page size, drawing a page into an android Bitmap, and writing page pictures as a PDF.
 */
package com.rentanix.classhelper.stubs;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public final class PdfBoxPages {

    private PdfBoxPages() {
    }

    /** Reads the whole file behind the descriptor, from its start; the descriptor stays open. */
    public static PDDocument load(ParcelFileDescriptor descriptor, String password) throws IOException {
        FileInputStream in = new FileInputStream(descriptor.getFileDescriptor());
        in.getChannel().position(0);
        return PDDocument.load(in.readAllBytes(), password == null ? "" : password);
    }

    /** Width and height of the page in points, as it is shown (a rotation by 90 or 270 swaps them). */
    public static float[] pageSize(PDDocument document, int pageIndex) {
        PDPage page = document.getPage(pageIndex);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        return turned ? new float[] {box.getHeight(), box.getWidth()} : new float[] {box.getWidth(), box.getHeight()};
    }

    /**
     * Draws the page over the bitmap's pixels. pageToPixels maps page points (origin top left) to bitmap pixels;
     * clip limits the drawn area (null: the whole bitmap). With paper the page area is first filled white.
     */
    public static void render(PDDocument document, int pageIndex, Bitmap bitmap, AffineTransform pageToPixels,
                              Shape clip, boolean paper, boolean annotations) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        BufferedImage layer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = layer.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setBackground(paper ? Color.WHITE : new Color(0, 0, 0, 0));
        if (clip != null) g.setClip(clip);
        g.transform(pageToPixels);
        PDFRenderer renderer = new PDFRenderer(document);
        renderer.setAnnotationsFilter(annotation -> annotations);
        synchronized (document) {
            renderer.renderPageToGraphics(pageIndex, g);
        }
        g.dispose();

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage base = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        base.setRGB(0, 0, width, height, pixels, 0, width);
        Graphics2D over = base.createGraphics();
        over.drawImage(layer, 0, 0, null);
        over.dispose();
        base.getRGB(0, 0, width, height, pixels, 0, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** Writes one PDF page of the given size in points per picture, the picture filling the page. */
    public static void write(List<Bitmap> pictures, List<int[]> pageSizes, OutputStream out) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pictures.size(); i++) {
                Bitmap picture = pictures.get(i);
                int width = picture.getWidth();
                int height = picture.getHeight();
                int[] pixels = new int[width * height];
                picture.getPixels(pixels, 0, width, 0, 0, width, height);
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, width, height, pixels, 0, width);
                PDPage page = new PDPage(new PDRectangle(pageSizes.get(i)[0], pageSizes.get(i)[1]));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.drawImage(LosslessFactory.createFromImage(document, image),
                            0, 0, pageSizes.get(i)[0], pageSizes.get(i)[1]);
                }
            }
            // PDFBox closes the stream it saves to; the caller's stream stays open, as PdfDocument.writeTo leaves it.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            document.save(buffer);
            buffer.writeTo(out);
        }
    }
}
