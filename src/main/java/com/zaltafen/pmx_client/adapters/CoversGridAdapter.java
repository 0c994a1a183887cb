/*
 * Binds a list of Cover items to grid cells shown under a header, with parallax scrolling turned
 * on. getView reuses or inflates a cell, stores its holder in the shared mHolder field, and then
 * every setUp helper writes into that holder, so getViewAndInitHolder must run first. Each cell
 * shows the cover image, title, date, "new" badge, downloaded corner, delete state, and download
 * progress with a cancel button. Before a full rebind, each cover's download status is refreshed
 * so cells show current state. Cancel and info taps are posted as events on the shared event bus.
 */
package com.zaltafen.pmx_client.adapters;

import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseGridWithHeaderAdapter;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.ottoevents.CoverInfoEvent;
import com.zaltafen.pmx_client.utils.ottoevents.DownloadCanceledEvent;
import com.zaltafen.pmx_client.views.IconView;

import java.io.InvalidObjectException;
import java.util.List;

public class CoversGridAdapter extends BaseGridWithHeaderAdapter<Cover>
{
	private static final String LOG_TAG = CoversGridAdapter.class.getSimpleName();


	private List<Cover> mCovers;
	private LayoutInflater mInflater;
	/**
	 * Holder of the cell bound most recently. It is overwritten on every getView and read by
	 * getViewHolder and all setUp helpers.
	 */
	private ViewHolder mHolder;


	public CoversGridAdapter(GridView gridView, RelativeLayout headerContainer, List<Cover> covers)
	{
		super(gridView, headerContainer, R.id.covers_grid_item_container, covers);
		mCovers = covers;
		mInflater = LayoutInflater.from(mContext);
		// Refreshes download status up front so the first getView calls see current state.
		updateCoverDownloadedStatus();
	}


	public void setCovers(List<Cover> covers)
	{
		mCovers = covers;
		notifyDataSetChanged();
	}


	/**
	 * Updates cells through the base class without reloading images, then refreshes download
	 * status on the current list.
	 */
	public void refreshCoversDataExceptImages()
	{
		updateViewsExceptImages();
		updateCoverDownloadedStatus();
	}


	public void refreshCoversDataExceptImages(List<Cover> covers)
	{
		mCovers = covers;
		updateViewsExceptImages();
		updateCoverDownloadedStatus();
	}


	public void refreshCoversData(List<Cover> covers)
	{
		mCovers = covers;
		notifyDataSetChanged();
		updateCoverDownloadedStatus();
	}


	/**
	 * Refreshes each cover's download status before the base rebinds, so isDownloaded() is current
	 * while cells are drawn.
	 */
	@Override
	public void notifyDataSetChanged()
	{
		updateCoverDownloadedStatus();
		super.notifyDataSetChanged();
	}


	private void updateCoverDownloadedStatus()
	{
		for( Cover cover : mCovers )
		{
			cover.updateDownloadStatus();
		}
	}


	@Override
	public int getCount()
	{
		return mCovers.size();
	}


	@Override
	public Cover getItem(int position)
	{
		return mCovers.get(position);
	}


	@Override
	public long getItemId(int position)
	{
		// The edition id doubles as the item id.
		return mCovers.get(position).mEditionId;
	}


	@Override
	public View getView(int position, View convertView)
	{
		convertView = getViewAndInitHolder(convertView);
		setUpGridItemLayout(position);

		return convertView;
	}


	@Override
	public BaseGridWithHeaderAdapter<Cover>.BaseViewHolder getViewHolder()
	{
		return mHolder;
	}


	@Override
	public boolean isParallaxScroll()
	{
		return true;
	}


	@Override
	public int getBackgroundOverlayColorId()
	{
		return R.color.kiosk_grid_background;
	}


	private View getViewAndInitHolder(View convertView)
	{
		if( convertView == null )
		{
			convertView = inflateViewAndInitHolder();
		}
		else
		{
			// A recycled cell already carries its holder as its tag, set in
			// inflateViewAndInitHolder.
			mHolder = (ViewHolder) convertView.getTag();
		}

		return convertView;
	}


