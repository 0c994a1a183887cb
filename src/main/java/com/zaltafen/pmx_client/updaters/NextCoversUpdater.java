package com.zaltafen.pmx_client.updaters;

import android.text.TextUtils;

import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CategoryNotFoundException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CoversContainer;

/**
 * Updater for the next page of covers of a category. The next link is read from the stored
 * category; the given category object receives the new paging state, so its holder sees it.
 */
public class NextCoversUpdater extends CoversUpdater {

    private static final String LINK_NEXT = "next";

    private String mNextCoversUrl;

    public NextCoversUpdater(Category category, UpdateListener<CoversContainer> updateListener)
            throws CategoryNotFoundException, LinkNotInJsonException {
        super(category, updateListener);
        // Read once, at construction. When no next link is stored, the constructor throws, so no
        // updater exists without a URL to request.
        mNextCoversUrl = getNextCoversUrlFromDatabase(category.mId);
    }

    private String getNextCoversUrlFromDatabase(long categoryId) throws CategoryNotFoundException, LinkNotInJsonException {
        // Read from the stored category, not from the given object, whose mNextCoversUrl may be
        // stale.
        String nextCoversUrl = DatabaseHelper.getCategory(categoryId).mNextCoversUrl;
        // Null and empty both count as no next link.
        if (TextUtils.isEmpty(nextCoversUrl)) {
            throw new LinkNotInJsonException(LINK_NEXT);
        }
        return nextCoversUrl;
    }

    @Override
    protected String getCoversUrl() {
        return mNextCoversUrl;
    }
}
