package com.zaltafen.pmx_client.models.search;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.models.AbstractDataObject;

import java.util.Date;

/**
 * One text widget matching a search. The server sends the fields with JSON names; SearchHelper
 * fills the rest. The whole object travels as JSON in the reader's "search_result" extra.
 */
public class SearchResult extends AbstractDataObject {

    /**
     * Not sent by the server; set through the constructor or by the code that fills the result.
     */
    public long mId;

    @SerializedName("edition_id")
    public long mEditionId;

    @SerializedName("page_id")
    public long mPageId;

    /**
     * 1-based position of the page in the edition.
     */
    @SerializedName("page_position")
    public int mPagePosition;

    @SerializedName("text_widget_id")
    public long mTextWidgetId;

    @SerializedName("article_text")
    public String mArticleText;

    /**
     * 0-based index of the page, mPagePosition - 1.
     */
    public int mPageIndex;

    public String mSearchPhrase;

    public String mEditionTitle;

    public Date mEditionPublishedAt;

    public String mCoverImageUrl;

    public SearchResult() {
    }

    /**
     * Sets only the ids; page, text and edition details stay unset until filled.
     */
    public SearchResult(long id, long editionId) {
        mId = id;
        mEditionId = editionId;
    }

    @Override
    public long getId() {
        return mId;
    }
}
