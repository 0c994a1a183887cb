/*
 * Shows one reader page in portrait or a page pair in landscape, using the image paths and page
 * ids passed in its arguments, with a hotzone overlay, widget icons and download placeholders on
 * top. onCreate reads the arguments, onViewCreated wires the zoomable image view, placeholders and
 * hotzones and starts a background task for the widget icons, and onActivityCreated asks
 * ReaderActivity to load the bitmap once the files exist. mWidgetIcons and mWidgetContainer are
 * filled only when that task calls back, so icon lookups and inline video views depend on it
 * having finished. Media widgets are downloaded through DownloadManager if needed, then either
 * played inline over their hotzone (video) or opened in the media player (audio). onMatrixChanged
 * moves every icon to follow the image's zoom and pan.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.HotzoneViewNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetIconNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.DownloadListener;
import com.zaltafen.pmx_client.listener.OnImageChangeListener;
import com.zaltafen.pmx_client.listener.OnInteractionChangedListener;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.task.CreateWidgetIconTask;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PMXMediaController;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.views.AspectRatioVideoView;
import com.zaltafen.pmx_client.views.ImageZoomView;
import com.zaltafen.pmx_client.views.hotzone.HotzoneContainerView;
import com.zaltafen.pmx_client.views.hotzone.HotzoneView;
import com.zaltafen.pmx_client.views.hotzone.WidgetIcon;

import java.util.ArrayList;

public class PageFragment extends BaseFragment implements OnImageChangeListener {
    private static final String LOG_TAG = PageFragment.class.getSimpleName();

    /**
     * Overlay holding the hotzone views; the image view gets a reference to it, and
     * createVideoView reads a hotzone's bounds from it to place a video.
     */
    private HotzoneContainerView mHotzoneContainerView;

    /**
     * Set to null by clearFragment; isHighQualityLoaded and onMatrixChanged read it without a null
     * check.
     */
    public ImageZoomView mImageView;

    private OnInteractionChangedListener mOnInteractionChangedListener;

    /**
     * Overwritten in onCreate by Bundle.getString, which yields null when the key is absent;
     * isPageOnDisk treats a null path as already present.
     */
    public String mPrimeImagePath = "";

    public String mSecondImagePath = "";

    /**
     * Bundle.getLong yields 0 for an absent key; both ids go to the hotzone loader and the widget
     * icon task.
     */
    public long mPrimePageId = 0;

    public long mSecondPageId = 0;

    public static final String BUNDLE_KEY_PRIME_PAGE_ID = "prime_page_id";
    public static final String BUNDLE_KEY_SECOND_PAGE_ID = "second_page_id";
    public static final String BUNDLE_KEY_PRIME_PATH = "prime_path";
    public static final String BUNDLE_KEY_SECOND_PATH = "second_path";

    /**
     * Starts empty and is replaced wholesale by the background task's result, so getWidgetIcon
     * throws for every id until that callback has run.
     */
    private ArrayList<WidgetIcon> mWidgetIcons = new ArrayList<>();

    /**
     * Assigned only in addWidgetIconsToLayout, so it stays null until the widget icons arrive; the
     * video-view loops guard against that.
     */
    private RelativeLayout mWidgetContainer;

    private Button mDownloadButton;
    private RelativeLayout mProgressContainer;
    private TextView mDownloadHint;
    private TextView mNoNetworkText;

    /**
     * Before the views exist only the superclass is told. Once they exist and a placeholder
     * (button or spinner) is still showing, a page that has since reached disk gets its bitmap
     * loaded; otherwise the placeholder state is worked out again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            if (mProgressContainer == null || mDownloadButton == null) {
                // views not created yet
            } else {
                boolean isPlaceholderVisible = isViewVisible(mDownloadButton) || isViewVisible(mProgressContainer);
                if (isPlaceholderVisible && isPageOnDisk()) {
                    hideDownloadButton();
                    handleLoadBitmap();
                } else {
                    handleDownloadPageButtonVisibility();
                }
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void hideDownloadButton() {
        mDownloadButton.setVisibility(View.GONE);
        mDownloadHint.setVisibility(View.GONE);
    }

    /**
     * Both INVISIBLE and GONE count as not visible, and a null view is not visible.
     */
    private boolean isViewVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    public PageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments only a toast is shown and the fields keep their defaults of "" and 0.
        Bundle args = getArguments();
        if (args == null) {
            Toaster.toastLong(
                R.string.toast_error_page_not_loaded);
        } else {
            mPrimeImagePath = args.getString(BUNDLE_KEY_PRIME_PATH);
            mSecondImagePath = args.getString(BUNDLE_KEY_SECOND_PATH);
            mPrimePageId = args.getLong(BUNDLE_KEY_PRIME_PAGE_ID);
            mSecondPageId = args.getLong(BUNDLE_KEY_SECOND_PAGE_ID);
        }
    }

    public void setOnInteractionChangedListener(OnInteractionChangedListener listener) {
        mOnInteractionChangedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reader_page_item, container, false);
    }

    /**
     * Order matters: initPageImageView needs mImageView before it sets up the hotzone container,
     * and the download views must exist before the icons are added on top of the page layout.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        initPageImageView(view);
        initDownloadViews(view);
        initWidgetIcons(view);

        super.onViewCreated(view, savedInstanceState);
    }

    private void initPageImageView(View view) {
        int backgroundColor = PreferencesHelper.getReaderBackgroundColor();

        mImageView = (ImageZoomView) view.findViewById(R.id.pager_image);
        mImageView.setBackgroundColor(backgroundColor);
        // Passed once here, so setOnInteractionChangedListener only reaches the image view if it
        // is called before the view is created.
        mImageView.setOnInteractionChangeListener(mOnInteractionChangedListener);
        mImageView.setOnImageChangeListener(this);

        initHotzoneContainerView(view);
    }

    private void initDownloadViews(View view) {
        mDownloadButton = (Button) view.findViewById(R.id.reader_download_page_button);
        mProgressContainer = (RelativeLayout) view.findViewById(R.id.reader_page_progress_container);

        // The hint texts have to be found first, because the visibility helpers below call
        // hideDownloadButton, which touches mDownloadHint.
        initDownloadHintTexts(view);
        handleEmptyPageViewsVisibility();
        handleDownloadPageButtonVisibility();
    }

    private void initDownloadHintTexts(View view) {
        int textColor = Color.BLACK;

        // Only an exactly black background switches the text to white; any other colour, even a
        // dark one, keeps black text.
        if (PreferencesHelper.getReaderBackgroundColor() == Color.BLACK) {
            textColor = Color.WHITE;
        }

        mDownloadHint = (TextView) view.findViewById(R.id.reader_download_page_hint);
        mNoNetworkText = (TextView) view.findViewById(R.id.reader_page_no_network_text);

        mDownloadHint.setTextColor(textColor);
        mNoNetworkText.setTextColor(textColor);
    }

    /**
     * A page on disk needs no placeholder, so the spinner and the no-network text are hidden;
     * otherwise the network decides which of the two shows.
     */
    public void handleEmptyPageViewsVisibility() {
        if (isPageOnDisk()) {
            hideProgressContainer();
            hideNoNetworkText();
        } else {
            handleShowProgressContainer();
        }
    }

    private void hideProgressContainer() {
        mProgressContainer.setVisibility(View.GONE);
    }

    /**
     * The download button is always hidden here; with a network the spinner shows, without one the
     * no-network text shows instead.
     */
    public void handleShowProgressContainer() {
        hideDownloadButton();

        if (NetworkHelper.isNetworkAvailable()) {
            showProgressContainer();
            hideNoNetworkText();
        } else {
            showNoNetworkText();
            hideProgressContainer();
        }
    }

    private void showProgressContainer() {
        mProgressContainer.setVisibility(View.VISIBLE);
    }

    public void hideNoNetworkText() {
        mNoNetworkText.setVisibility(View.GONE);
    }

    private void showNoNetworkText() {
        mNoNetworkText.setVisibility(View.VISIBLE);
    }

    /**
     * The manual download button appears only when all four hold: wifi-only downloads enabled, not
     * on wifi, page missing, and some network present. For example wifi-only with mobile data and
     * a missing file shows the button, while the same case with no network falls to the else
     * branch and shows the no-network text.
     */
    public void handleDownloadPageButtonVisibility() {
        if (isDownloadOnlyViaWifiActive() && !NetworkHelper.isConnectedToWifi()
            && !isPageOnDisk() && NetworkHelper.isNetworkAvailable()) {
            showDownloadButton();
            hideProgressContainer();
        } else {
            hideDownloadButton();
            handleEmptyPageViewsVisibility();
        }
    }

    private void showDownloadButton() {
        mDownloadButton.setVisibility(View.VISIBLE);
        mDownloadHint.setVisibility(View.VISIBLE);
    }

    private boolean isDownloadOnlyViaWifiActive() {
        return PreferencesHelper.isDownloadOnlyViaWifi();
    }

    /**
     * Returns false while detached, because getResources needs an attached fragment. Portrait
     * checks only the prime page and landscape needs both; a null path counts as present, so a
     * landscape pair with an existing prime file and a null second path is on disk.
     */
    private boolean isPageOnDisk() {
        if (!isAdded()) {
            return false;
        }

        final boolean isPortrait =
            getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_PORTRAIT;
        boolean isPrimePageOnDisk, isSecondPageOnDisk;

        isPrimePageOnDisk = mPrimeImagePath == null
            || FileHelper.isFile(mPrimeImagePath);
        isSecondPageOnDisk = mSecondImagePath == null
            || FileHelper.isFile(mSecondImagePath);

        if (isPortrait) {
            return isPrimePageOnDisk;
        } else {
            return isPrimePageOnDisk && isSecondPageOnDisk;
        }
    }

    private void initHotzoneContainerView(View view) {
        mHotzoneContainerView = (HotzoneContainerView) view.findViewById(R.id.overlay);
        // Hotzones load asynchronously for both page ids.
        mHotzoneContainerView.initHotzonesAsync(mPrimePageId, mSecondPageId);
        mImageView.setHotzoneContainer(mHotzoneContainerView);
    }

    /**
     * The task gets both page ids and hands its icons to the callback, which adds them to the
     * captured root view.
     */
    private void initWidgetIcons(final View view) {
        CreateWidgetIconTask createWidgetIconTask = new CreateWidgetIconTask(mContext,
            new CreateWidgetIconTask.Callback() {

                @Override
                public void onWidgetIconsCreated(final ArrayList<WidgetIcon> widgetIcons) {
                    addWidgetIconsToLayout(widgetIcons, view);
                }

            }
        );

        Utils.executeBackgroundTask(createWidgetIconTask,
            new Long[]{mPrimePageId, mSecondPageId});
    }

    /**
     * The list is kept for later id lookups and matrix updates.
     */
    private void addWidgetIconsToLayout(final ArrayList<WidgetIcon> widgetIcons, final View view) {
        mWidgetIcons = widgetIcons;
        mWidgetContainer = (RelativeLayout) view.findViewById(R.id.reader_page_item);

        for (WidgetIcon widgetIcon : widgetIcons) {
            // Each sonar is added before its icon, and RelativeLayout draws later children on top,
            // so the icon sits above its sonar.
            mWidgetContainer.addView(widgetIcon.getSonar());
            mWidgetContainer.addView(widgetIcon);
        }
    }

    /**
     * A video not yet on disk is downloaded first; one already on disk is toggled between shown
     * and removed.
     */
    public void handleVideoView(final Widget videoWidget) {
        if (!videoWidget.hasResourceOnDisk()) {
            handleDownloadMediaWidgetAsync(videoWidget);
        } else {
            toggleVideoView(videoWidget);
        }
    }

    private void handleDownloadMediaWidgetAsync(final Widget mediaWidget) {
        trySetWidgetIconToProgress(mediaWidget);
        downloadMediaWidgetAsync(mediaWidget, createVideoDownloadListener());
    }

    /**
     * When the widget's icon cannot be found, a cancelable dialog stands in for the spinning icon;
     * trySetWidgetToStopProgress dismisses it on the same failure path.
     */
    private void trySetWidgetIconToProgress(final Widget mediaWidget) {
        try {
            setWidgetIconToProgress(mediaWidget);
        } catch (Exception e) {
            showCancelableProgressDialog();
        }
    }

    private void setWidgetIconToProgress(final Widget widget) throws WidgetIconNotFoundException, WidgetNotFoundException {
        WidgetIcon widgetIcon = getWidgetIcon(widget.mId);
        widgetIcon.setIcon(R.string.icon_progress_circle);
        widgetIcon.startRotateAnimation();
    }

    /**
     * Linear search matching the icon's widget control id; throws WidgetIconNotFoundException when
     * nothing matches, which includes the time before the icons have been created.
     */
    private WidgetIcon getWidgetIcon(long widgetId) throws WidgetIconNotFoundException, WidgetNotFoundException {
        for (WidgetIcon widget : mWidgetIcons) {
            if (widget.getWidgetControl().getWidgetId() == widgetId) {
                return widget;
            }
        }

        throw new WidgetIconNotFoundException(widgetId);
    }

    private void downloadMediaWidgetAsync(Widget mediaWidget, DownloadListener downloadListener) {
        DownloadManager downloadManager = DownloadManager.getInstance();
        downloadManager.downloadSeparateWidgetAsync(mediaWidget, downloadListener);

    }

    private DownloadListener createVideoDownloadListener() {
        return new DownloadListener() {
            @Override
            public void onWidgetDownloaded(Widget downloadedVideoWidget) {
                handleVideoWidgetDownloaded(downloadedVideoWidget);
            }
        };
    }

    /**
     * Playback starts on download only if this page is the one the user sees; an off-screen page
     * just resets its icon.
     */
    private void handleVideoWidgetDownloaded(final Widget videoWidget) {
        trySetWidgetToStopProgress(videoWidget);

        if (getUserVisibleHint()) {
            tryShowVideoView(videoWidget);
        }
    }

    private void trySetWidgetToStopProgress(final Widget widget) {
        try {
            setWidgetToStopProgress(widget);
        } catch (Exception e) {
            dismissProgressDialog();
        }
    }

    /**
     * The icon reads pause when the video is about to play (page visible) and play otherwise,
     * matching the branch in handleVideoWidgetDownloaded.
     */
    private void setWidgetToStopProgress(final Widget widget) throws WidgetIconNotFoundException, WidgetNotFoundException {
        WidgetIcon widgetIcon = getWidgetIcon(widget.mId);
        widgetIcon.stopRotateAnimation();

        if (getUserVisibleHint()) {
            widgetIcon.setIcon(R.string.icon_pause);
        } else {
            widgetIcon.setIcon(R.string.icon_play);
        }
    }

    private void tryShowVideoView(Widget videoWidget) {
        try {
            showVideoView(videoWidget);
        } catch (Exception e) {
            Log.e(LOG_TAG, " :: tryShowVideoView :: ", e);
        }
    }


    /**
     * Added as the last child of the widget container, so it is drawn above the icons, then
     * started at once.
     */
    private void showVideoView(final Widget videoWidget) throws WidgetNotFoundException, HotzoneViewNotFoundException, EditionNotFoundException, PageNotFoundException {
        AspectRatioVideoView videoView = createVideoView(videoWidget);
        mWidgetContainer.addView(videoView);
        videoView.start();
    }

    /**
     * The widget's hotzone view supplies the video's size and position; a missing hotzone throws
     * before any view is created.
     */
    private AspectRatioVideoView createVideoView(final Widget videoWidget) throws WidgetNotFoundException, HotzoneViewNotFoundException, EditionNotFoundException, PageNotFoundException {
        HotzoneView hotzoneView = mHotzoneContainerView.getHotzoneView(videoWidget.mId);

        final AspectRatioVideoView videoView = new AspectRatioVideoView(mContext);
        PMXMediaController mediaController = new PMXMediaController(mContext);
        // The media controller's full-screen button hands the same widget to the external media
        // player.
        mediaController.setOnFullScreenClickListener(createOnFullScreenButtonClickListener(videoWidget));
        videoView.setMediaController(mediaController);
        videoView.setLayoutParams(getVideoLayoutParams(hotzoneView));
        videoView.setVideoPath(videoWidget.getLocalFilePath());

        setVideoOnCompletionListener(videoView, videoWidget);

        return videoView;
    }

    private View.OnClickListener createOnFullScreenButtonClickListener(final Widget videoWidget) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFullScreenButton(videoWidget);
            }
        };
    }

    private void onClickFullScreenButton(Widget videoWidget) {
        tryOpenMediaWidgetIfAllowed(videoWidget);
    }

    /**
     * Errors from launching the player are logged only.
     */
    private void tryOpenMediaWidgetIfAllowed(final Widget mediaWidget) {
        try {
            openMediaWidgetIfAllowed(mediaWidget);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryOpenMediaWidgetIfAllowed ::", e);
        }
    }

    /**
     * Launches only while this page is the visible one, so callbacks arriving for off-screen pages
     * open nothing.
     */
    private void openMediaWidgetIfAllowed(final Widget mediaWidget) throws EditionNotFoundException, PageNotFoundException {
        if (getUserVisibleHint()) {
            ActivityLauncher.launchMediaPlayer(mContext, mediaWidget);
        }
    }

    /**
     * The hotzone's current size and left/top become the video's size and margins; a hotzone at
     * left 100, top 50, 300 by 200 gives a 300 by 200 video with margins 100 and 50.
     */
    private RelativeLayout.LayoutParams getVideoLayoutParams(HotzoneView hotzoneView) {
        RelativeLayout.LayoutParams videoLayoutParams =
            new RelativeLayout.LayoutParams(
                hotzoneView.getWidth(), hotzoneView.getHeight());

        videoLayoutParams.leftMargin = hotzoneView.getLeft();
        videoLayoutParams.topMargin = hotzoneView.getTop();

        return videoLayoutParams;
    }

    /**
     * On completion the video is only hidden, not removed, so it stays a child and
     * isVideoViewVisibe still reports it; the next tap on the widget removes it rather than
     * replaying.
     */
    private void setVideoOnCompletionListener(final AspectRatioVideoView videoView, final Widget videoWidget) {
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.setVisibility(View.GONE);
                trySetWidgetIcon(videoWidget.mId, R.string.icon_play);
            }
        });
    }

    /**
     * Any video view present means tapping removes all of them and resets pause icons; with none,
     * the video is shown and its icon set to pause.
     */
    private void toggleVideoView(final Widget videoWidget) {
        if (isVideoViewVisibe()) {
            removeAllVideoViewsAndSetIcons();
            trySetWidgetIcon(videoWidget.mId, R.string.icon_play);
        } else {
            tryShowVideoView(videoWidget);
            trySetWidgetIcon(videoWidget.mId, R.string.icon_pause);
        }
    }

    /**
     * Looks for the child's type, not its visibility, so a hidden finished video still counts; a
     * null container yields false.
     */
    private boolean isVideoViewVisibe() {
        for (int i = 0; mWidgetContainer != null && i < mWidgetContainer.getChildCount(); i++) {
            View view = mWidgetContainer.getChildAt(i);
            if (view instanceof AspectRatioVideoView) {
                return true;
            }
        }

        return false;
    }

    private void removeAllVideoViewsAndSetIcons() {
        removeAllVideoViews();
        setVideoIconsToPlay();
    }

    /**
     * With children [icon, video, video], removing index 1 shifts the second video into index 1,
     * and the decrement makes the loop examine that index again.
     */
    private void removeAllVideoViews() {
        for (int i = 0; mWidgetContainer != null && i < mWidgetContainer.getChildCount(); i++) {
            View view = mWidgetContainer.getChildAt(i);
            if (view instanceof AspectRatioVideoView) {
                mWidgetContainer.removeViewAt(i);
                // the next child has moved to index i
                i--;
            }
        }
    }

    /**
     * Compares each icon's text with the pause glyph, so only icons currently showing pause are
     * switched to play and others such as audio icons stay as they are.
     */
    private void setVideoIconsToPlay() {
        for (WidgetIcon widgetIcon : mWidgetIcons) {
            if (widgetIcon.getText().equals(getString(R.string.icon_pause))) {
                widgetIcon.setIcon(R.string.icon_play);
            }
        }
    }

    /**
     * Lookup failures are logged only and leave the icon unchanged.
     */
    private void trySetWidgetIcon(final long widgetId, final int resId) {
        try {
            WidgetIcon widgetIcon = getWidgetIcon(widgetId);
            widgetIcon.setIcon(resId);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: trySetWidgetIcon ::", e);
        }
    }

    /**
     * Unlike video, no progress icon is set before the download; a file already on disk opens the
     * player straight away, subject to page visibility.
     */
    public void handleAudioView(final Widget audioWidget) throws WidgetNotFoundException {
        if (!audioWidget.hasResourceOnDisk()) {
            downloadMediaWidgetAsync(audioWidget, createAudioDownloadListener());
        } else {
            tryOpenMediaWidgetIfAllowed(audioWidget);
        }
    }

    private DownloadListener createAudioDownloadListener() {
        return new DownloadListener() {
            @Override
            public void onWidgetDownloaded(Widget downloadedAudioWidget) {
                tryHandleAudioWidgetDownloaded(downloadedAudioWidget);
            }
        };
    }

    private void tryHandleAudioWidgetDownloaded(final Widget widget) {
        try {
            handleAudioWidgetDownloaded(widget);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryHandleAudioWidgetDownloaded ::", e);
        }
    }

    /**
     * Restores the audio glyph and stops any rotation, then opens the player only if the page is
     * visible.
     */
    private void handleAudioWidgetDownloaded(final Widget audioWidget) throws WidgetIconNotFoundException, WidgetNotFoundException {
        WidgetIcon widgetIcon = getWidgetIcon(audioWidget.mId);
        widgetIcon.setIcon(R.string.icon_audio);
        widgetIcon.stopRotateAnimation();
        tryOpenMediaWidgetIfAllowed(audioWidget);
    }

    /**
     * Limited to ReaderActivity because handleLoadBitmap casts the activity to that type.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (getActivity() instanceof ReaderActivity) {
            handleLoadBitmap();
        }

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Needs the image files present and the fragment attached; ReaderActivity then loads the
     * bitmap for this fragment.
     */
    private void handleLoadBitmap() {
        if (arePagesExisting() && isAdded()) {
            ReaderActivity activity = (ReaderActivity) getActivity();
            activity.loadBitmap(this);
        }
    }

    /**
     * Portrait needs only the prime file. Landscape skips a null prime path and accepts a null
     * second path, so a landscape pair with an existing prime and a missing second file gives
     * false.
     */
    private boolean arePagesExisting() {
        boolean primePageExists = true;
        if (Utils.isDeviceInPortrait()) {
            primePageExists = FileHelper.isExisting(mPrimeImagePath);
        } else {
            if (mPrimeImagePath != null) {
                primePageExists &= FileHelper.isExisting(mPrimeImagePath);
            }

            primePageExists &= mSecondImagePath == null || FileHelper.isExisting(mSecondImagePath);
        }

        return primePageExists;
    }

    /**
     * Runs only when the branding flag is set; any running hotzone animation is cleared before the
     * one widget's hotzone is highlighted.
     */
    public void animateSearchResult(long widgetId) {
        if (Branding.getBoolean("reader_search_highlighting_enabled")) {
            mHotzoneContainerView.clearAnimation();
            mHotzoneContainerView.animateHotzoneOfWidget(widgetId);
        }
    }

    /**
     * Clears any running animation first so all hotzones restart together.
     */
    public void animateHotzones() {
        mHotzoneContainerView.clearAnimation();
        mHotzoneContainerView.animateAllHotzones();
    }

    /**
     * Releases the bitmap from the view and drops the reference; afterwards mImageView is null.
     */
    public void clearFragment() {
        if (null != mImageView) {
            mImageView.setImageDrawable(null);
            mImageView = null;
        }
    }

    /**
     * Keeps each icon centred on its widget control as the image zooms and pans. The control
     * centre in original image pixels is scaled by the matrix scale and the image's original fit
     * scale, then shifted by the matrix translation and half the icon size. For example control x
     * 100, width 40 gives centre 120; with translate 10, scale 2 and fit scale 0.5 the icon centre
     * is 10 + 120·2·0.5 = 130, and a 30 px icon gets left margin 115.
     */
    @Override
    public void onMatrixChanged(Matrix matrix) {
        for (final WidgetIcon widgetIcon : mWidgetIcons) {
            RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(widgetIcon.getLayoutParams());

            // matrix stuff
            final float[] matrixValues = new float[9];
            matrix.getValues(matrixValues);
            final float scale = mImageView.getOriginalImageScale();

            // modify layoutParams
            // dependent on which page
            int pageOffsetX = 0;
            // Icons on the second page of a landscape pair are shifted right by the first page's
            // original width; with a width of 500 the centre 120 above becomes 620.
            if (widgetIcon.mIsSecondPage) {
                pageOffsetX = mImageView.getOriginalWidth();
            }

            float controlMiddleX = (float) pageOffsetX + widgetIcon.getControlX()
                + widgetIcon.getControlWidth() / 2.0F;
            float controlMiddleY = widgetIcon.getControlY() + widgetIcon.getControlHeight() / 2.0F;

            layoutParams.leftMargin = (int) (matrixValues[Matrix.MTRANS_X]
                + controlMiddleX * matrixValues[Matrix.MSCALE_X]
                * scale - widgetIcon.getWidth() / 2.0F);
            layoutParams.topMargin = (int) (matrixValues[Matrix.MTRANS_Y]
                + controlMiddleY * matrixValues[Matrix.MSCALE_Y]
                * scale - widgetIcon.getHeight() / 2.0F);
            // The negative right and bottom margins keep the icon at its full size when it sits
            // near or past the container's right or bottom edge.
            layoutParams.rightMargin = -widgetIcon.getWidth();
            layoutParams.bottomMargin = -widgetIcon.getHeight();

            widgetIcon.setLayoutParams(layoutParams);

            // Icons and sonars stay INVISIBLE, keeping their layout, until the high-quality image
            // is in place.
            final int VISIBILITY = isHighQualityLoaded() ? View.VISIBLE : View.INVISIBLE;

            widgetIcon.setVisibility(VISIBILITY);
            widgetIcon.setSonarVisibility(VISIBILITY);

            // The icon's own scale follows the matrix's horizontal scale.
            widgetIcon.setScale(matrixValues[Matrix.MSCALE_X]);
        }
    }

    public void animateWidgetsControls() {
        for (final WidgetIcon widgetIcon : mWidgetIcons) {
            widgetIcon.animateWidgetControl();
        }
    }

    public boolean isHighQualityLoaded() {
        return mImageView.mIsHighQuality;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any inline video left over is removed on resume and its pause icon reset to play.
        removeAllVideoViewsIfNeeded();
    }

    public void removeAllVideoViewsIfNeeded() {
        if (isVideoViewVisibe()) {
            removeAllVideoViewsAndSetIcons();
        }
    }
}
