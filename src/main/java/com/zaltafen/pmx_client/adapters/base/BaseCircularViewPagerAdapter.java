package com.zaltafen.pmx_client.adapters.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 *
 * This abstract adapter class is used to add two fake pages, one before the first and one after the last item,
 * so that the pager can be scrolled in a circle.
 *
 */

public abstract class BaseCircularViewPagerAdapter<Item> extends FragmentStatePagerAdapter {

    private List<Item> mItems;

    public BaseCircularViewPagerAdapter(FragmentManager fragmentManager, List<Item> items) {
        super(fragmentManager);
        mItems = items;
    }

    @Override
    public Fragment getItem(int position) {
        int itemCount = mItems.size();
        // Position 0 is the fake page showing the last item and position size + 1 shows the first
        // item; real items sit at 1..size. With 3 items: 0 -> item 2, 1..3 -> items 0..2, 4 ->
        // item 0. An empty list makes position 0 read index -1.
        return position == 0 ? getFragmentForItem(mItems.get(itemCount - 1)) :
                position == itemCount + 1 ? getFragmentForItem(mItems.get(0)) :
                    getFragmentForItem(mItems.get(position - 1));
    }

    /**
     * For count only lists with more than 1 item.
     */
    @Override
    public int getCount() {
        // With 0 or 1 items no fake pages are added, so a single item cannot scroll in a circle.
        int count = mItems.size();
        if (count > 1) {
            count += 2; // Adds two fake views.
        }
        return count;
    }

    /**
     *
     * @return The count without the fake views.
     * @see android.support.v4.view.PagerAdapter#getCount()
     */
    public int getCountWithoutFakePages() {
        return mItems.size();
    }

    protected abstract Fragment getFragmentForItem(Item item);

}
