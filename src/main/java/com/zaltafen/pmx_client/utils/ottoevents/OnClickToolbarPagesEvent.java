package com.zaltafen.pmx_client.utils.ottoevents;

import android.view.View;

/**
 * The pages tab of the reader toolbar was tapped.
 */
public class OnClickToolbarPagesEvent {

    /**
     * The tapped pages view, together with the id of the edition.
     */
    public final View mView;

    public final long mEditionId;

    public OnClickToolbarPagesEvent(View view, long editionId) {
        mView = view;
        mEditionId = editionId;
    }
}
