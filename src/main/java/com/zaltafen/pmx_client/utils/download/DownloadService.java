/*
 * Runs as a bound Android service that fetches an edition's description from the server and then
 * downloads its page and widget files one at a time, reporting each step to a
 * DownloadMessageHandler. startEditionDownloadAsync sends the edition request; a 304 or an
 * unchanged JSON URL reuses the stored edition, otherwise EditionUpdater parses and persists a new
 * one. In both cases the file downloads start on a new thread. mDownloadMap holds one
 * DownloadQueue per edition id, filled only with files not yet on disk, and a pass removes the
 * head only after it succeeds. setMessageHandler must be called before any download work, because
 * every report goes through mHandler.
 */
package com.zaltafen.pmx_client.utils.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;
import com.zaltafen.pmx_client.callables.download.PageDownloadCallable;
import com.zaltafen.pmx_client.callables.download.PageThumbnailDownloadCallable;
import com.zaltafen.pmx_client.callables.download.WidgetDownloadCallable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.OnBitmapSavedListener;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.edition.DownloadableFile;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.updaters.EditionUpdater;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.ImageUtils;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * class to handle downloads for editions
 * 
 */
public class DownloadService extends Service {

    private final static String LOG_TAG = DownloadService.class.getSimpleName();

    /**
     * Bound clients get this binder and call the service's public methods directly through it.
     */
    private IBinder mBinder = new DownloadServiceBinder();
    private EditionUpdater mEditionUpdater;
    /**
     * Stays null until setMessageHandler is called, and every invoke method dereferences it.
     */
    private DownloadMessageHandler mHandler;

    /**
     * Map<editionId, DownloadQueue>
     */
    private Map<Long, DownloadQueue> mDownloadMap = new ConcurrentHashMap<Long, DownloadQueue>();

    /**
     * Edition whose server response is acted on; responses for other ids are dropped in
     * handleRequestEditionUpdate. Priority changes and getFileIdOfSecondDownloadInQueue read this
     * edition's queue, and several worker threads write it as they switch editions. It starts at 0
     * until a download is started.
     */
    private long mActiveEditionId;

    /**
     * Kept so cancelEditionUpdaterIfRunning can drop the cached ETag of the last edition request.
     */
    private String mEditionRequestUrl;

    /**
     * Width passed to ImageUtils.getSizedImageUrlByWidth to build the URL of a page thumbnail.
     */
    private static final int PAGE_THUMBNAIL_WIDTH = 100;

    /**
     * One counter shared by all queues and files. It counts failures at the head of a queue, and
     * once it has reached 3 the next failure drops the head and resets it to 0.
     */
    private int mDownloadRetryCounter;

    /**
     * Lets the caller supply the updater; the no-argument constructor below is the one Android
     * uses when it creates the service itself.
     */
    public DownloadService(EditionUpdater editionUpdater) {
        mEditionUpdater = editionUpdater;
    }

