/*
 * Opens editions the user does not own through ReaderToolbarTest's openReader and checks the
 * preview. The pager is shortened and ends in a payment page, and the menu footer counts the
 * locked pages. The payment page has collapsible panels for a store purchase, a voucher and a
 * login. A cancelled purchase posts nothing and leaves the edition a preview, while a voucher or a
 * login reloads the full edition. expandPaymentPanel jumps to the payment page, which is item 2 in
 * every case here, and opens a panel by clicking its header.
 */
package com.zaltafen.pmx_client;

import static com.zaltafen.pmx_client.ReaderToolbarTest.openMenu;
import static com.zaltafen.pmx_client.ReaderToolbarTest.openReader;
import static com.zaltafen.pmx_client.ReaderToolbarTest.startKioskWithoutHelp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.views.PmxViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;


/** An edition the user does not own: preview pages, the payment page and its panels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class ReaderPreviewTest {

    /** On a narrow phone, where the payment panel's text wraps. */
    @Test
    @Config(qualifiers = "w320dp-h560dp")
    public void previewEndsInThePaymentPageWhereTheUnpaidStoreUnlocksNothing() throws Exception {
        // In portrait, edition 101 gives three items: two preview pages and then the payment page.
        ReaderActivity reader = openReader(startKioskWithoutHelp(), 101);
        PmxViewPager pager = reader.findViewById(R.id.reader_fragment_view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.reader_jump_to_payment_page_button).getVisibility());
        AppHost.saveScreen(reader, "reader-preview");

        ListView list = openMenu(reader);
        TextView footer = list.findViewById(R.id.preview_footer_text);
        // The footer's formatted string takes "4" as its argument.
        assertEquals(reader.getString(R.string.preview_footer_text, "4"), footer.getText().toString());
        AppHost.saveScreen(reader, "reader-locked-pages");
        // The toolbar payment button must both close the menu and move the pager to item 2.
        reader.findViewById(R.id.toolbar_button_payment).performClick();
        assertTrue(AppHost.idleUntil(() -> pager.getCurrentItem() == 2 && !reader.getSlidingMenu().isMenuShowing(), 3000));
        View purchase = pager.findViewById(R.id.purchase_fragment_purchase_button);
        assertTrue(AppHost.idleUntil(() -> purchase.getVisibility() == View.VISIBLE, 3000));
        AppHost.idleFor(1000);
        AppHost.saveScreen(reader, "reader-payment");
        View panelHeader = pager.findViewById(R.id.collapse_view_purchase).findViewById(R.id.header_container);
        // The header is clicked twice with pauses. The panel must end expanded, as the height
        // check below requires.
        panelHeader.performClick();
        AppHost.idleFor(500);
        panelHeader.performClick();
        AppHost.idleFor(500);
        View panelContent = pager.findViewById(R.id.reader_payment_purchase_container);
        int shown = panelContent.getHeight();
        // Remeasuring at the same width with unlimited height gives the full height of the wrapped
        // content. The height shown must equal it, so nothing is cut off on this narrow screen.
        panelContent.measure(View.MeasureSpec.makeMeasureSpec(panelContent.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals("the expanded panel shows all of its wrapped content", panelContent.getMeasuredHeight(), shown);

        // Counts posts to the purchases endpoint, so a cancelled flow can be shown to add none.
        int purchases = KioskAccountTest.posted("purchases/google");
        purchase.performClick();
        AppHost.idleFor(200);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The store flow returns cancelled. Afterwards the edition is still a preview with three
        // items.
        assertEquals(Activity.RESULT_CANCELED, KioskAccountTest.playPurchaseFlow(reader));
        AppHost.idleFor(2000);
        assertEquals(purchases, KioskAccountTest.posted("purchases/google"));
        assertTrue(DatabaseHelper.getEdition(101).mIsPreview);
        assertEquals(3, pager.getAdapter().getCount());
    }

    @Test
    public void voucherOnThePaymentPageReloadsTheFullEdition() throws Exception {
        ReaderActivity reader = openReader(startKioskWithoutHelp(), 103);
        PmxViewPager pager = reader.findViewById(R.id.reader_fragment_view_pager);
        View panel = expandPaymentPanel(reader, pager, R.id.collapse_view_voucher_code);
        ((EditText) panel.findViewById(R.id.vouchercode)).setText("FREEREAD");
        AppHost.saveScreen(reader, "reader-voucher");
        panel.findViewById(R.id.vouchercode_send_button).performClick();

        // The voucher reloads edition 103 as five items, back at item 0, and the menu then has no
        // preview footer.
        assertTrue(AppHost.idleUntil(() -> pager.getAdapter().getCount() == 5, 20000));
        assertFalse(DatabaseHelper.getEdition(103).mIsPreview);
        assertEquals(0, pager.getCurrentItem());
        AppHost.idleFor(1500);
        AppHost.saveScreen(reader, "reader-voucher-full");
        assertEquals(0, openMenu(reader).getFooterViewsCount());
    }

    @Test
    public void loginOnThePaymentPageReloadsAnEditionTheUserOwns() throws Exception {
        ReaderActivity reader = openReader(startKioskWithoutHelp(), 105);
        PmxViewPager pager = reader.findViewById(R.id.reader_fragment_view_pager);
        View panel = expandPaymentPanel(reader, pager, R.id.collapse_view_login_user);
        ((EditText) panel.findViewById(R.id.signing_email)).setText("reader@example.com");
        ((EditText) panel.findViewById(R.id.signing_password)).setText("secret123");
        AppHost.saveScreen(reader, "reader-login");
        panel.findViewById(R.id.login_fragment_login_button).performClick();

        // A successful login reloads edition 105 as four items and clears its preview flag.
        assertTrue(AppHost.idleUntil(() -> pager.getAdapter().getCount() == 4, 20000));
        assertFalse(DatabaseHelper.getEdition(105).mIsPreview);
    }

    /** Landscape with two preview pages: [-,1], [2,-], payment. */
    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    public void previewReopenedInLandscapeShowsThePaymentPageAgain() throws Exception {
        MainActivity main = startKioskWithoutHelp();
        ReaderActivity reader = openReader(main, 101);
        PmxViewPager pager = reader.findViewById(R.id.reader_fragment_view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        reader.findViewById(R.id.reader_jump_to_payment_page_button).performClick();
        assertTrue(AppHost.idleUntil(() -> pager.getCurrentItem() == 2, 3000));
        AppHost.idleFor(500);
        // After leaving through toolbar home, reopening must return to item 2, so the position on
        // the payment page is kept.
        reader.onClickToolbarHome(null);

        ReaderActivity again = openReader(main, 101);
        PmxViewPager pagerAgain = again.findViewById(R.id.reader_fragment_view_pager);
        AppHost.saveScreen(again, "reader-landscape-reopened");
        assertEquals(2, pagerAgain.getCurrentItem());
    }

    /** Jumps from the preview to its payment page and opens the panel there. */
    private static View expandPaymentPanel(ReaderActivity reader, PmxViewPager pager, int panelId) {
        // The jump button moves to item 2. The panel is found inside the pager and opened by its
        // header, with one second allowed to expand.
        reader.findViewById(R.id.reader_jump_to_payment_page_button).performClick();
        assertTrue(AppHost.idleUntil(() -> pager.getCurrentItem() == 2, 3000));
        View panel = pager.findViewById(panelId);
        panel.findViewById(R.id.header_container).performClick();
        AppHost.idleFor(1000);
        return panel;
    }
}
