/*
 * Opens editions in the reader the way the kiosk does and taps each widget's hotzone with touch
 * events dispatched to the reader's window. It then checks what the reader does: start an
 * activity, play a video over the page, hand a file to an outside player, move the pager, or show
 * a toast. The test registers itself on the event bus in open, so onDownloadFinished collects
 * finished edition ids into mFinished, which open waits on before turning to a page. Every test
 * calls open first, since it sets mReader, which the tap, page and view helpers read. Fresh
 * downloads and offline behaviour are brought about by deleting widget files and clearing the
 * active network.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.squareup.otto.Subscribe;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.reader.ArticleActivity;
import com.zaltafen.pmx_client.activities.reader.ImageClippingActivity;
import com.zaltafen.pmx_client.activities.reader.ImageGalleryActivity;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.activities.reader.WebViewWidgetActivity;
import com.zaltafen.pmx_client.activities.reader.WidgetActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.fragments.PageFragment;
import com.zaltafen.pmx_client.updaters.CategoryCoversUpdater;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadFinishedEvent;
import com.zaltafen.pmx_client.views.AspectRatioVideoView;
import com.zaltafen.pmx_client.views.hotzone.HotzoneView;
import com.zaltafen.pmx_client.views.hotzone.HotzoneContainerView;
import com.zaltafen.pmx_client.views.hotzone.WidgetIcon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Every widget kind of the stand-in editions opened by a tap on its hotzone in the reader,
 * opened from the kiosk as its grid opens it. Edition 102 (free): page 1 text 10211, page link 10212,
 * url_extern 10213; page 2 image 10221, image_clipping 10222; page 3 video 10231, audio 10232,
 * email 10233; page 4 classic 10241, url_intern 10242.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class ReaderWidgetsTest {
    /**
     * Edition ids from download-finished events, filled by onDownloadFinished once open has
     * registered this test on the bus.
     */
    private final List<Long> mFinished = new ArrayList<>();
    /**
     * Set by open; null until then.
     */
    private ReaderActivity mReader;

    /**
     * Otto calls this for each EditionDownloadFinishedEvent posted while the test is registered.
     */
    @Subscribe
    public void onDownloadFinished(EditionDownloadFinishedEvent event) {
        mFinished.add(event.mEditionId);
    }

    @Test
    public void textOpensArticleInTemplateWithKeptFontSize() throws Exception {
        open(102, 0);
        ArticleActivity article = (ArticleActivity) startedBy(10211, ArticleActivity.class);
        assertEquals(10211, article.getIntent().getLongExtra("widget_id", 0));
        String html = loadedHtml(article);
        // The article's HTML starts at the default 16 px font size and embeds the widget's
        // content.
        assertTrue(html, html.contains("font-size: 16px") && html.contains(DatabaseHelper.getWidget(10211).mContent));
        // One increase stores 17 in the preferences and reloads the HTML with the new size.
        article.onClickIncreaseText(null);
        assertEquals(17, PreferencesHelper.getTextModeFontSize());
        assertTrue(loadedHtml(article).contains("font-size: 17px"));
        // Thirty decreases from 17 end at 11, so the size stops at 11 however many more decreases
        // follow.
        for (int i = 0; i < 30; i++) {
            article.onClickDecreaseText(null);
        }
        assertEquals(11, PreferencesHelper.getTextModeFontSize());
        AppHost.saveScreen(article, "reader-article");
    }

    @Test
    public void imageOpensGalleryOfTheEditionsImages() throws Exception {
        open(102, 1);
        Activity gallery = startedBy(10221, ImageGalleryActivity.class);
        ViewPager pager = gallery.findViewById(R.id.activity_image_gallery_pager);
        // The gallery holds one page per image widget of the edition on disk, and it opens on the
        // tapped image's description.
        assertEquals(DatabaseHelper.getImageWidgetsOnDiskOfEdition(102).size(), pager.getAdapter().getCount());
        assertEquals("image 10221", ((TextView) gallery.findViewById(R.id.activity_image_gallery_description)).getText().toString());
        // The first page's image is set only after loading, so it is polled.
        assertTrue(AppHost.idleUntil(() -> ((ImageView) pager.getChildAt(0)).getDrawable() != null, 5000));
        AppHost.saveScreen(gallery, "reader-image-gallery");
    }

    @Test
    public void imageClippingShowsTheRectangleCutFromThePage() throws Exception {
        open(102, 1);
        Activity clipping = startedBy(10222, ImageClippingActivity.class);
        ImageView image = clipping.findViewById(R.id.activity_image_clipping_image);
        // The clipping is cut from the page image in the background, so this allows up to 10 s.
        assertTrue(AppHost.idleUntil(() -> image.getDrawable() != null, 10000));
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(230, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());
        // The cut is stored at the widget's file path.
        assertTrue(new File(DatabaseHelper.getWidget(10222).getFilePath()).isFile());
        AppHost.saveScreen(clipping, "reader-image-clipping");
    }

    @Test
    public void videoIsDownloadedThenPlaysOverItsHotzoneAndInFullScreen() throws Exception {
        open(102, 2);
        String path = DatabaseHelper.getWidget(10231).getFilePath();
        // Deleting the file makes the tap download the video again before playing it.
        assertTrue(new File(path).delete());
        tap(10231);
        ViewGroup container = currentPage().getView().findViewById(R.id.reader_page_item);
        // The video view is added to the page's item container only once the download is done.
        assertTrue(AppHost.idleUntil(() -> videoView(container) != null, 10000));
        AspectRatioVideoView video = videoView(container);
        HotzoneView hotzone = overlay().getHotzoneView(10231);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) video.getLayoutParams();
        // The video is laid over its hotzone: its left and top margins and its width equal the
        // hotzone's left, top and width.
        assertEquals(hotzone.getLeft() + "," + hotzone.getTop() + "," + hotzone.getWidth(),
                params.leftMargin + "," + params.topMargin + "," + params.width);
        assertEquals("file://" + path, ((ShadowVideoView) shadowOf(video)).getVideoPath());
        assertEquals(ShadowVideoView.START, ((ShadowVideoView) shadowOf(video)).getCurrentVideoState());
        // While the video plays, its icon shows the pause glyph.
        assertEquals(mReader.getString(R.string.icon_pause), icon(10231).getText().toString());
        AppHost.saveScreen(mReader, "reader-video-inline");

        // VideoView keeps its controller in a private field, which is read by reflection from
        // VideoView.
        MediaController controller = (MediaController) field(VideoView.class, video, "mMediaController");
        controller.setAnchorView(video); // as VideoView does once its player is prepared
        // Clicking the controller's last child makes the reader start an outside viewer with
        // ACTION_VIEW for the same local file.
        controller.getChildAt(controller.getChildCount() - 1).performClick();
        Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " video/mp4 " + "file://" + path,
                player.getAction() + " " + player.getType() + " " + player.getDataString());

        // A second tap removes the video view and puts the play glyph back on the icon.
        tap(10231);
        assertEquals(null, videoView(container));
        assertEquals(mReader.getString(R.string.icon_play), icon(10231).getText().toString());
    }

    @Test
    public void audioIsDownloadedThenPlayedByTheExternalPlayer() throws Exception {
        open(102, 2);
        String path = DatabaseHelper.getWidget(10232).getFilePath();
        assertTrue(new File(path).delete());
        tap(10232);
        Intent[] player = new Intent[1];
        // The player is started only after the download, so started activities are polled. The
        // array carries the intent out of the lambda.
        assertTrue(AppHost.idleUntil(() -> (player[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000));
        assertEquals(Intent.ACTION_VIEW + " audio/mp3", player[0].getAction() + " " + player[0].getType());
        assertTrue(player[0].getDataString().endsWith(path));
        // The deleted audio file exists again, so the tap downloaded it before handing it on.
        assertTrue(new File(path).isFile());
    }

    @Test
    public void pageLinkJumpsToItsTargetPage() throws Exception {
        open(102, 0);
        tap(10212);
        // Widget 10212 targets pager item 3.
        assertEquals(3, pager().getCurrentItem());
    }

    @Test
    public void pageLinkOutsideAPreviewJumpsToThePaymentPage() throws Exception {
        open(101, 0);
        // Edition 101 opens as a preview; its link leads past the preview, so the pager lands on
        // item 2, the payment page.
        tap(10112);
        assertEquals(2, pager().getCurrentItem());
        AppHost.saveScreen(mReader, "reader-page-link-payment");
    }

    @Test
    public void linkWidgetsOpenWebViewBrowserOrMail() throws Exception {
        open(102, 0);
        // The url_extern widget goes to an outside app through ACTION_VIEW instead of an in-app
        // view.
        tap(10213);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://example.org/102", browser.getAction() + " " + browser.getDataString());

        turnTo(2);
        // The email widget starts a chooser wrapping ACTION_SEND with the widget's recipient.
        tap(10233);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND + " editor@example.org", chooser.getAction() + " "
                + mail.getAction() + " " + mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        turnTo(3);
        // The url_intern widget opens WebViewWidgetActivity, which loads the widget's content as
        // its URL.
        Activity web = startedBy(10242, WebViewWidgetActivity.class);
        assertEquals(DatabaseHelper.getWidget(10242).mContent, shadowOf((WebView) web.findViewById(R.id.activity_widget_webview)).getLastLoadedUrl());
    }

    @Test
    public void htmlPackageIsDownloadedAndShownWithAToastWhenOffline() throws Exception {
        open(102, 3);
        // Removing the package's resources makes the tap download it before showing it.
        DatabaseHelper.getWidget(10241).deleteResources();
        Activity widget = startedBy(10241, WidgetActivity.class);
        // getFilePath is joined straight to index.html, so this expects a path that ends in a
        // separator.
        String index = DatabaseHelper.getWidget(10241).getFilePath() + "index.html";
        assertTrue(AppHost.idleUntil(() -> ("file://" + index).equals(
                shadowOf((WebView) widget.findViewById(R.id.activity_widget_webview)).getLastLoadedUrl()), 10000));
        assertTrue(new File(index).isFile());
        AppHost.saveScreen(widget, "reader-html-package");

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network counts as offline, so a further tap shows the toast instead of opening
        // the widget.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ShadowToast.reset();
        tap(10241);
        assertEquals(mReader.getString(R.string.toast_no_network_for_classic_widget), ShadowToast.getTextOfLatestToast());
    }

    // region the reader as the user reaches it

    /**
     * Starts the kiosk, opens the edition as the grid does (the covers of News, its category, loaded
     * as the category filter loads them), waits for its files and shows the page.
     */
    private void open(long editionId, int pageIndex) throws Exception {
        MainActivity main = KioskStartTest.startKiosk();
        PreferencesHelper.setReaderOpenedInitial();
        EventBusProvider.getInstance().register(this);
        // The covers of category 1 are fetched first, so that getCover below finds the edition's
        // cover as the grid would show it.
        assertEquals("updated", DataCoreTest.update(new CategoryCoversUpdater(DatabaseHelper.getCategory(1), null)));
        ActivityLauncher.launchReaderActivityForResult(main, DatabaseHelper.getCover(editionId), 1);
        // The reader is taken from the activities started by the launch, within 5 s.
        mReader = (ReaderActivity) AppHost.startNextActivity(5000);
        // Pages are turned only after this edition's download-finished event, with up to 30 s
        // allowed.
        assertTrue(AppHost.idleUntil(() -> mFinished.contains(editionId), 30000));
        turnTo(pageIndex);
    }

    /** Turns to the page, running the looper and drawing the window as the display would: the pager scrolls on draw. */
    private void turnTo(int pageIndex) throws Exception {
        // setCurrentItem scrolls smoothly, and the scroll moves on only as the window draws.
        pager().setCurrentItem(pageIndex);
        View window = mReader.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // The lambda always returns false, so the window is drawn each turn for the full 2 s, long
        // enough for the scroll to finish. Only then is the item asserted.
        AppHost.idleUntil(() -> {
            window.draw(new Canvas(frame));
            return false;
        }, 2000);
        assertEquals(pageIndex, pager().getCurrentItem());
        AppHost.saveScreen(mReader, "reader-page-" + pageIndex);
    }

    private ViewPager pager() {
        return mReader.findViewById(R.id.reader_fragment_view_pager);
    }

    private PageFragment currentPage() {
        for (Fragment fragment : mReader.getSupportFragmentManager().getFragments()) {
            // Of the pager's fragments, only the shown page has its user-visible hint set.
            if (fragment instanceof PageFragment && fragment.getUserVisibleHint()) {
                return (PageFragment) fragment;
            }
        }
        throw new AssertionError("no page shown");
    }

    private HotzoneContainerView overlay() {
        return currentPage().getView().findViewById(R.id.overlay);
    }

    /** A finger's tap on the middle of the widget's hotzone, through the reader's window. */
    private void tap(long widgetId) throws Exception {
        HotzoneView hotzone = overlay().getHotzoneView(widgetId);
        int[] origin = new int[2];
        overlay().getLocationInWindow(origin);
        // The hotzone's centre in window coordinates: the overlay's window origin plus the
        // hotzone's offset and half its size. For example, with origin x 0, left 40 and width 200,
        // x is 140.
        float x = origin[0] + hotzone.getLeft() + hotzone.getWidth() / 2f;
        float y = origin[1] + hotzone.getTop() + hotzone.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = mReader.getWindow().getDecorView();
        // Down and up share the same down time and point, 60 ms apart, so the window sees a tap
        // and not a drag.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idleFor(600); // a single tap is confirmed once no second tap follows
    }

    /** Taps the widget's hotzone and starts the activity the reader asked for. */
    private Activity startedBy(long widgetId, Class<? extends Activity> expected) throws Exception {
        tap(widgetId);
        // Takes the next activity the reader started within 5 s. The idle second after it lets
        // that activity load its content.
        Activity activity = AppHost.startNextActivity(5000);
        assertNotNull(activity);
        assertEquals(expected, activity.getClass());
        AppHost.idleFor(1000);
        return activity;
    }

    private WidgetIcon icon(long widgetId) throws Exception {
        ViewGroup container = currentPage().getView().findViewById(R.id.reader_page_item);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // Widget icons are children of the page item, matched by their control's widget id.
            if (child instanceof WidgetIcon && ((WidgetIcon) child).getWidgetControl().getWidgetId() == widgetId) {
                return (WidgetIcon) child;
            }
        }
        throw new AssertionError("no icon of " + widgetId);
    }

    private static AspectRatioVideoView videoView(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof AspectRatioVideoView) {
                return (AspectRatioVideoView) container.getChildAt(i);
            }
        }
        return null;
    }

    private static String loadedHtml(Activity article) {
        // The article loads its HTML through loadDataWithBaseURL, so that call's recorded data is
        // the page.
        return shadowOf((WebView) article.findViewById(R.id.activity_article_webview)).getLastLoadDataWithBaseURL().data;
    }

    private static Object field(Class<?> owner, Object object, String name) throws Exception {
        // getDeclaredField looks only at the given class and not its superclasses, so the caller
        // passes the class that declares the field.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    // endregion
}