    public DownloadService() {
        mEditionUpdater = new EditionUpdater();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android does not recreate the service after killing it; all work is driven through the
        // binder, not through start intents.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * sets the handler to use, NOTE: needs to be set from Activity
     * 
     * @param handler
     *            the handler receiving the download messages
     */
    public void setMessageHandler(DownloadMessageHandler handler) {
        mHandler = handler;
    }

    /**
     * Initializes the downloads of the editions whose folders exist on disk
     */
    public void initRemainingEditionDownloads() {
        String contentFolder = FileHelper.getEditionsFolderPath();
        // A null listing means there is nothing to resume, and it is skipped.
        String[] editionDirectoryNames = FileHelper.getAllFiles(contentFolder);
        if (editionDirectoryNames != null) {
            initDownloadsFromDirectoryNames(editionDirectoryNames);
        }
    }

    private void initDownloadsFromDirectoryNames(String[] editionDirectoryNames) {
        for (String directoryName : editionDirectoryNames) {
            // The thumbnails folder sits beside the edition folders and is skipped; every other
            // name is expected to be a numeric edition id.
            if (!directoryName.equals("thumbnails")) {
                tryInitDownloadsFromDirectory(directoryName);
            }
        }
    }

    private void tryInitDownloadsFromDirectory(String directoryName) {
        // If parsing fails, the NumberFormatException branch only logs, so the
        // EditionNotFoundException branch always sees the parsed id, never this 0.
        long editionId = 0;
        try {
            editionId = Long.valueOf(directoryName);
            initDownloadsFromDirectory(editionId);
        }
        catch (EditionNotFoundException e) {
            Log.e(LOG_TAG, ":: tryInitDownloadsFromDirectory :: restart whole download for edition: " + directoryName);
            // The folder exists but the database has no edition for it, so the whole edition is
            // fetched again from its cover.
            tryRestartEditionDownload(editionId);
        }
        catch (NumberFormatException e) {
            Log.e(LOG_TAG, ":: tryInitDownloadsFromDirectory ::", e);
        }
    }

    private void initDownloadsFromDirectory(long editionId) throws EditionNotFoundException {
        Edition edition = DatabaseHelper.getEdition(editionId);
        initDownloads(edition);
    }

    private void tryRestartEditionDownload(long editionId) {
        try {
            restartEditionDownload(editionId);
        }
        catch (Exception e) {
            Log.e(LOG_TAG, ":: tryRestartEditionDownload ::" + e, e);
            // Any failure here, including a missing cover, reaches the handler as a failed edition
            // download.
            invokeEditionDownloadFailed();
        }
    }

    private void invokeEditionDownloadFailed() {
        mHandler.invokeEditionDownloadFailed();
    }

    private void restartEditionDownload(long editionId) throws CoverNotFoundException {
        Cover cover = DatabaseHelper.getCover(editionId);
        // Clearing the stored JSON URL makes shouldRequestEditionUpdate return true, so the
        // edition is parsed and persisted again instead of being treated as unchanged.
        cover.mEditionJsonUrl = null;
        DatabaseHelper.updateCover(cover);
        startEditionDownloadAsync(cover);
    }

    /**
     * Starts the download of an edition
     * 
     * @param cover
     *            the cover representing the edition
     */
    public void startEditionDownloadAsync(Cover cover) {
        // Switching to another edition stops the running queue of the previous one; its remaining
        // files stay queued.
        stopActiveDownloadIfNeeded(cover.mEditionId);
        mActiveEditionId = cover.mEditionId;
        mEditionRequestUrl = cover.mEditionRequestUrl;
        // If a request for this URL is already in flight, no second one is sent, but the active id
        // and URL above are still updated.
        if (!ServerHelper.isEditionUrlRequestRunning(cover.mEditionRequestUrl)) {
            sendEditionRequestUrlRequest(cover.mEditionRequestUrl,
                    createEditionRequestUrlRequestListener(cover.mEditionId));
        }
    }

    private void stopActiveDownloadIfNeeded(long newEditionId) {
        if (mActiveEditionId != newEditionId && isDownloadRunning(mActiveEditionId))
        {
            // isDownloadRunning was true, so this is the map's own queue, not a throwaway one.
            getDownloadQueue(mActiveEditionId).stop();
        }
    }

    /**
     * Protected so a subclass can replace the network call.
     */
    protected void sendEditionRequestUrlRequest(String editionRequestUrl, RequestListener<Reader> listener) {
        ServerHelper.sendEditionRequestUrlRequest(editionRequestUrl, listener);
    }

    private RequestListener<Reader> createEditionRequestUrlRequestListener(final long editionId) {
        return new RequestListener<Reader>() {

            @Override
            public void onResponse(Reader response, int statusCode) {
                // 304: not modified
                if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    // The server reported the edition unchanged, so the stored edition is used and
                    // only missing files are queued.
                    tryHandleEmptyResponseAsync(editionId);
                }
                else {
                    // Parsing, persisting and the file downloads that follow run on a new thread,
                    // not on the thread that delivered the response.
                    tryHandleRequestEditionUpdateAsync(response, editionId);
                }
            }

            @Override
            public void onResponseFailed(Exception e) {
                Log.e(LOG_TAG, " :: onResponseFailed :: ");
                invokeEditionRequestFailed(e.getMessage());

            }

        };
    }

    private void tryHandleEmptyResponseAsync(final long editionId) {
        // A new thread per call; it may stay busy for the whole file download of the edition.
        new Thread() {
            @Override
            public void run() {
                tryHandleEmptyResponse(editionId);
            }

        }.start();
    }

    private void tryHandleEmptyResponse(long editionId) {
        try {
            handleEmptyResponse(editionId);
        }
        catch (EditionNotFoundException e) {
            Log.e(LOG_TAG, ":: tryHandleEmptyResponse ::" + e, e);
            // A 304 arrived but the database has no edition, so the download restarts from the
            // cover.
            tryRestartEditionDownload(editionId);
        }
    }

    private void handleEmptyResponse(long editionId) throws EditionNotFoundException {
        Edition edition = DatabaseHelper.getEdition(editionId);
        // The listener hears that nothing changed before the downloads start, since the download
        // pass blocks this thread until it ends.
        invokeNothingDidChange(edition);
        initAndExecuteDownloadsIfNeeded(edition);
    }

    private void invokeNothingDidChange(Edition edition) {
        mHandler.invokeEditionDidNotChange(edition);
    }

    private void tryHandleRequestEditionUpdateAsync(final Reader response, final long editionId) {
        new Thread() {
            @Override
            public void run() {
                tryHandleRequestEditionUpdate(response, editionId);
            }
        }.start();
    }

