package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;

/**
 * "_links" of a subscription; a subscription that cannot be cancelled has no "cancellation".
 */
public class SubscriptionLinks {

    @SerializedName("cancellation")
    private Link mCancellation;

    /**
     * Returns null when the subscription has no cancellation link; never throws.
     */
    public String getCancellationUrl() {
        return Link.getHref(mCancellation);
    }
}