	private View inflateViewAndInitHolder()
	{
		View convertView = mInflater.inflate(R.layout.covers_grid_item, null);

		mHolder = new ViewHolder();
		mHolder.mImageView = (NetworkImageView) convertView.findViewById(R.id.covers_grid_item_image);
		mHolder.mDownloadedIcon = (IconView) convertView.findViewById(R.id.covers_grid_item_image_loaded_corner);
		mHolder.mTitle = (TextView) convertView.findViewById(R.id.covers_grid_item_title);
		mHolder.mPublishedAt = (TextView) convertView.findViewById(R.id.covers_grid_item_published_at);
		mHolder.mNewBadge = (TextView) convertView.findViewById(R.id.covers_grid_item_new_badge);
		mHolder.mDeleteIcon = (IconView) convertView.findViewById(R.id.covers_grid_item_delete_icon);
		mHolder.mDownloadText = (TextView) convertView.findViewById(R.id.covers_grid_item_download_text);
		mHolder.mCancelDownloadIcon = (IconView) convertView.findViewById(R.id.covers_grid_item_cancel_download_icon);
		mHolder.mDownloadProgressBar = (ProgressBar) convertView.findViewById(R.id.covers_grid_item_download_bar);
		mHolder.mInfoIcon = (IconView) convertView.findViewById(R.id.covers_grid_item_info_icon);

		// Stored as the tag so a later getView can reuse the holder without repeating the
		// findViewById calls.
		convertView.setTag(mHolder);

		return convertView;
	}


	//#################
	// Layout set up
	// #################

	private void setUpGridItemLayout(int position)
	{
		final Cover cover = mCovers.get(position);

		handleSetUpImage(cover);
		trySetUpCoverTexts(cover);
		setUpBadge(cover);
		setUpDownloadedIcon(cover);
		checkEditMode(cover);
		handleDownloadStatus(cover);
		setInfoIconListener(cover);
	}


	private void handleSetUpImage(Cover cover)
	{
		// shouldUpdateImage comes from the base class. When it returns false the NetworkImageView
		// is not touched and keeps the image it already shows.
		if( shouldUpdateImage() )
		{
			trySetUpImage(cover);
		}
	}


	private void trySetUpImage(Cover cover)
	{
		try
		{
			setUpImage(cover);
		}
		catch( FileNameExtractionException e )
		{
			Log.e(LOG_TAG, ":: trySetUpImage ::", e);
		}
	}


	private void setUpImage(Cover cover) throws FileNameExtractionException
	{
		// Volley shows this default image until the URL loads, and also when the URL is null.
		mHolder.mImageView.setDefaultImageResId(R.drawable.cover_default);
		mHolder.mImageView.setImageUrl(cover.mImageUrl, mImageLoader);
	}


	private void trySetUpCoverTexts(Cover cover)
	{
		try
		{
			// If setUpCoverTexts throws after setting the title, the date view keeps the text from
			// its previous binding.
			setUpCoverTexts(cover);
		}
		catch( InvalidObjectException e )
		{
			Log.e(LOG_TAG, ":: trySetUpCoverTexts ::" + e.getMessage());
		}
	}


	private void setUpCoverTexts(Cover cover) throws InvalidObjectException
	{
		mHolder.mTitle.setText(cover.mTitle);
		UiUtils.setTextBold(mHolder.mTitle);
		mHolder.mPublishedAt.setText(Utils.formatDate(cover.mPublishedAt));
	}


	private void setUpBadge(Cover cover)
	{
		if( cover.mIsNew )
		{
			mHolder.mNewBadge.setVisibility(View.VISIBLE);
		}
		else
		{
			mHolder.mNewBadge.setVisibility(View.GONE);
		}
	}


	private void setUpDownloadedIcon(Cover cover)
	{
		// A cover still in the download queue counts as not downloaded, so the corner icon appears
		// only once the download is done. When the corner shows, the info icon is hidden;
		// otherwise the info icon shows only if there is a description.
		if( cover.isDownloaded() && !isDownloading(cover.mEditionId) )
		{
			mHolder.mDownloadedIcon.setVisibility(View.VISIBLE);
			mHolder.mInfoIcon.setVisibility(View.GONE);
		}
		else
		{
			mHolder.mDownloadedIcon.setVisibility(View.GONE);
			mHolder.mInfoIcon.setVisibility(TextUtils.isEmpty(cover.mDescription) ? View.GONE : View.VISIBLE);
		}
	}


	private boolean isDownloading(long editionId)
	{
		DownloadManager downloadManager = DownloadManager.getInstance();
		// All three conditions must hold. With no network, or downloads not allowed, a queued
		// edition is drawn as not downloading.
		return NetworkHelper.isNetworkAvailable() && downloadManager.isDownloadAllowed() && downloadManager.isDownloadInQueue(editionId);
	}


