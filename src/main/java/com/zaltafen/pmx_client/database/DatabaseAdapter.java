/*
 * Owns the app's single ORMLite-backed SQLite database: it creates or upgrades the schema and
 * hands out one cached DAO per entity. getInstance lazily builds the adapter, whose constructor
 * creates the private DatabaseOpenHelper and opens the database at once, so onCreate or onUpgrade
 * run during that first call. The helper holds the DAO fields, and the adapter's getters fill them
 * on first request and reuse them afterwards. Upgrades call back into the adapter's getCoversDao,
 * which reads mHelper, so the helper must be assigned before the database is first opened.
 */
package com.zaltafen.pmx_client.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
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

import java.sql.SQLException;

public class DatabaseAdapter {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases with the stored
     * version as oldVersion, so each increase needs a matching block in handleDatabaseUpgrade.
     */
    private final static int DATABASE_VERSION = 3;
    private final static String DATABASE_NAME = "pressmatrix_v2.db";

    private final static String LOG_TAG = DatabaseAdapter.class.getSimpleName();

    private final DatabaseOpenHelper mHelper;
    /**
     * This is created on the first getInstance call and then reused, so the whole app shares one
     * helper and one set of cached DAOs.
     */
    private static DatabaseAdapter mInstance;



    /**
     * This is a non-static inner class so that handleDatabaseUpgrade can call the enclosing
     * adapter's getCoversDao while an upgrade is running.
     */
    private class DatabaseOpenHelper extends OrmLiteSqliteOpenHelper {


        /**
         * Each DAO field stays null until the matching getter in the outer class first requests it
         * from the helper; after that, the cached instance is returned.
         */
        private RuntimeExceptionDao< Cover, Integer > mCoversDao = null;
        private RuntimeExceptionDao< Category, Integer > mCategoriesDao = null;
        private RuntimeExceptionDao< SubscriptionType, Integer > mSubscriptionTypesDao = null;
        private RuntimeExceptionDao< CategoryId, Integer > mCategoryIdsDao = null;
        private RuntimeExceptionDao< SpecialInterest, Integer > mSpecialInterestsDao = null;
        private RuntimeExceptionDao< Subscription, Integer > mSubscriptionsDao = null;
        private RuntimeExceptionDao< Profile, Integer > mProfileDao = null;
        private RuntimeExceptionDao< Bookmark, Integer > mBookmarksDao = null;
        private RuntimeExceptionDao< Edition, Integer > mEditionsDao = null;
        private RuntimeExceptionDao< Page, Integer> mPagesDao = null;
        private RuntimeExceptionDao< Widget, Integer > mWidgetsDao = null;
        private RuntimeExceptionDao< WidgetControl, Integer > mWidgetControlsDao = null;
        private RuntimeExceptionDao< ExternalLink, Integer > mExternalLinksDao = null;


        public DatabaseOpenHelper( Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
            // R.raw.ormlite_config is ORMLite's generated table configuration, which lets it build
            // DAOs without scanning the model annotations at runtime.
            super(context, databaseName, factory, databaseVersion, R.raw.ormlite_config );
        }


        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
            // Tables are created in this order inside one try block. A SQLException on any table
            // is logged, the remaining tables are skipped, and onCreate still returns normally.
            try {
                TableUtils.createTable(connectionSource, Cover.class);
                TableUtils.createTable(connectionSource, Category.class);
                TableUtils.createTable(connectionSource, SubscriptionType.class);
                TableUtils.createTable(connectionSource, CategoryId.class);
                TableUtils.createTable(connectionSource, SpecialInterest.class);
                TableUtils.createTable(connectionSource, Subscription.class);
                TableUtils.createTable(connectionSource, Profile.class);
                TableUtils.createTable(connectionSource, Bookmark.class);
                TableUtils.createTable(connectionSource, Edition.class);
                TableUtils.createTable(connectionSource, Page.class);
                TableUtils.createTable(connectionSource, Widget.class);
                TableUtils.createTable(connectionSource, WidgetControl.class);
                TableUtils.createTable(connectionSource, ExternalLink.class);
            } catch (SQLException e) {
                Log.e(LOG_TAG, ":: onCreate ::" + e.getMessage(), e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
            Log.i(LOG_TAG, "upgrading database from " + oldVersion + " to " + newVersion);
            tryHandleDatabaseUpgrade(connectionSource, oldVersion);
        }

        private void tryHandleDatabaseUpgrade(ConnectionSource connectionSource, int oldVersion) {
            // The exception is not rethrown, so onUpgrade returns normally and SQLiteOpenHelper
            // stores newVersion even if a step failed part way.
            try {
                handleDatabaseUpgrade(connectionSource, oldVersion);
            }catch ( SQLException e ) {
                Log.e(LOG_TAG, ":: tryHandleDatabaseUpgrade ::", e);
            }
        }

        private void handleDatabaseUpgrade(ConnectionSource connectionSource, int oldVersion) throws SQLException {
            // The steps are cumulative and checked in ascending order. From version 1 both blocks
            // run, from version 2 only the second, and from version 3 none.
            if ( oldVersion < 2 ) { // we need to create Subscription table & alter Cover table
                TableUtils.createTable(connectionSource, Subscription.class);
                // getCoversDao is the outer adapter's method; it works here only because mHelper
                // has already been assigned when the constructor opens the database.
                getCoversDao()
                        .executeRaw("ALTER TABLE covers ADD COLUMN edition_json_url VARCHAR;");
            }
            if ( oldVersion < 3 ) {
                getCoversDao()
                        .executeRaw("ALTER TABLE covers ADD COLUMN is_promoted VARCHAR;");
            }
        }
    }


