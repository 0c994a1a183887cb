/*
 * Opens one HttpURLConnection per call to send. It sets the method supplied by the subclass and
 * both timeouts, adds the default headers if asked, writes the body, and then stores the answer's
 * ETag. Subclasses supply only getMethod and may override send. The ETags are shared through
 * ETagCache under the exact URL string, so ETagCache must be instantiated before a request with
 * default headers is sent. The connection returned has already fetched the answer's headers, so
 * the caller reads the status and stream from it.
 */
package com.zaltafen.server.communication.requests;

import android.text.TextUtils;

import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.tools.ETagCache;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HTTP request to one URL. With default headers it sends the user agent, the auth token and
 * the preview flag, and it keeps the answer's ETag for that URL and sends it back as If-None-Match.
 */
public abstract class Request {
    public static final String HEADER_AUTH_TOKEN = "X-Auth-Token";
    public static final String HEADER_PREVIEW_APP = "X-Preview-App";

    /**
     * Used for both the connect timeout and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private final String mUrl;
    private final boolean mHasDefaultHeaders;

    protected Request(String url, boolean hasDefaultHeaders) {
        mUrl = url;
        mHasDefaultHeaders = hasDefaultHeaders;
    }

    public String getUrl() {
        return mUrl;
    }

    protected abstract String getMethod();

    /**
     * Sends the request with the body, if any, and returns the connection with its answer.
     */
    public HttpURLConnection send(String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        connection.setRequestMethod(getMethod());
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // Without default headers no If-None-Match is sent, and keepETag stores nothing either.
        if (mHasDefaultHeaders) {
            addDefaultHeaders(connection);
        }
        // A null body opens no output stream; GetRequest passes null for this reason.
        if (body != null) {
            writeBody(connection, body);
        }
        // Must come last: asking for a header field makes the connection send the request and read
        // the answer, after which no headers or body can be added.
        keepETag(connection);
        return connection;
    }

    private void addDefaultHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("User-Agent", ServerHelper.getUserAgent());
        // When the token is empty, the header is left out entirely rather than sent empty.
        if (!TextUtils.isEmpty(ServerHelper.getAuthToken())) {
            connection.setRequestProperty(HEADER_AUTH_TOKEN, ServerHelper.getAuthToken());
        }
        // Always sent, as "true" or "false".
        connection.setRequestProperty(HEADER_PREVIEW_APP, String.valueOf(ServerHelper.isPreviewApp()));
        String eTag = ETagCache.getETag(mUrl);
        if (eTag != null) {
            connection.setRequestProperty("If-None-Match", eTag);
        }
    }

    /**
     * setDoOutput has to precede getOutputStream. The stream is closed even when writing fails,
     * and the bytes are UTF-8, as the Content-Type states.
     */
    private void writeBody(HttpURLConnection connection, String body) throws IOException {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        OutputStream outputStream = connection.getOutputStream();
        try {
            outputStream.write(body.getBytes("UTF-8"));
        } finally {
            outputStream.close();
        }
    }

    private void keepETag(HttpURLConnection connection) throws IOException {
        String eTag = connection.getHeaderField("ETag");
        // Only answers below 300 store the ETag, so a 304 keeps the stored one and error answers
        // never overwrite it.
        if (mHasDefaultHeaders && eTag != null && connection.getResponseCode() < 300) {
            ETagCache.putETag(mUrl, eTag);
        }
    }
}
