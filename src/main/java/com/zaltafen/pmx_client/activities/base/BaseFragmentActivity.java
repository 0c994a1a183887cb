/*
 * Base for support-library fragment activities. On create it applies the app's screen orientation,
 * and from onStart to onStop it keeps a Flurry session open under the branded key. It also offers
 * helpers that register or unregister the activity on the shared event bus. Subclasses call these
 * helpers in matching lifecycle pairs such as onResume and onPause.
 */
package com.zaltafen.pmx_client.activities.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.UiUtils;

/**
 * Support fragment activity that applies the app orientation, tracks a Flurry session while
 * visible and offers event bus registration, like BaseSlidingFragmentActivity without the menu.
 */
public class BaseFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.applyAppScreenOrientation(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, Branding.getFlurryKey());
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    protected void tryRegisterEventBus() {
        try {
            EventBusProvider.getInstance().register(this);
        } catch (Exception ex) {
            // A failed registration is logged under the subclass's simple name instead of being
            // thrown, so the lifecycle method that called it goes on.
            Log.e(getClass().getSimpleName(), ":: tryRegisterEventBus ::", ex);
        }
    }

    protected void tryUnregisterEventBus() {
        try {
            EventBusProvider.getInstance().unregister(this);
        } catch (Exception ex) {
            // Unregistering fails the same quiet way, with a log entry only.
            Log.e(getClass().getSimpleName(), ":: tryUnregisterEventBus ::", ex);
        }
    }
}
