package com.zaltafen.pmx_client.enums;

/**
 * Which covers the kiosk grid shows.
 */
public enum FilterMode {
    ALL,
    CATEGORIES,
    DOWNLOADED,
    PURCHASED,
    BOOKMARKS,
    SEARCH_RESULTS
}
