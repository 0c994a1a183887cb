/*
 * Toolbar adapter that lists bookmarks. Each row shows the bookmark's image through BitmapLoader
 * and its 1-based page number, plus a delete mark while delete mode is on. The item id is the
 * bookmark id, and getPageIndex maps a row to the page it points at. setDeleteMode only stores the
 * flag; rows change the next time they are bound.
 */
package com.zaltafen.pmx_client.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;

import java.util.List;

/**
 * Bookmarks of the edition in the reader toolbar: the bookmark image and the page number. In
 * delete mode every row shows a delete mark and a tap deletes the bookmark.
 */
public class ToolbarBookmarkAdapter extends BaseToolbarAdapter<Bookmark> {

    private static final String LOG_TAG = ToolbarBookmarkAdapter.class.getSimpleName();

    private List<Bookmark> mBookmarks;
    private boolean mIsInDeleteMode;

    public ToolbarBookmarkAdapter(List<Bookmark> bookmarks) {
        mBookmarks = bookmarks;
    }

    @Override
    public int getCount() {
        return mBookmarks.size();
    }

    @Override
    public Bookmark getItem(int position) {
        return mBookmarks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are bookmark ids rather than positions, so each id stays tied to its bookmark when
        // the list changes.
        return getItem(position).mId;
    }

    public int getPageIndex(int position) throws PageNotFoundException {
        // Throws PageNotFoundException when the bookmark's page can't be found, and the caller has
        // to handle it.
        return getItem(position).getPageIndex();
    }

    public boolean isInDeleteMode() {
        return mIsInDeleteMode;
    }

    public void setDeleteMode(boolean isInDeleteMode) {
        // There is no notify here, so callers must refresh the list before the marks appear or
        // hide.
        mIsInDeleteMode = isInDeleteMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The inflate helper attaches a holder to each new row, and reused rows already carry
            // one in their tag.
            convertView = inflateViewAndInitHolder(parent);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        Bookmark bookmark = getItem(position);

        // Visibility is set on every bind because a recycled row keeps the state of the bookmark
        // it last showed.
        holder.mDeleteMark.setVisibility(mIsInDeleteMode ? View.VISIBLE : View.GONE);
        trySetUpBookmark(holder, bookmark);

        return convertView;
    }

    private View inflateViewAndInitHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.toolbar_adapter_item_bookmark, parent, false);
        ViewHolder holder = new ViewHolder();

        holder.mImage = (ImageView) view.findViewById(R.id.toolbar_adapter_bookmark_item_image);
        holder.mPageNumber = (TextView) view.findViewById(R.id.toolbar_adapter_bookmark_item_page_number);
        holder.mDeleteMark = view.findViewById(R.id.toolbar_adapter_bookmark_item_delete);

        view.setTag(holder);
        return view;
    }

    private void trySetUpBookmark(ViewHolder holder, Bookmark bookmark) {
        try {
            // Page positions are 1-based, indices 0-based.
            holder.mPageNumber.setText(PMXApplication.getInstance().getString(R.string.toolbar_item_page_number,
                    bookmark.getPageIndex() + 1));
            // This line runs only if the page number was set; an exception above skips the image
            // load too.
            BitmapLoader.loadBitmapWithAnimation(bookmark.getBookmarkImagePath(), holder.mImage, null);
        } catch (Exception e) {
            // Failures are only logged, and the row keeps whatever it showed before.
            Log.e(LOG_TAG, ":: trySetUpBookmark ::" + e, e);
        }
    }

    @Override
    public int getToolbarIconId() {
        return R.id.toolbar_button_bookmark;
    }

    @Override
    public String getTitle() {
        return PMXApplication.getInstance().getString(R.string.toolbar_title_bookmarks);
    }

    @Override
    public ToolbarAdapterType getAdapterType() {
        return ToolbarAdapterType.BOOKMARK;
    }

    @Override
    public void setItems(List<Bookmark> bookmarks) {
        mBookmarks = bookmarks;
        notifyDataSetChanged();
    }

    @Override
    public boolean isEmpty() {
        // A null list counts as empty, just as a list with no bookmarks does.
        return mBookmarks == null || mBookmarks.isEmpty();
    }

    private static class ViewHolder {
        private ImageView mImage;
        private TextView mPageNumber;
        private View mDeleteMark;
    }
}
