/*
 * Runs edition downloads as the reader starts them and checks what ends up stored: encrypted
 * pages, thumbnails, widgets, preview and full editions, cancelling, waiting for wifi, page
 * priority, and search over stored and online editions. Each test loads the profile and category
 * covers through cover(), then starts the download through DownloadManager and waits on bus
 * events. The four subscriber lists gather the page and edition ids those events carry.
 * queuedFileIds reads the download queue's order by reflection, and search turns results into
 * "editionId/pageIndex" text.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.squareup.otto.Subscribe;
import com.zaltafen.pmx_client.callables.download.DownloadCallable;
import com.zaltafen.pmx_client.callables.download.PageDownloadCallable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.database.SearchHelper;
import com.zaltafen.pmx_client.interfaces.SearchListener;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.models.user.VoucherCode;
import com.zaltafen.pmx_client.updaters.CategoryCoversUpdater;
import com.zaltafen.pmx_client.updaters.ProfileUpdater;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.download.DownloadQueue;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionUpdatedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageThumbnailCreatedEvent;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.tools.RequestListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Edition downloads as the reader starts them (DownloadManager bound at app start) and the search
 * over the stored editions, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditionDownloadTest {
    /**
     * Each list records ids from one event type in arrival order; a new test instance starts with
     * all four empty, and waits poll them through AppHost.idleUntil.
     */
    private final List<Long> mPagesDownloaded = new ArrayList<>();
    private final List<Long> mThumbnails = new ArrayList<>();
    private final List<Long> mFinished = new ArrayList<>();
    private final List<Long> mUpdated = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Registering this instance lets the four @Subscribe methods below record the events that
        // the downloads started in each test post.
        AppHost.start();
        EventBusProvider.getInstance().register(this);
    }

    @Subscribe
    public void onPageDownloaded(PageDownloadedEvent event) {
        mPagesDownloaded.add(event.getPageId());
    }

    @Subscribe
    public void onThumbnailCreated(PageThumbnailCreatedEvent event) {
        mThumbnails.add(event.getPageId());
    }

    @Subscribe
    public void onDownloadFinished(EditionDownloadFinishedEvent event) {
        mFinished.add(event.mEditionId);
    }

    @Subscribe
    public void onEditionUpdated(EditionUpdatedEvent event) {
        mUpdated.add(event.mEditionId);
    }

    @Test
    public void downloadStoresEncryptedPagesThumbnailsAndWidgets() throws Exception {
        // Category 1 holds edition 102, whose download must end with both its finished and its
        // updated event.
        download(cover(1, 102));
        Edition edition = DatabaseHelper.getEdition(102);
        assertEquals(4, edition.getPages().size());
        for (Page page : edition.getPages()) {
            // Decoding the stored page file directly gives null, so the image is not kept as a
            // plain bitmap; only the decrypting read below yields the 600 by 800 page.
            assertNull(BitmapFactory.decodeFile(page.getImagePath()));
            Bitmap image = FileHelper.getDecryptedBitmap(page.getImagePath(), 1);
            assertEquals(600, image.getWidth());
            assertEquals(800, image.getHeight());
            assertEquals(100, BitmapFactory.decodeFile(page.getThumbnailPath()).getWidth());
        }
        // Widget 10221 is stored as an image 480 wide, while widget 10241 is a directory holding
        // an index.html.
        assertEquals(480, BitmapFactory.decodeFile(DatabaseHelper.getWidget(10221).getFilePath()).getWidth());
        assertTrue(new File(DatabaseHelper.getWidget(10241).getFilePath(), "index.html").isFile());
        // A single finished event for 102 shows the download completed exactly once.
        assertEquals(Arrays.asList(102L), mFinished);
    }

    @Test
    public void unentitledUserGetsThePreviewAndAfterAVoucherTheFullEdition() throws Exception {
        // With this account edition 103 arrives as a preview: 2 of its 5 pages are stored in the
        // database and on disk.
        DataCoreTest.createAccount();
        Cover cover = cover(2, 103);
        download(cover);
        Edition preview = DatabaseHelper.getEdition(103);
        assertTrue(preview.mIsPreview);
        assertEquals(5, preview.mNumberOfPages);
        assertEquals(2, preview.getPages().size());
        assertEquals(2, FileHelper.getIdsOfFilesOnDiskOfEdition(103, PageDownloadCallable.class).size());
        VoucherCode voucher = new VoucherCode();
        voucher.mCode = "FREEREAD";
        // The array holds the status code; it stays null until the listener runs and becomes -1 if
        // the request fails, so the wait below ends either way.
        final Integer[] status = new Integer[1];
        ServerHelper.sendVoucherRequest(voucher.toJsonString(), new RequestListener<Reader>() {
            public void onResponse(Reader response, int statusCode) { status[0] = statusCode; }
            public void onResponseFailed(Exception exception) { status[0] = -1; }
        });
        assertTrue(AppHost.idleUntil(() -> status[0] != null, 20000));
        // 201 is the status the voucher request must return to count as accepted.
        assertEquals(201, (int) status[0]);

        // Clearing both lists makes the second download() wait for new events instead of returning
        // at once on those from the preview run.
        mFinished.clear();
        mUpdated.clear();
        download(cover); // ReaderActivity.onVoucherCodeSuccess starts the download again
        Edition edition = DatabaseHelper.getEdition(103);
        assertFalse(edition.mIsPreview);
        assertEquals(5, edition.getPages().size());
        assertEquals(5, FileHelper.getIdsOfFilesOnDiskOfEdition(103, PageDownloadCallable.class).size());
    }

    @Test
    public void cancelledDownloadStopsAndIsRemoved() throws Exception {
        // The edition is stored and queued but not fetched, so only the single page requested next
        // is downloaded.
        DownloadManager manager = queueWithoutWifi(cover(1, 102));
        manager.downloadSeperatePageAsync(DatabaseHelper.getPage(1021)); // the reader's "download page" button
        // The thumbnail event for 1021 comes after its download, so it marks that the page is on
        // disk.
        assertTrue(AppHost.idleUntil(() -> mThumbnails.contains(1021L), 20000));
        assertTrue(FileHelper.isExisting(FileHelper.getPathToEdition(102)));

        // Cancelling removes 102 from the queue and deletes its whole directory, including the
        // page already fetched.
        manager.cancelEditionDownload(102);
        assertFalse(manager.isDownloadInQueue(102));
        assertFalse(FileHelper.isExisting(FileHelper.getPathToEdition(102)));
        // Allowing mobile data and reporting a reconnection would resume any queued edition; after
        // 1.5 s the directory is still absent and only page 1021 was ever downloaded.
        PreferencesHelper.setDownloadOnlyViaWifi(false);
        manager.handleInternetReconnection();
        AppHost.idleFor(1500);
        assertFalse(FileHelper.isExisting(FileHelper.getPathToEdition(102)));
        assertEquals(Arrays.asList(1021L), mPagesDownloaded);
    }

    @Test
    public void downloadWaitingForWifiGoesOnWhenWifiConnects() throws Exception {
        queueWithoutWifi(cover(1, 102));
        Application application = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow connectivity service now reports a connected wifi network; the broadcast lets
        // the app learn of the change, as the system would send it.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // The queued edition must then download to the end without being started again.
        assertTrue(AppHost.idleUntil(() -> mFinished.contains(102L), 30000));
    }

    @Test
    public void pageShownInTheReaderIsDownloadedNext() throws Exception {
        Cover cover = cover(1, 102);
        DownloadManager manager = queueWithoutWifi(cover);
        // Raising 1023 moves it ahead of 1022, and raising 1021, already first, leaves it first,
        // giving the pages 1021, 1023, 1022, 1024 followed by the four widgets.
        manager.setPageToHighPriority(1023);
        manager.setPageToHighPriority(1021); // the head keeps its place
        assertEquals("[1021, 1023, 1022, 1024, 10221, 10231, 10232, 10241]", queuedFileIds(102).toString());

        // With mobile data allowed, download() fetches from the same queue, so pages arrive in the
        // raised order.
        PreferencesHelper.setDownloadOnlyViaWifi(false);
        download(cover);
        assertEquals(Arrays.asList(1021L, 1023L, 1022L, 1024L), mPagesDownloaded);
    }

    @Test
    public void searchFindsThePhraseOnDiskAndOnline() throws Exception {
        download(cover(1, 102));
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the search use only the stored editions, finding the phrase
        // on page 0 of edition 102.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("[102/0]", search("Harbour Bridge"));
        assertEquals("[]", search("h2")); // only in the markup
        // The per-edition lookup also finds the lowercase phrase, once in edition 102.
        assertEquals(1, new SearchHelper().getSearchResultsOfEdition(102, "harbour bridge").size());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back, the online part adds page 1 of edition 101 after the stored
        // result.
        assertEquals("[102/0, 101/1]", search("Harbour Bridge"));
    }

    /** A kiosk cover, stored as CoversFragment loads the covers of its category. */
    private static Cover cover(long categoryId, long editionId) throws Exception {
        // The profile must be loaded before the category covers, and each update must report
        // "updated" before the cover can be read from the database.
        assertEquals("updated", DataCoreTest.update(new ProfileUpdater(null)));
        assertEquals("updated", DataCoreTest.update(
                new CategoryCoversUpdater(DatabaseHelper.getCategory(categoryId), null)));
        return DatabaseHelper.getCover(editionId);
    }

    /** Opens the edition as ReaderActivity.onResume does and waits until all its files are on disk. */
    private void download(Cover cover) {
        // Both events are required, because the updated event marks the stored edition record and
        // the finished event marks that its files are complete.
        openInReader(cover);
        assertTrue(AppHost.idleUntil(() -> mFinished.contains(cover.mEditionId)
                && mUpdated.contains(cover.mEditionId), 30000));
    }

    private static DownloadManager openInReader(Cover cover) {
        DownloadManager manager = DownloadManager.getInstance();
        // Persisting is switched on before the download starts.
        manager.setPersistingEnabled(true);
        manager.startEditionDownloadAsyncIfNetwork(cover);
        return manager;
    }

    /** With "download only via wifi" on mobile data the edition is stored and queued, not fetched. */
    private DownloadManager queueWithoutWifi(Cover cover) {
        PreferencesHelper.setDownloadOnlyViaWifi(true);
        DownloadManager manager = openInReader(cover);
        // Queueing happens asynchronously, so this waits for both the stored edition and its queue
        // entry.
        assertTrue(AppHost.idleUntil(() -> mUpdated.contains(cover.mEditionId)
                && manager.isDownloadInQueue(cover.mEditionId), 20000));
        return manager;
    }

    private static String search(String phrase) {
        final List<String> results = new ArrayList<>();
        // The flag is set only by onSearchFinished; a failed online part adds a marker line to the
        // results, so it shows in the returned text.
        final boolean[] finished = new boolean[1];
        new SearchHelper().searchInAllEditions(phrase, new SearchListener() {
            public void onSearchFinished(List<SearchResult> searchResults) {
                for (SearchResult result : searchResults) {
                    results.add(result.mEditionId + "/" + result.mPageIndex);
                }
                finished[0] = true;
            }

            public void onOnlineSearchFailed() {
                results.add("online search failed");
            }
        });
        assertTrue(AppHost.idleUntil(() -> finished[0], 20000));
        // List.toString gives text such as "[102/0, 101/1]", which the tests compare directly.
        return results.toString();
    }

    @SuppressWarnings("unchecked")
    private static List<Long> queuedFileIds(long editionId) throws Exception {
        // Reads DownloadManager's private service and its map of queues keyed by edition id; the
        // edition must be queued, or the lookup gives null.
        Object service = field(DownloadManager.getInstance(), "mDownloadService");
        DownloadQueue queue = ((Map<Long, DownloadQueue>) field(service, "mDownloadMap")).get(editionId);
        List<Long> ids = new ArrayList<>();
        // Iterating the queue yields its callables in queue order, so the ids show which file is
        // fetched next.
        for (DownloadCallable callable : queue) {
            ids.add(callable.getFileId());
        }
        return ids;
    }

    private static Object field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the object's runtime class, so the field has to be
        // declared there and not in a superclass.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
