/*
 * Static read and write helpers over the app's ORMLite tables: profiles, categories, subscription
 * types and their category links, covers, bookmarks, editions, pages, widgets and widget controls.
 * Methods that touch the database ask the DatabaseAdapter singleton for the DAO they need on each
 * call, so nothing here holds state besides the log tag. Lookups by id throw a typed not-found
 * exception instead of returning null, and many list queries catch failures, log them and return
 * an empty list. Some results combine rows with files on disk from FileHelper and active downloads
 * from DownloadManager, and the hotzone queries turn widget rows into HotzoneView objects. Some
 * writes carry selected stored fields, such as a category's covers-initialized flag or an
 * edition's current page, over to the incoming object before updating.
 */
package com.zaltafen.pmx_client.database;

import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.CategoryNotFoundException;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.SubscriptionTypeNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.edition.WidgetControl;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CategoryId;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.ExternalLink;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.Subscription;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.views.hotzone.HotzoneView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All members are static and no DAO is cached here, so each call works against whatever DAO
 * DatabaseAdapter.getInstance() hands out at that moment.
 */
public class DatabaseHelper {
	/**
	 * Log lines from this class are tagged with DatabaseAdapter's simple name, not this class's.
	 */
	private static final String LOG_TAG = DatabaseAdapter.class.getSimpleName();

	// Profile

	public static void createOrUpdateProfile(Profile iProfile) {
		RuntimeExceptionDao<Profile, Integer> lProfilesDao = DatabaseAdapter.getInstance().getProfileDao();
		// createOrUpdate inserts the profile when no row has its id and otherwise overwrites the
		// existing row with the object's fields.
		lProfilesDao.createOrUpdate(iProfile);
	}

	// Category

	public static Category getCategory(long iCategoryId) throws CategoryNotFoundException {
		RuntimeExceptionDao<Category, Integer> lCategoriesDao = DatabaseAdapter.getInstance().getCategoriesDao();
		// The DAO is keyed by Integer, so the long id is narrowed with a cast and must fit in an
		// int to address the intended row.
		Category lCategory = lCategoriesDao.queryForId((int) iCategoryId);
		// Turning a null lookup into CategoryNotFoundException means callers never receive null
		// from this method.
		if (lCategory == null) {
			throw new CategoryNotFoundException(iCategoryId);
		}
		return lCategory;
	}

	// CategoryId

	public static void updateCategoryIdsOfSubscriptionType(SubscriptionType iSubscriptionType) {
		// Replaces every category link of the subscription type with the ids the object currently
		// lists. For example, stored links {1, 2} and getCategoryIds() returning {2, 3} end with
		// rows for 2 and 3, where 2 is a freshly created row. If the type lists no ids, no links
		// remain afterwards.
		RuntimeExceptionDao<CategoryId, Integer> lCategoryIdsDao = DatabaseAdapter.getInstance().getCategoryIdsDao();

		// delete all curCategoryIds from database
		List<CategoryId> lCategoryIdsFromDatabase = getCategoryIdsOfSubscriptionType(iSubscriptionType.mId);
		// Deleting before creating is what keeps stale links from surviving alongside the new
		// ones; each new row is built from the id and the type object itself.
		lCategoryIdsDao.delete(lCategoryIdsFromDatabase);

		// create categoryIds for subscriptionType
		for (long curCategoryIdAsLong : iSubscriptionType.getCategoryIds()) {
			lCategoryIdsDao.create(new CategoryId(curCategoryIdAsLong, iSubscriptionType));
		}
	}

	private static List<CategoryId> getCategoryIdsOfSubscriptionType(long iSubscriptionTypeId) {
		RuntimeExceptionDao<CategoryId, Integer> lCategoryIdsDao = DatabaseAdapter.getInstance().getCategoryIdsDao();
		// The column name must match the mapped foreign-key column of CategoryId, or the query
		// matches nothing.
		return lCategoryIdsDao.queryForEq("subscription_type_id", iSubscriptionTypeId);
	}

	// Subscription

	public static List<Subscription> getUserSubscriptions() {
		RuntimeExceptionDao<Subscription, Integer> lSubscriptionDao = DatabaseAdapter.getInstance()
				.getSubscriptionsDao();
		// Returns rows in whatever order the database yields, with no ordering applied.
		return lSubscriptionDao.queryForAll();
	}

	// Cover

	public static List<Cover> getCovers() {
		// Any exception from the query, including runtime exceptions raised by the DAO, is logged
		// and replaced by an empty list, so callers cannot tell a failure from an empty table.
		List<Cover> lCovers = null;
		try {
			lCovers = queryCovers();

		} catch (Exception e) {
			Log.e(LOG_TAG, ":: getCovers ::", e);
			lCovers = new ArrayList<Cover>();
		}
		return lCovers;
	}

	public static List<Cover> queryCovers() throws SQLException {
		RuntimeExceptionDao<Cover, Integer> lCoversDao = DatabaseAdapter.getInstance().getCoversDao();
		QueryBuilder<Cover, Integer> lCoverQB = lCoversDao.queryBuilder();
		// Descending published_at puts the newest cover first; getLastCoverUrl relies on that by
		// taking index 0.
		lCoverQB.orderBy("published_at", false);
		return lCoverQB.query();
	}

