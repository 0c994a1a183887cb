package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * An edition download failed.
 */
public class EditionDownloadFailedEvent {
}
