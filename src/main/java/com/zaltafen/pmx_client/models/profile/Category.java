/*
 * Category is both a Gson model of a server category and an ORMLite row in "categories". JSON
 * fills the id, name, weight and links; initUrlsFromJsonHalLinks must then run to copy the covers
 * link into mCoversUrl, because the links themselves are not stored. The paging fields have no
 * JSON name, so a freshly parsed category holds null, 0 and false in them until other code sets
 * them.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.interfaces.JsonHalCompatible;
import com.zaltafen.pmx_client.models.AbstractDataObject;
import com.zaltafen.pmx_client.models.hal.links.CategoryLinks;

/**
 * A category of the kiosk, with the paging state of its covers. Id 0 is the local "all"
 * category.
 */
@DatabaseTable(tableName = Category.DB_TABLE_NAME)
public class Category extends AbstractDataObject implements JsonHalCompatible {

    public static final String DB_TABLE_NAME = "categories";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_NAME = "name";
    public static final String DB_COLUMN_WEIGHT = "weight";
    public static final String DB_COLUMN_COVERS_URL = "covers_url";
    public static final String DB_COLUMN_NEXT_COVERS_URL = "next_covers_url";
    public static final String DB_COLUMN_CURRENT_PAGE_NUMBER = "current_page_number";
    public static final String DB_COLUMN_TOTAL_PAGES = "total_pages";
    public static final String DB_COLUMN_ARE_COVERS_INITIALIZED = "are_covers_initialized";

    /**
     * Only in the JSON; categories read from the database have none.
     */
    @SerializedName("_links")
    private CategoryLinks mLinks;

    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;

    @SerializedName("name")
    @DatabaseField(columnName = DB_COLUMN_NAME)
    public String mName;

    /**
     * Categories are listed by ascending weight.
     */
    @SerializedName("weight")
    @DatabaseField(columnName = DB_COLUMN_WEIGHT)
    public int mWeight;

    /**
     * Stored copy of the covers link; a category read from the database still has it, though its
     * mLinks is null.
     */
    @DatabaseField(columnName = DB_COLUMN_COVERS_URL)
    public String mCoversUrl;

    @DatabaseField(columnName = DB_COLUMN_NEXT_COVERS_URL)
    public String mNextCoversUrl;

    @DatabaseField(columnName = DB_COLUMN_CURRENT_PAGE_NUMBER)
    public int mCurrentPageNumber;

    @DatabaseField(columnName = DB_COLUMN_TOTAL_PAGES)
    public int mTotalPages;

    /**
     * Set once the first page of covers was stored; covers arriving later are flagged new.
     */
    @DatabaseField(columnName = DB_COLUMN_ARE_COVERS_INITIALIZED)
    public boolean mAreCoversInitialized;

    /**
     * No-argument constructor, which ORMLite needs to create rows it reads.
     */
    public Category() {
    }

    /**
     * Sets only the id; every other field keeps its Java default of null, 0 or false.
     */
    public Category(long id) {
        mId = id;
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public void initUrlsFromJsonHalLinks() throws LinkNotInJsonException {
        // A category without any "_links" fails here with the whole object's name; one whose links
        // lack "covers" fails inside getCoversUrl with "covers".
        if (mLinks == null) {
            throw new LinkNotInJsonException("category.mLinks");
        }
        mCoversUrl = mLinks.getCoversUrl();
    }
}
