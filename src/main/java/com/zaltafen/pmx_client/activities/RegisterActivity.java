/*
 * Dialog activity that shows a RegisterFragment and listens on the event bus while resumed. A
 * UserRequestSuccessEvent that arrives in that window finishes the activity.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.squareup.otto.Subscribe;
import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.signing.RegisterFragment;
import com.zaltafen.pmx_client.utils.ottoevents.UserRequestSuccessEvent;

/**
 * Dialog that shows the register form and closes once the registered user is logged in.
 */
public class RegisterActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        replaceFragment(new RegisterFragment());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the two calls paired, so events are
        // received only while the dialog is in the foreground.
        tryRegisterEventBus();
    }

    @Subscribe
    public void onUserRequestSuccess(UserRequestSuccessEvent event) {
        // Any successful user request closes the dialog; the event's contents are not read.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        tryUnregisterEventBus();
    }
}
