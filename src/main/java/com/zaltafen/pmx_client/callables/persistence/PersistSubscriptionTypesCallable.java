/*
 * Runs the shared store-then-prune steps on the subscription types table and adds one step per
 * type. After the type row is written, DatabaseHelper updates the category ids that belong to that
 * type.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;

import java.util.List;

/**
 * Stores the subscription types of the profile together with the category ids of each type.
 */
public class PersistSubscriptionTypesCallable extends BasePersistDataCallable<SubscriptionType> {

    public PersistSubscriptionTypesCallable(List<SubscriptionType> subscriptionTypesFromRequest) {
        super(subscriptionTypesFromRequest);
    }

    @Override
    protected RuntimeExceptionDao<SubscriptionType, Integer> getDataObjectDao() {
        return DatabaseAdapter.getInstance().getSubscriptionTypesDao();
    }

    @Override
    protected void createOrUpdateData(SubscriptionType subscriptionTypeFromRequest) {
        super.createOrUpdateData(subscriptionTypeFromRequest);
        // Runs after the type row is written, so the type is already stored when its category ids
        // are updated.
        DatabaseHelper.updateCategoryIdsOfSubscriptionType(subscriptionTypeFromRequest);
    }
}
