/*
 * Gson fills these nine links from the user's "_links"; each getter passes its link to
 * Link.getHref, so an absent link yields null instead of an exception, and
 * User.initSubscriptionUrlsFromJsonHalLinks copies every one of them into its transient URL
 * fields.
 */
package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;

/**
 * "_links" of a user. A link the server leaves out gives null; ServerUrlHolder reports it when
 * its URL is asked for.
 */
public class UserLinks {

    @SerializedName("registration")
    private Link mRegistration;

    @SerializedName("login")
    private Link mLogin;

    @SerializedName("logout")
    private Link mLogout;

    /**
     * Each store has its own purchases, subscriptions and restores link; when one is absent only
     * that URL is null and the others are unaffected.
     */
    @SerializedName("google_purchases")
    private Link mGooglePurchases;

    @SerializedName("google_subscriptions")
    private Link mGoogleSubscriptions;

    @SerializedName("amazon_purchases")
    private Link mAmazonPurchases;

    @SerializedName("amazon_subscriptions")
    private Link mAmazonSubscriptions;

    @SerializedName("google_restores")
    private Link mGoogleRestores;

    @SerializedName("amazon_restores")
    private Link mAmazonRestores;

    /**
     * A link object present without an href also gives null, so a null result does not tell the
     * two cases apart.
     */
    public String getRegistrationUrl() {
        return Link.getHref(mRegistration);
    }

    public String getLoginUrl() {
        return Link.getHref(mLogin);
    }

    public String getLogoutUrl() {
        return Link.getHref(mLogout);
    }

    public String getGooglePurchaseUrl() {
        return Link.getHref(mGooglePurchases);
    }

    public String getGoogleSubscriptionsUrl() {
        return Link.getHref(mGoogleSubscriptions);
    }

    public String getAmazonPurchaseUrl() {
        return Link.getHref(mAmazonPurchases);
    }

    public String getAmazonSubscriptionsUrl() {
        return Link.getHref(mAmazonSubscriptions);
    }

    public String getGoogleRestoreUrl() {
        return Link.getHref(mGoogleRestores);
    }

    public String getAmazonRestoreUrl() {
        return Link.getHref(mAmazonRestores);
    }
}
