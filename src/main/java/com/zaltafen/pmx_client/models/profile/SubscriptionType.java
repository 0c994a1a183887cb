package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.models.AbstractDataObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A subscription that can be bought, for all categories or for the ones it lists.
 */
@DatabaseTable(tableName = SubscriptionType.DB_TABLE_NAME)
public class SubscriptionType extends AbstractDataObject {

    public static final String DB_TABLE_NAME = "subscription_types";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_TITLE = "title";
    public static final String DB_COLUMN_PRICE = "price";
    public static final String DB_COLUMN_CURRENCY = "currency";
    public static final String DB_COLUMN_DURATION_UNIT = "duration_unit";
    public static final String DB_COLUMN_GOOGLE_PRODUCT_ID = "google_product_id";
    public static final String DB_COLUMN_AMAZON_PRODUCT_ID = "amazon_product_id";
    /**
     * Column name given to the foreign collection; the link itself lives in CategoryId's
     * subscription_type_id.
     */
    public static final String DB_COLUMN_CATEGORY_IDS_ID = "category_ids_id";

    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;

    @SerializedName("title")
    @DatabaseField(columnName = DB_COLUMN_TITLE)
    public String mTitle;

    /**
     * Price stays the string the server sent and is stored unparsed, with the currency kept apart.
     */
    @SerializedName("price")
    @DatabaseField(columnName = DB_COLUMN_PRICE)
    public String mPrice;

    @SerializedName("currency")
    @DatabaseField(columnName = DB_COLUMN_CURRENCY)
    public String mCurrency;

    /**
     * "months" for a monthly subscription; anything else counts as yearly.
     */
    @SerializedName("duration_unit")
    @DatabaseField(columnName = DB_COLUMN_DURATION_UNIT)
    public String mDurationUnit;

    @SerializedName("google_product_id")
    @DatabaseField(columnName = DB_COLUMN_GOOGLE_PRODUCT_ID)
    public String mGoogleProductId;

    @SerializedName("amazon_product_id")
    @DatabaseField(columnName = DB_COLUMN_AMAZON_PRODUCT_ID)
    public String mAmazonProductId;

    /**
     * Only in the JSON; stored as CategoryId rows by DatabaseHelper.updateCategoryIdsOfSubscriptionType.
     */
    @SerializedName("category_ids")
    private List<Long> mCategoryIds;

    /**
     * The stored CategoryId rows, filled when the type is read from the database.
     */
    @ForeignCollectionField(columnName = DB_COLUMN_CATEGORY_IDS_ID, eager = true)
    private Collection<CategoryId> mCategoryIdsOfDatabase;

    @Override
    public long getId() {
        return mId;
    }

    /**
     * The category ids from the JSON, or else those stored for this type; empty means all
     * categories.
     */
    public List<Long> getCategoryIds() {
        // The JSON list wins even when empty; stored rows are read only for a type loaded from the
        // database.
        if (mCategoryIds != null) {
            return mCategoryIds;
        }
        // A new list on each call; changing it changes nothing stored.
        List<Long> categoryIds = new ArrayList<Long>();
        // Null on a type parsed from JSON, whether or not it carried "category_ids".
        if (mCategoryIdsOfDatabase != null) {
            for (CategoryId categoryId : mCategoryIdsOfDatabase) {
                categoryIds.add(categoryId.mCategoryId);
            }
        }
        return categoryIds;
    }
}
