package com.zaltafen.pmx_client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import standin.ContentServer;

/**
 * Plays the system's part for the app in Robolectric: starts the stand-in content server, runs
 * the services that the app binds, starts the activities it asks for and saves screens as PNG.
 */
public class AppHost {
    private static final long STEP_MILLIS = 25;

    /** Starts the stand-in server with fresh data, so that no test sees another's purchases or posts. */
    public static void start() throws Exception {
        // Stop first so that start always begins with fresh data.
        ContentServer.stop();
        ContentServer.start();
    }

    /**
     * Runs the main looper, its clock going with the time waited, until the condition holds or
     * the time is up.
     */
    public static boolean idleUntil(Callable<Boolean> condition, long timeoutMillis) {
        // The deadline is wall time. Each step idles 25 ms of looper time and sleeps 25 ms so
        // background threads can work, so 20000 ms allows at most 800 steps. The do-while checks
        // at least once even with a zero timeout.
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            do {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
                if (condition.call()) {
                    return true;
                }
                Thread.sleep(STEP_MILLIS);
            } while (System.currentTimeMillis() < end);
        } catch (Exception e) {
            // Exceptions from the condition fail the test.
            throw new AssertionError(e);
        }
        return false;
    }

    /**
     * From here on display frames come only as the clock moves on, as on a device; otherwise one
     * idle call runs an animation to its end, e.g. a highlight that should be seen for a while.
     */
    public static void framesFollowTheClock() {
        // Affects all later idling, not just the next call.
        ShadowChoreographer.setPaused(true);
    }

    public static void idleFor(long millis) {
        // The condition never holds, so this always waits the full time.
        idleUntil(() -> false, millis);
    }

    /** Starts the next activity the app asked for, waiting for the request up to the timeout. */
    public static Activity startNextActivity(long timeoutMillis) {
        Intent next = nextStarted(intent -> true, timeoutMillis);
        return next == null ? null : startActivity(next);
    }

    /**
     * The next intent the app started that matches, waiting up to the timeout; those started
     * before it are passed over. Null when none came.
     */
    public static Intent nextStarted(Predicate<Intent> match, long timeoutMillis) {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // An array so the lambda can set it.
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            Intent next;
            // Non-matching intents are taken off the queue and lost. Intents after the match stay
            // queued.
            while ((next = application.getNextStartedActivity()) != null) {
                if (match.test(next)) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        }, timeoutMillis);
        return found[0];
    }

    /** The next start of an activity of the class, passing over others; fails when none came. */
    public static Intent nextStarted(Class<? extends Activity> activityClass, long timeoutMillis) {
        // Implicit intents, with no component, never match.
        Intent intent = nextStarted(next -> next.getComponent() != null
                && activityClass.getName().equals(next.getComponent().getClassName()), timeoutMillis);
        if (intent == null) {
            throw new AssertionError(activityClass.getSimpleName() + " not started");
        }
        return intent;
    }

    @SuppressWarnings("unchecked")
    public static Activity startActivity(Intent intent) {
        try {
            // Needs an explicit component; a null component throws NullPointerException.
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
            // Runs work the activity posted while starting, before it is handed out.
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Draws the window as the display would show it next, after the layout that is pending. */
    public static File saveScreen(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measures at the current size and lays out at the current bounds, so a pending
        // requestLayout shows in the picture.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
        return save(drawn(root), name);
    }

    /** The view as it draws itself now, on a transparent picture of its size. */
    public static Bitmap drawn(View view) {
        // At least 1x1, because createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Saves the picture as target/screens/<name>.png. */
    public static File save(Bitmap bitmap, String name) throws Exception {
        // Relative to the working directory; an existing file is overwritten.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
