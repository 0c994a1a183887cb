package com.zaltafen.pmx_client.listener;

/**
 * Receives the result of an AutomaticInvokerTask on the main thread.
 */
public interface AutomatikInvokerTaskListener<T> {

    void onTaskFinished(T result);
}
