package com.rentanix.classhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The start: the manifest's App, then MainActivity from the launcher, as the program joins them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final ProgramHost host = new ProgramHost();

    @After
    public void tearDown() {
        host.shutdown();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void type(Dialog d, int id, String value) {
        ((EditText) d.findViewById(id)).setText(value);
    }

    @Test
    public void opensOnMainScreenWithNamesFromSettings() {
        App.DB.USR_NAME = "07번-홍길동";
        App.DB.DEV_NAME = "3학년2반";
        App.DB.setCFG();
        MainActivity main = host.launch();
        assertNotNull(main);
        assertEquals("07번-홍길동", ((TextView) main.findViewById(R.id.nav_header_name_value)).getText().toString());
        assertEquals("3학년2반", ((TextView) main.findViewById(R.id.nav_header_grade_value)).getText().toString());
        assertEquals("07", ((TextView) main.findViewById(R.id.nav_header_number_value)).getText().toString());
        // the App starts its link to the teacher along with the screen
        assertNotNull(host.service(ConnService.class));
        assertTrue(TGF.mainActivity == main && App.MA == main);
    }

    @Test
    public void schoolInfoFromTheTeacherShowsTheSchoolInTheHeader() throws Exception {
        try (LoopbackTeacher t = new LoopbackTeacher()) {
            MainActivity main = t.launch(host);
            t.send(Cmd.SCHOOLINFO, "{\"schoolName\":\"한빛초등학교\",\"schoolId\":\"S7010\"}");
            TextView school = main.findViewById(R.id.nav_header_school_name);
            for (int i = 0; i < 50 && school.getText().length() == 0; i++) host.run(100);
            assertEquals("한빛초등학교", school.getText().toString());
            assertEquals("S7010", App.HiLearningSchoolId);
        }
    }

    @Test
    public void settingsAreSavedAndReadBackAndABadPortFallsBack() {
        MainActivity main = host.launch();
        main.findViewById(R.id.cardSettings).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        type(d, R.id.item_ip, "127.0.0.1");
        type(d, R.id.item_port, "20300");
        type(d, R.id.item_user, "01번-학생");
        type(d, R.id.item_dev, "1학년1반");
        d.findViewById(R.id.button_yes).performClick();
        host.pump();
        assertFalse(d.isShowing());

        MessageDB again = new MessageDB(host.app); // as App.onCreate reads it on the next start
        assertEquals("127.0.0.1", again.SVR_IP);
        assertEquals(Integer.valueOf(20300), again.SVR_PORT);
        assertEquals("01번-학생", again.USR_NAME);
        assertEquals("1학년1반", again.DEV_NAME);
        assertEquals("127.0.0.1:20300", ((TextView) main.findViewById(R.id.nav_header_ip_small)).getText().toString());

        main.findViewById(R.id.cardSettings).performClick();
        d = ShadowDialog.getLatestDialog();
        assertEquals("20300", text(d, R.id.item_port));
        type(d, R.id.item_port, "abc");
        d.findViewById(R.id.button_yes).performClick();
        assertEquals(MessageDB.DEF_PORT, new MessageDB(host.app).SVR_PORT);
    }

    @Test
    public void chatShowsReceivedQueuesTypedAndClears() throws Exception {
        MainActivity main = host.launch();
        Thread socket = new Thread(() -> App.DB.onRecvMessage("hello"));
        socket.start();
        socket.join();
        host.pump();
        RecyclerView list = main.findViewById(R.id.chat_listview);
        list.measure(0, 0);
        list.layout(0, 0, 720, 800);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("hello", ((TextView) list.getChildAt(0).findViewById(R.id.chat_msg_text0)).getText().toString());

        ((EditText) main.findViewById(R.id.input_text)).setText("hi teacher");
        main.findViewById(R.id.input_button).performClick();
        host.pump();
        assertEquals("hi teacher", App.DB.getChatString());
        assertEquals(2, list.getAdapter().getItemCount());

        main.findViewById(R.id.tv_chat_clear_badge).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnChatClearConfirm).performClick();
        host.pump();
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void homeCardsOpenTheirScreensAndCloseBack() {
        MainActivity main = host.launch();
        FragmentManager fm = main.getSupportFragmentManager();
        int[] cards = {R.id.cardFileCenter, R.id.cardUserInfo};
        String[] screens = {"ModernFileCenterFragment", "UserRegFormFragment"};
        for (int i = 0; i < cards.length; i++) {
            main.findViewById(cards[i]).performClick();
            host.pump();
            DialogFragment f = (DialogFragment) fm.findFragmentByTag(screens[i]);
            assertNotNull(screens[i], f);
            f.dismiss();
            host.pump();
            assertNull(fm.findFragmentByTag(screens[i]));
        }
        for (int card : new int[]{R.id.cardSettings, R.id.cardMyPassword, R.id.cardLogs}) {
            main.findViewById(card).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(d.isShowing());
            d.dismiss();
        }
        assertTrue(main.hasWindowFocus() || !main.isFinishing());
    }

    @Test
    public void backgroundCrashIsRecordedAndRestartScheduled() throws Exception {
        host.launch();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4)); // a device up for a while
        CrashRestartHandler handler = (CrashRestartHandler) Thread.getDefaultUncaughtExceptionHandler();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        SecurityManager previous = ProgramHost.keepJvmOnExit(); // the handler ends the process after scheduling
        try {
            handler.uncaughtException(new Thread("worker"), new IllegalStateException("boom"));
        } catch (SecurityException expected) {
            assertEquals("exit 10", expected.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(MainActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
