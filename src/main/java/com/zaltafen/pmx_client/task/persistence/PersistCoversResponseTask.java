/*
 * Parses a covers response into a CoversContainer, writes its covers linked to mCategory, then
 * copies the paging numbers and self and next links onto the category and saves it. The category
 * object passed in is changed in place. Missing links and cover write failures are logged and do
 * not stop the category from being saved.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.util.Log;

import com.zaltafen.pmx_client.callables.persistence.PersistCoversCallable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.utils.GsonHelper;

import java.io.Reader;

public class PersistCoversResponseTask extends BasePersistJsonResponseTask<CoversContainer> {
    private static final String LOG_TAG = PersistCoversResponseTask.class.getSimpleName();

    /**
     * Protected so subclasses can persist covers against the same category.
     */
    protected Category mCategory;

    public PersistCoversResponseTask(Category category, BaseTask.TaskListener<CoversContainer> listener){
        super(listener);
        mCategory = category;
    }

    @Override
    protected CoversContainer parseJson(Reader responseReader) throws Exception {
        return GsonHelper.parseCoversContainerFromReader(responseReader);
    }

    @Override
    protected void persistJson(CoversContainer coversContainer) {
        tryPersistCovers(coversContainer);
        // Runs even when the cover write failed, so paging state is saved regardless.
        updateCategory(coversContainer);
    }

    @Override
    public void cancel() { }

    private void tryPersistCovers(CoversContainer coversContainer)  {
        try {
            new PersistCoversCallable(coversContainer.getCovers(), mCategory).call();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryPersistCategoryCovers ::" + e, e);
        }
    }


    protected void updateCategory(CoversContainer coversContainer){
        // Example: a container for page 2 of 5 leaves the category with current page 2 and total
        // pages 5.
        mCategory.mCurrentPageNumber = coversContainer.mCurrentPageNumber;
        mCategory.mTotalPages = coversContainer.mTotalPages;
        // If a link is absent, the exception is logged and the category keeps its previous URL for
        // that field.
        trySetCoversUrlToCategory(coversContainer);
        trySetNextCoversUrlToCategory(coversContainer);

        // Saved only after all fields are set, so one write holds the paging numbers and the URLs
        // together.
        DatabaseHelper.createOrUpdateCategory(mCategory);
    }

    private void trySetCoversUrlToCategory(CoversContainer coversContainer) {
        try {
            mCategory.mCoversUrl = coversContainer.getSelfUrl();
        } catch (LinkNotInJsonException e) {
            Log.e(LOG_TAG, ":: trySetCoversUrlToCategory ::" + e, e);
        }
    }

    private void trySetNextCoversUrlToCategory(CoversContainer coversContainer) {
        try {
            mCategory.mNextCoversUrl = coversContainer.getNextUrl();
        } catch (LinkNotInJsonException e) {
            Log.e(LOG_TAG, ":: trySetNextCoversUrlToCategory ::" + e, e);
        }
    }
}
