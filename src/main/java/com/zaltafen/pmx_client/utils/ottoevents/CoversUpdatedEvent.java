package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * New covers were stored; the grid reloads them from the database.
 */
public class CoversUpdatedEvent {
}
