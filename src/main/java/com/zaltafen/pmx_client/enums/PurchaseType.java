package com.zaltafen.pmx_client.enums;

/**
 * What an in-app purchase buys: a single edition or a subscription.
 */
public enum PurchaseType {
    COVER,
    SUBSCRIPTION
}
