/*
 * Toolbar adapter that lists image widgets. Each row shows the widget's description, its page
 * position and its image loaded from the widget's file path, and rows are reused through a
 * ViewHolder kept in the view tag. When a download finishes, refreshVisibleImages compares the
 * widget id with the rows on screen. It rebinds the list only on a match, so downloads of
 * off-screen images cause no redraw.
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
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;

import java.util.List;

/**
 * Image widgets of the edition in the reader toolbar: the image once downloaded, its description
 * and page number. The item id is the widget id.
 */
public class ToolbarImageAdapter extends BaseToolbarAdapter<Widget> {

    private static final String LOG_TAG = ToolbarImageAdapter.class.getSimpleName();

    private List<Widget> mImageWidgets;

    public ToolbarImageAdapter(List<Widget> imageWidgets) {
        mImageWidgets = imageWidgets;
    }

    @Override
    public int getCount() {
        return mImageWidgets.size();
    }

    @Override
    public Widget getItem(int position) {
        return mImageWidgets.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are widget ids, which refreshVisibleImages relies on to find a downloaded
        // widget's row.
        return getItem(position).mId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflateViewAndInitHolder(parent);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        Widget imageWidget = getItem(position);

        // The description is set before the try, so it still shows when the page or image lookup
        // fails.
        holder.mDescription.setText(imageWidget.mDescription);
        trySetUpImage(holder, imageWidget);

        return convertView;
    }

    private View inflateViewAndInitHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.toolbar_adapter_item_image, parent, false);
        ViewHolder holder = new ViewHolder();

        holder.mImage = (ImageView) view.findViewById(R.id.toolbar_adapter_image_item_image);
        holder.mDescription = (TextView) view.findViewById(R.id.toolbar_adapter_image_item_description);
        holder.mPageNumber = (TextView) view.findViewById(R.id.toolbar_adapter_image_item_page_number);

        view.setTag(holder);
        return view;
    }

    /**
     * An image not downloaded yet shows an empty box until its WidgetDownloadedEvent refreshes
     * the row.
     */
    private void trySetUpImage(ViewHolder holder, Widget imageWidget) {
        try {
            holder.mPageNumber.setText(PMXApplication.getInstance().getString(R.string.toolbar_item_page_number,
                    imageWidget.getPagePosition()));
            // If getPagePosition throws, this image load is skipped as well.
            BitmapLoader.loadBitmapWithAnimation(imageWidget.getFilePath(), holder.mImage, null);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: trySetUpImage ::" + e, e);
        }
    }

    /**
     * Rebinds the list when the downloaded widget is in one of the rows on screen.
     */
    public void refreshVisibleImages(long widgetId, int firstVisiblePosition, int childCount) {
        for (int i = 0; i < childCount; i++) {
            // Example: a first visible position of 10 with 3 children checks positions 10, 11 and
            // 12.
            int position = firstVisiblePosition + i;
            if (getItemId(position) == widgetId) {
                // One match is enough to rebind every row, so the loop stops there.
                notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public int getToolbarIconId() {
        return R.id.toolbar_button_image;
    }

    @Override
    public String getTitle() {
        return PMXApplication.getInstance().getString(R.string.toolbar_title_images);
    }

    @Override
    public ToolbarAdapterType getAdapterType() {
        return ToolbarAdapterType.IMAGE;
    }

    @Override
    public void setItems(List<Widget> imageWidgets) {
        mImageWidgets = imageWidgets;
        notifyDataSetChanged();
    }

    @Override
    public boolean isEmpty() {
        // A null list counts as empty, just as a list with no widgets does.
        return mImageWidgets == null || mImageWidgets.isEmpty();
    }

    private static class ViewHolder {
        private ImageView mImage;
        private TextView mDescription;
        private TextView mPageNumber;
    }
}
