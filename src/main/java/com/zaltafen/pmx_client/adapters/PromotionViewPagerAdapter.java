/*
 * Feeds promoted covers to a circular view pager base. The base asks getFragmentForItem for each
 * cover, and this adapter builds one fragment per cover with the stored context.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zaltafen.pmx_client.adapters.base.BaseCircularViewPagerAdapter;
import com.zaltafen.pmx_client.fragments.PromotionViewPagerCoverItemFragment;
import com.zaltafen.pmx_client.models.profile.Cover;

import java.util.List;

public class PromotionViewPagerAdapter extends BaseCircularViewPagerAdapter<Cover>
{
	private Context mContext;


	public PromotionViewPagerAdapter(Context context, FragmentManager fragmentManager, List<Cover> promotedCovers)
	{
		super(fragmentManager, promotedCovers);
		mContext = context;
	}


	@Override
	protected Fragment getFragmentForItem(Cover cover)
	{
		return PromotionViewPagerCoverItemFragment.instantiateWithCover(mContext, cover);
	}
}
