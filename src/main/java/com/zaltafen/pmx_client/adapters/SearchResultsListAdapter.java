/*
 * List adapter for search results in a sticky-header list. Each row shows the result text, which
 * UiUtils prepares around the phrase, and the 1-based page number. Each header shows the edition
 * title. Header ids are edition ids, so neighbouring results of one edition share a header.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.UiUtils;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Search result rows (text around the phrase, phrase in bold, page number) under one sticky
 * header per edition.
 */
public class SearchResultsListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * Characters shown on each side of the phrase.
     */
    private static final int RESULT_CHAR_COUNT = 60;

    private Context mContext;
    private LayoutInflater mInflater;
    private List<SearchResult> mSearchResults;

    public SearchResultsListAdapter(StickyListHeadersListView listView, List<SearchResult> searchResults) {
        // The context comes from the list view and is used both for inflating and for the string
        // resources.
        mContext = listView.getContext();
        mInflater = LayoutInflater.from(mContext);
        mSearchResults = searchResults;
    }

    public void setSearchResults(List<SearchResult> searchResults) {
        // Replacing the list and notifying rebinds the rows and headers from the new results.
        mSearchResults = searchResults;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSearchResults.size();
    }

    @Override
    public SearchResult getItem(int position) {
        return mSearchResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id does not follow a result into a new result set.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are reused when possible, but their child views are looked up again on every bind
        // because no holder is kept.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.search_results_row, parent, false);
        }
        SearchResult searchResult = getItem(position);
        TextView text = (TextView) convertView.findViewById(R.id.search_results_row_text);
        TextView pageNumber = (TextView) convertView.findViewById(R.id.search_results_row_page_number);
        UiUtils.prepareTextViewForSearchResult(searchResult, text, RESULT_CHAR_COUNT);
        // mPageIndex is 0-based, so index 4 shows as page 5.
        pageNumber.setText(mContext.getString(R.string.search_results_row_page_number, searchResult.mPageIndex + 1));
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Results of one edition must sit next to each other to appear under a single header.
        return getItem(position).mEditionId;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.search_results_header, parent, false);
        }
        TextView title = (TextView) convertView.findViewById(R.id.search_results_header_title);
        // The title is read from the row's own result, so no lookup is needed.
        title.setText(getItem(position).mEditionTitle);
        return convertView;
    }
}
