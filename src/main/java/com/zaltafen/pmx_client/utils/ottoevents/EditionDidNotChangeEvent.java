package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.edition.Edition;

/**
 * The edition is unchanged on the server; carries the stored edition.
 */
public class EditionDidNotChangeEvent {

    /**
     * The edition as already stored, since the server reported no change.
     */
    public final Edition mEdition;

    public EditionDidNotChangeEvent(Edition edition) {
        mEdition = edition;
    }
}
