/*
 * Result callback of account setup: created or updated, or else failed.
 */
package com.zaltafen.pmx_client.listener;

public interface AccountCreationListener {

    void onAccountCreatedOrUpdated();

    void onAccountCreationFailed();
}
