package com.zaltafen.server.communication.requests;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * A GET with the default headers. A GET carries no body, so a body handed in is not sent.
 */
public class GetRequest extends Request {

    public GetRequest(String url) {
        super(url, true);
    }

    /**
     * For subclasses that leave out the default headers.
     */
    protected GetRequest(String url, boolean hasDefaultHeaders) {
        super(url, hasDefaultHeaders);
    }

    @Override
    protected String getMethod() {
        return "GET";
    }

    @Override
    public HttpURLConnection send(String body) throws IOException {
        // Any body is dropped, so writeBody never runs for a GET.
        return super.send(null);
    }
}
