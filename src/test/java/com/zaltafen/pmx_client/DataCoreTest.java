/*
 * Drives the data layer through the updaters and helpers against a local content server that is
 * restarted before each test, then checks what ended up in the preferences, ServerUrlHolder,
 * ETagCache and the database. update attaches an UpdateListener that records which callback fired,
 * starts the request and runs the main looper through AppHost.idleUntil until a result appears;
 * createAccount does the same for the account request. Results are compared as strings built by
 * categories, covers and assertPaging, so a change in the stored values or in the order of paged
 * covers fails the test.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.updaters.BaseUpdater;
import com.zaltafen.pmx_client.updaters.CoversUpdater;
import com.zaltafen.pmx_client.updaters.NextCoversUpdater;
import com.zaltafen.pmx_client.updaters.ProfileUpdater;
import com.zaltafen.pmx_client.utils.AccountHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.tools.ETagCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.ContentServer;

/**
 * The data core against the stand-in server: account, profile, covers paging and the ETag rules,
 * through the updaters and helpers the activities use.
 */
@RunWith(RobolectricTestRunner.class)
public class DataCoreTest {
    /**
     * Every URL the server hands out starts with this prefix, so the expected URLs are built from
     * it.
     */
    private static final String BASE = ContentServer.BASE_URL;

    @Before
    public void setUp() throws Exception {
        // Restarts the server, so no purchases or posted bodies carry over from earlier tests.
        AppHost.start();
    }

    @Test
    public void accountCreationStoresTokenAndLaterStartsUpdateIt() throws Exception {
        // The number of POSTs to "account" so far is the baseline for the count checked at the
        // end.
        int created = ContentServer.start().getPostedBodies("account").size();
        createAccount();
        String token = PreferencesHelper.getAuthToken();
        assertFalse(token.isEmpty());
        assertEquals(token, ServerHelper.getAuthToken());
        assertEquals(BASE + "login", ServerUrlHolder.getLoginUrl());

        createAccount();
        assertEquals(token, PreferencesHelper.getAuthToken());
        // Across both calls exactly one more POST to "account" is expected: the second call keeps
        // the stored token instead of posting another account.
        assertEquals(created + 1, ContentServer.start().getPostedBodies("account").size());
    }

    @Test
    public void profileStoresCategoriesPromotedCoversAndApiUrls() throws Exception {
        createAccount();
        assertEquals("updated", update(new ProfileUpdater(null)));
        // Category 0 is the all-categories entry using the plain covers URL; the others use
        // categories/<id>/covers.
        assertEquals("[0 All categories " + BASE + "covers, 1 News " + BASE + "categories/1/covers, 2 Travel " + BASE
                + "categories/2/covers, 3 Science " + BASE + "categories/3/covers]", categories());
        // covers sorts its entries, so the order of the promoted covers is not checked here.
        assertEquals("[101 " + BASE + "editions/101, 103 " + BASE + "editions/103]",
                covers(DatabaseHelper.getPromotedCovers()));
        assertEquals(BASE + "search", ServerUrlHolder.getSearchUrl());
        assertEquals(BASE + "vouchers", ServerUrlHolder.getVoucherUrl());
        // The ApiUrls from the profile feed these getters; push_tokens is the path behind the GCM
        // register URL.
        assertEquals(BASE + "push_tokens", ServerUrlHolder.getGCMRegisterIdUrl());
        assertEquals(BASE + "login", ServerUrlHolder.getLoginUrl());
        assertTrue(PreferencesHelper.isOnlineSearchEnabled());
    }

    @Test
    public void coversArePagedThroughTheNextLinks() throws Exception {
        // No account is created first; the profile alone supplies category 0.
        update(new ProfileUpdater(null));
        Category all = DatabaseHelper.getCategory(0);
        assertEquals("updated", update(new CoversUpdater(all, null)));
        // Page 1 of 3: the next link points at page=2 and four covers are stored, checked in
        // database order without sorting.
        assertPaging(1, BASE + "covers?page=2", "[104, 106, 103, 101]");
        assertEquals("updated", update(new NextCoversUpdater(all, null)));
        // Each later page inserts its cover among the stored ones rather than at the end: page 2
        // adds 102 before 101, and page 3 adds 105 before 101.
        assertPaging(2, BASE + "covers?page=3", "[104, 106, 103, 102, 101]");
        assertEquals("updated", update(new NextCoversUpdater(all, null)));
        // The last page has no next link: the kiosk stops at current page == total pages.
        assertPaging(3, null, "[104, 106, 103, 102, 105, 101]");
    }

