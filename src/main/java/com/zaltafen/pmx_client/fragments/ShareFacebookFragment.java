package com.zaltafen.pmx_client.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.FacebookException;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.utils.Utils;

/**
 * Base for the screens that share on Facebook. Sharing goes through the installed Facebook app;
 * without the app there is nothing to share with, which is reported as a FacebookException.
 */
public class ShareFacebookFragment extends BaseFragment {

    /**
     * getClass() gives the subclass name, so log lines name the screen that shares.
     */
    protected final String LOG_TAG = getClass().getSimpleName();

    private static final String FACEBOOK_APP_PACKAGE = "com.facebook.katana";
    private static final String MIME_TYPE_TEXT_PLAIN = "text/plain";

    /**
     * Hands the sharing text about the edition to the Facebook app.
     */
    public void postOnFacebookWall(String editionTitle) throws FacebookException {
        if (!isFacebookAppInstalled()) {
            throw new FacebookException("The Facebook app is not installed");
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(MIME_TYPE_TEXT_PLAIN);
        // The package sends the intent straight to the Facebook app with no chooser. The check
        // above comes first, because startActivity throws ActivityNotFoundException when nothing
        // handles an intent.
        intent.setPackage(FACEBOOK_APP_PACKAGE);
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_edition_email_body,
                getString(R.string.app_name), editionTitle, Utils.getStoreUrl()));
        startActivity(intent);
    }

    private boolean isFacebookAppInstalled() {
        try {
            // Flags 0: only whether the package exists matters. NameNotFoundException means it is
            // not installed.
            mContext.getPackageManager().getPackageInfo(FACEBOOK_APP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
