package com.zaltafen.pmx_client.models;

import com.google.gson.annotations.SerializedName;

/**
 * Error body the server sends with a failed request.
 */
public class ServerError {

    @SerializedName("error")
    public String mError;

    /**
     * Gson leaves a field null when the body lacks its key.
     */
    @SerializedName("message")
    public String mMessage;
}
