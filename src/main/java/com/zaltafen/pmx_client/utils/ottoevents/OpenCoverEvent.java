package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Asks the kiosk to open the edition of a cover.
 */
public class OpenCoverEvent {

    /**
     * Id of the edition whose cover should be opened.
     */
    public final long mEditionId;

    public OpenCoverEvent(long editionId) {
        mEditionId = editionId;
    }
}
