/*
 * Hosts dialog-styled screens. onCreate loads the base dialog layout, sizes the window to 80% of
 * the display width, fills the header title and icon from intent extras, and then places a
 * LoginFragment in the content container. Subclasses swap the content through the four replace
 * variants, which differ only in whether they add slide animations and a back-stack entry before
 * the shared commit helper runs. getDialogIntent builds the intent whose extras a started dialog
 * reads back in handleIntentExtras, and progress dialogs are delegated to ProgressDialogHelper.
 */
package com.zaltafen.pmx_client.activities.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.signing.LoginFragment;
import com.zaltafen.pmx_client.interfaces.ProgressDialogInterface;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.views.IconView;

public class BaseDialogActivity extends BaseFragmentActivity implements ProgressDialogInterface {

    /**
     * Extra keys written by getDialogIntent and read by handleIntentExtras, so both sides must use
     * these same constants.
     */
    public static final String INTENT_EXTRA_TITLE = "dialog_header_title";
    public static final String INTENT_EXTRA_ICON = "dialog_header_icon";

    private TextView mDialogTitle;
    private IconView mDialogTitleIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_base_layout);

        setDialogWidth();

        // Views must be looked up before the extras are applied, because handleIntentExtras writes
        // into them.
        initViews();
        handleIntentExtras(getIntent().getExtras());

        replaceFragment(new LoginFragment());
    }

    private void setDialogWidth() {
        DisplayMetrics displayMetrics = PMXApplication.getDisplayMetrics();
        // The width is 80% of the screen width, truncated to an int: a 1080 px wide display gives
        // 864 px, and the height wraps the content.
        int dialogWidth = (int) (displayMetrics.widthPixels * 0.8d);

        getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void initViews() {
        mDialogTitle = findViewById(R.id.dialog_header_title);
        mDialogTitleIcon = findViewById(R.id.dialog_header_icon);
    }

    protected void replaceFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        commitReplaceTransaction(fragment, fragmentTransaction);
    }

    protected void replaceFragmentAnimated(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // Animations are set before commitReplaceTransaction calls replace, because custom
        // animations apply only to operations added after them; the last two are the pop
        // animations.
        fragmentTransaction.setCustomAnimations(
                R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out
        );

        commitReplaceTransaction(fragment, fragmentTransaction);
    }

    protected void replaceFragmentAddBackstack(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // The back-stack entry lets Back restore the previous fragment instead of finishing the
        // activity.
        fragmentTransaction.addToBackStack(null);

        commitReplaceTransaction(fragment, fragmentTransaction);
    }

    protected void replaceFragmentAddBackstackAnimated(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        fragmentTransaction.setCustomAnimations(
                R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out
        );

        fragmentTransaction.addToBackStack(null);

        commitReplaceTransaction(fragment, fragmentTransaction);
    }

    /**
     * Every replace variant ends here, so base_dialog_content_fragment is the single container
     * that holds dialog content.
     */
    private void commitReplaceTransaction(Fragment fragment, FragmentTransaction fragmentTransaction) {
        fragmentTransaction.replace(R.id.base_dialog_content_fragment, fragment);

        fragmentTransaction.commit();
    }

    private void handleIntentExtras(Bundle extras) {
        // Without extras, the header keeps whatever the layout defines.
        if (extras != null) {
            mDialogTitle.setText(extras.getString(INTENT_EXTRA_TITLE));
            mDialogTitleIcon.setIcon(extras.getString(INTENT_EXTRA_ICON));
        }
    }

    /**
     * Builds the intent for another dialog activity; the target's handleIntentExtras reads the
     * title and icon back under the same keys.
     */
    protected Intent getDialogIntent(Class activity, String title, String iconCharacters) {
        Intent intent = new Intent(this, activity);

        intent.putExtra(INTENT_EXTRA_TITLE, title);
        intent.putExtra(INTENT_EXTRA_ICON, iconCharacters);

        return intent;
    }

    public void onClickDialogClose(View view) {
        finish();
    }

    @Override
    public void showProgressDialog() {
        ProgressDialogHelper.show(this, false);
    }

    @Override
    public void dismissProgressDialog() {
        ProgressDialogHelper.dismiss();
    }
}
