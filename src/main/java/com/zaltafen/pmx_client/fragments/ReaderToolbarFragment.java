/*
 * Drives the reader's side toolbar: one ListView whose adapter is swapped between page thumbnails,
 * bookmarks, image widgets, search results and special interests. The cover comes from the hosting
 * activity's intent extras in onCreate. Without a cover, only an error text is shown and this
 * fragment never asks to register with the event bus, so none of its @Subscribe handlers are
 * reached. Toolbar icon clicks arrive as bus events; each one calls initToolbarAdapter with a
 * type, then shows or hides the search input, the sharing header and the preview footer. The
 * edition arrives later, through EditionParsedEvent, EditionDidNotChangeEvent or
 * initRestWithEdition, and decides the preview handling. Database loads are asynchronous, and
 * their callbacks check the adapter's runtime type because the user may switch tabs before the
 * results arrive.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.ToolbarBookmarkAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarImageAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarPageAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarSearchAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarSpecialInterestsAdapter;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.database.SearchHelper;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.listener.ToolbarListItemClickHandler;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkDeletedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDidNotChangeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionUpdatedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FacebookShareEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarBookmarksEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarImageGalleryEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarPagesEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarSearchEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarSharingEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageSelectedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageThumbnailCreatedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ScrollToPageEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarBookmarkItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarImageItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarSearchResultClickedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadedEvent;
import com.zaltafen.pmx_client.views.IconView;
import com.zaltafen.pmx_client.views.ProgressCircleView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ReaderToolbarFragment extends ShareFacebookFragment implements ToolbarListItemClickHandler.OnToolbarListItemClickListener, ToolbarListItemClickHandler.OnToolbarListItemLongClickListener
{

    /**
     * Static, so the last chosen tab is shared by every instance and survives fragment recreation
     * while the process lives; initViewsWithCover rebuilds the toolbar on this tab, which starts
     * as PAGE.
     */
    public static ToolbarAdapterType mSelectedAdapterType = ToolbarAdapterType.PAGE;
    /**
     * The highlighted toolbar icon. setToolbarIconSelected deselects it before replacing it, so it
     * must be assigned in initToolbarIcons before any click event is handled.
     */
    private View mSelectedIconView;
    /**
     * Set from the input on the IME search action and read again on the background thread in
     * doSearch.
     */
    private String mSearchPhrase;

    /**
     * mPreviewFooterView is inflated at most once, and only for preview editions; it is then added
     * to or removed from the list as the tab changes.
     */
    private View mPaymentIcon, mPreviewFooterView;
    private EditText mSearchInput;
    private ListView mListView;
    private RelativeLayout mSharingContainer;
    private TextView mEmptyTextView, mToolbarTitle;
    private ProgressCircleView mProgressCircle;

    /**
     * The adapter of the current tab, replaced on every switch. Async callbacks test its type
     * before writing to it, so results meant for a tab that is no longer shown are dropped.
     */
    private BaseToolbarAdapter mListAdapter;
    private ToolbarListItemClickHandler mToolbarListItemClickHandler;
    /**
     * Stays null when the extras are missing or unparsable, which selects the error-only layout
     * and skips bus registration.
     */
    private Cover mCover;
    /**
     * Null until an edition event or initRestWithEdition supplies it; while it is null, isPreview
     * returns false and the page tab loads from the database.
     */
    private Edition mEdition;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This runs before onCreateView, so handleInitViews already knows whether a cover exists.
        initIntentExtras();
    }

    private void initIntentExtras()
    {
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null)
        {
            tryInitCover(bundle);
        }
    }

    private void tryInitCover(Bundle bundle)
    {
        try
        {
            // Any parse failure is logged and leaves mCover null; the fragment then shows the
            // error text instead of failing.
            initCover(bundle);
        } catch (Exception e)
        {
            Log.e(LOG_TAG, ":: tryInitCover ::", e);
        }
    }

    private void initCover(Bundle bundle) throws Exception
    {
        String coverAsString = bundle.getString("cover");
        mCover = GsonHelper.parseCoverFromJson(coverAsString);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registration is guarded by the same null-cover check as unregistration in onPause, so
        // the two calls stay paired.
        tryRegisterEventBusIfPossible();
    }

    private void tryRegisterEventBusIfPossible()
    {
        if (mCover != null)
        {
            tryRegisterEventBus();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        tryUnregisterEventBusIfPossible();
    }

    private void tryUnregisterEventBusIfPossible()
    {
        if (mCover != null)
        {
            tryUnregisterEventBus();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with a null parent, so the root view gets no layout params from the container.
        View layout = inflater.inflate(R.layout.reader_navigation_layout, null);
        handleInitViews(layout);
        return layout;
    }

    private void handleInitViews(View layout)
    {
        if (mCover == null)
        {
            // On this path the list, title, progress circle and search fields are never assigned;
            // disableDeleteModeIfNeeded checks mListView for null for that reason.
            initViewsWithoutCover(layout);
        } else
        {
            initViewsWithCover(layout);
        }
    }

    private void initViewsWithoutCover(View layout)
    {

        layout.findViewById(R.id.reader_toolbar_header).setVisibility(View.GONE);

        mEmptyTextView = (TextView) layout.findViewById(R.id.reader_toolbar_empty_text);
        mEmptyTextView.setText(R.string.error_init_reader_toolbar);
        mEmptyTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Order matters: the empty text, list, title and progress circle must exist before
     * initToolbarAdapter uses them. Icons come after the adapter, because getSelectedToolbarIcon
     * asks the adapter for its icon id.
     */
    private void initViewsWithCover(View layout)
    {
        initEmptyTextView(layout);
        initListView(layout);
        initTitle(layout);
        initProgressCircle(layout);
        initSearchInput(layout);
        initToolbarAdapter(mSelectedAdapterType);
        initToolbarIcons(layout);
        initSharing(layout);
        applyBrandingSettings(layout);
    }

    private void initEmptyTextView(View layout)
    {
        mEmptyTextView = (TextView) layout.findViewById(R.id.reader_toolbar_empty_text);
    }

    private void initListView(View layout)
    {
        mListView = (ListView) layout.findViewById(R.id.reader_toolbar_list);
        // One handler object serves both taps and long presses and is given this fragment as both
        // listeners; it dispatches to the on...Item callbacks below according to the adapter type
        // set in initToolbarAdapter.
        mToolbarListItemClickHandler = new ToolbarListItemClickHandler(this, this);
        mListView.setOnItemClickListener(mToolbarListItemClickHandler);
        mListView.setOnItemLongClickListener(mToolbarListItemClickHandler);
    }

    private void initTitle(View layout)
    {
        mToolbarTitle = (TextView) layout.findViewById(R.id.reader_toolbar_title);
    }

    private void initProgressCircle(View layout)
    {
        mProgressCircle = (ProgressCircleView) layout.findViewById(R.id.reader_toolbar_progress_circle);
    }

    private void initSearchInput(View layout)
    {
        mSearchInput = (EditText) layout.findViewById(R.id.reader_toolbar_search_input);
        // The input is visible at creation only when the toolbar is restored into the search tab.
        mSearchInput.setVisibility(mSelectedAdapterType == ToolbarAdapterType.SEARCH ? View.VISIBLE : View.GONE);
        mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the search action is consumed; other IME actions get their default
                // handling.
                boolean consumed = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    mSearchPhrase = mSearchInput.getText().toString();
                    handleSearchPhrase();
                    consumed = true;
                }
                return consumed;
            }
        });
    }

    private void handleSearchPhrase()
    {
        // At least three characters are required. "ab" shows a toast, while "abc" starts a search.
        // The keyboard is dismissed in both cases.
        if (mSearchPhrase.length() > 2)
        {
            doSearch();
        } else
        {
            toastLong(R.string.toast_search_phrase_not_valid);
        }
        UiUtils.dismissKeyboard(mContext, mSearchInput);
    }

    private void doSearch()
    {
        // The no-results text is formatted on the UI thread with the phrase before the task
        // starts, and captured for onPostExecute.
        final String emptyText = getString(R.string.no_search_results, mSearchPhrase);
        ProgressDialogHelper.show(mContext, false);
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, List<SearchResult>>()
        {
            @Override
            protected List<SearchResult> doInBackground(Void... params)
            {
                // Runs off the UI thread and reads mCover.mEditionId and mSearchPhrase when it
                // executes.
                return new SearchHelper().getSearchResultsOfEdition(mCover.mEditionId, mSearchPhrase);
            }

            @Override
            protected void onPostExecute(List<SearchResult> searchResults)
            {
                super.onPostExecute(searchResults);
                // onPostExecute runs on the UI thread. The results reach the list only if the
                // search adapter is still the current one, and the progress dialog is dismissed
                // after the list is updated.
                handleSetSearchResultsToSearchAdapter(searchResults, emptyText);
                ProgressDialogHelper.dismiss();
            }
        });
    }

    private void handleSetSearchResultsToSearchAdapter(List<SearchResult> searchResults, String emptyText)
    {
        handleEmptyTextVisibility(searchResults, emptyText);
        setSearchResultsToAdapter(searchResults);
    }

    /**
     * Unlike the int-resource overload below, this path does not dismiss the progress circle; the
     * search flow uses the progress dialog instead.
     */
    private void handleEmptyTextVisibility(List list, String emptyText)
    {
        if (list.isEmpty())
        {
            showEmptyText(emptyText);
        } else
        {
            hideEmptyTextView();
        }
    }

    private void showEmptyText(String emptyText)
    {
        mEmptyTextView.setText(emptyText);
        mEmptyTextView.setVisibility(View.VISIBLE);
    }

    private void setSearchResultsToAdapter(List<SearchResult> items)
    {
        if (mListAdapter instanceof ToolbarSearchAdapter)
        {
            ((ToolbarSearchAdapter) mListAdapter).setItems(items);
        }
    }

    /**
     * Called once during view setup and once per toolbar click. It stores the type in the static
     * field, builds the adapter, installs it, sets the title, and tells the click handler the type
     * so taps are routed to the matching callback.
     */
    private void initToolbarAdapter(ToolbarAdapterType adapterType)
    {
        mSelectedAdapterType = adapterType;
        setToolbarAdapter(adapterType);
        mListView.setAdapter(mListAdapter);
        mToolbarTitle.setText(mListAdapter.getTitle());
        mToolbarListItemClickHandler.setAdapterType(mListAdapter.getAdapterType());
    }

    private void setToolbarAdapter(ToolbarAdapterType adapterType)
    {
        // PAGE, and any other value without its own case, falls to the page adapter.
        switch (adapterType)
        {
            case BOOKMARK:
                setToolbarBookmarkAdapter();
                break;
            case IMAGE:
                setToolbarImageAdapter();
                break;
            case SEARCH:
                setToolbarSearchAdapter();
                break;
            case SHARING:
                setToolbarSpecialInterestAdapter();
                break;
            default:
                setToolbarPageAdapter();
                break;
        }
    }

    private void setToolbarBookmarkAdapter()
    {
        // The circle stays up, with the empty text hidden, until the asynchronous bookmark load
        // calls back.
        showProgressCircle();
        mListAdapter = new ToolbarBookmarkAdapter(new ArrayList<Bookmark>());
        refreshBookmarksIfPossible();
    }

    /**
     * Public entry point for reloading bookmarks; it does nothing when no cover was parsed.
     */
    public void refreshBookmarksIfPossible()
    {
        if (mCover != null)
        {
            refreshBookmarks();
        }
    }

    private void refreshBookmarks()
    {
        AsyncDatabaseHelper.getBookmarksOfEdition(mCover.mEditionId, new AutomatikInvokerTaskListener<List<Bookmark>>()
        {
            @Override
            public void onTaskFinished(List<Bookmark> bookmarks)
            {
                handleSetBookmarksToAdapter(bookmarks);
                // The circle is dismissed even when the bookmarks were dropped because another tab
                // became active.
                dismissProgressCircle();
            }
        });
    }

    private void handleSetBookmarksToAdapter(List<Bookmark> bookmarks)
    {
        if (mListAdapter instanceof ToolbarBookmarkAdapter)
        {
            ((ToolbarBookmarkAdapter) mListAdapter).setItems(bookmarks);
            handleEmptyTextVisibility(bookmarks, R.string.no_bookmarks_set_reader);
        }
    }

    /**
     * This overload goes through showEmptyText(int), which also dismisses the progress circle, so
     * an empty result never leaves the spinner showing.
     */
    private void handleEmptyTextVisibility(List list, int emptyTextResId)
    {
        if (list.isEmpty())
        {
            showEmptyText(emptyTextResId);
        } else
        {
            hideEmptyTextView();
        }
    }

    private void showEmptyText(int stringResId)
    {
        mEmptyTextView.setText(stringResId);
        mEmptyTextView.setVisibility(View.VISIBLE);
        dismissProgressCircle();
    }

    private void hideEmptyTextView()
    {
        mEmptyTextView.setVisibility(View.GONE);
    }

    private void dismissProgressCircle()
    {
        // Dismisses only when the circle is visible, so the several paths that call this do not
        // dismiss it twice.
        if (mProgressCircle.isVisible())
        {
            mProgressCircle.dismiss();
        }
    }

    private void setToolbarImageAdapter()
    {
        showProgressCircle();
        mListAdapter = new ToolbarImageAdapter(new ArrayList<Widget>());
        // While the edition updater runs, the list stays empty with the circle showing. It is
        // filled later through handleRefreshListItems when an edition event arrives, or through
        // onEditionUpdated or onWidgetDownloaded.
        refreshImagesFromDbIfEditionUpdaterNotRunning();
    }

    private void refreshImagesFromDbIfEditionUpdaterNotRunning()
    {
        if (!DownloadManager.getInstance().isEditionUpdaterRunning())
        {
            refreshImagesFromDb();
        }
    }

    private void refreshImagesFromDb()
    {
        AsyncDatabaseHelper.getImageWidgetsOfEdition(mCover.mEditionId, new AutomatikInvokerTaskListener<List<Widget>>()
        {
            @Override
            public void onTaskFinished(List<Widget> imageWidgets)
            {
                handleSetImagesToAdapter(imageWidgets);
            }
        });
    }

    private void handleSetImagesToAdapter(List<Widget> imageWidgets)
    {
        // An empty list shows the "no images" text, which also dismisses the circle; otherwise
        // setImagesToAdapter dismisses it.
        if (imageWidgets.isEmpty())
        {
            showEmptyText(R.string.no_images_available);
        } else
        {
            setImagesToAdapter(imageWidgets);
        }
    }

    private void setImagesToAdapter(List<Widget> imageWidgets)
    {
        if (mListAdapter instanceof ToolbarImageAdapter)
        {
            ((ToolbarImageAdapter) mListAdapter).setItems(imageWidgets);
            dismissProgressCircle();
            hideEmptyTextView();
        }
    }

    private void setToolbarSearchAdapter()
    {
        // The search adapter starts empty with no load of its own; only doSearch fills it.
        mListAdapter = new ToolbarSearchAdapter();
        hideEmptyTextView();
        dismissProgressCircle();
    }

    private void setToolbarSpecialInterestAdapter()
    {
        showProgressCircle();
        mListAdapter = new ToolbarSpecialInterestsAdapter(new ArrayList<SpecialInterest>());
        // Special interests are loaded without an edition id, unlike the other tabs.
        AsyncDatabaseHelper.getSpecialInterests(new AutomatikInvokerTaskListener<List<SpecialInterest>>()
        {
            @Override
            public void onTaskFinished(List<SpecialInterest> specialInterests)
            {
                setSpecialInterestsToAdapter(specialInterests);
                dismissProgressCircle();
            }
        });
    }

    private void setSpecialInterestsToAdapter(List<SpecialInterest> specialInterests)
    {
        if (mListAdapter instanceof ToolbarSpecialInterestsAdapter)
        {
            ((ToolbarSpecialInterestsAdapter) mListAdapter).setItems(specialInterests);
        }
    }

    private void setToolbarPageAdapter()
    {

        // When the edition is already held, its pages are used at once; otherwise they are read
        // from the database.
        if (mEdition == null)
        {
            setToolbarPageAdapterAsync();
        } else
        {
            // The adapter uses the list's context and the cover's edition id for its rows.
            mListAdapter = new ToolbarPageAdapter(mListView.getContext(), mEdition.getPages(), mCover.mEditionId);
            hideEmptyTextView();
            dismissProgressCircle();
        }
    }

    private void setToolbarPageAdapterAsync()
    {
        showProgressCircle();
        mListAdapter = new ToolbarPageAdapter(mListView.getContext(), new ArrayList<Page>(), mCover.mEditionId);
        AsyncDatabaseHelper.getPagesOfEdition(mCover.mEditionId, new AutomatikInvokerTaskListener<List<Page>>()
        {
            @Override
            public void onTaskFinished(List<Page> pages)
            {
                setPagesToAdapter(pages);
                // When the database returns no pages, the circle stays up and waits for the
                // edition; refreshPagesFromEdition dismisses it once EditionParsedEvent or
                // EditionDidNotChangeEvent delivers the pages.
                dismissProgressCircleIfPagesAvailable(pages);
            }
        });
    }

    private void setPagesToAdapter(List<Page> pages)
    {
        if (mListAdapter instanceof ToolbarPageAdapter)
        {
            ((ToolbarPageAdapter) mListAdapter).setItems(pages);
        }
    }

    private void dismissProgressCircleIfPagesAvailable(List<Page> pages)
    {
        if (!Utils.isCollectionEmpty(pages))
        {
            dismissProgressCircle();
        }
    }

    private void initToolbarIcons(View layout)
    {
        // Assigning the field first lets setToolbarIconSelected deselect and then reselect the
        // same view, because there is no earlier icon to clear.
        mSelectedIconView = getSelectedToolbarIcon(layout);
        setToolbarIconSelected(mSelectedIconView);
        initPaymentIcon(layout);
    }

    private IconView getSelectedToolbarIcon(View layout)
    {
        // Each adapter reports the id of its own icon, so the highlight matches the restored tab.
        return (IconView) layout.findViewById(mListAdapter.getToolbarIconId());
    }

    private void setToolbarIconSelected(View clickedToolbarIcon)
    {
        mSelectedIconView.setSelected(false);
        mSelectedIconView = clickedToolbarIcon;
        mSelectedIconView.setSelected(true);
    }

    private void initPaymentIcon(View layout)
    {
        mPaymentIcon = layout.findViewById(R.id.toolbar_button_payment);
    }

    private void initSharing(View layout)
    {
        mSharingContainer = (RelativeLayout) layout.findViewById(R.id.reader_toolbar_header);
        // The header holds the sharing buttons; Branding flags turn into visibility constants that
        // show or hide the email and Facebook buttons.
        setVisibility(mSharingContainer.findViewById(R.id.sharing_fragment_email_button), Branding.getVisibilityForBoolean("sharing_email_enabled"));
        setVisibility(mSharingContainer.findViewById(R.id.sharing_fragment_facebook_button), Branding.getVisibilityForBoolean("sharing_facebook_enabled"));
        // The header is visible at creation only when the toolbar is restored into the sharing
        // tab.
        mSharingContainer.setVisibility(mSelectedAdapterType == ToolbarAdapterType.SHARING ? View.VISIBLE : View.GONE);
    }

    private void applyBrandingSettings(View layout)
    {
        // Each toolbar button is shown or hidden by its own Branding flag.
        setVisibility(layout.findViewById(R.id.toolbar_button_bookmark), Branding.getVisibilityForBoolean("bookmarks_enabled"));
        setVisibility(layout.findViewById(R.id.toolbar_button_help), Branding.getVisibilityForBoolean("help_enabled"));
        setVisibility(layout.findViewById(R.id.toolbar_button_share), Branding.getVisibilityForBoolean("sharing_enabled"));
        setVisibility(layout.findViewById(R.id.toolbar_button_image), Branding.getVisibilityForBoolean("reader_image_gallery_enabled"));
        setVisibility(layout.findViewById(R.id.toolbar_button_search), Branding.getVisibilityForBoolean("search_enabled"));
    }

    private void setVisibility(View view, int visibility)
    {
        view.setVisibility(visibility);
    }

    private void showProgressCircle()
    {
        // Hides any message left by the previous tab so it does not show next to the spinner.
        hideEmptyTextView();
        mProgressCircle.show();
    }

    @Subscribe
    public void onClickToolbarSearch(OnClickToolbarSearchEvent event)
    {
        // Every tab handler follows the same order: highlight the clicked icon from the event,
        // swap the adapter, then set the search input, the sharing header and the footer. The
        // preview footer is only re-added on the pages tab.
        setToolbarIconSelected(event.mView);
        initToolbarAdapter(ToolbarAdapterType.SEARCH);
        showSearchInput();
        hideSharing();
        handleRemovePreviewFooter();
    }

    private void showSearchInput()
    {
        mSearchInput.setVisibility(View.VISIBLE);
        // Focus is requested first so that showKeyBoard opens the keyboard on this input.
        mSearchInput.requestFocus();
        UiUtils.showKeyBoard(mContext, mSearchInput);
    }

    @Subscribe
    public void onClickToolbarBookmarks(OnClickToolbarBookmarksEvent event)
    {
        setToolbarIconSelected(event.mView);
        initToolbarAdapter(ToolbarAdapterType.BOOKMARK);
        hideSearchInput();
        hideSharing();
        handleRemovePreviewFooter();
        // mEdition may still be null here if the edition has not arrived yet.
        FlurryHelper.logReaderEvent("reader_show_bookmarks", mEdition);
    }

    private void hideSearchInput()
    {
        // INVISIBLE keeps the input's layout space, unlike the GONE used at creation.
        mSearchInput.setVisibility(View.INVISIBLE);
    }

    @Subscribe
    public void onClickToolbarPages(OnClickToolbarPagesEvent event)
    {
        setToolbarIconSelected(event.mView);
        initToolbarAdapter(ToolbarAdapterType.PAGE);
        hideSearchInput();
        hideSharing();
        // For preview editions this puts back the footer that the other tabs remove.
        handleAddPreviewFooter();
        FlurryHelper.logReaderEvent("reader_show_pages", mEdition);
    }

    @Subscribe
    public void onClickToolbarImageGallery(OnClickToolbarImageGalleryEvent event)
    {
        setToolbarIconSelected(event.mView);
        initToolbarAdapter(ToolbarAdapterType.IMAGE);
        hideSearchInput();
        hideSharing();
        handleRemovePreviewFooter();
        FlurryHelper.logReaderEvent("reader_show_image_gallery", mEdition);
    }

    @Subscribe
    public void onClickToolbarSharing(OnClickToolbarSharingEvent event)
    {
        setToolbarIconSelected(event.mView);
        initToolbarAdapter(ToolbarAdapterType.SHARING);
        showSharing();
        hideSearchInput();
        handleRemovePreviewFooter();
        FlurryHelper.logReaderEvent("reader_show_sharing", mEdition);
    }

    @Subscribe
    public void onClickFacebookSharing(FacebookShareEvent event)
    {
        // Posts the cover title. A FacebookException is turned into a toast saying the app is not
        // installed.
        trySendFacebookShareIntent();
    }

    private void trySendFacebookShareIntent()
    {
        try
        {
            postOnFacebookWall(mCover.mTitle);
            FlurryHelper.logEvent("share_facebook", "reader");
        } catch (FacebookException e)
        {
            toastLong(R.string.toast_facebook_not_installed);
        }
    }

    private void hideSharing()
    {
        mSharingContainer.setVisibility(View.GONE);
    }

    private void showSharing()
    {
        mSharingContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClickSearchItem(AdapterView<?> adapterView, View view, int position, long id)
    {
        // The item is read through the AdapterView's adapter and posted on the bus so the reader
        // can navigate to the result.
        SearchResult searchResult = (SearchResult) adapterView.getAdapter().getItem(position);
        EventBusProvider.getInstance().post(new ToolbarSearchResultClickedEvent(searchResult));
    }

    @Override
    public void onClickImageItem(AdapterView<?> adapterView, View view, int position, long id)
    {
        // The gallery is launched with the row id first, and the page-jump event is posted after;
        // a failure while posting is only logged, so the gallery still opens.
        ActivityLauncher.launchImageGalleryActivity(mContext, id);
        tryPostImageItemClickEvent(position);
    }

    private void tryPostImageItemClickEvent(int position)
    {
        try
        {
            postImageItemClickEvent(position);
        } catch (Exception e)
        {
            Log.e(LOG_TAG, ":: tryPostImageItemClickEvent ::", e);
        }
    }

    private void postImageItemClickEvent(int position) throws PageNotFoundException
    {
        Widget widget = (Widget) mListView.getAdapter().getItem(position);
        // The widget's page index is posted so the reader shows that page; getPageIndex can throw
        // PageNotFoundException, which the caller logs.
        EventBusProvider.getInstance().post(new ToolbarImageItemClickEvent(widget.getPageIndex()));
        FlurryHelper.logOpenImageEvent("navigation", mEdition, widget.mId);
    }

    @Override
    public void onClickBookmarkItem(AdapterView<?> adapterView, View view, int position, long id)
    {
        ListAdapter adapter = mListView.getAdapter();
        if (adapter instanceof ToolbarBookmarkAdapter)
        {
            ToolbarBookmarkAdapter bookmarksAdapter = (ToolbarBookmarkAdapter) adapter;
            // Delete mode is toggled by a long press, so the same tap either deletes the bookmark
            // or jumps to its page.
            if (bookmarksAdapter.isInDeleteMode())
            {
                tryDeleteBookmark(position, bookmarksAdapter);
            } else
            {
                tryGoToPage(position, bookmarksAdapter);
            }
        }
    }

    private void tryDeleteBookmark(int position, ToolbarBookmarkAdapter bookmarksAdapter)
    {
        try
        {
            deleteBookmark(position, bookmarksAdapter);
        } catch (Exception e)
        {
            Log.e(LOG_TAG, ":: tryDeleteBookmark ::", e);
        }

    }

    private void deleteBookmark(int position, ToolbarBookmarkAdapter bookmarksAdapter) throws PageNotFoundException, BookmarkNotFoundException, EditionNotFoundException
    {
        Bookmark bookmarkToDelete = bookmarksAdapter.getItem(position);
        // The bookmark is removed from the database first, then the empty text is checked against
        // the adapter's current items, and BookmarkDeletedEvent is posted last for other
        // subscribers.
        DatabaseHelper.deleteBookmark(bookmarkToDelete);
        showNoBookmarksTextIfNeeded();
        EventBusProvider.getInstance().post(new BookmarkDeletedEvent());
    }

    private void showNoBookmarksTextIfNeeded()
    {
        if (mListAdapter instanceof ToolbarBookmarkAdapter && mListAdapter.isEmpty())
        {
            showEmptyText(R.string.no_bookmarks_set_reader);
        }
    }

    private void tryGoToPage(int position, ToolbarBookmarkAdapter bookmarksAdapter)
    {
        try
        {
            goToPage(position, bookmarksAdapter);
        } catch (PageNotFoundException e)
        {
            // The bookmark's page is not among the loaded pages. For preview editions the tap is
            // redirected to the payment page; otherwise nothing happens.
            goToPaymentPageIfPreview();
        }
    }

    private void goToPage(int position, ToolbarBookmarkAdapter bookmarksAdapter) throws PageNotFoundException
    {
        int selectedPage = bookmarksAdapter.getPageIndex(position);
        EventBusProvider.getInstance().post(new ToolbarBookmarkItemClickEvent(selectedPage));
    }

    private void goToPaymentPageIfPreview()
    {
        if (isPreview())
        {
            // A preview edition has no page at this bookmark, so the event targets the index one
            // past the last page, which the reader uses to reach the payment page.
            int selectedPage = mEdition.getPagesCount();
            // For example, with getPagesCount() returning 8, the event carries index 8.
            EventBusProvider.getInstance().post(new ToolbarBookmarkItemClickEvent(selectedPage));
        }
    }

    @Subscribe
    public void onEditionParsed(EditionParsedEvent event)
    {
        handleResponseFromDownloadManager(event.mEdition);
    }

    /**
     * Shared by the parsed and did-not-change events. It stores the edition, refills the current
     * list, sets the payment icon, creates the footer once, and then removes the footer when the
     * edition is not a preview.
     */
    private void handleResponseFromDownloadManager(Edition edition)
    {
        mEdition = edition;
        handleRefreshListItems();
        handlePaymentIconVisibility();
        handleInitPreviewFooterView();
        if (!isPreview())
        {
            handleRemovePreviewFooter();
        }
    }

    private void handleRefreshListItems()
    {
        if (mListAdapter instanceof ToolbarPageAdapter)
        {
            refreshPagesFromEdition();
        } else if (mListAdapter instanceof ToolbarImageAdapter)
        {
            // Images are not read from the Edition object; they are reloaded from the database,
            // which fills the list left empty while the updater ran.
            refreshImagesFromDb();
        }
    }

    private void refreshPagesFromEdition()
    {
        List<Page> pages = mEdition.getPages();
        ((ToolbarPageAdapter) mListAdapter).setItems(pages);
        dismissProgressCircle();
    }

    private void handlePaymentIconVisibility()
    {
        if (isPreview())
        {
            mPaymentIcon.setVisibility(View.VISIBLE);
        } else
        {
            mPaymentIcon.setVisibility(View.GONE);
        }
    }

    private void handleInitPreviewFooterView()
    {
        // The footer is created once; later editions only toggle whether it is attached.
        if (isPreview() && mPreviewFooterView == null)
        {
            initPreviewFooterView();
        }
    }

    private void initPreviewFooterView()
    {
        mPreviewFooterView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.preview_footer_layout, null);
        TextView footerText = (TextView) mPreviewFooterView.findViewById(R.id.preview_footer_text);

        // The number of locked pages is the total minus the pages present. For example, 40 total
        // with 8 loaded gives "32". When mEdition is null the text is empty.
        String numberOfLockedPages = String.valueOf(mEdition == null ? "" : mEdition.mNumberOfPages - mEdition.getPagesCount());
        handleSetPreviewFooterText(footerText, numberOfLockedPages);
        handleAddPreviewFooter();
    }

    private void handleSetPreviewFooterText(TextView footerText, String text)
    {
        // getString needs the fragment to be attached; if it is not, the footer keeps its inflated
        // text.
        if (isAdded())
        {
            String footerString = getString(R.string.preview_footer_text, text);
            footerText.setText(footerString);
            // Makes the page number inside the footer sentence bold.
            UiUtils.setTextBold(footerText, text);
        }
    }

    private void handleAddPreviewFooter()
    {
        if (isPreview() && mPreviewFooterView != null)
        {
            // The adapter is set again after the footer is added so the ListView picks up the
            // footer change.
            mListView.addFooterView(mPreviewFooterView);
            mListView.setAdapter(mListAdapter);
        }
    }

    private void handleRemovePreviewFooter()
    {
        if (mPreviewFooterView != null)
        {
            // The adapter is reinstalled after removal so the list drops the footer wrapping.
            mListView.removeFooterView(mPreviewFooterView);
            mListView.setAdapter(mListAdapter);
        }
    }

    private boolean isPreview()
    {
        // Stays false until an edition is known, so the footer and the payment icon stay off until
        // then.
        return mEdition != null && mEdition.mIsPreview;
    }

    @Subscribe
    public void onEditionDidNotChange(EditionDidNotChangeEvent event)
    {
        handleResponseFromDownloadManager(event.mEdition);
    }

    @Subscribe
    public void onWidgetDownloaded(WidgetDownloadedEvent event)
    {
        tryHandleDownloadedWidget(event);
    }

    private void tryHandleDownloadedWidget(WidgetDownloadedEvent event)
    {
        try
        {
            handleDownloadedWidget(event);
        } catch (Exception e)
        {
            Log.e(LOG_TAG, ":: tryHandleDownloadedWidget ::", e);

        }
    }

    private void handleDownloadedWidget(WidgetDownloadedEvent event) throws EditionNotFoundException, PageNotFoundException
    {
        // Reacts only while the image tab is shown and the widget belongs to this cover's edition.
        if (mListAdapter instanceof ToolbarImageAdapter && event.getEditionId() == mCover.mEditionId)
        {
            handleRefreshVisibleImages(event);
        }
    }

    private void handleRefreshVisibleImages(WidgetDownloadedEvent event)
    {
        // An empty list, for example one left empty while the updater ran, is reloaded in full.
        // Otherwise only the rows on screen are refreshed for that widget, from the first visible
        // position across getChildCount rows.
        if (mListAdapter.isEmpty())
        {
            refreshImagesFromDb();
        } else
        {
            ((ToolbarImageAdapter) mListAdapter).refreshVisibleImages(event.getWidgetId(), mListView.getFirstVisiblePosition(), mListView.getChildCount());
        }
    }

    @Subscribe
    public void onPageThumbnailCreated(PageThumbnailCreatedEvent event)
    {
        tryHandleRefreshVisiblePages(event);
    }

    private void tryHandleRefreshVisiblePages(PageThumbnailCreatedEvent event)
    {
        try
        {
            handleRefreshVisiblePages(event);
        } catch (Exception e)
        {
            Log.e(LOG_TAG, ":: tryHandleRefreshVisiblePages ::" + e.getMessage());

        }
    }

    private void handleRefreshVisiblePages(PageThumbnailCreatedEvent event) throws EditionNotFoundException, PageNotFoundException
    {
        // Same filter as for widgets: the page tab must be shown and the edition must match; then
        // only the on-screen thumbnails are redrawn for that page id.
        if (mListAdapter instanceof ToolbarPageAdapter && event.getEditionId() == mCover.mEditionId)
        {
            ((ToolbarPageAdapter) mListAdapter).refreshVisiblePageThumbnails(event.getPageId(), mListView.getFirstVisiblePosition(), mListView.getChildCount());
        }
    }

    @Subscribe
    public void onPageSelected(PageSelectedEvent event)
    {
        // Keeps the highlighted thumbnail in step with the page open in the reader.
        if (mListAdapter instanceof ToolbarPageAdapter)
        {
            ((ToolbarPageAdapter) mListAdapter).trySelectPageIndex(event.mPageIndex);
        }
    }

    @Subscribe
    public void onScrollToPage(ScrollToPageEvent event)
    {
        scrollToSelectedPageIfNeeded();
    }

    private void scrollToSelectedPageIfNeeded()
    {
        if (mListAdapter instanceof ToolbarPageAdapter)
        {
            // Scrolls the selected page's row to the top (offset 0) over 500 ms.
            mListView.smoothScrollToPositionFromTop(((ToolbarPageAdapter) mListAdapter).getSelectedPagePosition(), 0, 500);
        }
    }

    /**
     * Public setter for an already-loaded edition. It stores the edition and creates the footer,
     * but leaves the list contents and the payment icon as they are.
     */
    public void initRestWithEdition(Edition edition)
    {
        mEdition = edition;
        handleInitPreviewFooterView();
    }

    @Override
    public void onLongClickSearchItem(AdapterView<?> adapterView, View view, int position, long id)
    {
        //NO - OP
    }

    @Override
    public void onLongClickImageItem(AdapterView<?> adapterView, View view, int position, long id)
    {
        //NO - OP
    }

    @Override
    public void onLongClickBookmarkItem(AdapterView<?> adapterView, View view, int position, long id)
    {
        ListAdapter bookmarAdapter = mListView.getAdapter();
        // A long press toggles delete mode only when the Branding flag "deletion_mode_enabled" is
        // set.
        if (bookmarAdapter instanceof ToolbarBookmarkAdapter && Branding.getBoolean("deletion_mode_enabled"))
        {
            toggleDeleteMode((ToolbarBookmarkAdapter) bookmarAdapter);
        }
    }

    private void toggleDeleteMode(ToolbarBookmarkAdapter bookmarksAdapter)
    {
        bookmarksAdapter.setDeleteMode(!bookmarksAdapter.isInDeleteMode());
        // notifyDataSetChanged redraws the rows in the new mode.
        bookmarksAdapter.notifyDataSetChanged();
    }

    public void disableDeleteModeIfNeeded()
    {
        // Does nothing when the view was never built, as happens on the no-cover path.
        if (mListView != null)
        {
            ListAdapter bookmarkAdapter = mListView.getAdapter();
            if (bookmarkAdapter instanceof ToolbarBookmarkAdapter)
            {
                disableDeleteMode((ToolbarBookmarkAdapter) bookmarkAdapter);
            }
        }
    }

    private void disableDeleteMode(ToolbarBookmarkAdapter bookmarksAdapter)
    {
        bookmarksAdapter.setDeleteMode(false);
        bookmarksAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onEditionUpdated(EditionUpdatedEvent event)
    {
        ListAdapter adapter = mListView.getAdapter();
        // Images are reloaded from the database only while the image tab is shown and the updated
        // edition is this cover's.
        if (adapter instanceof ToolbarImageAdapter && mCover.mEditionId == event.mEditionId)
        {
            refreshImagesFromDb();
        }
    }
}
