/*
 * Shows the login dialog, picking the fragment variant by whether branding enables registration.
 * While in the foreground it reacts to event-bus messages: a register request swaps this dialog
 * for the register dialog, and a successful user request closes it. Bus registration in onResume
 * is undone in onPause, so the subscribers fire only while the activity is resumed.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.signing.LoginFragment;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.ottoevents.ShowRegisterFragmentEvent;
import com.zaltafen.pmx_client.utils.ottoevents.UserRequestSuccessEvent;
import com.squareup.otto.Subscribe;

public class LoginActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        replaceFragment();
    }

    private void replaceFragment() {
        if (Branding.getBoolean("registration_enabled")) {
            replaceFragment(new LoginFragment());
        } else {
            replaceFragment(LoginFragment.createWithoutRegisterButton());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        tryRegisterEventBus();
    }

    @Subscribe
    public void onShowRegisterFragment(ShowRegisterFragmentEvent event) {
        // Finishes right after starting the register dialog, so the login dialog does not stay
        // underneath it.
        startActivity(getDialogIntent(RegisterActivity.class, getString(R.string.button_text_register), getString(R.string.icon_user)));
        finish();
        FlurryHelper.logEvent("kiosk_layer_register");
    }

    @Subscribe
    public void onUserRequestSuccess(UserRequestSuccessEvent event) {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        tryUnregisterEventBus();
    }
}
