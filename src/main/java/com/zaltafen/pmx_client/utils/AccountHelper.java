/*
 * Registers or refreshes this device's account on the server and stores the user the server
 * returns. Without a stored auth token, it first tries to reuse an old token and update that
 * account. It falls back to creating a new account when no old token exists or when that update
 * request fails. With a token, it only sends an update. A 200 or 201 response is parsed into a
 * User and persisted, and a non-anonymous user is marked as logged in, before the listener's
 * success callback runs; failures show a toast and notify the listener.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.callables.persistence.PersistUserCallable;
import com.zaltafen.pmx_client.exceptions.OldAuthTokenNotAvailableException;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.models.user.DeviceInformation;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;
import java.net.HttpURLConnection;

public class AccountHelper {
    private static final String LOG_TAG = AccountHelper.class.getSimpleName();

    /************************************************************************************************************
     * 														Public
     ************************************************************************************************************/

    public static void handleCreateAccountRequest(Context context, AccountCreationListener listener) {
        // A null or empty token takes the create path; any non-empty token is treated as a valid
        // existing account.
        if (TextUtils.isEmpty(PreferencesHelper.getAuthToken())) {
            sendCreateOrUpdateAccountRequest(context, listener);
        } else {
            sendUpdateAccountRequest(listener);
        }
    }

    private static void sendCreateOrUpdateAccountRequest(Context context, AccountCreationListener listener) {
        try {
            // Throws OldAuthTokenNotAvailableException when there is no old token. The token is
            // installed on ServerHelper before the update so that the request is sent under the
            // old account.
            String oldAuthToken = PreferencesHelper.getOldAuthTokenIfAvailable(context);
            ServerHelper.setAuthToken(oldAuthToken);
            sendUpdateOldAccountRequest(listener);
        } catch (OldAuthTokenNotAvailableException e) {
            sendCreateAccountRequest(listener);
        }
    }

    private static void sendUpdateOldAccountRequest(AccountCreationListener listener) {
        ServerHelper.sendUpdateAccountRequest(new DeviceInformation().toJsonString(), createAccountRequestListener(true, listener));
    }

    /**
     * isUpdate marks a request sent under a revived old token; when such a request fails, a fresh
     * create request is sent as a fallback.
     */
    private static RequestListener<Reader> createAccountRequestListener(final boolean isUpdate, final AccountCreationListener listener) {
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader responseReader, int statusCode) {
                tryPersistAccountInformationIfNeeded(responseReader, statusCode, listener);
            }

            @Override
            public void onResponseFailed(Exception exception) {
                // For an old-token update, the listener is told of the failure and then a create
                // request is sent, so it can receive onAccountCreationFailed followed by
                // onAccountCreatedOrUpdated.
                handleFail(R.string.toast_initial_fail, listener);
                createAccountIfUpdateFailed();
            }

            private void createAccountIfUpdateFailed() {
                if (isUpdate) {
                    sendCreateAccountRequest(listener);
                }
            }
        };
    }

    private static void tryPersistAccountInformationIfNeeded(Reader responseReader, int statusCode, AccountCreationListener listener) {
        // Any status other than 200 or 201 falls through without calling the listener, so the
        // caller gets neither success nor failure for such a response.
        switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
                tryPersistUser(responseReader, listener);
                break;
        }
    }

    private static void tryPersistUser(Reader responseReader, AccountCreationListener listener) {
        try {
            // Parse errors and exceptions from persisting both land in the catch below, so the
            // listener hears of success only when the user is both parsed and stored.
            persistUser(GsonHelper.parseUserFromReader(responseReader));
            listener.onAccountCreatedOrUpdated();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryPersistUser ::", e);
            handleFail(R.string.toast_initial_fail, listener);
        }
    }

    private static void persistUser(User user) throws Exception {
        new PersistUserCallable(user).call();
        // Login preferences are written only after the persist call returns; if it throws, they
        // stay as they were.
        loginInUserIfNeeded(user);
    }

    private static void loginInUserIfNeeded(User user) {
        // An anonymous user leaves the login flag and email untouched rather than clearing them.
        boolean isUserAnonym = user.mIsAnonym;
        if (!isUserAnonym) {
            PreferencesHelper.setUserIsLoggedIn(true);
            PreferencesHelper.setUserEmail(user.mEmail);
        }
    }

    private static void handleFail(int messageResId, AccountCreationListener listener) {
        Toaster.toastLong(messageResId);
        listener.onAccountCreationFailed();
    }

    private static void sendCreateAccountRequest(final AccountCreationListener listener) {
        ServerHelper.sendCreateAccountRequest(new DeviceInformation().toJsonString(), createAccountRequestListener(false, listener));
    }

    /**
     * Used when a token already exists. Unlike the old-token update, a failure here does not fall
     * back to creating a new account.
     */
    public static void sendUpdateAccountRequest(AccountCreationListener listener) {
        ServerHelper.sendUpdateAccountRequest(new DeviceInformation().toJsonString(),
                createUpdateAccountRequestListener(listener));
    }

    private static RequestListener<Reader> createUpdateAccountRequestListener(final AccountCreationListener listener) {
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader responseReader, int statusCode) {
                tryPersistAccountInformationIfNeeded(responseReader, statusCode, listener);
            }

            @Override
            public void onResponseFailed(Exception exception) {
                handleFail(R.string.toast_initial_fail, listener);
            }
        };
    }
}