    @Test
    public void repeatedProfileRequestIsNotModifiedAndChangesNothing() throws Exception {
        assertEquals("updated", update(new ProfileUpdater(null)));
        Category news = DatabaseHelper.getCategory(1);
        // A local change to a stored row, so the second answer can be shown to leave the database
        // untouched.
        news.mName = "Kept";
        DatabaseHelper.updateCategory(news);
        String stored = categories() + covers(DatabaseHelper.getCovers());
        // The second request sends the stored ETag, and the test expects onNothingDidChange rather
        // than a new update.
        assertEquals("unchanged", update(new ProfileUpdater(null)));
        assertEquals(stored, categories() + covers(DatabaseHelper.getCovers()));
    }

    @Test
    public void failedRequestRemovesTheETag() throws Exception {
        update(new ProfileUpdater(null));
        // The profile's ETag is stored under the base URL, the URL of the profile request.
        assertNotNull(ETagCache.getETag(BASE));
        // With the server down the request cannot connect; finally restarts the server so the
        // following steps still have it.
        ContentServer.stop();
        try {
            assertTrue(update(new ProfileUpdater(null)).startsWith("failed"));
        } finally {
            ContentServer.start();
        }
        // After the failure no ETag is left, so the next request is a full one and reports updated
        // rather than unchanged.
        assertNull(ETagCache.getETag(BASE));
        assertEquals("updated", update(new ProfileUpdater(null)));
    }

    /** Runs the updater as the activities do and returns which listener call ended it. */
    static <T> String update(BaseUpdater<T> updater) {
        // A one-element array, so the anonymous listener can store the outcome for the caller.
        final String[] outcome = new String[1];
        updater.setUpdateListener(new UpdateListener<T>() {
            public void onJsonParsed(T result) { }
            public void onDatabaseUpdated(T result) { outcome[0] = "updated"; }
            public void onDatabaseUpdateFailed() { outcome[0] = "persisting failed"; }
            public void onResponseFailed(String message) { outcome[0] = "failed: " + message; }
            public void onNothingDidChange() { outcome[0] = "unchanged"; }
        });
        updater.requestUpdate();
        // Waits up to 20 seconds while the looper runs; a listener that never fires fails the test
        // here instead of hanging it.
        assertTrue(AppHost.idleUntil(() -> outcome[0] != null, 20000));
        return outcome[0];
    }

    /** The splash screen's account request. */
    static void createAccount() {
        // Null means no answer yet; true or false records which callback fired.
        final Boolean[] created = new Boolean[1];
        AccountHelper.handleCreateAccountRequest(RuntimeEnvironment.getApplication(), new AccountCreationListener() {
            public void onAccountCreatedOrUpdated() { created[0] = true; }
            public void onAccountCreationFailed() { created[0] = false; }
        });
        assertTrue(AppHost.idleUntil(() -> created[0] != null, 20000));
        assertTrue(created[0]);
    }

    private static void assertPaging(int page, String nextUrl, String coverIds) throws Exception {
        Category stored = DatabaseHelper.getCategory(0);
        assertEquals(page, stored.mCurrentPageNumber);
        // Every paging step expects the server's total of 3 pages.
        assertEquals(3, stored.mTotalPages);
        if (nextUrl != null) {
            assertEquals(nextUrl, stored.mNextCoversUrl);
        }
        List<Long> ids = new ArrayList<>();
        for (Cover cover : DatabaseHelper.getCovers()) {
            ids.add(cover.mEditionId);
        }
        assertEquals(coverIds, ids.toString());
    }

    private static String categories() {
        List<String> categories = new ArrayList<>();
        for (Category category : DatabaseHelper.getCategories()) {
            categories.add(category.mId + " " + category.mName + " " + category.mCoversUrl);
        }
        return categories.toString();
    }

    private static String covers(List<Cover> covers) {
        List<String> list = new ArrayList<>();
        for (Cover cover : covers) {
            list.add(cover.mEditionId + " " + cover.mEditionRequestUrl);
        }
        // Sorted, so the comparison does not depend on the order the database returns.
        Collections.sort(list);
        return list.toString();
    }
}
