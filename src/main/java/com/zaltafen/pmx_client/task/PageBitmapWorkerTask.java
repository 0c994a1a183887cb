package com.zaltafen.pmx_client.task;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.zaltafen.pmx_client.listener.OnPageLoadedListener;
import com.zaltafen.pmx_client.utils.AsyncDrawable;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.views.ImageZoomView;

import java.lang.ref.WeakReference;

/**
 * Decodes the encrypted page image(s) of a pager item in the background and shows them in its
 * ImageZoomView. Params are the prime and the second image path; either may be null. In
 * landscape the result is always two pages wide, a missing side left empty, so the first page
 * stands on the right and a lone last page on the left.
 */
public class PageBitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

    private static final String LOG_TAG = PageBitmapWorkerTask.class.getSimpleName();
    private static final int FADE_IN_DURATION_MS = 300;

    /**
     * Weak so a finished task cannot keep a discarded view alive; it may be null by onPostExecute.
     */
    private final WeakReference<ImageZoomView> mImageViewReference;
    private final int mInSampleSize;
    private final boolean mAnimate;

    private OnPageLoadedListener mOnPageLoadedListener;
    /**
     * Null until doInBackground starts; cancelPotentialWork compares against it.
     */
    private String mPrimePath;
    /**
     * Full-size page width for the view; see decodePages.
     */
    private int mOriginalWidth;

    public PageBitmapWorkerTask(ImageZoomView imageView, int inSampleSize, boolean animate) {
        mImageViewReference = new WeakReference<ImageZoomView>(imageView);
        mInSampleSize = inSampleSize;
        mAnimate = animate;
    }

    public void setOnPageLoadedListener(OnPageLoadedListener listener) {
        mOnPageLoadedListener = listener;
    }

    /**
     * Cancels a task still loading another path into the image view. Returns false when a task
     * for this same path is already running, so no second one should start.
     */
    public static boolean cancelPotentialWork(String path, ImageZoomView imageView) {
        PageBitmapWorkerTask workerTask = getWorkerTask(imageView);

        if (workerTask != null) {
            // TextUtils.equals counts two nulls as equal.
            if (TextUtils.equals(workerTask.mPrimePath, path)) {
                return false;
            }
            // True lets AsyncTask interrupt a decode already running.
            workerTask.cancel(true);
        }

        return true;
    }

    @SuppressWarnings("unchecked")
    private static PageBitmapWorkerTask getWorkerTask(ImageZoomView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable<PageBitmapWorkerTask>) drawable).getWorkerTask();
            }
        }
        return null;
    }

    @Override
    protected Bitmap doInBackground(String... paths) {
        // Expects exactly two params, each possibly null; fewer throws, which is caught and
        // reported as a failed page.
        mPrimePath = paths[0];

        try {
            return decodePages(paths[0], paths[1]);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: doInBackground ::" + e, e);
        } catch (OutOfMemoryError e) {
            Log.e(LOG_TAG, ":: doInBackground :: OutOfMemoryError", e);
        }

        return null;
    }

    private Bitmap decodePages(String primePath, String secondPath) throws Exception {
        Bitmap primeBitmap = primePath == null ? null : FileHelper.getDecryptedBitmap(primePath, mInSampleSize);
        Bitmap secondBitmap = secondPath == null ? null : FileHelper.getDecryptedBitmap(secondPath, mInSampleSize);

        if (primeBitmap == null && secondBitmap == null) {
            throw new Exception("No page could be decoded: " + primePath + ", " + secondPath);
        }

        // The prime page is preferred; in portrait it is the only page shown.
        Bitmap leftBitmap = primeBitmap != null ? primeBitmap : secondBitmap;
        // Width before subsampling: 512 px decoded with sample size 4 gives 2048.
        mOriginalWidth = leftBitmap.getWidth() * mInSampleSize;

        if (Utils.isDeviceInPortrait()) {
            return leftBitmap;
        }

        return createSpread(primeBitmap, secondBitmap);
    }

    /**
     * Puts both pages side by side; a missing page leaves a gap as wide as the other one.
     */
    private Bitmap createSpread(Bitmap leftBitmap, Bitmap rightBitmap) {
        // Both halves take the width of the left page: a 600 px left page gives a 1200 px spread,
        // the right page drawn from x = 600.
        Bitmap sizeBitmap = leftBitmap != null ? leftBitmap : rightBitmap;
        int pageWidth = sizeBitmap.getWidth();
        // Height of the taller page; a shorter page leaves its bottom strip transparent.
        int height = Math.max(leftBitmap != null ? leftBitmap.getHeight() : 0,
                rightBitmap != null ? rightBitmap.getHeight() : 0);

        // ARGB_8888 takes 4 bytes per pixel: a 1200 by 800 spread needs 3,840,000 bytes.
        Bitmap spread = Bitmap.createBitmap(pageWidth * 2, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(spread);

        if (leftBitmap != null) {
            canvas.drawBitmap(leftBitmap, 0, 0, null);
        }
        if (rightBitmap != null) {
            canvas.drawBitmap(rightBitmap, pageWidth, 0, null);
        }

        return spread;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageZoomView imageView = mImageViewReference.get();

        // Only the newest task of the view may set its bitmap.
        if (isCancelled() || imageView == null || getWorkerTask(imageView) != this) {
            return;
        }

        // Null stands for any failure in doInBackground.
        if (bitmap == null) {
            notifyPageLoadingFailed();
        } else {
            showPageBitmap(imageView, bitmap);
            notifyPageBitmapLoaded(imageView);
        }
    }

    private void showPageBitmap(ImageZoomView imageView, Bitmap bitmap) {
        // Set first: the matrix callbacks of setPageBitmap read it.
        imageView.mIsHighQuality = mInSampleSize == 1;
        // Scale is the inverse of the sample size: 2 gives 0.5.
        imageView.setPageBitmap(bitmap, 1f / mInSampleSize, mOriginalWidth);

        if (mAnimate) {
            Animation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(FADE_IN_DURATION_MS);
            imageView.startAnimation(fadeIn);
        }
    }

    private void notifyPageLoadingFailed() {
        if (mOnPageLoadedListener != null) {
            mOnPageLoadedListener.onPageLoadingFailed();
        }
    }

    private void notifyPageBitmapLoaded(ImageZoomView imageView) {
        if (mOnPageLoadedListener != null) {
            mOnPageLoadedListener.onPageBitmapLoaded(imageView);
        }
    }
}