	/**
	 * Non-zero ids go through the same catch-and-empty-list pattern as getCovers, filtered on
	 * category_id.
	 */
	public static List<Cover> getCoversOfCategory(long iCategoryId) {
		// categoryId of 0 means get all covers
		return (iCategoryId == 0) ? getCovers() : tryGetCoversOfCategory(iCategoryId);
	}

	private static List<Cover> tryGetCoversOfCategory(long iCategoryId) {
		List<Cover> lCovers = null;
		try {
			lCovers = queryCoversOfCategory(iCategoryId);

		} catch (Exception e) {
			Log.e(LOG_TAG, ":: tryGetCoversOfCategory ::", e);
			lCovers = new ArrayList<Cover>();
		}
		return lCovers;
	}

	private static List<Cover> queryCoversOfCategory(long iCategoryId) throws SQLException {
		RuntimeExceptionDao<Cover, Integer> lCoversDao = DatabaseAdapter.getInstance().getCoversDao();
		QueryBuilder<Cover, Integer> lCoverQB = lCoversDao.queryBuilder();
		// The category filter is set before ordering; both apply to the same builder, which yields
		// newest-first covers of that one category.
		lCoverQB.where().eq("category_id", iCategoryId);
		lCoverQB.orderBy("published_at", false);
		return lCoverQB.query();
	}

	// Category

	public static List<Category> getCategories() {
		List<Category> lCategories = null;
		try {
			lCategories = queryCategories();

		} catch (Exception e) {
			// Unlike some other handlers, the exception text is also appended to the message
			// before the stack trace is logged.
			Log.e(LOG_TAG, ":: getCategories ::" + e, e);
			lCategories = new ArrayList<Category>();
		}
		return lCategories;
	}

	private static List<Category> queryCategories() throws SQLException {
		RuntimeExceptionDao<Category, Integer> lCategoriesDao = DatabaseAdapter.getInstance().getCategoriesDao();
		QueryBuilder<Category, Integer> lCategoryQB = lCategoriesDao.queryBuilder();
		// Ascending weight, so categories with the lowest weight come first.
		lCategoryQB.orderBy("weight", true);
		return lCategoryQB.query();
	}

	public static long getCategoriesCount() {
		RuntimeExceptionDao<Category, Integer> lCategoriesDao = DatabaseAdapter.getInstance().getCategoriesDao();
		// countOf runs a count query and does not load the rows.
		return lCategoriesDao.countOf();
	}

	// SubscriptionType

	public static List<SubscriptionType> getSubscriptionTypes() {
		RuntimeExceptionDao<SubscriptionType, Integer> lSubscriptionTypesDao = DatabaseAdapter.getInstance()
				.getSubscriptionTypesDao();
		// No fallback here: a runtime exception from the DAO reaches the caller.
		return lSubscriptionTypesDao.queryForAll();
	}

	// External Links
	public static List<ExternalLink> getExternalLinks() {
		RuntimeExceptionDao<ExternalLink, Integer> lExternalLinksDao = DatabaseAdapter.getInstance()
				.getExternalLinksDao();
		return lExternalLinksDao.queryForAll();
	}

	public static boolean hasExternalLinks() {
		RuntimeExceptionDao<ExternalLink, Integer> lExternalLinksDao = DatabaseAdapter.getInstance()
				.getExternalLinksDao();
		long lCount = lExternalLinksDao.countOf();
		// True when at least one external link row exists.
		return lCount > 0;
	}

	// SpecialInterest

	public static List<SpecialInterest> getSpecialInterests() {
		List<SpecialInterest> lSpecialInterests;
		try {
			lSpecialInterests = querySpecialInterests();
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: getSpecialInterests ::", e);
			lSpecialInterests = new ArrayList<SpecialInterest>();
		}
		return lSpecialInterests;
	}

	private static List<SpecialInterest> querySpecialInterests() throws SQLException {
		RuntimeExceptionDao<SpecialInterest, Integer> lSpecialInterestsDao = DatabaseAdapter.getInstance()
				.getSpecialInterestsDao();
		QueryBuilder<SpecialInterest, Integer> lSpecialInterestsQB = lSpecialInterestsDao.queryBuilder();
		// Special interests come back in ascending position order.
		lSpecialInterestsQB.orderBy("position", true);
		return lSpecialInterestsQB.query();
	}

	// Cover

	public static Cover getCover(long iEditionId) throws CoverNotFoundException {
		RuntimeExceptionDao<Cover, Integer> lCoversDao = DatabaseAdapter.getInstance().getCoversDao();
		// Covers are looked up by primary key using the edition id, so a cover row's id equals its
		// edition's id.
		Cover lCover = lCoversDao.queryForId((int) iEditionId);
		if (lCover == null) {
			throw new CoverNotFoundException(iEditionId);
		}
		return lCover;
	}

	/**
	 * The in-memory flag is set before the update, so the caller's object and the stored row
	 * agree; update writes every mapped field of the object, not just the flag.
	 */
	public static void setCoverPurchased(Cover iCover) {
		// updating local coverObject
		iCover.mIsPurchased = true;
		RuntimeExceptionDao<Cover, Integer> lCoversDao = DatabaseAdapter.getInstance().getCoversDao();
		lCoversDao.update(iCover);
	}

