package com.rentanix.classhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaFormat;
import android.view.View;
import android.view.ViewGroup;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.json.JSONArray;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/** Screens shared: the teacher's mirror, group screen share, the screen image, touch control. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProgramHost.ShadowDisplaySurfaceView.class)
public class ScreenShareTest {
    private final ProgramHost host = new ProgramHost();
    private LoopbackTeacher teacher;
    private MirrorServer mirror;
    /** What the program feeds to the H.264 decoder, one entry per input buffer. */
    private final List<byte[]> decoderInput = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws IOException {
        teacher = new LoopbackTeacher();
        mirror = new MirrorServer();
        App.DB.USR_NAME = "301-모둠1";
        teacher.pointSettings();
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            byte[] b = new byte[in.remaining()];
            in.get(b);
            if (b.length > 0) decoderInput.add(b);
            out.put(b);
        }));
    }

    @After
    public void tearDown() throws IOException {
        host.shutdown();
        mirror.close();
        teacher.close();
    }

    private void until(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            host.run(100);
        }
    }

    /** The next text the program sent to the mirror socket, while the program runs. */
    private String mirrorLine() {
        until("mirror socket text", () -> !mirror.lines.isEmpty());
        return mirror.lines.poll();
    }

    /** The next frame of that command the program sends, while the program runs. */
    private CmdData next(byte id) {
        CmdData[] got = new CmdData[1];
        until("frame " + (id & 0xFF), () -> (got[0] = teacher.take(id)) != null);
        return got[0];
    }

    private void connect() {
        host.launch();
        until("login", () -> App.CONN);
    }

    private void startPdfClassAndMirror() throws Exception {
        connect();
        teacher.send(Cmd.PDF_CLASS_OPEN, new JSONObject().put("sessionId", "s1").toString());
        until("PDF class viewer", () -> PdfClassViewerService.hasActiveInstance());
        teacher.send(Cmd.MULTIMIRRORSTART, new JSONObject().put("mirrorIp", "127.0.0.1")
                .put("mirrorPort", mirror.server.getLocalPort()).put("mirrorScreenWidth", 64)
                .put("mirrorScreenHeight", 48).put("teacherName", "김선생").toString());
    }

    /** Waits until the decoder was fed the file's last packet. */
    private void untilLastPacketDecoded(int fedBefore) {
        byte[] last = mirror.packets.get(mirror.packets.size() - 1);
        until("last packet decoded", () -> decoderInput.size() > fedBefore
                && Arrays.equals(last, decoderInput.get(decoderInput.size() - 1)));
    }

    /**
     * What the decoder was fed since fedBefore starts with the key frame (SPS, PPS, IDR) and holds
     * only the file's packets, in order: P frames that arrive before the key frame is fed are
     * dropped as the code says.
     */
    private void assertFedInOrderFromKeyFrame(int fedBefore) {
        List<byte[]> fed = new ArrayList<>(decoderInput.subList(fedBefore, decoderInput.size()));
        assertTrue(Arrays.equals(mirror.packets.get(0), fed.get(0)));
        int at = 0;
        for (byte[] b : fed) {
            while (at < mirror.packets.size() && !Arrays.equals(mirror.packets.get(at), b)) at++;
            assertTrue("packet out of order", at < mirror.packets.size());
        }
    }

    @Test
    public void mirrorStartFeedsTheTeachersPacketsToTheDecoderAndStopClosesTheSocket() throws Exception {
        startPdfClassAndMirror();
        assertEquals("RESYNC|open", mirrorLine());
        untilLastPacketDecoded(0);
        assertFedInOrderFromKeyFrame(0);
        TeacherMirrorTabView view = pip();
        View box = ReflectionHelpers.getField(host.service(PdfClassViewerService.class), "teacherMirrorPipContainer");
        assertEquals(View.VISIBLE, box.getVisibility());
        assertTrue(view.isDecoderAlive());

        teacher.send(Cmd.MULTIMIRRORSTOP, null);
        assertEquals("closed", mirrorLine());
        until("decoder stopped", () -> !view.isDecoderAlive());
        assertEquals(View.GONE, box.getVisibility());
    }

    @Test
    public void mirrorNeedsAClassAndResyncsARepeatedStartAndReconnectsADroppedSocket() throws Exception {
        connect();
        String start = new JSONObject().put("mirrorIp", "127.0.0.1").put("mirrorPort", mirror.server.getLocalPort())
                .put("mirrorScreenWidth", 64).put("mirrorScreenHeight", 48).toString();
        teacher.send(Cmd.MULTIMIRRORSTART, start); // no PDF class or fusion lesson: dropped
        host.run(1500);
        assertEquals(0, mirror.connections);

        teacher.send(Cmd.PDF_CLASS_OPEN, new JSONObject().put("sessionId", "s2").toString());
        until("PDF class viewer", PdfClassViewerService::hasActiveInstance);
        teacher.send(Cmd.MULTIMIRRORSTART, start);
        assertEquals("RESYNC|open", mirrorLine());
        untilLastPacketDecoded(0);

        // the same target again keeps the socket and the decoder and asks for a fresh key frame
        int fed = decoderInput.size();
        teacher.send(Cmd.MULTIMIRRORSTART, start);
        assertEquals("RESYNC|duplicate-start", mirrorLine());
        untilLastPacketDecoded(fed);
        assertFedInOrderFromKeyFrame(fed);
        assertEquals(1, mirror.connections);

        // a dropped socket is dialled again at once and the stream starts over from a key frame
        fed = decoderInput.size();
        mirror.drop();
        assertEquals("closed", mirrorLine());
        assertEquals("RESYNC|open", mirrorLine());
        assertEquals(2, mirror.connections);
        untilLastPacketDecoded(fed);
        assertFedInOrderFromKeyFrame(fed);
        assertTrue(pip().isDecoderAlive());
    }

    private TeacherMirrorTabView pip() {
        return ReflectionHelpers.getField(host.service(PdfClassViewerService.class), "teacherMirrorPipView");
    }

    private void groupShare(JSONObject json) throws IOException {
        teacher.send(Cmd.GROUP_SCREEN_SHARE, json.toString());
    }

    private static JSONObject target(String no, String name) throws Exception {
        return new JSONObject().put("studentNo", no).put("name", name);
    }

    @Test
    public void groupShareDialogListsOnlineGroupsAndSendsTheRequestOfThePickedOne() throws Exception {
        MainActivity main = host.launch();
        until("login", () -> App.CONN);
        groupShare(new JSONObject().put("action", "policy").put("groupShareAllowed", true));
        groupShare(new JSONObject().put("action", "groupList").put("groups", new JSONArray()
                .put(target("302", "302-모둠2").put("clientId", "c2"))
                .put(target("303", "303-모둠3").put("online", false))
                .put(target("301", "다른 이름")) // this device's number
                .put(target("12", "김학생"))
                .put(target("304", "304-모둠4").put("isMyGroup", true))));
        until("group list", () -> StudentGroupScreenShareManager.getGroupTargetsSnapshot().size() == 2);

        main.findViewById(R.id.nav_header_group_share_button).performClick();
        host.run(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = ProgramHost.texts(dialog.getWindow().getDecorView());
        assertEquals(Arrays.asList("보낼 모둠 선택", "화면을 보낼 모둠을 선택하세요.", "★ 모둠4     내 모둠", "모둠2", "닫기"), texts);

        click(dialog.getWindow().getDecorView(), "모둠2");
        JSONObject request = new JSONObject(((CmdString) next(Cmd.GROUP_SCREEN_SHARE)).STR);
        assertEquals("request", request.getString("action"));
        assertEquals("302", request.getString("targetGroupNo"));
        assertEquals("302-모둠2", request.getString("targetGroupName"));
        assertEquals("c2", request.getString("targetClientId"));
        assertEquals("301-모둠1", request.getString("sourceName"));
        assertEquals("301", request.getString("sourceNo"));
        assertFalse(dialog.isShowing());

        // the teacher accepts and names the stream; the header's stop ends it
        groupShare(new JSONObject().put("action", "start").put("streamId", "g7"));
        until("sender", StudentGroupScreenShareH264Sender::isRunning);
        main.findViewById(R.id.nav_header_group_share_stop_button).performClick();
        host.run(200);
        JSONObject stop = new JSONObject(((CmdString) next(Cmd.GROUP_SCREEN_SHARE)).STR);
        assertEquals("모둠전송을 종료했습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("sourceStop", stop.getString("action"));
        assertEquals("g7", stop.getString("streamId"));
        until("sender stopped", () -> !StudentGroupScreenShareH264Sender.isRunning());

        // the teacher may end it too: a stop naming another stream leaves this one running
        groupShare(new JSONObject().put("action", "start").put("streamId", "g8"));
        groupShare(new JSONObject().put("action", "stop").put("streamId", "g9"));
        groupShare(new JSONObject().put("action", "policy").put("groupShareAllowed", false));
        until("policy off", () -> !StudentGroupScreenShareManager.isGroupShareAllowed());
        assertTrue(StudentGroupScreenShareH264Sender.isRunning());
        groupShare(new JSONObject().put("action", "stop").put("streamId", "g8"));
        until("stopped by the teacher", () -> !StudentGroupScreenShareH264Sender.isRunning());
    }

    private static void click(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) click(((ViewGroup) root).getChildAt(i), text);
        }
    }

    @Test
    public void groupShareForbiddenByTheTeacherShowsTheDenyMessage() throws Exception {
        MainActivity main = host.launch();
        until("login", () -> App.CONN);
        groupShare(new JSONObject().put("action", "policy").put("groupShareAllowed", true));
        until("policy on", StudentGroupScreenShareManager::isGroupShareAllowed);
        groupShare(new JSONObject().put("action", "policy").put("groupShareAllowed", false));
        until("policy off", () -> !StudentGroupScreenShareManager.isGroupShareAllowed());
        main.findViewById(R.id.nav_header_group_share_button).performClick();
        host.run(200);
        assertEquals("선생님 허용 후 사용할 수 있습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theTeachersRefusalShowsItsMessageOrTheOneItsReasonNames() throws Exception {
        connect();
        groupShare(new JSONObject().put("action", "deny").put("reason", "target_offline"));
        until("reason's message", () -> "선택한 모둠이 연결되어 있지 않습니다.".equals(ShadowToast.getTextOfLatestToast()));
        groupShare(new JSONObject().put("action", "deny").put("reason", "target_offline").put("message", "지금은 보낼 수 없습니다."));
        until("teacher's message", () -> "지금은 보낼 수 없습니다.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The view of the stream window, null while none is on the screen. */
    private static GroupScreenShareFrameView streamView() {
        for (View w : ProgramHost.windows()) {
            if (w instanceof ViewGroup && ((ViewGroup) w).getChildAt(0) instanceof GroupScreenShareFrameView) {
                return (GroupScreenShareFrameView) ((ViewGroup) w).getChildAt(0);
            }
        }
        return null;
    }

    @Test
    public void viewShowsTheStreamsFramesOnAGroupDeviceInAWindowTheUserCloses() throws Exception {
        connect();
        App.DB.USR_NAME = "12-김학생"; // not a group device: nothing is shown
        groupShare(new JSONObject().put("action", "view").put("streamId", "g3"));
        host.run(500);
        assertEquals(null, streamView());

        App.DB.USR_NAME = "301-모둠1";
        groupShare(new JSONObject().put("action", "view").put("streamId", "g3"));
        until("stream window", () -> streamView() != null);
        GroupScreenShareFrameView view = streamView();
        teacher.send(CmdLogin.TYPE_CONNECTION, Cmd.GROUP_SCREEN_SHARE, new CmdRCRBM(0, 0, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888)));
        until("frame in the window", () -> ReflectionHelpers.getField(view, "frame") != null);

        click(view.getRootView(), "닫기");
        host.pump();
        assertEquals(null, streamView());
    }

    private long broadcasts(String action) {
        return shadowOf(host.app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    @Test
    public void policyReadsItsFlagAndDefaultMessageAndAnnouncesOnlyChanges() throws Exception {
        StudentGroupScreenShareManager.applyPolicy(new JSONObject().put("groupShareAllowed", false).put("message", "x"));
        long before = broadcasts(StudentGroupScreenShareManager.ACTION_POLICY_CHANGED);
        StudentGroupScreenShareManager.applyPolicy(new JSONObject().put("allowed", true).put("message", "  "));
        assertTrue(StudentGroupScreenShareManager.isGroupShareAllowed());
        assertEquals("모둠 화면 보내기를 사용할 수 있습니다.", StudentGroupScreenShareManager.getPolicyMessage());
        assertEquals(before + 1, broadcasts(StudentGroupScreenShareManager.ACTION_POLICY_CHANGED));
        StudentGroupScreenShareManager.applyPolicy(new JSONObject().put("allowed", true));
        assertEquals(before + 1, broadcasts(StudentGroupScreenShareManager.ACTION_POLICY_CHANGED));
        // "groupShareAllowed" wins over "allowed"; the teacher's message is kept
        StudentGroupScreenShareManager.applyPolicy(new JSONObject().put("groupShareAllowed", false).put("allowed", true).put("message", "쉬는 시간"));
        assertFalse(StudentGroupScreenShareManager.isGroupShareAllowed());
        assertEquals("쉬는 시간", StudentGroupScreenShareManager.getPolicyMessage());
        assertEquals(before + 2, broadcasts(StudentGroupScreenShareManager.ACTION_POLICY_CHANGED));
    }

    @Test
    public void groupListKeepsOtherGroupsMineFirstThenByGroupNumberAndAnnouncesOnlyChanges() throws Exception {
        App.DB.USR_NAME = "301-모둠1";
        JSONObject list = new JSONObject().put("targets", new JSONArray()
                .put(new JSONObject().put("no", "310")) // number 310: group 10
                .put(new JSONObject().put("name", "Group 7").put("groupNo", 7))
                .put(new JSONObject().put("name", "학생").put("studentNo", "250"))
                .put(new JSONObject().put("name", "301-모둠1")) // this device by name
                .put(new JSONObject().put("name", "모둠3").put("assigned", true))
                .put(new JSONObject().put("name", "모둠5").put("online", false)));
        long before = broadcasts(StudentGroupScreenShareManager.ACTION_TARGETS_CHANGED);
        StudentGroupScreenShareManager.applyGroupList(list);
        List<String> names = new ArrayList<>();
        for (StudentGroupScreenShareManager.GroupTarget t : StudentGroupScreenShareManager.getGroupTargetsSnapshot()) names.add(t.getDisplayName());
        assertEquals(Arrays.asList("모둠3", "모둠7", "모둠10"), names);
        assertEquals("모둠3", StudentGroupScreenShareManager.getMyGroupDisplayName());
        assertEquals(before + 1, broadcasts(StudentGroupScreenShareManager.ACTION_TARGETS_CHANGED));
        StudentGroupScreenShareManager.applyGroupList(list);
        assertEquals(before + 1, broadcasts(StudentGroupScreenShareManager.ACTION_TARGETS_CHANGED));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenImageAsksTheOverlayForAJpegOfTheAskedSize() throws Exception {
        connect();
        // the lesson the teacher sent, then the class overlay
        Files.write(new File(host.app.getFilesDir(), "cloudplatform.xml").toPath(),
                "<수업><제목>1차시</제목><인터넷파일>http://127.0.0.1/</인터넷파일></수업>".getBytes(StandardCharsets.UTF_8));
        TGF.startWorkNowForMirror();
        until("overlay", () -> OverlayService.getInstance() != null);
        host.run(500);
        CmdScrImg ask = new CmdScrImg();
        ask.W = 160;
        ask.H = 120;
        ask.Q = 80;
        CmdScrImg answer = null;
        // the teacher polls: a capture not ready in time answers with the last one (none at first)
        for (int i = 0; i < 5 && (answer == null || answer.IMG == null); i++) {
            teacher.send(CmdLogin.TYPE_CONNECTION, Cmd.SCRIMG, ask);
            answer = (CmdScrImg) next(Cmd.SCRIMG);
            host.run(600);
        }
        assertEquals(160, answer.W);
        assertEquals((byte) 0xFF, answer.IMG[0]);
        assertEquals((byte) 0xD8, answer.IMG[1]);
        Bitmap jpeg = BitmapFactory.decodeByteArray(answer.IMG, 0, answer.IMG.length);
        assertEquals(160, jpeg.getWidth());
        assertEquals(120, jpeg.getHeight());
    }

    @Test
    public void mediaProjectionAskedByTheTeacherIsKeptOnceGranted() throws Exception {
        App.MEDIA_PROJECTION_INTENT = null;
        MainActivity main = host.launch();
        until("login", () -> App.CONN);
        teacher.send(Cmd.MPR, null);
        until("capture request", () -> !host.others.isEmpty());
        Intent ask = host.others.get(host.others.size() - 1);
        Intent granted = new Intent("granted");
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, granted);
        assertEquals(granted, App.MEDIA_PROJECTION_INTENT);
        // asked again, the grant is kept and nothing is shown
        teacher.send(Cmd.MPR, null);
        host.run(500);
        assertEquals(ask, host.others.get(host.others.size() - 1));
        assertFalse(MainActivity.isMediaProjectionRequestShowing);
    }

    @Test
    public void touchControlSettingSeesWhetherTheAccessibilityServiceIsOn() {
        App.DB.ADDPERMISSION = 1;
        App.DB.setCFG();
        MainActivity main = host.launch();
        View notice = main.findViewById(R.id.panelAccessibilityNotice);
        assertEquals(View.VISIBLE, notice.getVisibility());
        notice.performClick();
        host.pump();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof adminPermissionDialogFragment).findFirst().get();
        assertTrue(((CheckBox) dialog.getView().findViewById(R.id.checkbox_touch_control)).isChecked());
        dialog.getView().findViewById(R.id.button_yes).performClick();
        host.pump();
        assertEquals("AI 클래스를 접근성 허용을 적용해주세요.", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, host.others.get(host.others.size() - 1).getAction());

        // the user turns the service on in the system settings
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                host.app.getPackageName() + "/" + RemoteControlAccessibilityService.class.getName());
        App.requestNavHeaderRefresh();
        host.pump();
        assertEquals(View.GONE, notice.getVisibility());
    }

    /** The teacher's mirror: a WebSocket that answers RESYNC with the packets of a small H.264 file. */
    static final class MirrorServer implements Closeable {
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final List<byte[]> packets = accessUnits(read("/teacher-mirror.h264"));
        /** Text the program sends, "open" at each connection and "closed" when it ends. */
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        private volatile Socket client;
        volatile int connections;

        MirrorServer() throws IOException {
            daemon(() -> {
                while (true) {
                    Socket s = server.accept();
                    client = s;
                    connections++;
                    daemon(() -> serve(s));
                }
            });
        }

        private void serve(Socket s) throws Exception {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String key = "";
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                if (line.toLowerCase().startsWith("sec-websocket-key:")) key = line.substring(18).trim();
            }
            byte[] sha = MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + Base64.getEncoder().encodeToString(sha) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try {
                while (true) {
                    int op = in.readUnsignedByte() & 0x0F;
                    int len = in.readUnsignedByte() & 0x7F;
                    if (len == 126) len = in.readUnsignedShort();
                    byte[] mask = new byte[4];
                    in.readFully(mask);
                    byte[] data = new byte[len];
                    in.readFully(data);
                    for (int i = 0; i < len; i++) data[i] ^= mask[i % 4];
                    if (op == 8) break;
                    String text = new String(data, StandardCharsets.UTF_8);
                    lines.add(text);
                    if (op == 1 && text.startsWith("RESYNC|")) {
                        for (byte[] p : packets) {
                            frame(out, 2, p);
                            Thread.sleep(40); // a live stream's frame spacing
                        }
                        frame(out, 1, "CURSOR|1|32|24|64|48".getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException ended) {
                // the program closed or cancelled the socket
            }
            lines.add("closed");
        }

        private static synchronized void frame(OutputStream out, int op, byte[] data) throws IOException {
            out.write(0x80 | op);
            if (data.length < 126) {
                out.write(data.length);
            } else {
                out.write(126);
                out.write(data.length >> 8);
                out.write(data.length & 0xFF);
            }
            out.write(data);
            out.flush();
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int c; (c = in.read()) != '\n'; ) {
                if (c < 0) throw new IOException("eof");
                if (c != '\r') b.write(c);
            }
            return b.toString("US-ASCII");
        }

        /** Ends the current connection as a network failure would. */
        void drop() throws IOException {
            client.close();
        }

        @Override
        public void close() throws IOException {
            server.close();
            if (client != null) client.close();
        }
    }

    private static byte[] read(String resource) {
        try (InputStream in = ScreenShareTest.class.getResourceAsStream(resource)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Annex B stream to packets: each ends after a coded slice (NAL type 1 or 5). */
    static List<byte[]> accessUnits(byte[] h264) {
        List<byte[]> out = new ArrayList<>();
        int start = 0;
        for (int i = 0; i + 3 < h264.length; i++) {
            if (h264[i] != 0 || h264[i + 1] != 0 || h264[i + 2] != 1) continue;
            int type = h264[i + 3] & 0x1F;
            if (type != 1 && type != 5) continue;
            int next = i + 4;
            while (next + 2 < h264.length && !(h264[next] == 0 && h264[next + 1] == 0 && h264[next + 2] == 1)) next++;
            if (next + 2 >= h264.length) next = h264.length;
            else if (h264[next - 1] == 0) next--;
            out.add(Arrays.copyOfRange(h264, start, next));
            start = next;
            i = next - 1;
        }
        return out;
    }

    interface Body {
        void run() throws Exception;
    }

    private static void daemon(Body body) {
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (Exception ended) {
                // socket closed
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
