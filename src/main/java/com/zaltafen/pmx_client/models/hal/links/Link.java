package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * A HAL link object, {"href": "..."}.
 */
public class Link {

    @SerializedName("href")
    private String mHref;

    /**
     * Returns the href, or throws naming the link when the link is missing.
     */
    public static String getRequiredHref(Link link, String name) throws LinkNotInJsonException {
        // Only a missing link object throws; a link present without "href" yields null.
        if (link == null) {
            throw new LinkNotInJsonException(name);
        }
        return link.mHref;
    }

    /**
     * Returns the href, or null when the link is missing.
     */
    public static String getHref(Link link) {
        // Never throws; callers must accept null.
        return (link == null) ? null : link.mHref;
    }
}
