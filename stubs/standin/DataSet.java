package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the product's content server data (not product code): the kiosk's categories,
 * covers/editions with pages and widgets, subscription types, vouchers and the users, built in
 * code when {@link ContentServer} starts, plus the JSON the client's Gson models read. Callers
 * synchronize on the instance.
 */
final class DataSet {

    static final String VOUCHER_CODE = "FREEREAD";
    static final String USER_EMAIL = "reader@example.com";
    static final String USER_PASSWORD = "secret123";
    static final int PAGE_WIDTH = 600, PAGE_HEIGHT = 800, PREVIEW_PAGES = 2, COVERS_PER_PAGE = 2;
    static final int STORE_GOOGLE = 0, STORE_AMAZON = 1;

    static final class Category {
        final long mId; final String mName; final int mWeight; final float mHue;

        Category(long id, String name, int weight, float hue) {
            mId = id; mName = name; mWeight = weight; mHue = hue;
        }
    }

    static final class Issue {
        long mId; Category mCategory; String mTitle; Date mPublishedAt; String mPrice; boolean mIsFree;
        boolean mIsPromoted; boolean mIsSinglePurchaseRequired; String mDescription;
        final List<PageData> mPages = new ArrayList<>();
    }

    static final class PageData {
        long mId; int mPosition; Issue mIssue; final List<WidgetData> mWidgets = new ArrayList<>();
    }

    static final class WidgetData {
        long mId; String mType, mContent, mIcon, mDescription; int[] mRect; PageData mPage;
    }

    static final class SubType {
        final long mId; final String mTitle, mPrice, mUnit, mProductId; final long[] mCategoryIds;

        SubType(long id, String title, String price, String unit, String productId, long... categoryIds) {
            mId = id; mTitle = title; mPrice = price; mUnit = unit; mProductId = productId; mCategoryIds = categoryIds;
        }
    }

    static final class Sub {
        long mId; SubType mType; Date mTo; int mStoreType; boolean mIsCancelled;
    }

    static final class Account {
        long mId; String mPublicId = UUID.randomUUID().toString(); String mEmail, mPassword, mDeviceId;
        boolean mIsAnonymous = true;
        final Set<Long> mEditionIds = new HashSet<>();
        final List<Sub> mSubs = new ArrayList<>();
        final List<String> mPushTokens = new ArrayList<>();
    }

    final String mBase;
    final List<Category> mCategories = new ArrayList<>();
    final List<Issue> mIssues = new ArrayList<>();
    final List<SubType> mSubTypes = new ArrayList<>();
    final Map<String, Long> mVouchers = new HashMap<>();
    final Map<String, Account> mSessions = new HashMap<>();
    final List<Account> mAccounts = new ArrayList<>();
    final Map<String, long[]> mGrants = new HashMap<>();
    private final String mSecret = UUID.randomUUID().toString();
    private long mNextId = 1;

    DataSet(String base) {
        mBase = base;
        mCategories.add(new Category(1, "News", 1, 0.58f));
        mCategories.add(new Category(2, "Travel", 2, 0.08f));
        mCategories.add(new Category(3, "Science", 3, 0.33f));
        addIssue(101, 1, "Morning Post 01/2026", "2026-01-05T10:00:00Z", "2.99", false, true, false);
        addIssue(102, 1, "Morning Post 02/2026", "2026-02-02T10:00:00Z", "0.00", true, false, false);
        addIssue(103, 2, "Wanderer Spring", "2026-03-01T10:00:00Z", "3.49", false, true, false);
        addIssue(104, 2, "Wanderer Summer", "2026-06-01T10:00:00Z", "3.49", false, false, true);
        addIssue(105, 3, "Lab Notes 1", "2026-01-20T10:00:00Z", "1.99", false, false, false);
        addIssue(106, 3, "Lab Notes 2", "2026-04-20T10:00:00Z", "1.99", false, false, false);
        Collections.sort(mIssues, (a, b) -> b.mPublishedAt.compareTo(a.mPublishedAt));
        mSubTypes.add(new SubType(1, "News monthly", "4.99", "months", "sub_news_monthly", 1));
        mSubTypes.add(new SubType(2, "All access yearly", "39.99", "years", "sub_all_yearly", 1, 2, 3));
        mVouchers.put(VOUCHER_CODE, 103L);
        Account reader = newAccount();
        reader.mIsAnonymous = false;
        reader.mEmail = USER_EMAIL;
        reader.mPassword = USER_PASSWORD;
        reader.mEditionIds.add(105L);
        addSubscription(reader, mSubTypes.get(0), STORE_GOOGLE);
    }

