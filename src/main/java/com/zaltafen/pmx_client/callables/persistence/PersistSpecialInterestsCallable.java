/*
 * Stores the profile's special interests with the default steps of BasePersistDataCallable: each
 * one from the server is created or updated, then stored ones whose id the server list lacks are
 * deleted.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;

import java.util.List;

public class PersistSpecialInterestsCallable extends BasePersistDataCallable<SpecialInterest> {

    public PersistSpecialInterestsCallable(List<SpecialInterest> specialInterestsFromRequest) {
        super(specialInterestsFromRequest);
    }

    @Override
    protected RuntimeExceptionDao<SpecialInterest, Integer> getDataObjectDao() {
        return DatabaseAdapter.getInstance().getSpecialInterestsDao();
    }
}
