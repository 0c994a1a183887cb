/*
 * A held subscription is parsed by Gson and stored in "subscriptions" under the server's id. Its
 * cancellation link is not stored as a link: initCancellationUrlFromJsonHalLinks must run on the
 * parsed object, as User does for each subscription, so mCancellationUrl is set before saving.
 */
package com.zaltafen.pmx_client.models.user;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.models.hal.links.SubscriptionLinks;

import java.util.Date;

/**
 * A subscription the user holds, as sent with the user.
 */
@DatabaseTable(tableName = Subscription.DB_TABLE_NAME)
public class Subscription {

    public static final String DB_TABLE_NAME = "subscriptions";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_SUBSCRIPTION_TYPE_ID = "subscription_type_id";
    public static final String DB_COLUMN_TO = "to_date";
    public static final String DB_COLUMN_STORE_TYPE = "store_type";
    public static final String DB_COLUMN_IS_CANCELLED = "is_cancelled";
    public static final String DB_COLUMN_CANCELLATION_URL = "cancellation_url";

    /**
     * No database column, so rows read back from the database have this null.
     */
    @SerializedName("_links")
    private SubscriptionLinks mLinks;

    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;

    /**
     * Stored as a plain id column, not as an ORMLite foreign object.
     */
    @SerializedName("subscription_type_id")
    @DatabaseField(columnName = DB_COLUMN_SUBSCRIPTION_TYPE_ID)
    public long mSubscriptionTypeId;

    /**
     * The date the subscription ends.
     */
    @SerializedName("to")
    @DatabaseField(columnName = DB_COLUMN_TO)
    public Date mTo;

    /**
     * The store the subscription was bought in, as the server numbers them.
     */
    @SerializedName("store_type")
    @DatabaseField(columnName = DB_COLUMN_STORE_TYPE)
    public int mStoreType;

    @SerializedName("cancelled")
    @DatabaseField(columnName = DB_COLUMN_IS_CANCELLED)
    public boolean mIsCancelled;

    /**
     * Null when the subscription cannot be cancelled.
     */
    @DatabaseField(columnName = DB_COLUMN_CANCELLATION_URL)
    public String mCancellationUrl;

    /**
     * Call only on parsed objects: when mLinks is null, or holds no "cancellation",
     * mCancellationUrl becomes null, which would also replace a stored URL on a database-loaded
     * object.
     */
    public void initCancellationUrlFromJsonHalLinks() {
        mCancellationUrl = (mLinks == null) ? null : mLinks.getCancellationUrl();
    }
}
