package com.zaltafen.pmx_client.adapters.base;

import android.widget.AdapterView;

import java.util.List;

/**
 * Image adapter with a delete mode; cells read isInDeleteMode() while binding. Switching the mode
 * rebinds the cells without reloading their images.
 */
public abstract class BaseDeletableImageAdapter<T> extends BaseImageAdapter {

    /**
     * Held as given and shared with subclasses.
     */
    protected List<T> mItems;
    private boolean mIsInDeleteMode;

    protected BaseDeletableImageAdapter(AdapterView adapterView, List<T> items) {
        super(adapterView);
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when earlier items are removed.
        return position;
    }

    public boolean isInDeleteMode() {
        return mIsInDeleteMode;
    }

    public void toggleDeleteMode() {
        mIsInDeleteMode = !mIsInDeleteMode;
        // Only the non-image parts of the cells are redrawn for the new mode.
        updateViewsExceptImages();
    }

    public void disableDeleteMode() {
        // Rebinds even when the mode was already off.
        mIsInDeleteMode = false;
        updateViewsExceptImages();
    }
}
