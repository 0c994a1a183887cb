package com.zaltafen.pmx_client.enums;

/**
 * The list shown in the reader toolbar.
 */
public enum ToolbarAdapterType {
    PAGE,
    BOOKMARK,
    IMAGE,
    SEARCH,
    /**
     * Also the type of the special interests list.
     */
    SHARING
}