    // region building

    private void addIssue(long id, long categoryId, String title, String date, String price, boolean isFree,
                          boolean isPromoted, boolean isSinglePurchaseRequired) {
        Issue issue = new Issue();
        issue.mId = id;
        issue.mCategory = findCategory(categoryId);
        issue.mTitle = title;
        issue.mPublishedAt = parseDate(date);
        issue.mPrice = price;
        issue.mIsFree = isFree;
        issue.mIsPromoted = isPromoted;
        issue.mIsSinglePurchaseRequired = isSinglePurchaseRequired;
        issue.mDescription = "The " + issue.mCategory.mName.toLowerCase(Locale.ROOT) + " issue " + title + ".";
        int pageCount = 4 + (int) (id % 3);
        for (int position = 1; position <= pageCount; position++) {
            addPage(issue, position, pageCount);
        }
        mIssues.add(issue);
    }

    private void addPage(Issue issue, int position, int pageCount) {
        PageData page = new PageData();
        page.mId = issue.mId * 10 + position;
        page.mPosition = position;
        page.mIssue = issue;
        issue.mPages.add(page);
        String files = mBase + "files/widgets/widget_";
        if (position == 1) {
            addWidget(page, "text", article(issue, 0), "text", 60, 120, 480, 200);
            addWidget(page, "page", String.valueOf(issue.mId * 10 + pageCount), "", 60, 360, 230, 80);
            addWidget(page, "url_extern", "https://example.org/" + issue.mId, "url_extern", 310, 360, 230, 80);
        } else if (position == 2) {
            addWidget(page, "image", files + "%d.jpg", "image", 60, 120, 480, 260);
            addWidget(page, "image_clipping", files + "%d.jpg", "image", 60, 420, 230, 200);
            addWidget(page, "text", article(issue, 1), "text", 310, 420, 230, 300);
        } else if (position == 3) {
            addWidget(page, "video", files + "%d.mp4", "video", 60, 120, 480, 270);
            addWidget(page, "audio", files + "%d.mp3", "audio", 60, 420, 230, 80);
            addWidget(page, "email", "editor@example.org", "email", 310, 420, 230, 80);
        } else if (position == 4) {
            addWidget(page, "classic", files + "%d.zip", "classic", 60, 120, 230, 200);
            addWidget(page, "url_intern", mBase + "files/web/widget_%d.html", "url_intern", 310, 120, 230, 80);
            addWidget(page, "text", article(issue, 2), "text", 60, 360, 480, 300);
        } else {
            addWidget(page, "text", article(issue, position), "text", 60, 120, 480, 400);
        }
    }

    private void addWidget(PageData page, String type, String content, String icon, int x, int y, int w, int h) {
        WidgetData widget = new WidgetData();
        widget.mId = page.mId * 10 + page.mWidgets.size() + 1;
        widget.mType = type;
        widget.mContent = content.replace("%d", String.valueOf(widget.mId));
        widget.mIcon = icon;
        widget.mDescription = type + " " + widget.mId;
        widget.mRect = new int[] {x, y, w, h};
        widget.mPage = page;
        page.mWidgets.add(widget);
    }

