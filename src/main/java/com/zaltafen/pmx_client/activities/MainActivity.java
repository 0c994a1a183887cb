/*
 * The main kiosk screen: a sliding-menu activity with a filter menu on the left (only when
 * branding enables it), a user menu on the right, and a middle area whose fragment is swapped
 * between a covers grid, bookmarks and search results. Three pieces of state drive what the middle
 * shows and the filter title: mFilterMode, mSelectedCategoryId (persisted through
 * PreferencesHelper) and mSearchPhrase. onCreate builds the screen in a fixed order, and onResume
 * asks the server for a profile update whose success reruns setUpKiosk. Otto @Subscribe methods
 * receive cover-info and grid-scroll events only between onResume and onPause. Logout sends a
 * server request, then deletes downloads and bookmarks, bumps the session id, drops the profile
 * ETag and refetches the profile.
 */
package com.zaltafen.pmx_client.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseSlidingFragmentActivity;
import com.zaltafen.pmx_client.callables.persistence.PersistUserCallable;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.exceptions.CategoryNotFoundException;
import com.zaltafen.pmx_client.fragments.BookmarksFragment;
import com.zaltafen.pmx_client.fragments.CoversFragment;
import com.zaltafen.pmx_client.fragments.LeftMenuFragment;
import com.zaltafen.pmx_client.fragments.RightMenuFragment;
import com.zaltafen.pmx_client.fragments.SearchResultsFragment;
import com.zaltafen.pmx_client.interfaces.OnCategoryClickListener;
import com.zaltafen.pmx_client.interfaces.SearchListener;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.listener.LayoutPreparedListener;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.models.user.DeviceInformation;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.updaters.ProfileUpdater;
import com.zaltafen.pmx_client.utils.AccountHelper;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.DialogHelper;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.inappbilling.GoogleInAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.CoverGridSrolledAtTopEvent;
import com.zaltafen.pmx_client.utils.ottoevents.CoverGridSrolledToBottomEvent;
import com.zaltafen.pmx_client.utils.ottoevents.CoverInfoEvent;
import com.zaltafen.pmx_client.utils.ottoevents.DisableDeleteModeEvent;
import com.zaltafen.pmx_client.views.IconButton;
import com.zaltafen.pmx_client.views.IconView;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;
import com.squareup.otto.Subscribe;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * The Main Activity of the Application.
 */
public class MainActivity extends BaseSlidingFragmentActivity implements OnCategoryClickListener, SearchListener, SlidingMenu.OnOpenedListener {

    // ******************
    // Logging
    // ******************
    
    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    // ******************
    // Constants
    // ******************

    private static final String BUNDLE_KEY_FILTER_MODE = "filter_mode";
    /**
     * Keys for the values onSaveInstanceState writes. initSavedInstanceState restores the mode and
     * the phrase from them, while initFilterMode reads the category id from PreferencesHelper.
     */
    private static final String BUNDLE_KEY_SEARCH_PHRASE = "search_phrase";
    private static final String BUNDLE_KEY_SELECTED_CATEGORY = "selected_category";

    /**
     * Intent extra holding the push message text, read by handlePushNotificationIntent from both
     * onCreate and onNewIntent.
     */
    public static final String INTENT_KEY_PUSH_MESSAGE = "push_message";
    /**
     * Request code for the category chooser started by handleShowInitalCategoryChooser.
     * handleSelectedCategory applies a returned category only when this code and RESULT_OK both
     * match.
     */
    public static final int CATEGORY_REQUEST_CODE = 789;
    
    // ******************
    // Fields
    // ******************
    
    private EditText mSearchInput;
    /**
     * Its selected state follows the search input's focus, through the focus listener set in
     * initSearchInput.
     */
    private IconView mSearchInputIcon;
    /**
     * Text taken from the search input when a search is submitted, or restored from saved state.
     * handleSearchPhrase accepts it only when it is longer than two characters.
     */
    private String mSearchPhrase;
    /**
     * Its visibility is set once from the "search_enabled" branding flag.
     */
    private RelativeLayout mSearchInputContainer;

    // ******************
    // Menu Fragments
    // ******************

    private LeftMenuFragment mLeftMenuFragment;
    /**
     * Looked up by fragment id in initRightMenuFragment; used to refresh the imprint button and
     * the login button text.
     */
    private RightMenuFragment mRightMenuFragment;
    /**
     * The fragment currently shown in middle_menu_fragment. It is assigned only in
     * replaceMiddleFragment, and many methods branch on its runtime type to decide whether to
     * reuse it or replace it.
     */
    private Fragment mMiddleFragment;

    // ******************
    // Filter Fields
    // ******************
    
    private FilterMode mFilterMode;
    
    /**
     * 0 means no category is selected (mode ALL or a category-free filter). Any other value is a
     * category id, which setUpKiosk resets to 0 when the database no longer has it.
     */
    private long mSelectedCategoryId;
    
    // ******************
    // Sliding Menu
    // ******************
    
    private SlidingMenu mSlidingMenu;

    // ******************
    // Pull Down Animation Fields
    // ******************
    
    private boolean mIsKioskHeaderOut;
    /**
     * Container height measured once after the first layout, and 0 until then.
     * animateKioskHeaderOut uses it as the base for the enlarged height, and the slide-in restores
     * it. mIsKioskHeaderOut records which of the two positions the header has been sent to.
     */
    private int mMainContainerHeight;

