package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when a subscription type is not stored in the database.
 */
public class SubscriptionTypeNotFoundException extends Exception {

    public SubscriptionTypeNotFoundException(long subscriptionTypeId) {
        super("No subscription type found with id: " + subscriptionTypeId);
    }
}
