/*
 * Writes one edition's pages in list order, each followed by its widgets and each widget's
 * controls. At the end it deletes the stored pages of that edition whose ids are not in the new
 * list. A cancel from another thread is seen through a volatile flag that is checked before each
 * page. A cancelled run returns early and skips the deletion, leaving the pages already written in
 * place.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.edition.WidgetControl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Stores the pages of an edition with their widgets and widget controls, then deletes the stored
 * pages of that edition the new list no longer holds. A cancel stops it before the next page.
 */
public class PersistPagesCallable implements Callable<List<Page>> {

    private final List<Page> mPages;
    private final long mEditionId;
    /**
     * Volatile so that a cancel() from another thread is seen by the loop in call.
     */
    private volatile boolean mIsCancelled;

    public PersistPagesCallable(List<Page> pages, long editionId) {
        mPages = pages;
        mEditionId = editionId;
    }

    @Override
    public List<Page> call() throws Exception {
        RuntimeExceptionDao<Page, Integer> pagesDao = DatabaseAdapter.getInstance().getPagesDao();
        for (Page page : mPages) {
            if (mIsCancelled) {
                // Returning here skips deletePagesNotInList, so a cancelled run never removes
                // stored pages.
                return mPages;
            }
            pagesDao.createOrUpdate(page);
            // Widgets are written right after their page, one page at a time.
            persistWidgets(page);
        }
        deletePagesNotInList(pagesDao);
        return mPages;
    }

    private void persistWidgets(Page page) {
        RuntimeExceptionDao<Widget, Integer> widgetsDao = DatabaseAdapter.getInstance().getWidgetsDao();
        for (Widget widget : page.getWidgets()) {
            widgetsDao.createOrUpdate(widget);
            persistWidgetControls(widget);
        }
    }

    private void persistWidgetControls(Widget widget) {
        RuntimeExceptionDao<WidgetControl, Integer> widgetControlsDao = DatabaseAdapter.getInstance().getWidgetControlsDao();
        for (WidgetControl widgetControl : widget.getWidgetControls()) {
            // Each control gets its widget's id before it is written, which links it to that
            // widget.
            widgetControl.setWidgetId(widget.mId);
            widgetControlsDao.createOrUpdate(widgetControl);
        }
    }

    private void deletePagesNotInList(RuntimeExceptionDao<Page, Integer> pagesDao) {
        // The new ids go into a set so each stored page is matched by a lookup. Example: new ids
        // {1, 2} against stored {1, 2, 3} delete page 3 only.
        Set<Long> pageIds = new HashSet<Long>();
        for (Page page : mPages) {
            pageIds.add(page.mId);
        }
        // Only pages of this edition are compared, so pages of other editions are left alone.
        for (Page pageFromDb : DatabaseHelper.getPagesOfEdition(mEditionId)) {
            if (!pageIds.contains(pageFromDb.mId)) {
                pagesDao.delete(pageFromDb);
            }
        }
    }

    /**
     * Takes effect at the next page boundary; the page being written is finished first.
     */
    public void cancel() {
        mIsCancelled = true;
    }
}
