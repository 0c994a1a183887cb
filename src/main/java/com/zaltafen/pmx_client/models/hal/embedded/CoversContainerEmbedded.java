package com.zaltafen.pmx_client.models.hal.embedded;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.models.profile.Cover;

import java.util.List;

/**
 * "_embedded" of a page of covers.
 */
public class CoversContainerEmbedded {

    /**
     * Null when "covers" is absent; this class does not check it.
     */
    @SerializedName("covers")
    public List<Cover> mCovers;
}
