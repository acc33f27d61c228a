package com.rentanix.classhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;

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
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The textbook tab (GeckoPdf in the class overlay): pages, annotation, save and submit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfTest {
    private static final int GREEN = 0xFF00FF00;
    private static final int BLUE = 0xFF0000FF;
    private final ProgramHost host = new ProgramHost();
    private LoopbackTeacher teacher;

    @After
    public void tearDown() throws Exception {
        host.shutdown();
        if (teacher != null) teacher.close();
    }

    /** Page 1: a green square, page 2: a blue one, each 200 pt in a 300 x 400 pt page with white bands above and below. */
    static void twoPagePdf(File out) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            for (int colour : new int[]{GREEN, BLUE}) {
                PDPage page = new PDPage(new PDRectangle(300, 400));
                doc.addPage(page);
                try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
                    s.setNonStrokingColor(Color.red(colour), Color.green(colour), Color.blue(colour));
                    s.addRect(50, 100, 200, 200);
                    s.fill();
                }
            }
            doc.save(out);
        }
    }

    static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v) && v.isShown()) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static EditText input(View v) {
        if (v instanceof EditText && v.isShown() && "글자 입력".contentEquals(((EditText) v).getHint())) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText t = input(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    private static EditText input() {
        for (View w : ProgramHost.windows()) if (input(w) != null) return input(w);
        return null;
    }

    static <T extends View> T find(Class<T> cls) {
        List<View> windows = ProgramHost.windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            T t = find(windows.get(i), cls);
            if (t != null) return t;
        }
        return null;
    }

    private static TextView findText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Clicks the visible view showing this text in the topmost window that has one. */
    static boolean tap(String text) {
        List<View> windows = ProgramHost.windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            TextView t = findText(windows.get(i), text);
            if (t != null) return t.performClick();
        }
        return false;
    }

    static boolean shows(String text) {
        for (View w : ProgramHost.windows()) if (findText(w, text) != null) return true;
        return false;
    }

    static boolean waitFor(ProgramHost host, BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            host.run(100);
        }
        return true;
    }

    static int count(View v, int colour) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        int n = 0;
        for (int y = 0; y < b.getHeight(); y += 4) for (int x = 0; x < b.getWidth(); x += 4) if (b.getPixel(x, y) == colour) n++;
        return n;
    }

    static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** The program from its start, a lesson whose textbook is book.pdf (an answer-sheet lesson), and the class window opened. */
    private PDFView openTextbook() throws Exception {
        File files = host.app.getFilesDir();
        host.launch();
        twoPagePdf(new File(files, "book.pdf"));
        Files.write(new File(files, "cloudplatform.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Books>"
                + "<교재파일>book.pdf</교재파일><인터넷파일>pdf_answer_sheet.html</인터넷파일></Books>").getBytes(StandardCharsets.UTF_8));
        MainActivity.pdfPath = "book.pdf";
        TGF.btntostartWork();
        assertTrue(waitFor(host, () -> find(PDFView.class) != null && count(find(PDFView.class), GREEN) > 1000, 15000));
        return find(PDFView.class);
    }

    /** Annotation mode entered from the textbook's button and its confirmation. */
    private DrawingView annotate() {
        assertTrue(tap("작성하기"));
        host.pump();
        assertTrue(tap("작성하기")); // the confirmation's button
        assertTrue(waitFor(host, () -> shows("펜") && find(DrawingView.class) != null && find(DrawingView.class).getHeight() > 500, 15000));
        return find(DrawingView.class);
    }

    private File waitForSentPdf() {
        File send = new File(App.getSendFolderPath());
        assertTrue(waitFor(host, () -> {
            File[] f = send.listFiles((d, n) -> n.endsWith(".pdf"));
            return f != null && f.length > 0;
        }, 20000));
        return send.listFiles((d, n) -> n.endsWith(".pdf"))[0];
    }

    @Test
    public void textbookShowsPageOneThenPageTwo() throws Exception {
        PDFView pdf = openTextbook();
        GeckoPdf textbook = find(GeckoPdf.class);
        assertEquals(2, pdf.getPageCount());
        assertTrue(ProgramHost.texts(textbook).contains("1 / 2"));
        assertEquals(0, count(pdf, BLUE));

        drag(pdf, 360, 1000, 360, 100); // the student scrolls down
        drag(pdf, 360, 1000, 360, 100);
        assertTrue(waitFor(host, () -> count(pdf, BLUE) > 1000, 10000));
        assertEquals(1, pdf.getCurrentPage());
        assertTrue(ProgramHost.texts(textbook).contains("2 / 2"));
    }

    /** Pixels of the saved page 1 (rendered at 144 dpi: 600 x 800) in the rows from y0 to y1 that are the pen's red. */
    private static int inkRows(File pdf, int y0, int y1) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf)) {
            assertEquals(2, doc.getNumberOfPages());
            BufferedImage img = new PDFRenderer(doc).renderImage(0, 2);
            int n = 0;
            for (int y = y0; y < y1; y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    int c = img.getRGB(x, y);
                    if ((c >> 16 & 0xFF) > 200 && (c >> 8 & 0xFF) < 80 && (c & 0xFF) < 80) n++;
                }
            }
            return n;
        }
    }

    private void penStroke(DrawingView page) {
        assertTrue(tap("펜"));
        drag(page, page.getWidth() * 0.2f, page.getHeight() * 0.9f, page.getWidth() * 0.8f, page.getHeight() * 0.9f);
    }

    @Test
    public void penStrokeAndTextAreSavedIntoTheSendFolder() throws Exception {
        openTextbook();
        DrawingView page = annotate();
        penStroke(page); // across the white band under the square
        assertTrue(tap("글자"));
        host.pump();
        long t = SystemClock.uptimeMillis();
        float x = page.getWidth() * 0.3f;
        float y = page.getHeight() * 0.08f; // in the white band above the square
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(waitFor(host, () -> input() != null, 5000));
        input().setText("ANSWER");
        input().onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.pump();
        assertTrue(tap("저장"));
        host.pump();
        assertTrue(tap("확인"));
        File saved = waitForSentPdf();
        assertEquals("book.pdf", saved.getName());
        assertTrue(inkRows(saved, 0, 200) > 500); // the text
        assertTrue(inkRows(saved, 600, 800) > 500); // the stroke
        assertTrue(ShadowToast.showedToast("보낼파일로 저장되었습니다"));
    }

    @Test
    public void submitIsOfferedOnlyWhenTheTeacherAllowsAndHandsTheFileToTheTeacher() throws Exception {
        teacher = new LoopbackTeacher();
        teacher.pointSettings();
        openTextbook();
        assertTrue(waitFor(host, teacher::connected, 15000));
        penStroke(annotate());
        assertFalse(shows("제출")); // the teacher has not allowed sends
        assertTrue(HostFileTransferManager.getQueueSnapshot().isEmpty());

        teacher.send(Cmd.STUDENTFILESENDALLOW, "1");
        assertTrue(waitFor(host, () -> shows("제출"), 5000));
        assertTrue(tap("제출"));
        host.pump();
        assertTrue(tap("제출하기"));
        assertEquals("AI 클래스 공유폴더/보낼파일/book.pdf", teacher.await(Cmd.HOSTFILESENDREQ, host, 20000));
        assertEquals(HostFileTransferManager.Status.SENDING, HostFileTransferManager.getQueueSnapshot().get(0).status);

        teacher.send(Cmd.HOSTFILESENDRESULT, "");
        assertTrue(waitFor(host, () -> shows("완료"), 5000));
        assertEquals(HostFileTransferManager.Status.DONE, HostFileTransferManager.getQueueSnapshot().get(0).status);
    }

    @Test
    public void aTextbookPdfThatIsGoneGivesTheCodesErrors() throws Exception {
        openTextbook();
        assertTrue(new File(host.app.getFilesDir(), "book.pdf").delete());
        assertTrue(findText(find(GeckoPdf.class), "새로고침").performClick()); // the textbook's, not another tab's
        host.run(5500); // twelve tries, 350 ms apart
        assertTrue(ShadowToast.showedToast("PDF 파일을 열 수 없습니다. (복사/생성 지연)"));
        assertTrue(tap("작성하기"));
        host.pump();
        assertTrue(tap("작성하기"));
        host.pump();
        assertTrue(ShadowToast.showedToast("PDF 파일을 찾을 수 없습니다."));
        assertFalse(shows("펜"));
    }
}
