/*
 * Feeds the reader toolbar's search tab with rows from a list of SearchResult that setItems
 * replaces as a whole. Each row keeps its two text views in a ViewHolder stored as the view's tag,
 * so a recycled row skips the findViewById lookups. The page label comes from a format string, and
 * the excerpt is left to UiUtils with a fixed character count. The icon id, title and adapter type
 * tie the adapter to its toolbar button.
 */
package com.zaltafen.pmx_client.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Search results within the edition in the reader toolbar: the page and an excerpt of the article
 * around the phrase, the phrase in bold. It starts empty; results come with setItems.
 */
public class ToolbarSearchAdapter extends BaseToolbarAdapter<SearchResult> {

    /**
     * Character count handed to UiUtils.prepareTextViewForSearchResult for each row's excerpt.
     */
    private static final int RESULT_CHAR_COUNT = 40;

    /**
     * Starts as an empty list so getCount and isEmpty work before the first setItems.
     */
    private List<SearchResult> mSearchResults = new ArrayList<SearchResult>();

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
        // The row id is the result's mId, not its position.
        return getItem(position).mId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView already carries the ViewHolder tag set in
        // inflateViewAndInitHolder; only a fresh row is inflated.
        if (convertView == null) {
            convertView = inflateViewAndInitHolder(parent);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        SearchResult searchResult = getItem(position);

        // The page number is formatted into the toolbar_item_page_number string from the result's
        // mPagePosition.
        holder.mPageNumber.setText(PMXApplication.getInstance().getString(R.string.toolbar_item_page_number,
                searchResult.mPagePosition));
        UiUtils.prepareTextViewForSearchResult(searchResult, holder.mText, RESULT_CHAR_COUNT);

        return convertView;
    }

    private View inflateViewAndInitHolder(ViewGroup parent) {
        // Inflating against the parent with attachToRoot false gives the row the parent's layout
        // params without adding it; the list adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.toolbar_adapter_item_search, parent, false);
        ViewHolder holder = new ViewHolder();

        holder.mPageNumber = (TextView) view.findViewById(R.id.toolbar_adapter_search_item_page_number);
        holder.mText = (TextView) view.findViewById(R.id.toolbar_adapter_search_item_text);

        // getView casts this tag back to ViewHolder, so every row this adapter binds must come
        // from here.
        view.setTag(holder);
        return view;
    }

    @Override
    public int getToolbarIconId() {
        return R.id.toolbar_button_search;
    }

    @Override
    public String getTitle() {
        return PMXApplication.getInstance().getString(R.string.toolbar_title_search);
    }

    @Override
    public ToolbarAdapterType getAdapterType() {
        return ToolbarAdapterType.SEARCH;
    }

    @Override
    public void setItems(List<SearchResult> searchResults) {
        // The list is held by reference, not copied; notifyDataSetChanged makes the toolbar list
        // redraw its rows.
        mSearchResults = searchResults;
        notifyDataSetChanged();
    }

    @Override
    public boolean isEmpty() {
        // A null list counts as empty, as does a list with no results.
        return mSearchResults == null || mSearchResults.isEmpty();
    }

    private static class ViewHolder {
        private TextView mPageNumber;
        private TextView mText;
    }
}
