/*
 * A sharing-tab link parsed from JSON and stored in "special_interests", keyed by the server's id.
 * The JSON key "external" maps to mIsExternalLink, stored in the "is_external_link" column, which
 * decides which browser opens it.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.models.AbstractDataObject;

/**
 * A link offered on the reader's sharing tab, opened in the external or the internal browser.
 */
@DatabaseTable(tableName = SpecialInterest.DB_TABLE_NAME)
public class SpecialInterest extends AbstractDataObject {

    public static final String DB_TABLE_NAME = "special_interests";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_TITLE = "title";
    public static final String DB_COLUMN_URI = "uri";
    public static final String DB_COLUMN_IS_EXTERNAL_LINK = "is_external_link";
    public static final String DB_COLUMN_POSITION = "position";

    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;

    @SerializedName("title")
    @DatabaseField(columnName = DB_COLUMN_TITLE)
    public String mTitle;

    @SerializedName("uri")
    @DatabaseField(columnName = DB_COLUMN_URI)
    public String mUri;

    /**
     * A missing "external" key leaves this false, as Gson does for any absent primitive field.
     */
    @SerializedName("external")
    @DatabaseField(columnName = DB_COLUMN_IS_EXTERNAL_LINK)
    public boolean mIsExternalLink;

    /**
     * Special interests are listed by ascending position.
     */
    @SerializedName("position")
    @DatabaseField(columnName = DB_COLUMN_POSITION)
    public int mPosition;

    /**
     * Returns the server id, which is also the primary key.
     */
    @Override
    public long getId() {
        return mId;
    }
}