	public static List<Cover> getPurchasedCovers() {
		RuntimeExceptionDao<Cover, Integer> lCoversDao = DatabaseAdapter.getInstance().getCoversDao();
		// Matches only rows whose is_purchased column is true.
		return lCoversDao.queryForEq("is_purchased", true);
	}

	/**
	 * Collects covers for editions that are either already on disk or still downloading.
	 */
	public static List<Cover> getDownloadedCovers() {
		ArrayList<Cover> lCovers = new ArrayList<Cover>();
		HashSet<Long> lEditionIds = new HashSet<Long>();
		lEditionIds.addAll(FileHelper.getDownloadedEditionIds());
		// The set merges both sources, so an edition that is both downloaded and downloading
		// yields one cover, not two.
		lEditionIds.addAll(DownloadManager.getInstance().getDownloadingEditionIds());

		// Iteration follows HashSet order, so the result is not sorted by publication date or by
		// id.
		for (long lEditionId : lEditionIds) {
			tryAddCover(lCovers, lEditionId);
		}
		return lCovers;
	}

	/**
	 * An edition id with no cover row is logged and skipped, so the result can be shorter than the
	 * id set.
	 */
	private static void tryAddCover(ArrayList<Cover> lCovers, long lEditionId) {
		try {
			lCovers.add(getCover(lEditionId));
		} catch (CoverNotFoundException e) {
			Log.e(LOG_TAG, ":: tryAddCover ::" + e, e);
		}
	}

	/**
	 * Keeps only covers of the category (0 meaning all) whose edition id is among the downloaded
	 * ones. For example, downloaded ids [5, 3] and category covers with edition ids 3, 5 and 7
	 * give [cover 5, cover 3]. Editions that are still downloading are not included here.
	 */
	public static List<Cover> getDownloadedCoversOfCategory(long iCategoryId) {
		ArrayList<Cover> lFilteredCovers = new ArrayList<Cover>();
		List<Cover> lCovers = getCoversOfCategory(iCategoryId);

		List<Long> lEditionIds = FileHelper.getDownloadedEditionIds();

		// The outer loop runs over downloaded ids, so the result follows that list's order rather
		// than the covers' newest-first order.
		for (long curEditionId : lEditionIds) {
			for (Cover curCover : lCovers) {
				if (curCover.mEditionId == curEditionId) {
					lFilteredCovers.add(curCover);
				}
			}
		}
		return lFilteredCovers;
	}

	public static int getDownloadedCoversCount() {
		// Counts downloaded edition ids only, without checking for cover rows or in-progress
		// downloads, so it can differ from getDownloadedCovers().size().
		List<Long> lEditionIds = FileHelper.getDownloadedEditionIds();
		return lEditionIds.size();
	}

	public static String getLastCoverUrl() throws CoverNotFoundException {
		List<Cover> lCovers = getCovers();
		// An empty list here means either no covers or a failed query, since getCovers hides
		// failures; both end in CoverNotFoundException.
		if (lCovers.size() > 0) {
			return lCovers.get(0).mImageUrl;
		} else {
			throw new CoverNotFoundException();
		}
	}

	// Bookmark

	public static Bookmark createBookmark(Page iPage) throws EditionNotFoundException {
		// The edition must already be stored; if it is not, EditionNotFoundException is thrown
		// before any bookmark row is written.
		Edition lEdition = getEdition(iPage.getEditionId());
		Bookmark lBookmark = new Bookmark(lEdition, iPage);

		RuntimeExceptionDao<Bookmark, Integer> lBookmarksDao = DatabaseAdapter.getInstance().getBookmarksDao();
		// create assigns the stored bookmark's row, and the same object is returned to the caller.
		lBookmarksDao.create(lBookmark);
		return lBookmark;
	}

	public static List<Bookmark> getBookmarks() {
		List<Bookmark> lBookmarks = null;
		try {
			// Failures are logged and turned into an empty list, like the other list getters here.
			lBookmarks = queryBookmarks();
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: getPagesOfEdition ::" + e, e);
			lBookmarks = new ArrayList<Bookmark>();
		}
		return lBookmarks;
	}

	public static List<Bookmark> queryBookmarks() throws SQLException {
		RuntimeExceptionDao<Bookmark, Integer> lBookmarksDao = DatabaseAdapter.getInstance().getBookmarksDao();
		QueryBuilder<Bookmark, Integer> lBookmarkQB = lBookmarksDao.queryBuilder();
		// Ordered by ascending edition id only; the order of bookmarks within one edition is left
		// to the database.
		lBookmarkQB.orderBy("edition_id", true);
		return lBookmarkQB.query();
	}

	public static long getBookmarksCount() {
		RuntimeExceptionDao<Bookmark, Integer> lBookmarksDao = DatabaseAdapter.getInstance().getBookmarksDao();
		return lBookmarksDao.countOf();
	}

	public static List<Bookmark> getBookmarksOfEdition(long iEditionId) {
		RuntimeExceptionDao<Bookmark, Integer> lBookmarksDao = DatabaseAdapter.getInstance().getBookmarksDao();
		// Returns every bookmark row of the edition, possibly none.
		return lBookmarksDao.queryForEq("edition_id", iEditionId);
	}

	/**
	 * Returns false both when no bookmark matches and when the lookup fails for any other reason,
	 * since every exception is swallowed.
	 */
	public static boolean isPageBookmarked(Page iPage) {
		boolean lIsBookmarked = false;
		try {
			// return true, if can find a bookmark
			lIsBookmarked = (queryBookmarkOfPage(iPage) != null);
		} catch (Exception e) {
			// query throws Exception if no bookmark can be found
		}
		return lIsBookmarked;
	}

