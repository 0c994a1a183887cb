package com.zaltafen.pmx_client.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal bar of the edition download in the reader: files on disk out of all files to load.
 */
public class DownloadProgressBar extends ProgressBar {

    private static final int PROGRESS_ANIMATION_DURATION_MS = 500;

    public DownloadProgressBar(Context context) {
        this(context, null);
    }

    public DownloadProgressBar(Context context, AttributeSet attrs) {
        // The horizontal style attribute is passed as the default, so the bar is horizontal
        // without a style in the layout.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * Moves the bar from its current progress to the given one.
     */
    public void animateProgress(int progress) {
        // Drives setProgress through the "progress" property from the current value, so each
        // update moves on from where the bar is.
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "progress", getProgress(), progress);
        animator.setDuration(PROGRESS_ANIMATION_DURATION_MS);
        animator.start();
    }
}
