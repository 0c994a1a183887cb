package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * A voucher code was accepted by the server.
 */
public class VoucherCodeSuccessEvent {
}
