package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * A bookmark was deleted in the reader.
 */
public class BookmarkDeletedEvent {
}
