/*
 * Reads every stored category once when the activity is created and shows their names in a list.
 * The adapter rows and the cached list share indices, so a tapped position picks the matching
 * Category. Its id and name go back to the calling activity as a RESULT_OK intent, and then the
 * activity closes.
 */
package com.zaltafen.pmx_client.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored categories; a tap finishes the activity with the category id and name as its
 * result.
 */
public class CategoryChooserFragment extends ListFragment {

    /**
     * Keys under which the caller reads the chosen category's id and name from the returned
     * intent.
     */
    public static final String INTENT_KEY_CATEGORY_ID = "category_id";
    public static final String INTENT_KEY_CATEGORY_NAME = "category_name";

    private List<Category> mCategories;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loaded before the adapter is built, because getCategoryNames iterates this list.
        mCategories = DatabaseHelper.getCategories();
        setListAdapter(new ArrayAdapter<String>(getActivity(), R.layout.dialog_list_item, getCategoryNames()));
    }

    /**
     * Names come out in the same order as mCategories, so list row n maps back to
     * mCategories.get(n).
     */
    private List<String> getCategoryNames() {
        List<String> names = new ArrayList<String>();
        for (Category category : mCategories) {
            names.add(category.mName);
        }
        return names;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // The position indexes mCategories directly, which holds only while the adapter still
        // shows names built from this same list.
        Category category = mCategories.get(position);
        Intent result = new Intent();
        result.putExtra(INTENT_KEY_CATEGORY_ID, category.mId);
        result.putExtra(INTENT_KEY_CATEGORY_NAME, category.mName);
        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();
    }
}
