/*
 * Requests the same covers URL as CoversUpdater but persists the answer with the category-specific
 * task.
 */
package com.zaltafen.pmx_client.updaters;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistCategoryCoversResponseTask;

/**
 * Updater for the covers of a server category (any category but "all").
 */
public class CategoryCoversUpdater extends CoversUpdater {

    public CategoryCoversUpdater(Category category, UpdateListener<CoversContainer> updateListener) {
        super(category, updateListener);
    }

    @Override
    protected BasePersistJsonResponseTask<CoversContainer> getPersistResponseTask() {
        // Passing this updater as the task listener routes the task's outcome to BaseUpdater's
        // onTaskFinished and onTaskFailed.
        return new PersistCategoryCoversResponseTask(mCategory, this);
    }
}
