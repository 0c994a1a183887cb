/*
 * Shows the reader help screen in the reader's orientation and hides each help section whose
 * feature is turned off in the branding, so the help lists only the enabled features.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.UiUtils;

public class HelpReaderActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiUtils.applyReaderScreenOrientation(this);

        setContentView(R.layout.help_reader_layout);

        applyBrandingSettings();
    }

    private void applyBrandingSettings() {
        // The bookmarks section's visibility comes from the bookmarks and filter-menu flags
        // combined.
        setVisibility(findViewById(R.id.help_reader_bookmarks),
                Branding.getVisibilityForBooleanAnd("bookmarks_enabled", "filter_menu_enabled"));

        setVisibility(findViewById(R.id.help_reader_image_gallery),
                Branding.getVisibilityForBoolean("reader_image_gallery_enabled"));

        setVisibility(findViewById(R.id.help_reader_search),
                Branding.getVisibilityForBoolean("search_enabled"));

        setVisibility(findViewById(R.id.help_reader_sharing),
                Branding.getVisibilityForBoolean("sharing_enabled"));

        // The purchase section maps its boolean directly to VISIBLE or GONE, and GONE also frees
        // the section's layout space.
        setVisibility(findViewById(R.id.help_reader_purchase), Branding.isInAppPurchaseEnabled()
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Each id must exist in help_reader_layout, because the found view is used without a null
     * check.
     */
    private void setVisibility(View viewToSet, int visibility) {
        viewToSet.setVisibility(visibility);
    }

    public void onClickCloseHelp(View view) {
        finish();
    }
}
