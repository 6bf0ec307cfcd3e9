package com.alraria.AlraRiaControl;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import musicserver.MusicServer;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does what Android does and Robolectric only records: runs each started service, shows each
 * started activity, and hands a finished activity's result back to the one that started it.
 * The tests and the start run share it.
 */
class Host {
    /**
     * Non-final statics of the app's package, recorded by the first Host before any test ran. On
     * reuse the same objects are set back, so a collection or map that started filled comes back
     * empty, and any other mutable object keeps its state.
     */
    private static Map<Field, Object> pristine;

    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents that leave the app (a web page, the store, the home screen). */
    final List<Intent> outside = new ArrayList<>();
    private final Map<Activity, Activity> parents = new HashMap<>();
    private final Map<Activity, Intent> startIntents = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Activity> paused = new HashSet<>();
    private final Set<Activity> stopped = new HashSet<>();
    private int startId;

    /** Starts the server stand-in on its data file and puts the app's static state back as new. */
    Host() {
        // The server is started, then reset, for every Host.
        MusicServer.start();
        MusicServer.reset();
        try {
            // The first Host records the values; later ones clear collections and maps in place
            // and assign the recorded values back.
            if (pristine == null) {
                pristine = new HashMap<>();
                for (Field f : staticFields()) {
                    pristine.put(f, f.get(null));
                }
            } else {
                for (Map.Entry<Field, Object> e : pristine.entrySet()) {
                    Object v = e.getValue();
                    if (v instanceof Collection) {
                        ((Collection<?>) v).clear();
                    } else if (v instanceof Map) {
                        ((Map<?, ?>) v).clear();
                    }
                    e.getKey().set(null, v);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static List<Field> staticFields() throws Exception {
        List<Field> fields = new ArrayList<>();
        // The class directory is found through NowPlaying's class file. A file URI is needed, so
        // classes packed in a jar make new File throw.
        File dir = new File(Host.class.getClassLoader()
                .getResource("com/alraria/AlraRiaControl/NowPlaying.class").toURI()).getParentFile();
        List<String> names = new ArrayList<>();
        collect(dir, "com.alraria.AlraRiaControl", names);
        for (String name : names) {
            // Initialising runs static initialisers, so the recorded values are the ones after
            // class set-up.
            Class<?> c = Class.forName(name, true, Host.class.getClassLoader());
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                // Final fields cannot be set back and synthetic ones are compiler-made;
                // setAccessible reaches private fields.
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.isSynthetic()) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private static void collect(File dir, String pkg, List<String> names) {
        File[] files = dir.listFiles();
        // listFiles returns null for a directory it cannot read; that branch is then skipped.
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, pkg + "." + f.getName(), names);
            } else if (f.getName().endsWith(".class") && !f.getName().startsWith("R$")
                    && !f.getName().equals("R.class")) {
                // A nested class file such as Outer$Inner.class gives the binary name that
                // Class.forName accepts.
                names.add(pkg + "." + f.getName().replace(".class", ""));
            }
        }
    }

    /** Launches NowPlaying as Android launches the app. */
    NowPlaying launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.alraria.AlraRiaControl");
        show(intent, null);
        return (NowPlaying) top();
    }

    Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T find(Class<T> cls) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (cls.isInstance(stack.get(i).get())) {
                return (T) stack.get(i).get();
            }
        }
        return null;
    }

    /** One turn of Android's part: the main looper's messages, services, activities, results. */
    void step() {
        // Posted messages run first, since they may start services or activities.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Services start before activities, in the order they were requested.
        while ((intent = app.getNextStartedService()) != null) {
            runService(intent);
        }
        while ((intent = app.getNextStartedActivity()) != null) {
            // The activity on top is taken as the starter and receives any result.
            show(intent, top());
        }
        boolean topFinished = false;
        // Iterates over a copy because finished activities are removed from the stack in the loop.
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            Activity a = c.get();
            if (a.isFinishing() || a.isDestroyed()) {
                // Compared before removal, while top() still means this stack's top.
                topFinished |= c.get() == top();
                stack.remove(c);
                Activity parent = parents.remove(a);
                Intent request = startIntents.remove(a);
                // A result goes only to a living parent and only for an activity started with one;
                // launch() passes none.
                if (parent != null && !parent.isFinishing() && request != null) {
                    shadowOf(parent).receiveResult(request, shadowOf(a).getResultCode(),
                            shadowOf(a).getResultIntent());
                }
                if (!a.isDestroyed()) {
                    end(c);
                }
            }
        }
        // The activity uncovered comes back to the foreground, as on Android.
        if (topFinished && !stack.isEmpty() && !top().isFinishing()) {
            ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
            // A floating dialog only paused the activity beneath it, so restart runs only if it
            // was really stopped.
            if (stopped.remove(c.get())) {
                c.restart();
            }
            if (paused.remove(c.get())) {
                c.resume();
            }
        }
        // Runs what the new or resumed activities posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show(Intent intent, Activity parent) {
        // Intents with no component, or for another package, are recorded and not shown.
        if (intent.getComponent() == null
                || !intent.getComponent().getPackageName().equals("com.alraria.AlraRiaControl")) {
            outside.add(intent);
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>)
                    Class.forName(intent.getComponent().getClassName());
            // Taken before the new activity is added, so it is the one being covered.
            ActivityController<? extends Activity> covered = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            stack.add(c);
            if (parent != null) {
                parents.put(c.get(), parent);
                startIntents.put(c.get(), intent);
            }
            c.setup();
            // The activity beneath pauses, and stops unless the new one is a floating dialog.
            if (covered != null && !covered.get().isFinishing()) {
                covered.pause();
                paused.add(covered.get());
                // A dialog-themed window leaves the activity below it visible, so that one is only
                // paused.
                if (!c.get().getWindow().isFloating()) {
                    covered.stop();
                    stopped.add(covered.get());
                }
            }
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private void runService(Intent intent) {
        String name = intent.getComponent().getClassName();
        // One controller per service class; later starts reuse it with a start ID counting from 1
        // for each Host.
        ServiceController<? extends Service> c = services.get(name);
        try {
            if (c == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                c = Robolectric.buildService(cls, intent).create();
                services.put(name, c);
            }
            c.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private void end(ActivityController<? extends Activity> c) {
        // The sets record steps already done, so they are not repeated; removing also drops the
        // entry.
        if (!paused.remove(c.get())) {
            c.pause();
        }
        if (!stopped.remove(c.get())) {
            c.stop();
        }
        c.destroy();
    }

    /** Runs Android's part until the condition holds; false if the time limit passes first. */
    boolean until(BooleanSupplier condition, long millis) {
        // Wall-clock time, so the server and AsyncTask threads keep running during the sleeps.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // A step always runs before the check, so even a zero limit gives one turn.
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt counts as the condition not met.
                return false;
            }
        }
    }

    /**
     * Ends every activity, as leaving the app does, so no poller goes on into the next test, and
     * returns once the app's AsyncTasks have ended and their results reached the main looper, as
     * a new process starts with none: the next Host's reset meets no running task.
     */
    void close() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isDestroyed()) {
                end(c);
            }
        }
        stack.clear();
        for (ServiceController<? extends Service> c : services.values()) {
            // Services are destroyed but their map is kept; a Host is not used after close.
            c.destroy();
        }
        // A task's result is posted before the pool counts the task completed; one that a
        // result starts raises the count.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The total is read before the completed count; a task that ends in between makes the
            // two differ and the loop runs again.
            long count = tasks.getTaskCount();
            boolean ended = tasks.getCompletedTaskCount() == count;
            // Delivers the results already posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
            // A total that has grown means a result started a new task, so the wait goes on. After
            // 10 s the method returns whatever is still running.
            if (ended && tasks.getTaskCount() == count || System.currentTimeMillis() > end) {
                return;
            }
        }
    }

    /** The texts a window shows, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false if the view or any ancestor is hidden, or it is not attached; its
        // children are skipped too.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** A finger's tap at x, y of the view, as the screen gives it. */
    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up share one time and point, so this is a tap, not a long press or a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The view's place on the window once its scrolling parent has brought it into view; empty if it can't be seen whole. */
    static Rect onScreen(View view) {
        // True asks for an immediate scroll, with no animation.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        Rect seen = new Rect();
        // A view only partly visible gives an empty Rect.
        return view.getGlobalVisibleRect(seen) && seen.width() == view.getWidth() && seen.height() == view.getHeight()
                ? seen : new Rect();
    }

    /** A finger's tap on the window where the view shows whole; the window finds the view on top there. */
    static void tap(View view) {
        Rect seen = onScreen(view);
        assertFalse(seen.isEmpty());
        // Coordinates are the window's, so whichever view lies on top at that point gets the tap.
        tap(view.getRootView(), seen.exactCenterX(), seen.exactCenterY());
    }

    /** Draws a window into a PNG file (under GraphicsMode NATIVE). */
    static void screenshot(View view, File file) throws Exception {
        // The file needs a parent directory in its path.
        file.getParentFile().mkdirs();
        // The view must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality value is ignored for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
