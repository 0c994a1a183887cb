/*
 * Dialog activity whose only content is a SettingsFragment, set through replaceFragment after the
 * base dialog setup in super.onCreate.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.SettingsFragment;

/**
 * Dialog that shows the settings.
 */
public class SettingsActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        replaceFragment(new SettingsFragment());
    }
}
