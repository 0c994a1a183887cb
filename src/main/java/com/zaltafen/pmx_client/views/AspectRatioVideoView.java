package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that fits the video into the space it is given while keeping the video's aspect
 * ratio; the size is known once the video is prepared.
 */
public class AspectRatioVideoView extends VideoView {

    private int mVideoWidth;
    private int mVideoHeight;

    public AspectRatioVideoView(Context context) {
        this(context, null);
    }

    public AspectRatioVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoSizeListener();
    }

    private void initVideoSizeListener() {
        // Sizing depends on this listener; a later setOnPreparedListener call replaces it, and the
        // view then fills its whole space.
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mVideoWidth = mediaPlayer.getVideoWidth();
                mVideoHeight = mediaPlayer.getVideoHeight();
                // Measure again now that the video size is known.
                requestLayout();
            }
        });
    }

    /**
     * Example: a 1280x720 video in a 400x400 space is measured 400x225.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Until the video is prepared, the view takes the full size it is offered.
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // Compares the two aspect ratios by cross-multiplying, so the comparison needs no
            // division.
            if (mVideoWidth * height > width * mVideoHeight) {
                height = width * mVideoHeight / mVideoWidth;
            } else {
                width = height * mVideoWidth / mVideoHeight;
            }
        }

        setMeasuredDimension(width, height);
    }
}
