/*
 * Widget screen that shows an image clipping. On initViews a progress circle appears and a
 * background task checks that the clipping file exists, creating it from the widget if it is not
 * on disk, and then decodes it to a bitmap. Back on the main thread the circle is dismissed, and
 * either the bitmap is shown or the caught exception goes to handleError.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;

/**
 * Full screen view of an image clipping widget: the widget's rectangle cut from its (encrypted)
 * page. The cut is made once, in the background, and kept as the widget's file.
 */
public class ImageClippingActivity extends BaseWidgetActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_image_clipping;
    }

    @Override
    protected void initViews() throws Exception {
        // The circle is shown before the task starts; onPostExecute dismisses it on both the
        // success path and the error path.
        showProgressCircle();
        Utils.executeBackgroundTask(new LoadClippingTask());
    }

    private class LoadClippingTask extends AsyncTask<Void, Void, Bitmap> {

        private Exception mException;

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                // The clipping is created only when absent, so later openings just decode the
                // stored file.
                if (!mWidget.hasResourceOnDisk()) {
                    FileHelper.createAndSaveClippingOfImageWidget(mWidget);
                }
                return BitmapFactory.decodeFile(mWidget.getFilePath());
            } catch (Exception e) {
                // The exception is kept for onPostExecute, which runs on the main thread and
                // passes it to handleError.
                mException = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap clipping) {
            dismissProgressCircle();

            if (mException != null) {
                handleError(mException);
            } else {
                ((ImageView) findViewById(R.id.activity_image_clipping_image)).setImageBitmap(clipping);
            }
        }
    }
}
