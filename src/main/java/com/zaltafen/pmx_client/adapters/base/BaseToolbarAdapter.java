package com.zaltafen.pmx_client.adapters.base;

import android.widget.BaseAdapter;

import com.zaltafen.pmx_client.enums.ToolbarAdapterType;

import java.util.List;

/**
 * A list adapter of the reader toolbar: besides its rows it names the toolbar icon, the title and
 * the type of the tab it belongs to.
 */
public abstract class BaseToolbarAdapter<T> extends BaseAdapter {

    /**
     * Id of the toolbar button that opens this list.
     */
    public abstract int getToolbarIconId();

    public abstract String getTitle();

    public abstract ToolbarAdapterType getAdapterType();

    public abstract void setItems(List<T> items);

    /**
     * Redeclared abstract, so every toolbar list defines emptiness over its own items.
     */
    @Override
    public abstract boolean isEmpty();
}
