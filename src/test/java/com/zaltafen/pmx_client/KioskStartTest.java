/*
 * Starts the app the way the launcher does and checks the kiosk it lands on. startKiosk boots the
 * host, sets the first-run flag so the splash skips the initial chooser, and builds
 * SplashScreenActivity with a launcher intent. It then starts whichever activity the splash asked
 * for and waits until covers appear in the grid. Other test classes reuse startKiosk, grid,
 * gridCovers and getJson. The tests check that an auth token exists after start, that leaving the
 * splash with back starts nothing, and that the grid lists every cover from the server's covers
 * endpoint with its title and a bitmap image.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.SplashScreenActivity;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.ContentServer;

/** The start from the launcher, and the server's covers in the kiosk grid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class KioskStartTest {

    /** Starts the app from its launcher past the first-run chooser; returns MainActivity. */
    static MainActivity startKiosk() throws Exception {
        AppHost.start();
        // Set before the splash is built, so it goes past the first-run chooser.
        PreferencesHelper.setAppOpenedInitial();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup();
        // The splash only requests the next activity; AppHost starts it, waiting up to 15 seconds.
        Activity next = AppHost.startNextActivity(15000);
        assertTrue("next activity " + next, next instanceof MainActivity);
        MainActivity main = (MainActivity) next;
        // The grid fills asynchronously, so it has child views only once covers have arrived and
        // been laid out.
        assertTrue("covers shown", AppHost.idleUntil(() -> grid(main).getChildCount() > 0, 10000));
        return main;
    }

    static GridView grid(Activity activity) {
        return (GridView) activity.findViewById(R.id.covers_grid);
    }

    /**
     * Reads the adapter rather than the child views, so items off screen are included, in grid
     * position order.
     */
    static List<Cover> gridCovers(Activity activity) {
        GridView grid = grid(activity);
        List<Cover> covers = new ArrayList<Cover>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            covers.add((Cover) grid.getAdapter().getItem(i));
        }
        return covers;
    }

    /**
     * Opens the URL directly and parses the whole body as a JSON object; try-with-resources closes
     * the stream. A body that is not an object throws.
     */
    static JsonObject getJson(String url) throws Exception {
        try (Reader reader = new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    @Test
    public void launcherCreatesAccountAndOpensKiosk() throws Exception {
        MainActivity main = startKiosk();
        // A non-empty auth token after start shows that an account was created on the way.
        assertFalse(TextUtils.isEmpty(PreferencesHelper.getAuthToken()));
        AppHost.saveScreen(main, "kiosk-start");
    }

    @Test
    public void splashLeftWithBackOpensNothing() throws Exception {
        AppHost.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs the splash through resume; back is pressed before it moves on.
        Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get().onBackPressed();
        // The predicate accepts any intent, so a null result after 5 seconds means no activity was
        // started at all.
        assertNull(AppHost.nextStarted(intent -> true, 5000));
    }

    @Test
    public void gridShowsServerCoversOfAll() throws Exception {
        MainActivity main = startKiosk();
        // The server lists covers under "_embedded" in the body.
        JsonArray serverCovers = getJson(ContentServer.BASE_URL + "covers").getAsJsonObject("_embedded").getAsJsonArray("covers");
        List<String> gridTitles = new ArrayList<String>();
        for (Cover cover : gridCovers(main)) {
            gridTitles.add(cover.mTitle);
        }
        // Only inclusion is checked: the grid may hold more titles than the server list, and order
        // is not compared.
        for (int i = 0; i < serverCovers.size(); i++) {
            assertTrue(gridTitles.toString(), gridTitles.contains(serverCovers.get(i).getAsJsonObject().get("title").getAsString()));
        }
        AppHost.idleFor(2000);
        TextView firstTitle = (TextView) grid(main).getChildAt(0).findViewById(R.id.covers_grid_item_title);
        assertEquals(gridCovers(main).get(0).mTitle, firstTitle.getText().toString());
        ImageView firstImage = (ImageView) grid(main).getChildAt(0).findViewById(R.id.covers_grid_item_image);
        // Passes only once the first item's drawable is a BitmapDrawable, which is taken as the
        // server image having been decoded.
        assertTrue("server image shown", AppHost.idleUntil(() -> firstImage.getDrawable() instanceof BitmapDrawable, 5000));
        AppHost.saveScreen(main, "kiosk-grid");
    }
}