	/**
	 * A bookmark matches only when both its edition id and page id equal the page's. If several
	 * rows match, the first one returned is used; none matching raises BookmarkNotFoundException.
	 */
	private static Bookmark queryBookmarkOfPage(Page iPage) throws BookmarkNotFoundException, EditionNotFoundException {
		Bookmark lBookmark = null;

		Map<String, Object> lMap = new HashMap<String, Object>();
		lMap.put("edition_id", iPage.getEditionId());
		lMap.put("page_id", iPage.mId);

		RuntimeExceptionDao<Bookmark, Integer> lBookmarksDao = DatabaseAdapter.getInstance().getBookmarksDao();
		// queryForFieldValues combines all map entries with AND.
		List<Bookmark> lBookmarks = lBookmarksDao.queryForFieldValues(lMap);

		if (lBookmarks.size() != 0) {
			lBookmark = lBookmarks.get(0);
		} else {
			throw new BookmarkNotFoundException(iPage);
		}

		return lBookmark;
	}

	public static void deleteBookmark(Bookmark iBookmark) throws PageNotFoundException, BookmarkNotFoundException,
			EditionNotFoundException {
		// delete bookmark in database
		RuntimeExceptionDao<Bookmark, Integer> lBookmarksDao = DatabaseAdapter.getInstance().getBookmarksDao();
		// The row is deleted before the resource; if deleteResource then throws, the database row
		// is already gone.
		lBookmarksDao.delete(iBookmark);

		// delete bookmark resource
		iBookmark.deleteResource();
	}

	public static void deleteBookmark(Page iPage) throws BookmarkNotFoundException, EditionNotFoundException,
			PageNotFoundException {
		// Looks up the page's bookmark first, so a page without one raises
		// BookmarkNotFoundException and nothing is deleted.
		Bookmark lBookmark = queryBookmarkOfPage(iPage);
		deleteBookmark(lBookmark);
	}

	// getAllProductIds

	public static Set<String> getAllAmazonProductIds() {
		// The union of both sets, deduplicated; an id shared by a cover and a subscription type
		// appears once.
		Set<String> lProductIdSet = new HashSet<String>();

		// add productIds of covers and subscriptionTypes
		Set<String> lProductIdsOfCovers = getAmazonProductIdsOfCovers();
		Set<String> lProductIdsOfSubscriptionTypes = getAmazonProductIdsOfSubscriptionTypes();

		lProductIdSet.addAll(lProductIdsOfCovers);
		lProductIdSet.addAll(lProductIdsOfSubscriptionTypes);

		return lProductIdSet;
	}

	private static Set<String> getAmazonProductIdsOfCovers() {
		Set<String> lProductIds = new HashSet<String>();
		// Uses getCovers, so a failed cover query contributes no ids instead of throwing.
		List<Cover> lCovers = getCovers();

		for (Cover curCover : lCovers) {
			// TextUtils.isEmpty is true for null and for a zero-length string, so covers without a
			// product id are skipped.
			if (!TextUtils.isEmpty(curCover.mAmazonProductId)) {
				lProductIds.add(curCover.mAmazonProductId);
			}
		}
		return lProductIds;
	}

	private static Set<String> getAmazonProductIdsOfSubscriptionTypes() {
		Set<String> lProductIds = new HashSet<String>();
		List<SubscriptionType> lSubscriptionTypes;

		// Unlike the cover path, this query has no fallback and a runtime exception propagates to
		// the caller.
		lSubscriptionTypes = getSubscriptionTypes();

		for (SubscriptionType curSubscriptionType : lSubscriptionTypes) {
			if (!TextUtils.isEmpty(curSubscriptionType.mAmazonProductId)) {
				lProductIds.add(curSubscriptionType.mAmazonProductId);
			}
		}

		return lProductIds;
	}

	// Widget

	public static Widget getWidget(long iWidgetId) throws WidgetNotFoundException {
		Widget lWidget;
		RuntimeExceptionDao<Widget, Integer> lWidgetsDao;

		lWidgetsDao = DatabaseAdapter.getInstance().getWidgetsDao();
		// Same int narrowing of the id as the other lookups by id.
		lWidget = lWidgetsDao.queryForId((int) iWidgetId);

		if (lWidget == null) {
			throw new WidgetNotFoundException(iWidgetId);
		}
		return lWidget;
	}

	public static List<Widget> getWidgetsOfPage(long iPageId) {
		RuntimeExceptionDao<Widget, Integer> lWidgetsDao = DatabaseAdapter.getInstance().getWidgetsDao();
		// Returns every widget of the page regardless of type.
		return lWidgetsDao.queryForEq("page_id", iPageId);
	}

	public static List<HotzoneView> getHotzoneViewsOfPage(long iPageId) {
		List<HotzoneView> lHotzones = null;
		try {
			// Any failure while building either query or creating views is logged and yields an
			// empty list.
			lHotzones = queryHotzoneViewsOfPage(iPageId);
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: getHotzoneViewsOfPage ::" + e, e);
			lHotzones = new ArrayList<HotzoneView>();
		}
		return lHotzones;
	}

