/*
 * Persists promoted covers: every received cover is flagged promoted whether it is stored or new,
 * and the candidates for removal are all promoted covers. Only the base keep rule applies, and a
 * stale cover is demoted rather than removed, so its row and bookmarks stay. With no category
 * given, unstored covers are marked not new and no category is updated.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.models.profile.Cover;

import java.util.List;

public class PersistPromotedCoversCallable extends PersistCoversCallable {

    public PersistPromotedCoversCallable(List<Cover> coversFromRequest) {
        super(coversFromRequest);
    }

    @Override
    protected void setNonJsonFields(Cover coverFromRequest) throws CoverNotFoundException {
        super.setNonJsonFields(coverFromRequest);
        coverFromRequest.mIsPromoted = true;
    }

    @Override
    protected void handleCoverNotInDatabase(Cover coverFromRequest) {
        super.handleCoverNotInDatabase(coverFromRequest);
        coverFromRequest.mIsPromoted = true;
    }

    @Override
    protected void findOldDataObjectsAndDelete() {
        List<Cover> promotedCovers = DatabaseHelper.getPromotedCovers();
        super.findOldDataObjectsAndDelete(promotedCovers);
    }

    @Override
    protected boolean shouldKeepCoverFromDb(Cover objectFromDb, Cover objectFromServer) {
        return false;
    }

    @Override
    protected void deleteDataObject(Cover cover) {
        // Clears only the promotion flag and saves the cover in place.
        cover.mIsPromoted = false;
        DatabaseHelper.updateCover(cover);
    }

}
