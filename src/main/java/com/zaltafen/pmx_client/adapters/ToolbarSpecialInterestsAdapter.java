/*
 * Lists the special interest links in the reader toolbar's sharing tab and turns a tap on a row
 * into an event on the app's event bus. The list comes from the constructor and can be replaced
 * through setItems. Rows show only the title and look up their text view on each bind, with no
 * holder. A tap posts the link's external flag and URI, and what happens next is up to the event's
 * subscribers.
 */
package com.zaltafen.pmx_client.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ottoevents.SpecialInterestEvent;

import java.util.List;

/**
 * Special interest links of the profile, listed under the sharing buttons of the reader toolbar.
 * A tap on a row posts a SpecialInterestEvent with the link.
 */
public class ToolbarSpecialInterestsAdapter extends BaseToolbarAdapter<SpecialInterest> {

    /**
     * getCount and getItem need this list to be non-null; isEmpty also accepts null.
     */
    private List<SpecialInterest> mSpecialInterests;

    public ToolbarSpecialInterestsAdapter(List<SpecialInterest> specialInterests) {
        mSpecialInterests = specialInterests;
    }

    @Override
    public int getCount() {
        return mSpecialInterests.size();
    }

    @Override
    public SpecialInterest getItem(int position) {
        return mSpecialInterests.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the interest's mId.
        return getItem(position).mId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Only new rows are inflated; recycled ones are rebound below.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.toolbar_adapter_item_special_interest, parent, false);
        }

        final SpecialInterest specialInterest = getItem(position);
        TextView title = (TextView) convertView.findViewById(R.id.toolbar_adapter_special_interest_item_title);
        title.setText(specialInterest.mTitle);

        // The listener is set again on every bind, so a recycled row posts the item it now shows,
        // captured through the final local.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBusProvider.getInstance().post(new SpecialInterestEvent(specialInterest.mIsExternalLink, specialInterest.mUri));
            }
        });

        return convertView;
    }

    @Override
    public int getToolbarIconId() {
        // Ties this adapter to the share button of the toolbar.
        return R.id.toolbar_button_share;
    }

    @Override
    public String getTitle() {
        return PMXApplication.getInstance().getString(R.string.toolbar_title_sharing);
    }

    @Override
    public ToolbarAdapterType getAdapterType() {
        return ToolbarAdapterType.SHARING;
    }

    @Override
    public void setItems(List<SpecialInterest> specialInterests) {
        mSpecialInterests = specialInterests;
        // Replaces the reference and redraws the rows.
        notifyDataSetChanged();
    }

    @Override
    public boolean isEmpty() {
        return mSpecialInterests == null || mSpecialInterests.isEmpty();
    }
}
