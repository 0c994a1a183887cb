package com.zaltafen.server.communication.tools;

/**
 * Receives the answer of a RequestTask on the main thread.
 */
public interface RequestListener<T> {

    /**
     * statusCode is 2xx or 304. For 304, response reads the empty body, so check the code before
     * parsing.
     */
    void onResponse(T response, int statusCode);

    /**
     * Gets either the thrown exception or an IOException of the form "HTTP <code> <body>".
     */
    void onResponseFailed(Exception exception);
}
