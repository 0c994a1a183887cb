package com.zaltafen.pmx_client.updaters;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistCoversResponseTask;
import com.zaltafen.server.communication.ServerHelper;

/**
 * Updater for the first page of covers of a category; the persist task records the paging state
 * and links on the given category object.
 */
public class CoversUpdater extends BaseUpdater<CoversContainer> {

    protected Category mCategory;

    public CoversUpdater(Category category, UpdateListener<CoversContainer> updateListener) {
        super(updateListener);
        mCategory = category;
    }

    @Override
    protected void sendRequest() {
        // Both the request and the ETag key go through getCoversUrl, so a subclass that overrides
        // it changes both together.
        ServerHelper.sendSimpleGetRequest(getCoversUrl(), this);
    }

    protected String getCoversUrl() {
        return mCategory.mCoversUrl;
    }

    @Override
    protected BasePersistJsonResponseTask<CoversContainer> getPersistResponseTask() {
        return new PersistCoversResponseTask(mCategory, this);
    }

    @Override
    protected String getRequestUrl() throws InstantiationException {
        // The ETag is keyed by the URL that was requested; the two must match for tryRemoveETag to
        // hit the right entry.
        return getCoversUrl();
    }
}
