/*
 * Fetches an edition's JSON from a configurable URL and hands the response to a persistence task
 * that either stores the edition or only parses it. sendRequest and getPersistResponseTask
 * override hooks of the base updater: the first sends the request with this updater as its
 * callback, and the second builds the task that handles the response. The URL, edition id and
 * persisting flag are plain fields. They should be set before the update runs, because the task is
 * built from their values at the moment it is requested.
 */
package com.zaltafen.pmx_client.updaters;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistEditionJsonTask;
import com.zaltafen.server.communication.ServerHelper;

public class EditionUpdater extends BaseUpdater<Edition> {
    private String mEditionsJsonUrl;
    private long mEditionId;
    private boolean mIsPersistingEnabled;

    /**
     * Passes a null listener, and leaves the URL null until setEditionsJsonUrl is called.
     */
    public EditionUpdater() {
        super(null);
    }

    public EditionUpdater(String editionsJsonUrl, UpdateListener<Edition> updateListener) {
        super(updateListener);
        mEditionsJsonUrl = editionsJsonUrl;
    }

    /******************************************************************************************************
     *                                             Overrides
     ******************************************************************************************************/

    @Override
    protected void sendRequest() {
        // Skips sending when a request for the same URL is already in flight, so two updaters
        // sharing a URL cannot start duplicate downloads.
        if (!ServerHelper.isEditionJsonRequestRunning(mEditionsJsonUrl)) {
            ServerHelper.sendEditionJsonRequest(mEditionsJsonUrl, this);
        }
    }

    @Override
    protected BasePersistJsonResponseTask<Edition> getPersistResponseTask() {
        // mEditionId is 0 if setEditionId was never called, so the id should be set before the
        // response arrives.
        PersistEditionJsonTask persistEditionJsonTask = new PersistEditionJsonTask(mEditionId, this);
        // mIsPersistingEnabled defaults to false, so unless setPersistingEnabled(true) was called
        // the task only parses the JSON and stores nothing.
        persistEditionJsonTask.setIsParseOnly(!mIsPersistingEnabled);
        return persistEditionJsonTask;
    }

    /******************************************************************************************************
     *                                             Protected
     ******************************************************************************************************/

    @Override
    protected String getRequestUrl() throws InstantiationException {
        // Returns whatever URL was set, which is null for an updater built with the no-arg
        // constructor and never given a URL.
        return getEditionsJsonUrl();
    }

    /******************************************************************************************************
     *                                             Setters & Getters
     ******************************************************************************************************/

    public void setPersistingEnabled(boolean isPersistingEnabled) {
        mIsPersistingEnabled = isPersistingEnabled;
    }

    public void setEditionsJsonUrl(String editionsJsonUrl) {
        mEditionsJsonUrl = editionsJsonUrl;
    }

    public String getEditionsJsonUrl() {
        return mEditionsJsonUrl;
    }

    public void setEditionId(long editionId) {
        mEditionId = editionId;
    }

    public boolean isPersistingEnabled() {
        return mIsPersistingEnabled;
    }
}
