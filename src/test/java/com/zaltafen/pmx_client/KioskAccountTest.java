/*
 * Drives the kiosk's right menu through its screens: logging in with bad, wrong and correct input
 * and logging out, registering, buying and cancelling subscriptions, buying an edition, restoring
 * purchases and redeeming vouchers. Each test starts the kiosk through KioskStartTest.startKiosk,
 * clicks real views, and starts the next activity from the intent the click left behind. The
 * server side is checked by counting the bodies ContentServer received on a path before and after
 * an action. InAppBillingStandInService decides whether a purchase succeeds; playPurchaseFlow runs
 * its purchase screen and returns the result to the buying activity. Tests that make purchases
 * succeed set the flag back in finally so later tests start from failing purchases.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandInActivity;
import com.android.vending.billing.InAppBillingStandInService;
import com.zaltafen.pmx_client.activities.LoginActivity;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.RegisterActivity;
import com.zaltafen.pmx_client.activities.SubscriptionActivity;
import com.zaltafen.pmx_client.activities.VoucherActivity;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.views.IconButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import standin.ContentServer;

/** From the kiosk's right menu: log in/out, register, subscriptions, restore, voucher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class KioskAccountTest {

    /**
     * The credentials the server accepts for the existing account; the tests pass "wrong" as the
     * password to get a refused login.
     */
    private static final String EMAIL = "reader@example.com";
    private static final String PASSWORD = "secret123";

    @Test
    public void logInRefusesBadInputThenLogsInAndOut() throws Exception {
        MainActivity main = KioskStartTest.startKiosk();
        Activity login = openFromRightMenu(main, R.id.right_menu_signing_button, LoginActivity.class);
        AppHost.saveScreen(login, "kiosk-login");
        // The login post count from before the attempts shows whether an attempt reached the
        // server.
        int loginPosts = posted("login");

        signIn(login, "", PASSWORD, R.id.login_fragment_login_button);
        assertEquals(login.getString(R.string.toast_signing_input_invalid), latestToast());
        // An empty email is refused with a toast on the device, so no login request is posted.
        assertEquals(loginPosts, posted("login"));

        signIn(login, EMAIL, "wrong", R.id.login_fragment_login_button);
        // A wrong password does reach the server; the refusal arrives asynchronously as a toast,
        // and the login screen stays open.
        assertTrue(AppHost.idleUntil(() -> login.getString(R.string.toast_login_failed).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(PreferencesHelper.isUserLoggedIn());
        assertFalse(login.isFinishing());

        signIn(login, EMAIL, PASSWORD, R.id.login_fragment_login_button);
        assertTrue(AppHost.idleUntil(login::isFinishing, 10000));
        assertTrue(PreferencesHelper.isUserLoggedIn());
        // A successful login also stores the user's one subscription.
        assertEquals(1, DatabaseHelper.getUserSubscriptions().size());

        long sessionId = PreferencesHelper.getSessionId();
        main.findViewById(R.id.right_menu_signing_button).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Logging out after the confirmation raises the session id by exactly one, which marks
        // that the logout completed.
        assertTrue(AppHost.idleUntil(() -> PreferencesHelper.getSessionId() == sessionId + 1, 10000));
        assertFalse(PreferencesHelper.isUserLoggedIn());
        // Logging out removes the stored subscriptions and sets the menu button back to its login
        // and register text.
        assertTrue(DatabaseHelper.getUserSubscriptions().isEmpty());
        assertEquals(main.getString(R.string.button_text_login_and_register), ((IconButton) main.findViewById(R.id.right_menu_signing_button)).getButtonText());
    }

    @Test
    public void registerFromTheLoginDialogLogsTheNewUserIn() throws Exception {
        MainActivity main = KioskStartTest.startKiosk();
        Activity login = openFromRightMenu(main, R.id.right_menu_signing_button, LoginActivity.class);
        // The register button starts RegisterActivity and finishes the login screen.
        login.findViewById(R.id.login_fragment_register_button).performClick();
        Activity register = AppHost.startActivity(AppHost.nextStarted(RegisterActivity.class, 5000));
        assertTrue(login.isFinishing());
        AppHost.saveScreen(register, "kiosk-register");

        // A random address makes the account new on every run, so registration does not fail on an
        // existing email.
        signIn(register, "new-" + UUID.randomUUID() + "@example.com", "pass1", R.id.register_fragment_register_button);
        assertTrue(AppHost.idleUntil(register::isFinishing, 10000));
        assertTrue(PreferencesHelper.isUserLoggedIn());
        assertEquals(register.getString(R.string.toast_register_success), latestToast());
    }

    @Test
    public void subscriptionsAreOfferedUnpaidPurchaseGrantsNothingAndMineCanBeCancelled() throws Exception {
        MainActivity main = KioskStartTest.startKiosk();
        logIn(main);
        Activity subscriptions = openFromRightMenu(main, R.id.right_menu_subscription_button, SubscriptionActivity.class);
        ViewGroup buttons = subscriptions.findViewById(R.id.purchase_fragment_subscription_container);
        // The offered subscriptions load asynchronously; two buttons are expected, the first
        // labelled with "News monthly | " followed by further text.
        assertTrue(AppHost.idleUntil(() -> buttons.getChildCount() == 2, 10000));
        assertTrue(((Button) buttons.getChildAt(0)).getText().toString().startsWith("News monthly | "));
        // The logged-in user's own subscription is listed with a visible cancel button.
        Button cancel = subscriptions.findViewById(R.id.user_subscription_row_cancel_button);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        AppHost.saveScreen(subscriptions, "kiosk-subscriptions");

        int receipts = posted("subscriptions/google");
        buttons.getChildAt(1).performClick();
        // Purchases do not succeed by default, so the purchase screen returns RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, playPurchaseFlow(subscriptions));
        AppHost.idleFor(1000);
        // A failed purchase posts no receipt and leaves the stored subscriptions at one.
        assertEquals(receipts, posted("subscriptions/google"));
        assertEquals(1, DatabaseHelper.getUserSubscriptions().size());

        cancel.performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // After confirmation the cancel button's text changes to the cancelled label and the
        // button is disabled.
        assertTrue(AppHost.idleUntil(() -> subscriptions.getString(R.string.subscription_canceled).equals(cancel.getText().toString()), 10000));
        assertFalse(cancel.isEnabled());
        AppHost.saveScreen(subscriptions, "kiosk-subscription-cancelled");
    }

    /** The purchase runs on the helper that the payment-method choice builds, and keeps its type. */
    @Test
    public void editionBoughtAfterChoosingTheStoreIsSentAsEditionPurchase() throws Exception {
        MainActivity main = KioskStartTest.startKiosk();
        Activity reader = openEdition(main, 104);
        // The flag is static on the service, so the finally block resets it; otherwise later tests
        // would see successful purchases.
        InAppBillingStandInService.setPurchasesSucceedForTest(true);
        try {
            int purchases = posted("purchases/google");
            ((ReaderActivity) reader).onClickPurchaseEdition(null);
            AppHost.idleFor(200);
            // The negative button of the payment-method dialog chooses the store purchase, which
            // must still be posted as an edition purchase.
            clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
            assertEquals(Activity.RESULT_OK, playPurchaseFlow(reader));
            assertTrue(AppHost.idleUntil(() -> posted("purchases/google") == purchases + 1, 10000));
            // The new body, at the index equal to the earlier count, must name edition 104.
            assertTrue(ContentServer.start().getPostedBodies("purchases/google").get(purchases).contains("edition_104"));
            assertTrue(AppHost.idleUntil(() -> reader.getString(R.string.toast_purchase_success).equals(ShadowToast.getTextOfLatestToast()), 10000));
        } finally {
            InAppBillingStandInService.setPurchasesSucceedForTest(false);
        }
    }

    @Test
    public void restoreSendsTheStorePurchasesOnlyWhenThereAreAny() throws Exception {
        MainActivity main = KioskStartTest.startKiosk();
        int restores = posted("restores/google");
        main.findViewById(R.id.right_menu_restore_button).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Without store purchases restore ends with a toast on the device and posts nothing.
        assertEquals(main.getString(R.string.toast_nothing_to_restore), latestToast());
        assertEquals(restores, posted("restores/google"));

        InAppBillingStandInService.setPurchasesSucceedForTest(true);
        try {
            Activity subscriptions = openFromRightMenu(main, R.id.right_menu_subscription_button, SubscriptionActivity.class);
            ViewGroup buttons = subscriptions.findViewById(R.id.purchase_fragment_subscription_container);
            assertTrue(AppHost.idleUntil(() -> buttons.getChildCount() == 2, 10000));
            buttons.getChildAt(1).performClick();
            assertEquals(Activity.RESULT_OK, playPurchaseFlow(subscriptions));
            // A successful subscription purchase is stored before restore is tried, so restore has
            // a purchase to send.
            assertTrue(AppHost.idleUntil(() -> DatabaseHelper.getUserSubscriptions().size() == 1, 10000));
            subscriptions.finish();

            main.findViewById(R.id.right_menu_restore_button).performClick();
            clickDialogButton(AlertDialog.BUTTON_POSITIVE);
            assertTrue(AppHost.idleUntil(() -> main.getString(R.string.toast_restore_finished).equals(ShadowToast.getTextOfLatestToast()), 10000));
            // The restore body must carry the bought subscription.
            assertTrue(ContentServer.start().getPostedBodies("restores/google").get(restores).contains("sub_all_yearly"));
        } finally {
            InAppBillingStandInService.setPurchasesSucceedForTest(false);
        }
    }

    @Test
    public void voucherRefusesEmptyAndUnknownCodesAndUnlocksItsEdition() throws Exception {
        MainActivity main = KioskStartTest.startKiosk();
        Activity voucher = openFromRightMenu(main, R.id.right_menu_voucher_button, VoucherActivity.class);
        AppHost.saveScreen(voucher, "kiosk-voucher");
        String button = voucher.getString(R.string.button_text_voucher);
        // The empty code and an unknown code each give the error toast, formatted with the button
        // text and the code sent.
        for (String code : new String[] {"", "NOCODE"}) {
            sendVoucher(voucher, code);
            assertEquals(voucher.getString(R.string.voucher_error, button, code), ShadowToast.getTextOfLatestToast());
        }
        sendVoucher(voucher, "FREEREAD");
        assertEquals(voucher.getString(R.string.voucher_success, button, "FREEREAD"), ShadowToast.getTextOfLatestToast());
        voucher.finish();

        // After the voucher, edition 103 opens in full with all 5 pages rather than as a preview.
        Activity reader = openEdition(main, 103);
        assertFalse(DatabaseHelper.getEdition(103).mIsPreview);
        assertEquals(5, DatabaseHelper.getPagesOfEdition(103).size());
        AppHost.saveScreen(reader, "kiosk-voucher-edition");
        // The grid menu's "2" and "tag_purchased" entries narrow the kiosk grid until the redeemed
        // edition 103 appears in it.
        KioskGridTest.clickMenuButton(main, "2");
        KioskGridTest.clickMenuButton(main, "tag_purchased");
        assertTrue(AppHost.idleUntil(() -> KioskGridTest.gridEditionIds(main).contains(103L), 10000));
    }

    /** As after the process was ended while the voucher dialog was open: no API URLs yet. */
    @Test
    public void voucherSentFromTheKeyboardBeforeTheApiIsKnownClosesItsProgressDialog() throws Exception {
        // The voucher screen is started directly, without the kiosk start, so the API URLs have
        // not been loaded.
        Activity voucher = AppHost.startActivity(new Intent(RuntimeEnvironment.getApplication(), VoucherActivity.class));
        EditText code = voucher.findViewById(R.id.vouchercode);
        code.setText("FREEREAD");
        // Sending with the keyboard's done action must end with the exact toast and leave no
        // progress dialog open.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("The api urls are not initialized yet", latestToast());
        assertFalse(ProgressDialogHelper.isShowing());
    }

    // region the system's and the user's part

    static String latestToast() {
        // Idling for 100 ms lets a toast posted to the main thread appear before it is read.
        AppHost.idleFor(100);
        return ShadowToast.getTextOfLatestToast();
    }

    private static Activity openFromRightMenu(MainActivity main, int buttonId, Class<? extends Activity> activityClass) {
        main.findViewById(buttonId).performClick();
        // nextStarted waits up to 5 s for the intent the click started; the activity it names is
        // then created.
        return AppHost.startActivity(AppHost.nextStarted(activityClass, 5000));
    }

    private static void logIn(MainActivity main) {
        Activity login = openFromRightMenu(main, R.id.right_menu_signing_button, LoginActivity.class);
        signIn(login, EMAIL, PASSWORD, R.id.login_fragment_login_button);
        assertTrue(AppHost.idleUntil(PreferencesHelper::isUserLoggedIn, 10000));
    }

    private static void signIn(Activity activity, String email, String password, int buttonId) {
        ((EditText) activity.findViewById(R.id.signing_email)).setText(email);
        ((EditText) activity.findViewById(R.id.signing_password)).setText(password);
        activity.findViewById(buttonId).performClick();
    }

    private static void sendVoucher(Activity voucher, String code) {
        // Resetting the toasts makes the wait below end only on a toast produced by this send.
        ShadowToast.reset();
        ((EditText) voucher.findViewById(R.id.vouchercode)).setText(code);
        voucher.findViewById(R.id.vouchercode_send_button).performClick();
        assertTrue(AppHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
    }

    /** Opens an edition from the promotion carousel or the grid and waits until it is stored. */
    private static Activity openEdition(MainActivity main, long editionId) throws Exception {
        // A cover that the promotion carousel does not show is opened from the grid instead.
        if (!clickPromotion(main, DatabaseHelper.getCover(editionId).mTitle)) {
            ReaderToolbarTest.clickCover(main, editionId);
        }
        Activity reader = AppHost.startActivity(AppHost.nextStarted(ReaderActivity.class, 5000));
        // The edition is stored asynchronously after the reader opens; the extra second lets its
        // screen settle.
        assertTrue(AppHost.idleUntil(() -> DatabaseHelper.isEditionInDatabase(editionId), 20000));
        AppHost.idleFor(1000);
        return reader;
    }

    private static boolean clickPromotion(MainActivity main, String title) {
        ViewPager pager = main.findViewById(R.id.covers_grid_promotion_header_view_pager);
        // A kiosk without the promotion pager gives false, so the caller falls back to the grid.
        for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
            TextView pageTitle = pager.getChildAt(i).findViewById(R.id.promotion_view_pager_cover_item_title);
            if (pageTitle != null && title.equals(pageTitle.getText().toString())) {
                pager.getChildAt(i).findViewById(R.id.promotion_view_pager_cover_item_button).performClick();
                return true;
            }
        }
        return false;
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        AppHost.idleFor(100);
    }

    /** Plays the store's purchase screen started for the buyer's result and hands the result back; returns its code. */
    static int playPurchaseFlow(Activity buyer) {
        ShadowActivity shadow = shadowOf(buyer);
        ShadowActivity.IntentForResult[] flow = new ShadowActivity.IntentForResult[1];
        assertTrue(AppHost.idleUntil(() -> {
            // Drains intents started for a result until the billing activity's intent turns up,
            // skipping any others started before it.
            while ((flow[0] = shadow.getNextStartedActivityForResult()) != null) {
                if (InAppBillingStandInActivity.class.getName().equals(flow[0].intent.getComponent().getClassName())) {
                    return true;
                }
            }
            return false;
        }, 5000));
        // Setting up the store activity runs its flow, which leaves a result code and intent
        // behind; these are then delivered to the buyer as its activity result.
        Activity store = Robolectric.buildActivity(InAppBillingStandInActivity.class, flow[0].intent).setup().get();
        int resultCode = shadowOf(store).getResultCode();
        shadow.receiveResult(flow[0].intent, resultCode, shadowOf(store).getResultIntent());
        AppHost.idleFor(100);
        return resultCode;
    }

    static int posted(String path) throws Exception {
        // Counts the bodies ContentServer recorded for the path; tests compare the count before
        // and after an action.
        return ContentServer.start().getPostedBodies(path).size();
    }

    // endregion
}
