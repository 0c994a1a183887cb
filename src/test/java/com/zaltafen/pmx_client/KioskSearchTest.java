/*
 * Drives the kiosk toolbar search end to end. A phrase typed into the search field is submitted
 * with the search editor action, the test waits for rows in the sticky-header results list, and
 * the first result is clicked through into the reader. Connectivity is then cut through the shadow
 * ConnectivityManager, and the same search runs again from the search icon against what is on
 * disk. startKiosk and latestToast come from the other kiosk tests. assertBold checks the single
 * bold span that UiUtils.setTextBold puts over a phrase.
 */
package com.zaltafen.pmx_client;

import static com.zaltafen.pmx_client.KioskStartTest.startKiosk;
import static com.zaltafen.pmx_client.KioskAccountTest.latestToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.fragments.SearchResultsFragment;
import com.zaltafen.pmx_client.utils.UiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Search all editions from the kiosk toolbar, online and on disk, and open a result. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class KioskSearchTest {

    @Test
    public void onlineResultOpensTheReaderAndOfflineSearchFindsTheOpenedEdition() throws Exception {
        MainActivity main = startKiosk();
        EditText input = main.findViewById(R.id.kiosk_toolbar_search_input);
        input.setText("bridge");
        // The IME search action, not a button, submits the phrase that was just set.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waits for two rows, one per edition that matches online, which is what the filter title
        // then reports.
        ListView list = waitForResults(main, 2);
        AppHost.saveScreen(main, "kiosk-search-online");
        assertEquals("2 RESULTS IN 2 EDITIONS", filterTitle(main));
        // The first row's text must carry exactly one bold span lying exactly over "bridge",
        // matched without regard to case.
        assertBold((Spanned) ((TextView) list.getChildAt(0).findViewById(R.id.search_results_row_text)).getText(), "bridge");

        // Clicking row 0 starts the reader. Its intent carries the cover and the hit as JSON
        // strings, so substrings are checked for edition 102 and text widget 10211.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent readerIntent = AppHost.nextStarted(ReaderActivity.class, 5000);
        assertTrue(readerIntent.getStringExtra("cover").contains("\"id\":102"));
        assertTrue(readerIntent.getStringExtra("search_result").contains("\"text_widget_id\":10211"));
        Activity reader = AppHost.startActivity(readerIntent);
        // Waits up to 20 seconds for the database to hold widgets of page 1021, so the opened
        // edition is stored before the network is removed.
        assertTrue(AppHost.idleUntil(() -> !DatabaseHelper.getWidgetsOfPage(1021).isEmpty(), 20000));
        AppHost.idleFor(1000);
        AppHost.saveScreen(reader, "kiosk-reader-from-search");
        reader.finish();

        // A null active network makes the app see no connection. The icon then searches again with
        // "bridge" still in the field, finds only the opened edition, and shows the offline toast.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.onClickSearchIcon(main.findViewById(R.id.kiosk_toolbar_search_icon));
        waitForResults(main, 1);
        AppHost.saveScreen(main, "kiosk-search-offline");
        assertEquals("1 RESULTS IN 1 EDITIONS", filterTitle(main));
        assertEquals(main.getString(R.string.toast_offline_search), latestToast());
    }

    @Test
    public void phraseOfTwoCharactersIsRefused() throws Exception {
        MainActivity main = startKiosk();
        EditText input = main.findViewById(R.id.kiosk_toolbar_search_input);
        input.setText("ab");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(main.getString(R.string.toast_search_phrase_not_valid), latestToast());
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.middle_menu_fragment) instanceof SearchResultsFragment);
    }

    /** Search rows start with "...", so only the reader's preview footer ("3 more pages") has it at 0. */
    @Test
    public void phraseAtTheStartIsBolded() {
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        text.setText("bridge of the harbour");
        UiUtils.setTextBold(text, "bridge");
        assertBold((Spanned) text.getText(), "bridge");
        // Mixed-case phrase: assertBold lowercases the text, so "night trains" is found at 0 and
        // the span must cover [0, 12).
        text.setText("Night trains return to the northern line");
        UiUtils.setTextBold(text, "Night trains");
        assertBold((Spanned) text.getText(), "night trains");
    }

    private static String filterTitle(MainActivity main) {
        return ((TextView) main.findViewById(R.id.kiosk_filter_title)).getText().toString();
    }

    /**
     * Polls until the wrapped ListView has exactly count child views, for at most 15 seconds. The
     * idleUntil result is ignored, so a timeout shows up only in the caller's later assertions.
     */
    private static ListView waitForResults(MainActivity main, int count) {
        AppHost.idleUntil(() -> {
            StickyListHeadersListView list = main.findViewById(R.id.search_results_list);
            return list != null && list.getWrappedList().getChildCount() == count;
        }, 15000);
        // The list is looked up again because it may not have existed when polling began.
        return ((StickyListHeadersListView) main.findViewById(R.id.search_results_list)).getWrappedList();
    }

    /**
     * Callers pass the phrase in lower case, so its first occurrence in the lowercased text gives
     * the start. Example: in "bridge of the harbour" start is 0, so the one bold StyleSpan must
     * span exactly [0, 6).
     */
    private static void assertBold(Spanned text, String phrase) {
        int start = text.toString().toLowerCase().indexOf(phrase);
        StyleSpan[] spans = text.getSpans(start, start + phrase.length(), StyleSpan.class);
        assertEquals(1, spans.length);
        assertEquals(Typeface.BOLD, spans[0].getStyle());
        assertEquals(start, text.getSpanStart(spans[0]));
        assertEquals(start + phrase.length(), text.getSpanEnd(spans[0]));
    }
}
