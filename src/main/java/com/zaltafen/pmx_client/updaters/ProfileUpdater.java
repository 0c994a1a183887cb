/*
 * Fetches the profile and persists it with the profile task. Its request URL serves only to drop
 * the ETag when a round fails or is cancelled.
 */
package com.zaltafen.pmx_client.updaters;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistProfileResponseTask;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;

/**
 * Updater for the profile, which is served at the base server URL.
 */
public class ProfileUpdater extends BaseUpdater<Profile> {

    public ProfileUpdater(UpdateListener<Profile> updateListener) {
        super(updateListener);
    }

    @Override
    protected void sendRequest() {
        // The request helper chooses the URL itself, and this updater is passed only as the
        // listener.
        ServerHelper.sendProfileRequest(this);
    }

    @Override
    protected BasePersistJsonResponseTask<Profile> getPersistResponseTask() {
        return new PersistProfileResponseTask(this);
    }

    @Override
    protected String getRequestUrl() throws InstantiationException {
        // The URL exception is turned into the InstantiationException that BaseUpdater declares,
        // and tryRemoveETag logs it.
        try {
            return ServerUrlHolder.getBaseServerUrl();
        } catch (BaseServerUrlException e) {
            throw new InstantiationException(e.getMessage());
        }
    }
}
