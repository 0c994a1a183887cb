package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.edition.Edition;

/**
 * A new edition JSON was parsed.
 */
public class EditionParsedEvent {

    /**
     * The edition as parsed from the new edition JSON.
     */
    public final Edition mEdition;

    public EditionParsedEvent(Edition edition) {
        mEdition = edition;
    }
}
