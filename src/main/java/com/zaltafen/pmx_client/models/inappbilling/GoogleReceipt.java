package com.zaltafen.pmx_client.models.inappbilling;

import com.google.gson.annotations.SerializedName;

/**
 * A Google Play purchase as given by the billing service (its purchase data JSON).
 */
public class GoogleReceipt {

    @SerializedName("orderId")
    public String mOrderId;

    @SerializedName("packageName")
    public String mPackageName;

    @SerializedName("productId")
    public String mProductId;

    /**
     * Milliseconds since the epoch; such values pass the int limit of 2,147,483,647, hence long.
     */
    @SerializedName("purchaseTime")
    public long mPurchaseTime;

    @SerializedName("purchaseState")
    public int mPurchaseState;

    @SerializedName("developerPayload")
    public String mDeveloperPayload;

    @SerializedName("purchaseToken")
    public String mPurchaseToken;
}
