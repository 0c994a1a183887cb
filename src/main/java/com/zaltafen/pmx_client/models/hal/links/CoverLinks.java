/*
 * Maps a cover's "_links" from JSON and hands out each href; every getter goes through
 * Link.getRequiredHref, so an absent link throws LinkNotInJsonException naming its JSON key.
 */
package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * "_links" of a cover: its image, itself and the request for its edition.
 */
public class CoverLinks {

    @SerializedName("cover")
    private Link mCover;

    @SerializedName("self")
    private Link mSelf;

    @SerializedName("edition")
    private Link mEdition;

    /**
     * Only the link object is checked, so a link present without an href still returns null.
     */
    public String getCoverUrl() throws LinkNotInJsonException {
        return Link.getRequiredHref(mCover, "cover");
    }

    public String getSelfUrl() throws LinkNotInJsonException {
        return Link.getRequiredHref(mSelf, "self");
    }

    public String getEditionRequestUrl() throws LinkNotInJsonException {
        return Link.getRequiredHref(mEdition, "edition");
    }
}
