package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Asks the login screen to show the registration form.
 */
public class ShowRegisterFragmentEvent {
}
