package com.zaltafen.pmx_client.utils.download;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * The download queue of one edition. The head is the download in progress. It is changed from the
 * download thread and the main thread, so a concurrent deque backs it.
 */
public class DownloadQueue extends LinkedBlockingDeque<DownloadCallable> {

    /**
     * Volatile because the flags are read and written from both the download thread and the main
     * thread.
     */
    private volatile boolean mIsActive;
    private volatile boolean mIsStopped;

    /**
     * @return the head, or null when the queue is empty
     */
    @Override
    public DownloadCallable getFirst() {
        // LinkedBlockingDeque.getFirst throws NoSuchElementException on an empty deque; peekFirst
        // returns null instead.
        return peekFirst();
    }

    /**
     * Marks the queue as being worked on; a stopped queue is resumed.
     */
    public void activate() {
        mIsActive = true;
        mIsStopped = false;
    }

    public boolean isActive() {
        return mIsActive;
    }

    public void stop() {
        // Active and stopped are never both true after activate or stop.
        mIsStopped = true;
        mIsActive = false;
    }

    public boolean isStopped() {
        return mIsStopped;
    }
}
