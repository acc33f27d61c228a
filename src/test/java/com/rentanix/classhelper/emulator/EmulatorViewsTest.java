package com.rentanix.classhelper.emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.rentanix.classhelper.emulator.controller.EmulatorCommandDispatcher;
import com.rentanix.classhelper.emulator.model.BoardStateStore;
import com.rentanix.classhelper.emulator.ui.BoardEmulatorView;
import com.rentanix.classhelper.emulator.ui.CodingLessonView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // a unit of its own: not the whole program
public class EmulatorViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    static List<TextView> texts(View view, List<TextView> out) {
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    static TextView find(View root, String prefix) {
        for (TextView t : texts(root, new ArrayList<>())) {
            if (t.getText().toString().startsWith(prefix)) return t;
        }
        throw new AssertionError("no text " + prefix);
    }

    @Test
    public void boardViewFollowsDispatcherAndButtons() {
        EmulatorCommandDispatcher dispatcher = new EmulatorCommandDispatcher(new BoardStateStore());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BoardEmulatorView view = new BoardEmulatorView(activity, dispatcher);
        activity.setContentView(view); // its updates are posted, and run once it is attached
        dispatcher.moveForward();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("위치: (1,4)", find(view, "위치:").getText().toString());
        find(view, "기본 맵").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("미션: robot_intro", find(view, "미션:").getText().toString());
    }

    @Test
    public void lessonViewReadsLessonFileWithFallbacks() throws Exception {
        Files.write(new File(context.getFilesDir(), "lesson_content.json").toPath(),
                "{\"title\":\"2차시\",\"steps\":[\"a\",\"b\"],\"objective\":\"not an array\"}".getBytes(StandardCharsets.UTF_8));
        CodingLessonView view = new CodingLessonView(context);
        find(view, "2차시");
        find(view, "1. a\n2. b");
        // a key of the wrong type falls back to the default lesson text
        assertTrue(find(view, "1. 앞으로 가기 명령").getText().length() > 0);
    }
}
