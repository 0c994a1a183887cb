package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Asks the kiosk to leave its delete mode.
 */
public class DisableDeleteModeEvent {
}
