/*
 * Opens edition 102 from the kiosk grid in a ReaderActivity and checks how its pages are paged,
 * drawn, zoomed and tapped. openEdition picks the News category, clicks the cover, builds the
 * reader from the intent that was started, and keeps mController and mReader for the test. Every
 * helper reads views through the reader fragment, so openEdition must run first. Touches are built
 * as MotionEvents and dispatched straight to the pager. animateUntil draws the fragment container
 * into a bitmap on each idle step, because view animations advance only on draw.
 */
package com.zaltafen.pmx_client;

import static com.zaltafen.pmx_client.KioskStartTest.grid;
import static com.zaltafen.pmx_client.KioskStartTest.gridCovers;
import static com.zaltafen.pmx_client.KioskStartTest.startKiosk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.reader.ArticleActivity;
import com.zaltafen.pmx_client.activities.reader.ImageClippingActivity;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.adapters.ReaderPageViewAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.fragments.PageFragment;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.AsyncDrawable;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.views.ImageZoomView;
import com.zaltafen.pmx_client.views.PmxViewPager;
import com.zaltafen.pmx_client.views.hotzone.HotzoneContainerView;
import com.zaltafen.pmx_client.views.hotzone.HotzoneView;
import com.zaltafen.pmx_client.views.hotzone.WidgetIcon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The free edition 102 (4 pages, 8 files to download) opened from the kiosk grid: pages
 * in portrait and landscape, zoom and pan, hotzones and widget icons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class ReaderPagesTest {
    /**
     * Edition id used for the grid lookup, the item click id, the count of files on disk and the
     * saved page index.
     */
    private static final long EDITION = 102;

    private ActivityController<ReaderActivity> mController;
    private ReaderActivity mReader;
    /**
     * A one-element array so the idleUntil lambda can write it. It is ORed, so once the download
     * bar has been seen visible it stays true, even after the bar hides again when the download
     * ends.
     */
    private final boolean[] mBarShown = new boolean[1];

    /** Taps the cover in the grid and starts the reader it asks for; waits until all files are on disk. */
    private void openEdition() throws Exception {
        MainActivity main = startKiosk();
        // The reader's counterpart of the first-run flag startKiosk sets, applied before the
        // reader is created.
        PreferencesHelper.setReaderOpenedInitial();
        main.findViewById(R.id.kiosk_toolbar_left_menu_icon).performClick();
        AppHost.idleFor(500);
        // Category items in the left menu are found by tag on the decor view. The menu is closed
        // afterwards so the grid is back in view.
        main.getWindow().getDecorView().findViewWithTag("1").performClick(); // category News
        main.getSlidingMenu().showContent(true);
        assertTrue("cover in grid", AppHost.idleUntil(() -> positionOf(main) >= 0, 10000));
        int position = positionOf(main);
        GridView grid = grid(main);
        // Scrolls the item into view. getChildAt takes the visible index, so the position is
        // offset by the first visible position; for example, position 7 with first visible 4 is
        // child 3.
        grid.setSelection(position);
        AppHost.idleFor(300);
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, EDITION);
        // The click only asks for the reader. The test reads that intent from the shadow
        // application and builds the activity itself.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());
        mController = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        mReader = mController.get();
        // Done means the edition's 8 files are on disk, the bar is hidden again, and the current
        // page's high-quality image is loaded, all within 30 seconds.
        assertTrue("download done", AppHost.idleUntil(() -> {
            mBarShown[0] |= view(R.id.reader_download_progress_bar).getVisibility() == View.VISIBLE;
            return FileHelper.getAmountOfFilesOnDiskOfEdition(EDITION) == 8 && !isBarShown() && isCurrentLoaded();
        }, 30000));
    }

    /**
     * Index of EDITION among the adapter's covers, or -1 while it is not yet listed.
     */
    private static int positionOf(MainActivity main) {
        List<Long> ids = new ArrayList<Long>();
        for (Cover cover : gridCovers(main)) {
            ids.add(cover.mEditionId);
        }
        return ids.indexOf(EDITION);
    }

    /**
     * Reader views are looked up under the fragment in reader_fragment, not under the activity
     * root.
     */
    private View view(int id) {
        return mReader.getSupportFragmentManager().findFragmentById(R.id.reader_fragment).getView().findViewById(id);
    }

    private PmxViewPager pager() {
        return (PmxViewPager) view(R.id.reader_fragment_view_pager);
    }

    private boolean isBarShown() {
        return view(R.id.reader_download_progress_bar).getVisibility() == View.VISIBLE;
    }

    /**
     * Asks the pager's adapter for its current fragment as a PageFragment; any exception makes
     * isCurrentLoaded report false.
     */
    private PageFragment current() throws Exception {
        return ((ReaderPageViewAdapter) pager().getAdapter()).getCurrentFragment(PageFragment.class);
    }

    private boolean isCurrentLoaded() {
        try {
            return current().isHighQualityLoaded();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Matches on both page ids. In landscape a missing side has id 0, as in 1024/0 for the lone
     * last page. Throws AssertionError when no fragment matches.
     */
    private PageFragment fragmentOf(long primePageId, long secondPageId) {
        for (Fragment fragment : mReader.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PageFragment && ((PageFragment) fragment).mPrimePageId == primePageId
                    && ((PageFragment) fragment).mSecondPageId == secondPageId) {
                return (PageFragment) fragment;
            }
        }
        throw new AssertionError("no page fragment " + primePageId + "/" + secondPageId);
    }

    /**
     * Returns the page bitmap only for a BitmapDrawable that is not an AsyncDrawable; otherwise it
     * returns null.
     */
    private static Bitmap bitmapOf(PageFragment page) {
        return page.mImageView.getDrawable() instanceof BitmapDrawable && !(page.mImageView.getDrawable() instanceof AsyncDrawable)
                ? ((BitmapDrawable) page.mImageView.getDrawable()).getBitmap() : null;
    }

    /**
     * Width tells the full picture apart: the tests expect 600 px for a portrait page and 1200 px
     * for a landscape spread.
     */
    private static boolean hasFullPicture(PageFragment page, int width) {
        Bitmap bitmap = bitmapOf(page);
        return bitmap != null && bitmap.getWidth() == width;
    }

    /**
     * Each event is obtained, dispatched and recycled. Every event of one gesture must share the
     * same downTime.
     */
    private static void touch(View view, long downTime, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A quick drag. */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        // Ten moves 10 ms apart, then the up at 110 ms, make a fast drag. Example: from x=400 to
        // x=100, each step moves 30 px.
        long t = SystemClock.uptimeMillis();
        touch(view, t, t, MotionEvent.ACTION_DOWN, fromX, fromY);
        for (int i = 1; i <= 10; i++) {
            touch(view, t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10);
        }
        touch(view, t, t + 110, MotionEvent.ACTION_UP, toX, toY);
    }

    /** Swipes to the next page and lets the pager settle: it scrolls as it is drawn. */
    private void swipeLeft() {
        // Drags from 80% to 20% of the width along the middle line, which turns to the next page.
        float y = pager().getHeight() / 2f;
        drag(pager(), pager().getWidth() * 0.8f, y, pager().getWidth() * 0.2f, y);
        // The condition never holds, so the pager is drawn for the full 1.5 seconds while it
        // scrolls. After that the test waits up to 3 seconds for the new page's image.
        animateUntil(() -> false, 1500);
        AppHost.idleUntil(this::isCurrentLoaded, 3000);
    }

    /**
     * Runs the main looper and draws the reader at each step, as the display would: view
     * animations run on draw. Only used while no page is being decoded in the background.
     */
    private boolean animateUntil(Callable<Boolean> condition, long millis) {
        // One bitmap the size of the container is reused, and drawing into it on each step
        // advances the animations.
        View root = view(R.id.reader_fragment_container);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        return AppHost.idleUntil(() -> {
            root.draw(new Canvas(bitmap));
            return condition.call();
        }, millis);
    }

    /**
     * Taps start 100 ms apart and each is held 50 ms, so times=2 makes a double tap. All go to the
     * pager, and 600 ms idle follows.
     */
    private void tap(float x, float y, int times) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < times; i++) {
            touch(pager(), t + i * 100, t + i * 100, MotionEvent.ACTION_DOWN, x, y);
            touch(pager(), t + i * 100, t + i * 100 + 50, MotionEvent.ACTION_UP, x, y);
        }
        AppHost.idleFor(600);
    }

    /**
     * Widget icons are direct children of the page item view, picked out by type.
     */
    private static List<WidgetIcon> iconsOf(PageFragment page) {
        ViewGroup item = (ViewGroup) page.getView().findViewById(R.id.reader_page_item);
        List<WidgetIcon> icons = new ArrayList<WidgetIcon>();
        for (int i = 0; i < item.getChildCount(); i++) {
            if (item.getChildAt(i) instanceof WidgetIcon) {
                icons.add((WidgetIcon) item.getChildAt(i));
            }
        }
        return icons;
    }

    /**
     * Hotzones belong to the current page's overlay and are found by widget id.
     */
    private HotzoneView hotzone(long widgetId) throws Exception {
        return ((HotzoneContainerView) current().getView().findViewById(R.id.overlay)).getHotzoneView(widgetId);
    }

    @Test
    public void portraitPagesOnePerItemFromEncryptedFiles() throws Exception {
        openEdition();
        // Either the bar was seen while waiting or it shows progress; either shows the download
        // was reported.
        assertTrue("download bar shown while loading", mBarShown[0] || ((android.widget.ProgressBar) view(R.id.reader_download_progress_bar)).getProgress() > 0);
        // In portrait each item is one page, so there are four items and no second image.
        assertEquals(4, pager().getAdapter().getCount());
        Bitmap page = bitmapOf(current());
        assertEquals(600, page.getWidth());
        assertEquals(800, page.getHeight());
        assertNull(current().mSecondImagePath);
        AppHost.saveScreen(mReader, "reader-portrait-page1");

        swipeLeft();
        swipeLeft();
        assertEquals(2, pager().getCurrentItem());
        assertEquals(1023, current().mPrimePageId);
        assertTrue(AppHost.idleUntil(() -> hasFullPicture(current(), 600), 5000));
        AppHost.saveScreen(mReader, "reader-portrait-page3");
        // The saved index follows the pager: item 2 in portrait is stored as 2.
        assertTrue(AppHost.idleUntil(() -> DatabaseHelper.getLastSelectedPageIndex(EDITION, -1) == 2, 3000));
    }

    /** Spreads [-,1], [2,3], [4,-]; the lone last page is decoded before it is paged to (PageFragment:655). */
    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    public void landscapeSpreadsOfTwoPagesAndLoneLastPage() throws Exception {
        openEdition();
        // In landscape the four pages make three spreads. The first has no prime page, and 1021 is
        // its second.
        assertEquals(3, pager().getAdapter().getCount());
        assertNull(current().mPrimeImagePath);
        assertEquals(1021, current().mSecondPageId);
        // The first spread's bitmap is 1200 px wide, twice the width of a portrait page.
        assertEquals(1200, bitmapOf(current()).getWidth());
        AppHost.saveScreen(mReader, "reader-landscape-first");

        swipeLeft();
        assertEquals(1022, current().mPrimePageId);
        assertEquals(1023, current().mSecondPageId);
        AppHost.saveScreen(mReader, "reader-landscape-spread");
        assertTrue("lone last page decoded ahead", AppHost.idleUntil(() -> bitmapOf(fragmentOf(1024, 0)) != null, 3000));

        float y = pager().getHeight() / 2f;
        // A plain drag without swipeLeft's settling, so the wait below covers both the scroll to
        // item 2 and the full picture.
        drag(pager(), pager().getWidth() * 0.8f, y, pager().getWidth() * 0.2f, y);
        assertTrue(AppHost.idleUntil(() -> pager().getCurrentItem() == 2 && hasFullPicture(current(), 1200), 5000));
        AppHost.saveScreen(mReader, "reader-landscape-last");
        // Item 2 is stored as index 3, so the saved index counts pages (1024 is the fourth), not
        // spreads.
        assertTrue(AppHost.idleUntil(() -> DatabaseHelper.getLastSelectedPageIndex(EDITION, -1) == 3, 3000));
    }

    @Test
    public void doubleTapZoomLocksPagingAndIconsFollow() throws Exception {
        openEdition();
        View bookmark = view(R.id.page_bookmark_button);
        // The bookmark appears through a view animation, so the reader must be drawn for it to
        // become visible.
        assertTrue(animateUntil(() -> bookmark.getVisibility() == View.VISIBLE, 3000));
        WidgetIcon icon = iconsOf(current()).get(0);
        int zoomedOutTop = icon.getTop();
        ImageZoomView image = current().mImageView;

        // A double tap at the image centre zooms to 2.5x. Icons scale with the image and move so
        // their centre stays on their hotzone's centre, within 2 px.
        tap(image.getWidth() / 2f, image.getHeight() / 2f, 2);
        assertEquals(2.5f, icon.getScaleX(), 0.01f);
        assertTrue(icon.getTop() != zoomedOutTop);
        HotzoneView hotzone = hotzone(icon.getWidgetControl().getWidgetId());
        assertEquals((hotzone.getTop() + hotzone.getBottom()) / 2, icon.getTop() + icon.getHeight() / 2, 2);
        assertTrue("bookmark slid away", animateUntil(() -> bookmark.getVisibility() != View.VISIBLE, 3000));
        AppHost.saveScreen(mReader, "reader-zoomed");
        // While zoomed, the swipe pans the image, so the pager stays on item 0.
        swipeLeft();
        assertEquals("paging locked while zoomed", 0, pager().getCurrentItem());

        // A second double tap restores scale 1; the bookmark returns and paging works again.
        tap(image.getWidth() / 2f, image.getHeight() / 2f, 2);
        assertEquals(1f, icon.getScaleX(), 0.01f);
        assertTrue(animateUntil(() -> bookmark.getVisibility() == View.VISIBLE, 3000));
        swipeLeft();
        assertEquals(1, pager().getCurrentItem());
    }

    @Test
    public void hotzoneTapOpensWidgetAndMissedTapFlashesHotzones() throws Exception {
        openEdition();
        // The preference shows all widget icons, so this page has two, labelled with icon_text.
        assertTrue(PreferencesHelper.shouldShowAllWidgetIcons());
        List<WidgetIcon> icons = iconsOf(current());
        assertEquals(2, icons.size());
        assertEquals(mReader.getString(R.string.icon_text), icons.get(0).getText().toString());
        assertTrue(AppHost.idleUntil(() -> icons.get(0).getVisibility() == View.VISIBLE, 3000));

        View overlay = current().getView().findViewById(R.id.overlay);
        HotzoneView link = hotzone(10213);
        // Frames are tied to the clock so the flash can be sampled by drawing the overlay.
        AppHost.framesFollowTheClock();
        // Alpha of a pixel just inside the link hotzone's left edge: 0 means the hotzone is not
        // drawn.
        assertEquals(0, AppHost.drawn(overlay).getPixel(link.getLeft() + 1, link.getTop() + link.getHeight() / 2) >>> 24);
        // A tap near the bottom, outside any hotzone, makes the hotzones flash and starts the
        // first icon's sonar animation. After 2 seconds they are transparent again.
        tap(overlay.getWidth() / 2f, overlay.getHeight() - 20, 1);
        assertTrue("hotzones flash", (AppHost.drawn(overlay).getPixel(link.getLeft() + 1, link.getTop() + link.getHeight() / 2) >>> 24) > 0);
        assertTrue(icons.get(0).getSonar().getAnimation() != null);
        AppHost.saveScreen(mReader, "reader-hotzones-flashing");
        AppHost.idleFor(2000);
        assertEquals(0, AppHost.drawn(overlay).getPixel(link.getLeft() + 1, link.getTop() + link.getHeight() / 2) >>> 24);

        HotzoneView text = hotzone(10211);
        // A tap in the centre of text hotzone 10211 starts ArticleActivity with that widget id.
        tap(text.getLeft() + text.getWidth() / 2f, text.getTop() + text.getHeight() / 2f, 1);
        Intent article = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(10211L, article.getLongExtra("widget_id", 0));
    }

    /** An image clipping saved beside the downloaded files must not bring the bar back (ReaderFragment:1045). */
    @Test
    public void downloadBarStaysHiddenWhenDiskHoldsMoreFiles() throws Exception {
        openEdition();
        swipeLeft();
        HotzoneView clipping = hotzone(10222);
        // The clipping hotzone on the second page opens the clipping screen, which saves a ninth
        // file. The reader is paused while that screen runs and resumed afterwards, and the bar
        // must stay hidden even though 9 files exceeds the 8 expected.
        tap(clipping.getLeft() + clipping.getWidth() / 2f, clipping.getTop() + clipping.getHeight() / 2f, 1);
        mController.pause();
        assertTrue(AppHost.startNextActivity(3000) instanceof ImageClippingActivity);
        assertTrue(AppHost.idleUntil(() -> FileHelper.getAmountOfFilesOnDiskOfEdition(EDITION) == 9, 5000));
        mController.resume();
        AppHost.idleFor(1000);
        assertFalse(isBarShown());
    }
}