    private void tryHandleRequestEditionUpdate(Reader response, final long editionId) {
        try {
            handleRequestEditionUpdate(response, editionId);
        }
        catch (Exception e) {
            Log.e(LOG_TAG, ":: tryHandleRequestEditionUpdate ::" + e, e);
            // Any parsing or update error, not only a persisting one, is reported as a persisting
            // failure.
            invokeEditionPersistingFailed();
        }
    }

    private void handleRequestEditionUpdate(Reader response, final long editionId) throws Exception {
        // A response for an edition that is no longer active, e.g. after the user started another
        // one, is ignored.
        if (mActiveEditionId != editionId)
        {
            return;
        }
        // While the updater is busy, the response is dropped without any report.
        if (!mEditionUpdater.isRunning()) {
            String downloadUrl = GsonHelper.parseEditionDownloadUrlFromReader(response);
            if (shouldRequestEditionUpdate(editionId, downloadUrl)) {
                requestEditionUpdate(editionId, downloadUrl);
            }
            else {
                // Same JSON URL as last persisted: handled like a 304, reusing the stored edition.
                tryHandleEmptyResponseAsync(editionId);
            }
        }

    }

    private boolean shouldRequestEditionUpdate(final long editionId, String downloadUrl) {
        // Defaults to true, so a missing cover or an empty URL on either side forces an update.
        // For example, a stored URL "a" and a response URL "a" give false, while a stored null
        // gives true.
        boolean shouldRequest = true;
        try {
            Cover cover = DatabaseHelper.getCover(editionId);
            if (!TextUtils.isEmpty(downloadUrl) && !TextUtils.isEmpty(cover.mEditionJsonUrl)
                    && downloadUrl.equals(cover.mEditionJsonUrl)) {
                shouldRequest = false;
            }
        }
        catch (CoverNotFoundException e) {
        }
        return shouldRequest;

    }

    private void requestEditionUpdate(final long editionId, String downloadUrl) {
        // The updater is one shared instance; these setters overwrite its state for this edition
        // before requestUpdate, which is why the isRunning check guards this call.
        mEditionUpdater.setEditionId(editionId);
        mEditionUpdater.setEditionsJsonUrl(downloadUrl);
        mEditionUpdater.setUpdateListener(createEditionUpdateListener(editionId));
        mEditionUpdater.requestUpdate();
    }

    private UpdateListener<Edition> createEditionUpdateListener(final long editionId) {
        return new UpdateListener<Edition>() {

            @Override
            public void onJsonParsed(Edition result) {
                invokeEditionParsed(result);
                // Downloads start right after parsing, on their own thread, without waiting for
                // onDatabaseUpdated.
                initAndExecuteDownloadsAsync(result);
            }

            @Override
            public void onDatabaseUpdated(Edition edition) {
                invokeEditionUpdated(edition.mId);
                // The JSON URL is stored only after persisting succeeds, so a failed persist keeps
                // the old URL and the next response triggers an update again.
                tryUpdateCoverWithEditionJsonUrl(editionId, mEditionUpdater.getEditionsJsonUrl());
            }

            @Override
            public void onDatabaseUpdateFailed() {
                invokeEditionPersistingFailed();
            }

            @Override
            public void onResponseFailed(String e) {
                invokeEditionRequestFailed(e);
            }

            @Override
            public void onNothingDidChange() {
                // The updater found no change, so this takes the same path as a 304.
                tryHandleEmptyResponseAsync(editionId);
            }

        };
    }

    private void initAndExecuteDownloadsAsync(final Edition edition) {
        new Thread() {
            @Override
            public void run() {
                initAndExecuteDownloadsIfNeeded(edition);
            }
        }.start();
    }

    private void initAndExecuteDownloadsIfNeeded(Edition edition) {
        // An edition whose queue is active and non-empty already has a pass working on it and is
        // left alone.
        if (!isDownloadRunning(edition.mId)) {
            initDownloads(edition);
            // Blocks until this edition's pass ends; only then are the other editions' queues
            // worked through.
            handleFileDownloadsIfAllowed(edition.mId);
            handleExecuteRemainingQueues(edition.mId);
        }
    }

    /**
     * checks if the download is currently running for the served id
     * 
     * @param editionId
     *            id of the edition
     * @returns true if running
     */
    public boolean isDownloadRunning(long editionId) {
        // getDownloadQueue returns a fresh empty queue for an unknown id, so this reports false
        // instead of failing.
        DownloadQueue downloadQueue = getDownloadQueue(editionId);
        return !downloadQueue.isEmpty() && downloadQueue.isActive();
    }

    private void invokeEditionParsed(Edition result) {
        mHandler.invokeEditionParsed(result);
    }

    private void invokeEditionUpdated(long editionId) {
        mHandler.invokeEditionUpdated(editionId);
    }

