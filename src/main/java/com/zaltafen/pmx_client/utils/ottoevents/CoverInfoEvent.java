package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * The info button of a cover was tapped; carries the cover description.
 */
public class CoverInfoEvent {

    /**
     * The description of the tapped cover, passed on as given.
     */
    public final String mDescription;

    public CoverInfoEvent(String description) {
        mDescription = description;
    }
}
