package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.CategoryChooserFragment;

/**
 * First-run dialog listing the categories; the chosen one is returned as the activity result.
 */
public class CategoryChooserActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This fragment supplies all of the dialog's content; the activity only hosts it.
        replaceFragment(new CategoryChooserFragment());
    }
}