    private void tryUpdateCoverWithEditionJsonUrl(long editionId, String editionJsonUrl) {
        try {
            DatabaseHelper
                    .updateCoverWithEditionJsonUrl(editionId, editionJsonUrl);
        }
        catch (CoverNotFoundException e) {
            Log.e(LOG_TAG, ":: tryUpdateCoverWithEditionJsonUrl ::", e);
        }
    }

    private void invokeEditionPersistingFailed() {
        mHandler.invokeEditionPersistingFailed();
    }

    private void invokeEditionRequestFailed(String failMessage) {
        mHandler.invokeEditionRequestFailed(failMessage);
    }

    /**
     * creates the download queues for an edition
     * 
     * @param edition
     *            the edition containing the pages and widgets do download
     */
    private void initDownloads(Edition edition) {
        if (Utils.isCollectionEmpty(mDownloadMap.get(edition.mId)))
        {
            // The queue must be in the map before files are added, since addDownloadToQueue looks
            // it up by id. Without the entry, the callables would go into a throwaway queue and be
            // lost.
            mDownloadMap.put(edition.mId, new DownloadQueue());
            // Pages are queued before widgets, so pages download first.
            initPageDownloads(edition);
            initWidgetDownloads(edition);
            // The initialized event is sent only when a new queue was built here.
            invokeEditionDownloadInitialized(edition.mId);
        }
    }

    /**
     * initializes page downloads and adds them to the corresponding queue
     * 
     * @param edition
     *            the edition containing the pages
     */
    private void initPageDownloads(Edition edition) {
        List<DownloadableFile> filesToDownload = getFilesToDownload(edition, PageDownloadCallable.class);
        addDownloadsToQueue(filesToDownload, edition.mId);
    }

    private List<DownloadableFile> getFilesToDownload(Edition edition,
            Class<? extends DownloadCallable> callableClass) {
        List<DownloadableFile> allDownloadables = new ArrayList<DownloadableFile>(
                callableClass == PageDownloadCallable.class ? edition.getPages() : edition.getDownloadableWidgets());
        // A separate copy is trimmed, so removing items does not disturb the loop over
        // allDownloadables.
        List<DownloadableFile> filesToDownload = new ArrayList<DownloadableFile>(allDownloadables);
        List<Long> idsOfFilesOnDisk = FileHelper.getIdsOfFilesOnDiskOfEdition(edition.mId, callableClass);
        // Any file whose id matches a file on disk is dropped. For example, pages 1, 2 and 3 with
        // 2 on disk leave 1 and 3 to download.
        for (DownloadableFile fileToDownload : allDownloadables) {
            for (long idOnDisk : idsOfFilesOnDisk) {
                if (fileToDownload.getId() == idOnDisk) {
                    filesToDownload.remove(fileToDownload);
                }
            }
        }
        return filesToDownload;
    }

    /**
     * adds the downloadables to the download queue
     * 
     * @param downloadables
     *            the files to download
     * @param editionId
     *            the download queue id
     */
    private void addDownloadsToQueue(List<DownloadableFile> downloadables, long editionId) {
        // Nothing is added to a queue that is already active, so a running pass never gets
        // callables added under it.
        if (downloadables.size() > 0 && !isDownloadQueueActive(editionId)) {
            for (DownloadableFile downloadable : downloadables) {
                addDownloadToQueue(createDownloadCallable(downloadable), editionId);
            }
        }
    }

    private DownloadCallable createDownloadCallable(DownloadableFile downloadable) {
        // Anything that is not a Page is cast to Widget.
        return downloadable instanceof Page ? createPageDownloadCallable((Page) downloadable)
                : createWidgetDownloadCallable((Widget) downloadable);
    }

    /**
     * Protected factories so a subclass can supply its own callables.
     */
    protected PageDownloadCallable createPageDownloadCallable(Page page) {
        return new PageDownloadCallable(page);
    }

    protected WidgetDownloadCallable createWidgetDownloadCallable(Widget widget) {
        return new WidgetDownloadCallable(widget);
    }

    private boolean isDownloadQueueActive(long editionId) {
        return getDownloadQueue(editionId).isActive();
    }

    private DownloadQueue getDownloadQueue(long editionId) {
        DownloadQueue queue = mDownloadMap.get(editionId);
        // An unknown id gets a new queue that is not put into the map. Adding to it or stopping it
        // has no lasting effect, and it always reads as empty.
        return queue == null ? new DownloadQueue() : queue;
    }

    /**
     * adds a DownloadCallable to the DownloadQueue
     * 
     * @param downloadCallable
     *            the callable to add
     * @param editionId
     *            the id of the edition used for the DownloadQueue
     */
    private void addDownloadToQueue(DownloadCallable downloadCallable, long editionId) {
        DownloadQueue queue = getDownloadQueue(editionId);
        queue.add(downloadCallable);
    }

