/*
 * Gson fills these fields from the profile's "_embedded" object by their serialized names, and any
 * key absent from the JSON leaves its field null. The four public lists are read directly.
 * Promoted covers go through a getter that turns a missing list into a DataNotInJsonException.
 */
package com.zaltafen.pmx_client.models.hal.embedded;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.ExternalLink;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;

import java.util.List;

/**
 * "_embedded" of the profile.
 */
public class ProfileEmbedded {

    @SerializedName("categories")
    public List<Category> mCategories;

    @SerializedName("subscription_types")
    public List<SubscriptionType> mSubscriptionTypes;

    @SerializedName("special_interests")
    public List<SpecialInterest> mSpecialInterests;

    @SerializedName("external_links")
    public List<ExternalLink> mExternalLinks;

    @SerializedName("promoted_covers")
    private List<Cover> mPromotedCovers;

    /**
     * Throws only on null, from a missing key or a JSON null; an empty array gives an empty list,
     * which is returned.
     */
    public List<Cover> getPromotedCovers() throws DataNotInJsonException {
        if (mPromotedCovers == null) {
            throw new DataNotInJsonException("promoted_covers");
        }
        return mPromotedCovers;
    }
}
