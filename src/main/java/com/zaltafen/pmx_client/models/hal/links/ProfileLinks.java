/*
 * Holds the profile's "_links" as Gson fills them and turns each into its URL on request. Each
 * getter throws LinkNotInJsonException with its own JSON key when that link is absent, so a
 * missing link fails only the URL asked for, not the whole object.
 */
package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * "_links" of the profile.
 */
public class ProfileLinks {

    @SerializedName("icon")
    private Link mIcon;

    @SerializedName("covers")
    private Link mCovers;

    @SerializedName("vouchers")
    private Link mVouchers;

    @SerializedName("push_tokens")
    private Link mPushTokens;

    @SerializedName("search")
    private Link mSearch;

    public String getIconUrl() throws LinkNotInJsonException {
        return Link.getRequiredHref(mIcon, "icon");
    }

    public String getCoversUrl() throws LinkNotInJsonException {
        return Link.getRequiredHref(mCovers, "covers");
    }

    public String getVouchersUrl() throws LinkNotInJsonException {
        return Link.getRequiredHref(mVouchers, "vouchers");
    }

    /**
     * The push registration URL is read from the "push_tokens" key, not from a key matching this
     * getter's name.
     */
    public String getGCMRegisterIdUrl() throws LinkNotInJsonException {
        return Link.getRequiredHref(mPushTokens, "push_tokens");
    }

    public String getSearchUrl() throws LinkNotInJsonException {
        return Link.getRequiredHref(mSearch, "search");
    }
}
