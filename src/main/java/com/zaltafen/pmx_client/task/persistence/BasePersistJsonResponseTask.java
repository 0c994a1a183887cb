package com.zaltafen.pmx_client.task.persistence;

import android.util.Log;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.task.BaseTask;

import java.io.Reader;

/**
 * Parses a server response in the background, reports the parsed object to the update listener
 * (onJsonParsed, on the UI thread) and then persists it. The task listener gets the object once it
 * is persisted, or the exception that stopped parsing or persisting.
 */
public abstract class BasePersistJsonResponseTask<T> extends BaseTask<Reader, T, T> {

    private UpdateListener<T> mUpdateListener;

    public BasePersistJsonResponseTask(BaseTask.TaskListener<T> listener) {
        super(listener);
    }

    protected abstract T parseJson(Reader responseReader) throws Exception;

    protected abstract void persistJson(T result);

    @Override
    @SuppressWarnings("unchecked")
    protected T doInBackground(Reader... responseReaders) {
        T result = null;
        try {
            // Only the first reader is used. If parsing throws, result stays null and nothing is
            // published or persisted.
            result = parseJson(responseReaders[0]);
            // onJsonParsed reaches the UI thread while persisting still runs, so the listener sees
            // the object before it is stored.
            publishProgress(result);
            persistJson(result);
        } catch (Exception e) {
            logException(":: doInBackground ::", e);
            // A persist failure still returns the parsed result, so callers must go by the
            // exception rather than by a null result.
            mException = e;
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(T... parsedResults) {
        if (mUpdateListener != null) {
            mUpdateListener.onJsonParsed(parsedResults[0]);
        }
    }

    /**
     * A cancelled task reports nothing more to its listeners.
     */
    public void cancel() {
        // false lets a running doInBackground finish; the worker thread is not interrupted.
        cancel(false);
    }

    protected boolean isTaskCancelled() {
        return isCancelled();
    }

    public void setUpdateListener(UpdateListener<T> updateListener) {
        mUpdateListener = updateListener;
    }

    protected void logException(String message) {
        Log.e(getClass().getSimpleName(), message);
    }

    protected void logException(String message, Exception e) {
        Log.e(getClass().getSimpleName(), message + e, e);
    }
}
