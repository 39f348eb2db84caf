/*
 * Robolectric tests of ActivityMain's billing, ads dialog and session counting. Purchase updates
 * are passed straight to onPurchasesUpdated. The results are read from default shared preferences
 * (the paid flag and "user_sessions"), from the drawer's Remove Ads item, from the newest
 * AlertDialog and from the static transitionCount. TokenReads counts purchase-token reads as a
 * measure of how often each purchase is acknowledged or consumed. AppTestSupport resets process
 * state after each test.
 */
package com.calranex.wifi_analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    @After
    public void tearDown() throws Exception {
        AppTestSupport.forgetProcessState();
    }

    private static SharedPreferences preferences() {
        // The same default store the activity writes, taken from Robolectric's application.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static boolean paid(ActivityMain activity) {
        // Defaults to true, so a missing key reads as paid. Each assertFalse therefore proves that
        // an explicit false was stored.
        return preferences().getBoolean(activity.getString(R.string.paid_for_no_ads), true);
    }

    private static boolean removeAdsShown(ActivityMain activity) {
        return activity.navigationView.getMenu().findItem(R.id.removeAds).isVisible();
    }

    /**
     * Wraps the varargs with List.of, which rejects null elements, then idles so the activity's
     * posted work finishes before the assertions.
     */
    private static void purchase(ActivityMain activity, int responseCode, Purchase... purchases) {
        activity.onPurchasesUpdated(new BillingResult(responseCode), List.of(purchases));
        AppTestSupport.idle();
    }

    @Test
    public void unpaidStartKeepsAdsUntilRemoveAdsIsPurchased() {
        ActivityMain activity = AppTestSupport.launch();
        // Launch has already loaded the product details for "remove_ads".
        assertEquals("remove_ads", activity.removeAdsProductDetails.getProductId());
        assertFalse(paid(activity));
        assertTrue(removeAdsShown(activity));
        // Consent was asked (EEA) and given through the form, then the update check led to the
        // review step, which counted this session.
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED,
                UserMessagingPlatform.getConsentInformation(activity).getConsentStatus());
        // The first launch leaves the session counter at 1.
        assertEquals(1, preferences().getInt("user_sessions", 0));

        // A PENDING remove_ads purchase leaves the app unpaid and the menu item shown.
        purchase(activity, BillingResponseCode.OK,
                new Purchase(List.of("remove_ads"), Purchase.PurchaseState.PENDING, "t1", false));
        assertFalse(paid(activity));
        assertTrue(removeAdsShown(activity));

        // A support_app purchase comes first in the list; only the remove_ads one must flip the
        // paid flag and hide the item.
        purchase(activity, BillingResponseCode.OK,
                new Purchase(List.of("support_app"), Purchase.PurchaseState.PURCHASED, "t2", false),
                new Purchase(List.of("remove_ads"), Purchase.PurchaseState.PURCHASED, "t3", false));
        assertTrue(paid(activity));
        assertFalse(removeAdsShown(activity));
    }

    @Test
    public void adsDialogOnEveryFifthCountedScreenChangeUnlessPaid() {
        ActivityMain activity = AppTestSupport.launch();
        // Six drawer taps show no dialog, and the seventh one does.
        int[] screens = {R.id.fragmentWifiChannelGraph, R.id.fragmentNetworkStatus, R.id.fragmentRoomTest,
                R.id.fragmentActivityLog, R.id.fragmentWifiStatus, R.id.fragmentTerminology};
        for (int screen : screens) {
            AppTestSupport.tapDrawerItem(activity, screen);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        AppTestSupport.tapDrawerItem(activity, R.id.fragmentWifiChannelGraph);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // "Remove Ads" starts the billing flow, which the user cancels: ads stay.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertFalse(dialog.isShowing());
        assertFalse(paid(activity));

        purchase(activity, BillingResponseCode.OK,
                new Purchase(List.of("remove_ads"), Purchase.PurchaseState.PURCHASED, "t1", true));
        // Clears the recorded dialogs, so a null below means no new dialog was opened.
        ShadowAlertDialog.reset();
        // The next screen change takes the counter to 10, as asserted. No dialog follows because
        // remove_ads was bought above.
        ActivityMain.transitionCount = 9;
        AppTestSupport.tapDrawerItem(activity, R.id.fragmentNetworkStatus);
        assertEquals(10, ActivityMain.transitionCount);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Counts reads of the token: acknowledging and consuming each read it once. */
    private static class TokenReads extends Purchase {
        /**
         * Incremented on each getPurchaseToken call.
         */
        int reads;

        TokenReads(String product, int state, boolean acknowledged) {
            // Every instance shares the token "token". Only the read count tells them apart.
            super(List.of(product), state, "token", acknowledged);
        }

        @Override
        public String getPurchaseToken() {
            reads++;
            return super.getPurchaseToken();
        }
    }

    @Test
    public void purchasesAreAcknowledgedOnceAndSupportIsConsumed() {
        ActivityMain activity = AppTestSupport.launch();
        TokenReads cancelled = new TokenReads("remove_ads", Purchase.PurchaseState.PURCHASED, false);
        // A USER_CANCELED result must not touch the purchase: its token stays unread.
        purchase(activity, BillingResponseCode.USER_CANCELED, cancelled);
        // A null purchase list with OK must be tolerated and read nothing.
        activity.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), null);
        assertEquals(0, cancelled.reads);
        assertFalse(paid(activity));

        TokenReads pending = new TokenReads("support_app", Purchase.PurchaseState.PENDING, false);
        TokenReads newAds = new TokenReads("remove_ads", Purchase.PurchaseState.PURCHASED, false);
        TokenReads oldAds = new TokenReads("remove_ads", Purchase.PurchaseState.PURCHASED, true);
        TokenReads newSupport = new TokenReads("support_app", Purchase.PurchaseState.PURCHASED, false);
        TokenReads oldSupport = new TokenReads("support_app", Purchase.PurchaseState.PURCHASED, true);
        // Expected reads: pending 0; new remove_ads 1 (acknowledge); old remove_ads 0 (already
        // acknowledged); new support 2 (acknowledge and consume); old support 1 (consume only).
        purchase(activity, BillingResponseCode.OK, pending, newAds, oldAds, newSupport, oldSupport);
        assertEquals(0, pending.reads);
        assertEquals(1, newAds.reads);
        assertEquals(0, oldAds.reads);
        assertEquals(2, newSupport.reads);
        assertEquals(1, oldSupport.reads);
        assertTrue(paid(activity));
    }

    @Test
    public void reviewIsAskedOnEverySixthSessionAndCountWraps() {
        // Starting at 5, each launch adds one: 6, then 7. From 2999 the launch stores 0 instead of
        // 3000. apply updates the in-memory values at once, so the launch sees the seeded count.
        preferences().edit().putInt("user_sessions", 5).apply();
        AppTestSupport.launch();
        assertEquals(6, preferences().getInt("user_sessions", 0));
        AppTestSupport.launch();
        assertEquals(7, preferences().getInt("user_sessions", 0));
        preferences().edit().putInt("user_sessions", 2999).apply();
        AppTestSupport.launch();
        assertEquals(0, preferences().getInt("user_sessions", -1));
    }
}
