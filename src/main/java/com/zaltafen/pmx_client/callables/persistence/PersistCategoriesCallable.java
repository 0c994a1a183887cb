/*
 * Runs the shared store-then-prune steps of BasePersistDataCallable on the categories table, with
 * two changes. Each category is written through DatabaseHelper instead of a plain createOrUpdate,
 * and a stored category with id 0 also passes the keep check.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.Category;

import java.util.List;

/**
 * Stores the categories of the profile. The client's own "all" category (id 0) is never deleted.
 */
public class PersistCategoriesCallable extends BasePersistDataCallable<Category> {

    /**
     * The id that keepObjectFromDb always lets pass, compared against getId.
     */
    private static final long CATEGORY_ALL_ID = 0;

    public PersistCategoriesCallable(List<Category> categoriesFromRequest) {
        super(categoriesFromRequest);
    }

    @Override
    protected RuntimeExceptionDao<Category, Integer> getDataObjectDao() {
        return DatabaseAdapter.getInstance().getCategoriesDao();
    }

    @Override
    protected void createOrUpdateData(Category categoryFromRequest) {
        // keeps the stored "covers initialized" flag
        DatabaseHelper.createOrUpdateCategory(categoryFromRequest);
    }

    @Override
    protected boolean keepObjectFromDb(Category objectFromDb, Category objectFromServer) {
        // Example: stored ids {0, 3, 5} checked against server ids {3} keep 0 and 3 and delete 5.
        return super.keepObjectFromDb(objectFromDb, objectFromServer) || objectFromDb.getId() == CATEGORY_ALL_ID;
    }
}