    public static DatabaseAdapter getInstance() {
        // The first call builds the adapter, which creates or upgrades the database on the calling
        // thread. Later calls return the same instance, and PMXApplication's instance must already
        // exist before the first call.
        if (mInstance == null) {
            mInstance = new DatabaseAdapter();
        }

        return mInstance;
    }


    private DatabaseAdapter() {
        // mHelper must be set before the open call below, because an upgrade triggered by that
        // open reaches the DAOs through this field.
        mHelper = new DatabaseOpenHelper(PMXApplication.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
        // the database is otherwise created lazily on first access,
        // so force its creation (and any upgrade) here
        mHelper.getReadableDatabase().close();
    }


    /**
     * This delegates to SQLiteOpenHelper.getWritableDatabase, which opens the database if it is
     * not already open.
     */
    public SQLiteDatabase getWriteableDatabase() {
        return mHelper.getWritableDatabase();
    }


    /**
     * Every getter below follows the same lazy pattern: fetch the DAO from the helper once, cache
     * it in the helper's field, and return the cached one afterwards. RuntimeExceptionDao rethrows
     * SQLExceptions as runtime exceptions, so callers handle no checked exceptions.
     */
    public RuntimeExceptionDao< Cover, Integer > getCoversDao() {
        if ( mHelper.mCoversDao == null) {
            mHelper.mCoversDao = mHelper.getRuntimeExceptionDao( Cover.class );
        }
        return mHelper.mCoversDao;
    }

    public RuntimeExceptionDao< Category, Integer > getCategoriesDao() {
        if ( mHelper.mCategoriesDao == null) {
            mHelper.mCategoriesDao = mHelper.getRuntimeExceptionDao( Category.class );
        }
        return mHelper.mCategoriesDao;
    }

    public RuntimeExceptionDao< SubscriptionType, Integer > getSubscriptionTypesDao() {
        if ( mHelper.mSubscriptionTypesDao == null) {
            mHelper.mSubscriptionTypesDao = mHelper.getRuntimeExceptionDao( SubscriptionType.class );
        }
        return mHelper.mSubscriptionTypesDao;
    }

    public RuntimeExceptionDao< CategoryId, Integer > getCategoryIdsDao() {
        if ( mHelper.mCategoryIdsDao == null) {
            mHelper.mCategoryIdsDao = mHelper.getRuntimeExceptionDao( CategoryId.class );
        }
        return mHelper.mCategoryIdsDao;
    }

    public RuntimeExceptionDao< SpecialInterest, Integer > getSpecialInterestsDao() {
        if (mHelper.mSpecialInterestsDao == null) {
            mHelper.mSpecialInterestsDao = mHelper.getRuntimeExceptionDao( SpecialInterest.class );
        }
        return mHelper.mSpecialInterestsDao;
    }

    public RuntimeExceptionDao< Subscription, Integer > getSubscriptionsDao() {
        if (mHelper.mSubscriptionsDao == null) {
            mHelper.mSubscriptionsDao = mHelper.getRuntimeExceptionDao( Subscription.class );
        }
        return mHelper.mSubscriptionsDao;
    }

    public RuntimeExceptionDao< Profile, Integer> getProfileDao() {
        if ( mHelper.mProfileDao == null ) {
            mHelper.mProfileDao = mHelper.getRuntimeExceptionDao( Profile.class );
        }
        return mHelper.mProfileDao;
    }

    public RuntimeExceptionDao< Bookmark, Integer> getBookmarksDao() {
        if ( mHelper.mBookmarksDao == null ) {
            mHelper.mBookmarksDao = mHelper.getRuntimeExceptionDao( Bookmark.class );
        }
        return mHelper.mBookmarksDao;
    }

    public RuntimeExceptionDao< Edition, Integer> getEditionsDao() {
        if ( mHelper.mEditionsDao == null ) {
            mHelper.mEditionsDao = mHelper.getRuntimeExceptionDao( Edition.class );
        }
        return mHelper.mEditionsDao;
    }

    public RuntimeExceptionDao< Page, Integer> getPagesDao() {
        if ( mHelper.mPagesDao == null ) {
            mHelper.mPagesDao = mHelper.getRuntimeExceptionDao( Page.class );
        }
        return mHelper.mPagesDao;
    }

    public RuntimeExceptionDao< Widget, Integer> getWidgetsDao() {
        if ( mHelper.mWidgetsDao == null ) {
            mHelper.mWidgetsDao = mHelper.getRuntimeExceptionDao( Widget.class );
        }
        return mHelper.mWidgetsDao;
    }

    public RuntimeExceptionDao< WidgetControl, Integer> getWidgetControlsDao() {
        if ( mHelper.mWidgetControlsDao == null ) {
            mHelper.mWidgetControlsDao = mHelper.getRuntimeExceptionDao( WidgetControl.class );
        }
        return mHelper.mWidgetControlsDao;
    }

    /**
     * This is the last cached getter. A new entity needs a field, a getter like this one, a
     * createTable call in onCreate and an upgrade block for existing databases.
     */
    public RuntimeExceptionDao< ExternalLink, Integer> getExternalLinksDao() {
        if ( mHelper.mExternalLinksDao == null ) {
            mHelper.mExternalLinksDao = mHelper.getRuntimeExceptionDao( ExternalLink.class );
        }
        return mHelper.mExternalLinksDao;
    }


}
