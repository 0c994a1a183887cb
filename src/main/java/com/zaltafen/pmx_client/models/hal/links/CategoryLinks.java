package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * "_links" of a category: the first page of its covers.
 */
public class CategoryLinks {

    @SerializedName("covers")
    private Link mCovers;

    /**
     * Throws LinkNotInJsonException naming "covers" when the category JSON has no covers link.
     */
    public String getCoversUrl() throws LinkNotInJsonException {
        return Link.getRequiredHref(mCovers, "covers");
    }
}
