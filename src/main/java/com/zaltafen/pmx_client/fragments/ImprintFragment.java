/*
 * Loads every stored external link when the activity is created and shows their titles in a list.
 * The cached list and the adapter share indices, so a tap hands the URL at that position, with the
 * host activity, to Utils.openInternalBrowser.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.ExternalLink;
import com.zaltafen.pmx_client.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the external links by title; a tap opens the link in the in-app browser.
 */
public class ImprintFragment extends ListFragment {

    private List<ExternalLink> mExternalLinks;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cached so that a tapped position can be resolved back to its link.
        mExternalLinks = DatabaseHelper.getExternalLinks();
        setListAdapter(new ArrayAdapter<String>(getActivity(), R.layout.dialog_list_item, getLinkTitles()));
    }

    /**
     * Titles come out in the same order as mExternalLinks, so row n is link n.
     */
    private List<String> getLinkTitles() {
        List<String> titles = new ArrayList<String>();
        for (ExternalLink externalLink : mExternalLinks) {
            titles.add(externalLink.mTitle);
        }
        return titles;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Relies on row order matching mExternalLinks, as built in getLinkTitles.
        Utils.openInternalBrowser(getActivity(), mExternalLinks.get(position).mUrl);
    }
}
