package com.zaltafen.pmx_client.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.utils.io.FileHelper;

/**
 * A bookmarked page of an edition. Its image, the top square of the page thumbnail, lies under
 * bookmarks/<editionId>/<pageId>.jpg.
 */
@DatabaseTable(tableName = Bookmark.DB_TABLE_NAME)
public class Bookmark {

    public static final String DB_TABLE_NAME = "bookmarks";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_EDITION_ID = "edition_id";
    public static final String DB_COLUMN_PAGE_ID = "page_id";

    /**
     * The database assigns the id on insert, so it stays 0 until the bookmark is stored.
     */
    @DatabaseField(columnName = DB_COLUMN_ID, generatedId = true)
    public int mId;

    /**
     * Only the id of the edition is read.
     */
    @DatabaseField(columnName = DB_COLUMN_EDITION_ID, foreign = true)
    private Edition mEdition;

    /**
     * The whole page row is loaded, since its index and thumbnail path are needed.
     */
    @DatabaseField(columnName = DB_COLUMN_PAGE_ID, foreign = true, foreignAutoRefresh = true)
    private Page mPage;

    /**
     * No-argument constructor for ORMLite, which builds rows through it.
     */
    public Bookmark() {
    }

    /**
     * Edition and page are the two foreign keys of the row; the image path is derived from them.
     */
    public Bookmark(Edition edition, Page page) {
        mEdition = edition;
        mPage = page;
    }

    public long getEditionId() throws EditionNotFoundException {
        if (mEdition == null) {
            throw new EditionNotFoundException();
        }
        return mEdition.mId;
    }

    /**
     * Without a loaded page, the page id is read from the stored row.
     */
    public long getPageId() throws BookmarkNotFoundException {
        // The fallback lookup goes by mId, so it needs the bookmark to be stored.
        return (mPage == null) ? DatabaseHelper.getPageIdOfBookmark(mId) : mPage.mId;
    }

    public int getPageIndex() throws PageNotFoundException {
        if (mPage == null) {
            throw new PageNotFoundException();
        }
        return mPage.mIndex;
    }

    public String getPageThumbnailPath() throws PageNotFoundException, EditionNotFoundException {
        if (mPage == null) {
            throw new PageNotFoundException();
        }
        return mPage.getThumbnailPath();
    }

    public String getBookmarkImagePath() throws PageNotFoundException, BookmarkNotFoundException,
            EditionNotFoundException {
        return FileHelper.getPathToBookmarkImage(this);
    }

    /**
     * Deletes the bookmark image; the database row is left to the caller.
     */
    public void deleteResource() throws PageNotFoundException, BookmarkNotFoundException, EditionNotFoundException {
        // If any lookup for the path throws, nothing is deleted.
        FileHelper.deleteFile(getBookmarkImagePath());
    }
}
