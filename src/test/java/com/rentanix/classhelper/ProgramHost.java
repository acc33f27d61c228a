package com.rentanix.classhelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Plays Android's part for the program under Robolectric, which only records startActivity and
 * startService: it creates the program's activities and services from the intents the program
 * sends, stops and finishes them when asked, and runs the main looper while real threads go on.
 */
public final class ProgramHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Map<Class<?>, ActivityController<? extends Activity>> activities = new LinkedHashMap<>();
    public final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    public final List<Intent> others = new ArrayList<>();
    /** The folder the user picks in the system's folder picker, the first time the program opens it. */
    public File folder = temp("data");
    public boolean picked;
    private int startId;

    private static File temp(String name) {
        try {
            return java.nio.file.Files.createTempDirectory(name).toFile();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The launcher intent, as Android sends it after the manifest's Application is created. */
    public MainActivity launch() {
        app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        pump();
        return (MainActivity) activity(MainActivity.class);
    }

    public <T> T activity(Class<T> cls) {
        ActivityController<?> c = activities.get(cls);
        return c == null ? null : cls.cast(c.get());
    }

    public <T> T service(Class<T> cls) {
        ServiceController<?> c = services.get(cls);
        return c == null ? null : cls.cast(c.get());
    }

    /** Runs the main looper in step with the wall clock for the given time. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        pump();
    }

    /** Hands on every start and stop the program asked for, until none is left. */
    @SuppressWarnings("unchecked")
    public void pump() {
        boolean again = true;
        while (again) {
            again = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                again = true;
                Class<? extends Activity> cls = (Class<? extends Activity>) own(i);
                if (cls == null) {
                    others.add(i);
                } else if (activities.containsKey(cls) && !activities.get(cls).get().isFinishing()) {
                    activities.get(cls).newIntent(i);
                } else {
                    activities.put(cls, Robolectric.buildActivity(cls, i).setup());
                }
            }
            ShadowActivity.IntentForResult asked;
            Activity top = activities.isEmpty() ? null : new ArrayList<>(activities.values()).get(activities.size() - 1).get();
            while (!picked && top != null && (asked = shadowOf(top).getNextStartedActivityForResult()) != null) {
                if (!Intent.ACTION_OPEN_DOCUMENT_TREE.equals(asked.intent.getAction())) continue;
                picked = again = true;
                others.remove(asked.intent);
                shadowOf(top).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
            }
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                again = true;
                Class<? extends Service> cls = (Class<? extends Service>) own(i);
                if (cls == null) {
                    others.add(i);
                    continue;
                }
                ServiceController<? extends Service> c = services.get(cls);
                if (c == null) {
                    c = Robolectric.buildService(cls, i).create();
                    services.put(cls, c);
                }
                c.withIntent(i).startCommand(0, ++startId);
            }
            while ((i = shadowOf(app).getNextStoppedService()) != null) {
                again |= destroy(own(i));
            }
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
                if (shadowOf(e.getValue().get()).isStoppedBySelf()) again |= destroy(e.getKey());
            }
            for (Map.Entry<Class<?>, ActivityController<? extends Activity>> e : new ArrayList<>(activities.entrySet())) {
                if (e.getValue().get().isFinishing()) {
                    activities.remove(e.getKey());
                    e.getValue().pause().stop().destroy();
                    again = true;
                }
            }
        }
    }

    /**
     * Ends what the program runs, so that the next test starts from nothing. App's statics persist
     * across tests: the lesson and the classroom broadcast go back to how a fresh process has them.
     */
    public void shutdown() {
        for (Class<?> cls : new ArrayList<>(services.keySet())) destroy(cls);
        for (ActivityController<? extends Activity> c : activities.values()) c.pause().stop().destroy();
        activities.clear();
        long end = System.currentTimeMillis() + 5000;
        while (App.BUSY && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        TGF.Contentsys = false;
        TGSocket.Broadys = false;
    }

    /**
     * TGF's start guard goes back to how a fresh process has it, and the device has been up longer
     * than startWork's 3 s cool-down (Robolectric's clock starts at 0).
     */
    public static void freshStartGuard() {
        ReflectionHelpers.<AtomicBoolean>getStaticField(TGF.class, "startWorkInProgress").set(false);
        ReflectionHelpers.<AtomicLong>getStaticField(TGF.class, "lastStartWorkAt").set(0L);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
    }

    /**
     * The crash handler ends the process; from here on an exit throws SecurityException("exit N")
     * instead, so the test keeps its JVM. Returns the manager to put back.
     */
    public static SecurityManager keepJvmOnExit() {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        return previous;
    }

    private boolean destroy(Class<?> cls) {
        ServiceController<? extends Service> c = cls == null ? null : services.remove(cls);
        if (c != null) c.destroy();
        return c != null;
    }

    private Class<?> own(Intent i) {
        if (i.getComponent() == null || !i.getComponent().getPackageName().equals(app.getPackageName())) return null;
        try {
            return Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Every window on the screen: activities, dialogs and overlays added through WindowManager. */
    @SuppressWarnings("unchecked")
    public static List<View> windows() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Texts of the visible views under root, in drawing order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Writes each window as window-N.png into dir and prints its visible texts. */
    public static void dump(File dir) throws Exception {
        dir.mkdirs();
        int n = 0;
        for (View w : windows()) {
            if (w.getWidth() == 0 || w.getHeight() == 0) {
                int width = w.getResources().getDisplayMetrics().widthPixels;
                int height = w.getResources().getDisplayMetrics().heightPixels;
                w.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
                w.layout(0, 0, w.getMeasuredWidth(), Math.max(1, w.getMeasuredHeight()));
            }
            Bitmap bitmap = Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            w.draw(new Canvas(bitmap));
            File png = new File(dir, "window-" + (++n) + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== " + png + " (" + w.getClass().getSimpleName() + ")");
            for (String t : texts(w)) System.out.println("   " + t.replace('\n', ' '));
        }
    }

    /**
     * The device's display: a SurfaceView whose surface exists once the view is attached (an
     * ImageReader's surface, valid in both graphics modes).
     */
    @Implements(SurfaceView.class)
    public static class ShadowDisplaySurfaceView extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = ImageReader.newInstance(64, 48, PixelFormat.RGBA_8888, 2).getSurface();

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        @Implementation
        protected void onAttachedToWindow() {
            for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
        }
    }
}