    /**
     * initializes widget downloads and adds them to the corresponding queue
     * 
     * @param edition
     *            the edition containing the widgets
     */
    private void initWidgetDownloads(Edition edition) {
        List<DownloadableFile> filesToDownload = getFilesToDownload(edition, WidgetDownloadCallable.class);
        addDownloadsToQueue(filesToDownload, edition.mId);
    }

    private void invokeEditionDownloadInitialized(long editionId) {
        mHandler.invokeEditionDownloadInitialized(editionId);
    }

    private void handleFileDownloadsIfAllowed(long editionId) {
        // Downloads run when the wifi-only preference is off or wifi is connected; otherwise the
        // queue stays in the map for handleInternetReconnection.
        if (!isDownloadOnlyViaWifiActive() || NetworkHelper.isConnectedToWifi()) {
            handleFileDownloadsForEdition(editionId);
        }
    }

    private boolean isDownloadOnlyViaWifiActive() {
        return PreferencesHelper.isDownloadOnlyViaWifi();
    }

    private void handleFileDownloadsForEdition(long editionId) {
        // Also set here so that priority changes made during this pass target this edition.
        mActiveEditionId = editionId;
        DownloadQueue queue = getDownloadQueue(editionId);
        // One pass at a time works on a queue; a second caller, e.g. a reconnection, waits for it
        // and then takes the files that are left.
        synchronized (queue) {
            handleFileDownloadsIfNeeded(queue);
        }
        // If the pass was not stopped and the network is still up, the queue is taken as done and
        // its entry is removed. areEditionDownloadsInProgress turns false only after every entry
        // is gone.
        if (!queue.isStopped() && isNetworkAvailable()) {
            mDownloadMap.remove(editionId);
        }
    }

    /**
     * Protected so a subclass can replace the network check.
     */
    protected boolean isNetworkAvailable() {
        return NetworkHelper.isNetworkAvailable();
    }

    /**
     * checks if there are files to download
     * 
     * @param queue
     *            the download queue
     */
    private void handleFileDownloadsIfNeeded(DownloadQueue queue) {
        if (queue != null && !queue.isEmpty()) {
            handleFileDownloads(queue);
        }
    }

    /**
     * iterates through the download queue and downloads its files
     * 
     * @param queue
     *            the download queue
     */
    private void handleFileDownloads(DownloadQueue queue) {
        // The pass goes on until the queue empties, is stopped, or the network drops. A file that
        // keeps failing stays at the head until handleDownloadRetryCounter drops it, so its retries
        // do not take the turns of the files behind it.
        queue.activate();
        while (true) {
            if (queue.isEmpty() || queue.isStopped() || !isNetworkAvailable())
            {
                break;
            }
            tryHandleFileDownload(queue);
        }
    }

    private void tryHandleFileDownload(DownloadQueue queue) {
        if (!queue.isEmpty()) {
            // The head is read, not removed; it is removed only after success, so a failed file is
            // tried again at the head.
            DownloadCallable downloadCallable = queue.getFirst();
            try {
                startFileDownloadIfNotOnDisk(downloadCallable);
                // Guarded because cancelEditionDownload may clear the queue from another thread
                // while the download runs.
                removeFirstIfQueueNotEmpty(queue);
            }
            catch (Exception e) {
                Log.e(LOG_TAG, ":: tryHandleFileDownload ::", e);
                // The failure is reported on every attempt, including ones that will be retried.
                handleDownloadRetryCounter(queue);
                invokeDownloadFailed(downloadCallable);
            }
        }
    }

    private void startFileDownloadIfNotOnDisk(DownloadCallable downloadCallable) throws Exception {
        // A file already on disk is removed from the queue with no finished event and no check for
        // the end of the edition.
        if (!downloadCallable.hasResourceOnDisk()) {
            startFileDownload(downloadCallable);
        }
    }

    private void startFileDownload(DownloadCallable downloadCallable) throws Exception {
        // The download runs on this worker thread; an exception skips every step below and leaves
        // the head in place.
        downloadCallable.call();
        handleDownloadFinished(downloadCallable);
        logFlurryDownloadStartedIfNeeded(downloadCallable);
        // Checked while the file just downloaded is still at the head; tryHandleFileDownload
        // removes it afterwards.
        checkIfEditionDownloadFinished(downloadCallable.getEdition());
    }

    private void logFlurryDownloadStartedIfNeeded(DownloadCallable callable) throws EditionNotFoundException,
            PageNotFoundException {

        if (isPageDownload(callable)) {
            Edition edition = callable.getEdition();
            String[] pages = FileHelper.getAllFiles(FileHelper.getPagesFolderPath(edition.mId));
            // The started event is logged when the edition's pages folder holds exactly two
            // entries right after a page download.
            if (pages != null && pages.length == 2)
            {
                logFlurryDownloadStarted(edition);
            }
        }
    }

    private void logFlurryDownloadStarted(Edition edition) {
        FlurryHelper.logReaderEvent("edition_download", edition);
    }

