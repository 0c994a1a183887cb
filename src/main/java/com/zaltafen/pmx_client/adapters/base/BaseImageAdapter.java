/*
 * Base for adapters that load images with the application's shared Volley ImageLoader and can
 * rebind rows without reloading images. updateViewsExceptImages clears a flag that subclasses read
 * through shouldUpdateImage, notifies, and then posts a runnable to the adapter view that sets the
 * flag back when the view's message queue reaches it.
 */
package com.zaltafen.pmx_client.adapters.base;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.zaltafen.pmx_client.PMXApplication;

public abstract class BaseImageAdapter extends BaseAdapter {

	private AdapterView mAdpterView;
	private boolean mShouldUpdateImage = true;

	protected Context mContext;
	protected ImageLoader mImageLoader;

	protected BaseImageAdapter(AdapterView adapterView) {
		super();
		mAdpterView = adapterView;
		mContext = adapterView.getContext();
		mImageLoader = PMXApplication.getImageLoader();
	}

	public void updateViewsExceptImages() {
		// Cleared before notifying, so rows rebound by this change can skip their images.
		mShouldUpdateImage = false;
		notifyDataSetChanged();
		allowImageUpdateWhenAdapterHasFinished();
	}

	private void allowImageUpdateWhenAdapterHasFinished() {
		mAdpterView.post(new Runnable() {
			@Override
			public void run() {
				mShouldUpdateImage = true;
			}
		});
	}

	protected boolean shouldUpdateImage() {
		return mShouldUpdateImage;
	}

}