	/**
	 * Builds hotzones for a page in two passes: first one per widget control whose widget is on
	 * the page, then one per video widget on the page. The same widget query builder serves as a
	 * subquery in the first pass and is then reused as the main query in the second.
	 */
	private static List<HotzoneView> queryHotzoneViewsOfPage(long iPageId) throws SQLException {
		RuntimeExceptionDao<WidgetControl, Integer> lWidgetControlsDao = DatabaseAdapter.getInstance()
				.getWidgetControlsDao();
		QueryBuilder<WidgetControl, Integer> lWidgetControlsQB = lWidgetControlsDao.queryBuilder();

		QueryBuilder<Widget, Integer> lWidgetsQB = getWidgetQueryBuilderForPage(iPageId);

		// The widget builder selects only ids filtered by page, so this becomes an IN subquery
		// over the page's widget ids.
		lWidgetControlsQB.where().in("widget_id", lWidgetsQB);
		// The control query must run here, before the widget builder is reused below.
		List<WidgetControl> lWidgetControls = lWidgetControlsQB.query();

		// video widgets
		Where<Widget, Integer> where = lWidgetsQB.where();
		List<HotzoneView> lHotzones = getHotzoneViewsFromControls(lWidgetControls);

		// These columns are added to the id column already selected, so the video widgets carry
		// id, type, size and position.
		lWidgetsQB.selectColumns("type", "height", "width", "x", "y");
		where.and(where.eq("type", "video"), where.eq("page_id", iPageId));
		// Video hotzones are appended after the control hotzones, so the list keeps that order.
		lHotzones.addAll(getVideoHotzoneViews(lWidgetsQB.query()));
		return lHotzones;
	}

	/**
	 * Selects only the id column because callers use this builder as an IN subquery on widget_id.
	 */
	private static QueryBuilder<Widget, Integer> getWidgetQueryBuilderForPage(long iPageId) throws SQLException {
		RuntimeExceptionDao<Widget, Integer> lWidgetsDao = DatabaseAdapter.getInstance().getWidgetsDao();
		QueryBuilder<Widget, Integer> lWidgetsQB = lWidgetsDao.queryBuilder();
		lWidgetsQB.selectColumns("id");
		lWidgetsQB.where().eq("page_id", iPageId);
		return lWidgetsQB;
	}

	private static List<HotzoneView> getHotzoneViewsFromControls(List<WidgetControl> iWidgetControls) {
		List<HotzoneView> lHotzones = new ArrayList<HotzoneView>();
		for (WidgetControl curWidgetControl : iWidgetControls) {
			tryAddHotzoneViewToHotzones(lHotzones, curWidgetControl);
		}
		return lHotzones;
	}

	/**
	 * A control whose HotzoneView cannot be created because its widget is missing is logged and
	 * left out; the rest are kept.
	 */
	private static void tryAddHotzoneViewToHotzones(List<HotzoneView> lHotzones, WidgetControl curWidgetControl) {
		try {
			lHotzones.add(HotzoneView.createHotzoneView(curWidgetControl));
		} catch (WidgetNotFoundException e) {
			Log.e(LOG_TAG, ":: tryAddHotzoneViewToHotzones ::", e);
		}
	}

	private static List<HotzoneView> getVideoHotzoneViews(List<Widget> iVideoWidgets) {
		ArrayList<HotzoneView> lHotzones = new ArrayList<HotzoneView>();
		for (Widget curVideoWidget : iVideoWidgets) {
			// Each video widget becomes one hotzone view, with no failure handling.
			lHotzones.add(HotzoneView.createVideoHotzoneView(curVideoWidget));
		}
		return lHotzones;
	}

	// WidgetControl

	public static List<WidgetControl> getWidgetControlsWithIconOfPage(long iPageId) {
		List<WidgetControl> lWidgetControls = null;
		try {
			// Failures are logged and replaced by an empty list.
			lWidgetControls = queryWidgetControlsWithIconOfPage(iPageId);
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: queryWidgetControlsWithIconOfPage ::" + e, e);
			lWidgetControls = new ArrayList<WidgetControl>();
		}
		return lWidgetControls;
	}

	/**
	 * Returns controls of the page's widgets that have a non-empty icon.
	 */
	private static List<WidgetControl> queryWidgetControlsWithIconOfPage(long iPageId) throws SQLException {
		RuntimeExceptionDao<WidgetControl, Integer> lWidgetControlsDao = DatabaseAdapter.getInstance()
				.getWidgetControlsDao();
		QueryBuilder<WidgetControl, Integer> lWidgetControlsQB = lWidgetControlsDao.queryBuilder();
		QueryBuilder<Widget, Integer> lWidgetsQB = getWidgetQueryBuilderForPage(iPageId);

		Where<WidgetControl, Integer> where = lWidgetControlsQB.where();
		where.and(where.in("widget_id", lWidgetsQB), where.not().eq("icon", ""));
		return lWidgetControlsQB.query();
	}

	/**
	 * Selects only page ids so the result can serve as an IN subquery on page_id.
	 */
	private static QueryBuilder<Page, Integer> createPagesQueryBuilderForEdition(long iEditionId) throws SQLException {
		RuntimeExceptionDao<Page, Integer> lPagesDao = DatabaseAdapter.getInstance().getPagesDao();
		QueryBuilder<Page, Integer> lPagesQB = lPagesDao.queryBuilder();
		lPagesQB.selectColumns("id");
		lPagesQB.where().eq("edition_id", iEditionId);
		return lPagesQB;
	}

