package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.enums.PurchaseType;

/**
 * A purchase went through; carries its type and the store receipt.
 */
public class PurchaseSuccessEvent {

    /**
     * Type and receipt are stored as given; neither is checked for null here.
     */
    public final PurchaseType mType;

    public final String mReceiptJson;

    public PurchaseSuccessEvent(PurchaseType type, String receiptJson) {
        mType = type;
        mReceiptJson = receiptJson;
    }
}
