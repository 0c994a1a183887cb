package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * The file downloads of an edition were queued.
 */
public class EditionDownloadInitializedEvent {

    /**
     * Id of the edition whose file downloads were just queued.
     */
    public final long mEditionId;

    public EditionDownloadInitializedEvent(long editionId) {
        mEditionId = editionId;
    }
}
