/*
 * Model for one edition cover, parsed from a HAL-style JSON response with Gson and stored through
 * ORMLite as a row of the covers table, keyed by the edition id. After parsing,
 * initUrlsFromJsonHalLinks copies URLs out of the parsed _links object, which has no column, into
 * persisted URL columns, so it has to run before saving if those columns should be filled. The
 * cover image on disk is found from mImageUrl, and the separate download flag is recomputed on
 * demand from the edition id.
 */
package com.zaltafen.pmx_client.models.profile;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.interfaces.HasResource;
import com.zaltafen.pmx_client.interfaces.JsonHalCompatible;
import com.zaltafen.pmx_client.models.AbstractDataObject;
import com.zaltafen.pmx_client.models.hal.links.CoverLinks;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.io.File;
import java.io.InvalidObjectException;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = Cover.DB_TABLE_NAME)
public class Cover extends AbstractDataObject implements JsonHalCompatible, HasResource {

    public static final String DB_TABLE_NAME = "covers";
    public static final String DB_COLUMN_EDITION_JSON_URL = "edition_json_url";
    public static final String DB_COLUMN_EDITION_REQUEST_URL = "edition_request_url";
    public static final String DB_COLUMN_EDITION_ID = "edition_id";

    public static final String DB_COLUMN_COVER_URL = "cover_url";
    public static final String DB_COLUMN_SELF_URL = "self_url";
    public static final String DB_COLUMN_PUBLISHED_AT = "published_at";
    public static final String DB_COLUMN_GOOGLE_PRODUCT_ID = "google_product_id";
    public static final String DB_COLUMN_AMAZON_PRODUCT_ID = "amazon_product_id";

    public static final String DB_COLUMN_TOKEN = "token";
    public static final String DB_COLUMN_ADVERTISING_ID = "advertising_id";
    public static final String DB_COLUMN_CATEGORY_ID = "category_id";
    public static final String DB_COLUMN_FILE_SIZE = "file_size";
    public static final String DB_COLUMN_TITLE = "title";
    public static final String DB_COLUMN_IS_PURCHASED = "is_purchased";
    public static final String DB_COLUMN_SESSION_ID = "session_id";

    public static final String DB_COLUMN_IS_PROMOTED = "is_promoted";
    public static final String DB_COLUMN_PRICE = "price";
    public static final String DB_COLUMN_CURRENCY = "currency";
    public static final String DB_COLUMN_VERSION = "version";
    public static final String DB_COLUMN_IS_SINGLE_PURCHASE_REQUIRED = "is_single_purchase_required";

    public static final String DB_COLUMN_DESCRIPTION = "description";

    public static final String DB_COLUMN_IS_NEW_COVER = "is_new_cover";

    public static final String LOG_TAG = Cover.class.getSimpleName();

    @SerializedName("amazon_sku")
    @DatabaseField(columnName = DB_COLUMN_AMAZON_PRODUCT_ID)
    public String mAmazonProductId;

    /**
     * Not a column: a cover read back from the database has mLinks null, so calling
     * initUrlsFromJsonHalLinks on it throws LinkNotInJsonException from checkLinks.
     */
    @SerializedName("_links")
    private CoverLinks mLinks;

    @SerializedName("cover_url")
    @DatabaseField(columnName = DB_COLUMN_COVER_URL)
    public String mImageUrl;

    @SerializedName("self_url")
    @DatabaseField(columnName = DB_COLUMN_SELF_URL)
    public String mSelfUrl;

    @DatabaseField(columnName = DB_COLUMN_EDITION_JSON_URL)
    public String mEditionJsonUrl;

    @DatabaseField(columnName = DB_COLUMN_EDITION_REQUEST_URL)
    public String mEditionRequestUrl;

    /**
     * Neither parsed nor stored; it stays false until updateDownloadStatus runs, so isDownloaded
     * only reports the result of the most recent check.
     */
    private boolean mIsDownloaded;

    @SerializedName("is_purchased")
    @DatabaseField(columnName = DB_COLUMN_IS_PURCHASED)
    public boolean mIsPurchased;

