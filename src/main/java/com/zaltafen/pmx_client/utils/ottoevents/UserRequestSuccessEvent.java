package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * A login or registration request succeeded.
 */
public class UserRequestSuccessEvent {
}
