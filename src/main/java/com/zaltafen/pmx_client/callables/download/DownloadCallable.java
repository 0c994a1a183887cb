/*
 * Downloads one file from the subclass's URL to the subclass's path through a DownloadHelper, and
 * tracks a status that cancel may set from another thread. Status changes are synchronized on the
 * instance, and the field is volatile, so isCancelled reads it without locking. A cancel before
 * call makes call return at once. A cancel during the download also stops the helper, and the
 * status then stays CANCELED instead of becoming FINISHED.
 */
package com.zaltafen.pmx_client.callables.download;

import com.zaltafen.pmx_client.enums.Status;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.utils.download.DownloadHelper;

import java.util.concurrent.Callable;

/**
 * Downloads and stores files on the device.
 *
 */

public abstract class DownloadCallable implements Callable<Void> {

    public static final String SUFFIX_DOWNLOAD_IN_PROGESS = "_dip";

    public static final String LOG_TAG = DownloadCallable.class.getSimpleName();

    /**
     * Null until call or cancel sets it.
     */
    private volatile Status mStatus;
    private DownloadHelper mDownloadHelper;

    public DownloadCallable() {
        // Runs before any subclass constructor body, so a subclass's getDownloadHelper cannot rely
        // on its own fields being set.
        mDownloadHelper = getDownloadHelper();
    }

    @Override
    public Void call() throws Exception {
        // A cancel that came before the call is kept and nothing is downloaded. If downloadFile
        // throws, the status stays RUNNING, since handleStatusFinished is not reached.
        synchronized (this) {
            if (mStatus == Status.CANCELED) {
                return null;
            }
            mStatus = Status.RUNNING;
        }
        // Runs outside the lock, so cancel can take the lock while the transfer is in progress.
        downloadFile();
        handleStatusFinished();
        return null;
    }

    private void downloadFile() throws Exception {
        String downloadUrl = getDownloadUrl();
        String pathToFile = getPathToFile();
        mDownloadHelper.downloadAndWriteFileOnDisk(downloadUrl, pathToFile);
    }

    private synchronized void handleStatusFinished() {
        if (mStatus != Status.CANCELED) {
            mStatus = Status.FINISHED;
        }
    }

    public void setDownloadHelper(DownloadHelper downloadHelper) {
        mDownloadHelper = downloadHelper;
    }

    protected abstract DownloadHelper getDownloadHelper();

    public abstract boolean hasResourceOnDisk();

    public abstract Edition getEdition() throws EditionNotFoundException, PageNotFoundException;

    public abstract String getDownloadUrl();

    public abstract long getFileId();

    protected abstract String getPathToFile() throws EditionNotFoundException, PageNotFoundException;

    public abstract long getEditionId() throws EditionNotFoundException, PageNotFoundException;

    public synchronized void cancel() {
        mStatus = Status.CANCELED;
        // The helper can be null if getDownloadHelper returned null or setDownloadHelper was given
        // null.
        if (mDownloadHelper != null) {
            mDownloadHelper.cancel();
        }
    }

    public boolean isCancelled() {
        return mStatus == Status.CANCELED;
    }

}
