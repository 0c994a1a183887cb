package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * All files of an edition are downloaded.
 */
public class EditionDownloadFinishedEvent {

    /**
     * Id of the edition whose files are now all downloaded.
     */
    public final long mEditionId;

    public EditionDownloadFinishedEvent(long editionId) {
        mEditionId = editionId;
    }
}
