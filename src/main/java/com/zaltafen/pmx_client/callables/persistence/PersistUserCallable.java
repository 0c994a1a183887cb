/*
 * Applies a user answer from the server to the app's local state in a fixed order: the auth token,
 * the public user id, the user's URLs, then the subscriptions. The token goes both to preferences
 * and to ServerHelper. The URLs are merged into the stored ApiUrls, saved back and handed to
 * ServerUrlHolder. All stored subscriptions are deleted and replaced by the user's list.
 */
package com.zaltafen.pmx_client.callables.persistence;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.models.user.Subscription;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.ApiUrls;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Stores what the server tells about the user: the auth token (preferences and request headers),
 * the public user id, the user's URLs (into the stored ApiUrls and ServerUrlHolder) and the
 * user's subscriptions, which replace the stored ones.
 */
public class PersistUserCallable implements Callable<User> {
    private static final String LOG_TAG = PersistUserCallable.class.getSimpleName();

    private final User mUser;

    public PersistUserCallable(User user) {
        mUser = user;
    }

    @Override
    public User call() throws Exception {
        persistAuthToken();
        PreferencesHelper.setPublicUserId(mUser.mPublicId);
        persistUserUrls();
        persistSubscriptions();
        return mUser;
    }

    private void persistAuthToken() {
        PreferencesHelper.setAuthToken(mUser.mToken);
        // Also set on ServerHelper so that requests made by this process carry the new token.
        ServerHelper.setAuthToken(mUser.mToken);
    }

    private void persistUserUrls() {
        // Read-modify-write: the stored URLs are loaded, only the user fields are overwritten, and
        // all other fields stay as stored.
        ApiUrls apiUrls = PreferencesHelper.getApiUrls();
        setUserUrls(apiUrls);
        PreferencesHelper.setApiUrls(apiUrls);
        // Saved to preferences before ServerUrlHolder is told, so the URLs are kept even when the
        // holder throws.
        trySetApiUrls(apiUrls);
    }

    private void setUserUrls(ApiUrls apiUrls) {
        apiUrls.mRegistrationUrl = mUser.mRegistrationUrl;
        apiUrls.mLoginUrl = mUser.mLoginUrl;
        apiUrls.mLogoutUrl = mUser.mLogoutUrl;
        apiUrls.mGooglePurchaseUrl = mUser.mGooglePurchaseUrl;
        apiUrls.mGoogleSubscriptionsUrl = mUser.mGoogleSubscriptionsUrl;
        apiUrls.mAmazonPurchaseUrl = mUser.mAmazonPurchaseUrl;
        apiUrls.mAmazonSubscriptionsUrl = mUser.mAmazonSubscriptionsUrl;
        apiUrls.mGoogleRestoreUrl = mUser.mGoogleRestoreUrl;
        apiUrls.mAmazonRestoreUrl = mUser.mAmazonRestoreUrl;
    }

    private void trySetApiUrls(ApiUrls apiUrls) {
        try {
            ServerUrlHolder.setApiUrls(apiUrls);
        } catch (ApiNotInitializedException e) {
            // An ApiNotInitializedException is only logged; the URLs stay saved in preferences.
            Log.e(LOG_TAG, ":: trySetApiUrls ::" + e.getMessage());
        }
    }

    private void persistSubscriptions() {
        RuntimeExceptionDao<Subscription, Integer> subscriptionsDao = DatabaseAdapter.getInstance().getSubscriptionsDao();
        // Every stored subscription is removed first, so the user's list replaces them instead of
        // merging with them, and a plain create is enough afterwards.
        subscriptionsDao.delete(subscriptionsDao.queryForAll());
        List<Subscription> subscriptions = mUser.mSubscriptions;
        // A null list leaves no subscriptions stored.
        if (subscriptions != null) {
            for (Subscription subscription : subscriptions) {
                subscriptionsDao.create(subscription);
            }
        }
    }
}
