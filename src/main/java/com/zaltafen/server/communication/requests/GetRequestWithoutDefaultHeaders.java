package com.zaltafen.server.communication.requests;

/**
 * A plain GET: no user agent, auth token, preview flag or ETag.
 */
public class GetRequestWithoutDefaultHeaders extends GetRequest {

    /**
     * Without default headers, no ETag is stored for its answers either.
     */
    public GetRequestWithoutDefaultHeaders(String url) {
        super(url, false);
    }
}
