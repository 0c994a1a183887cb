package com.zaltafen.pmx_client.utils.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.zaltafen.pmx_client.utils.Utils;

/**
 * Loads plain image files from disk in the background and fades them into an ImageView.
 */
public class BitmapLoader {

    private static final int FADE_IN_DURATION_MS = 300;

    /**
     * Shows the placeholder, then the decoded file once it is loaded. The path is kept as the
     * view's tag, so a recycled view does not get the bitmap of an older request. A file that
     * cannot be decoded leaves the placeholder.
     */
    public static void loadBitmapWithAnimation(String path, ImageView imageView, Bitmap placeholder) {
        imageView.setImageBitmap(placeholder);
        // The tag must be set before the task starts. onPostExecute compares against it, and a
        // later call on the same view replaces it.
        imageView.setTag(path);
        Utils.executeBackgroundTask(new LoadBitmapTask(path, imageView));
    }

    private static class LoadBitmapTask extends AsyncTask<Void, Void, Bitmap> {

        private final String mPath;
        private final ImageView mImageView;

        LoadBitmapTask(String path, ImageView imageView) {
            mPath = path;
            mImageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return BitmapFactory.decodeFile(mPath);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap means decoding failed. A different tag means the view was reused for
            // another path. In both cases this result is dropped.
            if (bitmap != null && mPath.equals(mImageView.getTag())) {
                mImageView.setImageBitmap(bitmap);
                mImageView.startAnimation(createFadeInAnimation());
            }
        }

        private Animation createFadeInAnimation() {
            Animation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(FADE_IN_DURATION_MS);
            return fadeIn;
        }
    }
}
