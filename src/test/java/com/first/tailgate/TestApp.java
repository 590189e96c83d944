package com.first.tailgate;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.first.tailgate.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * Plays the phone for the tests and the launcher: starts the stub server, launches the manifest's
 * launcher activity as Android would, and runs the main thread while the app works.
 */
public class TestApp {

    private static final List<ActivityController<?>> sControllers = new ArrayList<>();

    /** Starts the app from its launcher and returns the main screen it opens. */
    public static MainActivity start() {
        StubServer.ensureStarted();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no launcher activity", launch);
        Activity launcher = open(launch);
        Intent next = waitForNextActivity(launcher);
        return (MainActivity) open(next);
    }

    /** Opens the activity the intent names, as Android would, through its whole start. */
    public static Activity open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            sControllers.add(controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Recreates the activity as a turn of the screen does and returns the new one. */
    public static Activity recreate(Activity activity) {
        for (ActivityController<?> controller : sControllers)
            if (controller.get() == activity) {
                controller.recreate();
                idle();
                return controller.get();
            }
        throw new AssertionError("not opened here");
    }

    /** The next activity the given one starts, once it has started one. */
    public static Intent waitForNextActivity(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Destroys every activity opened so far; the tab fragments are static and must be let go. */
    public static void finishAll() {
        for (int i = sControllers.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = sControllers.get(i);
            if (!controller.get().isDestroyed())
                controller.pause().stop().destroy();
        }
        sControllers.clear();
        idle();
    }

    /** Runs the main thread until the condition holds, while background work (feeds, uploads) goes on. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every text shown under the view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
