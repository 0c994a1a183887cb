package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Asks the reader toolbar to scroll its page list to the selected page.
 */
public class ScrollToPageEvent {
}
