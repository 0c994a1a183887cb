package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

/**
 * The "advertising" object of a cover. It has no table of its own (DatabaseAdapter creates none):
 * ORMLite only needs its id field to build the covers DAO, whose advertising_id column stays
 * empty while the server sends no advertising.
 */
public class Advertising {

    public static final String DB_COLUMN_ID = "id";

    /**
     * Must stay the id field: the covers DAO refers to Advertising through it.
     */
    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;
}