    /**
     * checks if the current download is the last one in the queue, if yes the
     * whole download is finished
     * 
     * @param edition
     *            the corresponding edition
     */
    private void checkIfEditionDownloadFinished(Edition edition) {
        DownloadQueue queue = getDownloadQueue(edition.mId);
        // Because the head is not yet removed, a size of 1 means the file just downloaded was the
        // last one. For example, [P5] sends the finished event, and then P5 is removed and the
        // loop ends on an empty queue.
        if (queue.size() == 1 && !queue.isStopped()) {
            invokeEditionDownloadFinished(edition.mId);
            logFlurryDownloadFinished(edition);
        }
    }

    private void invokeEditionDownloadFinished(long editionId) {
        mHandler.invokeEditionDownloadFinished(editionId);
    }

    private void logFlurryDownloadFinished(Edition edition) {
        FlurryHelper.logReaderEvent("edition_download_complete", edition);
    }

    private void handleDownloadFinished(DownloadCallable callable) {
        invokeDownloadFinished(callable);
        // Thumbnails are made only for page downloads that were not cancelled.
        handlePageThumbnailCreationIfNeeded(callable);
        // A cancelled download deletes the edition's whole folder once its call returns.
        deleteEditionIfDownloadCancelled(callable);
    }

    private void invokeDownloadFinished(DownloadCallable callable) {
        if (isPageDownload(callable))
        {
            invokePageDownloadFinished(callable);
        }
        else if (isWidgetDownload(callable))
        {
            invokeWidgetDownloadFinished(callable);
        }
    }

    private boolean isPageDownload(DownloadCallable callable) {
        return callable instanceof PageDownloadCallable;
    }

    private boolean isWidgetDownload(DownloadCallable callable) {
        return callable instanceof WidgetDownloadCallable;
    }

    private void invokePageDownloadFinished(DownloadCallable callable) {
        mHandler.invokePageDownloadFinished(callable);
    }

    private void invokeWidgetDownloadFinished(DownloadCallable callable) {
        mHandler.invokeWidgetDownloadFinished(callable);
    }

    private void tryDeleteEdition(DownloadCallable callable) {
        try {
            // Deletion errors are only logged; nothing is reported to the handler.
            FileHelper.deleteFile(FileHelper.getPathToEdition(callable.getEditionId()));
        }
        catch (Exception e) {
            Log.e(LOG_TAG, ":: tryDeleteEdition ::", e);
        }
    }

    private void handlePageThumbnailCreationIfNeeded(DownloadCallable callable) {
        if (isPageDownload(callable)) {
            if (!callable.isCancelled())
            {
                handlePageThumbnailCreation((PageDownloadCallable) callable);
            }
        }
    }

    private void handlePageThumbnailCreation(PageDownloadCallable callable) {
        try {
            // The thumbnail is first fetched from the server at PAGE_THUMBNAIL_WIDTH; only if that
            // throws is it built locally from the downloaded page.
            tryDownloadPageThumbnail(callable);
            invokePageThumbnailCreated(callable);
        }
        catch (Exception e) {
            Log.e(LOG_TAG, ":: handlePageThumbnailCreation ::" + e, e);
            // On this path, the created event fires later, from the save callback, not on this
            // thread.
            tryCreateAndSaveThumbnail(callable);
        }
    }

    private void deleteEditionIfDownloadCancelled(DownloadCallable callable) {
        if (callable.isCancelled())
        {
            tryDeleteEdition(callable);
        }
    }

    private void tryDownloadPageThumbnail(PageDownloadCallable callable) throws Exception {
        Page page = callable.getPage();
        // The thumbnail URL is derived from the page's full image URL and the fixed width of 100.
        String pageThumbnailUrl = ImageUtils.getSizedImageUrlByWidth(page.mImageUrl, PAGE_THUMBNAIL_WIDTH);
        PageThumbnailDownloadCallable downloadCallable = createPageThumbnailDownloadCallable(page, pageThumbnailUrl);
        downloadCallable.call();
    }

    /**
     * Protected factory so a subclass can supply its own thumbnail callable.
     */
    protected PageThumbnailDownloadCallable createPageThumbnailDownloadCallable(Page page, String pageThumbnailUrl)
            throws Exception {
        return new PageThumbnailDownloadCallable(page, pageThumbnailUrl);
    }

    private void invokePageThumbnailCreated(final DownloadCallable downloadCallable) {
        mHandler.invokePageThumbnailCreated(downloadCallable);
    }

    private void tryCreateAndSaveThumbnail(final DownloadCallable callable) {
        try {
            createAndSavePageThumbnail(callable);
        }
        catch (Exception e) {
            // A failed local thumbnail is only logged; no failure event is sent.
            Log.e(LOG_TAG, ":: tryCreateAndSaveThumbnail ::" + e, e);
        }
    }

