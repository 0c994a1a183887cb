package com.zaltafen.pmx_client.enums;

/**
 * State of a download callable.
 */
public enum Status {
    RUNNING,
    CANCELED,
    FINISHED
}
