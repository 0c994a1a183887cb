package com.zaltafen.pmx_client.interfaces;

import com.zaltafen.pmx_client.views.CollapseView;

/**
 * Takes over the click on a CollapseView, which then no longer toggles itself.
 */
public interface OnClickCollapseViewListener {

    void onCollapseViewClicked(CollapseView collapseView);
}
