package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.search.SearchResult;

/**
 * A search result of the reader toolbar was tapped.
 */
public class ToolbarSearchResultClickedEvent {

    /**
     * The tapped result itself, kept by reference rather than copied.
     */
    public final SearchResult mSearchResult;

    public ToolbarSearchResultClickedEvent(SearchResult searchResult) {
        mSearchResult = searchResult;
    }
}
