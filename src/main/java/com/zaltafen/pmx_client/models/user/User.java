package com.zaltafen.pmx_client.models.user;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.hal.links.UserLinks;

import java.util.List;

/**
 * The user as the account, login and logout calls answer it; also the login request body.
 */
public class User {

    @SerializedName("_links")
    private UserLinks mLinks;

    @SerializedName("token")
    public String mToken;

    @SerializedName("public_id")
    public String mPublicId;

    @SerializedName("email")
    public String mEmail;

    @SerializedName("password")
    public String mPassword;

    @SerializedName("anonymous")
    public boolean mIsAnonym;

    @SerializedName("subscriptions")
    public List<Subscription> mSubscriptions;

    // Taken from the links by initSubscriptionUrlsFromJsonHalLinks; transient keeps them out of
    // the JSON.
    public transient String mRegistrationUrl;
    public transient String mLoginUrl;
    public transient String mLogoutUrl;
    public transient String mGooglePurchaseUrl;
    public transient String mGoogleSubscriptionsUrl;
    public transient String mAmazonPurchaseUrl;
    public transient String mAmazonSubscriptionsUrl;
    public transient String mGoogleRestoreUrl;
    public transient String mAmazonRestoreUrl;

    public User() {
    }

    /**
     * Request body for login; Gson sends email, password and anonymous=false, leaving out the
     * other null fields.
     */
    public User(String email, String password) {
        mEmail = email;
        mPassword = password;
    }

    /**
     * Copies the user's links, and the cancellation links of its subscriptions, into the URL
     * fields. A user without any links fails.
     */
    public void initSubscriptionUrlsFromJsonHalLinks() throws LinkNotInJsonException {
        // Only a missing "_links" throws; a single missing link leaves its URL null.
        if (mLinks == null) {
            throw new LinkNotInJsonException("user.mLinks");
        }
        mRegistrationUrl = mLinks.getRegistrationUrl();
        mLoginUrl = mLinks.getLoginUrl();
        mLogoutUrl = mLinks.getLogoutUrl();
        mGooglePurchaseUrl = mLinks.getGooglePurchaseUrl();
        mGoogleSubscriptionsUrl = mLinks.getGoogleSubscriptionsUrl();
        mAmazonPurchaseUrl = mLinks.getAmazonPurchaseUrl();
        mAmazonSubscriptionsUrl = mLinks.getAmazonSubscriptionsUrl();
        mGoogleRestoreUrl = mLinks.getGoogleRestoreUrl();
        mAmazonRestoreUrl = mLinks.getAmazonRestoreUrl();
        // Subscriptions get their cancellation URLs only through this call.
        initCancellationUrlsOfSubscriptions();
    }

    private void initCancellationUrlsOfSubscriptions() {
        if (mSubscriptions != null) {
            for (Subscription subscription : mSubscriptions) {
                subscription.initCancellationUrlFromJsonHalLinks();
            }
        }
    }

    /**
     * Serializes every non-transient field, so a user parsed from a response carries its links,
     * token and password into the JSON if set.
     */
    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
