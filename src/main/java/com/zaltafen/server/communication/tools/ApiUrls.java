package com.zaltafen.server.communication.tools;

/**
 * The API URLs handed out by the profile and by the user; kept as JSON in the preferences.
 */
public class ApiUrls {

    /**
     * Any field may be null or empty. ServerUrlHolder throws for those it reads; it has no getter
     * for mProfileIconUrl.
     */
    public String mProfileIconUrl;
    public String mVouchersUrl;
    public String mGCMRegisterIdUrl;
    public String mSearchUrl;

    public String mRegistrationUrl;
    public String mLoginUrl;
    public String mLogoutUrl;
    public String mGooglePurchaseUrl;
    public String mGoogleSubscriptionsUrl;
    public String mAmazonPurchaseUrl;
    public String mAmazonSubscriptionsUrl;
    public String mGoogleRestoreUrl;
    public String mAmazonRestoreUrl;
}
