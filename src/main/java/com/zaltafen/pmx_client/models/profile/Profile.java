/*
 * Holds the profile returned as HAL JSON: only id and title are persisted through ORMLite, while
 * the embedded collections and links exist only on a freshly parsed object. The collection getters
 * hand out the embedded lists, running link setup on the categories first. Each link getter checks
 * that the links object exists, then delegates to it, and raises a JSON exception named after the
 * wanted link when it is missing. Promoted covers come back with their URLs set, or as an empty
 * list when anything fails.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.hal.embedded.ProfileEmbedded;
import com.zaltafen.pmx_client.models.hal.links.ProfileLinks;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "profile")
public class Profile {

    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_TITLE = "title";

    /**
     * Named value for mWidgetIconShowMode, which holds the JSON hotzones_icon setting.
     */
    public static final String WIDGET_ICON_SHOW_MODE_ALL = "all";

    /**
     * Neither the embedded data nor the links are columns, so on a Profile read from the database
     * every FromJson getter and every link getter throws, and getPromotedCovers returns an empty
     * list.
     */
    @SerializedName("_embedded")
    private ProfileEmbedded mEmbedded;

    @SerializedName("_links")
    private ProfileLinks mLinks;

    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;

    @SerializedName("title")
    @DatabaseField(columnName = DB_COLUMN_TITLE)
    public String mTitle;

    /**
     * This field and the three below are parsed from JSON but not stored.
     */
    @SerializedName("cdn")
    public String mCdnUrl;

    @SerializedName("hotzones_icon")
    public String mWidgetIconShowMode;

    @SerializedName("use_category_subscriptions")
    public boolean mUseCategorizedSubscriptions;

    @SerializedName("online_search_enabled")
    public boolean mIsOnlineSearchEnabled;

    public List<Category> getCategoriesFromJson() throws DataNotInJsonException {
        // Both levels are checked here because the helper below iterates the list with no null
        // test of its own.
        if (mEmbedded == null || mEmbedded.mCategories == null) {
            throw new DataNotInJsonException("categories");
        }
        // Each category's URLs are set in place before the list is returned; an exception from any
        // category stops the loop and propagates, leaving the later categories without URLs.
        initUrlsFromJsonHalLinksOfCategories();
        return mEmbedded.mCategories;
    }

    /**
     * This relies on mEmbedded and its categories having been checked for null by the caller.
     */
    private void initUrlsFromJsonHalLinksOfCategories() throws LinkNotInJsonException {
        for (Category category : mEmbedded.mCategories) {
            category.initUrlsFromJsonHalLinks();
        }
    }

    public List<SubscriptionType> getSubscriptionTypesFromJson() throws DataNotInJsonException {
        // Only the embedded object is checked, so a response lacking subscription types yields
        // null rather than an exception; the two getters below behave the same way.
        if (mEmbedded == null) {
            throw new DataNotInJsonException("subscription_types");
        }
        return mEmbedded.mSubscriptionTypes;
    }

    public List<SpecialInterest> getSpecialInterestsFromJson() throws DataNotInJsonException {
        if (mEmbedded == null) {
            throw new DataNotInJsonException("special_interests");
        }
        return mEmbedded.mSpecialInterests;
    }

    public List<ExternalLink> getExternalLinksFromJson() throws DataNotInJsonException {
        if (mEmbedded == null) {
            throw new DataNotInJsonException("external_links");
        }
        return mEmbedded.mExternalLinks;
    }

    public String getIconUrl() throws LinkNotInJsonException {
        // This throws only when the whole _links object is absent; a single missing link is left
        // to ProfileLinks to handle.
        if (mLinks == null) {
            throw new LinkNotInJsonException("icon");
        }
        return mLinks.getIconUrl();
    }

    public String getCoversUrl() throws LinkNotInJsonException {
        if (mLinks == null) {
            throw new LinkNotInJsonException("covers");
        }
        return mLinks.getCoversUrl();
    }

    public String getVouchersUrl() throws LinkNotInJsonException {
        if (mLinks == null) {
            throw new LinkNotInJsonException("vouchers");
        }
        return mLinks.getVouchersUrl();
    }

    public String getGCMRegisterIdUrl() throws LinkNotInJsonException {
        if (mLinks == null) {
            throw new LinkNotInJsonException("push_tokens");
        }
        return mLinks.getGCMRegisterIdUrl();
    }

    public String getSearchUrl() throws LinkNotInJsonException {
        if (mLinks == null) {
            throw new LinkNotInJsonException("search");
        }
        return mLinks.getSearchUrl();
    }

    public List<Cover> getPromotedCovers() {
        List<Cover> promotedCovers;
        try {
            // Catching every Exception also covers a null mEmbedded, which the helper dereferences
            // without checking.
            promotedCovers = getInitializedPromotedCovers();
        } catch (Exception e) {
            // Example: with three promoted covers where the second lacks _links, its
            // initialisation throws, the whole result becomes an empty list, and the first cover
            // keeps the URLs it was already given.
            promotedCovers = new ArrayList<>();
        }
        return promotedCovers;
    }

    private List<Cover> getInitializedPromotedCovers() throws DataNotInJsonException {
        List<Cover> covers = mEmbedded.getPromotedCovers();
        initUrlsFromJsonHalLinksOfCovers(covers);
        return covers;
    }

    private void initUrlsFromJsonHalLinksOfCovers(List<Cover> covers) throws LinkNotInJsonException {
        // Covers are updated in place, in list order, and the first failure stops the loop.
        for (Cover cover : covers) {
            cover.initUrlsFromJsonHalLinks();
        }
    }

}
