/*
 * Parses edition JSON, forces the known edition id onto it and links every page and widget back to
 * the edition. Unless the task is marked parse-only or already cancelled, the pages and the
 * edition row are then written inside one SQLite transaction. cancel also forwards to the
 * page-persisting callable, so a write that is under way can be told to stop.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.database.sqlite.SQLiteDatabase;

import com.zaltafen.pmx_client.callables.persistence.PersistPagesCallable;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.utils.GsonHelper;

import java.io.Reader;
import java.util.List;

/**
 * Class to persist Edition JSON in the background.
 *
 */
public class PersistEditionJsonTask extends BasePersistJsonResponseTask<Edition> {

    /** the id of the edition */
    private long mEditionId;
    /**
     * When true, persistJson writes nothing and only the parsed Edition results; set it before the
     * task runs.
     */
    private boolean mIsParseOnly;
    /**
     * Held so cancel can reach the callable while it runs; null until persisting starts.
     */
    private PersistPagesCallable mPersistPagesCallable;

    /**
     * constructor that is responsible for the creation of the object.
     *
     * @param editionId the edition id of the edition to persist
     * @param listener the task listener to be notified when the edition JSON has been persisted
     */
    public PersistEditionJsonTask(long editionId, BaseTask.TaskListener<Edition> listener) {
        super(listener);
        mEditionId = editionId;
    }

    @Override
    protected Edition parseJson(Reader responseReader) throws Exception {
        Edition edition = GsonHelper.parseEditionFromReader(responseReader);
        // Replaces any id from the JSON before pages and widgets are linked, so they all see this
        // id.
        edition.mId = mEditionId;
        setEditionToPagesAndWidgets(edition);
        return edition;
    }

    private void setEditionToPagesAndWidgets(Edition edition) {
        List<Page> pages = edition.getPages();
        for (int i = 0; i < pages.size(); i++) {
            Page p = pages.get(i);
            p.setEdition(edition);
            // Converts the 1-based position to a 0-based index: position 1 gives index 0, position
            // 3 gives index 2.
            p.mIndex = p.mPosition - 1;
            for (Widget widget : p.getWidgets()){
                widget.setPage(p);
                widget.setFallbackEditionId(edition.mId);
            }
        }
    }

    @Override
    protected void persistJson(Edition edition) {
        // Checked once; a cancel arriving after this point reaches the write only through the
        // callable's cancel.
        boolean mustPersistNow = !mIsParseOnly && !isTaskCancelled();

        if (mustPersistNow) {
            SQLiteDatabase db = DatabaseAdapter.getInstance().getWriteableDatabase();
            db.beginTransaction();
            // tryPersistPages catches its own exceptions, so a page failure still lets the edition
            // row be written and the transaction be marked successful; only an exception from
            // createOrUpdateEditionWithCurrentPage skips setTransactionSuccessful.
            try {
                tryPersistPages(edition);
                DatabaseHelper.createOrUpdateEditionWithCurrentPage(edition);
                db.setTransactionSuccessful();
            } finally {
                // In finally so the transaction always ends, committing if marked successful and
                // rolling back otherwise.
                db.endTransaction();
            }
        }
    }

    private void tryPersistPages(Edition edition) {
        try {
            mPersistPagesCallable = new PersistPagesCallable(edition.getPages(), edition.mId);
            mPersistPagesCallable.call();
        } catch (Exception e) {
            logException(":: tryPersistPages ::", e);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // Null if cancel comes before persisting began, in which case only the base cancel
        // applies.
        if (mPersistPagesCallable != null) {
            mPersistPagesCallable.cancel();
        }
    }

    public void setIsParseOnly(boolean isParseOnly) {
        mIsParseOnly = isParseOnly;
    }
}
