package com.zaltafen.pmx_client.task;

import android.os.AsyncTask;

/**
 * AsyncTask that reports its outcome to a TaskListener on the UI thread: the result, or the
 * exception a subclass stored in mException while working in the background.
 */
public abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public interface TaskListener<T> {
        void onTaskFinished(T result);

        void onTaskFailed(Exception exception);
    }

    protected TaskListener<Result> mTaskListener;
    /** Set by a subclass when its background work failed; the listener then gets onTaskFailed. */
    protected Exception mException;

    public BaseTask(TaskListener<Result> taskListener) {
        mTaskListener = taskListener;
    }

    /**
     * AsyncTask skips this for a cancelled task, which then reports neither outcome.
     */
    @Override
    protected void onPostExecute(Result result) {
        // Without a listener, both result and exception are dropped.
        if (mTaskListener == null) {
            return;
        }
        // A stored exception wins over any result, which is then dropped.
        if (mException != null) {
            mTaskListener.onTaskFailed(mException);
        } else {
            mTaskListener.onTaskFinished(result);
        }
    }
}
