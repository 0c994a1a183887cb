/*
 * Runs one update round against the server. requestUpdate sets the running flag and lets the
 * subclass send its request, and the request layer then calls back here. A 304 answer ends the
 * round at once; any other answer goes to a fresh persist task from the subclass, and that task's
 * outcome through onTaskFinished or onTaskFailed ends the round. The running flag is shared by all
 * callbacks: request callbacks that arrive while it is false are dropped.
 */
package com.zaltafen.pmx_client.updaters;

import android.util.Log;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;
import java.net.HttpURLConnection;

/**
 * Requests JSON from the server and persists the answer with the task of the subclass. A 304
 * answer means nothing changed; after a failure or a cancel the ETag of the request URL is removed
 * so the next request gets the full answer.
 */
public abstract class BaseUpdater<T> implements RequestListener<Reader>, BaseTask.TaskListener<T> {
    private static final String LOG_TAG = BaseUpdater.class.getSimpleName();

    /**
     * Handed to each persist task as well, so that task can report onJsonParsed; it may be null,
     * and every use checks for that.
     */
    private UpdateListener<T> mUpdateListener;
    /**
     * The task created for the latest non-304 answer, kept so that cancel can stop it.
     */
    private BasePersistJsonResponseTask<T> mPersistTask;
    /**
     * True from requestUpdate until a callback ends the round or cancel is called.
     */
    private boolean mIsRunning;

    public BaseUpdater(UpdateListener<T> updateListener) {
        mUpdateListener = updateListener;
    }

    protected abstract void sendRequest();

    protected abstract BasePersistJsonResponseTask<T> getPersistResponseTask();

    /**
     * Read here only by tryRemoveETag; a thrown exception is logged there and not passed on.
     */
    protected abstract String getRequestUrl() throws InstantiationException;

    public void requestUpdate() {
        mIsRunning = true;
        sendRequest();
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    /**
     * Stops the persisting of an answer; an answer that arrives later is ignored.
     */
    public void cancel() {
        mIsRunning = false;
        if (mPersistTask != null) {
            mPersistTask.cancel();
        }
        tryRemoveETag();
    }

    public void setUpdateListener(UpdateListener<T> updateListener) {
        mUpdateListener = updateListener;
    }

    /******************************************************************************************************
     *                                             Request
     ******************************************************************************************************/

    @Override
    public void onResponse(Reader responseReader, int statusCode) {
        // An answer that arrives after cancel, or after the round has ended, starts no task.
        if (!mIsRunning) {
            return;
        }
        // No task runs for a 304 answer, so the flag has to be cleared here.
        if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            mIsRunning = false;
            if (mUpdateListener != null) {
                mUpdateListener.onNothingDidChange();
            }
        } else {
            // The flag stays true until the task reports back through onTaskFinished or
            // onTaskFailed.
            executePersistTask(responseReader);
        }
    }

    private void executePersistTask(Reader responseReader) {
        // A new task is built for each answer, and it gets the listener before it executes so that
        // onJsonParsed can reach it.
        mPersistTask = getPersistResponseTask();
        mPersistTask.setUpdateListener(mUpdateListener);
        Utils.executeBackgroundTask(mPersistTask, responseReader);
    }

    @Override
    public void onResponseFailed(Exception exception) {
        if (!mIsRunning) {
            return;
        }
        mIsRunning = false;
        tryRemoveETag();
        if (mUpdateListener != null) {
            mUpdateListener.onResponseFailed(exception.getMessage());
        }
    }

    /******************************************************************************************************
     *                                             Persist task
     ******************************************************************************************************/

    @Override
    public void onTaskFinished(T result) {
        mIsRunning = false;
        if (mUpdateListener != null) {
            mUpdateListener.onDatabaseUpdated(result);
        }
    }

    @Override
    public void onTaskFailed(Exception exception) {
        // Dropping the ETag after a failed parse or persist keeps the server from answering 304
        // the next time while nothing was stored.
        mIsRunning = false;
        tryRemoveETag();
        if (mUpdateListener != null) {
            mUpdateListener.onDatabaseUpdateFailed();
        }
    }

    /**
     * All exceptions are caught, so cancel and the failure callbacks still go on to notify the
     * listener.
     */
    private void tryRemoveETag() {
        try {
            ETagCache.removeETag(getRequestUrl());
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryRemoveETag ::" + e, e);
        }
    }
}