    private void createAndSavePageThumbnail(final DownloadCallable callable) throws EditionNotFoundException,
            PageNotFoundException {
        // The page is rebuilt from the callable's file and edition ids, which is all the thumbnail
        // creation is given.
        Page page = new Page(callable.getFileId(), callable.getEditionId());
        FileHelper.createAndSavePageThumbnailAsnyc(page, new OnBitmapSavedListener() {

            @Override
            public void onBitmapSaved() {
                invokePageThumbnailCreated(callable);
            }

        });
    }

    private void removeFirstIfQueueNotEmpty(DownloadQueue queue) {
        if (!queue.isEmpty()) {
            queue.removeFirst();
        }
    }

    private void handleExecuteRemainingQueues(long editionId) {
        // After its own edition, the other editions in the map get a pass too, unless this one was
        // stopped or the network is gone.
        if (!isDownloadStopped(editionId) && isNetworkAvailable()) {
            executeRemainingQueues();
        }
    }

    private void executeRemainingQueues() {
        // ConcurrentHashMap iteration tolerates entries being removed during the loop, which
        // handleFileDownloadsForEdition does when a queue finishes.
        for (Map.Entry<Long, DownloadQueue> entry : mDownloadMap.entrySet()) {
            long editionId = entry.getKey();
            DownloadQueue pagesQueue = entry.getValue();
            executeRemainingCallablesIfPossible(editionId, pagesQueue);
        }
    }

    private boolean isDownloadStopped(long editionId) {
        return getDownloadQueue(editionId).isStopped();
    }

    /**
     * 
     * will execute the served queue, if possible
     * 
     * @param editionId
     *            the edition id of the DownloadQueue
     * @param pagesQueue
     *            the downloadqueue
     */
    private void executeRemainingCallablesIfPossible(long editionId, DownloadQueue pagesQueue) {
        if (pagesQueue != null && !pagesQueue.isEmpty()) {
            // Each edition becomes the active one while its queue is worked through.
            mActiveEditionId = editionId;
            handleFileDownloadsIfAllowed(editionId);
        }
    }

    private void handleDownloadRetryCounter(DownloadQueue queue) {
        // Failures one to three of the head raise the counter from 0 to 3; the fourth removes the
        // head and resets the counter. A success does not reset it.
        if (mDownloadRetryCounter < 3) {
            mDownloadRetryCounter++;
        }
        else
        {
            removeFirstIfQueueNotEmpty(queue);
            mDownloadRetryCounter = 0;
        }

    }

    private void invokeDownloadFailed(DownloadCallable callable) {
        // Widgets are reported only when the callable is a WidgetDownloadCallable; any other type
        // sends no event.
        if (callable instanceof PageDownloadCallable)
        {
            invokePageDownloadFailed(callable);
        }
        else if (isWidgetDownload(callable))
        {
            invokeWidgetDownloadFailed(callable);
        }
    }

    private void invokePageDownloadFailed(DownloadCallable callable) {
        mHandler.invokePageDownloadFailed(callable);
    }

    private void invokeWidgetDownloadFailed(DownloadCallable callable) {
        mHandler.invokeWidgetDownloadFailed(callable);
    }

    /**
     * downloads a page separately: the result is reported via the message
     * handler, the download queue is not triggered (just the file download)
     * 
     * @param page
     *            the page to download
     */
    public void downloadSeparatePage(Page page) {
        // Runs on the caller's thread and leaves every queue untouched.
        PageDownloadCallable pageCallable = createPageDownloadCallable(page);
        try {
            pageCallable.call();
            // The thumbnail here is always built locally, never fetched from the server. An error
            // while creating it is reported as a failed page download even though the page itself
            // arrived.
            createAndSavePageThumbnail(pageCallable);
            invokePageDownloadFinished(pageCallable);
        }
        catch (Exception e) {
            invokePageDownloadFailed(pageCallable);
        }
    }

    /**
     * Downloads a widget separately - the result is reported via the message
     * handler, the download queue is not triggered
     * 
     * @param widget
     *            the widget to download
     */
    public void downloadSeparateWidget(Widget widget) {
        // Runs on the caller's thread and leaves every queue untouched; any exception is reported
        // as a failed widget download.
        WidgetDownloadCallable widgetCallable = createWidgetDownloadCallable(widget);
        try {
            widgetCallable.call();
            invokeWidgetDownloadFinished(widgetCallable);
        }
        catch (Exception e) {
            invokeWidgetDownloadFailed(widgetCallable);
        }
    }

    /**
     * If DownloadCallable is in queue, it is set to 2nd position in Queue
     * 
     * @param pageToBeDisplayedId
     *            the page that is requested to be displayed
     */
    public void setPageCallableToHighPriority(long pageToBeDisplayedId) {
        // Acts on the active edition's queue; if that edition has none, the move happens on a
        // throwaway queue and has no effect.
        setCallableToHighPriority(pageToBeDisplayedId, getDownloadQueue(mActiveEditionId));
    }

