package com.zaltafen.pmx_client.fragments.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zaltafen.pmx_client.adapters.base.BaseDeletableImageAdapter;

/**
 * Fragment showing a grid whose adapter has a delete mode: a tap on a cell opens its item, or in
 * delete mode deletes it.
 */
public abstract class BaseDeletableGridFragment<T> extends BaseFragment implements AdapterView.OnItemClickListener {

    private final int mLayoutId;
    private final int mGridId;

    protected GridView mGridView;

    /**
     * Subclasses pass the layout to inflate and the id of the GridView inside it.
     */
    public BaseDeletableGridFragment(int layoutId, int gridId) {
        mLayoutId = layoutId;
        mGridId = gridId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(mLayoutId, container, false);
        initViews(layout);
        return layout;
    }

    protected void initViews(View view) {
        initGridView(view);
    }

    protected void initGridView(View view) {
        mGridView = (GridView) view.findViewById(mGridId);
        // The fragment handles the clicks itself and routes them by the adapter's delete mode.
        mGridView.setOnItemClickListener(this);
    }

    /**
     * The item is taken from the grid adapter itself: a grid with headers reports positions of
     * the adapter's own items here.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BaseDeletableImageAdapter<T> adapter = getGridAdapter();
        T item = adapter.getItem(position);
        // The mode is read at click time, so a toggle takes effect on the next tap.
        if (adapter.isInDeleteMode()) {
            onItemClickToDelete(item);
        } else {
            onItemClick(item);
        }
    }

    public void toggleDeleteMode() {
        getGridAdapter().toggleDeleteMode();
    }

    public void disableDeleteMode() {
        getGridAdapter().disableDeleteMode();
    }

    public abstract BaseDeletableImageAdapter<T> getGridAdapter();

    public abstract void onItemClick(T item);

    public abstract void onItemClickToDelete(T item);
}
