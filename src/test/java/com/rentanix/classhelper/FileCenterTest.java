package com.rentanix.classhelper;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ClipDescription;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The file center from its home card: panes, search and sort, drag and drop, delete, sync, preview, editor, send. */
@RunWith(RobolectricTestRunner.class)
public class FileCenterTest {
    private final ProgramHost host = new ProgramHost();
    private File shared;
    private Uri tree;
    private File recv;
    private File send;
    private MainActivity main;
    private View center;

    /** The folder the user picks as the shared folder, served as Android's documents provider serves one. */
    public static class FolderDocs extends ContentProvider {
        static final String AUTHORITY = "com.rentanix.classhelper.test.docs";

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            File f = new File(DocumentsContract.getDocumentId(uri));
            File[] rows = uri.getPath().endsWith("/children") ? f.listFiles() : f.exists() ? new File[]{f} : new File[0];
            for (File r : rows) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    switch (projection[i]) {
                        case Document.COLUMN_DOCUMENT_ID: row[i] = r.getPath(); break;
                        case Document.COLUMN_DISPLAY_NAME: row[i] = r.getName(); break;
                        case Document.COLUMN_MIME_TYPE: row[i] = mime(r); break;
                        case Document.COLUMN_SIZE: row[i] = r.length(); break;
                        case Document.COLUMN_LAST_MODIFIED: row[i] = r.lastModified(); break;
                        case Document.COLUMN_FLAGS: row[i] = Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_DIR_SUPPORTS_CREATE; break;
                        default: row[i] = null;
                    }
                }
                c.addRow(row);
            }
            return c;
        }

        private static String mime(File f) {
            String n = f.getName();
            return f.isDirectory() ? Document.MIME_TYPE_DIR : n.endsWith(".pdf") ? "application/pdf"
                    : n.endsWith(".png") ? "image/png" : "application/octet-stream";
        }

        @Override public String getType(Uri uri) { return mime(new File(DocumentsContract.getDocumentId(uri))); }

        @Override public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable("uri");
            File f = new File(DocumentsContract.getDocumentId(uri));
            Bundle out = new Bundle();
            try {
                if (method.equals("android:createDocument")) {
                    File made = new File(f, extras.getString(Document.COLUMN_DISPLAY_NAME));
                    if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? made.mkdir() : made.createNewFile()) {
                        out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, made.getPath()));
                    }
                } else if (method.equals("android:deleteDocument") && !f.delete()) {
                    throw new IllegalStateException("not deleted: " + f);
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            return out;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        shared = Files.createTempDirectory("shared").toFile();
        Robolectric.buildContentProvider(FolderDocs.class).create(FolderDocs.AUTHORITY);
        tree = DocumentsContract.buildTreeDocumentUri(FolderDocs.AUTHORITY, shared.getPath());
        recv = new File(host.folder, "AI 클래스 공유폴더/받은파일"); // the data folder the user picks when the program asks
        send = new File(host.folder, "AI 클래스 공유폴더/보낼파일");
        recv.mkdirs();
        send.mkdirs();
        HostFileTransferManager.resetQueue(host.app);
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    private static File file(File dir, String name, int size) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(new byte[size]);
        }
        return f;
    }

    /** What MainActivity keeps when the user picks a folder in the system picker. */
    private void pickShared() {
        host.app.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        App.saveSharedFolderUri(host.app, tree);
    }

    private void openCenter() {
        if (main == null) main = host.launch();
        main.findViewById(R.id.cardFileCenter).performClick();
        host.pump();
        center = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ModernFileCenterFragment")).getView();
        settle();
    }

    /** Runs the program until its file work is done and each pane shows what its last load found. */
    private void settle() {
        Object fragment = main.getSupportFragmentManager().findFragmentByTag("ModernFileCenterFragment");
        for (int i = 0; i < 100; i++) {
            host.run(100);
            java.util.concurrent.atomic.AtomicInteger jobs = ReflectionHelpers.getField(fragment, "activeFileJobCount");
            if (jobs.get() == 0 && !ProgramHost.texts(center).toString().contains("읽는 중")) break;
        }
        host.run(100);
    }

    private List<String> names(int list) {
        List<String> out = new ArrayList<>();
        RecyclerView rv = center.findViewById(list);
        if (rv.getVisibility() != View.VISIBLE) return out;
        for (int i = 0; i < rv.getChildCount(); i++) out.add(((TextView) rv.getChildAt(i).findViewById(R.id.mfi_name)).getText().toString());
        return out;
    }

    private View row(int list, String name) {
        RecyclerView rv = center.findViewById(list);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (name.equals(((TextView) rv.getChildAt(i).findViewById(R.id.mfi_name)).getText().toString())) return rv.getChildAt(i);
        }
        throw new AssertionError(name + " not in " + names(list));
    }

    /** The labels of a row's menu; with choice, that line is tapped. */
    private List<String> menu(int list, String name, String choice) {
        row(list, name).findViewById(R.id.mfi_more).performClick();
        PopupWindow p = shadowOf(host.app).getLatestPopupWindow();
        ViewGroup actions = p.getContentView().findViewById(R.id.fc_popup_actions);
        List<String> labels = new ArrayList<>();
        View chosen = null;
        for (int i = 0; i < actions.getChildCount(); i++) {
            String label = ProgramHost.texts(actions.getChildAt(i)).get(0);
            labels.add(label);
            if (label.equals(choice)) chosen = actions.getChildAt(i);
        }
        if (choice != null) chosen.performClick();
        else p.dismiss();
        return labels;
    }

    /** The system's drag: every view hears of it, then the drop goes to the view under the finger, here the middle of a pane. */
    private void dropOnPane(int paneChild) {
        View pane = (View) center.findViewById(paneChild).getParent();
        int[] at = new int[2];
        pane.getLocationInWindow(at);
        ClipDescription file = new ClipDescription("file", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN});
        View window = pane.getRootView();
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setClipDescription(file).build());
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setClipDescription(file)
                .setX(at[0] + pane.getWidth() / 2f).setY(at[1] + pane.getHeight() / 2f).build());
    }

    /** A finger on the middle of the view, as the screen hands it to the view's window. */
    private static void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsEachPaneAndSearchAndSortNarrowAndOrderIt() throws Exception {
        file(shared, "s1.pdf", 5);
        file(recv, "b.txt", 3);
        file(recv, "a.txt", 1);
        file(recv, "C.txt", 10);
        file(send, "x.png", 2);
        openCenter();
        assertEquals("권한 필요: 폴더 선택", ((TextView) center.findViewById(R.id.mfc_shared_sub)).getText().toString());

        // the user picks the shared folder through the system picker
        center.findViewById(R.id.mfc_pick_shared).performClick();
        host.pump();
        Intent picker = host.others.get(host.others.size() - 1);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        settle();

        assertEquals(Arrays.asList("s1.pdf"), names(R.id.mfc_shared_list));
        assertEquals(Arrays.asList("C.txt", "a.txt", "b.txt"), sorted(names(R.id.mfc_recv_list)));
        assertEquals(Arrays.asList("x.png"), names(R.id.mfc_send_list));

        ((EditText) center.findViewById(R.id.mfc_search)).setText("A");
        host.run(400);
        assertEquals(Arrays.asList("a.txt"), names(R.id.mfc_recv_list));
        assertEquals(Arrays.asList(), names(R.id.mfc_send_list));
        ((EditText) center.findViewById(R.id.mfc_search)).setText("");
        host.run(400);

        center.findViewById(R.id.mfc_sort).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        host.run(100);
        assertEquals(Arrays.asList("a.txt", "b.txt", "C.txt"), names(R.id.mfc_recv_list));
        center.findViewById(R.id.mfc_sort).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        host.run(100);
        assertEquals(Arrays.asList("C.txt", "b.txt", "a.txt"), names(R.id.mfc_recv_list));
    }

    private static List<String> sorted(List<String> l) {
        List<String> out = new ArrayList<>(l);
        out.sort(null);
        return out;
    }

    @Test
    public void nginxDownloadPutsTheTeachersFileIntoReceivedFilesAndTheCenterListsIt() throws Exception {
        List<String> asked = new ArrayList<>();
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/files/share/", ex -> {
            asked.add(ex.getRequestURI().getPath() + "?" + ex.getRequestURI().getQuery());
            ex.sendResponseHeaders(200, 5);
            ex.getResponseBody().write("notes".getBytes(UTF_8));
            ex.close();
        });
        web.start();
        try (LoopbackTeacher t = new LoopbackTeacher()) {
            main = t.launch(host);
            t.send(Cmd.NGINXDOWNLOAD, "{\"port\":" + web.getAddress().getPort() + ",\"path\":\"files/share/수업 노트.txt\",\"requestId\":\"r1\"}");
            for (int i = 0; i < 50 && !new File(recv, "수업 노트.txt").exists(); i++) host.run(100);
            t.send(Cmd.NGINXDOWNLOAD, "{\"port\":" + web.getAddress().getPort() + ",\"segments\":[\"files\",\"share\",\"a b.txt\"],\"query\":{\"v\":\"2\"}}");
            for (int i = 0; i < 50 && !new File(recv, "a b.txt").exists(); i++) host.run(100);
        } finally {
            web.stop(0);
        }
        String st = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("MD5").digest("r1 수업 노트.txt".getBytes(UTF_8)));
        assertEquals(Arrays.asList("/files/share/수업 노트.txt?st=" + st, "/files/share/a b.txt?v=2"), asked);
        assertEquals("notes", new String(Files.readAllBytes(new File(recv, "수업 노트.txt").toPath()), UTF_8));
        openCenter();
        assertEquals(Arrays.asList("a b.txt", "수업 노트.txt"), sorted(names(R.id.mfc_recv_list)));
    }

    @Test
    public void dragToSendCopiesOrMoves() throws Exception {
        file(recv, "keep.txt", 4);
        file(recv, "go.txt", 6);
        pickShared();
        openCenter();

        row(R.id.mfc_recv_list, "keep.txt").performLongClick();
        dropOnPane(R.id.mfc_send_list); // the send pane is empty
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 복사
        settle();
        assertEquals(Arrays.asList("keep.txt"), names(R.id.mfc_send_list));
        assertTrue(names(R.id.mfc_recv_list).contains("keep.txt"));
        assertTrue(new File(send, "keep.txt").exists() && new File(recv, "keep.txt").exists());

        row(R.id.mfc_recv_list, "go.txt").performLongClick();
        dropOnPane(R.id.mfc_send_list);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 이동
        settle();
        assertEquals(Arrays.asList("go.txt", "keep.txt"), sorted(names(R.id.mfc_send_list)));
        assertEquals(Arrays.asList("keep.txt"), names(R.id.mfc_recv_list));
        assertFalse(new File(recv, "go.txt").exists());
        assertFalse(new File(shared, "받은파일/go.txt").exists());
        assertTrue(new File(send, "go.txt").exists() && new File(shared, "보낼파일/go.txt").exists());
    }

    @Test
    public void deleteRemovesTheFileOnlyAfterTheConfirmation() throws Exception {
        file(send, "old.txt", 3);
        pickShared();
        openCenter();
        menu(R.id.mfc_send_list, "old.txt", "삭제");
        PopupWindow confirm = shadowOf(host.app).getLatestPopupWindow();
        confirm.getContentView().findViewById(R.id.fc_confirm_cancel).performClick();
        host.run(300);
        assertEquals(Arrays.asList("old.txt"), names(R.id.mfc_send_list));

        menu(R.id.mfc_send_list, "old.txt", "삭제");
        shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.fc_confirm_ok).performClick();
        settle();
        assertEquals(Arrays.asList(), names(R.id.mfc_send_list));
        assertFalse(new File(shared, "보낼파일/old.txt").exists());
        assertFalse(new File(send, "old.txt").exists());
    }

    @Test
    public void syncPutsAFileAddedToTheLocalSendFolderIntoTheSharedOne() throws Exception {
        pickShared();
        openCenter();
        file(send, "new.txt", 7);
        center.findViewById(R.id.mfc_refresh_send).performClick();
        settle();
        assertEquals(7, new File(shared, "보낼파일/new.txt").length());
        assertEquals(Arrays.asList("new.txt"), names(R.id.mfc_send_list));
    }

    @Test
    public void syncPropagatesDeletionsOnlyForFilesTheSnapshotSawUnchanged() throws Exception {
        pickShared();
        file(recv, "a.txt", 1);
        file(recv, "b.txt", 2);
        file(recv, "c.txt", 3);
        openCenter(); // first sync: no snapshot, so every one-sided file is copied, none deleted
        assertEquals(Arrays.asList("a.txt", "b.txt", "c.txt"), sorted(names(R.id.mfc_recv_list)));
        File mirror = new File(shared, "받은파일");
        assertEquals(3, mirror.list().length);

        assertTrue(new File(mirror, "a.txt").delete());     // removed on the shared side
        assertTrue(new File(recv, "b.txt").delete());       // removed locally
        assertTrue(new File(mirror, "c.txt").delete());     // removed on the shared side ...
        file(recv, "c.txt", 30);                            // ... but edited locally since
        center.findViewById(R.id.mfc_refresh_recv).performClick();
        settle();
        assertFalse(new File(recv, "a.txt").exists());
        assertFalse(new File(mirror, "b.txt").exists());
        assertEquals(30, new File(mirror, "c.txt").length());
        assertEquals(Arrays.asList("c.txt"), names(R.id.mfc_recv_list));

        // a local folder that can't be listed deletes nothing on the shared side
        assertTrue(recv.renameTo(new File(recv.getParentFile(), "moved")));
        file(recv.getParentFile(), recv.getName(), 1);
        center.findViewById(R.id.mfc_refresh_recv).performClick();
        settle();
        assertEquals(30, new File(mirror, "c.txt").length());
    }

    private static File pdf(File dir, String name, int pages) throws Exception {
        File f = new File(dir, name);
        try (PDDocument d = new PDDocument()) {
            for (int i = 0; i < pages; i++) d.addPage(new PDPage());
            d.save(f);
        }
        return f;
    }

    /** Runs the program until the preview shows a picture. */
    private void rendered(Activity preview) {
        ImageView image = preview.findViewById(R.id.previewImage);
        for (int i = 0; i < 100 && (image.getDrawable() == null || preview.findViewById(R.id.previewMessage).getVisibility() == View.VISIBLE); i++) {
            host.run(50);
        }
    }

    @Test
    public void previewShowsPdfPagesAndAnImage() throws Exception {
        pdf(recv, "book.pdf", 3);
        Bitmap bmp = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        try (FileOutputStream o = new FileOutputStream(new File(recv, "pic.png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        openCenter();
        row(R.id.mfc_recv_list, "book.pdf").performClick();
        host.pump();
        FilePreviewActivity preview = host.activity(FilePreviewActivity.class);
        rendered(preview);
        assertEquals("1 / 3", ((TextView) preview.findViewById(R.id.previewPageInfo)).getText().toString());
        assertTrue(((ImageView) preview.findViewById(R.id.previewImage)).getDrawable() instanceof BitmapDrawable);
        assertFalse(preview.findViewById(R.id.previewPrevButton).isEnabled());
        tap(preview.findViewById(R.id.previewNextButton));
        tap(preview.findViewById(R.id.previewNextButton));
        rendered(preview);
        assertEquals("3 / 3", ((TextView) preview.findViewById(R.id.previewPageInfo)).getText().toString());
        assertFalse(preview.findViewById(R.id.previewNextButton).isEnabled());
        assertTrue(((ImageView) preview.findViewById(R.id.previewImage)).getDrawable() instanceof BitmapDrawable);
        preview.findViewById(R.id.previewCloseButton).performClick();
        host.pump();

        row(R.id.mfc_recv_list, "pic.png").performClick();
        host.pump();
        preview = host.activity(FilePreviewActivity.class);
        rendered(preview);
        assertEquals(View.GONE, preview.findViewById(R.id.previewPageInfo).getVisibility());
        assertNotNull(((ImageView) preview.findViewById(R.id.previewImage)).getDrawable());
    }

    @Test
    public void openInPdfEditorStartsTheLessonOverlayOnThatPdf() throws Exception {
        pdf(recv, "book.pdf", 2);
        openCenter();
        ProgramHost.freshStartGuard();
        menu(R.id.mfc_recv_list, "book.pdf", "AIClass PDF 편집기로 열기");
        host.run(4500);
        assertNotNull(host.service(OverlayService.class));
        assertEquals("filecenter_book.pdf", OverlayService.pdfPath);
        assertEquals(new File(recv, "book.pdf").length(), new File(host.app.getFilesDir(), "filecenter_book.pdf").length());
    }

    /** Runs the program until the teacher receives a frame, and returns it as "id text". */
    static String frame(ProgramHost host, LoopbackTeacher t) throws Exception {
        Object[] f = t.next(host, 7500);
        if (f == null) throw new AssertionError("no frame");
        return (char) (byte) f[0] + " " + TGSocket.str((CmdData) f[1]);
    }

    private List<String> queueStatuses() {
        DialogFragment d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("teacher_send_center_dialog");
        ViewGroup rows = d.getView().findViewById(R.id.transferListContainer);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            out.add(((TextView) rows.getChildAt(i).findViewById(R.id.transferFileName)).getText() + " "
                    + ((TextView) rows.getChildAt(i).findViewById(R.id.transferFileStatus)).getText());
        }
        return out;
    }

    @Test
    public void sendToTeacherIsOfferedOnlyWithTheAllowAndShowsTheResult() throws Exception {
        file(recv, "hw.txt", 5);
        try (LoopbackTeacher t = new LoopbackTeacher()) {
            main = t.launch(host);
            t.send(Cmd.STUDENTFILESENDALLOW, "0");
            host.run(300);
            openCenter();
            assertFalse(menu(R.id.mfc_recv_list, "hw.txt", null).contains("선생님께 전송"));

            t.send(Cmd.STUDENTFILESENDALLOW, "1");
            host.run(300);
            menu(R.id.mfc_recv_list, "hw.txt", "선생님께 전송");
            host.run(200);
            assertEquals(Arrays.asList("hw.txt 전송대기"), queueStatuses());
            DialogFragment d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("teacher_send_center_dialog");
            d.getView().findViewById(R.id.btnTransferStart).performClick();
            assertEquals("N AI 클래스 공유폴더/받은파일/hw.txt", frame(host, t));
            host.run(200);
            assertEquals(Arrays.asList("hw.txt 전송중"), queueStatuses());
            t.send(Cmd.HOSTFILESENDRESULT, "전송 실패: 디스크 부족");
            host.run(300);
            assertEquals(Arrays.asList("hw.txt 전송실패"), queueStatuses());

            d.getView().findViewById(R.id.btnTransferClose).performClick(); // finished rows are cleared
            host.run(200);
            menu(R.id.mfc_recv_list, "hw.txt", "선생님께 전송");
            host.run(200);
            main.getSupportFragmentManager().findFragmentByTag("teacher_send_center_dialog").getView()
                    .findViewById(R.id.btnTransferStart).performClick();
            frame(host, t);
            t.send(Cmd.HOSTFILESENDRESULT, "");
            host.run(300);
            assertEquals(Arrays.asList("hw.txt 전송완료"), queueStatuses());
        }
    }
}