    private static final String[][] HEADLINES = {
            {"City council approves the new harbour bridge", "Local bakery wins a national award",
                    "Night trains return to the northern line"},
            {"Hiking the quiet valleys of the Alps", "A weekend among Lisbon's tiled streets",
                    "Island hopping by ferry &amp; bicycle"},
            {"Why honeybees dance", "A telescope made of ice", "The chemistry of fresh bread"}};

    private static String article(Issue issue, int index) {
        String[] headlines = HEADLINES[(int) (issue.mCategory.mId - 1)];
        String headline = headlines[(int) ((index + issue.mId) % headlines.length)];
        return "<h2>" + headline + "</h2><p>From " + issue.mTitle + ": a stand-in article about "
                + headline.toLowerCase(Locale.ROOT) + ".</p>";
    }

    // endregion

    // region queries and changes

    Category findCategory(long id) {
        for (Category category : mCategories) {
            if (category.mId == id) {
                return category;
            }
        }
        return null;
    }

    Issue findIssue(long id) {
        for (Issue issue : mIssues) {
            if (issue.mId == id) {
                return issue;
            }
        }
        return null;
    }

    /** Page ids are edition id * 10 + position, widget ids page id * 10 + number. */
    PageData findPage(long id) {
        Issue issue = findIssue(id / 10);
        int index = (int) (id % 10) - 1;
        return issue == null || index < 0 || index >= issue.mPages.size() ? null : issue.mPages.get(index);
    }

    WidgetData findWidget(long id) {
        PageData page = findPage(id / 10);
        int index = (int) (id % 10) - 1;
        return page == null || index < 0 || index >= page.mWidgets.size() ? null : page.mWidgets.get(index);
    }

    List<Issue> issuesOf(long categoryId) {
        List<Issue> issues = new ArrayList<>();
        for (Issue issue : mIssues) {
            if (categoryId == 0 || issue.mCategory.mId == categoryId) {
                issues.add(issue);
            }
        }
        return issues;
    }

    Account newAccount() {
        Account account = new Account();
        account.mId = mNextId++;
        mAccounts.add(account);
        return account;
    }

    String newSession(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        mSessions.put(token, account);
        return token;
    }

    Account findAccountByEmail(String email) {
        for (Account account : mAccounts) {
            if (email != null && email.equalsIgnoreCase(account.mEmail)) {
                return account;
            }
        }
        return null;
    }

    Sub addSubscription(Account account, SubType type, int storeType) {
        Sub sub = new Sub();
        sub.mId = mNextId++;
        sub.mType = type;
        sub.mStoreType = storeType;
        Calendar to = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        to.add("years".equals(type.mUnit) ? Calendar.YEAR : Calendar.MONTH, 1);
        sub.mTo = to.getTime();
        account.mSubs.add(sub);
        return sub;
    }

