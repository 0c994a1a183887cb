package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * A bookmark was added in the reader.
 */
public class BookmarkAddedEvent {
}
