package com.zaltafen.pmx_client.activities;

import android.os.Bundle;
import android.view.View;

import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.SharingFragment;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.FlurryHelper;

/**
 * Dialog for sharing the app by e-mail, through the system chooser or on Facebook. The buttons of
 * the sharing layout call the onClickShare* handlers by name.
 */
public class SharingActivity extends BaseDialogActivity {

    /**
     * This field is kept so the Facebook click reaches the same fragment instance that was placed
     * in the dialog.
     */
    private SharingFragment mSharingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharingFragment = new SharingFragment();
        replaceFragment(mSharingFragment);
    }

    /**
     * The layout binds this handler by name, so it must stay public, return void and take one
     * View.
     */
    public void onClickShareMail(View view) {
        ActivityLauncher.launchMailForAppSharing(this);
        FlurryHelper.logEvent(FlurryHelper.EVENT_SHARE_EMAIL, FlurryHelper.VALUE_KIOSK);
    }

    public void onClickShareAll(View view) {
        ActivityLauncher.launchAppSharing(this);
        FlurryHelper.logEvent(FlurryHelper.EVENT_SHARE_ALL, FlurryHelper.VALUE_KIOSK);
    }

    public void onClickShareFacebook(View view) {
        // The fragment does the Facebook sharing. No Flurry event is logged in this handler.
        mSharingFragment.shareAppOnFacebook();
    }
}
