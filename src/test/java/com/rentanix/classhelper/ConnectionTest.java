package com.rentanix.classhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The link to the teacher's PC from the program's start: the test plays the teacher on a loopback
 * port that the settings point at, and speaks the frames of Cmd.java.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private final ProgramHost host = new ProgramHost();
    private ServerSocket server;
    private Socket teacher;
    private DataInputStream in;
    private byte lastId;

    @Before
    public void teacherListens() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server.setSoTimeout(15000);
        App.DB.SVR_IP = "127.0.0.1";
        App.DB.SVR_PORT = server.getLocalPort();
        App.DB.USR_NAME = "07번-홍길동";
        App.DB.DEV_NAME = "Tab7";
        App.DB.setCFG();
    }

    @After
    public void tearDown() throws IOException {
        host.shutdown();
        if (teacher != null) teacher.close();
        server.close();
    }

    /** The teacher takes the app's next connection and answers its LOGIN with OK. */
    private CmdLogin accept() throws IOException {
        teacher = server.accept();
        teacher.setSoTimeout(10000);
        in = new DataInputStream(teacher.getInputStream());
        CmdData login = read();
        assertEquals(Cmd.LOGIN, lastId);
        send(Cmd.OK, null);
        return (CmdLogin) login;
    }

    /** One frame from the app; its header must carry a right checksum. */
    private CmdData read() throws IOException {
        byte[] hdr = Cmd.getCmdHdr();
        in.readFully(hdr);
        assertTrue("checksum of a frame the app wrote", Cmd.checksum(hdr, true));
        byte[] data = new byte[Cmd.getCmdDataSize(hdr)];
        in.readFully(data);
        lastId = Cmd.getCmdID(hdr);
        return data.length == 0 ? null : CmdData.cmddata_toCmdData(data);
    }

    private CmdData readUntil(byte id) throws IOException {
        for (int i = 0; i < 50; i++) {
            CmdData cd = read();
            if (lastId == id) return cd;
        }
        fail("no frame " + id);
        return null;
    }

    private void send(byte id, CmdData cd) throws IOException {
        LoopbackTeacher.write(teacher, id, cd);
    }

    private void waitFor(String what, long millis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            host.run(50);
        }
    }

    private static String teacherStatus(MainActivity main) {
        return ((TextView) main.findViewById(R.id.nav_header_teacher_status)).getText().toString();
    }

    private static boolean chatShows(MainActivity main, String text) {
        RecyclerView list = main.findViewById(R.id.chat_listview);
        list.measure(0, 0);
        list.layout(0, 0, 720, 1600);
        return ProgramHost.texts(list).contains(text);
    }

    private static int chatCount(MainActivity main) {
        return ((RecyclerView) main.findViewById(R.id.chat_listview)).getAdapter().getItemCount();
    }

    @Test
    public void logsInWithTheNamesFromSettingsThenSendsStateAndTheScreenShowsTheLink() throws Exception {
        MainActivity main = host.launch();
        CmdLogin login = accept();
        assertEquals(CmdLogin.TYPE_CONNECTION, login.TYPE);
        assertEquals("07번-홍길동(Tab7)", login.USER);
        readUntil(Cmd.STATE);
        waitFor("connected on the main screen", 5000, () -> "선생님과 연결됨".equals(teacherStatus(main)));
        // a state change goes out at once, not at the next 5 s tick
        send(Cmd.SCRLOCK, null);
        long asked = System.currentTimeMillis();
        CmdState state = (CmdState) readUntil(Cmd.STATE);
        assertTrue(state.SCRLOCK);
        assertTrue(System.currentTimeMillis() - asked < 2000);
    }

    private static View lockScreen() {
        for (View w : ProgramHost.windows()) if (w.findViewById(R.id.lock_icon) != null) return w;
        return null;
    }

    private static Bitmap picture(ImageView v) {
        return v.getDrawable() == null ? null : ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    @Test
    public void screenLockCoversTheScreenWithTheTeachersPictureUntilUnlocked() throws Exception {
        ReflectionHelpers.setStaticField(TGMainSocket.class, "lockScreen", null); // an earlier test's lock
        host.launch();
        accept();
        send(Cmd.SCRLOCK, null);
        waitFor("lock screen", 5000, () -> lockScreen() != null);
        ImageView picture = lockScreen().findViewById(R.id.center_image);
        assertNull(picture(picture));
        assertNotNull(((ImageView) lockScreen().findViewById(R.id.lock_icon)).getDrawable());

        send(Cmd.SCRLOCKBM, new CmdBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        waitFor("teacher's picture", 5000, () -> picture(picture) != null);
        assertEquals(40, picture(picture).getWidth());
        assertEquals(1, ProgramHost.windows().stream().filter(w -> w.findViewById(R.id.lock_icon) != null).count());

        send(Cmd.SCRUNLOCK, null);
        waitFor("unlocked", 5000, () -> lockScreen() == null);
        assertFalse(App.LOCKSCR);
    }

    @Test
    public void chatFromTheTeacherShowsTypedChatReachesItAndClearEmptiesTheChat() throws Exception {
        MainActivity main = host.launch();
        accept();
        // a frame that arrives in pieces is read whole
        byte[] data = new CmdString("hello 안녕").cmddata_getData();
        OutputStream o = teacher.getOutputStream();
        o.write(Cmd.getCmdHdr(Cmd.CHAT, data.length), 0, 3);
        o.flush();
        Thread.sleep(100);
        o.write(Cmd.getCmdHdr(Cmd.CHAT, data.length), 3, 3);
        o.write(data, 0, 5);
        o.flush();
        Thread.sleep(100);
        o.write(data, 5, data.length - 5);
        o.flush();
        waitFor("teacher's chat shown", 5000, () -> chatShows(main, "hello 안녕"));

        ((EditText) main.findViewById(R.id.input_text)).setText("hi teacher");
        main.findViewById(R.id.input_button).performClick();
        assertEquals("hi teacher", ((CmdString) readUntil(Cmd.CHAT)).STR);

        send(Cmd.CHATCLEAR, null);
        waitFor("chat emptied", 5000, () -> chatCount(main) == 0);
    }

    @Test
    public void aStoppedTeacherIsNoticedAndTheLinkReturnsWhenItIsBack() throws Exception {
        MainActivity main = host.launch();
        accept();
        readUntil(Cmd.STATE);
        int port = server.getLocalPort();
        teacher.close();
        server.close();
        // well within the watchdog's 15 s
        waitFor("link loss noticed", 15000, () -> !App.CONN && "선생님 연결 대기 중".equals(teacherStatus(main)));

        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server.setSoTimeout(15000);
        accept();
        waitFor("connected again", 5000, () -> "선생님과 연결됨".equals(teacherStatus(main)));
    }

    @Test
    public void aSilentTeacherIsDroppedByTheWatchdogAndDialledAgain() throws Exception {
        host.launch();
        accept();
        readUntil(Cmd.STATE);
        // the teacher answers nothing from now on; the watchdog counts 15 s of silence as dead
        App.LAST_SOCKET_RX_TS = System.currentTimeMillis() - 16000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // watchdog tick, then its recheck
        waitFor("link dropped", 5000, () -> !App.CONN);
        try {
            while (true) read();
        } catch (IOException closedByTheApp) {
            // the app closed the silent link
        }
        // the watchdog dials again 7 s later
        waitFor("dial allowed again", 5000, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !App.SocketDisconnect;
        });
        accept();
        waitFor("connected again", 5000, () -> App.CONN);
    }

    @Test
    public void aBadChecksumAndAnUnknownCommandAreDroppedAndLoggedAndTheLinkStays() throws Exception {
        MainActivity main = host.launch();
        accept();
        byte[] bad = new CmdString("bad").cmddata_getData();
        byte[] hdr = Cmd.getCmdHdr(Cmd.CHAT, bad.length);
        hdr[5]++;
        teacher.getOutputStream().write(hdr);
        teacher.getOutputStream().write(bad);
        send((byte) 250, new CmdString("unknown"));
        send(Cmd.CHAT, new CmdString("after"));
        waitFor("the link still reads", 5000, () -> chatShows(main, "after"));
        assertFalse(chatShows(main, "bad"));
        assertEquals(1, chatCount(main));
        assertTrue(App.CONN);
        boolean sumLogged = false, unknownLogged = false;
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("TGSocket")) {
            sumLogged |= l.type == Log.WARN && l.msg.contains("bad checksum");
            unknownLogged |= l.type == Log.WARN && l.msg.contains("id=250");
        }
        assertTrue(sumLogged && unknownLogged);
    }

    @Test
    public void anAnnouncedClassroomIsOfferedRefusesAWrongPinAndPickingItConnects() throws Exception {
        // a new process starts with these; Robolectric keeps statics of earlier tests and restarts the clock
        MainActivity.showingBroadDialog = false;
        BroadCastReceiverFragment.closeys = false;
        Field lastShown = BroadCastReceiverFragment.class.getDeclaredField("sLastShowTs");
        lastShown.setAccessible(true);
        lastShown.setLong(null, 0L);
        App.DB.SVR_IP = "";
        App.DB.setCFG();
        MainActivity main = host.launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a device up for a while
        String announcement = "AICLASS@t1@3-1@127.0.0.1;1234";
        // the teacher repeats its announcement, as the console does every 3 s
        waitFor("picker shown by itself", 5000, () -> announce(announcement) && offered(main) >= 0);
        assertTrue(ProgramHost.texts(main.findViewById(R.id.nav_header_broadcast_list)).contains("3-1"));
        View dialog = main.getSupportFragmentManager().findFragmentByTag("BroadCastReceiverFragment").getView();
        picker(main).performItemClick(null, offered(main), 0);

        for (String key : new String[]{"9", "9", "9", "9", "확인"}) press(dialog, key);
        assertEquals("비밀번호가 틀렸습니다.", ShadowToast.getTextOfLatestToast());
        assertNotEquals("3-1", App.DB.CLASSIMSINAME);

        for (String key : new String[]{"1", "2", "3", "4", "확인"}) press(dialog, key);
        assertEquals("3-1", App.DB.CLASSIMSINAME);
        host.run(500); // the user takes a while over the PIN
        announce(announcement);
        host.run(500); // the header refresh of the announcement runs before the teacher answers
        accept();
        assertEquals("127.0.0.1", App.DB.SVR_IP);
        waitFor("connected", 5000, () -> "선생님과 연결됨".equals(teacherStatus(main)));
        // the class was chosen: the picker stays closed while the teacher goes on announcing it
        announce(announcement);
        host.run(1000);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("BroadCastReceiverFragment"));
    }

    private boolean announce(String message) {
        byte[] b = message.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket d = new DatagramSocket()) {
            d.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), server.getLocalPort()));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return true;
    }

    private static ListView picker(MainActivity main) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("BroadCastReceiverFragment");
        return f == null || f.getView() == null ? null : f.getView().findViewById(R.id.listView);
    }

    /** Position of class 3-1 in the picker, -1 while it is not offered. */
    private static int offered(MainActivity main) {
        ListView list = picker(main);
        for (int i = 0; list != null && i < list.getCount(); i++) {
            if ("3-1".equals(list.getItemAtPosition(i))) return i;
        }
        return -1;
    }

    private static void press(View root, String label) {
        if (root instanceof TextView && label.equals(((TextView) root).getText().toString())) {
            root.performClick();
            return;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = g.getChildCount() - 1; i >= 0; i--) press(g.getChildAt(i), label);
        }
    }

    @Test
    public void anAppListRequestIsAnsweredWithTheInstalledApps() throws Exception {
        PackageInfo paint = new PackageInfo();
        paint.packageName = "org.example.paint";
        paint.applicationInfo = new ApplicationInfo();
        paint.applicationInfo.packageName = paint.packageName;
        paint.applicationInfo.name = "Paint";
        shadowOf(host.app.getPackageManager()).installPackage(paint);
        ComponentName launcher = new ComponentName(paint.packageName, "org.example.paint.Main");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        host.launch();
        accept();
        send(Cmd.REQ_APPLIST, null);
        JSONArray apps = new JSONArray(((CmdString) readUntil(Cmd.RES_APPLIST)).STR);
        assertEquals(1, apps.length());
        assertEquals("org.example.paint", apps.getJSONObject(0).getString("packageName"));
    }
}
