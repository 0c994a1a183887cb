package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * An edition download was cancelled from the grid.
 */
public class DownloadCanceledEvent {
}
