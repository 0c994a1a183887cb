/*
 * Shows stored bookmarks in a sticky-header grid, lets the user delete them in delete mode, and
 * opens the reader at a bookmark's page. The adapter is built from DatabaseHelper in
 * onActivityCreated. Each deletion and each return from the reader re-reads all bookmarks and
 * updates the empty-state text. If the bookmarked page is missing, the reader opens at the
 * edition's page count instead. Delete mode turns on only when branding enables it and at least
 * one bookmark exists.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.BookmarksGridAdapter;
import com.zaltafen.pmx_client.adapters.base.BaseDeletableImageAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseDeletableGridFragment;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.List;

public class BookmarksFragment extends BaseDeletableGridFragment<Bookmark> {
    private static final String LOG_TAG = BookmarksFragment.class.getSimpleName();

    /**
     * onActivityResult refreshes the grid only for this request code.
     */
    public static final int REQUEST_CODE_OPEN_READER = 1001;

    private BookmarksGridAdapter mGridAdapter;
    private TextView mNoBookmarksText;

    public BookmarksFragment() {
        super(R.layout.bookmarks_fragment, R.id.bookmarks_grid);
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        initNoBookmarksText(view);
    }

    private void initNoBookmarksText(View view) {
        // Must be set before handleNoBookmarksTextVisibility runs, because that method uses this
        // view directly.
        mNoBookmarksText = (TextView) view.findViewById(R.id.bookmarks_fragment_no_bookmarks_text);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initBookmarksGridAdapter();
    }

    /**
     * mGridAdapter is assigned only here, and only while the fragment is added; refreshBookmarks
     * and handleNoBookmarksTextVisibility depend on it being set.
     */
    private void initBookmarksGridAdapter() {
        if (isAdded()) {
            List<Bookmark> bookmarks = DatabaseHelper.getBookmarks();

            mGridAdapter = new BookmarksGridAdapter(mGridView, bookmarks);
            mGridView.setAdapter(mGridAdapter);

            handleNoBookmarksTextVisibility();
        }
    }

    @Override
    protected void initGridView(View view) {
        super.initGridView(view);
        mGridView = (StickyGridHeadersGridView) view.findViewById(R.id.bookmarks_grid);
    }

    @Override
    public BaseDeletableImageAdapter<Bookmark> getGridAdapter() {
        return mGridAdapter;
    }

    /**
     * Deletion errors are only logged, so the count check still runs. After the last bookmark is
     * removed, delete mode is switched off.
     */
    @Override
    public void onItemClickToDelete(Bookmark bookmark) {
        tryDeleteBookmark(bookmark);
        checkIfStillBookmarksLeft();
    }

    private void tryDeleteBookmark(Bookmark bookmark) {
        try {
            deleteBookmark(bookmark);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryDeleteBookmark ::", e);
        }
    }

    private void deleteBookmark(Bookmark bookmark) throws PageNotFoundException,
            BookmarkNotFoundException, EditionNotFoundException {
        DatabaseHelper.deleteBookmark(bookmark);
        refreshBookmarks();
    }

    public void refreshBookmarks() {
        mGridAdapter.refreshBookmarks(DatabaseHelper.getBookmarks());
        handleNoBookmarksTextVisibility();
    }

    private void checkIfStillBookmarksLeft() {
        if (DatabaseHelper.getBookmarksCount() == 0) {
            disableDeleteMode();
        }
    }

    @Override
    public void onItemClick(Bookmark bookmark) {
        tryOpenEdition(bookmark);
    }

    /**
     * A missing cover or edition shows the not-published toast. A missing page opens the edition
     * at its page count instead of the bookmarked page.
     */
    private void tryOpenEdition(Bookmark bookmark) {
        try {
            openEdition(bookmark);
        } catch (CoverNotFoundException e) {
            Log.e(LOG_TAG, ":: tryOpenEdition ::", e);
            toastLong(R.string.toast_edition_not_published);
        } catch (EditionNotFoundException e) {
            Log.e(LOG_TAG, ":: tryOpenEdition ::", e);
            toastLong(R.string.toast_edition_not_published);
        } catch (PageNotFoundException e) {
            Log.e(LOG_TAG, ":: tryOpenEdition ::", e);
            tryOpenEditionOnPaymentPage(bookmark);
        }
    }

    /**
     * When the branding flag "deletion_mode_enabled" is false, this does nothing.
     */
    @Override
    public void toggleDeleteMode() {
        if (Branding.getBoolean("deletion_mode_enabled")) {
            toggleDeleteModeIfNeeded();
        }
    }

    /**
     * Loads the full bookmark list only to test whether it is empty; with no bookmarks, it shows a
     * toast instead of entering delete mode.
     */
    private void toggleDeleteModeIfNeeded() {
        if (DatabaseHelper.getBookmarks().size() > 0) {
            super.toggleDeleteMode();
        } else {
            toastLong(R.string.toast_no_bookmarks_to_delete);
        }
    }

    private void openEdition(Bookmark bookmark) throws CoverNotFoundException, PageNotFoundException,
            EditionNotFoundException {
        Cover cover = DatabaseHelper.getCover(bookmark.getEditionId());
        ActivityLauncher.launchReaderActivityOnPageForResult(getActivity(), cover, bookmark.getPageIndex(),
                REQUEST_CODE_OPEN_READER);
    }

    private void tryOpenEditionOnPaymentPage(Bookmark bookmark) {
        try {
            openEditionOnPaymentPage(bookmark);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryOpenEditionOnPaymentPage ::", e);
        }
    }

    /**
     * Passes the page count as the page index, e.g. 10 for a ten-page edition, instead of the
     * bookmark's own page index.
     */
    private void openEditionOnPaymentPage(Bookmark bookmark) throws CoverNotFoundException,
            EditionNotFoundException {
        long editionId = bookmark.getEditionId();
        Cover cover = DatabaseHelper.getCover(editionId);
        int pagesCount = (int) DatabaseHelper.getPagesCountOfEdition(editionId);
        ActivityLauncher.launchReaderActivityOnPageForResult(getActivity(), cover, pagesCount,
                REQUEST_CODE_OPEN_READER);
    }

    /**
     * The empty-state text is visible only when the adapter holds zero items.
     */
    private void handleNoBookmarksTextVisibility() {
        mNoBookmarksText.setVisibility(mGridAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Re-reads bookmarks on return from the reader for REQUEST_CODE_OPEN_READER, whatever the
     * resultCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_OPEN_READER) {
            refreshBookmarks();
        }
    }
}
