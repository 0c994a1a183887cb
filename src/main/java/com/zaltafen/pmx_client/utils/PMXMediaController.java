/*
 * Adds a text button to the standard controller after it has built its views.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;

/**
 * MediaController with an extra full screen button in its top right corner.
 */
public class PMXMediaController extends MediaController {

    /**
     * Must be set before setAnchorView, because the button takes the listener at the moment it is
     * created, and setting it later does not reach a button already added.
     */
    private View.OnClickListener mOnFullScreenClickListener;

    public PMXMediaController(Context context) {
        super(context);
    }

    public void setOnFullScreenClickListener(View.OnClickListener listener) {
        mOnFullScreenClickListener = listener;
    }

    /**
     * The controller builds its own views here, so the button is added afterwards.
     */
    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);
        // Each call adds one more button.
        addFullScreenButton();
    }

    private void addFullScreenButton() {
        TextView fullScreenButton = new TextView(getContext());
        fullScreenButton.setText(R.string.media_controller_full_screen);
        fullScreenButton.setTextColor(Color.WHITE);
        // 8 dp in pixels, so a density of 2.0 gives 16 px.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        fullScreenButton.setPadding(padding, padding, padding, padding);
        fullScreenButton.setOnClickListener(mOnFullScreenClickListener);

        // MediaController is a FrameLayout, so gravity in the layout params places the button in
        // the top right corner.
        addView(fullScreenButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }
}
