package com.zaltafen.server.communication.requests;

/**
 * A POST with the default headers; the body is sent as JSON.
 */
public class PostRequest extends Request {

    /**
     * A null body sends no body and no JSON content type.
     */
    public PostRequest(String url) {
        super(url, true);
    }

    @Override
    protected String getMethod() {
        return "POST";
    }
}
