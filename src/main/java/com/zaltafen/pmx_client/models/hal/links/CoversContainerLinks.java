package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * "_links" of a page of covers; the last page has no "next".
 */
public class CoversContainerLinks {

    @SerializedName("self")
    private Link mSelf;

    @SerializedName("next")
    private Link mNext;

    public String getSelfUrl() throws LinkNotInJsonException {
        return Link.getRequiredHref(mSelf, "self");
    }

    /**
     * Throws on the last page, which has no "next"; a present link without href returns null.
     */
    public String getNextUrl() throws LinkNotInJsonException {
        return Link.getRequiredHref(mNext, "next");
    }
}
