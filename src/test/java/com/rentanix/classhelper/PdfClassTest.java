package com.rentanix.classhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/** The teacher-driven PDF class: PdfClassViewerService shown in the class window, and PdfClassSyncManager's rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfClassTest.ViewerPage.class)
public class PdfClassTest {
    private final ProgramHost host = new ProgramHost();
    private LoopbackTeacher teacher;

    /**
     * The teacher's pdf.js viewer page, which the WebView would load and run: its bridge functions
     * answer that they are there and that the document is drawn, and it hands over the strokes the
     * student drew. Every script the program runs in a page is kept.
     */
    @Implements(WebView.class)
    public static class ViewerPage extends ShadowWebView {
        static final List<String> scripts = new CopyOnWriteArrayList<>();
        static final ConcurrentLinkedQueue<String> studentStrokes = new ConcurrentLinkedQueue<>();
        @RealObject private WebView real;

        /** The page takes the frame that the layout gives the WebView. */
        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            boolean changed = real.getLeft() != left || real.getTop() != top || real.getRight() != right || real.getBottom() != bottom;
            ReflectionHelpers.setField(real, "mLeft", left);
            ReflectionHelpers.setField(real, "mTop", top);
            ReflectionHelpers.setField(real, "mRight", right);
            ReflectionHelpers.setField(real, "mBottom", bottom);
            return changed;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            scripts.add(script);
            if (callback == null) return;
            String answer = "null";
            if (script.contains("pdfClassSetView&&window.pdfClassAddStroke") || script.contains("pdfClassGetReadyState")) {
                answer = "true";
            } else if (script.contains("pdfClassDrainTeacherEvents")) {
                List<String> drained = new ArrayList<>();
                for (String s; (s = studentStrokes.poll()) != null; ) drained.add(s);
                answer = JSONObject.quote("[" + String.join(",", drained) + "]");
            }
            String result = answer;
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(result));
        }
    }

    @After
    public void tearDown() throws Exception {
        PdfClassSyncManager.endLocal(host.app, "test-end");
        PdfClassSyncManager.setListener(null);
        host.shutdown();
        if (teacher != null) teacher.close();
        ViewerPage.scripts.clear();
    }

    private boolean ran(String part) {
        for (String s : ViewerPage.scripts) if (s.contains(part)) return true;
        return false;
    }

    private static String encoded(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void teacherOpensMovesDrawsAndEndsThePdfClassAndGetsTheStudentsStroke() throws Exception {
        teacher = new LoopbackTeacher();
        teacher.pointSettings();
        host.launch();
        File files = host.app.getFilesDir();
        Files.write(new File(files, "cloudplatform.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Books>"
                + "<인터넷파일>tool.html</인터넷파일></Books>").getBytes(StandardCharsets.UTF_8));
        MainActivity.exePath = "tool.html";
        TGF.btntostartWork(); // the class window, with its class-tool tab
        assertTrue(PdfTest.waitFor(host, () -> teacher.connected() && PdfTest.shows("수업도구"), 15000));

        String url = "http://127.0.0.1:" + teacher.server.getLocalPort() + "/pdfclass/viewer.html";
        teacher.send(Cmd.PDF_CLASS_OPEN, "{\"sessionId\":\"s1\",\"pdfUrl\":\"" + url + "\",\"page\":2}");
        assertTrue(PdfTest.waitFor(host, () -> PdfTest.shows("교과수업"), 5000)); // its tab in the class window
        WebView viewer = PdfTest.find(PdfClassViewerService.getTabView(), WebView.class);
        assertTrue(PdfTest.waitFor(host, () -> url.equals(shadowOf(viewer).getLastLoadedUrl()), 5000));
        shadowOf(viewer).getWebViewClient().onPageFinished(viewer, url); // the page has loaded
        assertTrue(PdfTest.waitFor(host, () -> ran("pdfClassSetView(2,"), 5000)); // opened on page 2

        teacher.send(Cmd.PDF_CLASS_VIEW, "{\"sessionId\":\"s1\",\"page\":1,\"sequence\":1}");
        assertTrue(PdfTest.waitFor(host, () -> ran("pdfClassSetView(1,"), 5000));

        String stroke = "{\"sessionId\":\"s1\",\"strokeId\":\"t1\",\"page\":1,\"points\":[[0.1,0.1],[0.5,0.5]]}";
        String other = "{\"sessionId\":\"s9\",\"strokeId\":\"t2\",\"page\":1}";
        teacher.send(Cmd.PDF_CLASS_STROKE, other); // another session's: ignored
        teacher.send(Cmd.PDF_CLASS_STROKE, stroke);
        assertTrue(PdfTest.waitFor(host, () -> ran(encoded(stroke)), 5000));
        assertFalse(ran(encoded(other)));

        teacher.send(Cmd.PDF_CLASS_PERMISSION, "{\"sessionId\":\"s1\",\"allowed\":true}");
        ViewerPage.studentStrokes.add("{\"type\":\"stroke\",\"strokeId\":\"k1\",\"page\":1}");
        JSONObject back;
        do { // the viewer's health reports come on the same channel
            back = new JSONObject(teacher.await(Cmd.PDF_CLASS_STUDENT_STROKE, host, 5000));
        } while ("viewerHealth".equals(back.getString("eventType")));
        assertEquals("stroke", back.getString("eventType"));
        assertEquals("k1", back.getString("strokeId"));
        assertEquals("s1", back.getString("sessionId"));

        teacher.send(Cmd.PDF_CLASS_END, "{\"sessionId\":\"s1\"}");
        assertTrue(PdfTest.waitFor(host, () -> host.service(PdfClassViewerService.class) == null && !PdfTest.shows("교과수업"), 5000));
        assertFalse(PdfClassSyncManager.isActive());
    }

    private final List<String> heard = new ArrayList<>();

    /** The commands the viewer would hear, in order, after PdfClassSyncManager has decided. */
    private List<String> accept(String type, String json) {
        heard.clear();
        PdfClassSyncManager.accept(host.app, type, json);
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(heard);
    }

    private List<String> replay() {
        heard.clear();
        PdfClassSyncManager.replayViewerState();
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(heard);
    }

    @Test
    public void commandsOfAnotherSessionOrAnOlderGenerationAreIgnored() {
        PdfClassSyncManager.setListener((type, json) -> heard.add(type + " " + json));
        String open = "{\"sessionId\":\"s1\",\"fusionGeneration\":5,\"fusionActiveResourceId\":\"a\"}";
        assertEquals(1, accept("open", open).size());
        assertTrue(accept("view", "{\"sessionId\":\"s2\",\"page\":3}").isEmpty());
        assertTrue(accept("view", "{\"sessionId\":\"s1\",\"fusionGeneration\":4}").isEmpty());
        assertTrue(accept("view", "{\"sessionId\":\"s1\",\"fusionActiveResourceId\":\"b\"}").isEmpty());
        assertEquals(1, accept("view", "{\"sessionId\":\"s1\",\"fusionGeneration\":6,\"sequence\":2}").size());
        // a view's sequence only rises
        assertTrue(accept("view", "{\"sessionId\":\"s1\",\"sequence\":2}").isEmpty());
        assertTrue(accept("view", "{\"sessionId\":\"s1\",\"sequence\":1}").isEmpty());
        // an authoritative open starts the generations again from its own
        accept("open", "{\"sessionId\":\"s1\",\"fusionGeneration\":2,\"fusionAuthoritative\":true,\"fusionActiveResourceId\":\"a\"}");
        assertEquals(1, accept("view", "{\"sessionId\":\"s1\",\"fusionGeneration\":3}").size());

        assertTrue(accept("end", "{\"sessionId\":\"s2\"}").isEmpty());
        assertTrue(PdfClassSyncManager.isActive());
        assertEquals(1, accept("end", "{\"sessionId\":\"s1\"}").size());
        assertFalse(PdfClassSyncManager.isActive());
    }

    @Test
    public void strokesAreKeptOnceAndReplayedUntilClearedOrANewSession() {
        accept("open", "{\"sessionId\":\"s1\"}");
        accept("stroke", "{\"sessionId\":\"s1\",\"strokeId\":\"t1\",\"page\":1}");
        // strokes wait for the viewer, which hears them when it comes
        PdfClassSyncManager.setListener((type, json) -> heard.add(type + " " + (json.contains("strokeId") ? json.replaceAll(".*\"strokeId\":\"(\\w+)\".*", "$1") : "-")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("stroke t1"), heard);
        assertTrue(accept("stroke", "{\"sessionId\":\"s1\",\"strokeId\":\"t1\",\"page\":1}").isEmpty());
        accept("stroke", "{\"sessionId\":\"s1\",\"strokeId\":\"t2\",\"page\":2}");
        accept("view", "{\"sessionId\":\"s1\",\"page\":2}");
        assertEquals(List.of("view -", "stroke t1", "stroke t2"), replay());

        accept("clear", "{\"sessionId\":\"s1\",\"page\":1}");
        assertEquals(List.of("view -", "stroke t2"), replay());
        accept("open", "{\"sessionId\":\"s1\"}"); // the same session keeps its strokes
        assertEquals(List.of("view -", "stroke t2"), replay());
        accept("open", "{\"sessionId\":\"s2\"}");
        assertEquals(List.of("view -"), replay());
        // an open of the running plan under another session id joins it, and that id's strokes are kept
        accept("open", "{\"sessionId\":\"s2\",\"fusionPlanId\":\"p\"}");
        accept("open", "{\"sessionId\":\"s3\",\"fusionPlanId\":\"p\"}");
        assertEquals(List.of("stroke t3"), accept("stroke", "{\"sessionId\":\"s3\",\"strokeId\":\"t3\",\"page\":1}"));
    }
}
