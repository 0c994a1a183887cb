/*
 * An imprint link parsed by Gson under the same names as its columns in "external_links"; the
 * server's id is the primary key, so ids must be unique across links.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.models.AbstractDataObject;

/**
 * A link of the imprint screen.
 */
@DatabaseTable(tableName = ExternalLink.DB_TABLE_NAME)
public class ExternalLink extends AbstractDataObject {

    public static final String DB_TABLE_NAME = "external_links";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_TITLE = "title";
    public static final String DB_COLUMN_URL = "url";

    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;

    @SerializedName("title")
    @DatabaseField(columnName = DB_COLUMN_TITLE)
    public String mTitle;

    @SerializedName("url")
    @DatabaseField(columnName = DB_COLUMN_URL)
    public String mUrl;

    /**
     * Returns the server id, the same value ORMLite keys the row by.
     */
    @Override
    public long getId() {
        return mId;
    }
}
