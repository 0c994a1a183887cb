/*
 * Tells the download machinery in DownloadCallable how one page image is fetched and stored, with
 * the URL, target path, ids and edition all taken from the Page. Unlike the thumbnail and widget
 * callables, it supplies a DownloadHelper whose chunk writer passes each buffer through an
 * EncryptionOutputStream before the bytes reach the file stream.
 */
package com.zaltafen.pmx_client.callables.download;

import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.utils.download.DownloadHelper;
import com.zaltafen.pmx_client.utils.io.EncryptionOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads the image of a page and stores it encrypted.
 */
public class PageDownloadCallable extends DownloadCallable {

    /**
     * The page supplies every value this download needs.
     */
    private final Page mPage;

    public PageDownloadCallable(Page page) {
        mPage = page;
    }

    public Page getPage() {
        return mPage;
    }

    /**
     * Each chunk is written through an {@link EncryptionOutputStream}; its transform keeps no state
     * between chunks.
     */
    @Override
    protected DownloadHelper getDownloadHelper() {
        return new DownloadHelper() {

            @Override
            protected void writeFileOnDisk(OutputStream outputStream, byte[] buffer, int numRead) throws IOException {
                // Only the first numRead bytes of the buffer belong to this chunk. The wrapper is
                // never closed, so the underlying file stream stays open for the next chunk.
                new EncryptionOutputStream(outputStream).write(buffer, 0, numRead);
            }

        };
    }

    @Override
    public boolean hasResourceOnDisk() {
        // The Page itself decides whether its image is already stored.
        return mPage.hasResourceOnDisk();
    }

    @Override
    public Edition getEdition() throws EditionNotFoundException {
        return mPage.getEdition();
    }

    @Override
    public String getDownloadUrl() {
        return mPage.getDownloadUrl();
    }

    @Override
    public long getFileId() {
        // The page's mId serves as the file id of this download.
        return mPage.mId;
    }

    @Override
    protected String getPathToFile() throws EditionNotFoundException {
        // The target is the page's image path, where the encrypted bytes are written.
        return mPage.getImagePath();
    }

    @Override
    public long getEditionId() throws EditionNotFoundException {
        return mPage.getEditionId();
    }
}