    /** Free editions, bought or voucher editions, and those of a running subscription's categories. */
    boolean owns(Account account, Issue issue) {
        if (issue.mIsFree) {
            return true;
        }
        if (account == null) {
            return false;
        }
        if (account.mEditionIds.contains(issue.mId)) {
            return true;
        }
        Date now = new Date();
        for (Sub sub : account.mSubs) {
            if (sub.mTo.after(now) && contains(sub.mType.mCategoryIds, issue.mCategory.mId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(long[] values, long value) {
        for (long v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    /** Same key while the token and the access stay the same, so the edition JSON URL only changes with them. */
    String grantKey(String token, Issue issue, boolean isFull) {
        String key = sha1(mSecret + "|" + token + "|" + issue.mId + "|" + isFull).substring(0, 24);
        mGrants.put(key, new long[] {issue.mId, isFull ? 1 : 0});
        return key;
    }

    static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String plainText(String html) {
        return html.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&").replaceAll("\\s+", " ").trim();
    }

    // endregion

    // region JSON

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static Map<String, Object> link(String href) {
        return obj("href", href);
    }

    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String formatDate(Date date) {
        return utcFormat().format(date);
    }

    private static Date parseDate(String date) {
        try {
            return utcFormat().parse(date);
        } catch (Exception e) {
            throw new IllegalArgumentException(date, e);
        }
    }

    static String string(JsonElement json, String key) {
        if (json == null || !json.isJsonObject()) {
            return null;
        }
        JsonElement value = ((JsonObject) json).get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    Map<String, Object> profileJson(Account account) {
        List<Object> categories = new ArrayList<>();
        for (Category category : mCategories) {
            categories.add(obj("id", category.mId, "name", category.mName, "weight", category.mWeight,
                    "_links", obj("covers", link(mBase + "categories/" + category.mId + "/covers"))));
        }
        List<Object> types = new ArrayList<>();
        for (SubType type : mSubTypes) {
            types.add(obj("id", type.mId, "title", type.mTitle, "price", type.mPrice, "currency", "EUR",
                    "duration_unit", type.mUnit, "google_product_id", type.mProductId,
                    "amazon_product_id", type.mProductId, "category_ids", type.mCategoryIds));
        }
        List<Object> promoted = new ArrayList<>();
        for (Issue issue : mIssues) {
            if (issue.mIsPromoted) {
                promoted.add(coverJson(issue, account));
            }
        }
        List<Object> interests = Arrays.<Object>asList(
                obj("id", 1, "title", "About this kiosk", "uri", mBase + "files/web/about.html", "external", false,
                        "position", 1),
                obj("id", 2, "title", "Travel tips", "uri", "https://example.org/travel", "external", true,
                        "position", 2));
        List<Object> externalLinks = Arrays.<Object>asList(
                obj("id", 1, "title", "Publisher", "url", "https://example.org/"),
                obj("id", 2, "title", "Imprint", "url", "https://example.org/imprint"));
        return obj("id", 1, "title", "Stand-in Kiosk", "cdn", mBase + "files/", "hotzones_icon", "all",
                "use_category_subscriptions", true, "online_search_enabled", true,
                "_links", obj("self", link(mBase), "icon", link(mBase + "files/icon.png"),
                        "covers", link(mBase + "covers"), "vouchers", link(mBase + "vouchers"),
                        "push_tokens", link(mBase + "push_tokens"), "search", link(mBase + "search")),
                "_embedded", obj("categories", categories, "subscription_types", types,
                        "special_interests", interests, "external_links", externalLinks,
                        "promoted_covers", promoted));
    }

    Map<String, Object> coverJson(Issue issue, Account account) {
        String image = mBase + "files/covers/cover_" + issue.mId + ".jpg";
        String self = mBase + "covers/" + issue.mId;
        return obj("id", issue.mId, "title", issue.mTitle, "category_id", issue.mCategory.mId,
                "filesize", issue.mPages.size() * 60000L, "published_at", formatDate(issue.mPublishedAt),
                "google_product_id", issue.mIsFree ? null : "edition_" + issue.mId,
                "amazon_sku", issue.mIsFree ? null : "edition_" + issue.mId,
                "is_purchased", owns(account, issue), "preview", issue.mDescription, "price", issue.mPrice,
                "currency", "EUR", "version", "1", "single_purchase_required", issue.mIsSinglePurchaseRequired,
                "cover_url", image, "self_url", self,
                "_links", obj("cover", link(image), "self", link(self),
                        "edition", link(mBase + "editions/" + issue.mId)));
    }

    /**
     * One page (1-based) of covers; "next" only when more follow. "self" is the collection's URL
     * on every page: the client keeps it as the category's covers URL (PersistCoversResponseTask).
     */
    Map<String, Object> coversContainerJson(List<Issue> issues, String selfUrl, int page, Account account) {
        int totalPages = Math.max(1, (issues.size() + COVERS_PER_PAGE - 1) / COVERS_PER_PAGE);
        List<Object> covers = new ArrayList<>();
        for (int i = (page - 1) * COVERS_PER_PAGE; i >= 0 && i < Math.min(issues.size(), page * COVERS_PER_PAGE); i++) {
            covers.add(coverJson(issues.get(i), account));
        }
        Map<String, Object> links = obj("self", link(selfUrl));
        if (page < totalPages) {
            links.put("next", link(selfUrl + "?page=" + (page + 1)));
        }
        return obj("current_page", page, "total_pages", totalPages, "_embedded", obj("covers", covers),
                "_links", links);
    }

    Map<String, Object> editionJson(Issue issue, boolean isFull) {
        List<Object> pages = new ArrayList<>();
        for (PageData page : issue.mPages) {
            if (!isFull && page.mPosition > PREVIEW_PAGES) {
                break;
            }
            List<Object> widgets = new ArrayList<>();
            for (WidgetData widget : page.mWidgets) {
                int[] r = widget.mRect;
                widgets.add(obj("id", widget.mId, "type", widget.mType, "content", widget.mContent,
                        "x", r[0], "y", r[1], "width", r[2], "height", r[3], "description", widget.mDescription,
                        "controls", Collections.singletonList(obj("id", widget.mId, "icon", widget.mIcon,
                                "x", r[0], "y", r[1], "width", r[2], "height", r[3]))));
            }
            pages.add(obj("id", page.mId, "image", mBase + "files/pages/page_" + page.mId + ".jpg",
                    "position", page.mPosition, "width", PAGE_WIDTH, "height", PAGE_HEIGHT, "widgets", widgets));
        }
        return obj("edition_id", issue.mId, "name", issue.mTitle, "preview", !isFull,
                "number_of_pages", issue.mPages.size(), "pages", pages);
    }

    Map<String, Object> userJson(String token, Account account) {
        List<Object> subs = new ArrayList<>();
        for (Sub sub : account.mSubs) {
            subs.add(obj("id", sub.mId, "subscription_type_id", sub.mType.mId, "to", formatDate(sub.mTo),
                    "store_type", sub.mStoreType, "cancelled", sub.mIsCancelled,
                    "_links", obj("cancellation", link(mBase + "subscriptions/" + sub.mId + "/cancellation"))));
        }
        return obj("id", account.mId, "token", token, "public_id", account.mPublicId, "email", account.mEmail,
                "anonymous", account.mIsAnonymous, "subscriptions", subs,
                "_links", obj("login", link(mBase + "login"), "logout", link(mBase + "logout"),
                        "registration", link(mBase + "registration"),
                        "google_purchases", link(mBase + "purchases/google"),
                        "google_subscriptions", link(mBase + "subscriptions/google"),
                        "amazon_purchases", link(mBase + "purchases/amazon"),
                        "amazon_subscriptions", link(mBase + "subscriptions/amazon"),
                        "google_restores", link(mBase + "restores/google"),
                        "amazon_restores", link(mBase + "restores/amazon")));
    }

    /** Covers of editions whose text widgets contain the phrase, each with its "search_results". */
    Map<String, Object> searchJson(String phrase, Account account) {
        String needle = phrase.toLowerCase(Locale.ROOT);
        List<Object> covers = new ArrayList<>();
        for (Issue issue : mIssues) {
            List<Object> results = new ArrayList<>();
            for (PageData page : issue.mPages) {
                for (WidgetData widget : page.mWidgets) {
                    String text = "text".equals(widget.mType) ? plainText(widget.mContent) : "";
                    if (text.toLowerCase(Locale.ROOT).contains(needle)) {
                        results.add(obj("edition_id", issue.mId, "page_id", page.mId, "page_position",
                                page.mPosition, "text_widget_id", widget.mId, "article_text", text));
                    }
                }
            }
            if (!results.isEmpty()) {
                Map<String, Object> cover = coverJson(issue, account);
                cover.put("search_results", results);
                covers.add(cover);
            }
        }
        return obj("current_page", 1, "total_pages", 1, "_embedded", obj("covers", covers),
                "_links", obj("self", link(mBase + "search")));
    }

    // endregion
}
