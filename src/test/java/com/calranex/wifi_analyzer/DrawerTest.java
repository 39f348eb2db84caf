/*
 * Drives the main activity's navigation drawer under Robolectric and checks what each item does.
 * Screen items swap the shown fragment, the toolbar title and the checked menu item. Feedback and
 * share start chooser intents, and rate either opens a market intent or shows a toast. The
 * night-mode item flips a stored preference and the night bit of the configuration, the event log
 * item shows a live row count, and remove-ads shows a toast when it cannot go on. Each test
 * launches its own activity through AppTestSupport and taps items with tapDrawerItem; tearDown
 * calls AppTestSupport.forgetProcessState after every test.
 */
package com.calranex.wifi_analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.calranex.wifi_analyzer.data.ActivityLog;
import com.calranex.wifi_analyzer.data.AppDatabase;
import com.calranex.wifi_analyzer.fragments.FragmentEventLog;
import com.calranex.wifi_analyzer.fragments.FragmentNearbyNetworkGraph;
import com.calranex.wifi_analyzer.fragments.FragmentNearbyNetworkStatus;
import com.calranex.wifi_analyzer.fragments.FragmentRoomTest;
import com.calranex.wifi_analyzer.fragments.FragmentTerminology;
import com.calranex.wifi_analyzer.fragments.FragmentWiFiStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    @After
    public void tearDown() throws Exception {
        // Runs after every test, so the next test starts from whatever state forgetProcessState
        // leaves rather than from the one this test built up.
        AppTestSupport.forgetProcessState();
    }

    @Test
    public void eachDestinationOpensFromItsDrawerItem() {
        ActivityMain activity = AppTestSupport.launch();
        // Each row holds the drawer menu id, the fragment class that tap must show and the toolbar
        // title it must set; the title also serves as the failure message in the first assertion.
        Object[][] destinations = {
                {R.id.fragmentWifiChannelGraph, FragmentNearbyNetworkGraph.class, "Network Graph"},
                {R.id.fragmentNetworkStatus, FragmentNearbyNetworkStatus.class, "Nearby Networks"},
                {R.id.fragmentRoomTest, FragmentRoomTest.class, "Room Test"},
                {R.id.fragmentActivityLog, FragmentEventLog.class, "Event Log"},
                {R.id.fragmentTerminology, FragmentTerminology.class, "Terminology"},
                {R.id.fragmentWifiStatus, FragmentWiFiStatus.class, "Wi-Fi Status"}};
        // The rows are tapped in table order, so the loop ends with the Wi-Fi Status screen on
        // display, which the check after the loop relies on.
        for (Object[] destination : destinations) {
            AppTestSupport.tapDrawerItem(activity, (int) destination[0]);
            assertTrue(destination[2].toString(), ((Class<?>) destination[1]).isInstance(AppTestSupport.currentFragment(activity)));
            assertEquals(destination[2], activity.toolbar.getTitle().toString());
            // The drawer must also mark the tapped item as checked, not just switch the fragment.
            assertTrue(activity.navigationView.getMenu().findItem((int) destination[0]).isChecked());
        }
        // Tapping the screen already shown keeps it as it is.
        Fragment shown = AppTestSupport.currentFragment(activity);
        // The last row of the table is this same item, so this tap hits the screen already shown.
        AppTestSupport.tapDrawerItem(activity, R.id.fragmentWifiStatus);
        // assertSame compares identity, so a freshly created fragment of the same class would fail
        // here.
        assertSame(shown, AppTestSupport.currentFragment(activity));
    }

    @Test
    public void feedbackAndShareStartChoosers() {
        ActivityMain activity = AppTestSupport.launch();
        // Feedback is checked before share because chosen consumes the next recorded activity
        // start, so the two taps and their checks must alternate in this order.
        AppTestSupport.tapDrawerItem(activity, R.id.nav_send);
        Intent mail = chosen(activity, "Send Feedback");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/html", mail.getType());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(activity.getString(R.string.app_name) + " Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The share text must carry the store listing built from this app's own package name, not
        // a fixed one.
        AppTestSupport.tapDrawerItem(activity, R.id.nav_share);
        Intent share = chosen(activity, "Share");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
    }

    /**
     * Pops the next activity start recorded by Robolectric, requires it to be a chooser with the
     * given title and returns the intent wrapped inside it, so callers check the real mail or
     * share intent.
     */
    private static Intent chosen(ActivityMain activity, String title) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        // This typed getParcelableExtra overload takes the expected class and returns the inner
        // intent.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void rateOpensMarketOrToastsWithoutMarketApp() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityMain activity = AppTestSupport.launch();
        // With activity checking on, Robolectric fails a start whose intent no activity resolves,
        // so the first rate tap finds no market app.
        shadowOf(app).checkActivities(true);
        // Drops starts left over from launching, so the null check below only sees what the rate
        // tap started.
        shadowOf(activity).clearNextStartedActivities();
        AppTestSupport.tapDrawerItem(activity, R.id.nav_rate);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // No activity start is recorded and this toast appears instead, so the failed start is
        // caught and reported to the user.
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());

        Intent market = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=" + app.getPackageName()));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        // Registers a store activity for exactly the market intent the app builds, so the same tap
        // now resolves and the start goes through.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        AppTestSupport.tapDrawerItem(activity, R.id.nav_rate);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // Comparing the data URI proves the app asked for this package's market page and not some
        // other one.
        assertEquals(market.getData(), started.getData());
    }

    @Test
    public void nightModeItemFlipsStoredFlag() {
        // A controller rather than a plain activity is needed because the theme change recreates
        // the activity, and controller.get() keeps returning the current instance.
        ActivityController<ActivityMain> controller = AppTestSupport.launchController();
        String key = controller.get().getString(R.string.pref_key_day_night_mode);
        // The theme change recreates the activity: the controller then holds the new one.
        AppTestSupport.tapDrawerItem(controller.get(), R.id.nav_night_mode);
        // Each read uses the opposite of the expected value as its default, so a missing key fails
        // rather than passing by chance.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(controller.get()).getBoolean(key, false));
        assertEquals(Configuration.UI_MODE_NIGHT_YES, nightMode(controller.get()));
        AppTestSupport.tapDrawerItem(controller.get(), R.id.nav_night_mode);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(controller.get()).getBoolean(key, true));
        assertEquals(Configuration.UI_MODE_NIGHT_NO, nightMode(controller.get()));
    }

    private static int nightMode(ActivityMain activity) {
        // uiMode packs the device type and the night setting into one int, so the mask keeps only
        // the night bits compared against UI_MODE_NIGHT_YES and UI_MODE_NIGHT_NO.
        return activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    @Test
    public void activityLogCountFollowsTable() throws Exception {
        ActivityMain activity = AppTestSupport.launch();
        // The count is the action view of the event log menu item, so it stays on display beside
        // the drawer entry.
        TextView count = (TextView) activity.navigationView.getMenu().findItem(R.id.fragmentActivityLog).getActionView();
        ActivityLog.DaoActivityLog dao = AppDatabase.getInstance(activity).daoActivityLog();
        // The count starts out as 0 on an empty table; waiting for it first makes sure the
        // observer is live before rows are added.
        AppTestSupport.waitUntil(() -> "0".contentEquals(count.getText()));
        AppTestSupport.runOnDatabaseThread(() -> {
            // The first constructor argument is the timestamp here, so the three rows get times 1,
            // 2 and 3 ms and the count should move from 0 to 3.
            for (int i = 1; i <= 3; i++) {
                dao.insert(new ActivityLog(i, ActivityLog.EVENT.WIFI_STATE_CHANGED, "event " + i));
            }
        });
        AppTestSupport.waitUntil(() -> "3".contentEquals(count.getText()));
        // Removing the newest row must bring the count from 3 down to 2, so the count follows
        // deletions too, not only inserts.
        AppTestSupport.runOnDatabaseThread(() -> dao.delete(List.of(dao.getLastEntry())));
        AppTestSupport.waitUntil(() -> "2".contentEquals(count.getText()));
    }

    @Test
    public void removeAdsBeforeProductDetailsToastsByNetwork() {
        ActivityMain activity = AppTestSupport.launch();
        // Clearing the product details imitates a tap before the billing query has answered.
        activity.removeAdsProductDetails = null;
        AppTestSupport.tapDrawerItem(activity, R.id.removeAds);
        // With a network present, missing product details lead to this retry-later toast.
        assertEquals("Cannot complete action at this time. Try again later", ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The product details are still null here, yet the toast changes, so having no active
        // network takes precedence over the missing details.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AppTestSupport.tapDrawerItem(activity, R.id.removeAds);
        assertEquals("No network access available", ShadowToast.getTextOfLatestToast());
    }
}
