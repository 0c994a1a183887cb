package com.zaltafen.pmx_client.models.search;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the online search request: {"query": "..."}.
 */
public class SearchPhrase {

    @SerializedName("query")
    private final String mQuery;

    /**
     * A null query makes Gson leave out "query", sending "{}".
     */
    public SearchPhrase(String query) {
        mQuery = query;
    }
}