	private void checkEditMode(Cover cover)
	{
		if( isInDeleteMode() )
		{
			// In delete mode only downloaded covers get the delete icon and full opacity. Others
			// are dimmed to 0.3 alpha to show they cannot be deleted.
			showItemAsDeletable(cover.isDownloaded());
		}
		else
		{
			// Reset explicitly because a recycled cell may still carry delete-mode icon and alpha
			// from its previous binding.
			clearEditMode();
		}
	}


	private void showItemAsDeletable(boolean isDeletable)
	{
		mHolder.mDeleteIcon.setVisibility(isDeletable ? View.VISIBLE : View.GONE);
		mHolder.mImageView.setAlpha(isDeletable ? 1f : .3f);
		mHolder.mTitle.setAlpha(isDeletable ? 1f : .3f);
		mHolder.mPublishedAt.setAlpha(isDeletable ? 1f : .3f);
		mHolder.mInfoIcon.setAlpha(isDeletable ? 1f : .3f);
	}


	private void clearEditMode()
	{
		mHolder.mDeleteIcon.setVisibility(View.GONE);
		mHolder.mImageView.setAlpha(1f);
		mHolder.mTitle.setAlpha(1f);
		mHolder.mPublishedAt.setAlpha(1f);
		mHolder.mInfoIcon.setAlpha(1f);
	}


	private void handleDownloadStatus(Cover cover)
	{

		// Runs after setUpDownloadedIcon, so hiding the info icon here overrides the visibility
		// chosen there.
		if( isDownloading(cover.mEditionId) )
		{
			hideCoverTexts();
			showDownloadViews();
			setDownloadCancelIconListener(cover.mEditionId);
		}
		else
		{
			hideDownloadViews();
			showCoverTexts();
		}
	}


	private void hideCoverTexts()
	{
		// INVISIBLE rather than GONE keeps the space for title and date, so the cell height does
		// not change during a download.
		mHolder.mTitle.setVisibility(View.INVISIBLE);
		mHolder.mPublishedAt.setVisibility(View.INVISIBLE);
		mHolder.mInfoIcon.setVisibility(View.GONE);
	}


	private void showDownloadViews()
	{
		mHolder.mDownloadText.setVisibility(View.VISIBLE);
		mHolder.mCancelDownloadIcon.setVisibility(View.VISIBLE);
		mHolder.mDownloadProgressBar.setVisibility(View.VISIBLE);
	}


	private void setDownloadCancelIconListener(final long editionId)
	{
		mHolder.mCancelDownloadIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Cancels the edition in the download manager, then posts the event so subscribers
				// can refresh.
				DownloadManager.getInstance().cancelEditionDownload(editionId);
				EventBusProvider.getInstance().post(new DownloadCanceledEvent());
			}
		});
	}


	private void hideDownloadViews()
	{
		mHolder.mDownloadText.setVisibility(View.INVISIBLE);
		mHolder.mCancelDownloadIcon.setVisibility(View.INVISIBLE);
		mHolder.mDownloadProgressBar.setVisibility(View.INVISIBLE);
	}


	private void showCoverTexts()
	{
		mHolder.mTitle.setVisibility(View.VISIBLE);
		// The info icon is left alone here; its visibility was already set by setUpDownloadedIcon
		// in the same binding.
		mHolder.mPublishedAt.setVisibility(View.VISIBLE);
	}


	private void setInfoIconListener(final Cover cover)
	{
		mHolder.mInfoIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				handleInfoIconClick(cover);
			}
		});
	}


	private void handleInfoIconClick(Cover cover)
	{
		// While delete mode is on, tapping info leaves delete mode instead of showing the
		// description.
		if( isInDeleteMode() )
		{
			disableDeleteMode();
		}
		else
		{
			EventBusProvider.getInstance().post(new CoverInfoEvent(cover.mDescription));
		}
	}


	/**
	 * Caches the child views of one cell so binding skips repeated lookups.
	 */
	private class ViewHolder extends BaseViewHolder
	{
		private NetworkImageView mImageView;
		private IconView mDownloadedIcon;
		private TextView mTitle;
		private TextView mPublishedAt;
		private TextView mNewBadge;
		private IconView mDeleteIcon;
		private TextView mDownloadText;
		private IconView mCancelDownloadIcon;
		private ProgressBar mDownloadProgressBar;
		private IconView mInfoIcon;
	}
}
