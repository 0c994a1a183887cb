/*
 * Runs an app-rating screen with a rating bar, a Rate button and a "never" button. Rate reads the
 * bar and sends the user to email or to the app market depending on the score, then stores the
 * score and closes the activity. "Never" stores the current mRating and closes at once. Both paths
 * meet in persistAppRatingAndCloseDialog.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;

public class ReviewFragment extends BaseFragment {

    private static final String LOG_TAG = ReviewFragment.class.getSimpleName();

    private int mRating;

    private RatingBar mRatingBar;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.review_fragment_layout, container, false);

        initViews(layout);

        return layout;
    }

    private void initViews(View layout) {
        initRateButton(layout);
        initRateNeverButton(layout);
        initRatingBar(layout);
    }

    private void initRateButton(View layout) {
        View reviewButton = layout.findViewById(R.id.review_button);
        reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRate();
            }
        });
    }

    private void initRateNeverButton(View layout) {
        View rateNeverButton = layout.findViewById(R.id.review_never_button);
        rateNeverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                persistAppRatingAndCloseDialog();
            }
        });
    }

    private void initRatingBar(View layout) {
        mRatingBar = (RatingBar) layout.findViewById(R.id.rating_bar);
        // The bar starts at the last stored review value, so a returning user sees their previous
        // score.
        mRatingBar.setRating(PreferencesHelper.getAppReviewValue());
    }

    private void onClickRate() {
        // The cast drops any fraction, so a half-star bar value of 3.5 becomes 3 and 0.5 becomes
        // 0.
        mRating = (int) mRatingBar.getRating();
        handleRating();

        // A zero rating is not stored, and the screen stays open for one.
        if (mRating > 0) {
            persistAppRatingAndCloseDialog();
        }
    }

    /**
     * Three cases. A score of 0 or less only shows an error toast. A score of 1 or 2 opens an
     * email only when a mail client exists. Every other case, including a low score with no mail
     * client, tries the market app.
     */
    private void handleRating() {
        if (mRating <= 0) {
            toastShort(R.string.error_rate_was_not_set);

        } else if (mRating <= 2 && Utils.isMailClientInstalled(mContext)) {
            ActivityLauncher.sendRateEmail(mContext);

        } else {
            ActivityLauncher.tryStartMarketAppForRating(mContext);
        }
    }

    /**
     * On the "never" path mRating is still 0 unless an earlier Rate tap with a zero score already
     * assigned it.
     */
    private void persistAppRatingAndCloseDialog() {
        PreferencesHelper.setAppReviewed(mRating);
        finishActivity();
    }

    private void finishActivity() {
        // getActivity() returns null once the fragment is detached, so the finish call is skipped
        // then.
        if (isAdded()) {
            getActivity().finish();
        }
    }

}
