package com.rentanix.classhelper;

import android.media.MediaFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

/**
 * The program's start (README): the manifest's App, then the launcher intent to MainActivity; the
 * looper, threads and sockets run for start.seconds, then every window is written to start.out as
 * a PNG and the visible texts are printed. start.server (ip:port) points the settings at a teacher.
 * Each line added to start.taps (default start.out/taps) while it runs is a tap on the view that
 * shows that text, description, id name or class (or typing, name=text); after the Nth line the windows
 * are written to start.out/tap-N, and each new toast is printed.
 * The device's H.264 decoder takes the teacher's mirror packets; it shows no picture.
 * Not a test: surefire runs it only when asked by name (-Dtest=StartProgram).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ProgramHost.ShadowDisplaySurfaceView.class)
public class StartProgram {
    @Test
    public void start() throws Exception {
        String server = System.getProperty("start.server", "");
        if (server.contains(":")) {
            App.DB.SVR_IP = server.substring(0, server.indexOf(':'));
            App.DB.SVR_PORT = MessageDB.toInt(server.substring(server.indexOf(':') + 1), MessageDB.DEF_PORT);
            App.DB.setCFG();
        }
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        ProgramHost host = new ProgramHost();
        host.folder = new File(System.getProperty("start.data", "target/start/data")).getAbsoluteFile();
        host.folder.mkdirs();
        host.launch();
        File out = new File(System.getProperty("start.out", "target/start"));
        File taps = new File(System.getProperty("start.taps", out + "/taps"));
        taps.delete();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 10);
        for (int done = 0, toasts = 0; System.currentTimeMillis() < end; ) {
            host.run(200);
            if (ShadowToast.shownToastCount() > toasts) System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
            toasts = ShadowToast.shownToastCount();
            List<String> lines = taps.exists() ? Files.readAllLines(taps.toPath()) : new ArrayList<>();
            for (; done < lines.size(); done++) {
                if (lines.get(done).isBlank()) continue;
                System.out.println("-- tap " + lines.get(done) + ": " + (tap(lines.get(done).trim()) ? "done" : "no such view on screen"));
                host.run(500);
                ProgramHost.dump(new File(out, "tap-" + (done + 1)));
            }
        }
        ProgramHost.dump(out);
        for (android.content.Intent i : host.others) System.out.println("-- outside the program: " + i);
    }

    /**
     * A tap as the user's finger gives it, on the top-most view that shows the text ("long text"
     * holds it); "name=text" types the text into the field with that id name, hint or class.
     */
    private static boolean tap(String line) {
        boolean hold = line.startsWith("long "), type = !hold && line.indexOf('=') > 0;
        String text = hold ? line.substring(5) : type ? line.substring(0, line.indexOf('=')) : line;
        List<View> windows = ProgramHost.windows();
        for (int w = windows.size() - 1; w >= 0; w--) {
            View v = find(windows.get(w), text);
            if (v instanceof TextView && type) {
                ((TextView) v).setText(line.substring(line.indexOf('=') + 1));
                return true;
            }
            for (View c = v; !hold && c != null && c.getParent() instanceof View; c = (View) c.getParent()) {
                if (!(c.getParent() instanceof AdapterView)) continue;
                AdapterView<?> list = (AdapterView<?>) c.getParent(); // a row of a list
                int at = list.getPositionForView(c);
                list.performItemClick(c, at, list.getItemIdAtPosition(at));
                return true;
            }
            while (v != null && !(hold ? v.isLongClickable() : v.isClickable())) v = v.getParent() instanceof View ? (View) v.getParent() : null;
            if (v == null) continue;
            if (hold) v.performLongClick();
            else v.performClick();
            return true;
        }
        return false;
    }

    /** The last visible view whose text, description or id name is the given text. */
    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        View found = null;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount() && found == null; i++) found = find(((ViewGroup) v).getChildAt(((ViewGroup) v).getChildCount() - 1 - i), text);
        }
        if (found != null) return found;
        String id = v.getId() > 0 && v.getResources() != null ? idName(v) : "";
        boolean match = (v instanceof TextView && (text.equals(((TextView) v).getText().toString())
                || text.equals(String.valueOf(((TextView) v).getHint())))) || text.equals(id) || text.equals(v.getClass().getSimpleName())
                || text.equals(String.valueOf(v.getContentDescription()));
        return match ? v : null;
    }

    private static String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
