/*
 * Dialog activity whose only content is an ImprintFragment, put in through the base class's
 * replaceFragment once super.onCreate has finished the dialog setup.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.ImprintFragment;

/**
 * Dialog listing the external links of the profile.
 */
public class ImprintActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        replaceFragment(new ImprintFragment());
    }
}
