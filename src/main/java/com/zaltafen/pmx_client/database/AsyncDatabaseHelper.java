/*
 * Runs single DatabaseHelper calls off the calling thread and hands their results back through
 * listeners. Each public method builds an anonymous AutomaticInvokerTask, which is given the
 * caller's listener, and passes it to Utils.executeBackgroundTask. The method returns nothing
 * itself: whatever doInBackground returns becomes the task's result for that listener. The methods
 * share no state, so they can be called in any order. They differ in error handling: most let
 * DatabaseHelper exceptions escape doInBackground, while the bookmark and edition methods catch
 * some of them and return null.
 */
package com.zaltafen.pmx_client.database;

import android.util.Log;

import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Utils;

import java.util.List;

public class AsyncDatabaseHelper {

    private final static String LOG_TAG = AsyncDatabaseHelper.class.getSimpleName();


    /**
     * The page is declared final because the anonymous task captures it, and the same holds for
     * every parameter read inside a doInBackground below.
     */
    public static void isPageBookmarked(final Page page, AutomatikInvokerTaskListener<Boolean> listener) {
        AutomaticInvokerTask<Boolean> task = new AutomaticInvokerTask<Boolean>(listener) {
            @Override
            protected Boolean doInBackground(Void... params) {
                // There is no try/catch here, so an exception from DatabaseHelper is not handled
                // in this class; the same is true for the plain query methods that follow.
                return DatabaseHelper.isPageBookmarked(page);
            }
        };
        Utils.executeBackgroundTask(task);
    }

    public static void getImageWidgetsOnDiskOfEdition(final long editionId, AutomatikInvokerTaskListener< List<Widget> > listener) {
        AutomaticInvokerTask< List<Widget> > task = new AutomaticInvokerTask< List<Widget> >(listener) {
            @Override
            protected List<Widget> doInBackground(Void... params) {
                return DatabaseHelper.getImageWidgetsOnDiskOfEdition(editionId);
            }
        };
        Utils.executeBackgroundTask(task);
    }

    /**
     * This differs from getImageWidgetsOnDiskOfEdition only in which DatabaseHelper query it runs;
     * the threading and listener handling are identical.
     */
    public static void getImageWidgetsOfEdition(final long editionId, AutomatikInvokerTaskListener< List<Widget> > listener) {
        AutomaticInvokerTask< List<Widget> > task = new AutomaticInvokerTask< List<Widget> >(listener) {
            @Override
            protected List<Widget> doInBackground(Void... params) {
                return DatabaseHelper.getImageWidgetsOfEdition(editionId);
            }
        };
        Utils.executeBackgroundTask(task);
    }

    public static void getPagesOfEdition(final long editionId, AutomatikInvokerTaskListener< List<Page> > listener) {
        AutomaticInvokerTask< List<Page> > task = new AutomaticInvokerTask< List<Page> >(listener) {
            @Override
            protected List<Page> doInBackground(Void... params) {
                return DatabaseHelper.getPagesOfEdition(editionId);
            }
        };
        Utils.executeBackgroundTask(task);
    }

    public static void getBookmarksOfEdition(final long editionId, AutomatikInvokerTaskListener< List<Bookmark> > listener) {

        AutomaticInvokerTask< List<Bookmark> > task = new AutomaticInvokerTask< List<Bookmark> >(listener) {
            @Override
            protected List<Bookmark> doInBackground(Void... params) {
                return DatabaseHelper.getBookmarksOfEdition(editionId);
            }
        };
        Utils.executeBackgroundTask(task);
    }

    /**
     * defaultIndex is forwarded unchanged, so what comes back when no index is stored for the
     * edition is decided inside DatabaseHelper.
     */
    public static void getLastSelectedPageIndex(final long editionId, final int defaultIndex, AutomatikInvokerTaskListener<Integer> listener) {
        AutomaticInvokerTask<Integer> task = new AutomaticInvokerTask<Integer>(listener) {
            @Override
            protected Integer doInBackground(Void... params) {
                return DatabaseHelper.getLastSelectedPageIndex(editionId, defaultIndex);
            }
        };
        Utils.executeBackgroundTask(task);
    }

    public static void setLastSelectedPageIndex(final long editionId, final int pageIndex) {
        // The task is built with a null listener, so the write is fire-and-forget: the caller gets
        // no completion callback and the Void result is always null.
        AutomaticInvokerTask<Void> task = new AutomaticInvokerTask<Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                DatabaseHelper.setLastSelectedPageIndex(editionId, pageIndex);
                return null;
            }
        };
        Utils.executeBackgroundTask(task);
    }

    public static void getSpecialInterests(AutomatikInvokerTaskListener< List<SpecialInterest> > listener) {
        AutomaticInvokerTask< List<SpecialInterest> > task = new AutomaticInvokerTask< List<SpecialInterest> >(listener) {
            @Override
            protected List<SpecialInterest> doInBackground(Void... params) {
                return DatabaseHelper.getSpecialInterests();
            }
        };
        Utils.executeBackgroundTask(task);
    }

    public static void createBookmark(final Page page, AutomatikInvokerTaskListener<Bookmark> listener) {
        AutomaticInvokerTask<Bookmark> task = new AutomaticInvokerTask<Bookmark>(listener) {
            @Override
            protected Bookmark doInBackground(Void... params) {
                // This starts as null so that a failed insert yields null as the task result; the
                // exception is only logged, so a null Bookmark is the caller's sole sign of
                // failure.
                Bookmark createdBookmark  = null;
                try {
                    createdBookmark = DatabaseHelper.createBookmark(page);
                }catch (Exception e) {
                    Log.e(LOG_TAG, ":: createBookmark ::", e);
                }
                return createdBookmark;
            }
        };
        Utils.executeBackgroundTask(task);
    }

    public static void deleteBookmark(final Page page, AutomatikInvokerTaskListener<Void> listener) {
        AutomaticInvokerTask<Void> task = new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                   // Any exception is logged and swallowed, so the task returns null whether or
                   // not the delete succeeded.
                   DatabaseHelper.deleteBookmark(page);
                }catch (Exception e) {
                    Log.e(LOG_TAG, ":: deleteBookmark ::", e);
                }
                return null;
            }
        };
        Utils.executeBackgroundTask(task);
    }


    public static void getEdition(final long editionId, AutomatikInvokerTaskListener<Edition> listener) {
        AutomaticInvokerTask<Edition> task = new AutomaticInvokerTask<Edition>(listener) {
            @Override
            protected Edition doInBackground(Void... params) {
                Edition edition = null;
                try {
                    edition = DatabaseHelper.getEdition(editionId);
                }catch (EditionNotFoundException e) {
                    Log.e(LOG_TAG, ":: getEdition ::" + e.getMessage());
                }
                return edition;
            }
        };
        Utils.executeBackgroundTask(task);
    }

    public static void deleteAllBookmarks(AutomatikInvokerTaskListener<Void> listener) {
        AutomaticInvokerTask<Void> task = new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Any exception is logged without its stack trace, and the task returns null
                    // either way.
                    DatabaseHelper.deleteAllBookmarks();
                }catch (Exception e) {
                    Log.e(LOG_TAG, ":: getEdition ::" + e.getMessage());
                }
                return null;
            }
        };
        Utils.executeBackgroundTask(task);
    }


}
