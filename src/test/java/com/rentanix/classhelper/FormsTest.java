package com.rentanix.classhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The forms, the app lock and the logs, from the program's start, with the teacher's PC on loopback. */
@RunWith(RobolectricTestRunner.class)
public class FormsTest {
    private static final String ALLOWED_APP = "com.example.allowed";
    private static final String OTHER_APP = "com.example.game";
    private final ProgramHost host = new ProgramHost();
    private LoopbackTeacher teacher;

    @After
    public void tearDown() throws IOException {
        if (teacher != null) teacher.close();
        host.shutdown();
        TGSocket.broadcastFragmentDisabled = false;
    }

    /** The class announced over UDP, as the classroom discovery reads it. */
    private void announce(String className) throws IOException {
        byte[] msg = ("AICLASS@teacher@" + className + "@127.0.0.1").getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket ds = new DatagramSocket()) {
            ds.send(new DatagramPacket(msg, msg.length, InetAddress.getLoopbackAddress(), teacher.server.getLocalPort()));
        }
    }

    private MainActivity startWithTeacher(String user, String device) throws Exception {
        teacher = new LoopbackTeacher();
        App.DB.USR_NAME = user;
        App.DB.DEV_NAME = device;
        teacher.pointSettings();
        MainActivity main = host.launch();
        assertNotNull(nextLogin());
        return main;
    }

    private CmdLogin nextLogin() {
        long end = System.currentTimeMillis() + 25_000;
        CmdLogin login;
        while ((login = teacher.logins.poll()) == null && System.currentTimeMillis() < end) host.run(100);
        return login;
    }

    private void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) host.run(100);
        assertTrue(done.getAsBoolean());
    }

    private View form(MainActivity main, String tag) {
        host.run(200);
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private void select(View form, int spinner, String item) {
        Spinner s = form.findViewById(spinner);
        for (int i = 0; i < s.getCount(); i++) {
            if (item.equals(s.getItemAtPosition(i))) {
                s.setSelection(i);
                host.run(200); // the form's listeners follow the choice
                return;
            }
        }
        fail(item + " not offered");
    }

    /** Types into the password dialog the form opens, and confirms. */
    private void password(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void registrationRefusesAnEmptyNameThenSavesAndTheTeacherSeesTheNewNames() throws Exception {
        MainActivity main = startWithTeacher("01번-김철수", "1학년1반");
        main.findViewById(R.id.cardUserInfo).performClick();
        View form = form(main, "UserRegFormFragment");
        select(form, R.id.gradeSpinner, "3학년");
        select(form, R.id.classSpinner, "2반");
        select(form, R.id.numberSpinner, "07번");
        EditText name = form.findViewById(R.id.item_user_reg);
        name.setText(" ");
        form.findViewById(R.id.button_yes).performClick();
        assertTrue(toast().contains("학생 이름을 입력하세요"));
        assertEquals("01번-김철수", new MessageDB(host.app).USR_NAME);

        name.setText("홍길동");
        form.findViewById(R.id.button_yes).performClick();
        host.pump();
        MessageDB saved = new MessageDB(host.app);
        assertEquals("07번-홍길동", saved.USR_NAME);
        assertEquals("3학년2반", saved.DEV_NAME);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("UserRegFormFragment"));

        // the form drops the link; the teacher's announcement of the new class leads the app back.
        // The classroom picker was closed before (its No button): its debounce runs on uptime, which
        // restarts with each test, so a picker shown here would keep later tests' pickers away.
        TGSocket.broadcastFragmentDisabled = true;
        CmdLogin login = null;
        long end = System.currentTimeMillis() + 25_000;
        while (login == null && System.currentTimeMillis() < end) {
            announce("3학년2반");
            host.run(500);
            login = teacher.logins.poll();
        }
        assertNotNull(login);
        assertEquals("07번-홍길동", login.USER);
        assertEquals("3학년2반", login.MACHINE);
    }

    @Test
    public void aSharedDeviceIsRegisteredOnlyWithThePassword() {
        App.DB.USR_NAME = "05번-학생05";
        App.DB.DEV_NAME = "공용함3";
        App.DB.setCFG();
        MainActivity main = host.launch();
        main.findViewById(R.id.cardUserInfo).performClick();
        View form = form(main, "UserRegFormFragment");
        assertEquals("공용함", ((Spinner) form.findViewById(R.id.gradeSpinner)).getSelectedItem());
        assertEquals("3", ((Spinner) form.findViewById(R.id.classSpinner)).getSelectedItem());
        select(form, R.id.classSpinner, "4");

        form.findViewById(R.id.button_yes).performClick();
        password("1234");
        assertTrue(toast().contains("비밀번호가 일치하지 않습니다"));
        assertEquals("공용함3", new MessageDB(host.app).DEV_NAME);

        form.findViewById(R.id.button_yes).performClick();
        password("9543"); // the value the form compares against
        MessageDB saved = new MessageDB(host.app);
        assertEquals("공용함4", saved.DEV_NAME);
        assertEquals("05번-학생05", saved.USR_NAME);
    }

    @Test
    public void touchControlOpensAccessibilitySettingsAndTurnsOffOnlyWithThePassword() {
        App.DB.ADDPERMISSION = 1; // allowed by the teacher (ANDACCESSPERMISSION)
        App.DB.setCFG();
        MainActivity main = host.launch();
        View notice = main.findViewById(R.id.panelAccessibilityNotice);
        assertEquals(View.VISIBLE, notice.getVisibility());
        notice.performClick();
        View dialog = form(main, "adminPermissionDialogFragment");
        assertTrue(((CheckBox) dialog.findViewById(R.id.checkbox_touch_control)).isChecked());
        dialog.findViewById(R.id.button_yes).performClick();
        host.pump();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, host.others.get(host.others.size() - 1).getAction());

        for (String typed : new String[]{"1234", "ADMIN_PASSWORD"}) { // a wrong one, then the one the code compares against
            notice.performClick();
            dialog = form(main, "adminPermissionDialogFragment");
            ((CheckBox) dialog.findViewById(R.id.checkbox_touch_control)).setChecked(false);
            dialog.findViewById(R.id.button_yes).performClick();
            password(typed);
            if (typed.equals("1234")) {
                assertTrue(toast().contains("비밀번호가 틀렸습니다"));
                assertEquals(1, new MessageDB(host.app).ADDPERMISSION);
            }
        }
        assertEquals(0, new MessageDB(host.app).ADDPERMISSION);
        assertEquals(View.GONE, notice.getVisibility());
    }

    @Test
    public void edgeServersFromTheTeacherAndTheFormAreSavedAndReadBack() throws Exception {
        MainActivity main = startWithTeacher("07번-홍길동", "3학년2반");
        teacher.send(Cmd.EDSERVERIP, "127.0.0.2|127.0.0.3");
        until(() -> "127.0.0.2|127.0.0.3".equals(new MessageDB(host.app).POWER_OFF_VALUE)); // saved after the list is filled
        assertTrue(App.edgeServerIPList.contains("127.0.0.3"));

        main.findViewById(R.id.cardSettings).performLongClick();
        host.pump();
        View form = form(main, "ftpForm");
        EditText list = form.findViewById(R.id.ftpText);
        assertEquals("127.0.0.2|127.0.0.3", list.getText().toString());
        list.setText("127.0.0.4|127.0.0.5");
        form.findViewById(R.id.button_yes).performClick();
        host.pump();
        assertEquals("127.0.0.4|127.0.0.5", new MessageDB(host.app).POWER_OFF_VALUE);
        synchronized (App.edgeServerIPList) {
            assertEquals(Arrays.asList("127.0.0.4", "127.0.0.5"), App.edgeServerIPList);
        }
    }

    private void foreground(String pkg) {
        UsageStatsManager usage = host.app.getSystemService(UsageStatsManager.class);
        shadowOf(usage).addEvent(pkg, System.currentTimeMillis() - 1, UsageEvents.Event.ACTIVITY_RESUMED);
    }

    private long sent(String what) {
        return host.others.stream().filter(i -> what.equals(i.getPackage())
                || (i.getComponent() != null && what.equals(i.getComponent().getPackageName()))
                || (i.getCategories() != null && i.getCategories().contains(what))).count();
    }

    private void installAllowedApp() throws Exception {
        ShadowPackageManager pm = shadowOf(host.app.getPackageManager());
        PackageInfo app = new PackageInfo();
        app.packageName = ALLOWED_APP;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = ALLOWED_APP;
        app.applicationInfo.nonLocalizedLabel = "Math Quiz"; // the name the teacher's PC shows
        pm.installPackage(app);
        ComponentName c = new ComponentName(ALLOWED_APP, ALLOWED_APP + ".Main");
        pm.addActivityIfNotPresent(c);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(c, launcher);
    }

    /** Main looper time passes in small steps, with the starts and stops the program asks for. */
    private void idle(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            host.pump();
        }
    }

    /** The lesson state a fresh process has: earlier test classes may have left a lesson open. */
    private static void noLesson() {
        TGF.APPys = false;
        AppMonitorService.tempInternetEnableCounter = -1;
    }

    @Test
    public void theLockSendsOtherAppsHomeKeepsToTheTeachersAppAndEndsTwoMinutesAfterTheTeacherLeaves() throws Exception {
        installAllowedApp();
        noLesson();
        startWithTeacher("07번-홍길동", "3학년2반");
        foreground(host.app.getPackageName());
        teacher.send(Cmd.INETLOCK, null);
        until(() -> host.service(AppMonitorService.class) != null);
        host.run(1100);
        assertEquals(0, sent(Intent.CATEGORY_HOME)); // this app in front is left alone

        foreground(OTHER_APP);
        until(() -> sent(Intent.CATEGORY_HOME) > 0);
        foreground(host.app.getPackageName()); // the user comes back to this app at once
        host.others.clear();
        host.run(1100);
        assertEquals(0, sent(Intent.CATEGORY_HOME));
        foreground(OTHER_APP);
        teacher.send(Cmd.INETLOCK, null); // a second lock keeps one check a second
        until(() -> sent(Intent.CATEGORY_HOME) > 0);
        host.others.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        host.pump();
        assertEquals(3, sent(Intent.CATEGORY_HOME));

        teacher.send(Cmd.BSAPP, ALLOWED_APP); // app mode: the teacher's app is started and kept in front
        until(() -> sent(ALLOWED_APP) > 0);
        host.others.clear();
        until(() -> sent(ALLOWED_APP) > 0);
        assertEquals(0, sent(Intent.CATEGORY_HOME));
        foreground(ALLOWED_APP);
        host.run(300);
        host.others.clear();
        host.run(1100);
        assertTrue(host.others.isEmpty());

        teacher.close();
        until(() -> !App.CONN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        host.pump();
        assertNotNull(host.service(AppMonitorService.class)); // still locked 100 s after the teacher left
        idle(30);
        assertNull(host.service(AppMonitorService.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the stopped service's last post
        assertFalse(AppMonitorService.Intellockys || TGF.APPys);
        assertEquals("false", new MessageDB(host.app).INTELLOCKYS);
        // App's own socket watchdog outlives the service
        Field watchdog = App.class.getDeclaredField("socketWatchdog");
        watchdog.setAccessible(true);
        assertTrue(App.handler.hasCallbacks((Runnable) watchdog.get(null)));
    }

    @Test
    public void theTeachersAppIsFoundByItsLabelAndOneNotInstalledIsSearchedInTheStore() throws Exception {
        installAllowedApp();
        noLesson();
        startWithTeacher("07번-홍길동", "3학년2반");
        teacher.send(Cmd.INETLOCK, null);
        teacher.send(Cmd.BSAPP, "Math Quiz");
        until(() -> sent(ALLOWED_APP) > 0);
        assertEquals(ALLOWED_APP, MainActivity.APPpackageName);

        foreground(OTHER_APP);
        teacher.send(Cmd.BSAPP, "Word Game");
        until(() -> host.others.stream().anyMatch(i -> "market://search?q=Word Game".equals(String.valueOf(i.getData()))));
        assertEquals("com.android.vending", MainActivity.APPpackageName);
        noLesson();
    }

    @Test
    public void allowListedAppsStayAFolderRequestPassesAndTheLockHoldsWhileTheTeacherIsThere() throws Exception {
        noLesson();
        startWithTeacher("07번-홍길동", "3학년2반");
        foreground("com.google.android.apps.classroom");
        teacher.send(Cmd.INETLOCK, null);
        until(() -> host.service(AppMonitorService.class) != null);
        host.run(1100);
        assertEquals(0, sent(Intent.CATEGORY_HOME));

        AppMonitorService.tempInternetEnableCounter = 2; // as the lesson overlay's shared-folder request sets it
        foreground(OTHER_APP);
        host.run(1100);
        assertEquals(0, sent(Intent.CATEGORY_HOME)); // let through while the counter lasts
        until(() -> sent(Intent.CATEGORY_HOME) > 0);
        assertEquals(0, AppMonitorService.tempInternetEnableCounter);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2).plusSeconds(5));
        host.pump();
        assertNotNull(host.service(AppMonitorService.class));
        assertTrue(AppMonitorService.Intellockys);
        assertEquals("true", new MessageDB(host.app).INTELLOCKYS);
    }

    @Test
    public void publicUserFormRefusesAnEmptyNameAndTheSavedNameIsUsedAtTheNextLogin() throws Exception {
        startWithTeacher("01번-학생01", "공용함3");
        teacher.send(Cmd.PUBLICNAMECHAGE, null);
        until(() -> host.service(PublicUserOverlay.class) != null);
        View form = null;
        for (View w : ProgramHost.windows()) if (w.findViewById(R.id.numberSpinner) != null) form = w;
        assertNotNull(form);
        form.findViewById(R.id.button_yes).performClick();
        assertTrue(toast().contains("이름을 입력하세요"));
        assertEquals(0, App.DB.PTIME);

        ((Spinner) form.findViewById(R.id.numberSpinner)).setSelection(4);
        ((EditText) form.findViewById(R.id.item_user_reg)).setText("김민수");
        form.findViewById(R.id.button_yes).performClick();
        host.pump();
        assertNull(host.service(PublicUserOverlay.class));
        CmdLogin login = nextLogin();
        assertNotNull(login);
        assertEquals("05번-김민수(공용함3)", login.USER);
    }

    private static String logsCard(MainActivity main) {
        main.findViewById(R.id.cardLogs).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        return String.join("\n", ProgramHost.texts(d.getWindow().getDecorView()));
    }

    @Test
    public void aCrashOnAWorkerIsRecordedAndTheLogsCardListsTheRecord() throws Exception {
        // The restart the handler schedules is MainScreenTest's to check: this crash comes in the
        // first 3 s of uptime, so the handler's restart throttle skips it and stays as it was.
        MainActivity main = host.launch();
        SecurityManager previous = ProgramHost.keepJvmOnExit();
        try {
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("boom");
            }, "worker");
            worker.start();
            worker.join();
        } finally {
            System.setSecurityManager(previous);
        }
        File[] records = new File(host.app.getExternalFilesDir(null), "diagnostics").listFiles();
        assertEquals(1, records.length);
        String record = new String(Files.readAllBytes(records[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(record.contains("CRASH UNCAUGHT thread=worker") && record.contains("IllegalStateException: boom"));
        Files.write(new File(host.app.getExternalFilesDir(null), "my_notes.txt").toPath(), new byte[]{'x'}); // not a log
        String card = logsCard(main);
        assertTrue(card.contains(records[0].getName()));
        assertFalse(card.contains("my_notes.txt"));
        tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), records[0].getName());
        assertTrue(String.join("\n", ProgramHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()))
                .contains("IllegalStateException: boom"));
    }

    private static void tapRow(View root, String name) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(name)) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) tapRow(((ViewGroup) root).getChildAt(i), name);
        }
    }

    private static File log(File dir, String name, int mib, long modified) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.setLength(mib * 1024L * 1024L);
        }
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void logsOverTheLimitAreTrimmedOldestFirstWhenMemoryRunsLow() throws Exception {
        MainActivity main = host.launch();
        File base = host.app.getExternalFilesDir(null);
        File oldest = log(base, "ConnService_Log_20240101.txt", 20, 1_000_000L);
        File older = log(base, "appbug_myapp_log_20240102.txt", 20, 2_000_000L);
        File newer = log(new File(base, "diagnostics"), "aic_diag_20240103.log", 15, 3_000_000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6)); // up for a while, past the dump throttle
        host.app.onLowMemory(); // 55 MiB of logs: over the 50 MiB cap
        assertFalse(oldest.exists());
        assertTrue(older.exists() && newer.exists()); // 35 MiB left, under the 45 MiB target
        String card = logsCard(main);
        assertTrue(card.contains(older.getName()) && card.contains(newer.getName()));
        assertFalse(card.contains(oldest.getName()));
    }
}
