package com.zaltafen.pmx_client.callables.persistence;

import com.zaltafen.pmx_client.models.profile.Cover;

import java.util.List;

/**
 * Stores covers that add to those already stored (e.g. covers of online search results): no
 * stored cover is deleted.
 */
public class PersistNextCoversCallable extends PersistCoversCallable {

    public PersistNextCoversCallable(List<Cover> coversFromRequest) {
        super(coversFromRequest);
    }

    /**
     * Left empty, so this callable only creates or updates.
     */
    @Override
    protected void findOldDataObjectsAndDelete() {
    }
}
