/*
 * Shows one promotion cover as a pager page: an image, a bold title, a description and a button
 * that asks other code to open that edition. instantiateWithCover copies the cover's fields into
 * the fragment arguments. onCreate reads them back into fields, and onCreateView binds those
 * fields to the views. Because the data travels in the arguments bundle and not as a live object,
 * the page can be rebuilt from its arguments alone.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.ottoevents.OpenCoverEvent;

public class PromotionViewPagerCoverItemFragment extends BaseFragment {

    private static final String LOG_TAG = PromotionViewPagerCoverItemFragment.class.getSimpleName();


    private static final String BUNDLE_KEY_EDITION_ID = "bundle_key_edition_id";
    private static final String BUNDLE_KEY_IMAGE_URL = "bundle_key_image_url";
    private static final String BUNDLE_KEY_TITLE = "bundle_key_title";
    private static final String BUNDLE_KEY_DESCRIPTION = "bundle_key_description";

    private long mEditionId;
    private String mImageUrl;
    private String mTitle;
    private String mDesctiption;



    /**
     * Only the id, image URL, title and description are copied from the Cover, so later changes to
     * that Cover object do not reach the page.
     */
    public static PromotionViewPagerCoverItemFragment instantiateWithCover(Context caller, Cover cover) {
        PromotionViewPagerCoverItemFragment fragment = (PromotionViewPagerCoverItemFragment) instantiate(caller, PromotionViewPagerCoverItemFragment.class.getName());

        Bundle args = new Bundle();
        args.putLong(BUNDLE_KEY_EDITION_ID, cover.mEditionId);
        args.putString(BUNDLE_KEY_IMAGE_URL, cover.mImageUrl);
        args.putString(BUNDLE_KEY_TITLE, cover.mTitle);
        args.putString(BUNDLE_KEY_DESCRIPTION, cover.mDescription);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fields must be filled here, before onCreateView binds them, because the setUp
        // methods read only the fields.
        initArguments();
    }

    /**
     * Without arguments the fields keep their defaults: an edition id of 0 and null strings. A
     * missing key gives the same result, because Bundle.getLong returns 0 and getString returns
     * null.
     */
    private void initArguments() {
        Bundle args = getArguments();
        if (args != null) {
            mEditionId = args.getLong(BUNDLE_KEY_EDITION_ID);
            mImageUrl = args.getString(BUNDLE_KEY_IMAGE_URL);
            mTitle = args.getString(BUNDLE_KEY_TITLE);
            mDesctiption = args.getString(BUNDLE_KEY_DESCRIPTION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.promotion_view_pager_cover_item_layout, container, false);

        setUpImage(layout);
        setUpTexts(layout);
        setUpViewEditionButton(layout);

        return layout;
    }

    private void setUpImage(final View layout) {
        NetworkImageView imageView = (NetworkImageView) layout.findViewById(R.id.promotion_view_pager_cover_item_image);
        // The default resource is set before the URL so Volley's NetworkImageView can show the
        // default cover while the image loads, or when the URL is null or empty.
        imageView.setDefaultImageResId(R.drawable.cover_default);
        imageView.setImageUrl(mImageUrl, PMXApplication.getImageLoader());
    }

    private void setUpTexts(final View layout) {
        TextView titleView = (TextView) layout.findViewById(R.id.promotion_view_pager_cover_item_title);
        TextView descriptionView = (TextView) layout.findViewById(R.id.promotion_view_pager_cover_item_description);

        titleView.setText(mTitle);
        UiUtils.setTextBold(titleView);

        descriptionView.setText(mDesctiption);
    }

    /**
     * A tap posts an OpenCoverEvent carrying only the edition id on the shared event bus. Whatever
     * subscriber is registered there decides what opening it means.
     */
    private void setUpViewEditionButton(final View layout) {
        Button button = (Button) layout.findViewById(R.id.promotion_view_pager_cover_item_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusProvider.getInstance().post(new OpenCoverEvent(mEditionId));
            }
        });
    }

}
