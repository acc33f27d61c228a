package com.rentanix.classhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

/** The class overlay: lesson tabs, its buttons, the file explorer and the capture for the teacher. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    private static final String VIDEO = "http://127.0.0.1/video.html";
    private static final String TOOL = "http://127.0.0.1/tool.html";
    private static final String LESSON = "<html파일>" + VIDEO + "</html파일><인터넷파일>" + TOOL + "</인터넷파일>";

    private final ProgramHost host = new ProgramHost();

    @After
    public void tearDown() {
        host.shutdown();
        MainActivity.pdfPath = MainActivity.youtubePath = MainActivity.exePath = null; // no lesson left for the next test
    }

    /** The lesson file as the teacher's lesson zip leaves it in filesDir, with its textbook. */
    private void lesson(String body) throws Exception {
        try (PDDocument pdf = new PDDocument()) {
            pdf.addPage(new PDPage());
            pdf.save(new File(host.app.getFilesDir(), "book.pdf"));
        }
        Files.write(new File(host.app.getFilesDir(), "cloudplatform.xml").toPath(),
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Books>" + body + "</Books>").getBytes(StandardCharsets.UTF_8));
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.pump();
    }

    /** The main screen's class-window card, once a lesson has set the paths it looks at. */
    private OverlayService startFromCard(String body) throws Exception {
        lesson(body);
        ShadowSettings.setCanDrawOverlays(true); // the overlay's permission, which the program asks for
        MainActivity main = host.launch();
        new XmlProcessor(new File(host.app.getFilesDir(), "cloudplatform.xml"));
        MainActivity.pdfPath = XmlProcessor.get교재파일();
        MainActivity.youtubePath = XmlProcessor.getHtml파일();
        MainActivity.exePath = XmlProcessor.get인터넷파일();
        main.findViewById(R.id.cardClassWindow).performClick();
        host.pump();
        idle(500); // the tabs join the overlay 300 ms after it shows
        return host.service(OverlayService.class);
    }

    /** What the teacher's lesson command runs once the lesson zip is unpacked (TGMainSocket). */
    private void teacherStartsLesson() throws Exception {
        // a device up for a while, and TGF's cooldown stamps as a new process has them
        for (String stamp : new String[]{"lastStartWorkAt", "lastShowOverlayAt"}) {
            java.lang.reflect.Field f = TGF.class.getDeclaredField(stamp);
            f.setAccessible(true);
            ((AtomicLong) f.get(null)).set(0);
        }
        idle(4000);
        TGF.startWork();
        idle(3500); // it starts within 3 s, then the tabs join 300 ms later
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T first(View root, Class<T> cls) {
        if (cls.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<String> tabTitles(View overlayRoot) {
        TabLayout tabs = first(overlayRoot.findViewById(R.id.new_webViewContainer), TabLayout.class);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        return titles;
    }

    private static View window(int id) {
        for (View w : ProgramHost.windows()) if (w.findViewById(id) != null) return w;
        return null;
    }

    /** The lesson overlay's 파일 button, tapped: the file explorer's window. */
    private View openFileExplorer() throws Exception {
        View root = startFromCard(LESSON).getOverlayRootView();
        idle(1000); // taps in the first second of uptime are taken for a double tap
        root.findViewById(R.id.new_fileButton).performClick();
        idle(100);
        return window(R.id.receivedFileList);
    }

    private static void click(int id) {
        window(id).findViewById(id).performClick();
    }

    /** A long press on the row starts the drag; the system then sends DRAG_STARTED and DROP to the target. */
    private void drag(RecyclerView from, String name, View target) {
        for (int i = 0; i < from.getChildCount(); i++) {
            if (ProgramHost.texts(from.getChildAt(i)).contains(name)) from.getChildAt(i).performLongClick();
        }
        ClipDescription description = new ClipDescription("file", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN});
        target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setClipDescription(description).build());
        target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setClipDescription(description).setX(1).setY(1).build());
        idle(100);
    }

    private static List<String> names(File dir) {
        List<String> names = new ArrayList<>(Arrays.asList(dir.list()));
        Collections.sort(names);
        return names;
    }

    /** One request of the teacher: from the link's thread, while the main thread draws. */
    private static byte[] request(OverlayService overlay, int w, int h) throws Exception {
        FutureTask<byte[]> request = new FutureTask<>(() -> overlay.getCapturedImage(w, h, 80));
        new Thread(request).start();
        while (!request.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return request.get();
    }

    /** The teacher asks again every 50 ms until a frame of the size it wants comes back. */
    private static Bitmap frame(OverlayService overlay, int w, int h) throws Exception {
        for (int i = 0; i < 60; i++) {
            byte[] jpeg = request(overlay, w, h);
            Bitmap frame = jpeg == null ? null : decodeJpeg(jpeg);
            if (frame != null && frame.getWidth() == w && frame.getHeight() == h) return frame;
            SystemClock.sleep(50);
            Thread.sleep(50);
        }
        throw new AssertionError("no " + w + "x" + h + " frame");
    }

    private static Bitmap decodeJpeg(byte[] jpeg) {
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static boolean dark(int pixel) {
        return Color.red(pixel) < 40 && Color.green(pixel) < 40 && Color.blue(pixel) < 40;
    }

    @Test
    public void classWindowShowsTheLessonTabsAndLeavingTheVideoPausesIt() throws Exception {
        OverlayService overlay = startFromCard("<교재파일>book.pdf</교재파일>" + LESSON);
        View root = overlay.getOverlayRootView();
        assertTrue(ProgramHost.windows().contains(root));
        assertEquals(Arrays.asList("교재", "영상", "수업도구"), tabTitles(root));
        assertNotNull(first(root, GeckoPdf.class));
        assertEquals(TOOL, WebViewWork.currentUrl);
        assertEquals(Collections.singletonList("tool.html"), WebViewWork.taburlTitles);

        TabLayout tabs = first(root.findViewById(R.id.new_webViewContainer), TabLayout.class);
        WebView video = first(first(root, GeckoYoutube.class), WebView.class);
        assertEquals(VIDEO, shadowOf(video).getLastLoadedUrl());
        tabs.getTabAt(1).select();
        idle(100);
        assertNull(shadowOf(video).getLastEvaluatedJavascript());
        tabs.getTabAt(2).select();
        idle(100);
        assertTrue(shadowOf(video).getLastEvaluatedJavascript().contains(".pause()"));
    }

    @Test
    public void withoutALessonFileTheOverlaySaysSoAndStops() throws Exception {
        host.launch();
        teacherStartsLesson();
        assertNotNull(host.service(OverlayService.class));
        for (int i = 0; i < 31 && host.service(OverlayService.class) != null; i++) idle(1000);

        assertTrue(ShadowToast.getTextOfLatestToast().contains("수업내용이 없습니다(오류1)"));
        assertNull(host.service(OverlayService.class));
        assertFalse(OverlayService.isServiceRunning());
        assertNull(window(R.id.new_webViewContainer));
    }

    @Test
    public void closeAndChatHideTheOverlayAndBringBackTheMainScreen() throws Exception {
        lesson(LESSON);
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = host.launch();
        teacherStartsLesson();
        View root = host.service(OverlayService.class).getOverlayRootView();
        assertEquals(View.VISIBLE, root.getVisibility());
        root.findViewById(R.id.new_closeButton).performClick();
        idle(100);
        assertEquals(View.GONE, root.getVisibility());
        assertFalse(TGF.overlayShowing);
        assertFalse(main.isFinishing());

        // the class-window card opens the teacher's lesson again
        idle(1000);
        main.findViewById(R.id.cardClassWindow).performClick();
        host.pump();
        assertEquals(View.VISIBLE, root.getVisibility());

        // the student went to another app: the chat button brings the main screen back to the front
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                host.app.getPackageName(), 1, null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(background));
        root.findViewById(R.id.new_chatButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, root.getVisibility());
        Intent front = shadowOf(host.app).peekNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        assertEquals("service", front.getStringExtra("launchBy"));
    }

    @Test
    public void fileExplorerListsMovesCopiesAndDeletesFiles() throws Exception {
        File data = host.folder; // picked when the program asks for its data folder
        File received = new File(data, "AI 클래스 공유폴더/받은파일");
        File send = new File(data, "AI 클래스 공유폴더/보낼파일");
        assertTrue(received.mkdirs() && send.mkdirs());
        Files.write(new File(received, "answer.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(send, "report.txt").toPath(), "bye".getBytes(StandardCharsets.UTF_8));
        View explorer = openFileExplorer();
        RecyclerView receivedList = explorer.findViewById(R.id.receivedFileList);
        RecyclerView sendList = explorer.findViewById(R.id.sendFileList);
        assertTrue(ProgramHost.texts(receivedList).contains("answer.txt"));
        assertTrue(ProgramHost.texts(sendList).contains("report.txt"));

        drag(receivedList, "answer.txt", sendList);
        click(R.id.button_move);
        idle(100);
        assertEquals(Collections.emptyList(), names(received));
        assertEquals(Arrays.asList("answer.txt", "report.txt"), names(send));
        assertEquals("hello", new String(Files.readAllBytes(new File(send, "answer.txt").toPath()), StandardCharsets.UTF_8));
        assertFalse(ProgramHost.texts(receivedList).contains("answer.txt"));
        assertTrue(ProgramHost.texts(sendList).contains("answer.txt"));

        drag(sendList, "report.txt", receivedList);
        click(R.id.button_copy);
        idle(100);
        assertEquals(Collections.singletonList("report.txt"), names(received));
        assertEquals(Arrays.asList("answer.txt", "report.txt"), names(send));
        assertEquals("bye", new String(Files.readAllBytes(new File(received, "report.txt").toPath()), StandardCharsets.UTF_8));

        drag(sendList, "answer.txt", explorer.findViewById(R.id.deleteSendFilesButton));
        click(R.id.button_yes);
        idle(100);
        assertEquals(Collections.singletonList("report.txt"), names(send));
        assertFalse(ProgramHost.texts(sendList).contains("answer.txt"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void captureForTheTeacherIsAJpegOfTheOverlayAtTheRequestedSize() throws Exception {
        OverlayService overlay = startFromCard(LESSON);
        Bitmap frame = frame(overlay, 200, 150);
        // the 720x1280 overlay fits the height; the sides are black bars
        assertTrue(dark(frame.getPixel(3, 75)));
        assertFalse(dark(frame.getPixel(100, 75)));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void theLessonFileNamesTheTabs() throws Exception {
        View root = startFromCard("<html파일>" + VIDEO + "</html파일>").getOverlayRootView();
        assertEquals(Collections.singletonList("영상"), tabTitles(root));
        assertNull(first(root, GeckoPdf.class));
        assertNull(first(root, WebViewWork.class));
    }

    @Test
    public void droppingKeepsBothNamesAndIgnoresTheListTheFileCameFrom() throws Exception {
        File data = host.folder; // picked when the program asks for its data folder
        File received = new File(data, "AI 클래스 공유폴더/받은파일");
        File send = new File(data, "AI 클래스 공유폴더/보낼파일");
        assertTrue(received.mkdirs() && send.mkdirs());
        Files.write(new File(received, "note.txt").toPath(), "new".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(send, "note.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        View explorer = openFileExplorer();
        RecyclerView receivedList = explorer.findViewById(R.id.receivedFileList);
        RecyclerView sendList = explorer.findViewById(R.id.sendFileList);

        drag(receivedList, "note.txt", receivedList);
        assertNull(window(R.id.button_move));

        drag(receivedList, "note.txt", sendList);
        click(R.id.button_copy);
        idle(100);
        assertEquals(Arrays.asList("note.txt", "note_1.txt"), names(send));
        assertEquals("old", new String(Files.readAllBytes(new File(send, "note.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("new", new String(Files.readAllBytes(new File(send, "note_1.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals(Collections.singletonList("note.txt"), names(received));

        drag(receivedList, "note.txt", sendList);
        click(R.id.button_close);
        idle(100);
        assertEquals(Collections.singletonList("note.txt"), names(received));
        assertEquals(2, names(send).size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void captureRepeatsTheLastFrameWithinTheGapAndNeverEnlargesTheOverlay() throws Exception {
        OverlayService overlay = startFromCard(LESSON);
        frame(overlay, 200, 150);
        // a request within 33 ms of the last is answered with the last frame, whatever its size
        Bitmap cached = decodeJpeg(request(overlay, 1000, 2000));
        assertEquals(200, cached.getWidth());
        assertEquals(150, cached.getHeight());

        Bitmap frame = frame(overlay, 1000, 2000);
        // the 720x1280 overlay stays at its size in the middle: black around it
        assertTrue(dark(frame.getPixel(70, 1000)));
        assertTrue(dark(frame.getPixel(500, 180)));
        assertFalse(dark(frame.getPixel(500, 1000)));
        assertFalse(dark(frame.getPixel(150, 1000)));
    }

    @Test
    public void aPdfClassOpenedDuringTheLessonJoinsTheClassToolTabs() throws Exception {
        View root = startFromCard(LESSON).getOverlayRootView();
        // what the teacher's PDF_CLASS_OPEN command hands on
        PdfClassSyncManager.accept(host.app, "open", "{\"sessionId\":\"s1\",\"pdfUrl\":\"http://127.0.0.1:9/class.pdf\"}");
        host.pump();
        idle(1000);
        assertEquals(Arrays.asList(TOOL, PdfClassViewerService.TAB_TAG), WebViewWork.urls);
        View pdfClass = PdfClassViewerService.getTabView();
        assertTrue(pdfClass.isAttachedToWindow());
        assertSame(root, pdfClass.getRootView());
        // the overlay turns to its class-tool tab, where the PDF class is the selected tab
        assertEquals(tabTitles(root).indexOf("수업도구"),
                first(root.findViewById(R.id.new_webViewContainer), TabLayout.class).getSelectedTabPosition());
        assertTrue(WebViewWork.isPdfClassTabSelectedFast());
    }
}
