package com.zaltafen.pmx_client.enums;

/**
 * Kind of a page widget. Widget.getType maps the JSON "type" strings (Widget.KEY_*) onto these
 * values; "game" and unknown strings become CLASSIC, and HTML has no string of its own.
 */
public enum WidgetType {
    IMAGE,
    IMAGE_CLIPPING,
    AUDIO,
    VIDEO,
    EMAIL,
    MAPS,
    GALLERY,
    FACEBOOK,
    TWITTER,
    TEXT,
    CLASSIC,
    PAGE,
    URL_INTERN,
    URL_EXTERN,
    YOUTUBE,
    HTML
}