    // ******************
    // Lifecycle
    // ******************
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The content view must be set first, because the init methods below look up views by id.
        setContentView(R.layout.activity_main);
        // The view behind the content uses a separate layout from the menus attached in
        // initSlidingMenu.
        setBehindContentView(R.layout.empty_middle_menu_fragment);
        // Restores the server API URLs from preferences before anything in this activity can
        // contact the server.
        tryInitServerApiUrlsIfNeeded();
        // Derives the mode from the stored category id. initSavedInstanceState runs next so that a
        // restored mode overrides this default.
        initFilterMode();
        initSavedInstanceState(savedInstanceState);
        // The left and right menu layouts are attached here, before the two menu fragments are
        // looked up by id.
        initSlidingMenu();
        // Has to run before initMiddleMenuFragment, because restoring SEARCH_RESULTS mode calls
        // hideDeleteButton on mLeftMenuFragment.
        initLeftMenuFragment();
        initRightMenuFragment();
        initMiddleMenuFragment();
        initSearchInput();
        // Runs after the middle fragment is chosen, because shouldHideFilterTitle checks the type
        // of mMiddleFragment.
        initFilterTitle();
        // The height is recorded later, once layout has happened, not during this call.
        initMainContainerHeight();
        applyBrandingSettings();
        // A push notification may also start the activity; its message comes with this intent.
        handlePushNotificationIntent(getIntent());
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // After this, Otto events such as cover-info clicks and scroll notifications stop reaching
        // this activity until onResume registers it again.
        tryUnregisterEventBus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration comes first so that events posted while the profile update runs are
        // received.
        tryRegisterEventBus();
        // Leads either to the retry dialog (no auth token) or to a profile request when a network
        // is available.
        handleRequestProfileUpdate();
        dismissKeyboard();
        // Also seeds the first review-ask time on the very first resume.
        showReviewDialogIfTimePassed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles a push message arriving while the activity already exists.
        handlePushNotificationIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs first and can replace mMiddleFragment when a category comes back from the chooser,
        // so the forwarding below reaches the fragment that is current after that.
        handleSelectedCategory(requestCode, resultCode, data);
        mMiddleFragment.onActivityResult(requestCode, resultCode, data);
        mLeftMenuFragment.onActivityResult(requestCode, resultCode, data);
        // Lets the Google billing helper finish a purchase flow whose result comes back through
        // this activity.
        tryHandleGooglePurchaseIntent(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back while search results are shown returns to all editions instead of leaving the
        // activity.
        if (mMiddleFragment instanceof SearchResultsFragment) {
            disableSearchFragment();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing service bindings held by the shared InAppBillingHelper instance.
        InAppBillingHelper.getInstance().unbindServices();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored by enum name so that FilterMode.valueOf can map it back on restore. mFilterMode
        // is set in initFilterMode, so it is not null here.
        outState.putString(BUNDLE_KEY_FILTER_MODE, mFilterMode.name());
        outState.putString(BUNDLE_KEY_SEARCH_PHRASE, mSearchPhrase);
        outState.putLong(BUNDLE_KEY_SELECTED_CATEGORY, mSelectedCategoryId);
        super.onSaveInstanceState(outState);
    }

    // ******************
    // Initial server api URLs
    // ******************

    private void tryInitServerApiUrlsIfNeeded() {
        try {
            // A failure is only logged and onCreate continues. handleRequestProfileUpdate later
            // shows the retry dialog when preferences hold no API URLs.
            initServerApiUrlsIfNeeded();
        } catch (ApiNotInitializedException e) {
            DebugLogger.e(e.getMessage());
        }
    }

    private void initServerApiUrlsIfNeeded() throws ApiNotInitializedException {
        // Leaves URLs that are already set in the holder untouched and fills them from preferences
        // only when missing.
        if (!ServerUrlHolder.isApiUrlsSet()) {
            ServerUrlHolder.setApiUrls(PreferencesHelper.getApiUrls());
        }
    }

    // ******************
    // Filter Mode
    // ******************
    
    private void initFilterMode() {
        mSelectedCategoryId = PreferencesHelper.getSelectedCategoryId();
        // For example, a stored id of 0 gives ALL and a stored id of 42 gives CATEGORIES.
        mFilterMode = (mSelectedCategoryId == 0) ? FilterMode.ALL : FilterMode.CATEGORIES;
    }
    
    private void initSavedInstanceState(Bundle savedInstanceState) {
        // A null bundle means a fresh start, so the values from initFilterMode stay.
        if (savedInstanceState != null) {
            String filterModeName = savedInstanceState.getString(BUNDLE_KEY_FILTER_MODE);
            // onSaveInstanceState wrote mFilterMode.name(), so this maps back to the same
            // constant.
            mFilterMode = FilterMode.valueOf(filterModeName);
            mSearchPhrase = savedInstanceState.getString(BUNDLE_KEY_SEARCH_PHRASE);
        }
    }

    // ******************
    // Sliding Menu Initialization
    // ******************
    
    private void initSlidingMenu() {
        mSlidingMenu = getSlidingMenu();
        // Chooses between a two-sided and a right-only menu mode before the menus are attached.
        setMenuModeByBranding();
        mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        mSlidingMenu.setMenu(R.layout.left_menu_layout);
        mSlidingMenu.setSecondaryMenu(R.layout.right_menu_layout);
        // The content fades by this fraction as a menu slides open.
        mSlidingMenu.setFadeDegree(0.35f);
        // Lets a swipe anywhere on the content open a menu.
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        mSlidingMenu.setSecondaryShadowDrawable(R.drawable.shadowright);
        mSlidingMenu.setShadowWidth(15);
        mSlidingMenu.setShadowDrawable(R.drawable.shadow);
        // onOpened, below, runs each time either menu finishes opening.
        mSlidingMenu.setOnOpenedListener(this);
    }
    
    private void setMenuModeByBranding() {
        // applyBrandingSettings uses the same flag to hide the toolbar icon that opens the left
        // menu.
        if (Branding.getBoolean("filter_menu_enabled")) {
            mSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
        } else {
            mSlidingMenu.setMode(SlidingMenu.RIGHT);
        }
    }

    private void initMiddleMenuFragment() {
        // Called at startup and again after each profile update, so each branch reuses the current
        // fragment when its type already fits. A mode not listed falls to default and leaves the
        // middle unchanged.
        switch (mFilterMode) {
            case ALL:
                // ALL is shown as the covers of category 0.
                handleShowCoversOfCategory(0);
                break;
            case DOWNLOADED:
            case PURCHASED:
                // These modes filter covers without a category: the existing CoversFragment is
                // told the mode, or a new one is built with category 0.
                handleShowCoversWithoutCategory();
                break;
            case CATEGORIES:
                handleShowCoversOfCategory(mSelectedCategoryId);
                break;
            case BOOKMARKS:
                showBookmarksFragment();
                break;
            case SEARCH_RESULTS:
                showSearchResultsFragment();
                break;
            default:
                break;
        }
    }

    // ******************
    // Bookmarks Fragment
    // ******************
    
    private void showBookmarksFragment() {
        // Keeps an already shown bookmarks fragment and its state instead of rebuilding it.
        if (!(mMiddleFragment instanceof BookmarksFragment)) {
            BookmarksFragment bookmarksFragment = new BookmarksFragment();
            replaceMiddleFragment(bookmarksFragment);        
        }
    }

    // ******************
    // Replacing Middle Fragment
    // ******************

    private void replaceMiddleFragment(Fragment newFragment) {
        // FragmentTransaction.commit() is asynchronous, yet mMiddleFragment is updated at once, so
        // type checks right after this call already see the new fragment.
        replaceFragment(R.id.middle_menu_fragment, newFragment);
        mMiddleFragment = newFragment;
    }

    private void replaceFragment(int fragmentContainerId, Fragment newFragment) {
        getSupportFragmentManager()
            .beginTransaction()
            .replace(fragmentContainerId, newFragment)
            .commit();
    }

    // ******************
    // Covers Fragment
    // ******************
    
    private void showCoversFragment(long categoryId) {
        // The new fragment takes the current mFilterMode, so callers set the mode before reaching
        // here.
        CoversFragment newCoversFragment = new CoversFragment(mFilterMode, categoryId);
        replaceMiddleFragment(newCoversFragment);
    }

    // ******************
    // Search Fragment
    // ******************
    
    private void showSearchResultsFragment() {
        // Keeps an existing search fragment, because handleShowSearchResultsFragment reruns the
        // search on it instead.
        if (!(mMiddleFragment instanceof SearchResultsFragment)) {
            SearchResultsFragment searchResultFragment = new SearchResultsFragment(mSearchPhrase);
            // Makes this activity the receiver of onSearchFinished and onOnlineSearchFailed.
            searchResultFragment.setSearchListener(this);
            replaceMiddleFragment(searchResultFragment);
            // The left menu's delete button stays hidden while results are shown;
            // handleSearchClosed shows it again.
            hideDeleteButton();
        }
    }

    private void hideDeleteButton() {
        mLeftMenuFragment.hideDeleteButton();
    }

    // ******************
    // Left Menu Fragment
    // ******************
    
    private void initLeftMenuFragment() {
        mLeftMenuFragment = (LeftMenuFragment) getSupportFragmentManager().findFragmentById(R.id.left_menu_fragment);
        // Routes category button clicks in the left menu to onCategoryClick.
        mLeftMenuFragment.setOnCategoryClickListener(this);
    }

    // ******************
    // Right Menu Fragment
    // ******************

    private void initRightMenuFragment() {
        mRightMenuFragment = (RightMenuFragment) getSupportFragmentManager().findFragmentById(R.id.right_menu_fragment);
    }

    // ******************
    // Search Input
    // ******************

    private void initSearchInput() {
        mSearchInputContainer = (RelativeLayout) findViewById(R.id.search_field_container);
        // Hides or shows the whole search field according to the "search_enabled" branding flag.
        mSearchInputContainer.setVisibility(Branding.getVisibilityForBoolean("search_enabled"));
        mSearchInputIcon = (IconView) findViewById(R.id.kiosk_toolbar_search_icon);
        mSearchInput = (EditText) findViewById(R.id.kiosk_toolbar_search_input);
        mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action triggers a search. Other actions return false
                // so the default handling continues.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mSearchPhrase = mSearchInput.getText().toString();
                    handleSearchPhrase();
                    handled = true;
                }
                return handled;
            }
        });
        mSearchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mSearchInputIcon.setSelected(hasFocus);
                if (hasFocus) {
                    // Entering the search field leaves delete mode in the covers or bookmarks
                    // grid.
                    disableDeleteModeInMiddleFragment();
                }
            }
        });
        // Starts without focus so the keyboard does not open on its own.
        mSearchInput.clearFocus();
    }

    private void disableDeleteModeInMiddleFragment() {
        // Only covers and bookmarks fragments have a delete mode; for search results nothing
        // happens.
        if (mMiddleFragment instanceof CoversFragment) {
            ((CoversFragment) mMiddleFragment).disableDeleteMode();
        } else if (mMiddleFragment instanceof BookmarksFragment) {
            ((BookmarksFragment) mMiddleFragment).disableDeleteMode();
        }
    }

    // ******************
    // Filter Title
    // ******************
    
    private void initFilterTitle() {
        // SEARCH_RESULTS has no case here, so the title stays untouched in that mode until
        // onSearchFinished sets it.
        switch (mFilterMode) {
            case ALL:
                setFilterTitle(R.string.button_text_all_editions);
                break;
            case DOWNLOADED:
                setFilterTitle(R.string.button_text_downloaded_editions);
                break;
            case PURCHASED:
                setFilterTitle(R.string.button_text_purchased_editions);
                break;
            case CATEGORIES:
                trySetCategoryFilterTitle();
                break;
            case BOOKMARKS:
                setFilterTitle(R.string.button_text_bookmarks);
                break;
            default:
                break;
        }
    }
    
    private void setFilterTitle(int resId) {
        setFilterTitle(getString(resId));
    }
    
    private void setFilterTitle(String title) {
        // Empty text changes nothing: the title view keeps its previous text and the close button
        // keeps its state.
        if (!TextUtils.isEmpty(title)) {
            TextView filterTitle = (TextView) findViewById(R.id.kiosk_filter_title);
            filterTitle.setText(title.toUpperCase());
            // Applies a background alpha of 210 through UiUtils every time the title is set.
            UiUtils.setBackgroundAlpha(filterTitle, 210);
            handleHideFilterTitle(filterTitle);
            // Every title change hides the search close button, so onSearchFinished shows the
            // button only after it has set the results title.
            hideSearchCloseButton();
        }
    }
    
    /**
     * In any case the filter title should be hidden for {@link CoversFragment} 
     * excepted for {@link FilterMode#DOWNLOADED}.
     * 
     * @param filterTitle the filter title text view
     */
    private void handleHideFilterTitle(TextView filterTitle) {
        filterTitle.setVisibility(shouldHideFilterTitle() ? View.GONE : View.VISIBLE);
    }

    private boolean shouldHideFilterTitle() {
        // For example, a CoversFragment with PURCHASED hides the title, a CoversFragment with
        // DOWNLOADED shows it, and a BookmarksFragment always shows it.
        return ((mMiddleFragment instanceof CoversFragment) && (mFilterMode != FilterMode.DOWNLOADED));
    }
    
    private void hideSearchCloseButton() {
        findViewById(R.id.kiosk_search_close_button).setVisibility(View.GONE);
    }

    private void trySetCategoryFilterTitle() {
        // When the category is missing, the exception is only logged and the title keeps its
        // previous text.
        try {
            Category category = DatabaseHelper.getCategory(mSelectedCategoryId);
            setFilterTitle(category.mName);
        } catch (CategoryNotFoundException e) {
            Log.e(LOG_TAG, ":: trySetCategoryFilterTitle ::" + e.getMessage());
        }
    }
    
    // ******************
    // Initialize Main Container Height
    // ******************

    private void initMainContainerHeight() {
        // Reads the height once the container has been laid out. Before that callback runs,
        // mMainContainerHeight stays 0.
        UiUtils.waitForLayoutPrepared(findViewById(R.id.activity_main_container), new LayoutPreparedListener() {
            @Override
            public void onLayoutPrepared(View preparedView) {
                mMainContainerHeight = preparedView.getHeight();
            }
        });
    }

    // ******************
    // Branding Settings
    // ******************
    
    private void applyBrandingSettings() {
        // The icon that opens the left menu is shown only when the filter menu is enabled by
        // branding, matching setMenuModeByBranding.
        setVisibility(findViewById(R.id.kiosk_toolbar_left_menu_icon), Branding.getVisibilityForBoolean("filter_menu_enabled"));
    }

    private void setVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    // ******************
    // Profile Request
    // ******************

    private void handleRequestProfileUpdate() {
        // Without an auth token no profile can be requested, so the user is offered a retry or the
        // system settings instead.
        if (TextUtils.isEmpty(PreferencesHelper.getAuthToken())) {
            showRetryDialogIfNotInitialised();
        } else {
            requestProfileUpdateIfNetwork();
        }
    }

    // ******************
    // Retry Dialog
    // ******************
    
    private void showRetryDialogIfNotInitialised() {
        // Rechecks the token and also requires API URLs, because this method is also called again
        // after a failed account creation.
        if ((TextUtils.isEmpty(PreferencesHelper.getAuthToken())) || (PreferencesHelper.getApiUrls() == null)) {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handleDialogOnClick(which);
                }
            };
            DialogHelper.showAlertDialog(
                    MainActivity.this, 
                    R.string.alert_dialog_not_initialised_app_title, 
                    R.string.alert_dialog_not_initialised_app_message, 
                    R.string.retry, R.string.settings,
                    false,
                    onClickListener);
        }
    }
    
    private void handleDialogOnClick(int which) {
        // The positive button retries account creation behind a blocking progress dialog, and the
        // negative button opens the system settings screen.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            AccountHelper.handleCreateAccountRequest(MainActivity.this, createAccountCreationListener());   
            ProgressDialogHelper.show(MainActivity.this, false);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
        }
    }
    
    private AccountCreationListener createAccountCreationListener() {
        return new AccountCreationListener() {
            @Override
            public void onAccountCreatedOrUpdated() {
                // On success the progress dialog closes and a profile request follows, if a
                // network is available.
                ProgressDialogHelper.dismiss();
                requestProfileUpdateIfNetwork();
            }
            @Override
            public void onAccountCreationFailed() {
                ProgressDialogHelper.dismiss();
                // On failure the dialog is shown again while the token or the URLs are still
                // missing, so the user can keep retrying.
                showRetryDialogIfNotInitialised();
            }
        };
    }

    // ******************
    // Show Review Dialog
    // ******************

    private void showReviewDialogIfTimePassed() {
        // A stored time of 0 means the app was never asked about a review. The first value is set
        // one interval in the future, so the first prompt needs two intervals to pass.
        if (PreferencesHelper.getLastReviewAskTime() == 0) {
            PreferencesHelper.setLastReviewAskTime(System.currentTimeMillis() + Utils.getReviewIntervalInMilliSec());            
        } else if (!PreferencesHelper.isAppReviewed()
                && (PreferencesHelper.getLastReviewAskTime() + Utils.getReviewIntervalInMilliSec() < System.currentTimeMillis())) {
            showReviewDialog();
            // Stores the time the dialog was shown, so the next prompt comes one interval later
            // unless the app has been reviewed.
            PreferencesHelper.setLastReviewAskTime(System.currentTimeMillis());
        }
    }
    
    // ******************
    // Profile Updater
    // ******************
    
    private void requestProfileUpdateIfNetwork() {
        // Without a network nothing is requested and no message appears; the covers already in the
        // database stay visible.
        if (NetworkHelper.isNetworkAvailable()) {
            showProgressDialogIfNoCovers();
            ProfileUpdater updater = new ProfileUpdater(createProfileUpdateListener());
            updater.requestUpdate();
        }
    }
    
    private void showProgressDialogIfNoCovers() {
        // Blocks the screen only when there are no covers to show yet, and never opens a second
        // progress dialog.
        if (!DatabaseHelper.areCoversInDatabase() && !ProgressDialogHelper.isShowing()) {
            showProgressDialog();
        }
    }

    private UpdateListener<Profile> createProfileUpdateListener() {
        return new UpdateListener<Profile>() {
            
            @Override
            public void onJsonParsed(Profile profile) {
            }

            @Override
            public void onDatabaseUpdated(Profile profile) {
                // Rebuilds the title, the middle fragment and the menus from the updated database.
                setUpKiosk();
            }
            
            @Override
            public void onDatabaseUpdateFailed() {
                // Both failure callbacks toast a message and close any progress dialog.
                Toaster.toastLong(R.string.toast_error_profile_persisting_failed);
                dismissProgressDialog();
            }

            @Override
            public void onResponseFailed(String errorMessage) {
                Toaster.toastLong(R.string.toast_error_fetching_profile_failed, errorMessage);
                dismissProgressDialog();
            }

            @Override
            public void onNothingDidChange() {
                // No database change, so only the middle fragment is reapplied for the current
                // mode.
                initMiddleMenuFragment();
            }
        };
    }

    // ******************
    // Dismiss Keyboard
    // ******************
    
    private void dismissKeyboard() {
        // Hides the soft keyboard for the search input.
        UiUtils.dismissKeyboard(this, mSearchInput);
        removeSearchInputFocus();
    }

    private void removeSearchInputFocus() {
        // Giving focus to the toolbar container takes it from the search input, which also
        // deselects the search icon through the focus listener.
        findViewById(R.id.kiosk_toolbar_container).requestFocus();
    }
    
    // ******************
    // Kiosk Setup
    // ******************

    private void setUpKiosk() {
        // A selected category that disappeared with the update falls back to 0. For example, a
        // stored id of 42 that is now missing becomes 0 and is persisted, and mode CATEGORIES then
        // shows the covers of category 0.
        mSelectedCategoryId = (DatabaseHelper.isCategoryInDatabase(mSelectedCategoryId)) ? mSelectedCategoryId : 0;
        PreferencesHelper.setSelectedCategoryId(mSelectedCategoryId);
        initFilterTitle();
        initMiddleMenuFragment();
        // The category buttons are rebuilt from the updated database.
        mLeftMenuFragment.handleInitCategoryButtons();
        mRightMenuFragment.handleImprintButtonVisibilty();
        handleShowInitalCategoryChooser();
    }

    private void handleShowInitalCategoryChooser() {
        // Runs only until setAppOpenedInitial has been stored, so it happens once on the first
        // successful profile setup.
        if (!PreferencesHelper.isAppOpenedInitial()) {
            // The chooser is shown only when branding enables it and there are at least two
            // categories to choose from; otherwise help is offered directly.
            if (Branding.getBoolean("initial_category_chooser_enabled") && (DatabaseHelper.getCategoriesCount() > 1)) {
                startActivityForResult(getDialogIntent(
                    CategoryChooserActivity.class, 
                    getString(R.string.choose_category_title), 
                    getString(R.string.icon_category)), 
                    CATEGORY_REQUEST_CODE);  
            } else {
                // When the chooser is used, help comes later instead, through
                // handleSelectedCategory after the chooser returns.
                handleShowHelp();
            }
            PreferencesHelper.setAppOpenedInitial();
        }
    }

    // ******************
    // Push Dialog
    // ******************

    private void handlePushNotificationIntent(Intent intent) {
        // An intent without the extra, or with empty text, opens no dialog.
        String pushMessage = intent.getStringExtra(INTENT_KEY_PUSH_MESSAGE);
        if (!TextUtils.isEmpty(pushMessage)) {
            openPushDialog(pushMessage);
            // Removing the extra from the activity's intent keeps a later call with that intent
            // from opening the dialog again.
            getIntent().removeExtra(INTENT_KEY_PUSH_MESSAGE);
        }
    }

    private void openPushDialog(String pushMessage) {
        // The dialog has a single button that only closes it.
        DialogHelper.showSingleAlertDialog(this, R.string.push_title, pushMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    // ******************
    // Category Handling
    // ******************

    private void handleSelectedCategory(int requestCode, int resultCode, Intent data) {
        // A null result opens no help. Any non-null result shows help, whatever its request code,
        // once a returned category has been applied.
        if (data != null) {
            if ((requestCode == CATEGORY_REQUEST_CODE) && (resultCode == Activity.RESULT_OK)) {
                // The id defaults to 0 when the extra is missing.
                long selectedCategoryId = data.getLongExtra("category_id", 0);
                String selectedCategoryName = data.getStringExtra("category_name");
                setSelectedCategory(selectedCategoryId, selectedCategoryName);
            }
            handleShowHelp();
        }
    }

    private void setSelectedCategory(long categoryId, String categoryName) {
        // The id is persisted and the mode set before the covers are shown, because a newly built
        // CoversFragment takes mFilterMode.
        PreferencesHelper.setSelectedCategoryId(categoryId);
        mFilterMode = FilterMode.CATEGORIES;
        mSelectedCategoryId = categoryId;
        handleShowCoversOfCategory(categoryId);
        setFilterTitle(categoryName);
        // Marks the matching category button as selected in the left menu.
        mLeftMenuFragment.setButtonSelectedByCategoryId(mSelectedCategoryId);
        hideSearchCloseButton();
    }

    private void handleShowHelp() {
        // The help screen opens only when the "help_enabled" branding flag is set.
        if (Branding.getBoolean("help_enabled")) {
            startActivity(new Intent(this, HelpKioskActivity.class));
        }
    }

    // ******************
    // Click Methods
    // ******************

    public void onClickCloseSearch(View source) {
        // Called from the search close button, and does the same as Back while results are shown.
        disableSearchFragment();
    }

    public void onClickLeftMenuIcon(View source) {
        mSlidingMenu.showMenu(true);
        // The menu opens animated, and the event is logged to Flurry.
        FlurryHelper.logEvent("kiosk_show_filter_navigation");
    }

    public void onClickRightMenuIcon(View source) {
        mSlidingMenu.showSecondaryMenu(true);
        FlurryHelper.logEvent("kiosk_show_user_navigation");
    }
    
    public void onClickSearchIcon(View source) {
        // Reads the text first, because handleSearchPhrase checks mSearchPhrase.
        initSearchPhrase();
        disableDeleteModeInMiddleFragment();
        handleSearchPhrase();
    }

    private void initSearchPhrase() {
        EditText searchInput = (EditText) findViewById(R.id.kiosk_toolbar_search_input);
        mSearchPhrase = searchInput.getText().toString();
    }

    private void handleSearchPhrase() {
        // For example, "ab" is rejected with a toast and "abc" starts a search.
        if (mSearchPhrase.length() > 2) {
            mFilterMode = FilterMode.SEARCH_RESULTS;
            handleShowSearchResultsFragment();
            FlurryHelper.logEvent("show_search", "kiosk");
            // setFilterTitle ignores empty text, so the previous title stays until
            // onSearchFinished replaces it.
            setFilterTitle("");
        } else {
            Toaster.toastLong(R.string.toast_search_phrase_not_valid);
        }
        // The keyboard is dismissed whether or not the phrase was accepted.
        dismissKeyboard();
    }

    private void handleShowSearchResultsFragment() {
        // An existing search fragment reruns the search with the new phrase; otherwise a new
        // fragment is created with it.
        if (mMiddleFragment instanceof SearchResultsFragment) {
            doSearch();
        } else {
            showSearchResultsFragment();
        }
    }

    private void doSearch() {
        if (mMiddleFragment instanceof SearchResultsFragment) {
            ((SearchResultsFragment) mMiddleFragment).handleSearch(mSearchPhrase);
        }
    }    

    public void onClickSharing(View source) {
        // Each dialog-style activity receives its header title and icon through getDialogIntent.
        startActivity(getDialogIntent(SharingActivity.class, getString(R.string.button_text_social_media), getString(R.string.icon_share)));
        FlurryHelper.logEvent("kiosk_layer_sharing");
    }

    public void onClickImprint(View source) {
        startActivity(getDialogIntent(ImprintActivity.class, getString(R.string.button_text_imprint), getString(R.string.icon_imprint)));
        FlurryHelper.logEvent("kiosk_layer_terms");
    }

    public void onClickRestore(View source) {
        // Offers the restore dialog only when a network is available; otherwise a toast explains
        // the missing connection.
        showRestoreDialogIfNetwork();
        FlurryHelper.logEvent("kiosk_layer_restore");
    }

    public void showRestoreDialogIfNetwork() {
        if (NetworkHelper.isNetworkAvailable()) {
            showRestoreDialog();
        } else {
            Toaster.toastLong(R.string.toast_no_internet_connection);
        }
    }
    
    private void showRestoreDialog() {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleRestoreDialogClick(which);
            }
        };
        DialogHelper.showAlertDialog(
                this, 
                R.string.alert_dialog_restore_purchases_title, 
                R.string.alert_dialog_restore_purchases_message, 
                onClickListener);
    }
    
    private void handleRestoreDialogClick(int which) {
        // Only the positive button starts restoring purchases through the shared billing helper.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            InAppBillingHelper.getInstance().handleRestorePurchases();
        }
    }

    public void onClickHelp(View source) {
        startActivity(new Intent(this, HelpKioskActivity.class));
        FlurryHelper.logEvent("show_help", "kiosk");
    }

    public void onClickSettings(View source) {
        startActivity(getDialogIntent(SettingsActivity.class, getString(R.string.button_text_settings), getString(R.string.icon_settings)));
        FlurryHelper.logEvent("kiosk_layer_settings");
    }

    public void onClickLogo(View source) {
        // Opens the URL from the "shop_logo_url" branding string in an external browser.
        Utils.openExternalBrowser(this, Branding.getString("shop_logo_url"));
    }

    public void onClickSigning(View source) {
        // A logged-in user is asked to confirm logout; otherwise the login screen opens, titled
        // for login and register when registration is enabled.
        if (PreferencesHelper.isUserLoggedIn()) {
            showLogoutDialog();
        } else {
            int titleResourceId = Branding.getBoolean("registration_enabled") ? R.string.button_text_login_and_register : R.string.button_text_login;
            startActivity(getDialogIntent(LoginActivity.class, getString(titleResourceId), getString(R.string.icon_user)));
            FlurryHelper.logEvent("kiosk_layer_login");
        }
    }

    // ******************
    // Logout Click
    // ******************

    private void showLogoutDialog() {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleLogoutDialogClick(which);
            }
        };
        DialogHelper.showAlertDialog(
                this, 
                R.string.alert_dialog_deleting_edition_after_logout_title, 
                R.string.alert_dialog_deleting_edition_after_logout_message, 
                onClickListener);
    }
    
    private void handleLogoutDialogClick(int which) {
        // Only the positive button sends the logout request.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            trySendLogoutUserRequest();
        }
    }
    
    private void trySendLogoutUserRequest() {
        try {
            sendLogoutUserRequest();
        } catch (ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
        }
    }

    private void sendLogoutUserRequest() throws ApiNotInitializedException {
        // The progress dialog stays open across the asynchronous logout chain and is closed when
        // edition deletion finishes or when a step fails.
        showProgressDialog();
        DeviceInformation deviceInformation = new DeviceInformation();
        // The device information is sent as a JSON string with the request.
        ServerHelper.sendLogoutUserRequest(deviceInformation.toJsonString(), createUserLogoutRequestListener());
    }
    
    private RequestListener<Reader> createUserLogoutRequestListener() {
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader resultReader, int statusCode) {
                // The status code is not inspected here; every response goes on to the local
                // logout steps.
                tryLogoutUserFromDevice(resultReader);
            }
            @Override
            public void onResponseFailed(Exception exp) {
                DebugLogger.e("Logout failed " + exp.getMessage(), exp);
                Toaster.toastLong(R.string.toast_error_logout_failed, exp.getMessage());
                dismissProgressDialog();
            }
        };
    }
     
    private void tryLogoutUserFromDevice(Reader resultReader) {
        try {
            logoutUserFromDevice(resultReader);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryLogoutUserFromDevice ::", e);
            Toaster.toastLong(R.string.toast_error_logout_failed, e.getMessage());
            dismissProgressDialog();
        }
    }

    private void logoutUserFromDevice(Reader resultReader) throws Exception {
        // The account data from the response is stored first, then the logged-out state and button
        // text, and finally the asynchronous deletions of downloads and bookmarks.
        persistAccountInformation(resultReader);
        PreferencesHelper.setUserIsLoggedIn(false);
        mRightMenuFragment.refreshLoginButtonText();
        FileHelper.deleteAndCancelAllDownloadedEditionsAsync(createEditionsDeletionListener());
        AsyncDatabaseHelper.deleteAllBookmarks(createBookmarksDeletionListener());
    }
    
    private void persistAccountInformation(Reader resultReader) throws Exception {
        // A parse error propagates to tryLogoutUserFromDevice, while a persistence error is only
        // logged and the logout continues.
        User user = GsonHelper.parseUserFromReader(resultReader);
        tryPersistUser(user);
    }
    
    private void tryPersistUser(User user) {
        try {
            // The callable runs right away on the calling thread, not on an executor.
            new PersistUserCallable(user).call();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryPersistUser ::", e);
        }
    }

    private AutomatikInvokerTaskListener<Void> createEditionsDeletionListener() {
        return new AutomatikInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void result) {
                // After the downloads are deleted: increase the session id, drop the cached
                // profile ETag, request the profile again, and close the progress dialog.
                increaseSessionId();
                tryRemoveProfileEtag();
                // The progress dialog is still open at this point, so showProgressDialogIfNoCovers
                // opens no second one.
                requestProfileUpdateIfNetwork();
                dismissProgressDialog();
            }
        };
    }
    
    private void increaseSessionId() {
        // For example, a session id of 3 becomes 4.
        PreferencesHelper.setSessionId(PreferencesHelper.getSessionId() + 1);
    }

    private void tryRemoveProfileEtag() {
        try {
            // The profile ETag is keyed by the base server URL. Removing it keeps the next profile
            // request from being answered from the cache as unchanged.
            ETagCache.removeETag(ServerUrlHolder.getBaseServerUrl());
        } catch (BaseServerUrlException e) {
            Log.e(LOG_TAG, ":: tryRemoveProfileEtag ::", e);
        }
    }

    private AutomatikInvokerTaskListener<Void> createBookmarksDeletionListener() {
        return new AutomatikInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void result) {
                // Only a bookmarks fragment that is currently shown needs reloading after the
                // deletion.
                refreshBookmarksIfNeeded();
            }
        };
    }

    private void refreshBookmarksIfNeeded() {
        if (mMiddleFragment instanceof BookmarksFragment) {
            ((BookmarksFragment) mMiddleFragment).refreshBookmarks();
        }
    }

    public void onClickSubscription(View source) {
        startActivity(getDialogIntent(SubscriptionActivity.class, getString(R.string.button_text_subscription), getString(R.string.icon_subscription)));
        FlurryHelper.logEvent("kiosk_layer_subscriptions");
    }
    
    public void onClickVoucher(View source) {
        startActivity(getDialogIntent(VoucherActivity.class, getString(R.string.button_text_voucher), getString(R.string.icon_voucher)));
        FlurryHelper.logEvent("kiosk_layer_voucher_code");
    }

    public void onClickReview(View source) {
        showReviewDialog();
    }

    private void showReviewDialog() {
        startActivity(getDialogIntent(ReviewActivity.class, getString(R.string.rate_view_title), getString(R.string.icon_purchased)));
    }
    
    /**
     * Dialog-style activities read these two extras to fill their header.
     */
    private Intent getDialogIntent(Class<?> cls, String dialogTitle, String dialogIcon) {
        Intent intent = new Intent(this, cls);
        intent.putExtra("dialog_header_title", dialogTitle);
        intent.putExtra("dialog_header_icon", dialogIcon);
        return intent;
    }

    /**
     * Otto event from a cover's info button; it is delivered only while the bus registration from
     * onResume is active.
     */
    @Subscribe public void onClickCoverInfoButton(CoverInfoEvent event) {
        Intent intent = getDialogIntent(
                CoverDescriptionActivity.class, 
                getString(R.string.cover_description_title), 
                getString(R.string.icon_info));
        // The cover description is passed on as an extra for the description screen.
        intent.putExtra("intent_extra_cover_description", event.mDescription);
        startActivity(intent);
        FlurryHelper.logEvent("kiosk_show_edition_info");
    }
    
    public void onClickAllButton(View source) {
        // Resets the category in preferences and in the field before showing the covers of
        // category 0 in mode ALL.
        PreferencesHelper.setSelectedCategoryId(0);
        mSelectedCategoryId = 0;
        mFilterMode = FilterMode.ALL;
        mLeftMenuFragment.handleClickOnIconButton((IconButton) source);
        handleShowCoversOfCategory(0);
        setFilterTitle(R.string.button_text_all_editions);
        // Leaving search mode clears the input and brings back the delete button.
        handleSearchClosed();
        FlurryHelper.logEvent("kiosk_show_filter_all_editions");
    }

    private void handleSearchClosed() {
        // Clearing the text means a later submit must read new input before searching.
        mSearchInput.setText("");
        mSearchInput.clearFocus();
        mLeftMenuFragment.showDeleteButton();
    }

    public void onClickDownloadedButton(View source) {
        PreferencesHelper.setSelectedCategoryId(0);
        mSelectedCategoryId = 0;
        // Unlike the other filter buttons, this one also resets the static category selection kept
        // by CoversFragment.
        CoversFragment.setSelectedCategoryId(0);
        mFilterMode = FilterMode.DOWNLOADED;
        mLeftMenuFragment.handleClickOnIconButton((IconButton) source);
        handleShowCoversWithoutCategory();
        setFilterTitle(R.string.button_text_downloaded_editions);
        handleSearchClosed();
        FlurryHelper.logEvent("kiosk_show_filter_downloaded_editions");
    }

    private void handleShowCoversWithoutCategory() {
        // A shown CoversFragment is switched to the current mode in place; otherwise a new one is
        // created with category 0.
        if (mMiddleFragment instanceof CoversFragment) {
            ((CoversFragment) mMiddleFragment).setCoversOfFilter(mFilterMode);
        } else {
            showCoversFragment(0);
        }
    }

    public void onClickPurchasedButton(View source) {
        PreferencesHelper.setSelectedCategoryId(0);
        mSelectedCategoryId = 0;
        mFilterMode = FilterMode.PURCHASED;
        mLeftMenuFragment.handleClickOnIconButton((IconButton) source);
        handleShowCoversWithoutCategory();
        setFilterTitle(R.string.button_text_purchased_editions);
        handleSearchClosed();
        FlurryHelper.logEvent("kiosk_show_filter_purchased_editions");
    }

    public void onClickBookmarksButton(View source) {
        // The selected category id is kept here, so it is still in preferences for the next start.
        mFilterMode = FilterMode.BOOKMARKS;
        mLeftMenuFragment.handleClickOnIconButton((IconButton) source);
        showBookmarksFragment();
        setFilterTitle(R.string.button_text_bookmarks);
        handleSearchClosed();
        FlurryHelper.logEvent("kiosk_show_filter_bookmarks");
    }
    
    public void onClickDeleteButton(View source) {
        toggleDeleteModeInMiddleFragment();
    }

    private void toggleDeleteModeInMiddleFragment() {
        // Only covers and bookmarks fragments toggle delete mode. The sliding menu is toggled
        // whatever fragment is shown.
        if (mMiddleFragment instanceof CoversFragment) {
            ((CoversFragment) mMiddleFragment).toggleDeleteMode();
        } else if (mMiddleFragment instanceof BookmarksFragment) {
            ((BookmarksFragment) mMiddleFragment).toggleDeleteMode();
        }
        mSlidingMenu.toggle();
    }

    // ******************
    // On Category Click Listener
    // ******************
    
    @Override
    public void onCategoryClick(Category category, View clickedButton) {
        // Applies the same state changes as a category returned from the chooser, then updates the
        // button selection and leaves search.
        setSelectedCategory(category.getId(), category.mName);
        mLeftMenuFragment.handleClickOnIconButton((IconButton) clickedButton);
        handleSearchClosed();
        FlurryHelper.logEvent("kiosk_show_filter_categories");
    }
    
    private void handleShowCoversOfCategory(long selectedCategoryId) {
        // A shown CoversFragment switches category in place; any other fragment is replaced with a
        // new CoversFragment.
        if (mMiddleFragment instanceof CoversFragment) {
            showCoversOfCategory(selectedCategoryId);            
        } else {
            showCoversFragment(selectedCategoryId);
        }
    }
    
    private void showCoversOfCategory(long categoryId) {
        if (mMiddleFragment instanceof CoversFragment) {
            ((CoversFragment) mMiddleFragment).showCoversOfCategory(categoryId);
        }
    }

    // ******************
    // On Search Listener
    // ******************
    
    @Override
    public void onSearchFinished(List<SearchResult> searchResults) {
        // No left-menu filter matches search results, so its check mark is removed.
        mLeftMenuFragment.removeCheckMark();
        int editionCount = getEditionCountFromSearchResults(searchResults);
        // The title shows the hit count and the number of distinct editions among the hits.
        setFilterTitle(getString(R.string.search_results_amount, searchResults.size(), editionCount));
        showSearchCloseButton();
    }
    
    @Override
    public void onOnlineSearchFailed() {
    }
    
    private void disableSearchFragment() {
        // Returning from search is treated as choosing category 0 with the "all editions" title.
        setSelectedCategory(0, getString(R.string.button_text_all_editions));
        // Selects the "all editions" button in the left menu.
        mLeftMenuFragment.setAllEditionsButtonSelected();
        handleSearchClosed();
    }

    private void showSearchCloseButton() {
        findViewById(R.id.kiosk_search_close_button).setVisibility(View.VISIBLE);
    }
    
    private int getEditionCountFromSearchResults(List<SearchResult> searchResults) {
        // Counts distinct edition ids. For example, hits in editions 7, 7 and 9 give 2.
        // List.contains makes this a linear scan per result.
        List<Long> editionIds = new ArrayList<Long>();
        for (SearchResult searchResult : searchResults) {
            if (!editionIds.contains(searchResult.mEditionId)) {
                editionIds.add(searchResult.mEditionId);
            }
        }
        return editionIds.size();
    }
    
    // ******************
    // On Opened Listener
    // ******************
    
    @Override
    public void onOpened() {
        // Opening either menu ends delete mode, both directly and through an event for other
        // subscribers.
        disableDeleteModeInMiddleFragment();
        EventBusProvider.getInstance().post(new DisableDeleteModeEvent());
        // Logs which of the two menus was opened.
        FlurryHelper.logEvent(mSlidingMenu.isSecondaryMenuShowing() ? "kiosk_show_user_navigation" : "kiosk_show_filter_navigation");
    }

    // ******************
    // Pull Down Animation
    // ******************

    @Subscribe 
    public void onCoverGridScrolledAtTop(CoverGridSrolledAtTopEvent event) {
        // Sent when the cover grid reaches its top; the header slides back in if it was out.
        animateKioskHeaderInIfNeeded();
    }

    private void animateKioskHeaderInIfNeeded() {
        // The flag prevents starting the slide-in again when the header is already in.
        if (mIsKioskHeaderOut) {
            animateKioskHeaderIn();
            mIsKioskHeaderOut = false;
        }
    }

    private void animateKioskHeaderIn() {
        final View mainContainer = findViewById(R.id.activity_main_container);
        // Slides the container back to its original position over 250 ms.
        mainContainer.animate()
        .translationY(0)
        .setDuration(250)
        .setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Restores the measured height only if no slide-out started before this animation
                // ended.
                if (!mIsKioskHeaderOut) {
                    UiUtils.setViewHeight(mainContainer, mMainContainerHeight);
                }
            }
        });
    }

    @Subscribe 
    public void onCoverGridScrolledToBottom(CoverGridSrolledToBottomEvent event) {
        // Sent when the cover grid reaches its bottom; the header may slide out.
        animateKioskHeaderOutIfNeeded();
    }

    private void animateKioskHeaderOutIfNeeded() {
        // Slides out only when the header is not already out and the
        // "kiosk_header_movement_enabled" branding flag is set.
        if (!mIsKioskHeaderOut && isKioskHeaderMovementEnabled()) {
            animateKioskHeaderOut();
            mIsKioskHeaderOut = true;
        }
    }
    
    private Boolean isKioskHeaderMovementEnabled() {
        return Branding.getBoolean("kiosk_header_movement_enabled");
    }
    
    private void animateKioskHeaderOut() {
        final View mainContainer = findViewById(R.id.activity_main_container);
        final int kioskHeaderHeight = findViewById(R.id.kiosk_header_container).getHeight();
        // The container grows by the header height and then moves up by it. For example, a
        // container of 1000 with a header of 120 becomes 1120 and is translated by -120.
        UiUtils.setViewHeight(mainContainer, mMainContainerHeight + kioskHeaderHeight);
        // Clearing the listener keeps the height-restoring listener from a previous slide-in from
        // running at the end of this animation.
        mainContainer.animate()
        .translationY(-kioskHeaderHeight)
        .setDuration(500)
        .setListener(null);;
    }

    // ******************
    // Purchase Handling
    // ******************
    
    private void tryHandleGooglePurchaseIntent(int requestCode, int resultCode, Intent data) {
        try {
            // A missing API setup while handling a purchase result is reported as a toast.
            handlePurchaseIntentIfNeeded(requestCode, resultCode, data);
        } catch (ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
        }
    }

    private void handlePurchaseIntentIfNeeded(int requestCode, int resultCode, Intent data) throws ApiNotInitializedException {
        InAppBillingHelper inAppBillingHelper = InAppBillingHelper.getInstance();
        // Only the Google billing helper handles purchase results here; with any other helper the
        // result is ignored.
        if (inAppBillingHelper instanceof GoogleInAppBillingHelper) {
            ((GoogleInAppBillingHelper) inAppBillingHelper).handlePurchaseIntentIfNeeded(requestCode, resultCode, data);
        }
    }

}