	// ImageWidget

	public static List<Widget> getImageWidgetsOfEdition(long iEditionId) {
		List<Widget> lImageWidgets = null;

		try {
			lImageWidgets = queryImageWidgetsOfEdition(iEditionId);
		} catch (SQLException e) {
			Log.e(LOG_TAG, ":: getImageWidgetsOfEdition ::" + e, e);
			lImageWidgets = new ArrayList<Widget>();
		}
		return lImageWidgets;
	}

	/**
	 * Catches every exception because the disk filter can also throw EditionNotFoundException or
	 * PageNotFoundException while resolving file paths.
	 */
	public static List<Widget> getImageWidgetsOnDiskOfEdition(long iEditionId) {
		ArrayList<Widget> lImageWidgets = null;
		try {
			lImageWidgets = getImageWidgetsOnDisk(queryImageWidgetsOfEdition(iEditionId));
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: getImageWidgetsOnDiskOfEdition ::" + e, e);
			lImageWidgets = new ArrayList<Widget>();
		}
		return lImageWidgets;
	}

	private static List<Widget> queryImageWidgetsOfEdition(long iEditionId) throws SQLException {
		RuntimeExceptionDao<Widget, Integer> lWidgetsDao = DatabaseAdapter.getInstance().getWidgetsDao();
		QueryBuilder<Widget, Integer> lWidgetsQB = lWidgetsDao.queryBuilder();
		QueryBuilder<Page, Integer> lPagesQB = createPagesQueryBuilderForEdition(iEditionId);

		// Image widgets of an edition are found through their pages: page_id must be among the
		// edition's page ids and the type must equal image.
		Where<Widget, Integer> where = lWidgetsQB.where();
		where.and(where.in("page_id", lPagesQB), where.eq("type", "image"));
		return lWidgetsQB.query();
	}

	/**
	 * Keeps, in query order, only widgets whose file path exists on disk; the first path that
	 * fails to resolve aborts the whole filter with an exception.
	 */
	private static ArrayList<Widget> getImageWidgetsOnDisk(List<Widget> iAllImageWidgets) throws EditionNotFoundException, PageNotFoundException {
		ArrayList<Widget> lResultImageWidgets = new ArrayList<Widget>();

		for (Widget curImageWidget : iAllImageWidgets) {
			if (FileHelper.isExisting(curImageWidget.getFilePath())) {
				lResultImageWidgets.add(curImageWidget);
			}
		}
		return lResultImageWidgets;
	}

