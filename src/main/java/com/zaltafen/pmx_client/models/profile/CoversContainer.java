package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.hal.embedded.CoversContainerEmbedded;
import com.zaltafen.pmx_client.models.hal.links.CoversContainerLinks;

import java.util.List;

/**
 * One page of covers (of a category, or of a search), with its paging state and links.
 */
public class CoversContainer {

    @SerializedName("current_page")
    public int mCurrentPageNumber;

    @SerializedName("total_pages")
    public int mTotalPages;

    @SerializedName("_embedded")
    private CoversContainerEmbedded mEmbedded;

    @SerializedName("_links")
    private CoversContainerLinks mLinks;

    /**
     * Returns the covers with their URLs taken from their links. Like the promoted covers of the
     * profile, one cover without links fails the whole page.
     */
    public List<Cover> getCovers() throws DataNotInJsonException {
        // A missing list fails; an empty list is returned as is.
        if (mEmbedded == null || mEmbedded.mCovers == null) {
            throw new DataNotInJsonException("covers");
        }
        for (Cover cover : mEmbedded.mCovers) {
            // Fills the URLs on the embedded covers in place and returns that same list, so each
            // call repeats the work.
            cover.initUrlsFromJsonHalLinks();
        }
        return mEmbedded.mCovers;
    }

    public String getSelfUrl() throws LinkNotInJsonException {
        // A page without "_links" fails with the same exception as a missing self link.
        if (mLinks == null) {
            throw new LinkNotInJsonException("self");
        }
        return mLinks.getSelfUrl();
    }

    /**
     * Throws on the last page, which has no next link.
     */
    public String getNextUrl() throws LinkNotInJsonException {
        // The same exception comes for a page without "_links" and for the last page, so callers
        // cannot tell them apart.
        if (mLinks == null) {
            throw new LinkNotInJsonException("next");
        }
        return mLinks.getNextUrl();
    }
}
