/*
 * Runs a search over all editions and lists the results with sticky headers. A tap opens the
 * matching article and may log an analytics event. The phrase comes from the constructor or from
 * handleSearch(String). A search starts only once the fragment is added and the phrase is
 * non-empty. When the results arrive, the callback stores them in mSearchResults, hands them to
 * the adapter, scrolls to the top, forwards them to the optional outer listener and dismisses the
 * progress dialog. That list is also the one item clicks index into.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.SearchResultsListAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.database.SearchHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.interfaces.SearchListener;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchResultsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final String LOG_TAG = SearchResultsFragment.class.getSimpleName();


    private StickyListHeadersListView mListView;
    private SearchResultsListAdapter mListAdapter;

    private SearchListener mSearchListener;

    private String mSearchPhrase;
    private List<SearchResult> mSearchResults;




    /**
     * The empty constructor lets the framework create the fragment. The other constructor stores
     * the phrase only in a field, not in the arguments.
     */
    public SearchResultsFragment(){}

    public SearchResultsFragment(String searchPhrase){
        mSearchPhrase = searchPhrase;
    }

    public void setSearchListener(SearchListener searchListener) {
        mSearchListener = searchListener;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.search_results_fragment, container, false);

        if (layout != null) {
            initViews(layout);
        }

        return layout;
    }

    protected void initViews(View layout) {
        initListView(layout);
    }

    private void initListView(View layout) {
        mListView = (StickyListHeadersListView) layout.findViewById(R.id.search_results_list);
        mListView.setOnItemClickListener(this);
    }

    /**
     * The adapter is created here, after onCreateView has set mListView. The first search then
     * runs if a phrase was already supplied.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initListAdapter();
        handleSearch();
    }

    private void initListAdapter() {
        // The adapter starts empty; the results list is filled only when the search callback
        // arrives.
        mListAdapter = new SearchResultsListAdapter(mListView, new ArrayList<SearchResult>());
        mListView.setAdapter(mListAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click position indexes mSearchResults, the same list given to the adapter in the
        // callback, so the two must stay in step.
        SearchResult searchResult = mSearchResults.get(position);

        tryOpenEdition(searchResult);
        handleLogFlurryEvent(searchResult);
    }

    private void tryOpenEdition(SearchResult searchResult) {
        try {
            openEdition(searchResult);

        } catch (CoverNotFoundException e) {
            // A missing cover is only logged and nothing opens; the analytics check below still
            // runs.
            Log.e(LOG_TAG, ":: tryOpenEdition ::" + e, e);
        }
    }

    private void openEdition(SearchResult searchResult) throws CoverNotFoundException {
        Cover cover = DatabaseHelper.getCover(searchResult.mEditionId);
        ActivityLauncher.launchArticleActivityBySearch(mContext, cover, searchResult);
    }

    private void handleLogFlurryEvent(SearchResult searchResult) {
        String expectedEditionPathForResult = FileHelper.getPathToEdition(searchResult.mEditionId);
        // The event is logged only when the edition folder is not on disk yet, meaning opening it
        // starts a download.
        if (!FileHelper.isExisting(expectedEditionPathForResult)) {
            // The event is logged only when the edition folder is not on disk yet, meaning opening
            // it starts a download.
            HashMap<String, String> eventParams = new HashMap<>();
            eventParams.put("editionId", FlurryHelper.getEditionIdStringValue(searchResult.mEditionTitle, searchResult.mEditionId));
            FlurryHelper.logEvent("search_result_started_download", eventParams);
        }
    }


    /**
     * Replaces the stored phrase and searches again, so callers can rerun the search while the
     * fragment is showing.
     */
    public void handleSearch(String searchPhrase) {
        mSearchPhrase = searchPhrase;
        handleSearch();
    }

    private void handleSearch() {
        if (isAbleToSearch()) {
            doSearch();
        }
    }

    /**
     * Blocks searching before the fragment is attached, since the progress dialog and toasts need
     * the context. It also blocks an empty or null phrase.
     */
    private boolean isAbleToSearch() {
        return isAdded() && !TextUtils.isEmpty(mSearchPhrase);
    }

    /**
     * The progress dialog is dismissed only in onSearchFinished; onOnlineSearchFailed shows a
     * timeout toast but does not dismiss it.
     */
    private void doSearch() {
        ProgressDialogHelper.show(mContext, false);

        new SearchHelper().searchInAllEditions(mSearchPhrase, createSearchListener());

        // The offline toast depends only on the network state at the moment the search starts, not
        // on the search result.
        showToastIfNoNetwork();
    }

    private SearchListener createSearchListener() {
        return new SearchListener() {
            @Override
            public void onSearchFinished(List<SearchResult> searchResults) {
                mSearchResults = searchResults;
                mListAdapter.setSearchResults(mSearchResults);
                mListView.invalidateViews();
                scrollToTop();
                invokeSearchFinished();
                ProgressDialogHelper.dismiss();
            }

            @Override
            public void onOnlineSearchFailed() {
                toastLong(R.string.toast_search_timeout);
            }
        };
    }

    private void scrollToTop() {
        // setSelection(0) runs only when the adapter has at least one item, so an empty result
        // list is left untouched.
        if (mListAdapter.getCount() > 0)
            mListView.setSelection(0);
    }

    private void invokeSearchFinished() {
        // The outer listener is optional and gets the same list object that the adapter received.
        if (mSearchListener != null) {
            mSearchListener.onSearchFinished(mSearchResults);
        }
    }

    private void showToastIfNoNetwork() {
        if (!NetworkHelper.isNetworkAvailable()) {
            toastLong(R.string.toast_offline_search);
        }
    }

    /**
     * The event bus is registered only while the fragment is resumed and released in onPause, so
     * events arrive only between those calls.
     */
    @Override
    public void onResume() {
        super.onResume();

        tryRegisterEventBus();
    }

    @Override
    public void onPause() {
        super.onPause();

        tryUnregisterEventBus();
    }

}
