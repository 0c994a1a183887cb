package com.zaltafen.pmx_client;

import android.app.Activity;
import android.content.Intent;

import com.zaltafen.pmx_client.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the app in Robolectric from its launcher activity against the
 * stand-in content server and saves a PNG of each screen it reaches under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        show(activity, "01-splash");
        // Numbering goes on from the splash screen's 01, so the file names sort in the order the
        // screens were reached.
        int screen = 2;
        while ((activity = AppHost.startNextActivity(15000)) != null) {
            AppHost.idleFor(5000);
            // Zero-padded to two digits, so the third screen gives 03 followed by its class name;
            // past 99 the number takes three digits.
            show(activity, String.format("%02d-%s", screen++, activity.getClass().getSimpleName()));
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("Showing " + activity.getClass().getSimpleName() + " -> " + AppHost.saveScreen(activity, name));
    }
}
