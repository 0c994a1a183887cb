/*
 * Stores the profile's external links with the default steps of BasePersistDataCallable: each link
 * from the server is created or updated, then stored links whose id the server list lacks are
 * deleted.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.models.profile.ExternalLink;

import java.util.List;

public class PersistExternalLinksCallable extends BasePersistDataCallable<ExternalLink> {

    public PersistExternalLinksCallable(List<ExternalLink> externalLinksFromRequest) {
        super(externalLinksFromRequest);
    }

    @Override
    protected RuntimeExceptionDao<ExternalLink, Integer> getDataObjectDao() {
        return DatabaseAdapter.getInstance().getExternalLinksDao();
    }
}
