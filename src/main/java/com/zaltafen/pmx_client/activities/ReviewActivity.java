/*
 * Dialog activity whose only content is a ReviewFragment, set through replaceFragment after the
 * base dialog setup in super.onCreate.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.ReviewFragment;

/**
 * Dialog that asks for an app rating.
 */
public class ReviewActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        replaceFragment(new ReviewFragment());
    }
}
