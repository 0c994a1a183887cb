package com.zaltafen.pmx_client.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the push token registration: {"token": "<registration id>"}.
 */
public class GCMRegistrationId {

    @SerializedName("token")
    private final String mToken;

    public GCMRegistrationId(String registrationId) {
        mToken = registrationId;
    }

    /**
     * Gson skips null fields by default, so a null token leaves "token" out of the body.
     */
    public String toJSONString() {
        return new Gson().toJson(this);
    }
}
