/*
 * Shows the kiosk help screen and, right after inflating the layout, hides each help entry whose
 * feature the Branding flags turn off. Most entries map one flag to VISIBLE or GONE. Bookmarks
 * need two flags, and categories also need stored categories. The signing entry changes its text
 * depending on whether registration is on.
 */
package com.zaltafen.pmx_client.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.views.HelpDescriptionItem;

/**
 * Help screen for the kiosk. Only the help entries for features enabled
 * by the branding are shown.
 */
public class HelpKioskActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_kiosk_layout);
        applyBrandingSettings();
    }

    private void applyBrandingSettings() {
        // Each looked-up view must exist in help_kiosk_layout, because setVisibility calls
        // straight into the returned view.
        setVisibility(findViewById(R.id.help_kiosk_bookmarks), Branding.getVisibilityForBooleanAnd("bookmarks_enabled", "filter_menu_enabled"));
        setVisibility(findViewById(R.id.help_kiosk_categories), getCategoryHelpEntryVisibility());
        setVisibility(findViewById(R.id.help_kiosk_downloaded), Branding.getVisibilityForBoolean("filter_menu_enabled"));

        applySigningSettings();

        setVisibility(findViewById(R.id.help_kiosk_subscription), getVisibityForSubscriptions());
        setVisibility(findViewById(R.id.help_kiosk_voucher), Branding.getVisibilityForBoolean("voucher_enabled"));
        setVisibility(findViewById(R.id.help_kiosk_sharing), Branding.getVisibilityForBoolean("sharing_enabled"));
        setVisibility(findViewById(R.id.help_kiosk_restore), Branding.getVisibilityForBoolean("restore_enabled"));
        setVisibility(findViewById(R.id.help_kiosk_issues_icon), Branding.getVisibilityForBoolean("filter_menu_enabled"));
    }

    private int getCategoryHelpEntryVisibility() {
        // Visible only if the filter menu is enabled and the database holds at least one category;
        // with zero categories the entry is GONE.
        return Branding.getBoolean("filter_menu_enabled") && DatabaseHelper.getCategoriesCount() > 0 ? View.VISIBLE : View.GONE;
    }

    private void applySigningSettings() {
        HelpDescriptionItem signingHelpText = (HelpDescriptionItem) findViewById(R.id.help_kiosk_signing);
        setVisibility(signingHelpText, Branding.getVisibilityForBoolean("sign_in_enabled"));
        // Visibility and text are set separately, so the text is chosen even when the signing
        // entry is hidden.
        Boolean isRegisterEnabled = Branding.getBoolean("registration_enabled");
        signingHelpText.setDescriptionText(isRegisterEnabled
                ? R.string.help_kiosk_signing_login_and_register
                : R.string.help_kiosk_signing_login);
    }

    private int getVisibityForSubscriptions() {
        return Branding.shouldShowSubscriptionButton() ? View.VISIBLE : View.GONE;
    }

    private void setVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    /**
     * Public with a single View parameter, which is the signature Android requires for a layout
     * onClick handler.
     */
    public void onClickCloseHelp(View view) {
        finish();
    }
}
