package com.zaltafen.pmx_client.task;

import android.os.AsyncTask;

import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;

/**
 * AsyncTask without parameters whose result is handed to the listener on the UI thread; a null
 * listener means nobody waits for the result.
 */
public abstract class AutomaticInvokerTask<T> extends AsyncTask<Void, Void, T> {

    private AutomatikInvokerTaskListener<T> mListener;

    public AutomaticInvokerTask(AutomatikInvokerTaskListener<T> listener) {
        mListener = listener;
    }

    /**
     * Runs on the UI thread; AsyncTask skips it for a cancelled task, so the listener then hears
     * nothing.
     */
    @Override
    protected void onPostExecute(T result) {
        if (mListener != null) {
            mListener.onTaskFinished(result);
        }
    }
}
