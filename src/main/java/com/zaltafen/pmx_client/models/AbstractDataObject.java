package com.zaltafen.pmx_client.models;

/**
 * A model identified by a numeric id, as sorted by Utils.sortById and stored by the persist
 * callables.
 */
public abstract class AbstractDataObject {

    public abstract long getId();
}