    /**
     * The edition id is the table's primary key, so two covers with the same id map to the same
     * row; getId returns this value.
     */
    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_EDITION_ID, id = true)
    public long mEditionId;

    @SerializedName("category_id")
    @DatabaseField(columnName = DB_COLUMN_CATEGORY_ID)
    public long mCategoryId;

    @SerializedName("filesize")
    @DatabaseField(columnName = DB_COLUMN_FILE_SIZE)
    public long mFileSize;

    @SerializedName("title")
    @DatabaseField(columnName = DB_COLUMN_TITLE)
    public String mTitle;

    @DatabaseField(columnName = DB_COLUMN_SESSION_ID)
    public long mSessionId;

    @SerializedName("published_at")
    @DatabaseField(columnName = DB_COLUMN_PUBLISHED_AT)
    public Date mPublishedAt;

    @SerializedName("google_product_id")
    @DatabaseField(columnName = DB_COLUMN_GOOGLE_PRODUCT_ID)
    public String mGoogleProductId;

    @SerializedName("token")
    @DatabaseField(columnName = DB_COLUMN_TOKEN)
    public String mToken;

    /**
     * Stored as a foreign key to the advertising row; with foreignAutoRefresh ORMLite loads the
     * full Advertising object whenever a cover is read.
     */
    @SerializedName("advertising")
    @DatabaseField(columnName = DB_COLUMN_ADVERTISING_ID, foreign = true, foreignAutoRefresh = true)
    public Advertising mAdvertising;

    @DatabaseField(columnName = DB_COLUMN_IS_PROMOTED)
    public boolean mIsPromoted;

    /**
     * The JSON key is preview but the column is description, so the same text goes by two names
     * depending on the source.
     */
    @SerializedName("preview")
    @DatabaseField(columnName = DB_COLUMN_DESCRIPTION)
    public String mDescription;

    @SerializedName("price")
    @DatabaseField(columnName = DB_COLUMN_PRICE)
    public String mPrice;

    @SerializedName("currency")
    @DatabaseField(columnName = DB_COLUMN_CURRENCY)
    public String mCurrency;

    @SerializedName("version")
    @DatabaseField(columnName = DB_COLUMN_VERSION)
    public String mVersion;

    @SerializedName("single_purchase_required")
    @DatabaseField(columnName = DB_COLUMN_IS_SINGLE_PURCHASE_REQUIRED)
    public boolean mIsSinglePurchaseRequired;

    @DatabaseField(columnName = DB_COLUMN_IS_NEW_COVER)
    public boolean mIsNew;

    /**
     * Parsed from JSON but not stored, so it is null on covers loaded from the database.
     */
    @SerializedName("search_results")
    public List<SearchResult> mSearchResults;


    @Override
    public void initUrlsFromJsonHalLinks() throws LinkNotInJsonException {
        // The null check must come first: each setter below dereferences mLinks, and without this
        // check a missing _links would surface as a NullPointerException instead of
        // LinkNotInJsonException.
        checkLinks();
        // The three setters are independent: a missing single link is logged, that field keeps its
        // previous value, and the remaining URLs are still set.
        trySetImageUrl();
        trySetSelfUrl();
        trySetEditionRequestUrl();
    }

    private void checkLinks() throws LinkNotInJsonException {
        if (mLinks == null) {
            throw new LinkNotInJsonException("cover.mLinks");
        }
    }

    private void trySetImageUrl() {
        try {
            mImageUrl = mLinks.getCoverUrl();
        } catch (LinkNotInJsonException e) {
            Log.w(LOG_TAG, ":: trySetImageUrl ::", e);
        }
    }

    private void trySetSelfUrl() {
        try {
            mSelfUrl = mLinks.getSelfUrl();
        } catch (LinkNotInJsonException e) {
            Log.w(LOG_TAG, ":: trySetSelfUrl ::", e);
        }
    }

    private void trySetEditionRequestUrl() {
        try {
            mEditionRequestUrl = mLinks.getEditionRequestUrl();
        } catch (LinkNotInJsonException e) {
            Log.w(LOG_TAG, ":: trySetEditionRequestUrl ::", e);
        }
    }

    @Override
    public long getId() {
        return mEditionId;
    }

    @Override
    public void deleteResources() throws FileNameExtractionException {
        // Only a failure to extract the file name throws; a file that is already gone raises
        // nothing, because File.delete just returns false.
        getImageFile().delete();
    }

    /**
     * Derived by FileHelper from mImageUrl, while deleteResources and hasResourceOnDisk locate the
     * file through getImageFile instead.
     */
    public String getImagePath() throws FileNameExtractionException {
        return FileHelper.getPathToCover(mImageUrl);
    }

    private File getImageFile() throws FileNameExtractionException {
        // The file is looked up by the name taken from mImageUrl, so a URL from which no name can
        // be extracted ends in FileNameExtractionException.
        String imageFileName = Utils.extractFileName(mImageUrl);
        return PMXApplication.getInstance().getFileStreamPath(imageFileName);
    }

    @Override
    public boolean hasResourceOnDisk() {
        boolean existing = false;
        // Any failure, including an image URL whose file name can't be extracted, is logged and
        // reported as not on disk rather than thrown.
        try {
            existing = FileHelper.isExisting(getImageFile().getPath());
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: hasResourceOnDisk ::" + e, e);
        }
        return existing;
    }

    public void updateDownloadStatus() {
        // Checks the edition's file by mEditionId, not the cover image, and caches the answer for
        // isDownloaded.
        mIsDownloaded = FileHelper.isExisting(FileHelper.getPathToEdition(mEditionId));
    }

    public boolean isDownloaded() {
        return mIsDownloaded;
    }

    @Override
    public String toString() {
        return mTitle;
    }

    public String getFormattedPrice() {
        // Fallback text returned when Utils.formatPrice rejects mPrice or mCurrency with
        // InvalidObjectException.
        String formattedPrice = "n.a.";
        try {
            formattedPrice = Utils.formatPrice(mPrice, mCurrency);
        } catch (InvalidObjectException e) {
            // Price not available or price is not valid
        }

        return formattedPrice;
    }
}
