/*
 * Drives the reader's sliding toolbar under Robolectric as a user would. Each test starts the
 * kiosk, taps an edition's cover in its grid, waits for the reader's pages, then opens the side
 * menu by its grip. It then clicks tabs and rows of the one ListView that the toolbar reuses for
 * pages, bookmarks, search results, images and sharing. Outcomes are checked through the pager's
 * current item, the bookmark table, the latest toast and the intents the reader starts, which are
 * taken from AppHost's record of started activities. The package-visible helpers are used in the
 * order kiosk, reader, menu.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.WebViewActivity;
import com.zaltafen.pmx_client.activities.reader.ArticleActivity;
import com.zaltafen.pmx_client.activities.reader.HelpReaderActivity;
import com.zaltafen.pmx_client.activities.reader.ImageGalleryActivity;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.views.PmxViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Predicate;

/** The reader's toolbar panel and its help overlay, in the reader opened from the kiosk grid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class ReaderToolbarTest {

    @Test
    public void pagesTabMovesToThePageAndBookmarksAreAddedOpenedAndDeleted() throws Exception {
        // The first-open help is marked as already seen, so no help activity is stacked over this
        // reader.
        ReaderActivity reader = openReader(startKioskWithoutHelp(), 102);
        PmxViewPager pager = reader.findViewById(R.id.reader_fragment_view_pager);
        ListView list = openMenu(reader);
        AppHost.saveScreen(reader, "reader-pages");
        // The pages tab is the one showing when the menu opens. The assertions below show that the
        // right image of the second row leads to pager item 2, and that of the first row to item
        // 0.
        assertEquals(3, list.getAdapter().getCount());
        list.getChildAt(1).findViewById(R.id.toolbar_adapter_page_item_image_right).performClick();
        assertTrue(AppHost.idleUntil(() -> pager.getCurrentItem() == 2, 2000));

        View bookmarkButton = reader.findViewById(R.id.page_bookmark_button);
        // The bookmark button of the page shows only some time after the move, so this waits up to
        // 5 s.
        assertTrue(AppHost.idleUntil(() -> bookmarkButton.getVisibility() == View.VISIBLE, 5000));
        bookmarkButton.performClick();
        // The bookmark reaches the database after the click returns, so the count is polled.
        assertTrue(AppHost.idleUntil(() -> DatabaseHelper.getBookmarksOfEdition(102).size() == 1, 5000));
        // Leaving the bookmarked page lets the later bookmark click prove that it navigates back.
        list.getChildAt(0).findViewById(R.id.toolbar_adapter_page_item_image_right).performClick();
        assertTrue(AppHost.idleUntil(() -> pager.getCurrentItem() == 0, 2000));

        reader.findViewById(R.id.toolbar_button_bookmark).performClick();
        waitForRows(list, 1);
        // The bookmark made on pager item 2 is labelled "Page 3": the zero-based item plus one.
        assertEquals("Page 3", ((TextView) list.getChildAt(0).findViewById(R.id.toolbar_adapter_bookmark_item_page_number)).getText().toString());
        AppHost.saveScreen(reader, "reader-bookmarks");
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        assertTrue(AppHost.idleUntil(() -> pager.getCurrentItem() == 2, 2000));

        // The long-click listener is called directly; it switches the rows into delete mode, and
        // idling lets the rows redraw with their delete icons.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        AppHost.idleFor(300);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.toolbar_adapter_bookmark_item_delete).getVisibility());
        AppHost.saveScreen(reader, "reader-bookmarks-delete-mode");
        // In delete mode the same item click removes the bookmark instead of moving the pager, and
        // the emptied list shows the empty text.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        waitForRows(list, 0);
        assertTrue(DatabaseHelper.getBookmarksOfEdition(102).isEmpty());
        assertEquals(reader.getString(R.string.no_bookmarks_set_reader),
                ((TextView) reader.findViewById(R.id.reader_toolbar_empty_text)).getText().toString());
    }

    @Test
    public void searchRefusesShortPhrasesAndOpensTheResultImagesOpenTheGallery() throws Exception {
        ReaderActivity reader = openReader(startKioskWithoutHelp(), 102);
        PmxViewPager pager = reader.findViewById(R.id.reader_fragment_view_pager);
        ListView list = openMenu(reader);
        reader.findViewById(R.id.toolbar_button_search).performClick();
        EditText input = reader.findViewById(R.id.reader_toolbar_search_input);
        assertEquals(View.VISIBLE, input.getVisibility());
        // search resets the toasts first, so the latest toast must come from this two-letter
        // phrase being refused.
        search(input, "ba");
        assertEquals(reader.getString(R.string.toast_search_phrase_not_valid), ShadowToast.getTextOfLatestToast());

        search(input, "bakery");
        waitForRows(list, 1);
        AppHost.saveScreen(reader, "reader-search");
        // The smooth scroll to the result's page moves on only as the window draws, so drawn
        // frames are made to follow the idle clock.
        AppHost.framesFollowTheClock();
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        // The overlay is drawn to a bitmap and sampled for any non-transparent pixel in its
        // lower-right quarter, within 3 s.
        assertTrue("the result's text hotzone (lower right) is highlighted", AppHost.idleUntil(() ->
                isPainted(AppHost.drawn(shownPage(pager).findViewById(R.id.overlay)), 0.5f, 0.5f), 3000));
        AppHost.save(AppHost.drawn(shownPage(pager)), "reader-search-highlight");
        // Clicking the result also starts the article of widget 10223 and leaves the pager on item
        // 1.
        assertEquals(10223, started(ArticleActivity.class).getLongExtra("widget_id", 0));
        assertEquals(1, pager.getCurrentItem());

        reader.findViewById(R.id.toolbar_button_image).performClick();
        waitForRows(list, 1);
        AppHost.saveScreen(reader, "reader-images");
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        assertEquals(10221, started(ImageGalleryActivity.class).getLongExtra("widget_id", 0));
    }

    @Test
    public void sharingMailsFacebookFailsWithToastAndSpecialInterestsOpenTheirBrowser() throws Exception {
        ReaderActivity reader = openReader(startKioskWithoutHelp(), 102);
        // A mail app is installed before sharing, so the email button below has an app to start.
        KioskExtrasTest.installMailApp();
        ListView list = openMenu(reader);
        reader.findViewById(R.id.toolbar_button_share).performClick();
        // The sharing tab shows two rows, which are the special interests clicked at the end.
        waitForRows(list, 2);
        AppHost.saveScreen(reader, "reader-sharing");

        reader.findViewById(R.id.sharing_fragment_email_button).performClick();
        // The email button starts a chooser; the send intent it wraps carries the edition's title
        // in its text.
        Intent mail = started(intent -> Intent.ACTION_CHOOSER.equals(intent.getAction()))
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Morning Post 02/2026"));

        // This share button's app is not installed, so only a toast follows; the short idle lets
        // it post.
        reader.findViewById(R.id.sharing_fragment_facebook_button).performClick();
        AppHost.idleFor(200);
        assertEquals(reader.getString(R.string.toast_facebook_not_installed), ShadowToast.getTextOfLatestToast());

        // The first row opens a local HTML file in the in-app WebViewActivity. The second row
        // hands its address to an outside app through ACTION_VIEW.
        list.getChildAt(0).performClick();
        assertTrue(started(WebViewActivity.class).getStringExtra("intent_key_url").endsWith("files/web/about.html"));
        list.getChildAt(1).performClick();
        assertEquals("https://example.org/travel",
                started(intent -> Intent.ACTION_VIEW.equals(intent.getAction())).getDataString());
    }

    /** The help overlay, and the toolbar's help and home tabs. */
    @Test
    public void helpIsShownAtTheFirstReaderOpenAndFromTheHelpTab() throws Exception {
        // No setReaderOpenedInitial here, so this first reader open also starts
        // HelpReaderActivity. The reader's intent and then the help's are taken in that order.
        MainActivity main = KioskStartTest.startKiosk();
        clickCover(main, 101);
        ReaderActivity reader = (ReaderActivity) AppHost.startActivity(started(ReaderActivity.class));
        Activity help = AppHost.startActivity(started(HelpReaderActivity.class));
        AppHost.saveScreen(help, "reader-help");
        ((HelpReaderActivity) help).onClickCloseHelp(null);
        assertTrue(help.isFinishing());
        // The home tab finishes the reader, returning to the kiosk.
        reader.onClickToolbarHome(null);
        assertTrue(reader.isFinishing());

        // On the second open no help is started by itself; openReader takes only the reader's
        // intent. The help tab starts it while the reader stays open.
        ReaderActivity again = openReader(main, 101);
        openMenu(again);
        again.findViewById(R.id.toolbar_button_help).performClick();
        assertNotNull(started(HelpReaderActivity.class));
        assertFalse(again.isFinishing());
    }

    // region the user's and the system's part

    static MainActivity startKioskWithoutHelp() throws Exception {
        // Marking the reader as opened once keeps the help overlay from starting on the next open.
        MainActivity main = KioskStartTest.startKiosk();
        PreferencesHelper.setReaderOpenedInitial();
        return main;
    }

    /** Taps the edition's cover in the kiosk grid (scrolling for more covers) and waits for its pages. */
    static ReaderActivity openReader(MainActivity main, long editionId) {
        clickCover(main, editionId);
        ReaderActivity reader = (ReaderActivity) AppHost.startActivity(started(ReaderActivity.class));
        PmxViewPager pager = reader.findViewById(R.id.reader_fragment_view_pager);
        // Pages count as ready once the adapter has items and the progress container is gone,
        // within 20 s. The added 1.5 s lets the first page settle before tests touch it.
        assertTrue(AppHost.idleUntil(() -> pager.getAdapter().getCount() > 0 && reader.findViewById(
                R.id.reader_fragment_progress_container).getVisibility() == View.GONE, 20000));
        AppHost.idleFor(1500);
        return reader;
    }

    /**
     * Polls the grid's adapter for the cover whose edition id matches. When it is not there, it
     * drags the grid on and idles a second so that further covers can load, then retries for up to
     * 15 s.
     */
    static void clickCover(MainActivity main, long editionId) {
        GridView grid = KioskStartTest.grid(main);
        // A one-element array carries the found position out of the lambda, which can capture only
        // effectively final locals.
        int[] position = {-1};
        assertTrue("cover " + editionId, AppHost.idleUntil(() -> {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (((Cover) grid.getAdapter().getItem(i)).mEditionId == editionId) {
                    position[0] = i;
                    return true;
                }
            }
            KioskGridTest.drag(grid, 700, 300);
            AppHost.idleFor(1000);
            return false;
        }, 15000));
        // The click passes no view and id 0; it goes by position alone.
        grid.performItemClick(null, position[0], 0);
    }

    /** Taps the grip at the page's edge; returns the toolbar's list. */
    static ListView openMenu(ReaderActivity reader) {
        reader.findViewById(R.id.slider_grip_button).performClick();
        // Waits until the sliding menu reports itself showing, then idles a further second before
        // the list is used.
        assertTrue(AppHost.idleUntil(() -> reader.getSlidingMenu().isMenuShowing(), 3000));
        AppHost.idleFor(1000);
        return reader.findViewById(R.id.reader_toolbar_list);
    }

    /** The pager's page at its current item (its smooth scroll moves on only as the window draws). */
    private static View shownPage(PmxViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // A page laid out at the current position has its left edge at item times pager width;
            // for example, item 1 in a 480 px wide pager sits at left 480.
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return pager.getChildAt(i);
            }
        }
        // Thrown while the scroll has not yet laid a page at that offset, so callers poll through
        // idleUntil.
        throw new AssertionError("no page at " + pager.getCurrentItem());
    }

    /** Whether anything is drawn right of and below the given fractions of the picture. */
    private static boolean isPainted(Bitmap bitmap, float fromX, float fromY) {
        // Samples every fourth pixel in both directions from the starting fractions; with 0.5 and
        // 0.5 on a 400 by 600 bitmap, the scan starts at (200, 300). Any pixel with non-zero alpha
        // counts as painted.
        for (int x = (int) (bitmap.getWidth() * fromX); x < bitmap.getWidth(); x += 4) {
            for (int y = (int) (bitmap.getHeight() * fromY); y < bitmap.getHeight(); y += 4) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void waitForRows(ListView list, int rows) {
        // The wait's result is ignored on purpose of the message: the assertion below then fails
        // showing the adapter and its item count.
        AppHost.idleUntil(() -> list.getChildCount() == rows, 5000);
        assertEquals(list.getAdapter() + " with " + list.getAdapter().getCount() + " items", rows, list.getChildCount());
    }

    private static void search(EditText input, String phrase) {
        ShadowToast.reset();
        input.setText(phrase);
        // The IME search action reaches the field's editor-action listener as the keyboard's
        // search key would.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.idleFor(200);
    }

    static Intent started(Class<? extends Activity> activityClass) {
        // Returns null when no such activity starts within 5 s; unlike the predicate variant, it
        // does not assert.
        return AppHost.nextStarted(activityClass, 5000);
    }

    static Intent started(Predicate<Intent> match) {
        Intent intent = AppHost.nextStarted(match, 5000);
        assertNotNull("activity not started", intent);
        return intent;
    }

    // endregion
}
