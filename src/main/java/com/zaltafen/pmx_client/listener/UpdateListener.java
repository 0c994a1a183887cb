package com.zaltafen.pmx_client.listener;

/**
 * Steps of an updater: the response was parsed, then stored (or storing failed); or the request
 * failed, or the server answered that nothing changed.
 */
public interface UpdateListener<T> {

    void onJsonParsed(T result);

    void onDatabaseUpdated(T result);

    void onDatabaseUpdateFailed();

    void onResponseFailed(String message);

    void onNothingDidChange();
}
