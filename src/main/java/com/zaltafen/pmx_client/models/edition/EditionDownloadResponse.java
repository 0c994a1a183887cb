package com.zaltafen.pmx_client.models.edition;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the edition request: where the edition JSON can be fetched.
 */
public class EditionDownloadResponse {

    @SerializedName("edition_json_url")
    private String mEditionJsonUrl;

    /**
     * Null when the answer had no "edition_json_url".
     */
    public String getEditionJsonUrl() {
        return mEditionJsonUrl;
    }
}
