/*
 * Dialog activity that reads the cover description string from its launching intent and hands it
 * to a CoverDescriptionFragment, which becomes the dialog's whole content.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.CoverDescriptionFragment;

/**
 * Dialog showing the description text of a cover.
 */
public class CoverDescriptionActivity extends BaseDialogActivity {

    public static final String INTENT_EXTRA_COVER_DESCRIPTION = "intent_extra_cover_description";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is read once, at creation; if it is missing, getStringExtra gives null and
        // that null is handed on to the fragment.
        replaceFragment(CoverDescriptionFragment.create(getIntent().getStringExtra(INTENT_EXTRA_COVER_DESCRIPTION)));
    }
}
