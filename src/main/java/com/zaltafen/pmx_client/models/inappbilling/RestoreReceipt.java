package com.zaltafen.pmx_client.models.inappbilling;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Body of the Google restore request: {"receipts": [GoogleReceipt]}.
 */
public class RestoreReceipt {

    @SerializedName("receipts")
    private final ArrayList<GoogleReceipt> mReceipts;

    public RestoreReceipt(ArrayList<GoogleReceipt> receipts) {
        // Holds the caller's list itself, so later changes to it show in the body.
        mReceipts = receipts;
    }
}
