package com.zaltafen.pmx_client.utils.ottoevents;

import android.view.View;

/**
 * The images tab of the reader toolbar was tapped.
 */
public class OnClickToolbarImageGalleryEvent {

    /**
     * The tapped images view, together with the id of the edition.
     */
    public final View mView;

    public final long mEditionId;

    public OnClickToolbarImageGalleryEvent(View view, long editionId) {
        mView = view;
        mEditionId = editionId;
    }
}
