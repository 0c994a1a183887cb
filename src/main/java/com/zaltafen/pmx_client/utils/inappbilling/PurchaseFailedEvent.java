package com.zaltafen.pmx_client.utils.inappbilling;

/**
 * A purchase could not be made.
 */
public class PurchaseFailedEvent {
}
