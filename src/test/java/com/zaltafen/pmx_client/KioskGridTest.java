/*
 * Checks the kiosk's cover grid under Robolectric: paging on scroll, the promotion carousel, the
 * description screen, left-menu filters, delete mode, downloads and bookmarks. It reuses
 * KioskStartTest's startKiosk, grid, gridCovers and getJson, and relies on the content server's
 * data, such as editions 101, 102 and 104 and category 2. cell and click reach a cover's view by
 * edition id even when it is scrolled out of sight. openReader, closeReader and downloadViaReader
 * stand in for a user opening and leaving the reader, which downloads the edition. clickMenuButton
 * and clickDeleteButton work the sliding left menu.
 */
package com.zaltafen.pmx_client;

import static com.zaltafen.pmx_client.KioskStartTest.getJson;
import static com.zaltafen.pmx_client.KioskStartTest.grid;
import static com.zaltafen.pmx_client.KioskStartTest.gridCovers;
import static com.zaltafen.pmx_client.KioskStartTest.startKiosk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.views.IconButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.ContentServer;

/** Paging, carousel, description, filters, delete mode, downloads and bookmarks of the kiosk grid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class KioskGridTest {

    /**
     * Ids come out in adapter order, so an id's index in this list is its grid position.
     */
    static List<Long> gridEditionIds(Activity main) {
        List<Long> ids = new ArrayList<Long>();
        for (Cover cover : gridCovers(main)) {
            ids.add(cover.mEditionId);
        }
        return ids;
    }

    /**
     * Waits up to 5 s for the edition to reach the adapter, then scrolls to it and lets the grid
     * lay out.
     */
    private static View cell(Activity main, long editionId) {
        GridView grid = grid(main);
        assertTrue("edition " + editionId + " in grid", AppHost.idleUntil(() -> gridEditionIds(main).contains(editionId), 5000));
        int position = gridEditionIds(main).indexOf(editionId);
        grid.setSelection(position);
        AppHost.idleFor(300);
        // A GridView only has children for visible cells, so the child index is the adapter
        // position minus the first visible position. For example, position 14 with position 12
        // first on screen is child 2.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    /**
     * The position comes from the view and the id from the adapter, as a real tap would pass them.
     */
    private static void click(View list, View item) {
        GridView grid = (GridView) list;
        int position = grid.getPositionForView(item);
        grid.performItemClick(item, position, grid.getAdapter().getItemId(position));
        AppHost.idleFor(300);
    }

    /**
     * Opens the left menu, clicks the view with the given tag, then closes the sliding menu. The
     * pauses let the menu's animation finish.
     */
    static void clickMenuButton(Activity main, String tag) {
        main.findViewById(R.id.kiosk_toolbar_left_menu_icon).performClick();
        AppHost.idleFor(500);
        main.getWindow().getDecorView().findViewWithTag(tag).performClick();
        ((MainActivity) main).getSlidingMenu().showContent(true);
        AppHost.idleFor(500);
    }

    /**
     * Opens the left menu and clicks its delete button to put the grid into delete mode.
     */
    private static void clickDeleteButton(Activity main) {
        main.findViewById(R.id.kiosk_toolbar_left_menu_icon).performClick();
        AppHost.idleFor(500);
        main.findViewById(R.id.left_menu_delete_button).performClick();
        AppHost.idleFor(500);
    }

    /** Opens the reader from the cover's cell; the reader downloads the edition. */
    private static Activity openReader(Activity main, long editionId) {
        // Set before the cover's cell is clicked.
        PreferencesHelper.setReaderOpenedInitial();
        click(grid(main), cell(main, editionId));
        Activity reader = AppHost.startNextActivity(5000);
        assertTrue("reader " + reader, reader instanceof ReaderActivity);
        return reader;
    }

    private static void closeReader(Activity main, Activity reader) {
        reader.finish();
        // Finishing does not pass a result back under Robolectric, so MainActivity is handed the
        // reader's cancel result directly.
        shadowOf(main).receiveResult(reader.getIntent(), Activity.RESULT_CANCELED, null);
        AppHost.idleFor(300);
    }

    private static void downloadViaReader(Activity main, long editionId) {
        Activity reader = openReader(main, editionId);
        // Counts as downloaded only when three things hold together: the edition directory exists,
        // the edition has left the download queue and its pages are in the database. Allows up to
        // 15 s.
        assertTrue("downloaded", AppHost.idleUntil(() -> FileHelper.isDirectory(FileHelper.getPathToEdition(editionId))
                && !DownloadManager.getInstance().isDownloadInQueue(editionId)
                && !DatabaseHelper.getPagesOfEdition(editionId).isEmpty(), 15000));
        closeReader(main, reader);
    }

    /**
     * Sends a down event, ten moves 100 ms apart and an up event 2 s after the down. For 700 to
     * 300, step 1 is at y = 660, step 5 at 500 and step 10 at 300.
     */
    static void drag(View view, float fromY, float toY) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int step = 1; step <= 10; step++) {
            float y = fromY + (toY - fromY) * step / 10;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 100, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 2000, MotionEvent.ACTION_UP, x, toY, 0));
    }

    @Test
    public void scrollingToGridEndLoadsNextPage() throws Exception {
        MainActivity main = startKiosk();
        // Page 1 of 3 is loaded at start.
        assertTrue(AppHost.idleUntil(() -> DatabaseHelper.getCategory(0).mCurrentPageNumber == 1, 5000));
        assertEquals(3, DatabaseHelper.getCategory(0).mTotalPages);
        // Dragging upward scrolls the grid to its end, which must load page 2.
        drag(grid(main), 700, 300);
        assertTrue(AppHost.idleUntil(() -> DatabaseHelper.getCategory(0).mCurrentPageNumber == 2, 10000));
        // The ids on the server's page 2 are read directly, and each must appear in the grid
        // within 3 s.
        JsonArray page2 = getJson(ContentServer.BASE_URL + "covers?page=2").getAsJsonObject("_embedded").getAsJsonArray("covers");
        for (int i = 0; i < page2.size(); i++) {
            long id = page2.get(i).getAsJsonObject().get("id").getAsLong();
            assertTrue(AppHost.idleUntil(() -> gridEditionIds(main).contains(id), 3000));
        }
        AppHost.saveScreen(main, "kiosk-next-page");
    }

    @Test
    public void promotionCarouselSwipesRoundAndOpensCover() throws Exception {
        MainActivity main = startKiosk();
        List<Cover> promoted = DatabaseHelper.getPromotedCovers();
        ViewPager pager = (ViewPager) main.findViewById(R.id.covers_grid_promotion_header_view_pager);
        assertEquals(View.VISIBLE, main.findViewById(R.id.covers_grid_promotion_view_pager_indicator).getVisibility());
        // The pager holds two pages beyond the promoted covers and starts at item 1. After one
        // swipe per promoted cover it is back at item 1.
        assertEquals(promoted.size() + 2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        for (int swipe = 0; swipe < promoted.size(); swipe++) {
            // Each round passes 15 s on the main looper and then draws for 1 s, because the pager
            // only scrolls while it is drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            drawFrames(main, 1000);
        }
        AppHost.saveScreen(main, "kiosk-carousel");
        assertEquals(1, pager.getCurrentItem());
        // pageView finds the page on screen; its button must open the reader with the first
        // promoted cover's JSON.
        pageView(pager).findViewById(R.id.promotion_view_pager_cover_item_button).performClick();
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(promoted.get(0).mEditionId, GsonHelper.parseCoverFromJson(reader.getStringExtra("cover")).mEditionId);

        clickMenuButton(main, "tag_bookmarks");
        // After 30 s on the bookmarks view the pager must still be at item 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, pager.getCurrentItem());
    }

    /** Runs the main looper and draws the window at each step, as the display would: a pager scrolls on draw. */
    private static void drawFrames(Activity activity, long millis) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The condition is always false, so idleUntil runs the whole span and draws the window at
        // each step of the looper.
        AppHost.idleUntil(() -> {
            root.draw(new Canvas(bitmap));
            return false;
        }, millis);
    }

    private static View pageView(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page on screen is the child whose left edge equals the pager's horizontal
            // scroll.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    @Test
    public void infoIconShowsCoverDescription() throws Exception {
        MainActivity main = startKiosk();
        Cover cover = gridCovers(main).get(0);
        cell(main, cover.mEditionId).findViewById(R.id.covers_grid_item_info_icon).performClick();
        Activity description = AppHost.startNextActivity(3000);
        AppHost.saveScreen(description, "kiosk-description");
        assertEquals(cover.mDescription, ((TextView) description.findViewById(R.id.cover_description_text)).getText().toString());
        // findFirst().get() throws when no event with that name was logged, so the event itself is
        // required. The event must also not contain the auth token.
        String event = ShadowLog.getLogsForTag("FlurryAgent").stream().map(item -> item.msg)
                .filter(msg -> msg.contains("kiosk_show_edition_info")).findFirst().get();
        assertFalse("no auth token in analytics", event.contains(PreferencesHelper.getAuthToken()));
    }

    @Test
    public void leftMenuFiltersChooseGridCovers() throws Exception {
        // The stored category is one the server does not have, and the kiosk must still start.
        PreferencesHelper.setSelectedCategoryId(99); // a category the server no longer has
        MainActivity main = startKiosk();
        downloadViaReader(main, 104);
        // Tag "2" is category 2's menu button; its right icon marks it as the selected filter.
        clickMenuButton(main, "2");
        assertTrue(((IconButton) main.getWindow().getDecorView().findViewWithTag("2")).isRightIconVisible());
        // Every cover the server lists for category 2 must reach the grid, and every cover shown
        // must be in category 2.
        assertTrue(AppHost.idleUntil(() -> gridEditionIds(main).containsAll(idsOfServerCovers("categories/2/covers")), 10000));
        for (Cover cover : gridCovers(main)) {
            assertEquals(2, cover.mCategoryId);
        }
        AppHost.saveScreen(main, "kiosk-category");
        clickMenuButton(main, "tag_downloaded");
        // Only edition 104, downloaded above, counts as downloaded.
        assertEquals(listOf(104L), gridEditionIds(main));
        ViewGroup header = (ViewGroup) main.findViewById(R.id.covers_grid_promotion_header_container).getParent();
        // With the downloaded filter, the header's parent keeps only one child.
        assertEquals("the header's background overlay is gone with it", 1, header.getChildCount());
        AppHost.saveScreen(main, "kiosk-downloaded");
        clickMenuButton(main, "1");
        clickMenuButton(main, "tag_purchased");
        // After category 1 is chosen, the purchased filter shows only edition 102.
        assertEquals(listOf(102L), gridEditionIds(main));
        clickMenuButton(main, "tag_bookmarks");
        assertTrue(main.findViewById(R.id.bookmarks_grid) != null);
        clickMenuButton(main, "tag_all");
        // The "all" filter shows as many covers as the database holds.
        assertEquals(DatabaseHelper.getCovers().size(), gridCovers(main).size());
        AppHost.saveScreen(main, "kiosk-all");
    }

    /**
     * Builds a List so it can be compared with gridEditionIds by List.equals, which also compares
     * order.
     */
    private static List<Long> listOf(Long... ids) {
        List<Long> list = new ArrayList<Long>();
        for (Long id : ids) {
            list.add(id);
        }
        return list;
    }

    /**
     * Reads the covers listed under "_embedded" at the given server path and returns their ids in
     * the server's order.
     */
    private static List<Long> idsOfServerCovers(String path) throws Exception {
        JsonArray covers = getJson(ContentServer.BASE_URL + path).getAsJsonObject("_embedded").getAsJsonArray("covers");
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < covers.size(); i++) {
            ids.add(covers.get(i).getAsJsonObject().get("id").getAsLong());
        }
        return ids;
    }

    @Test
    public void deleteModeDeletesDownloadedEdition() throws Exception {
        MainActivity main = startKiosk();
        downloadViaReader(main, 101);
        clickDeleteButton(main);
        View cell = cell(main, 101);
        // In delete mode a downloaded edition's cell shows a delete icon, and clicking the cell
        // removes the edition's files.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.covers_grid_item_delete_icon).getVisibility());
        AppHost.saveScreen(main, "kiosk-delete-mode");
        click(grid(main), cell);
        assertTrue(AppHost.idleUntil(() -> !FileHelper.isExisting(FileHelper.getPathToEdition(101)), 5000));
        AppHost.idleFor(300);
        // The cell is fetched again, since the grid may have rebuilt its views, and its delete
        // icon must be gone once the files are.
        assertEquals(View.GONE, cell(main, 101).findViewById(R.id.covers_grid_item_delete_icon).getVisibility());
    }

    @Test
    public void deleteModeDeletesBookmark() throws Exception {
        MainActivity main = startKiosk();
        downloadViaReader(main, 101);
        // Bookmarks the edition's second page, index 1.
        DatabaseHelper.createBookmark(DatabaseHelper.getPagesOfEdition(101).get(1));
        clickMenuButton(main, "tag_bookmarks");
        clickDeleteButton(main);
        GridView bookmarks = (GridView) main.findViewById(R.id.bookmarks_grid);
        View item = bookmarkItem(bookmarks);
        assertEquals(View.VISIBLE, item.findViewById(R.id.bookmarks_grid_item_delete_icon).getVisibility());
        click(bookmarks, item);
        // Deleting the only bookmark leaves none, and the empty-list text shows.
        assertEquals(0, DatabaseHelper.getBookmarksCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bookmarks_fragment_no_bookmarks_text).getVisibility());
    }

    /**
     * Returns the first child holding a bookmark image; children without one are skipped, and none
     * at all fails the test.
     */
    private static View bookmarkItem(GridView bookmarks) {
        AppHost.idleFor(300);
        for (int i = 0; i < bookmarks.getChildCount(); i++) {
            if (bookmarks.getChildAt(i).findViewById(R.id.bookmarks_grid_item_image) != null) {
                return bookmarks.getChildAt(i);
            }
        }
        throw new AssertionError("no bookmark shown");
    }

    @Test
    public void bookmarkOpensReaderAtItsPage() throws Exception {
        MainActivity main = startKiosk();
        downloadViaReader(main, 101);
        DatabaseHelper.createBookmark(DatabaseHelper.getPagesOfEdition(101).get(1));
        clickMenuButton(main, "tag_bookmarks");
        GridView bookmarks = (GridView) main.findViewById(R.id.bookmarks_grid);
        AppHost.saveScreen(main, "kiosk-bookmarks");
        click(bookmarks, bookmarkItem(bookmarks));
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(101, GsonHelper.parseCoverFromJson(reader.getStringExtra("cover")).mEditionId);
        // The reader must open at the bookmarked page, index 1.
        assertEquals(1, reader.getIntExtra("page_index", -1));
    }

    @Test
    public void downloadShowsProgressInCellAndCancels() throws Exception {
        MainActivity main = startKiosk();
        // On mobile data with "download only via wifi" the edition is queued; then wifi connects.
        PreferencesHelper.setDownloadOnlyViaWifi(true);
        Activity reader = openReader(main, 104);
        // The edition waits in the download queue while wifi is missing; an active wifi network is
        // then set.
        assertTrue(AppHost.idleUntil(() -> DownloadManager.getInstance().isDownloadInQueue(104), 5000));
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        closeReader(main, reader);
        View cell = cell(main, 104);
        AppHost.saveScreen(main, "kiosk-downloading");
        // The cell shows a download bar while the edition downloads.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.covers_grid_item_download_bar).getVisibility());
        // Cancelling removes the edition from the queue, and the cell shows its title again.
        cell.findViewById(R.id.covers_grid_item_cancel_download_icon).performClick();
        AppHost.idleFor(300);
        assertFalse(DownloadManager.getInstance().isDownloadInQueue(104));
        assertEquals(View.VISIBLE, cell(main, 104).findViewById(R.id.covers_grid_item_title).getVisibility());
    }
}
