package com.zaltafen.pmx_client.utils.ottoevents;

import android.view.View;

/**
 * The bookmarks tab of the reader toolbar was tapped.
 */
public class OnClickToolbarBookmarksEvent {

    /**
     * The tapped bookmarks view, together with the id of the edition.
     */
    public final View mView;

    public final long mEditionId;

    public OnClickToolbarBookmarksEvent(View view, long editionId) {
        mView = view;
        mEditionId = editionId;
    }
}
