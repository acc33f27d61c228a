package com.rentanix.classhelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The drawing tools, as the teacher starts them and the student uses them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {
    private final ProgramHost host = new ProgramHost();
    private LoopbackTeacher teacher;

    @After
    public void tearDown() throws IOException {
        if (teacher != null) teacher.close();
        host.shutdown();
        App.lastTf = null;
    }

    private void until(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            host.run(100);
        }
    }

    /** The program started with its settings pointed at the teacher, logged in. */
    private void connect() throws IOException {
        teacher = new LoopbackTeacher();
        teacher.launch(host);
    }

    private void main(byte id, String text) throws IOException {
        teacher.send(id, text);
    }

    /** ANNOTATION_START from the teacher, up to the toolbar on the screen. */
    private View toolbar() throws IOException {
        connect();
        main(Cmd.ANNOTATION_START, null);
        until("toolbar", () -> window(OverlayAnnotationToolbarService.class, R.id.btnWhiteboard) != null);
        return window(OverlayAnnotationToolbarService.class, R.id.btnWhiteboard);
    }

    /** The window of the given view class (or its inner view), or the one that holds the given id, laid out. */
    private static View window(Class<?> cls, int id) {
        for (View w : ProgramHost.windows()) {
            if (cls.isInstance(w) || w.getClass().getEnclosingClass() == cls || w.findViewById(id) != null) {
                if (w.getWidth() == 0) {
                    w.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
                    w.layout(0, 0, 480, 640);
                }
                return w;
            }
        }
        return null;
    }

    private static Bitmap shown(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** A straight stroke from (x0, y) to (x1, y). */
    private static void stroke(View v, float x0, float x1, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y);
        for (int i = 1; i <= 10; i++) touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y);
        touch(v, MotionEvent.ACTION_UP, x1, y);
    }

    private static boolean reddish(int c) {
        return Color.red(c) > 180 && Color.green(c) < 90 && Color.blue(c) < 90 && Color.alpha(c) > 180;
    }

    @Test
    public void teacherOpensToolbarWhiteboardDrawsUndoesRedoesAndSaves() throws Exception {
        toolbar().findViewById(R.id.btnWhiteboard).performClick();
        host.pump();
        AnnotationActivity board = host.activity(AnnotationActivity.class);
        assertNotNull(board);
        DrawingView view = board.findViewById(R.id.drawingView);
        stroke(view, 40, 200, 150);
        assertTrue(reddish(shown(view).getPixel(120, 150)));
        board.findViewById(R.id.btnUndo).performClick();
        assertEquals(Color.TRANSPARENT, shown(view).getPixel(120, 150));
        board.findViewById(R.id.btnRedo).performClick();
        assertTrue(reddish(shown(view).getPixel(120, 150)));

        board.findViewById(R.id.btnSave).performClick();
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AIClass").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("WhiteBoard_") && saved[0].getName().endsWith(".png"));
        byte[] png = Files.readAllBytes(saved[0].toPath());
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(view.getWidth(), image.getWidth());
        assertTrue(reddish(image.getPixel(120, 150)));
        assertEquals(Color.WHITE, image.getPixel(120, 20));
    }

    @Test
    public void penOverScreenDrawsRedClearsAndCloses() throws Exception {
        toolbar().findViewById(R.id.btnOverlay).performClick();
        host.pump();
        OverlayDrawingLayout layer = (OverlayDrawingLayout) window(OverlayDrawingLayout.class, View.NO_ID);
        assertNotNull(layer);
        DrawingView view = (DrawingView) layer.getChildAt(0);
        ViewGroup tools = (ViewGroup) layer.getChildAt(1);
        tools.getChildAt(3).performClick(); // the eraser, then the pen: back to red
        tools.getChildAt(1).performClick();
        stroke(view, 40, 200, 400);
        assertTrue(reddish(shown(layer).getPixel(120, 400)));
        tools.getChildAt(5).performClick(); // clear
        assertEquals(Color.TRANSPARENT, shown(layer).getPixel(120, 400));
        tools.getChildAt(8).performClick(); // close
        host.pump();
        assertNull(host.service(AnnotationOverlayService.class));
        assertNull(window(OverlayDrawingLayout.class, View.NO_ID));
    }

    /** A two-page PDF, with a black box on page 1. */
    private static File makePdf() throws IOException {
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "lesson.pdf");
        pdf.getParentFile().mkdirs();
        try (PDDocument doc = new PDDocument()) {
            PDPage first = new PDPage(new PDRectangle(300, 400));
            doc.addPage(first);
            doc.addPage(new PDPage(new PDRectangle(300, 400)));
            try (PDPageContentStream c = new PDPageContentStream(doc, first)) {
                c.addRect(0, 0, 30, 30); // bottom left in PDF space
                c.fill();
            }
            doc.save(pdf);
        }
        return pdf;
    }

    private static int countRed(BufferedImage img, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int x = x0; x < x1; x++) for (int y = y0; y < y1; y++) if (reddish(img.getRGB(x, y))) n++;
        return n;
    }

    @Test
    public void pdfButtonOpensPdfAndSavesStrokeAndTextIntoNewPdf() throws Exception {
        File source = makePdf();
        byte[] before = Files.readAllBytes(source.toPath());
        toolbar().findViewById(R.id.btnPdf).performClick();
        host.pump();
        PDFAnnotationActivity pdf = host.activity(PDFAnnotationActivity.class);
        assertNotNull(pdf);
        ReflectionHelpers.<View>getField(pdf, "btnOpen").performClick();
        host.pump();
        Intent pick = host.others.get(host.others.size() - 1);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(pdf).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        until("page 1", () -> ReflectionHelpers.getField(pdf, "pdfRenderer") != null);

        View view = pdf.getDrawingRootView();
        float sx = view.getWidth() / 300f, sy = view.getHeight() / 400f; // view to page points
        stroke(view, 100 * sx, 200 * sx, 100 * sy);
        ReflectionHelpers.<View>getField(pdf, "btnNextPage").performClick();
        ReflectionHelpers.<View>getField(pdf, "btnText").performClick();
        touch(view, MotionEvent.ACTION_DOWN, 60 * sx, 300 * sy);
        touch(view, MotionEvent.ACTION_UP, 60 * sx, 300 * sy);
        ViewGroup box = ReflectionHelpers.getField(pdf, "textInputBox");
        assertEquals(View.VISIBLE, box.getVisibility());
        ((EditText) box.getChildAt(0)).setText("HELLO");
        box.getChildAt(1).performClick();
        ReflectionHelpers.<View>getField(pdf, "btnSavePdf").performClick();

        File[] out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AIClass/PDF").listFiles();
        assertEquals(1, out.length);
        assertTrue(out[0].getName().startsWith("lesson_작성본_"));
        try (PDDocument doc = PDDocument.load(out[0])) {
            assertEquals(2, doc.getNumberOfPages());
            PDFRenderer r = new PDFRenderer(doc);
            BufferedImage page1 = r.renderImage(0), page2 = r.renderImage(1);
            assertEquals(300, page1.getWidth());
            assertTrue(countRed(page1, 110, 95, 190, 105) > 50);      // the stroke
            assertEquals(0xFF000000, page1.getRGB(10, 390));          // the source's box
            assertEquals(0, countRed(page1, 40, 250, 200, 310));      // no text on page 1
            assertTrue(countRed(page2, 60, 250, 200, 305) > 50);      // the text
            assertEquals(0, countRed(page2, 110, 95, 190, 105));      // no stroke on page 2
        }
        assertArrayEquals(before, Files.readAllBytes(source.toPath()));
    }

    private void remote(byte id, String json) throws IOException {
        teacher.send(CmdLogin.TYPE_REMOTECONTROL, id, json == null ? null : new CmdString(json));
    }

    /** CONNRC, then RC_ANNOTATION_START on the remote-control link, up to the overlay on the screen. */
    private View remoteOverlay(int w, int h) throws IOException {
        main(Cmd.CONNRC, null);
        until("remote link", () -> teacher.links.containsKey((int) CmdLogin.TYPE_REMOTECONTROL));
        remote(Cmd.RC_ANNOTATION_START, "{\"w\":" + w + ",\"h\":" + h + "}");
        until("remote overlay", () -> window(RemoteAnnotationOverlayService.class, View.NO_ID) != null);
        return window(RemoteAnnotationOverlayService.class, View.NO_ID);
    }

    private void remoteStroke(int x0, int x1, int y) throws IOException {
        remote(Cmd.RC_ANNOTATION_POINT, "{\"action\":\"down\",\"x\":" + x0 + ",\"y\":" + y + "}");
        remote(Cmd.RC_ANNOTATION_POINT, "{\"x\":" + (x0 + x1) / 2 + ",\"y\":" + y + "}");
        remote(Cmd.RC_ANNOTATION_POINT, "{\"action\":\"up\",\"x\":" + x1 + ",\"y\":" + y + "}");
    }

    private static boolean blue(int c) {
        return Color.blue(c) > 180 && Color.red(c) < 90 && Color.alpha(c) > 180;
    }

    @Test
    public void teacherStrokeIsDrawnOverTheScreenClearedAndAnnotationEndClosesTheTools() throws Exception {
        toolbar().findViewById(R.id.btnWhiteboard).performClick();
        host.pump();
        assertNotNull(host.activity(AnnotationActivity.class));
        View overlay = remoteOverlay(320, 470);
        remote(Cmd.RC_ANNOTATION_STYLE, "{\"r\":0,\"g\":0,\"b\":255,\"width\":8}");
        remoteStroke(50, 250, 300);
        remote(Cmd.RC_ANNOTATION_END, null);
        until("the teacher's stroke", () -> blue(shown(overlay).getPixel(150, 300)));
        assertEquals(Color.TRANSPARENT, shown(overlay).getPixel(150, 200));

        remote(Cmd.RC_ANNOTATION_CLEAR, null);
        until("clear", () -> shown(overlay).getPixel(150, 300) == Color.TRANSPARENT);

        main(Cmd.ANNOTATION_END, null);
        until("tools closed", () -> window(OverlayAnnotationToolbarService.class, R.id.btnWhiteboard) == null);
        host.run(200);
        assertNull(window(RemoteAnnotationOverlayService.class, View.NO_ID));
        assertNull(host.activity(AnnotationActivity.class));
        assertNull(AnnotationActivity.instance);
    }

    @Test
    public void teacherPointsMapThroughTheCaptureTransformLatchedAtStart() throws Exception {
        connect();
        App.CaptureTransform tf = new App.CaptureTransform(); // as the last capture for the teacher left it
        tf.fw = 640;
        tf.fh = 940;
        tf.s = 2f;
        tf.offX = 40;
        tf.dy = 20f;
        App.lastTf = tf;
        View overlay = remoteOverlay(320, 470);
        App.lastTf = new App.CaptureTransform(); // a later capture does not move this annotation
        App.lastTf.s = 1f;
        remote(Cmd.RC_ANNOTATION_STYLE, "{\"r\":0,\"g\":0,\"b\":255,\"width\":8}");
        // teacher (100..200, 100) -> frame (200..400, 200) -> screen ((200-40)/2.., (200-20)/2) = (80..180, 90)
        remoteStroke(100, 200, 100);
        until("the mapped stroke", () -> blue(shown(overlay).getPixel(130, 90)));
        assertFalse(blue(shown(overlay).getPixel(150, 100)));
        remote(Cmd.RC_ANNOTATION_END, null);
        until("end", () -> App.remoteAnnotationTf == null);
    }

    @Test
    public void secondAnnotationModeAsksBeforeClosingTheFirst() throws Exception {
        View bar = toolbar();
        bar.findViewById(R.id.btnWhiteboard).performClick();
        host.pump();
        AnnotationActivity board = host.activity(AnnotationActivity.class);
        bar.findViewById(R.id.btnPdf).performClick();
        host.run(500);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertNull(host.activity(PDFAnnotationActivity.class));
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(500);
        assertTrue(host.activity(AnnotationActivity.class) == board && !board.isFinishing());
        assertNull(host.activity(PDFAnnotationActivity.class));

        bar.findViewById(R.id.btnPdf).performClick();
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(500);
        assertNull(host.activity(AnnotationActivity.class));
        assertNotNull(host.activity(PDFAnnotationActivity.class));
    }

    @Test
    public void undoRedoIsLastInFirstOutAndANewStrokeOrClearDropsRedo() {
        DrawingView view = new DrawingView(host.app);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 300);
        view.undo(); // nothing to undo
        stroke(view, 20, 280, 50);
        stroke(view, 20, 280, 150);
        view.undo();
        view.undo();
        view.redo();
        assertTrue(reddish(shown(view).getPixel(150, 50)));
        assertFalse(reddish(shown(view).getPixel(150, 150)));

        stroke(view, 20, 280, 250); // a new stroke: the undone one is gone for good
        view.redo();
        assertFalse(reddish(shown(view).getPixel(150, 150)));
        view.undo();
        assertFalse(reddish(shown(view).getPixel(150, 250)));
        assertTrue(reddish(shown(view).getPixel(150, 50)));

        view.clear();
        view.redo();
        assertTrue(view.isEmpty());
        assertEquals(Color.TRANSPARENT, shown(view).getPixel(150, 250));
    }
}
