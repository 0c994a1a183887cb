/*
 * Builds the reader's pager pages from an Edition and hands out a fragment for each one. When the
 * adapter is built, or when refreshEdition runs, pages are turned into PageInfo entries holding a
 * tag, fragment class and argument bundle. In landscape, pages are paired into spreads; in
 * portrait there is one page per entry. Preview editions get a payment page at the end.
 * setPrimaryItem records the visible fragment, so getCurrentFragment can return it typed.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FixedFragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ViewGroup;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.FragmentNotFoundException;
import com.zaltafen.pmx_client.fragments.PageFragment;
import com.zaltafen.pmx_client.fragments.payment.ReaderPaymentFragment;
import com.zaltafen.pmx_client.listener.OnInteractionChangedListener;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ReaderPageViewAdapter extends FixedFragmentStatePagerAdapter
{

	private static final String LOG_TAG = ReaderPageViewAdapter.class.getSimpleName();


	private final List<PageInfo> mPageInfos;
	private final Context mContext;
	private Fragment mCurrentFragment;
	private OnInteractionChangedListener mOnInteractionChangedListener;
	private boolean mIsPreview;


	public ReaderPageViewAdapter(FragmentManager fm, Context context, Edition edition)
	{
		super(fm);

		mContext = context;
		mPageInfos = new ArrayList<PageInfo>();

		// With a null edition the list stays empty and mIsPreview stays false, so getCount returns
		// 0.
		if( edition != null )
		{
			mIsPreview = edition.mIsPreview;
			tryCreatePageInfos(edition);
		}
	}


	private void tryCreatePageInfos(Edition edition)
	{
		try
		{
			createPageInfos(edition);
		}
		catch( EditionNotFoundException exception )
		{
			Log.e(LOG_TAG, ":: tryCreatePageInfos ::" + exception, exception);
			Toaster.toastShort(R.string.toast_error_page_not_loaded);
		}
	}


	private void createPageInfos(Edition edition) throws EditionNotFoundException
	{
		handleCreatePageInfos(edition.getPages());
		// Added after the pages so the payment page is always the last entry.
		handlePaymentPage(edition.mId);
	}


	private void handleCreatePageInfos(List<Page> pages) throws EditionNotFoundException
	{
		// Orientation is read only while building. After a rotation the entries stay as built
		// until refreshEdition runs again.
		if( Utils.isDeviceInLandscape() )
		{
			createPageInfosForLandscape(pages);
		}
		else
		{
			createPageInfosForPortrait(pages);
		}
	}


	private void createPageInfosForLandscape(List<Page> pages) throws EditionNotFoundException
	{
		for( int i = 0; i < pages.size(); i += 2 )
		{
			Page firstPage = pages.get(i);

			if( i == 0 )
			{
				// The first page is shown alone as the second half of a spread. Setting i to -1
				// makes the loop step land on index 1. Example with 4 pages: [null,p0], then i=1
				// gives [p1,p2], then i=3 is the last index and gives [p3,null]. With 5 pages the
				// result is [null,p0], [p1,p2], [p3,p4].
				addPageInfo(null, firstPage.getImagePath(), 0, firstPage.mId);
				i = -1;
			}
			else if( i == pages.size() - 1 )
			{
				addPageInfo(firstPage.getImagePath(), null, firstPage.mId, 0);
			}
			else
			{
				Page secondPage = pages.get(i + 1);
				addPageInfo(firstPage.getImagePath(), secondPage.getImagePath(), firstPage.mId, secondPage.mId);
			}
		}
	}


	private void addPageInfo(String primePath, String secondPath, long primePageId, long secondPageId)
	{
		Bundle args = new Bundle();

		// The tag is the first non-null path. The payment page uses ReaderPaymentFragment.LOG_TAG
		// as its tag instead, which is how isPaymentPage tells the two apart.
		String tag = (primePath == null) ? secondPath : primePath;
		args.putString("prime_path", primePath);
		args.putString("second_path", secondPath);
		args.putLong("prime_page_id", primePageId);
		args.putLong("second_page_id", secondPageId);
		mPageInfos.add(new PageInfo(tag, PageFragment.class, args));
	}


	private void createPageInfosForPortrait(List<Page> pages) throws EditionNotFoundException
	{
		for( Page page : pages )
		{
			addPageInfo(page.getImagePath(), null, page.mId, 0);
		}
	}


	private void handlePaymentPage(long editionId)
	{
		if( mIsPreview )
		{
			tryAddPaymentPage(editionId);
		}
	}


	private void tryAddPaymentPage(long editionId)
	{
		try
		{
			addPaymentPage(editionId);
		}
		catch( CoverNotFoundException exception )
		{
			// When no cover is stored for the edition, the preview simply ends without a payment
			// page.
			Log.e(LOG_TAG, ":: tryAddPaymentPage ::", exception);
		}
	}


	private void addPaymentPage(long editionId) throws CoverNotFoundException
	{
		Cover cover = DatabaseHelper.getCover(editionId);
		mPageInfos.add(new PageInfo(ReaderPaymentFragment.LOG_TAG, ReaderPaymentFragment.class, ReaderPaymentFragment.createArgsForCover(cover)));
	}


	@Override
	public Fragment getItem(int index)
	{
		return (mPageInfos.isEmpty()) ? createErrorPage() : handleCreatePage(index);
	}


	private Fragment createErrorPage()
	{
		return PageFragment.instantiate(mContext, PageFragment.class.getName(), null);
	}


	private Fragment handleCreatePage(int index)
	{
		PageInfo pageInfo = mPageInfos.get(index);
		return isPaymentPage(pageInfo) ? createPaymentPage(pageInfo) : createReaderPage(pageInfo);
	}


	private boolean isPaymentPage(PageInfo pageInfo)
	{
		return pageInfo.mTag.equals(ReaderPaymentFragment.LOG_TAG);
	}


	private Fragment createPaymentPage(PageInfo pageInfo)
	{
		return ReaderPaymentFragment.instantiate(mContext, pageInfo.mClss.getName(), pageInfo.mArgs);
	}


	private Fragment createReaderPage(PageInfo pageInfo)
	{
		PageFragment pageFragment = (PageFragment)PageFragment.instantiate(mContext, pageInfo.mClss.getName(), pageInfo.mArgs);
		pageFragment.setOnInteractionChangedListener(mOnInteractionChangedListener);
		return pageFragment;
	}


	@Override
	public int getCount()
	{
		return mPageInfos.size();
	}


	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		if( object instanceof PageFragment )
		{
			((PageFragment)object).clearFragment();
		}
		super.destroyItem(container, position, object);
	}


	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object)
	{
		// Records whichever fragment the pager shows as current, for getCurrentFragment.
		mCurrentFragment = (Fragment)object;
		super.setPrimaryItem(container, position, object);
	}


	@SuppressWarnings("unchecked")
	public <Type extends Fragment> Type getCurrentFragment(Class<Type> clazz) throws FragmentNotFoundException
	{
		// The fragment is returned only when the requested class is exactly PageFragment or
		// ReaderPaymentFragment and the current fragment is of that type. Any other request, or a
		// null current fragment, throws.
		if( clazz.equals(PageFragment.class) && mCurrentFragment instanceof PageFragment )
		{
			return (Type)mCurrentFragment;
		}
		else if( clazz.equals(ReaderPaymentFragment.class) && mCurrentFragment instanceof ReaderPaymentFragment )
		{
			return (Type)mCurrentFragment;
		}
		else
		{
			throw new FragmentNotFoundException(clazz);
		}
	}


	public void setOnInteractionChangedListener(OnInteractionChangedListener onInteractionChangedListener)
	{
		mOnInteractionChangedListener = onInteractionChangedListener;
	}


	public void refreshEdition(Edition edition)
	{
		mIsPreview = edition.mIsPreview;
		// Clears and rebuilds the entries with the current orientation and preview flag, then
		// tells the pager that the data changed.
		mPageInfos.clear();
		tryCreatePageInfos(edition);
		notifyDataSetChanged();
	}


	public final class PageInfo
	{
		private final String mTag;
		private final Class<?> mClss;
		private final Bundle mArgs;


		PageInfo(String tag, Class<?> clss, Bundle args)
		{
			mTag = tag;
			mClss = clss;
			mArgs = args;
		}


		@Override
		public String toString()
		{
			StringBuilder string = new StringBuilder();
			// StringBuilder appends a missing path as "null". A portrait page, for example, gives
			// its path followed by "null".
			string.append(mArgs.get("prime_path")).append(mArgs.get("second_path"));

			return string.toString();
		}
	}
}
