package com.zaltafen.pmx_client.utils.ottoevents;

import android.view.View;

/**
 * The search tab of the reader toolbar was tapped.
 */
public class OnClickToolbarSearchEvent {

    /**
     * The tapped search view, together with the id of the edition.
     */
    public final View mView;

    public final long mEditionId;

    public OnClickToolbarSearchEvent(View view, long editionId) {
        mView = view;
        mEditionId = editionId;
    }
}
