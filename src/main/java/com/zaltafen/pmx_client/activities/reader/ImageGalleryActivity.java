/*
 * Widget screen that shows image widgets in a ViewPager, with the description of the current image
 * below it. initViews loads the list: every image widget of the edition that is on disk when the
 * branding flag is on, otherwise only the opened widget's own. It throws WidgetNotFoundException
 * when that list is empty. The pager opens at the opened widget's position, and each page change
 * rewrites the description from the same list the adapter builds its pages from.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;

import java.util.List;

/**
 * Full screen image of an image widget with its description. With the swipeable gallery branded
 * on, all downloaded images of the edition can be swiped through, starting at the tapped one.
 */
public class ImageGalleryActivity extends BaseWidgetActivity {

    private static final String LOG_TAG = ImageGalleryActivity.class.getSimpleName();

    private List<Widget> mImageWidgets;
    private TextView mDescriptionText;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_image_gallery;
    }

    @Override
    protected void initViews() throws Exception {
        // The list has to be set before the pager is built, because the adapter and
        // showDescription both index into it.
        mImageWidgets = getImageWidgets();

        if (mImageWidgets.isEmpty()) {
            // An empty list would leave no page and no description to show, so initViews throws
            // instead.
            throw new WidgetNotFoundException(mWidget.mId);
        }

        mDescriptionText = (TextView) findViewById(R.id.activity_image_gallery_description);
        initViewPager();
    }

    private List<Widget> getImageWidgets() throws PageNotFoundException {
        if (Branding.getBoolean("reader_image_gallery_swipeable_enabled")) {
            // With the flag on, every image widget of the edition that is on disk is listed, so
            // the user can swipe from the opened image to the others.
            return DatabaseHelper.getImageWidgetsOnDiskOfEdition(mWidget.getEditionId());
        }
        // Without the flag, the list holds at most the opened widget itself.
        return DatabaseHelper.getImageWidgetOnDisk(mWidget.mId);
    }

    private void initViewPager() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.activity_image_gallery_pager);
        viewPager.setAdapter(new ImagePagerAdapter());
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showDescription(position);
            }
        });

        // Selecting position 0 fires no onPageSelected, so the description is set here.
        int startPosition = getPositionOfWidget(mWidget.mId);
        viewPager.setCurrentItem(startPosition);
        showDescription(startPosition);
    }

    private int getPositionOfWidget(long widgetId) {
        // Linear search by id. Example: ids [7, 9, 12] and widget 9 give position 1.
        for (int i = 0; i < mImageWidgets.size(); i++) {
            if (mImageWidgets.get(i).mId == widgetId) {
                return i;
            }
        }
        // A widget missing from the list makes the pager start at the first image.
        return 0;
    }

    private void showDescription(int position) {
        // The position always comes from the pager or from getPositionOfWidget, and both stay
        // within the bounds of the non-empty list.
        mDescriptionText.setText(mImageWidgets.get(position).mDescription);
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mImageWidgets.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its ImageView, since instantiateItem returns the view
            // itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new ImageView is made for each page; destroyItem removes it from the container
            // when the pager drops that page.
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            tryLoadImage(mImageWidgets.get(position), imageView);
            container.addView(imageView);
            return imageView;
        }

        private void tryLoadImage(Widget imageWidget, ImageView imageView) {
            try {
                BitmapLoader.loadBitmapWithAnimation(imageWidget.getFilePath(), imageView, null);
            } catch (Exception e) {
                // A load failure is logged and leaves that page blank, while the other pages still
                // work.
                Log.e(LOG_TAG, ":: tryLoadImage ::" + e, e);
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
