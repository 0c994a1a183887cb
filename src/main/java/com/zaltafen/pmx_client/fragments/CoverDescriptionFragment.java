/*
 * Shows a cover's description text in a text view. create stores the text in the arguments bundle
 * and onCreateView reads it back, so the fragment must be made through create or it finds no
 * arguments.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;

/**
 * Shows the description text of a cover.
 */
public class CoverDescriptionFragment extends BaseFragment {

    private static final String BUNDLE_KEY_DESCRIPTION = "description";

    /**
     * Arguments are kept when the framework recreates the fragment, unlike constructor parameters,
     * so the text goes into the bundle.
     */
    public static CoverDescriptionFragment create(String description) {
        CoverDescriptionFragment fragment = new CoverDescriptionFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_DESCRIPTION, description);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cover_description_fragment_layout, container, false);
        TextView descriptionText = (TextView) view.findViewById(R.id.cover_description_text);
        // Reads the text under the same key that create wrote it to.
        descriptionText.setText(getArguments().getString(BUNDLE_KEY_DESCRIPTION));
        return view;
    }
}
