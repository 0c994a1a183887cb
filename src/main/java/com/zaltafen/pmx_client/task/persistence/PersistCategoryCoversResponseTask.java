/*
 * Stores a page of category covers and then updates the category's paging state and links, doing
 * the same steps as its parent but logging a cover failure under its own tag.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.util.Log;

import com.zaltafen.pmx_client.callables.persistence.PersistCoversCallable;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.task.BaseTask;

public class PersistCategoryCoversResponseTask extends PersistCoversResponseTask {
    private static final String LOG_TAG = PersistCategoryCoversResponseTask.class.getSimpleName();

    public PersistCategoryCoversResponseTask(Category category, BaseTask.TaskListener<CoversContainer> listener){
        super(category, listener);
    }

    @Override
    protected void persistJson(CoversContainer coversContainer) {
        // A failed cover write is only logged, so updateCategory still runs and saves the
        // category.
        tryPersistCategoryCovers(coversContainer);
        updateCategory(coversContainer);
    }

    private void tryPersistCategoryCovers(CoversContainer coversContainer)  {
        try {
            new PersistCoversCallable(coversContainer.getCovers(), mCategory).call();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryPersistCategoryCovers ::" + e, e);
        }
    }
}
