/*
 * Serialises with a new Gson per call; a null code leaves the "code" key out.
 */
package com.zaltafen.pmx_client.models.user;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the voucher request: {"code": "..."}.
 */
public class VoucherCode {

    @SerializedName("code")
    public String mCode;

    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
