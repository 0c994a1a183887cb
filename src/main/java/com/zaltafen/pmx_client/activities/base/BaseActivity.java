package com.zaltafen.pmx_client.activities.base;

import android.app.Activity;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.UiUtils;

/**
 * Plain base activity that applies the app orientation and tracks a Flurry session while visible,
 * like BaseSlidingFragmentActivity does for the sliding screens.
 */
public class BaseActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The orientation is applied on every create, including recreation after a configuration
        // change.
        UiUtils.applyAppScreenOrientation(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The session runs from onStart to onStop, so only visible time is tracked and every start
        // has a matching end.
        FlurryAgent.onStartSession(this, Branding.getFlurryKey());
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
