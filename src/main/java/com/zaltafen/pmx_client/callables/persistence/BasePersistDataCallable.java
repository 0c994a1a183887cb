package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.models.AbstractDataObject;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Stores the data objects of a server answer (create or update each) and then deletes the stored
 * objects that the answer no longer holds. Subclasses name the DAO and may widen what is kept.
 */
public abstract class BasePersistDataCallable<T extends AbstractDataObject> implements Callable<List<T>> {

    /**
     * Also the result of call, and read by subclasses when they decide what to keep.
     */
    protected List<T> mDataObjectsFromRequest;

    public BasePersistDataCallable(List<T> dataObjectsFromRequest) {
        mDataObjectsFromRequest = dataObjectsFromRequest;
    }

    @Override
    public List<T> call() throws Exception {
        // All objects are written before any delete.
        for (T dataObject : mDataObjectsFromRequest) {
            createOrUpdateData(dataObject);
        }
        findOldDataObjectsAndDelete();
        // Returns the same list it was given.
        return mDataObjectsFromRequest;
    }

    protected abstract RuntimeExceptionDao<T, Integer> getDataObjectDao();

    protected void createOrUpdateData(T dataObjectFromRequest) {
        getDataObjectDao().createOrUpdate(dataObjectFromRequest);
    }

    /**
     * Compares against every stored object of the table.
     */
    protected void findOldDataObjectsAndDelete() {
        // The query runs after the writes, so the rows just stored are in it and kept by their id.
        findOldDataObjectsAndDelete(getDataObjectDao().queryForAll());
    }

    protected void findOldDataObjectsAndDelete(List<T> dataObjectsFromDb) {
        // Every stored row is compared with every requested object, e.g. 200 stored and 200
        // requested give 40,000 calls of keepObjectFromDb.
        for (T dataObjectFromDb : dataObjectsFromDb) {
            if (!isKeptByAnyObjectFromRequest(dataObjectFromDb)) {
                deleteDataObject(dataObjectFromDb);
            }
        }
    }

    private boolean isKeptByAnyObjectFromRequest(T dataObjectFromDb) {
        // With an empty answer this loop never runs, so every stored row is deleted and no
        // override is asked.
        for (T dataObjectFromRequest : mDataObjectsFromRequest) {
            // One match is enough; overrides may keep a row for reasons other than its id.
            if (keepObjectFromDb(dataObjectFromDb, dataObjectFromRequest)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A stored object is kept when the answer holds an object with its id.
     */
    protected boolean keepObjectFromDb(T objectFromDb, T objectFromServer) {
        return objectFromDb.getId() == objectFromServer.getId();
    }

    protected void deleteDataObject(T dataObjectToDelete) {
        getDataObjectDao().delete(dataObjectToDelete);
    }
}