    /**
     * Moves the matching callable to index 1 rather than 0, because index 0 is the download in
     * progress and tryHandleFileDownload removes the head once it completes. Example: for [A, B,
     * C, D] and id C, the result is [A, C, B, D]. The loop breaks right after changing the queue,
     * so the iterator is never advanced past a change. A queue of size 1 or less, or an id at the
     * head, is left alone.
     */
    private void setCallableToHighPriority(long downloadId, DownloadQueue queue) {
        if (queue != null) {
            for (DownloadCallable callable : queue) {
                if (callable.getFileId() == downloadId && queue.size() > 1 && callable != queue.getFirst()) {
                    queue.remove(callable);
                    DownloadCallable first = queue.removeFirst();
                    queue.addFirst(callable);
                    queue.addFirst(first);
                    break;
                }
            }
        }
    }

    public void cancelEditionDownload(long editionId) {
        // With no non-empty queue for the id, nothing happens, not even deleting the folder.
        DownloadQueue queue = getDownloadQueue(editionId);
        if (queue != null && !queue.isEmpty())
        {
            // Only the head, the download in progress, is cancelled; handleDownloadFinished then
            // deletes the edition folder again when that call returns.
            cancelDownload(queue);
            // Clearing the queue also ends the running pass, since its loop stops on an empty
            // queue.
            queue.clear();
            mDownloadMap.remove(editionId);
            FileHelper.deleteFile(FileHelper.getPathToEdition(editionId));
        }

    }

    private void cancelDownload(DownloadQueue queue) {
        DownloadCallable callable = queue.getFirst();
        if (callable != null) {
            callable.cancel();
        }
    }

    public void cancelEditionUpdaterIfRunning() {
        if (mEditionUpdater.isRunning()) {
            // Dropping both cached ETags makes the next requests fetch full responses instead of
            // 304s, so an interrupted update is not mistaken for an unchanged edition.
            mEditionUpdater.cancel();
            ETagCache.removeETag(mEditionUpdater.getEditionsJsonUrl());
            ETagCache.removeETag(mEditionRequestUrl);
        }
    }

    public boolean isDownloadInQueue(long editionId) {
        // Ids without a queue read as empty and give false.
        return !getDownloadQueue(editionId).isEmpty();
    }

    public boolean areEditionDownloadsInProgress() {
        // Counts every entry, even an empty queue or one held back by the wifi-only setting.
        return !mDownloadMap.isEmpty();
    }

    /**
     * sets the id of the active edition
     * 
     * @param editionId
     *            the active edition id
     */
    public void setActiveEditionId(long editionId) {
        mActiveEditionId = editionId;
    }

    /**
     * will handle all downloads of all initialized Editions
     */
    public void handleDownloadOfInitializedEditions() {
        for (Map.Entry<Long, DownloadQueue> entry : mDownloadMap.entrySet()) {
            // Each edition's pass blocks this thread until it ends. Unlike
            // handleFileDownloadsIfAllowed, this loop does not check the wifi-only preference.
            handleFileDownloadsForEdition(entry.getKey());
        }
    }

    public void handleInternetReconnection() {
        // With nothing in memory, the queues are rebuilt from the edition folders on disk first;
        // the loop below then starts them.
        if (mDownloadMap.isEmpty())
        {
            initRemainingEditionDownloads();
        }
        handleDownloadOfInitializedEditions();
    }

    public void setPersistingEnabled(boolean isPersistingEnabled) {
        // Passed straight to the shared updater; it affects the next update it runs.
        mEditionUpdater.setPersistingEnabled(isPersistingEnabled);
    }

    public List<Long> getDownloadingEditionIds() {
        ArrayList<Long> editionIds = new ArrayList<Long>();
        for (Map.Entry<Long, DownloadQueue> entry : mDownloadMap.entrySet()) {
            // Editions whose queue has already emptied are not listed.
            if (!entry.getValue().isEmpty()) {
                editionIds.add(entry.getKey());
            }

        }
        return editionIds;
    }

    /**
     * Returns the file id at index 1 of the active edition's queue, the one after the download in
     * progress. For example, [A, B, C] gives B's id. With fewer than two entries, the loop ends
     * and the exception is thrown.
     */
    public long getFileIdOfSecondDownloadInQueue() throws Exception {
        DownloadQueue queue = getDownloadQueue(mActiveEditionId);
        int i = 0;
        for (DownloadCallable callable : queue)
        {
            if (i == 1)
            {
                Utils.validateObject(callable);
                return callable.getFileId();
            }
            i++;
        }
        throw new Exception("download queue is empty");
    }

    public boolean isEditionUpdaterRunning() {
        return mEditionUpdater.isRunning();
    }

    public class DownloadServiceBinder extends Binder {
        /**
         * The service object itself is handed out, so callers must run in the same process as the
         * service.
         */
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

}
