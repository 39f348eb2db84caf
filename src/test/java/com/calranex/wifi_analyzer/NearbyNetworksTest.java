/*
 * Robolectric tests of the nearby-networks screen. Fake scan results are put on the shadow
 * WifiManager, the activity is launched and the screen is opened from the drawer. The tests then
 * choose sort, band-filter and scan-interval options from menu dialogs and compare the network
 * names in the laid-out RecyclerView rows. One test drives the connect dialogs down to the stored
 * WifiNetworkSuggestion. Another reads AdapterNetwork's private list by reflection to check each
 * sort order without any layout. After each test, AppTestSupport resets process state.
 */
package com.calranex.wifi_analyzer;

import static com.calranex.wifi_analyzer.AppTestSupport.scanResult;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.net.wifi.WifiSsid;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calranex.wifi_analyzer.adapters.AdapterNetwork;
import com.calranex.wifi_analyzer.fragments.FragmentNearbyNetworkStatus;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The nearby networks list, its sort, band filter and scan interval. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp") // tall enough to show every row
public class NearbyNetworksTest {
    /**
     * Robolectric's application, shared by every step. Its shadow takes the permissions and the
     * scan results.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // Runs after each test, so each launch begins from AppTestSupport's reset.
        AppTestSupport.forgetProcessState();
    }

    @Test
    public void listIsSortedAndFilteredAsChosenAndIntervalIsSaved() {
        // Granted before launch, so the refused-permission toast path tested below does not run
        // here.
        shadowOf(app).grantPermissions(ViewHelper.getScanPermissions());
        // Default order is strongest first: Charlie -40, Alpha -50, Echo -60, Foxtrot -65, Delta
        // -70, Bravo -80, which is the first list asserted.
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(asList(
                scanResult("Delta", 2412, -70), scanResult("Echo", 5220, -60), scanResult("Charlie", 2462, -40),
                scanResult("Foxtrot", 2472, -65), scanResult("Bravo", 5745, -80), scanResult("Alpha", 5180, -50)));
        ActivityMain activity = AppTestSupport.launch();
        AppTestSupport.tapDrawerItem(activity, R.id.fragmentNetworkStatus);
        RecyclerView list = activity.findViewById(R.id.networkRecyclerView);
        assertEquals(asList("Charlie", "Alpha", "Echo", "Foxtrot", "Delta", "Bravo"), names(list));

        choose(activity, R.id.networkSort, "Network name (A to Z)");
        assertEquals(asList("Alpha", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot"), names(list));
        choose(activity, R.id.networkFilter, "5 GHz");
        // Only the 5180, 5220 and 5745 MHz results remain, still in the name order chosen before,
        // so the filter keeps the current sort.
        assertEquals(asList("Alpha", "Bravo", "Echo"), names(list));
        choose(activity, R.id.networkFilter, "2.4 GHz"); // channel 13 (2472 MHz) too
        // 2412, 2462 and 2472 MHz pass, again in name order.
        assertEquals(asList("Charlie", "Delta", "Foxtrot"), names(list));

        // The interval is checked only after the screen is destroyed. The default of 0 in getInt
        // makes an unsaved value fail rather than match.
        choose(activity, R.id.networkScanningTime, "5 seconds");
        activity.onBackPressed(); // leaving the screen destroys it
        AppTestSupport.idle();
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(app)
                .getInt(app.getString(R.string.pref_key_auto_scan_interval_in_secs), 0));
    }

    @Test
    public void refusedScanPermissionsShowToast() {
        ActivityMain activity = AppTestSupport.launch();
        AppTestSupport.refusePermissions(activity); // the start screen asks first
        AppTestSupport.tapDrawerItem(activity, R.id.fragmentNetworkStatus);
        // Counted after the start screen's refusal, so only the toast from this screen's refusal
        // adds the one expected below.
        int toasts = ShadowToast.shownToastCount();
        AppTestSupport.refusePermissions(activity);

        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Insufficient permissions granted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectingAsksForThePasswordAndSuggestsTheNetwork() {
        ScanResult home = scanResult("Home", 2437, -50);
        // The capabilities mark the network as WPA2 personal. The WifiSsid is set next to the
        // plain SSID.
        home.capabilities = "[WPA2-PSK-CCMP][RSN-PSK-CCMP][ESS]";
        home.setWifiSsid(WifiSsid.fromBytes("Home".getBytes(StandardCharsets.UTF_8)));
        shadowOf(app).grantPermissions(ViewHelper.getScanPermissions());
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(asList(home));
        ActivityMain activity = AppTestSupport.launch();
        AppTestSupport.tapDrawerItem(activity, R.id.fragmentNetworkStatus);
        ((FragmentNearbyNetworkStatus) AppTestSupport.currentFragment(activity)).handleScanResultSelected(home);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "Ok"
        AppTestSupport.idle();

        AlertDialog passwordDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextInputLayout) shadowOf(passwordDialog).getView()).getEditText().setText("secret1234");
        passwordDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "Connect"
        AppTestSupport.idle();
        // Exactly one suggestion must exist, and it must carry the typed passphrase.
        List<WifiNetworkSuggestion> suggestions = app.getSystemService(WifiManager.class).getNetworkSuggestions();
        assertEquals(1, suggestions.size());
        assertEquals("secret1234", suggestions.get(0).getPassphrase());
    }

    @Test
    public void networkAdapterOrders() throws Exception {
        // By RSSI, strongest first: Alpha -40, delta -50, beta -60, Gamma -80, which matches the
        // order asserted before any sort call.
        AdapterNetwork adapter = new AdapterNetwork(new FragmentNearbyNetworkStatus(), asList(
                scanResult("beta", 2437, -60), scanResult("Alpha", 5180, -40),
                scanResult("Gamma", 2412, -80), scanResult("delta", 5745, -50)));
        assertEquals(asList("Alpha", "delta", "beta", "Gamma"), rows(adapter)); // strongest first
        adapter.sort(R.id.signalStrengthASC);
        assertEquals(asList("Gamma", "beta", "delta", "Alpha"), rows(adapter));
        adapter.sort(R.id.channelNumberASC);
        // Ascending by frequency: Gamma 2412, beta 2437, Alpha 5180, delta 5745 MHz.
        assertEquals(asList("Gamma", "beta", "Alpha", "delta"), rows(adapter));
        adapter.sort(R.id.channelNumberDESC);
        assertEquals(asList("delta", "Alpha", "beta", "Gamma"), rows(adapter));
        adapter.sort(R.id.networkNameASC); // case-sensitive: capitals first
        // 'A' and 'G' sort before 'b' and 'd' because uppercase letters have lower code points.
        assertEquals(asList("Alpha", "Gamma", "beta", "delta"), rows(adapter));
        adapter.sort(R.id.networkNameDESC);
        assertEquals(asList("delta", "beta", "Gamma", "Alpha"), rows(adapter));
    }

    /**
     * Clicks the menu item, which opens a dialog of options. The matching option in the newest
     * AlertDialog is then clicked, and posted work is idled through.
     */
    private static void choose(ActivityMain activity, int menuItem, String option) {
        shadowOf(activity).clickMenuItem(menuItem);
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the option, ignoring case. The
        // exact comparison below clicks only the entry with the same text.
        ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()
                .findViewsWithText(views, option, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (((TextView) view).getText().toString().equals(option)) {
                view.performClick();
            }
        }
        AppTestSupport.idle();
    }

    /**
     * Reads only rows that are laid out, so rows beyond the screen height would be missing. For
     * this reason the class asks for a tall screen.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.itemNetworkName)).getText().toString());
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    private static List<String> rows(AdapterNetwork adapter) throws Exception {
        // Depends on the private field name scanResultList. Renaming it makes this throw
        // NoSuchFieldException.
        Field rows = AdapterNetwork.class.getDeclaredField("scanResultList");
        rows.setAccessible(true);
        List<String> names = new ArrayList<>();
        // Reads the adapter's live list, so the order after sort() is seen without a layout pass.
        for (ScanResult result : (List<ScanResult>) rows.get(adapter)) {
            names.add(result.SSID);
        }
        return names;
    }
}
