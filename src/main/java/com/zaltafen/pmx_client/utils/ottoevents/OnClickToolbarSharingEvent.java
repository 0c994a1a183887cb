package com.zaltafen.pmx_client.utils.ottoevents;

import android.view.View;

/**
 * The sharing tab of the reader toolbar was tapped.
 */
public class OnClickToolbarSharingEvent {

    /**
     * The tapped sharing view, together with the id of the edition.
     */
    public final View mView;

    public final long mEditionId;

    public OnClickToolbarSharingEvent(View view, long editionId) {
        mView = view;
        mEditionId = editionId;
    }
}
