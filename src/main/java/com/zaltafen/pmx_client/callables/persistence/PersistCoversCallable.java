/*
 * Persists covers from a server response through the base persistence callable, then marks the
 * category's covers as initialized once and saves the category. Before each cover is stored, it is
 * stamped with the current session id and takes its local-only fields from the stored copy; if
 * there is no stored copy, it is flagged new or not new. For old covers, the candidates are the
 * covers of the category, or of category 0 when none was given. A stored cover is also kept if its
 * edition file exists, its session matches, or it is promoted, and deleting a cover removes its
 * bookmarks first.
 */
package com.zaltafen.pmx_client.callables.persistence;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.util.List;

public class PersistCoversCallable extends BasePersistDataCallable<Cover> {

    private static final String LOG_TAG = PersistCoversCallable.class.getSimpleName();

    protected Category mCategory;

    public PersistCoversCallable(List<Cover> coversFromRequest) {
        super(coversFromRequest);
    }

    public PersistCoversCallable(List<Cover> coversFromRequest, Category category) {
        super(coversFromRequest);
        mCategory = category;
    }

    @Override
    public List<Cover> call() throws Exception {
        List<Cover> coverList = super.call();
        // handleCoverNotInDatabase reads this flag, so until it is set, unstored covers count as
        // not new. On the first sync all of them get mIsNew false; after the flag is saved, a
        // later unknown cover gets true.
        updateCategoryIfNeeded();
        return coverList;
    }

    private void updateCategoryIfNeeded() {
        if (mCategory != null && !mCategory.mAreCoversInitialized) {
            mCategory.mAreCoversInitialized = true;
            DatabaseHelper.updateCategory(mCategory);
        }
    }

    @Override
    protected RuntimeExceptionDao<Cover, Integer> getDataObjectDao() {
        return DatabaseAdapter.getInstance().getCoversDao();
    }

    @Override
    protected void createOrUpdateData(Cover coverFromRequest) {
        // shouldKeepCoverFromDb compares this stamp with the session id of stored covers.
        coverFromRequest.mSessionId = PreferencesHelper.getSessionId();
        trySetNonJsonFields(coverFromRequest);
        super.createOrUpdateData(coverFromRequest);
    }

    private void trySetNonJsonFields(Cover coverFromRequest) {
        try {
            setNonJsonFields(coverFromRequest);
        } catch (CoverNotFoundException e) {
            handleCoverNotInDatabase(coverFromRequest);
        }
    }

    protected void handleCoverNotInDatabase(Cover coverFromRequest) {
        Log.w(LOG_TAG, ":: trySetNonJsonFields :: Cover not in the database yet");
        if (mCategory != null && mCategory.mAreCoversInitialized) {
            // The Cover is new and was not available yet on the device.
            coverFromRequest.mIsNew = true;
        } else {
            // Cover is not new. This is the inital load.
            coverFromRequest.mIsNew = false;
        }
    }

    protected void setNonJsonFields(Cover coverFromRequest) throws CoverNotFoundException {
        // Keeps the locally stored edition url and promotion flag, which the server data does not
        // carry; a cover is purchased when the server reports it or the stored cover was.
        Cover coverFromDb = DatabaseHelper.getCover(coverFromRequest.mEditionId);
        coverFromRequest.mIsPurchased |= coverFromDb.mIsPurchased;
        coverFromRequest.mEditionJsonUrl = coverFromDb.mEditionJsonUrl;
        coverFromRequest.mIsPromoted = coverFromDb.mIsPromoted;
        // A cover already stored on the device is never new.
        coverFromRequest.mIsNew = false;
    }

    @Override
    protected void findOldDataObjectsAndDelete() {
        // With no category, the covers of category id 0 are the candidates.
        List<Cover> coversFromDb = DatabaseHelper.getCoversOfCategory(mCategory == null ? 0 : mCategory.mId);
        findOldDataObjectsAndDelete(coversFromDb);
    }

    @Override
    protected boolean keepObjectFromDb(Cover objectFromDb, Cover objectFromServer) {
        return super.keepObjectFromDb(objectFromDb, objectFromServer) || shouldKeepCoverFromDb(objectFromDb, objectFromServer);
    }

    protected boolean shouldKeepCoverFromDb(Cover objectFromDb, Cover objectFromServer) {
        // Any one of these keeps the stored cover: its edition file is on disk, its session id
        // equals the incoming cover's, or it is promoted.
        return FileHelper.isExisting(FileHelper.getPathToEdition(objectFromDb.mEditionId))
                || (objectFromDb.mSessionId == objectFromServer.mSessionId)
                || objectFromDb.mIsPromoted;
    }

    @Override
    protected void deleteDataObject(Cover dataObjectToDelete) {
        // The edition's bookmarks go before the cover row.
        DatabaseHelper.deleteBookmarks(dataObjectToDelete.mEditionId);
        super.deleteDataObject(dataObjectToDelete);
    }

}
