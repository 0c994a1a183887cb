package com.zaltafen.pmx_client.interfaces;

import com.zaltafen.pmx_client.models.search.SearchResult;

import java.util.List;

public interface SearchListener {

    void onSearchFinished(List<SearchResult> searchResults);

    /**
     * The online search failed; the search on disk runs afterwards and ends in onSearchFinished.
     */
    void onOnlineSearchFailed();
}
