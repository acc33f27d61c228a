package com.rentanix.classhelper;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.documentfile.provider.DocumentFile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Transfers with the teacher: the send queue, the lesson zip from its web server, uploads to it. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    private final ProgramHost host = new ProgramHost();
    private HttpServer web;
    /** "METHOD path body-length header-values" of each request the web server got. */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        HostFileTransferManager.resetQueue(host.app);
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.start();
    }

    @After
    public void tearDown() {
        host.shutdown();
        web.stop(0);
    }

    /** Answers each request at path with the next of the given statuses (the last one repeats). */
    private void serve(String path, byte[] body, int... statuses) {
        web.createContext(path, ex -> {
            byte[] in = ex.getRequestBody().readAllBytes();
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + in.length + " "
                    + ex.getRequestHeaders().getFirst("X-AIClass-Upload-Token") + " " + new String(in, UTF_8));
            int status = statuses[Math.min(requests.size() - 1, statuses.length - 1)];
            if (status == 503) ex.getResponseHeaders().add("Retry-After", "1");
            reply(ex, status, status == 200 ? body : "busy".getBytes(UTF_8));
        });
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws java.io.IOException {
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }

    private static byte[] lessonZip() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (org.apache.pdfbox.pdmodel.PDDocument d = new org.apache.pdfbox.pdmodel.PDDocument()) {
            d.addPage(new org.apache.pdfbox.pdmodel.PDPage());
            d.save(pdf);
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Books>\n  <제목>분수</제목>\n  <교재파일>lesson.pdf</교재파일>\n</Books>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("cloudplatform.xml"));
            z.write(xml.getBytes(UTF_8));
            z.putNextEntry(new ZipEntry("lesson.pdf"));
            z.write(pdf.toByteArray());
        }
        return out.toByteArray();
    }

    private static NginxManager.UploadSource source(byte[] data) {
        return new NginxManager.UploadSource() {
            @Override public long length() { return data.length; }
            @Override public InputStream openStream() { return new ByteArrayInputStream(data); }
            @Override public String description() { return "test"; }
        };
    }

    @Test
    public void nginxContentsDownloadsTheLessonZipUnpacksItAndTheOverlayShowsIt() throws Exception {
        serve("/files/contents/cloudplatform.zip", lessonZip(), 200);
        ProgramHost.freshStartGuard();
        try (LoopbackTeacher t = new LoopbackTeacher()) {
            t.launch(host);
            t.send(Cmd.NGINXCONTENTS, String.valueOf(web.getAddress().getPort()));
            for (int i = 0; i < 60 && host.service(OverlayService.class) == null; i++) host.run(100);
        }
        assertEquals("GET /files/contents/cloudplatform.zip 0 null ", requests.get(0));
        assertTrue(new File(host.app.getFilesDir(), "cloudplatform.xml").exists());
        assertNotNull(host.service(OverlayService.class));
        assertEquals("lesson.pdf", OverlayService.pdfPath);
        assertTrue(new File(host.app.getFilesDir(), "lesson.pdf").length() > 0);
    }

    @Test
    public void theTeacherWritesAFileIntoTheDataFolderTheUserPickedAndListsIt() throws Exception {
        String dir = "android/" + App.USERRECVDIR;
        List<CmdFInfo> listed;
        try (LoopbackTeacher t = new LoopbackTeacher()) {
            t.launch(host);
            t.send(Cmd.CONNFILE, null);
            for (int i = 0; i < 50 && !t.links.containsKey((int) CmdLogin.TYPE_FILEMANAGER); i++) host.run(100);
            t.send(CmdLogin.TYPE_FILEMANAGER, Cmd.FWOPEN, new CmdFInfo(dir + "/hello.txt", false));
            t.send(CmdLogin.TYPE_FILEMANAGER, Cmd.FWRITE, new CmdBytes("hi".getBytes(UTF_8)));
            t.send(CmdLogin.TYPE_FILEMANAGER, Cmd.FCLOSE, null);
            t.send(CmdLogin.TYPE_FILEMANAGER, Cmd.FFIND, new CmdString(dir));
            Object[] f;
            while ((f = t.next(host, 5000)) != null && (byte) f[0] != Cmd.FFIND) assertEquals(Cmd.OK, (byte) f[0]);
            listed = ((CmdFInfoA) f[1]).FA;
        }
        assertEquals("hi", new String(Files.readAllBytes(new File(host.folder, App.USERRECVDIR + "/hello.txt").toPath()), UTF_8));
        assertEquals(1, listed.size());
        assertTrue(listed.get(0).PATH.endsWith("받은파일/hello.txt"));
    }

    @Test
    public void aRestartReopensThePickedFolderWithoutAskingAndTheTeacherClearsTheSendFolder() throws Exception {
        host.launch(); // the first start asks, and the user picks host.folder
        host.shutdown();
        TGF.clear(); // a fresh process: the settings keep DATA_DIR, and its App starts the connection
        App.run_service();
        ProgramHost again = new ProgramHost();
        File report = new File(host.folder, "AI 클래스 공유폴더/보낼파일/report.txt");
        try (LoopbackTeacher t = new LoopbackTeacher()) {
            t.launch(again);
            Files.write(report.toPath(), new byte[3]);
            t.send(Cmd.CLEARUSRSENDDIR, null);
            for (int i = 0; i < 50 && report.exists(); i++) again.run(100);
        } finally {
            again.shutdown();
        }
        assertFalse(report.exists());
        assertEquals(host.folder.getAbsolutePath(), TGF.ROOTPATH);
        assertFalse(again.picked);
    }

    @Test
    public void nginxUploadSendsTheAskedFileToTheTeachersHttpServer() throws Exception {
        serve("/upload/hw.pdf", "{\"ok\":true}".getBytes(UTF_8), 200);
        serve("/upload/done", "{}".getBytes(UTF_8), 200);
        String base = "http://127.0.0.1:" + web.getAddress().getPort();
        try (LoopbackTeacher t = new LoopbackTeacher()) {
            t.launch(host);
            Files.write(new File(App.getSendFolderPath(), "hw.pdf").toPath(), "%PDF-1.4 homework".getBytes(UTF_8));
            t.send(Cmd.NGINXUPLOAD, "{\"path\":\"android/" + App.USERSENDDIR + "/hw.pdf\","
                    + "\"url\":\"" + base + "/upload/hw.pdf\",\"token\":\"tok\",\"doneUrl\":\"" + base + "/upload/done\"}");
            for (int i = 0; i < 60 && requests.size() < 2; i++) host.run(100);
        }
        assertEquals("PUT /upload/hw.pdf 17 tok %PDF-1.4 homework", requests.get(0));
        assertEquals("POST /upload/done 22 tok {\"ok\":true,\"code\":200}", requests.get(1));
    }

    @Test
    public void serverErrorsAreRetriedAndClientErrorsAreNot() throws Exception {
        String base = "http://127.0.0.1:" + web.getAddress().getPort();
        serve("/busy", "{}".getBytes(UTF_8), 503, 200);
        NginxManager.UploadResult r = NginxManager.uploadBlocking(base + "/busy", null, null, source(new byte[3]), 3);
        assertTrue(r.ok);
        assertEquals(2, requests.size());

        requests.clear();
        serve("/gone", new byte[0], 404);
        r = NginxManager.uploadBlocking(base + "/gone", null, null, source(new byte[3]), 3);
        assertFalse(r.ok);
        assertEquals(404, r.code);
        assertEquals("HTTP 404 - busy", r.message);
        assertEquals(1, requests.size());

        requests.clear();
        serve("/down/a.bin", new byte[]{1, 2, 3}, 500, 200);
        File out = new File(host.app.getFilesDir(), "a.bin");
        File[] got = new File[1];
        NginxManager.download(host.app, base + "/down/a.bin", out, new NginxManager.Callback() {
            @Override public void onSuccess(File file) { got[0] = file; }
            @Override public void onError(String message, Throwable t) { }
        });
        for (int i = 0; i < 80 && got[0] == null; i++) host.run(50);
        assertEquals(2, requests.size());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(out.toPath()));
        assertFalse(new File(host.app.getFilesDir(), "a.bin.downloading").exists());
    }

    @Test
    public void queueSendsInOrderOneAtATimeAndTimesOut() throws Exception {
        try (LoopbackTeacher t = new LoopbackTeacher()) {
            t.launch(host);
            File send = new File(App.getSendFolderPath());
            Files.write(new File(send, "1.txt").toPath(), new byte[1]);
            Files.write(new File(send, "2.txt").toPath(), new byte[2]);
            Files.write(new File(send, "3.txt").toPath(), new byte[3]);
            t.send(Cmd.STUDENTFILESENDALLOW, "1");
            host.run(300);
            assertTrue(HostFileTransferManager.enqueueFile(host.app, "SEND", DocumentFile.fromFile(new File(send, "1.txt"))));
            assertTrue(HostFileTransferManager.enqueueFile(host.app, "SEND", DocumentFile.fromFile(new File(send, "2.txt"))));
            assertTrue(HostFileTransferManager.enqueueFile(host.app, "SEND", DocumentFile.fromFile(new File(send, "3.txt"))));
            HostFileTransferManager.startQueuedTransfers(host.app);
            HostFileTransferManager.startQueuedTransfers(host.app); // one request at a time
            assertEquals("N AI 클래스 공유폴더/보낼파일/1.txt", FileCenterTest.frame(host, t));
            host.run(300);
            assertTrue(t.received.isEmpty());
            t.send(Cmd.HOSTFILESENDRESULT, "ok");
            assertEquals("N AI 클래스 공유폴더/보낼파일/2.txt", FileCenterTest.frame(host, t)); // the next starts by itself

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // and gets no answer
            List<HostFileTransferManager.QueueItem> q = HostFileTransferManager.getQueueSnapshot();
            assertEquals(HostFileTransferManager.Status.DONE, q.get(0).status);
            assertEquals(HostFileTransferManager.Status.FAILED, q.get(1).status);
            assertEquals("전송 응답 시간이 초과되었습니다.", q.get(1).message);
            assertFalse(HostFileTransferManager.hasActiveTransfer());
            host.run(300);
            assertTrue(t.received.isEmpty()); // the next waits for the late answer, which has no key
            t.send(Cmd.HOSTFILESENDRESULT, "ok");
            assertEquals("N AI 클래스 공유폴더/보낼파일/3.txt", FileCenterTest.frame(host, t));
            q = HostFileTransferManager.getQueueSnapshot();
            assertEquals(HostFileTransferManager.Status.FAILED, q.get(1).status);
            assertEquals(HostFileTransferManager.Status.SENDING, q.get(2).status);
            t.send(Cmd.HOSTFILESENDRESULT, "ok");
            host.run(300);
            assertFalse(HostFileTransferManager.hasActiveTransfer());
        }
    }
}
