/*
 * Builds WidgetIcon views for two pages off the UI thread and passes the combined list to the
 * callback on the UI thread. doInBackground expects exactly two page ids, first and second, and
 * records the second so each icon can be flagged as belonging to it. Icons are created only while
 * preferences say all widget icons should show; otherwise the callback gets an empty list. A
 * failure building one icon is logged and that icon is skipped, so the rest still arrive.
 */
package com.zaltafen.pmx_client.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.models.edition.WidgetControl;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.views.hotzone.WidgetIcon;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for adding {@link com.zaltafen.pmx_client.views.hotzone.WidgetIcon}s in background.
 */
public class CreateWidgetIconTask extends AsyncTask<Long, Void, ArrayList<WidgetIcon>> {

    private static final String LOG_TAG = CreateWidgetIconTask.class.getSimpleName();

    private final Context mContext;
    private final Callback mCallback;
    /**
     * Written in doInBackground and read by createWidgetIcon, so it must be set before any icon is
     * built.
     */
    private long mSecondPageId;

    public interface Callback {

        void onWidgetIconsCreated(ArrayList<WidgetIcon> widgetIconsToAdd);
    }

    public CreateWidgetIconTask(Context context, Callback callback) {

        mContext = context;
        mCallback = callback;
    }

    @Override
    protected ArrayList<WidgetIcon> doInBackground(Long... params) {

        // params needs at least two entries. For ids (5, 6), page 5's icons come first, then page
        // 6's, and only those whose page id is 6 get mIsSecondPage set; if both ids are equal, the
        // page's icons are added twice and all are flagged.
        mSecondPageId = params[1];
        ArrayList<WidgetIcon> widgetIcons = new ArrayList<>();

        addWidgetIcons(params[0], widgetIcons);
        addWidgetIcons(params[1], widgetIcons);

        return widgetIcons;
    }

    private void addWidgetIcons(long pageId, ArrayList<WidgetIcon> widgetIconsToAdd) {

        // The preference is read once per page, so each of the two calls checks it separately.
        if (PreferencesHelper.shouldShowAllWidgetIcons()) {
            List<WidgetControl> widgetControls = DatabaseHelper.getWidgetControlsWithIconOfPage(pageId);
            for (WidgetControl widgetControl : widgetControls) {
                tryAddWidgetIcon(widgetIconsToAdd, widgetControl);
            }
        }
    }

    private void tryAddWidgetIcon(ArrayList<WidgetIcon> widgetIconsToAdd, WidgetControl widgetControl) {

        // Catching every Exception here keeps one bad WidgetControl from discarding the icons
        // already collected.
        try {
            widgetIconsToAdd.add(createWidgetIcon(widgetControl));
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryAddWidgetIcon ::" + e, e);
        }
    }

    private WidgetIcon createWidgetIcon(WidgetControl widgetControl) throws PageNotFoundException, WidgetNotFoundException {

        WidgetIcon imageView = new WidgetIcon(mContext, widgetControl);
        imageView.mIsSecondPage = widgetControl.getPageId() == mSecondPageId;
        return imageView;
    }

    @Override
    protected void onPostExecute(ArrayList<WidgetIcon> widgetIcons) {

        super.onPostExecute(widgetIcons);
        invokeWidgetIconsCreated(widgetIcons);
    }

    private void invokeWidgetIconsCreated(ArrayList<WidgetIcon> widgetIcons) {

        // A null callback is allowed; the built icons are then dropped.
        if (mCallback != null) {
            mCallback.onWidgetIconsCreated(widgetIcons);
        }
    }
}
