package com.zaltafen.server.communication.tools;

import android.os.AsyncTask;

public class Utils {

    /**
     * Runs the task on the thread pool, so requests don't wait for each other.
     */
    @SafeVarargs
    public static <P> void executeBackgroundTask(AsyncTask<P, ?, ?> task, P... params) {
        // Each AsyncTask runs only once; executing it again throws IllegalStateException.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
