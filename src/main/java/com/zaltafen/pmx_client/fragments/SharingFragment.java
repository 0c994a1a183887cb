package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.FacebookException;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.FlurryHelper;

/**
 * Sharing buttons of the kiosk; e-mail and Facebook are shown per branding. The buttons call the
 * host activity's onClickShare* handlers.
 */
public class SharingFragment extends ShareFacebookFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sharing_fragment_layout, container, false);
        // Each branding flag becomes a View visibility, so a channel switched off in branding has
        // its button hidden.
        view.findViewById(R.id.sharing_fragment_email_button).setVisibility(Branding.getVisibilityForBoolean("sharing_email_enabled"));
        view.findViewById(R.id.sharing_fragment_facebook_button).setVisibility(Branding.getVisibilityForBoolean("sharing_facebook_enabled"));
        return view;
    }

    /**
     * A FacebookException means no Facebook app is installed, which the user is told.
     */
    public void shareAppOnFacebook() {
        try {
            postOnFacebookWall(getString(R.string.app_name));
            // Logged only after the intent was started, so a missing app is not counted as a
            // share.
            FlurryHelper.logEvent(FlurryHelper.EVENT_SHARE_FACEBOOK, FlurryHelper.VALUE_KIOSK);
        } catch (FacebookException e) {
            toastLong(R.string.toast_facebook_not_installed);
        }
    }
}
