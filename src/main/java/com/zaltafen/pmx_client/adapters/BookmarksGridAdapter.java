/*
 * Adapter for a sticky-header grid of bookmarks. Each cell shows the bookmark's stored image, its
 * 1-based page number and, in delete mode, a delete icon. Each header shows the name of the
 * bookmark's edition, and because header ids are edition ids, neighbouring bookmarks of one
 * edition share a header. Cells are reused through a ViewHolder kept in the view's tag. Failed
 * lookups are logged and replaced by the default cover, empty page text, header id 0 or an empty
 * title.
 */
package com.zaltafen.pmx_client.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseDeletableImageAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.views.IconView;

import java.util.List;

/**
 * Bookmark cells (page image and page number) under one sticky header per edition; the bookmarks
 * come ordered by edition, so each edition forms one block.
 */
public class BookmarksGridAdapter extends BaseDeletableImageAdapter<Bookmark> implements StickyGridHeadersSimpleAdapter {

    private static final String LOG_TAG = BookmarksGridAdapter.class.getSimpleName();

    private LayoutInflater mInflater;

    public BookmarksGridAdapter(GridView gridView, List<Bookmark> bookmarks) {
        super(gridView, bookmarks);
        // mContext is inherited from the base class and read only after the super constructor has
        // run.
        mInflater = LayoutInflater.from(mContext);
    }

    public void refreshBookmarks(List<Bookmark> bookmarks) {
        // Replacing the list and notifying makes the grid rebind its cells and recompute the
        // headers from the new edition ids.
        mItems = bookmarks;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only new cells inflate the layout and look up their child views; reused cells take the
        // holder from their tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.bookmarks_grid_item, parent, false);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        bindViewHolder(holder, getItem(position));
        return convertView;
    }

    private ViewHolder createViewHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.mImageView = (ImageView) view.findViewById(R.id.bookmarks_grid_item_image);
        holder.mPageNumber = (TextView) view.findViewById(R.id.bookmarks_grid_item_page_number);
        holder.mDeleteIcon = (IconView) view.findViewById(R.id.bookmarks_grid_item_delete_icon);
        return holder;
    }

    private void bindViewHolder(ViewHolder holder, Bookmark bookmark) {
        // The image is rebound only when the base class's shouldUpdateImage allows it, while the
        // page number and delete icon are rebound on every call.
        if (shouldUpdateImage()) {
            trySetUpImage(holder.mImageView, bookmark);
        }
        trySetUpPageNumber(holder.mPageNumber, bookmark);
        holder.mDeleteIcon.setVisibility(isInDeleteMode() ? View.VISIBLE : View.GONE);
    }

    private void trySetUpImage(ImageView imageView, Bookmark bookmark) {
        try {
            setUpImage(imageView, bookmark);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: trySetUpImage ::", e);
            // Falling back to the default cover also replaces whatever image a reused cell last
            // showed.
            imageView.setImageResource(R.drawable.cover_default);
        }
    }

    /**
     * The bookmark image is the square top of the page thumbnail, written to disk when the
     * bookmark was set; until it exists the default cover shows.
     */
    private void setUpImage(ImageView imageView, Bookmark bookmark) throws PageNotFoundException,
            BookmarkNotFoundException, EditionNotFoundException {
        Bitmap bitmap = BitmapFactory.decodeFile(bookmark.getBookmarkImagePath());
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.cover_default);
        }
    }

    private void trySetUpPageNumber(TextView pageNumberView, Bookmark bookmark) {
        try {
            // The 0-based page index is shown plus one, so index 0 reads as page 1.
            pageNumberView.setText(mContext.getString(R.string.bookmarks_grid_item_page_number, bookmark.getPageIndex() + 1));
        } catch (PageNotFoundException e) {
            Log.e(LOG_TAG, ":: trySetUpPageNumber ::", e);
            // Empty text clears any page number left over from the cell's previous bookmark.
            pageNumberView.setText("");
        }
    }

    @Override
    public long getHeaderId(int position) {
        // Header ids are edition ids, so the grid starts a new header wherever the edition changes
        // between neighbouring cells.
        return tryGetEditionId(getItem(position));
    }

    private long tryGetEditionId(Bookmark bookmark) {
        try {
            return bookmark.getEditionId();
        } catch (EditionNotFoundException e) {
            Log.e(LOG_TAG, ":: tryGetEditionId ::", e);
            // 0 puts every bookmark whose edition lookup fails under a shared header id.
            return 0;
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.bookmarks_grid_header, parent, false);
        }
        TextView title = (TextView) convertView.findViewById(R.id.bookmarks_grid_header_title);
        // The title is looked up by edition id, so each header bind runs one database query.
        title.setText(tryGetEditionName(getHeaderId(position)));
        return convertView;
    }

    private String tryGetEditionName(long editionId) {
        try {
            return DatabaseHelper.getEdition(editionId).mName;
        } catch (EditionNotFoundException e) {
            Log.e(LOG_TAG, ":: tryGetEditionName ::", e);
            // An empty title keeps the header in place without a name.
            return "";
        }
    }

    private static class ViewHolder {
        private ImageView mImageView;
        private TextView mPageNumber;
        private IconView mDeleteIcon;
    }
}
