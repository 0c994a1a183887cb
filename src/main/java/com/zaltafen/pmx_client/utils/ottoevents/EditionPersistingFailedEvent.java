package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * The parsed edition JSON could not be stored.
 */
public class EditionPersistingFailedEvent {
}
