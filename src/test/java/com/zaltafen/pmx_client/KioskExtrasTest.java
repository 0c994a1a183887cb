/*
 * Drives the kiosk app under Robolectric from its launcher intent through the splash screen into
 * MainActivity, then checks the extra screens reached from MainActivity's controls: settings,
 * debug branding, help, imprint, sharing, review, the first-run category chooser and push
 * messages. Every test first calls startKiosk, which fills the shared fields mMain and
 * mChooserIntent. The other helpers take started intents from AppHost in the order the app issued
 * them. Because each intent is consumed once, a test must take them in the order the app starts
 * them. installMailApp registers a mail handler so that mail buttons build their chooser instead
 * of giving up.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.zaltafen.pmx_client.activities.HelpKioskActivity;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.ReviewActivity;
import com.zaltafen.pmx_client.activities.SharingActivity;
import com.zaltafen.pmx_client.activities.SplashScreenActivity;
import com.zaltafen.pmx_client.activities.WebViewActivity;
import com.zaltafen.pmx_client.fragments.DebugBrandingSettingsFragment;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.server.communication.tools.ETagCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import standin.ContentServer;

/**
 * Settings, help, imprint, sharing, rating, the first-run category chooser and
 * push, each run from its control in MainActivity's menus.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class KioskExtrasTest {
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. The long literal keeps products
     * such as 8 * DAY in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * The controller is kept, not just the activity, so tests can pause, resume and deliver new
     * intents to the same MainActivity.
     */
    private ActivityController<MainActivity> mMain;
    /** The first-run category chooser MainActivity asked for (request 789). */
    private Intent mChooserIntent;

    /** Starts the app from its launcher up to the first-run category chooser request. */
    private MainActivity startKiosk() throws Exception {
        // The order here is required: the splash screen's launch produces the intent that builds
        // MainActivity, and MainActivity's first started intent is the chooser request saved
        // below.
        AppHost.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup();
        // setup() takes MainActivity through its whole start-up, which is when it asks for the
        // chooser.
        mMain = Robolectric.buildActivity(MainActivity.class, nextStartedIntent()).setup();
        mChooserIntent = nextStartedIntent();
        return mMain.get();
    }

    private static Intent nextStartedIntent() {
        // The predicate accepts any intent, so this returns whichever activity was started next,
        // waiting up to 15 s. The assertion turns a timeout into a failing test rather than a
        // null.
        Intent next = AppHost.nextStarted(intent -> true, 15000);
        assertNotNull("an activity was started", next);
        return next;
    }

    /** A mail app on the device, as Utils.isMailClientInstalled looks for it. */
    static void installMailApp() {
        // A ResolveInfo matched to ACTION_SEND with type text/html makes the shadowed package
        // manager report a handler for mail intents.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "org.example.mail";
        mailApp.activityInfo.name = "org.example.mail.Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/html"), mailApp);
    }

    /** The intent offered by the chooser the app started next. */
    private static Intent chosenIntent() {
        // Sharing goes through a chooser that wraps the real intent in EXTRA_INTENT. The action is
        // checked before unwrapping so that a direct start fails clearly.
        Intent chooser = nextStartedIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void settingsAreKeptAndFourTapsTurnOnDebugLogging() throws Exception {
        // Each switch's state is read before it is clicked, so the later checks expect the inverse
        // whatever the defaults are.
        MainActivity main = startKiosk();
        main.onClickSettings(null);
        Activity settings = AppHost.startNextActivity(5000);
        ((Switch) settings.findViewById(R.id.wifi_download_switch)).performClick();
        boolean highlighting = PreferencesHelper.isHotzonesHighlightedEnabled();
        ((Switch) settings.findViewById(R.id.hotzones_highlight_switch)).performClick();
        boolean white = PreferencesHelper.getReaderBackgroundColor() == Color.WHITE;
        ((Switch) settings.findViewById(R.id.reader_background_color_switch)).performClick();
        ((Spinner) settings.findViewById(R.id.payment_spinner)).setSelection(PreferencesHelper.PAYMENT_METHOD_PAYPAL);
        // Lets the spinner's selection callback and the switch listeners run before anything is
        // read back.
        AppHost.idleFor(200);
        TextView version = (TextView) settings.findViewById(R.id.setting_version_name);
        // The version line must include the public user id, which must not be empty.
        assertTrue(version.getText().toString(), version.getText().toString().contains(PreferencesHelper.getPublicUserId()));
        assertFalse(PreferencesHelper.getPublicUserId().isEmpty());
        // The animation view stays hidden while debug branding is off; the next test turns it on
        // and expects it visible.
        assertEquals(View.GONE, settings.findViewById(R.id.andi).getVisibility());
        // Four taps on the version line toggle debug logging, which the toast confirms.
        for (int tap = 0; tap < 4; tap++) {
            version.performClick();
        }
        AppHost.idleFor(200);
        assertEquals("DebugLogging enabled", ShadowToast.getTextOfLatestToast());
        AppHost.saveScreen(settings, "extras-settings");
        settings.finish();

        // Reopening the settings shows whether each change was stored and is read back into the
        // controls.
        main.onClickSettings(null);
        Activity reopened = AppHost.startNextActivity(5000);
        // One click must leave "download only via wifi" on, so a fresh run starts with it off.
        assertTrue(PreferencesHelper.isDownloadOnlyViaWifi());
        assertTrue(((Switch) reopened.findViewById(R.id.wifi_download_switch)).isChecked());
        assertEquals(!highlighting, ((Switch) reopened.findViewById(R.id.hotzones_highlight_switch)).isChecked());
        assertEquals(!highlighting, PreferencesHelper.isHotzonesHighlightedEnabled());
        assertEquals(!white, ((Switch) reopened.findViewById(R.id.reader_background_color_switch)).isChecked());
        assertEquals(PreferencesHelper.PAYMENT_METHOD_PAYPAL, PreferencesHelper.getPaymentMethod());
        assertEquals(PreferencesHelper.PAYMENT_METHOD_PAYPAL, ((Spinner) reopened.findViewById(R.id.payment_spinner)).getSelectedItemPosition());

        // Running Application.onCreate again stands for a restart, so the two values must come
        // back from storage and not from memory only.
        RuntimeEnvironment.getApplication().onCreate(); // the app's process starts again
        assertEquals(!highlighting, PreferencesHelper.isHotzonesHighlightedEnabled());
        assertEquals(!white, PreferencesHelper.getReaderBackgroundColor() == Color.WHITE);
    }

    @Test
    public void debugBuildOpensBrandingSwitchesFromItsAnimation() throws Exception {
        MainActivity main = startKiosk();
        // Set before settings open, because the animation's visibility is decided as the screen is
        // built.
        Branding.setBoolean(Branding.DEBUG_ENABLED, true);
        main.onClickSettings(null);
        Activity settings = AppHost.startNextActivity(5000);
        View andi = settings.findViewById(R.id.andi);
        assertEquals(View.VISIBLE, andi.getVisibility());
        // Clicking the animation puts DebugBrandingSettingsFragment into the base dialog's content
        // container.
        andi.performClick();
        AppHost.idleFor(200);
        DebugBrandingSettingsFragment debug = (DebugBrandingSettingsFragment)
                settings.getFragmentManager().findFragmentById(R.id.base_dialog_content_fragment);
        assertNotNull(debug);
        ListView list = (ListView) debug.getView().findViewById(android.R.id.list);
        assertTrue(Branding.getBoolean("help_enabled"));
        // The list item at position 1 toggles the help_enabled branding flag, here from true to
        // false.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertFalse(Branding.getBoolean("help_enabled"));
        AppHost.idleFor(200);
        AppHost.saveScreen(settings, "extras-debug-branding");
    }

    @Test
    public void helpOpensAndCloses() throws Exception {
        MainActivity main = startKiosk();
        // The close action must finish the help screen.
        main.onClickHelp(null);
        Activity help = AppHost.startNextActivity(5000);
        assertTrue(help instanceof HelpKioskActivity);
        AppHost.saveScreen(help, "extras-help");
        ((HelpKioskActivity) help).onClickCloseHelp(null);
        assertTrue(help.isFinishing());
    }

    @Test
    public void imprintListsExternalLinksAndOpensOneInTheWebView() throws Exception {
        MainActivity main = startKiosk();
        main.onClickRightMenuIcon(null);
        // Gives the right menu time to open before its button is read.
        AppHost.idleFor(500);
        AppHost.saveScreen(main, "extras-right-menu");
        View imprintButton = main.findViewById(R.id.right_menu_imprint_button);
        assertEquals(View.VISIBLE, imprintButton.getVisibility());
        imprintButton.performClick();
        Activity imprint = AppHost.startNextActivity(5000);
        AppHost.saveScreen(imprint, "extras-imprint");
        ListView list = (ListView) imprint.findViewById(android.R.id.list);
        // Position 1 of the imprint list is the "Imprint" entry; clicking it opens WebViewActivity
        // on that entry's URL.
        assertEquals("Imprint", list.getItemAtPosition(1));
        list.performItemClick(list.getChildAt(1), 1, 1);
        Activity web = AppHost.startNextActivity(5000);
        assertTrue(web instanceof WebViewActivity);
        WebView webView = (WebView) web.findViewById(R.id.web_view_activity_webview);
        assertEquals("https://example.org/imprint", shadowOf(webView).getLastLoadedUrl());
        AppHost.saveScreen(web, "extras-imprint-web");
    }

    @Test
    public void sharingByMailChooserAndFacebook() throws Exception {
        MainActivity main = startKiosk();
        // Registered after start-up but before sharing opens, so the sharing screen finds a mail
        // client.
        installMailApp();
        main.onClickSharing(null);
        Activity sharing = AppHost.startNextActivity(5000);
        AppHost.saveScreen(sharing, "extras-sharing");
        // The expected body fills the app name and a Play Store link built from the package name.
        // Mail and plain-text sharing must both carry exactly this text.
        String body = sharing.getString(R.string.share_app_email_body, sharing.getString(R.string.app_name),
                "https://play.google.com/store/apps/details?id=" + sharing.getPackageName());

        sharing.findViewById(R.id.sharing_fragment_email_button).performClick();
        Intent mail = chosenIntent();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(sharing.getString(R.string.share_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(body, mail.getStringExtra(Intent.EXTRA_TEXT));

        ((SharingActivity) sharing).onClickShareAll(null);
        Intent text = chosenIntent();
        assertEquals("text/plain", text.getType());
        assertEquals(body, text.getStringExtra(Intent.EXTRA_TEXT));

        // No Facebook app is registered with the package manager, so the button shows a toast
        // instead of starting anything.
        sharing.findViewById(R.id.sharing_fragment_facebook_button).performClick();
        AppHost.idleFor(200);
        assertEquals(sharing.getString(R.string.toast_facebook_not_installed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lowRatingMailsTheReviewAddressHighRatingOpensTheStore() throws Exception {
        MainActivity main = startKiosk();
        // Without a mail handler the low rating would have no mail app to choose.
        installMailApp();
        main.onClickReview(null);
        Activity review = AppHost.startNextActivity(5000);
        ((RatingBar) review.findViewById(R.id.rating_bar)).setRating(2);
        AppHost.saveScreen(review, "extras-review");
        review.findViewById(R.id.review_button).performClick();
        Intent mail = chosenIntent();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(Branding.getString(Branding.REVIEW_EMAIL_ADDRESS), mail.getData().getSchemeSpecificPart());
        assertEquals(review.getString(R.string.rate_email_subject, review.getString(R.string.app_name)),
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(review.isFinishing());
        assertTrue(PreferencesHelper.isAppReviewed());

        main.onClickReview(null);
        review = AppHost.startNextActivity(5000);
        ((RatingBar) review.findViewById(R.id.rating_bar)).setRating(4);
        review.findViewById(R.id.review_button).performClick();
        Intent store = nextStartedIntent();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + review.getPackageName(), store.getDataString());
    }

    /** The interval counts whole days: two days after the last ask, a 7-day interval has not passed. */
    @Test
    public void reviewIsAskedOnResumeOnlyAfterTheIntervalInDays() throws Exception {
        startKiosk();
        // Two days ago is inside the interval, so resuming must start nothing.
        PreferencesHelper.setLastReviewAskTime(System.currentTimeMillis() - 2 * DAY);
        mMain.pause().resume();
        AppHost.idleFor(500);
        // The shadow is queried directly because nextStartedIntent would fail on the expected
        // null.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Eight days ago has passed the interval, so resuming starts ReviewActivity.
        PreferencesHelper.setLastReviewAskTime(System.currentTimeMillis() - 8 * DAY);
        mMain.pause().resume();
        assertEquals(ReviewActivity.class.getName(), nextStartedIntent().getComponent().getClassName());
    }

    @Test
    public void firstRunChooserShowsTheChosenCategory() throws Exception {
        MainActivity main = startKiosk();
        // The chooser is started from the saved request so the result can be routed back to
        // MainActivity by hand.
        Activity chooser = AppHost.startActivity(mChooserIntent);
        AppHost.saveScreen(chooser, "extras-category-chooser");
        ListView list = (ListView) chooser.findViewById(android.R.id.list);
        // Finds the list position of "Travel" by scanning from the top.
        int travel = 0;
        while (!"Travel".equals(list.getItemAtPosition(travel))) {
            travel++;
        }
        list.performItemClick(list.getChildAt(travel), travel, travel);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals("Travel", result.getStringExtra("category_name"));
        long travelId = result.getLongExtra("category_id", -1);

        // Robolectric does not route results between activities built apart, so the chooser's
        // result is passed to MainActivity here.
        shadowOf(main).receiveResult(mChooserIntent, Activity.RESULT_OK, result);
        // Waits up to 10 s for the grid to fill with Travel covers only.
        assertTrue(AppHost.idleUntil(() -> onlyCategory(main, travelId), 10000));
        assertEquals(travelId, PreferencesHelper.getSelectedCategoryId());
        AppHost.saveScreen(main, "extras-travel");
        // After a category is chosen the first time, help opens next.
        assertEquals(HelpKioskActivity.class.getName(), nextStartedIntent().getComponent().getClassName());

        // The "all" control is found by its tag and clicked, which clears the category filter.
        main.onClickAllButton(main.getWindow().getDecorView().findViewWithTag("tag_all"));
        // Clears stored ETags so the requests made on resume are not answered from the cache.
        ETagCache.removeAllETags();
        mMain.pause().resume();
        AppHost.idleFor(2000);
        // A selected category id of 0 means no category filter.
        assertEquals(0, PreferencesHelper.getSelectedCategoryId());
    }

    /**
     * A null adapter or an empty grid counts as false, so this only turns true once covers are
     * shown. For example, covers in categories 5, 5, 5 match id 5 (true), while 5, 2 fail at the
     * second cover.
     */
    private static boolean onlyCategory(MainActivity main, long categoryId) {
        GridView grid = (GridView) main.findViewById(R.id.covers_grid);
        int count = grid.getAdapter() == null ? 0 : grid.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            if (((Cover) grid.getAdapter().getItem(i)).mCategoryId != categoryId) {
                return false;
            }
        }
        return count > 0;
    }

    /** The push_tokens link comes with the profile, after the first start's registration: the next start posts it. */
    @Test
    public void pushTokenIsPostedAndAPushedMessageIsShown() throws Exception {
        MainActivity main = startKiosk();
        // A second launcher start runs the splash screen again, which makes it the next start the
        // comment above describes.
        Robolectric.buildActivity(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Consumes the MainActivity intent the splash screen starts, so later reads are not
        // confused by it.
        nextStartedIntent();
        // Waits up to 10 s for a registration id to be stored; it is empty until then.
        assertTrue(AppHost.idleUntil(() -> !PreferencesHelper.getGcmRegistrationId().isEmpty(), 10000));
        // The push_tokens bodies posted to the content server must contain that id.
        String posted = ContentServer.start().getPostedBodies("push_tokens").toString();
        assertTrue(posted, posted.contains(PreferencesHelper.getGcmRegistrationId()));

        // A message delivered to the running MainActivity as a new intent must show in an alert
        // dialog.
        mMain.newIntent(new Intent(main, MainActivity.class).putExtra(MainActivity.INTENT_KEY_PUSH_MESSAGE, "New issue out"));
        AppHost.idleFor(200);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("New issue out", shadowOf(dialog).getMessage().toString());
        saveDialog(dialog, "extras-push");

        // A fresh MainActivity started with the same extra must show its message too, so both the
        // new-intent path and the start path are covered.
        AppHost.startActivity(new Intent(main, MainActivity.class).putExtra(MainActivity.INTENT_KEY_PUSH_MESSAGE, "Sale today"));
        assertEquals("Sale today", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Renders the dialog's own window decor, since a dialog draws in a window of its own and not
     * in the activity's screen.
     */
    private static void saveDialog(AlertDialog dialog, String name) throws Exception {
        AppHost.save(AppHost.drawn(dialog.getWindow().getDecorView()), name);
    }
}
