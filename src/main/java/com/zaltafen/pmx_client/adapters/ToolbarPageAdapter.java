/*
 * Supplies the rows of a toolbar list of page thumbnails, grouping an edition's pages into
 * spreads. Row 0 shows page 0 alone on the right, each later row p pairs pages 2p-1 and 2p, and a
 * final row may hold only a left page. getView loads a recycled or new row into the shared mHolder
 * field, then sets the placeholder, page indices, selection and thumbnails, so every helper that
 * reads mHolder relies on getView having set it first. The selected page index is loaded from the
 * database asynchronously, then changed by taps or by trySelectPageIndex, and taps are posted on
 * the event bus.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.LoadBitmapException;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.ScrollToPageEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarPageClickedEvent;

import java.util.ArrayList;
import java.util.List;

public class ToolbarPageAdapter extends BaseToolbarAdapter<Page> {

    private static final String LOG_TAG = ToolbarPageAdapter.class.getSimpleName();
    /**
     * Height in density-independent units for the placeholder when there are no pages to take an
     * aspect ratio from.
     */
    private static final int DEFAULT_PAGE_THUMBNAIL_HEIGHT = 150;

    /**
     * Holder of the row that getView is currently building; the row helpers below act on it rather
     * than on a parameter.
     */
    private ViewHolder mHolder;
    /**
     * Holder that was last highlighted, so a tap can clear its highlight without rebuilding the
     * list.
     */
    private ViewHolder mCurrentSelectedItem;
    private Bitmap mPlaceHolderBitmap;
    private Context mContext;
    private List<Page> mPages = new ArrayList<Page>();
    /**
     * Index of the selected page (the page's mIndex, not a row position); getPositionOfPageIndex
     * maps it to a row.
     */
    private int mSelectedPageIndex;

    public ToolbarPageAdapter(Context context, List<Page> pages, long editionId) {
        mContext = context;
        mPages = pages;
        // Pages must be assigned before this call, because the placeholder size is taken from the
        // first page.
        tryIniPlaceHolderBitmap();
        initLastSelectedPageIndex(editionId);
    }

    private void tryIniPlaceHolderBitmap() {
        try {
            initPlaceHolderBitmap();
        } catch (LoadBitmapException e) {
            Log.e(LOG_TAG, ":: tryIniPlaceHolderBitmap ::", e);
        }
    }

    /**
     * The width is fixed at 100dp and the height follows the first page's aspect ratio, e.g.
     * density 2 and a 1000x1500 page give width 200, factor 1.5 and height 300 pixels.
     */
    private void initPlaceHolderBitmap() throws LoadBitmapException {
        DisplayMetrics metrics = PMXApplication.getDisplayMetrics();

        float density = metrics.density;
        int placeHolderWidth = (int) (100 * density);

        if(mPages.isEmpty()){
            int placeHolderHeight = (int) (DEFAULT_PAGE_THUMBNAIL_HEIGHT * density);
            mPlaceHolderBitmap = FileHelper.getNinepatchBitmap(mContext, R.drawable.cover_default,
                    placeHolderWidth, placeHolderHeight);
        }else{
            Page firstPage = mPages.get(0);
            // The float cast keeps the division from truncating to an integer ratio such as 1.
            float factor = firstPage.mHeight / (float) firstPage.mWidth;
            int placeHolderHeight = (int) (factor * placeHolderWidth);
            mPlaceHolderBitmap = FileHelper.getNinepatchBitmap(mContext,
                    R.drawable.cover_default, placeHolderWidth, placeHolderHeight);
        }
    }

    private void initLastSelectedPageIndex(long editionId){
        int defaultPageIndex = 0;
        // Passes 0 as the default index; the listener skips the result when it is
        // Integer.MAX_VALUE, leaving the selection unchanged and posting no scroll event.
        AsyncDatabaseHelper.getLastSelectedPageIndex(editionId, defaultPageIndex,
                new AutomatikInvokerTaskListener<Integer>() {

            @Override
            public void onTaskFinished(Integer lastSelectedPageIndex) {
                if(lastSelectedPageIndex != Integer.MAX_VALUE){
                    setSelectedPageIndex(lastSelectedPageIndex);
                    // Asks listeners to scroll the list, after the selection has been set and the
                    // list redrawn.
                    EventBusProvider.getInstance().post(new ScrollToPageEvent());
                }
            }

        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = getViewAndInitHolder(convertView);
        setUpListItemLayout(position);
        return view;
    }

    /**
     * Reuses the holder stored in a recycled view's tag, so findViewById runs only when a row is
     * first inflated.
     */
    private View getViewAndInitHolder(View convertView) {
        if (convertView == null) {// cache cannot be used
            convertView = inflateViewAndInitHolder();
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        return convertView;
    }

    private View inflateViewAndInitHolder() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.toolbar_adapter_item_page, null);
        mHolder = new ViewHolder();

        mHolder.mImageLeft = (ImageView) view.findViewById(R.id.toolbar_adapter_page_item_image_left);
        mHolder.mImageRight = (ImageView) view.findViewById(R.id.toolbar_adapter_page_item_image_right);

        mHolder.mPageNumberLeft = (TextView) view.findViewById(R.id.toolbar_adapter_page_item_left_number);
        mHolder.mPageNumberRight = (TextView) view.findViewById(R.id.toolbar_adapter_page_item_right_number);
        // Runs only on inflation; displayPageAtImageView applies the same setting again, because
        // hideLeftPage and hideRightPage may have left a recycled row's numbers invisible.
        applyBrandingSettings();

        view.setTag(mHolder);
        return view;
    }

    private void applyBrandingSettings() {
        mHolder.mPageNumberLeft.setVisibility(Branding.getVisibilityForBoolean("reader_page_numbers_enabled"));
        mHolder.mPageNumberRight.setVisibility(Branding.getVisibilityForBoolean("reader_page_numbers_enabled"));
    }

    /**
     * Order matters: the placeholder is set before the thumbnails load, and the page indices
     * before handleSelection, which reads them in portrait.
     */
    private void setUpListItemLayout(int position) {
        setHolderDefaultBitmap();
        setHolderPageIndex(position);
        handleSelection(position);
        setUpPage(position);

    }

    /**
     * Clears thumbnails left over from a recycled row so it never shows another row's pages while
     * its own load.
     */
    private void setHolderDefaultBitmap() {
        mHolder.mImageLeft.setImageBitmap(mPlaceHolderBitmap);
        mHolder.mImageRight.setImageBitmap(mPlaceHolderBitmap);
    }

    private void setHolderPageIndex(int position) {
        mHolder.mLeftPageIndex = getLeftPage(position).mIndex;
        mHolder.mRightPageIndex = getRightPage(position).mIndex;
    }

    /**
     * Rows that don't hold the selected page are cleared explicitly, because a recycled view may
     * still carry a highlight.
     */
    private void handleSelection(int position) {
        if(getPositionOfPageIndex(mSelectedPageIndex) == position){
            mHolder.setSelected(mSelectedPageIndex);
            mCurrentSelectedItem = mHolder;
        }else{
            mHolder.setLeftUnselected();
            mHolder.setRightUnselected();
        }
    }

    /**
     * Row 0 shows only its right page, and the row where position*2 equals the page count only its
     * left page; for 4 pages, row 2 shows page 3 and hides the right side.
     */
    private void setUpPage(int position) {
        if (isFirstItem(position)) {
            trySetUpRightPage(position);
            hideLeftPage();
        } else if (isLastItem(position)) {
            trySetupLeftPage(position);
            hideRightPage();
        } else {
            trySetupLeftPage(position);
            trySetUpRightPage(position);
        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Without this check, an empty list would give one row, and building it would call
     * mPages.get(0) and fail.
     */
    @Override
    public int getCount() {
	    if(mPages.size()==0){return 0;}

        // One row for page 0 plus one per following pair, e.g. 5 pages give 3 rows and 4 pages
        // give 3 rows, the last holding one page.
        return mPages.size() / 2 + 1;
    }

    private boolean isFirstItem(int position) {
        return position == 0;
    }

    private boolean isLastItem(int position) {
        return position * 2 == mPages.size();
    }

    private void setRightOnClickListener(int pageIndex, ViewHolder holder) {
        setOnClickListener(pageIndex, holder.mImageRight, holder);
        setOnClickListener(pageIndex, holder.mPageNumberRight, holder);
    }

    private void setLeftOnClickListener(int pageIndex, ViewHolder holder) {
        setOnClickListener(pageIndex, holder.mImageLeft, holder);
        setOnClickListener(pageIndex, holder.mPageNumberLeft, holder);
    }

    /**
     * The listener keeps the page index and the holder from the time it was bound; it updates the
     * highlight directly instead of redrawing the list, then posts the tapped index.
     */
    private void setOnClickListener(final int index, View view, final ViewHolder holder) {
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSelectedPageIndex = index;
                setOldItemUnselected();
                setClickedItemSelected();
                EventBusProvider.getInstance().post(
                        new ToolbarPageClickedEvent(index));
            }

            private void setOldItemUnselected() {
                if (mCurrentSelectedItem != null) {
                    mCurrentSelectedItem.setLeftUnselected();
                    mCurrentSelectedItem.setRightUnselected();
                }
            }

            private void setClickedItemSelected() {
                mCurrentSelectedItem = holder;
                mCurrentSelectedItem.setSelected(index);
            }
        });
    }

    private void setPageNumber(TextView view, Page page) {
        // Shows the page's mPosition field, which can differ from its index in the list.
        view.setText(String.valueOf(page.mPosition));
    }

    private void hideRightPage() {
        mHolder.mImageRight.setVisibility(View.INVISIBLE);
        mHolder.mPageNumberRight.setVisibility(View.INVISIBLE);
    }

    private void hideLeftPage() {
        mHolder.mImageLeft.setVisibility(View.INVISIBLE);
        mHolder.mPageNumberLeft.setVisibility(View.INVISIBLE);
    }

    private void trySetUpRightPage(int position) {
        try {
            setUpRightPage(position);
        } catch (EditionNotFoundException e) {
            Log.e(LOG_TAG, ":: trySetUpRightPage ::" + e, e);
        }
    }

    private void trySetupLeftPage(int position) {
        try {
            setUpLeftPage(position);
        } catch (EditionNotFoundException e) {
            Log.e(LOG_TAG, ":: trySetupLeftPage ::" + e, e);
        }
    }

    private void setUpRightPage(int position) throws EditionNotFoundException {
        Page page = getRightPage(position);
        setRightOnClickListener(page.mIndex, mHolder);
        setPageNumber(mHolder.mPageNumberRight, page);
        displayPageAtImageView(page, mHolder.mImageRight, mHolder.mPageNumberRight);
    }

    /**
     * Row 0 returns page 0, the same page getLeftPage returns for it, and a row whose right slot
     * is past the end returns the last page; setHolderPageIndex relies on this to get a page for
     * every row.
     */
    private Page getRightPage(int position) {
        int pageCount = mPages.size();
        int nextIndex =  position * 2;

        if(isFirstItem(position)){
            return mPages.get(0);
        }else if(nextIndex >= pageCount ){
            return mPages.get(pageCount -1);
        }

        return mPages.get(nextIndex);
    }

    private void setUpLeftPage(int position) throws EditionNotFoundException {
        Page page = getLeftPage(position);
        setLeftOnClickListener(page.mIndex, mHolder);
        setPageNumber(mHolder.mPageNumberLeft, page);
        displayPageAtImageView(page, mHolder.mImageLeft, mHolder.mPageNumberLeft);
    }

    private Page getLeftPage(int position) {
        // Row p holds page 2p-1 on the left, e.g. row 2 gives page 3.
        return isFirstItem(position) ? mPages.get(0) : mPages.get(position * 2 - 1);
    }

    private void displayPageAtImageView(Page page, ImageView view, TextView textView)
            throws EditionNotFoundException {
        // Makes the view visible again, because a recycled row may have been hidden by
        // hideLeftPage or hideRightPage.
        view.setVisibility(View.VISIBLE);
        textView.setVisibility(Branding.getVisibilityForBoolean("reader_page_numbers_enabled"));

        // The loader gets the placeholder too, for use while the thumbnail is read from its path.
        BitmapLoader.loadBitmapWithAnimation(page.getThumbnailPath(),
                view, mPlaceHolderBitmap);
    }

    @Override
    public int getToolbarIconId() {
        return R.id.toolbar_button_page;
    }

    @Override
    public String getTitle() {
        return PMXApplication.getInstance().getString(R.string.toolbar_title_pages);
    }

    @Override
    public boolean isEmpty() {
        return mPages == null || mPages.isEmpty();
    }

    @Override
    public ToolbarAdapterType getAdapterType() {
        return ToolbarAdapterType.PAGE;
    }

    @Override
    public void setItems(List<Page> pages) {
        this.mPages = pages;
        tryIniPlaceHolderBitmap();
        notifyDataSetChanged();
    }

    private class ViewHolder {

        private ImageView mImageLeft;
        private ImageView mImageRight;
        private TextView mPageNumberLeft;
        private TextView mPageNumberRight;
        private int mLeftPageIndex;
        private int mRightPageIndex;

        public void setLeftUnselected() {
            mImageLeft.setSelected(false);
            mPageNumberLeft.setSelected(false);
        }

        public void setRightUnselected() {
            mImageRight.setSelected(false);
            mPageNumberRight.setSelected(false);
        }

        /**
         * In portrait only the side holding the index is highlighted; in landscape the whole
         * spread is highlighted.
         */
        public void setSelected(int index) {
            if(Utils.isDeviceInPortrait()){
                setSelectedForPortrait(index);
            }else{
                setLeftPageSelected();
                setRightPageSelected();
            }
        }

        private void setSelectedForPortrait(int index) {
            // When both sides hold the same index, as in row 0, neither of the first two branches
            // matches and both sides are highlighted.
            if(index == mLeftPageIndex && index != mRightPageIndex){
                setLeftPageSelected();
                setRightUnselected();
            }else if(index == mRightPageIndex && index!= mLeftPageIndex){
                setRightPageSelected();
                setLeftUnselected();
            }else{
                setLeftPageSelected();
                setRightPageSelected();
            }
        }

        public void setLeftPageSelected() {
            mImageLeft.setSelected(true);
            mPageNumberLeft.setSelected(true);
        }

        public void setRightPageSelected() {
            mImageRight.setSelected(true);
            mPageNumberRight.setSelected(true);
        }
    }

    /**
     * Changes the selection only if the view would change: in landscape, where whole spreads are
     * highlighted, only when the row differs, e.g. moving from page 3 to page 4 (both row 2)
     * leaves the list alone.
     */
    public void trySelectPageIndex(int nextPageIndex) {
        if(Utils.isDeviceInLandscape()) {
            trySelectPageIndexLandscape(nextPageIndex);
        }else{
            trySelectPortraitPageIndex(nextPageIndex);
        }
    }

    private void trySelectPortraitPageIndex(int nextPageIndex) {
        if(mSelectedPageIndex != nextPageIndex) {
            setSelectedPageIndex(nextPageIndex);
        }
    }

    private void trySelectPageIndexLandscape(int nextPageIndex) {
        if(getPositionOfPageIndex(mSelectedPageIndex) != getPositionOfPageIndex(nextPageIndex)) {
            setSelectedPageIndex(nextPageIndex);
        }
    }

    /**
     * Redraws all rows so handleSelection highlights the new row and clears the old one.
     */
    private void setSelectedPageIndex(int pageIndex) {
        mSelectedPageIndex = pageIndex;
        notifyDataSetChanged();
    }

    public int getSelectedPagePosition() {
        return getPositionOfPageIndex(mSelectedPageIndex);
    }

    /**
     * Odd index i maps to row i/2+1 and even index i to row i/2, e.g. index 3 and index 4 both map
     * to row 2, matching getLeftPage and getRightPage.
     */
    private int getPositionOfPageIndex(int pageIndex) {
        int result = 0;

        if(pageIndex == 0){
            result = 0;
        }else if(pageIndex % 2 == 0){
            result = pageIndex / 2;
        }else{
            result = (pageIndex / 2) + 1;
        }

        return result;
    }

    /**
     * Redraws the list at most once, and only when a visible row shows the page with the given id
     * on either side.
     */
    public void refreshVisiblePageThumbnails(long pageId,
                                             int firstVisiblePosition, int childCount) {
        for (int i = 0; i < childCount; i++) {
            int position = firstVisiblePosition + i;
            long leftPageId = getLeftPageId(position);
            long rightPageId = getRightPageId(position);
            if (leftPageId == pageId || rightPageId == pageId) {
                notifyDataSetChanged();
                break;
            }
        }
    }

    private long getLeftPageId(int position) {
        return getLeftPage(position).mId;
    }

    private long getRightPageId(int position) {
        return getRightPage(position).mId;
    }

}
