/*
 * Routes item clicks and long clicks of one list to two listener objects, chosen by a mode field.
 * The handler never inspects the adapter itself, so its owner must call setAdapterType whenever it
 * swaps the list's adapter. In PAGE mode, or any other unrouted type, clicks are dropped and long
 * clicks report not consumed.
 */
package com.zaltafen.pmx_client.listener;

import android.view.View;
import android.widget.AdapterView;

import com.zaltafen.pmx_client.enums.ToolbarAdapterType;

/**
 * Item click and long click listener of the reader toolbar list. It hands each click to the
 * callback of the adapter type that is shown; other types are not handled here.
 */
public class ToolbarListItemClickHandler implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Click callbacks, one per routed adapter type; they receive the AdapterView arguments
     * unchanged, so the position refers to the adapter currently shown.
     */
    public interface OnToolbarListItemClickListener {

        void onClickSearchItem(AdapterView<?> adapterView, View view, int position, long id);

        void onClickImageItem(AdapterView<?> adapterView, View view, int position, long id);

        void onClickBookmarkItem(AdapterView<?> adapterView, View view, int position, long id);
    }

    public interface OnToolbarListItemLongClickListener {

        void onLongClickSearchItem(AdapterView<?> adapterView, View view, int position, long id);

        void onLongClickImageItem(AdapterView<?> adapterView, View view, int position, long id);

        void onLongClickBookmarkItem(AdapterView<?> adapterView, View view, int position, long id);
    }

    /**
     * Neither listener is null-checked, so each must be non-null for any type that routes to it.
     */
    private final OnToolbarListItemClickListener mClickListener;
    private final OnToolbarListItemLongClickListener mLongClickListener;
    /**
     * Starts as PAGE, a type neither switch routes, so nothing is forwarded before the first
     * setAdapterType call.
     */
    private ToolbarAdapterType mAdapterType = ToolbarAdapterType.PAGE;

    public ToolbarListItemClickHandler(OnToolbarListItemClickListener clickListener,
                                       OnToolbarListItemLongClickListener longClickListener) {
        mClickListener = clickListener;
        mLongClickListener = longClickListener;
    }

    /**
     * Must follow every adapter swap; a stale type would, for example, send a bookmark row's
     * position to onClickSearchItem.
     */
    public void setAdapterType(ToolbarAdapterType adapterType) {
        mAdapterType = adapterType;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        switch (mAdapterType) {
            case SEARCH:
                mClickListener.onClickSearchItem(adapterView, view, position, id);
                break;
            case IMAGE:
                mClickListener.onClickImageItem(adapterView, view, position, id);
                break;
            case BOOKMARK:
                mClickListener.onClickBookmarkItem(adapterView, view, position, id);
                break;
            default:
                // Page and sharing rows handle their own clicks.
                break;
        }
    }

    /**
     * Returns true, i.e. consumed, only for the types that have a long click callback.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        switch (mAdapterType) {
            case SEARCH:
                mLongClickListener.onLongClickSearchItem(adapterView, view, position, id);
                return true;
            case IMAGE:
                mLongClickListener.onLongClickImageItem(adapterView, view, position, id);
                return true;
            case BOOKMARK:
                mLongClickListener.onLongClickBookmarkItem(adapterView, view, position, id);
                return true;
            default:
                // false leaves the long click unconsumed, so the list handles it as it would
                // without this listener.
                return false;
        }
    }
}
