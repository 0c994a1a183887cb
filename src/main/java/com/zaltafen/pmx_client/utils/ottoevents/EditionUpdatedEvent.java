package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * A new edition JSON was stored.
 */
public class EditionUpdatedEvent {

    /**
     * Id of the edition whose new JSON was just stored.
     */
    public final long mEditionId;

    public EditionUpdatedEvent(long editionId) {
        mEditionId = editionId;
    }
}
