/*
 * Fetches a page thumbnail through the plain DownloadHelper and writes the bytes unchanged to the
 * page's thumbnail path. The URL is given to the constructor rather than taken from the page,
 * while the ids, edition and target path come from the Page.
 */
package com.zaltafen.pmx_client.callables.download;

import android.util.Log;

import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.utils.download.DownloadHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;

/**
 * Downloads the thumbnail of a page from the given url and stores it as a plain file.
 */
public class PageThumbnailDownloadCallable extends DownloadCallable {

    private static final String LOG_TAG = PageThumbnailDownloadCallable.class.getSimpleName();

    private final Page mPage;
    private final String mThumbnailUrl;

    public PageThumbnailDownloadCallable(Page page, String thumbnailUrl) {
        mPage = page;
        mThumbnailUrl = thumbnailUrl;
    }

    @Override
    protected DownloadHelper getDownloadHelper() {
        // A plain DownloadHelper, so the written bytes are not encrypted.
        return new DownloadHelper();
    }

    @Override
    public boolean hasResourceOnDisk() {
        // Presence is checked on the file at the thumbnail path. An edition that cannot be
        // resolved is logged and reported as no file on disk.
        try {
            return FileHelper.isExisting(getPathToFile());
        } catch (EditionNotFoundException e) {
            Log.e(LOG_TAG, ":: hasResourceOnDisk ::" + e, e);
            return false;
        }
    }

    @Override
    public Edition getEdition() throws EditionNotFoundException {
        return mPage.getEdition();
    }

    @Override
    public String getDownloadUrl() {
        // The thumbnail URL given to the constructor, not one from the page.
        return mThumbnailUrl;
    }

    @Override
    public long getFileId() {
        return mPage.mId;
    }

    @Override
    protected String getPathToFile() throws EditionNotFoundException {
        // Throws EditionNotFoundException when the page's edition cannot be resolved, which
        // hasResourceOnDisk catches.
        return mPage.getThumbnailPath();
    }

    @Override
    public long getEditionId() throws EditionNotFoundException {
        return mPage.getEditionId();
    }
}
