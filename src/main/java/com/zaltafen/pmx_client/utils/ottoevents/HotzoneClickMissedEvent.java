package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * A tap on the page hit no hotzone.
 */
public class HotzoneClickMissedEvent {
}
