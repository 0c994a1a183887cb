/*
 * Callback for a tap on a category, given the category and the tapped button view.
 */
package com.zaltafen.pmx_client.interfaces;

import android.view.View;

import com.zaltafen.pmx_client.models.profile.Category;

public interface OnCategoryClickListener {

    void onCategoryClick(Category category, View clickedButton);
}
