/*
 * Builds the right-hand menu and shows or hides each button from branding flags and the database.
 * It then marks the first visible button with a top divider. The button order in onCreateView
 * matters, because the divider check reads the visibilities set just before it. On every resume
 * the sign-in button text is refreshed from the login state and the registration flag.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.views.IconButton;

public class RightMenuFragment extends Fragment {


    /**
     * Holds the inflated menu; the visibility helpers look up their buttons through it, so they
     * work only after onCreateView has run.
     */
    private View mLayout;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.right_menu_fragment, container, false);

        applyBrandingSettings();
        handleTopDividerVisibility();

        return mLayout;
    }

    private void applyBrandingSettings() {
        handleImprintButtonVisibilty();

        setVisibility(mLayout.findViewById(R.id.right_menu_subscription_button), getSubscriptionButtonVisibility());
        setVisibility(mLayout.findViewById(R.id.right_menu_restore_button), Branding.getVisibilityForBoolean("restore_enabled"));
        setVisibility(mLayout.findViewById(R.id.right_menu_help_button), Branding.getVisibilityForBoolean("help_enabled"));
        setVisibility(mLayout.findViewById(R.id.right_menu_signing_button), Branding.getVisibilityForBoolean("sign_in_enabled"));
        setVisibility(mLayout.findViewById(R.id.right_menu_voucher_button), Branding.getVisibilityForBoolean("voucher_enabled"));
        setVisibility(mLayout.findViewById(R.id.right_menu_sharing_button), Branding.getVisibilityForBoolean("sharing_enabled"));
    }

    /**
     * Public so the imprint button can be shown or hidden again later. It changes only that
     * button; the top divider chosen in onCreateView is not recalculated.
     */
    public void handleImprintButtonVisibilty() {
        setVisibility(mLayout.findViewById(R.id.right_menu_imprint_button), getImprintButtonVisibility());
    }

    /**
     * The imprint entry appears only when the database reports external links.
     */
    private int getImprintButtonVisibility() {
        return (DatabaseHelper.hasExternalLinks()) ? View.VISIBLE : View.GONE;
    }

    private int getSubscriptionButtonVisibility() {
        return Branding.shouldShowSubscriptionButton() ? View.VISIBLE : View.GONE;
    }

    private void setVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    /**
     * Walks the container's children in layout order and gives the top divider only to the first
     * visible IconButton. If the first button is GONE, the next visible one gets the divider.
     * Views that are not IconButtons are ignored.
     */
    private void handleTopDividerVisibility() {
        final LinearLayout buttonContainer = (LinearLayout) mLayout.findViewById(R.id.right_menu_button_container);

        for (int i = 0; i < buttonContainer.getChildCount(); i++) {
            View childView = buttonContainer.getChildAt(i);

            if (childView instanceof IconButton) {
                final IconButton iconButton = (IconButton) childView;
                if (iconButton.getVisibility() == View.VISIBLE) {
                    iconButton.showTopDivider();
                    break;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshLoginButtonText();
    }

    public void refreshLoginButtonText() {
        // The button is looked up through the activity's view tree, not mLayout, so this needs the
        // fragment attached and its layout in that activity.
        IconButton signIn_button = (IconButton) getActivity().findViewById(R.id.right_menu_signing_button);
        Boolean isRegisterEnabled = Branding.getBoolean("registration_enabled");

        signIn_button.setText(getString(getSigningButtonTitleId(isRegisterEnabled)));
    }

    /**
     * Logged-in users see logout. Otherwise the registration flag picks between "login and
     * register" and plain "login".
     */
    private int getSigningButtonTitleId(Boolean isRegisterEnabled) {
        return PreferencesHelper.isUserLoggedIn() ? R.string.button_text_logout :
                isRegisterEnabled ? R.string.button_text_login_and_register :
                        R.string.button_text_login;
    }

}
