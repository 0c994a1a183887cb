/*
 * Each row of "category_ids" ties one category id to a subscription type through a foreign key
 * column, so a type covering three categories has three rows. The generated id lets ORMLite number
 * the rows itself.
 */
package com.zaltafen.pmx_client.models.profile;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Links a subscription type to one category it covers.
 */
@DatabaseTable(tableName = CategoryId.DB_TABLE_NAME)
public class CategoryId {

    public static final String DB_TABLE_NAME = "category_ids";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_CATEGORY_ID = "category_id";
    public static final String DB_COLUMN_SUBSCRIPTION_TYPE_ID = "subscription_type_id";

    @DatabaseField(columnName = DB_COLUMN_ID, generatedId = true)
    public int mId;

    @DatabaseField(columnName = DB_COLUMN_CATEGORY_ID)
    public long mCategoryId;

    /**
     * Stored as the type's id; this foreign field is what SubscriptionType's eager foreign
     * collection reads back.
     */
    @DatabaseField(columnName = DB_COLUMN_SUBSCRIPTION_TYPE_ID, foreign = true)
    private SubscriptionType mSubscriptionType;

    public CategoryId() {
    }

    public CategoryId(long categoryId, SubscriptionType subscriptionType) {
        mCategoryId = categoryId;
        mSubscriptionType = subscriptionType;
    }
}
