package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * The network connection changed.
 */
public class NetworkChangedEvent {
}
