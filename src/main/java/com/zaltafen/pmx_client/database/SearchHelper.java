/*
 * Finds text widgets whose content contains a search phrase and turns them into SearchResult
 * objects filled with cover data. A single-edition search runs synchronously against the local
 * database. An all-editions search asks the server when the network is up and online search is
 * enabled, and otherwise searches the disk on a background task; a failed server request also
 * falls back to the disk. The disk paths share mSearchPhrase, mTextWidgets and mSearchResults,
 * which initSearchHelper resets, so overlapping searches on one instance overwrite each other's
 * state. Results come back either as a return value or through SearchListener callbacks.
 */
package com.zaltafen.pmx_client.database;

import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.zaltafen.pmx_client.callables.persistence.PersistNextCoversCallable;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.interfaces.SearchListener;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SearchHelper {
    private static final String LOG_TAG = SearchHelper.class.getSimpleName();

    public static final int MIN_SEARCH_PHRASE_LENGTH = 2;

    /**
     * Phrase of the current search; it is matched case-insensitively against widget text and
     * copied into every result.
     */
    private String mSearchPhrase = "";
    /**
     * Widgets returned by the latest SQL query; the index of a widget in this list becomes its
     * SearchResult id.
     */
    private List<Widget> mTextWidgets = new ArrayList<>();
    /**
     * Collects matches during parseTextWidgetsToSearchResults and is cleared before each new
     * search.
     */
    private List<SearchResult> mSearchResults = new ArrayList<>();

    /**
     * Runs synchronously on the caller's thread. An SQLException is logged and yields an empty
     * list, so callers see the same result for a failure as for no match.
     */
    public List<SearchResult> getSearchResultsOfEdition(long editionId, String searchPhrase) {
        List<SearchResult> searchResults;
        try {
            initSearchHelper(searchPhrase);
            searchResults = querySearchInSingleEdition(editionId);
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: getSearchResultsOfEdition ::" + e, e);
            searchResults = new ArrayList<>();
        }
        return searchResults;
    }

    /**
     * Must run before each query; otherwise results from the previous search would stay in
     * mSearchResults and be returned again.
     */
    private void initSearchHelper(String searchPhrase) {
        mSearchPhrase = searchPhrase;
        mSearchResults.clear();
        mTextWidgets.clear();
    }

    /**
     * Builds a query for text widgets whose page_id is in the id subquery of this edition's pages
     * and whose content is LIKE the phrase, ordered by page_id. The LIKE test runs on raw HTML, so
     * it only pre-filters; addSearchResult rechecks every row against the rendered text.
     */
    private List<SearchResult> querySearchInSingleEdition(long editionId) throws SQLException {
        String preparedSearchPhrase = prepareSearchPhrase();

        QueryBuilder<Page, Integer> pagesQB = DatabaseAdapter.getInstance().getPagesDao().queryBuilder();
        QueryBuilder<Widget, Integer> widgetQB = DatabaseAdapter.getInstance().getWidgetsDao().queryBuilder();

        pagesQB.selectColumns("id");
        pagesQB.where().eq("edition_id", editionId);

        Where<Widget, Integer> where = widgetQB.where();
        where.and(where.in("page_id", pagesQB),
                where.eq("type", "text"),
                where.like("content", preparedSearchPhrase));
        widgetQB.orderBy("page_id", true);

        mTextWidgets = widgetQB.query();

        return parseTextWidgetsToSearchResults();
    }

    /**
     * Wraps the phrase for a substring LIKE, e.g. "tax" becomes "%tax%". A % or _ inside the
     * phrase is not escaped and therefore acts as a wildcard.
     */
    private String prepareSearchPhrase() {
        return "%" + mSearchPhrase + "%";
    }

    /**
     * Iterates by index so that each result's id matches its widget's position in the
     * page_id-ordered list, then sorts the results through Utils.sortById.
     */
    private List<SearchResult> parseTextWidgetsToSearchResults() {
        for (int i = 0; i < mTextWidgets.size(); i++) {
            tryAddSearchResult(i);
        }

        return Utils.sortById(mSearchResults, true);
    }

    /**
     * Catches every exception, such as a missing cover, so one bad widget drops only its own
     * result and the loop continues.
     */
    private void tryAddSearchResult(int position) {
        try {
            addSearchResult(position);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryAddSearchResult ::" + e, e);
        }
    }

    private void addSearchResult(int position) throws CoverNotFoundException, EditionNotFoundException,
            PageNotFoundException {
        Widget widget = mTextWidgets.get(position);
        // Renders the HTML to plain text and removes tabs and newlines before matching. For
        // example, the phrase "span" matches "<span>hi</span>" in SQL but not the text "hi", so
        // that widget is skipped. Removing newlines also joins lines, so "end\nstart" becomes
        // "endstart".
        String articleText = Html.fromHtml(widget.mContent).toString().replaceAll("\t", "").replaceAll("\n", "");

        if (isSearchPhraseContained(articleText)) {
            SearchResult searchResult = createSearchResult(position, widget);
            searchResult.mArticleText = articleText;
            searchResult.mPagePosition = widget.getPagePosition();
            searchResult.mPageId = widget.getPageId();
            searchResult.mPageIndex = widget.getPageIndex();

            mSearchResults.add(searchResult);
        }
    }

    /**
     * Empty text never matches. Both sides are lowercased, so the phrase "Tax" matches "tax".
     */
    private boolean isSearchPhraseContained(String articleText) {
        return !TextUtils.isEmpty(articleText) &&
                articleText.toLowerCase().contains(mSearchPhrase.toLowerCase());
    }

    private SearchResult createSearchResult(int position, Widget widget) throws CoverNotFoundException,
            EditionNotFoundException, PageNotFoundException {
        SearchResult searchResult = new SearchResult(position, widget.getEditionId());
        searchResult.mSearchPhrase = mSearchPhrase;
        searchResult.mTextWidgetId = widget.mId;
        searchResult.mPageId = widget.getPageId();

        addCoverInfoToSearchResult(widget, searchResult);

        return searchResult;
    }

    /**
     * Looks up the cover by the widget's edition id. A missing cover throws, and
     * tryAddSearchResult then discards the result.
     */
    private void addCoverInfoToSearchResult(Widget widget, SearchResult searchResult) throws CoverNotFoundException,
            EditionNotFoundException, PageNotFoundException {
        Cover cover = DatabaseHelper.getCover(widget.getEditionId());
        searchResult.mEditionTitle = cover.mTitle;
        searchResult.mEditionPublishedAt = cover.mPublishedAt;
        searchResult.mCoverImageUrl = cover.mImageUrl;
    }

    /**
     * The state is reset here before the branch is chosen, and the disk path resets it again on
     * its background thread.
     */
    public void searchInAllEditions(String searchPhrase, final SearchListener searchListener) {
        initSearchHelper(searchPhrase);
        if (NetworkHelper.isNetworkAvailable() && PreferencesHelper.isOnlineSearchEnabled()) {
            searchInAllEditionsAtServer(searchPhrase, searchListener);
        } else {
            searchInAllEditionsOnDiskAsync(searchPhrase, searchListener);
        }
    }

    /**
     * If the API is not initialized, the listener gets onOnlineSearchFailed first and
     * onSearchFinished later from the disk search.
     */
    private void searchInAllEditionsAtServer(final String searchPhrase, final SearchListener searchListener) {
        String searchPhraseJson = GsonHelper.parseSearchPhraseToJson(searchPhrase);

        try {
            sendSearchRequest(searchPhrase, searchListener, searchPhraseJson);
        } catch (ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
            invokeSearchFailed(searchListener);
            searchInAllEditionsOnDiskAsync(searchPhrase, searchListener);
        }
    }

    private void sendSearchRequest(final String searchPhrase, final SearchListener searchListener,
                                   String searchPhraseJson) throws ApiNotInitializedException {
        // Any response is parsed, whatever its statusCode. A parse error gives an empty list,
        // while a request failure switches to the disk search.
        ServerHelper.sendSearchRequest(searchPhraseJson, new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader reader, int statusCode) {
                handleSearchResultAsync(reader, searchListener);
            }

            @Override
            public void onResponseFailed(Exception ex) {
                Log.e(LOG_TAG, ":: onResponseFailed :: search failed with phrase: " + searchPhrase, ex);
                invokeSearchFailed(searchListener);
                searchInAllEditionsOnDiskAsync(searchPhrase, searchListener);
            }
        });
    }

    private void invokeSearchFailed(SearchListener searchListener) {
        if (searchListener != null) {
            searchListener.onOnlineSearchFailed();
        }
    }

    /**
     * Parsing and persisting run in doInBackground. AsyncTask then delivers the list to
     * onPostExecute on the main thread, where the listener is called.
     */
    private void handleSearchResultAsync(final Reader reader, final SearchListener searchListener) {
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, List<SearchResult>>() {
            @Override
            protected List<SearchResult> doInBackground(Void... params) {
                return tryGetSearchResultsFromResponse(reader);
            }

            @Override
            protected void onPostExecute(List<SearchResult> searchResults) {
                super.onPostExecute(searchResults);
                invokeSearchFinished(searchResults, searchListener);
            }
        });
    }

    private void invokeSearchFinished(List<SearchResult> searchResults, SearchListener searchListener) {
        if (searchListener != null) {
            searchListener.onSearchFinished(searchResults);
        }
    }

    /**
     * Any exception, including a failure to persist covers, turns into an empty list rather than a
     * disk fallback.
     */
    private ArrayList<SearchResult> tryGetSearchResultsFromResponse(Reader reader) {
        ArrayList<SearchResult> searchResults;
        try {
            searchResults = getSearchResultsFromResponse(reader);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getSearchResultsFromResponseIfPossible ::", e);
            searchResults = new ArrayList<>();
        }
        return searchResults;
    }

    /**
     * Covers are persisted before results are built, so if persisting throws, the search returns
     * no results at all.
     */
    private ArrayList<SearchResult> getSearchResultsFromResponse(Reader reader) throws Exception {
        CoversContainer coversContainer = GsonHelper.parseCoversContainerFromReader(reader);

        List<Cover> covers = coversContainer.getCovers();
        persistCovers(covers);
        return getSearchResultsFromCovers(covers);
    }

    private void persistCovers(List<Cover> covers) throws Exception {
        new PersistNextCoversCallable(covers).call();
    }

    private ArrayList<SearchResult> getSearchResultsFromCovers(List<Cover> covers) {
        ArrayList<SearchResult> searchResults = new ArrayList<>();
        for (Cover cover : covers) {
            searchResults.addAll(getSearchResultsFromCover(cover));
        }
        return searchResults;
    }

    /**
     * Server results carry their page position, and the edition and cover fields are copied from
     * the enclosing cover. Ids restart at 0 for each cover, so they repeat across covers. The page
     * index is the position minus one, e.g. mPagePosition 3 gives mPageIndex 2.
     */
    private ArrayList<SearchResult> getSearchResultsFromCover(Cover cover) {
        ArrayList<SearchResult> searchResults = new ArrayList<>();
        for (int i = 0; i < cover.mSearchResults.size(); i++) {
            SearchResult searchResult = cover.mSearchResults.get(i);
            searchResult.mEditionId = cover.mEditionId;
            searchResult.mId = i;
            searchResult.mSearchPhrase = mSearchPhrase;
            searchResult.mEditionTitle = cover.mTitle;
            searchResult.mEditionPublishedAt = cover.mPublishedAt;
            searchResult.mCoverImageUrl = cover.mImageUrl;
            searchResult.mPageIndex = searchResult.mPagePosition - 1;

            searchResults.add(searchResult);
        }
        return searchResults;
    }

    /**
     * Runs the disk search off the main thread and reports through onSearchFinished. It serves as
     * the fallback for both server failure paths.
     */
    private void searchInAllEditionsOnDiskAsync(final String searchPhrase, final SearchListener searchListener) {
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, List<SearchResult>>() {
            @Override
            protected List<SearchResult> doInBackground(Void... params) {
                return searchInAllEditionsOnDisk(searchPhrase);
            }

            @Override
            protected void onPostExecute(List<SearchResult> searchResults) {
                super.onPostExecute(searchResults);
                invokeSearchFinished(searchResults, searchListener);
            }
        });
    }

    /**
     * Resets state again so that nothing left from an earlier search reaches these results. An
     * SQLException is handled as in getSearchResultsOfEdition.
     */
    private List<SearchResult> searchInAllEditionsOnDisk(String searchPhrase) {
        List<SearchResult> searchResults;
        try {
            initSearchHelper(searchPhrase);
            searchResults = querySearchInAllEditions();
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: getSearchResultsOfEdition ::" + e, e);
            searchResults = new ArrayList<>();
        }
        return searchResults;
    }

    /**
     * Uses the same filter as the single-edition query but without the page subquery, so it covers
     * text widgets of every stored edition.
     */
    private List<SearchResult> querySearchInAllEditions() throws SQLException {
        String preparedQuery = prepareSearchPhrase();

        QueryBuilder<Widget, Integer> widgetQB = DatabaseAdapter.getInstance().getWidgetsDao().queryBuilder();
        Where<Widget, Integer> where = widgetQB.where();

        where.and(where.eq("type", "text"),
                where.like("content", preparedQuery));
        widgetQB.orderBy("page_id", true);

        mTextWidgets = widgetQB.query();

        return parseTextWidgetsToSearchResults();
    }
}