	/**
	 * Returns a list of zero or one widget: empty when the widget is missing, has no file on disk
	 * or its path cannot be resolved. The widget's type is not checked.
	 */
	public static List<Widget> getImageWidgetOnDisk(long iWidgetId) {
		ArrayList<Widget> lImageWidget = new ArrayList<Widget>();
		try {
			Widget lWidget = getWidget(iWidgetId);
			if (FileHelper.isExisting(lWidget.getFilePath())) {
				lImageWidget.add(lWidget);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: getImageWidgetsOnDiskOfEdition ::" + e, e);
			lImageWidget = new ArrayList<Widget>();
		}

		return lImageWidget;
	}

	// Page

	public static List<Page> getPagesOfEdition(long iEditionId) {
		List<Page> lPages = null;
		try {
			lPages = queryPagesOfEdition(iEditionId);
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: getPagesOfEdition ::" + e, e);
			lPages = new ArrayList<Page>();
		}
		return lPages;
	}

	private static List<Page> queryPagesOfEdition(long iEditionId) throws SQLException {
		RuntimeExceptionDao<Page, Integer> lPagesDao = DatabaseAdapter.getInstance().getPagesDao();
		QueryBuilder<Page, Integer> lPagesQB = lPagesDao.queryBuilder();
		lPagesQB.where().eq("edition_id", iEditionId);
		// Pages come back in ascending position order, the order in which the edition is laid out.
		lPagesQB.orderBy("position", true);
		return lPagesQB.query();
	}

	public static Page getPage(long iPageId) throws PageNotFoundException {
		Page lPage;
		RuntimeExceptionDao<Page, Integer> lPagesDao;

		lPagesDao = DatabaseAdapter.getInstance().getPagesDao();
		// Same int narrowing of the id as the other lookups by id.
		lPage = lPagesDao.queryForId((int) iPageId);

		if (lPage == null) {
			throw new PageNotFoundException(iPageId);
		}
		return lPage;
	}

	// WidgetControl

	public static List<WidgetControl> getWidgetControlsOfWidget(long iWidgetId) {
		RuntimeExceptionDao<WidgetControl, Integer> lWidgetControlsDao = DatabaseAdapter.getInstance()
				.getWidgetControlsDao();
		// Returns all controls of one widget, possibly none.
		return lWidgetControlsDao.queryForEq("widget_id", iWidgetId);
	}

	// Edition

	public static void createOrUpdateEditionWithCurrentPage(Edition iEdition) {
		// Inserts the edition when it is new; otherwise replaces the stored row but keeps the
		// reader's current page from the stored copy.
		RuntimeExceptionDao<Edition, Integer> lEditionsDao = DatabaseAdapter.getInstance().getEditionsDao();
		Edition lEditionFromDatabase = lEditionsDao.queryForId((int) iEdition.mId);

		// if edition does not exists, create, else save current page from old
		// edition
		if (lEditionFromDatabase == null) {
			lEditionsDao.create(iEdition);
		} else {
			// The current page is copied onto the incoming object before the update, because the
			// update writes every field and would otherwise reset the saved page.
			trySetCurrentPageToEdition(iEdition, lEditionFromDatabase);
			lEditionsDao.update(iEdition);
		}
	}

	private static void trySetCurrentPageToEdition(Edition iEdition, Edition lEditionFromDatabase) {
		try {
			Page lCurrentPage = lEditionFromDatabase.getCurrentPage();
			iEdition.setCurrentPage(lCurrentPage);
		} catch (PageNotFoundException e) {
			// Only the message is logged, and the incoming edition keeps whatever current page it
			// already had.
			Log.e(LOG_TAG, ":: trySetCurrentPageToEdition ::" + e.getMessage());
		}
	}

	public static Edition getEdition(long iEditionId) throws EditionNotFoundException {
		Edition lEdition;
		RuntimeExceptionDao<Edition, Integer> lEditionDao;

		lEditionDao = DatabaseAdapter.getInstance().getEditionsDao();
		// Same int narrowing of the id as the other lookups by id.
		lEdition = lEditionDao.queryForId((int) iEditionId);

		if (lEdition == null) {
			throw new EditionNotFoundException(iEditionId);
		}
		return lEdition;
	}

	/**
	 * Falls back to the start index when the edition is not stored. For a stored edition whose
	 * current page is a payment page, Integer.MAX_VALUE is returned; otherwise the edition
	 * decides, with the start index passed along as its default.
	 */
	public static int getLastSelectedPageIndex(long iEditionId, int istartPageIndex) {
		int lLastSelectedPageIndex = istartPageIndex;
		RuntimeExceptionDao<Edition, Integer> lEditionsDao = DatabaseAdapter.getInstance().getEditionsDao();
		Edition lEdition = lEditionsDao.queryForId((int) iEditionId);

		if (lEdition != null) {
			if (lEdition.isCurPagePayment()) {
				// Integer.MAX_VALUE is returned in place of any real page index, a value no page
				// position reaches.
				lLastSelectedPageIndex = Integer.MAX_VALUE;
			} else {
				lLastSelectedPageIndex = lEdition.getCurrentPageIndex(lLastSelectedPageIndex);
			}
		}

		return lLastSelectedPageIndex;
	}

	public static void setLastSelectedPageIndex(long iEditionId, int iLastSelectedPageIndex) {
		RuntimeExceptionDao<Edition, Integer> lEditionsDao = DatabaseAdapter.getInstance().getEditionsDao();
		Edition lEdition = lEditionsDao.queryForId((int) iEditionId);

		// Silently does nothing when the edition is not stored.
		if (lEdition != null) {
			lEdition.setCurrentPage(iLastSelectedPageIndex);
			lEditionsDao.update(lEdition);
		}
	}

	// AUXILIARLY

	public static boolean areCoversInDatabase() {
		RuntimeExceptionDao<Cover, Integer> lCoversDao = DatabaseAdapter.getInstance().getCoversDao();
		// Counts rows rather than loading covers.
		return (lCoversDao.countOf() > 0);
	}

	public static boolean isEditionInDatabase(long iEditionId) {
		RuntimeExceptionDao<Edition, Integer> lEditionsDao = DatabaseAdapter.getInstance().getEditionsDao();
		return (lEditionsDao.queryForId((int) iEditionId) != null);
	}

	/**
	 * Writes only when the flag actually changes, avoiding an update for covers already marked as
	 * seen.
	 */
	public static void updateCoverNotNew(Cover iCover) {
		if (iCover.mIsNew) {
			iCover.mIsNew = false;
			updateCover(iCover);
		}
	}

	public static void createOrUpdateCategory(Category iCategory) {
		RuntimeExceptionDao<Category, Integer> lCategoriesDao = DatabaseAdapter.getInstance().getCategoriesDao();
		Category lCategoryFromDatabase = lCategoriesDao.queryForId((int) iCategory.mId);

		// New categories are inserted as given, including their covers-initialized flag.
		if (lCategoryFromDatabase == null) {
			lCategoriesDao.create(iCategory);
		} else {
			// do not override category.areCoversInitialized
			iCategory.mAreCoversInitialized = lCategoryFromDatabase.mAreCoversInitialized;
			// The flag was copied from the stored row just before this update, so the update keeps
			// it while every other field comes from the incoming object.
			lCategoriesDao.update(iCategory);
		}
	}

	public static void updateCategory(Category iCategory) {
		RuntimeExceptionDao<Category, Integer> lCategoriesDao = DatabaseAdapter.getInstance().getCategoriesDao();
		// Writes every mapped field of the object over the row with the same id.
		lCategoriesDao.update(iCategory);
	}

	public static SubscriptionType getSubscriptionType(long iSubscriptionTypeId) throws SubscriptionTypeNotFoundException {
		RuntimeExceptionDao<SubscriptionType, Integer> lSubscriptionTypesDao = DatabaseAdapter.getInstance()
				.getSubscriptionTypesDao();
		// Same int narrowing of the id as the other lookups by id.
		SubscriptionType lSubscriptionType = lSubscriptionTypesDao.queryForId((int) iSubscriptionTypeId);

		if (lSubscriptionType == null) {
			throw new SubscriptionTypeNotFoundException(iSubscriptionTypeId);
		}
		return lSubscriptionType;
	}

	public static long getEditionIdOfPage(long iPageId) throws EditionNotFoundException {
		try {
			// queryRawValue returns the first column of the result as a long; any exception is
			// replaced by EditionNotFoundException, which drops the original cause.
			return DatabaseAdapter.getInstance().getPagesDao().queryRawValue("SELECT edition_id FROM pages WHERE id = " + iPageId);
		} catch (Exception e) {
			throw new EditionNotFoundException();
		}
	}

	public static long getPageIdOfBookmark(long iBookmarkId) throws BookmarkNotFoundException {
		try {
			// Same pattern as the page lookup: any failure becomes BookmarkNotFoundException
			// without the original cause.
			return DatabaseAdapter.getInstance().getBookmarksDao().queryRawValue("SELECT page_id FROM bookmarks WHERE id = " + iBookmarkId);
		} catch (Exception e) {
			throw new BookmarkNotFoundException();
		}
	}

	public static long getPagesCountOfEdition(long iEditionId) {
		long lPagesCount = 0;
		try {
			lPagesCount = queryPagesCountOfEdition(iEditionId);
		} catch (SQLException e) {
			// A failed count is reported as 0 pages, the same as an edition with no pages.
			lPagesCount = 0;
		}
		return lPagesCount;
	}

	private static long queryPagesCountOfEdition(long iEditionId) throws SQLException {
		RuntimeExceptionDao<Page, Integer> lPagesDao = DatabaseAdapter.getInstance().getPagesDao();
		QueryBuilder<Page, Integer> lPagesQB = lPagesDao.queryBuilder();
		lPagesQB.where().eq("edition_id", iEditionId);
		// countOf on the builder counts only rows matching the edition filter.
		return lPagesQB.countOf();
	}

	public static boolean isCategoryInDatabase(long iCategoryId) {
		RuntimeExceptionDao<Category, Integer> lCategoriesDao;
		Category lCategory;

		lCategoriesDao = DatabaseAdapter.getInstance().getCategoriesDao();
		// Same int narrowing of the id as the other lookups by id.
		lCategory = lCategoriesDao.queryForId((int) iCategoryId);

		return (lCategory != null);
	}

	public static void deleteBookmarks(long iEditionId) {
		RuntimeExceptionDao<Bookmark, Integer> lBookmarksDao = DatabaseAdapter.getInstance().getBookmarksDao();
		// Only the rows are deleted; unlike deleteBookmark, deleteResource is not called for these
		// bookmarks.
		List<Bookmark> lBookmarks = lBookmarksDao.queryForEq("edition_id", iEditionId);
		lBookmarksDao.delete(lBookmarks);
	}

	public static void deleteAllBookmarks() throws SQLException {
		ConnectionSource lConnectionSource = DatabaseAdapter.getInstance().getBookmarksDao().getConnectionSource();
		// clearTable removes every bookmark row in one statement; bookmark resources are not
		// touched and any failure reaches the caller as SQLException.
		TableUtils.clearTable(lConnectionSource, Bookmark.class);
	}

	public static void updateCoverWithEditionJsonUrl(long iEditionId, String iEditionJsonUrl) throws CoverNotFoundException {
		// A missing cover throws before anything is changed.
		Cover lCover = getCover(iEditionId);
		lCover.mEditionJsonUrl = iEditionJsonUrl;
		updateCover(lCover);
	}

	public static void updateCover(Cover iCover) {
		RuntimeExceptionDao<Cover, Integer> lCoversDao = DatabaseAdapter.getInstance().getCoversDao();
		// update writes all mapped fields, so any unsaved changes on the object are stored too.
		lCoversDao.update(iCover);
	}

	public static List<Subscription> getUserSubscriptionsOfStoreType(int iStoreType) {
		RuntimeExceptionDao<Subscription, Integer> lSubscriptionsDao = DatabaseAdapter.getInstance()
				.getSubscriptionsDao();
		// Matches subscriptions whose store_type column equals the given integer.
		return lSubscriptionsDao.queryForEq("store_type", iStoreType);
	}

	public static void deleteLastPages() {
		RuntimeExceptionDao<Edition, Integer> lEditionsDao = DatabaseAdapter.getInstance().getEditionsDao();
		List<Edition> lEditions = lEditionsDao.queryForAll();
		for (Edition curEdition : lEditions) {
			// Every stored edition gets current page 0, and each one is written back with its own
			// update call.
			curEdition.setCurrentPage(0);
			lEditionsDao.update(curEdition);
		}
	}

	public static List<Cover> getPromotedCovers() {
		RuntimeExceptionDao<Cover, Integer> lCoversDao = DatabaseAdapter.getInstance().getCoversDao();
		// Matches only rows whose is_promoted column is true.
		return lCoversDao.queryForEq("is_promoted", true);
	}

	public static boolean hasPromotedCovers() {
		RuntimeExceptionDao<Cover, Integer> lCoversDao = DatabaseAdapter.getInstance().getCoversDao();
		// Loads the matching rows just to test whether any exist.
		return !lCoversDao.queryForEq("is_promoted", true).isEmpty();
	}
}
