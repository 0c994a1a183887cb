/*
 * Runs one Request on a background thread. doInBackground sends it, keeps the status code and any
 * exception in fields, and returns the whole answer buffered in memory as a UTF-8 reader, cast
 * unchecked to R. onPostExecute then reads those fields on the main thread to choose the listener
 * call. mIsRunning lets callers see whether the task has ended or been cancelled.
 */
package com.zaltafen.server.communication.tools;

import android.os.AsyncTask;

import com.zaltafen.server.communication.requests.Request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;

/**
 * Sends a request in the background with the first parameter as its body and hands the answer to
 * the listener on the main thread: 2xx and 304 to onResponse, everything else to onResponseFailed.
 */
public class RequestTask<P, R> extends AsyncTask<P, Void, R> {
    private static final int HTTP_NOT_MODIFIED = 304;

    private final Request mRequest;
    private final RequestListener<R> mRequestListener;

    /**
     * True from construction, not from execute; it turns false in onPostExecute or onCancelled.
     */
    private boolean mIsRunning = true;
    private int mStatusCode;
    private Exception mException;

    public RequestTask(Request request, RequestListener<R> requestListener) {
        mRequest = request;
        mRequestListener = requestListener;
    }

    public RequestTask(Request request) {
        this(request, null);
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public String getRequestUrl() {
        return mRequest.getUrl();
    }

    @SafeVarargs
    @Override
    @SuppressWarnings("unchecked")
    protected final R doInBackground(P... params) {
        // Only the first parameter is used, turned into the body with toString; no parameters or a
        // null first one sends no body.
        String body = (params != null && params.length > 0 && params[0] != null) ? params[0].toString() : null;
        try {
            HttpURLConnection connection = mRequest.send(body);
            mStatusCode = connection.getResponseCode();
            // A 304 carries no body, so the listener gets a reader over zero bytes.
            if (isSuccessful(mStatusCode)) {
                return (R) new InputStreamReader(new ByteArrayInputStream(readAll(connection)), "UTF-8");
            }
            // A failing status becomes an exception whose message holds the code and the error
            // body, e.g. "HTTP 500 " followed by the body text.
            mException = new IOException("HTTP " + mStatusCode + " " + new String(readAll(connection), "UTF-8"));
        } catch (Exception e) {
            // Any exception from sending or reading ends up here; returning null then leaves
            // mException to signal the failure.
            mException = e;
        }
        return null;
    }

    private boolean isSuccessful(int statusCode) {
        return (statusCode >= 200 && statusCode < 300) || statusCode == HTTP_NOT_MODIFIED;
    }

    private byte[] readAll(HttpURLConnection connection) throws IOException {
        // For codes of 400 and above the body is in the error stream, and getInputStream would
        // throw.
        InputStream inputStream = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        if (inputStream == null) {
            return outputStream.toByteArray();
        }
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } finally {
            IOUtils.closeInputStream(inputStream);
            // Disconnects once the body has been read in full, so a connection is read only once.
            connection.disconnect();
        }
        return outputStream.toByteArray();
    }

    @Override
    protected void onPostExecute(R response) {
        mIsRunning = false;
        // A task built without a listener only sends; the answer is dropped.
        if (mRequestListener == null) {
            return;
        }
        // The exception decides the outcome; a success path always returns a reader and leaves
        // mException null.
        if (mException != null) {
            mRequestListener.onResponseFailed(mException);
        } else {
            mRequestListener.onResponse(response, mStatusCode);
        }
    }

    @Override
    protected void onCancelled() {
        mIsRunning = false;
    }
}
