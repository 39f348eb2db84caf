/*
 * Drives the Wi-Fi status start screen under Robolectric with nine fixed scan results on six
 * channels and a connected Wi-Fi network. The tests then read the shown rows, text and icon, the
 * sort dialog, the intents, toasts and services the menu produces, and the connection dialog.
 * launchControllerConnected must run before the activity starts, because it fills the shadowed
 * Wi-Fi and connectivity services the screen reads. connect must run after the launch, because it
 * reports the connection through the network callbacks the screen has registered.
 * channelAdapterOrders checks AdapterChannel's sort orders on their own, with no activity.
 */
package com.calranex.wifi_analyzer;

import static com.calranex.wifi_analyzer.AppTestSupport.scanResult;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calranex.wifi_analyzer.adapters.AdapterChannel;
import com.calranex.wifi_analyzer.fragments.FragmentWiFiStatus.ChannelMetrics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** The Wi-Fi status start screen, its sort dialog and menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // tall enough to show every row
public class WifiStatusTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager holds the registered network callbacks and the active network
     * that the tests read and drive.
     */
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);

    @After
    public void tearDown() throws Exception {
        AppTestSupport.forgetProcessState();
    }

    @Test
    public void scanGivesChannelRowsRecommendationsAndSortedRows() {
        ActivityMain activity = launchConnected();
        RecyclerView rows = activity.findViewById(R.id.wifiRecyclerView);

        // The expected list runs from the strongest average, 6 at -40 dBm, through 149 at -50, 36
        // at -55 and 1 at -65, to 44 at -75; 11, averaging -84 over three networks, is left out.
        assertEquals("Recommended Channels: 6,149,36,1,44", text(activity, R.id.recommendedChannels));
        // Rows start in ascending channel order; 2412, 2437, 2462, 5180, 5220 and 5745 MHz map to
        // 1, 6, 11, 36, 44 and 149.
        assertEquals(asList("1", "6", "11", "36", "44", "149"), column(rows, R.id.itemChannelName));
        assertEquals(asList("2", "1", "3", "1", "1", "1"), column(rows, R.id.itemChannelNetworkCount));
        // Each label is the band of the channel's average: channel 1 averages -60 and -70 to -65,
        // AVERAGE; channel 11 averages -80, -82 and -90 to -84, POOR.
        assertEquals(asList("Average", "Best", "Poor", "Good", "Poor", "Best"), column(rows, R.id.itemChannelSignalStrength));
        assertEquals("Connected to: Home", text(activity, R.id.connectedTo));
        // 2437 MHz is channel 6, shown with two digits.
        assertEquals("Current Channel: 06", text(activity, R.id.currentChannelNumber));
        // Home is at -45 dBm in connect and at -40 in the scan, and both fall in the BEST band.
        assertEquals(R.drawable.signal_best, shadowOf(((ImageView) activity.findViewById(R.id.connectedToIcon)).getDrawable()).getCreatedFromResId());

        shadowOf(activity).clickMenuItem(R.id.wifiSortBy);
        // Sorting by networks descending puts 11 (three networks) and 1 (two) first, and the four
        // single-network channels keep their ascending order; idle lets the new order reach the
        // list.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.networksOnChannelDESC).performClick();
        AppTestSupport.idle();
        assertEquals(asList("11", "1", "6", "36", "44", "149"), column(rows, R.id.itemChannelName));
    }

    @Test
    public void refusedScanPermissionsShowToastAndEndProgress() {
        // No scan permissions are granted before launch, so refusing them leaves the screen with
        // nothing to scan.
        ActivityMain activity = AppTestSupport.launch();
        AppTestSupport.refusePermissions(activity);

        assertEquals("Insufficient permissions granted.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.wifiStatusProgress).getVisibility());
    }

    @Test
    public void menuOpensPanelsTogglesServiceAndGoesToSettings() {
        ActivityMain activity = launchConnected();
        ShadowApplication shadowApp = shadowOf(app);
        shadowOf(activity).clickMenuItem(R.id.wifiEnable);
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, shadowApp.getNextStartedActivity().getAction());
        shadowOf(activity).clickMenuItem(R.id.wifiSettings);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowApp.getNextStartedActivity().getAction());

        // Clears the services started so far, so the null check below sees only what this click
        // starts.
        shadowApp.clearStartedServices();
        // Without the service permissions, the click only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.wifiServiceEnable);
        assertEquals("Permission required to start network monitoring service", ShadowToast.getTextOfLatestToast());
        assertNull(shadowApp.getNextStartedService());
        shadowApp.grantPermissions(ViewHelper.getServicePermissions());
        shadowOf(activity).clickMenuItem(R.id.wifiServiceEnable);
        assertEquals(ServiceNetworkMonitor.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        // The flag is static and set by hand; rebuilding the menu and idling lets the menu read it
        // before its items are checked.
        ServiceNetworkMonitor.isServiceRunning = true;
        activity.invalidateOptionsMenu();
        AppTestSupport.idle();
        Menu menu = activity.toolbar.getMenu();
        assertEquals(activity.getString(R.string.stop_service), menu.findItem(R.id.wifiServiceEnable).getTitle());
        assertFalse(menu.findItem(R.id.wifiReassociate).isVisible());
        // With the flag set, the same item stops the service instead of starting it.
        shadowOf(activity).clickMenuItem(R.id.wifiServiceEnable);
        assertEquals(ServiceNetworkMonitor.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.wifiAppSettings);
        AppTestSupport.idle();
        assertEquals(R.id.fragmentSettings, activity.navController.getCurrentDestination().getId());
    }

    @Test
    public void connectionDialogShowsAddressesAndScreenKeepsOneCallback() throws Exception {
        // Keeps the controller so the same activity can be recreated at the end.
        ActivityController<ActivityMain> controller = launchControllerConnected();
        ActivityMain activity = connect(controller.get());
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(InetAddress.getByName("192.168.1.20"), 24));
        link.addRoute(new RouteInfo(InetAddress.getByName("192.168.1.1")));
        // Delivers the link to every registered callback, as the system would for the active
        // network.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLinkPropertiesChanged(connectivity.getActiveNetwork(), link);
        }
        // Tapping the channel line opens the connection dialog.
        activity.findViewById(R.id.currentChannelNumber).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("255.255.255.0", row(dialog, "Subnet Mask: "));
        assertEquals("192.168.1.1", row(dialog, "Gateway: "));
        dialog.dismiss();
        AppTestSupport.idle();

        // The screen's own callback stays while it lives, once, and goes with it.
        shadowOf(activity).clickMenuItem(R.id.wifiAppSettings);
        AppTestSupport.idle();
        activity.onBackPressed();
        AppTestSupport.idle();
        // Leaving for settings and coming back must not register a second callback.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        controller.recreate();
        AppTestSupport.idle();
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
    }

    @Test
    public void channelAdapterOrders() {
        // Built with no activity; sort takes the id of a sort dialog option.
        AdapterChannel adapter = new AdapterChannel(app);
        adapter.setData(channels());
        assertEquals(asList(1, 6, 11, 36), channelNumbers(adapter)); // channel ascending at first
        adapter.sort(R.id.channelNumberDESC);
        assertEquals(asList(36, 11, 6, 1), channelNumbers(adapter));
        adapter.sort(R.id.networksOnChannelASC);
        // Network counts are 6:1, 1:2, 11:3 and 36:4, so ascending by networks gives 6, 1, 11, 36.
        assertEquals(asList(6, 1, 11, 36), channelNumbers(adapter));
        adapter.sort(R.id.networksOnChannelDESC);
        assertEquals(asList(36, 11, 1, 6), channelNumbers(adapter));
        adapter.sort(R.id.channelClarityASC); // worst average signal first
        assertEquals(asList(11, 1, 36, 6), channelNumbers(adapter));
        adapter.sort(R.id.channelClarityDESC);
        adapter.setData(channels()); // a new scan keeps the chosen order
        // Clarity descending gives 6 at -45, 36 at -55, 1 at -65 and 11 at -80.
        assertEquals(asList(6, 36, 1, 11), channelNumbers(adapter));
    }

    /** Six channels in the scan; connected to "Home" on channel 6 at -45 dBm. */
    private ActivityMain launchConnected() {
        return connect(launchControllerConnected().get());
    }

    private ActivityController<ActivityMain> launchControllerConnected() {
        // Permissions and results are set before launch so the first scan finds them; a channel's
        // networks are the results on its frequency, e.g. A and B at 2412 MHz on channel 1.
        shadowOf(app).grantPermissions(ViewHelper.getScanPermissions());
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(asList(
                scanResult("A", 2412, -60), scanResult("B", 2412, -70), scanResult("Home", 2437, -40),
                scanResult("C", 2462, -80), scanResult("D", 2462, -82), scanResult("E", 2462, -90),
                scanResult("F", 5180, -55), scanResult("G", 5220, -75), scanResult("H", 5745, -50)));
        // Marks the active network as a connected Wi-Fi network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Returns the controller rather than the activity, so callers can recreate it.
        return AppTestSupport.launchController();
    }

    /** Reports the connection to "Home" to the screen's network callback. */
    private ActivityMain connect(ActivityMain activity) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setRssi(-45);
        shadowOf(info).setFrequency(2437);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The WifiInfo travels inside the capabilities as transport info, which is where the
        // screen is expected to read the SSID, signal and frequency.
        shadowOf(capabilities).setTransportInfo(info);
        // Only callbacks already registered receive this, so it must follow the launch.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), capabilities);
        }
        // Runs the work the callbacks posted before the caller reads the screen.
        AppTestSupport.idle();
        return activity;
    }

    /** Average signal: channel 1 -65 (average), 6 -45 (best), 11 -80 (poor), 36 -55 (good). */
    private static LinkedList<ChannelMetrics> channels() {
        LinkedList<ChannelMetrics> channels = new LinkedList<>();
        // Each row is channel, network count and summed dBm; the sum divided by the count gives
        // the averages above, e.g. -240 over 3 is -80 for channel 11.
        for (int[] row : new int[][]{{11, 3, -240}, {1, 2, -130}, {36, 4, -220}, {6, 1, -45}}) {
            // The constructor takes the summed signal first and the channel second.
            ChannelMetrics metrics = new ChannelMetrics(row[2], row[0]);
            metrics.setNetworksOnChannel(row[1]);
            channels.add(metrics);
        }
        return channels;
    }

    private static List<Integer> channelNumbers(AdapterChannel adapter) {
        List<Integer> numbers = new ArrayList<>();
        // Items are read in the adapter's current sorted order.
        for (ChannelMetrics metrics : adapter.getItems()) {
            numbers.add(metrics.getChannelNumber());
        }
        return numbers;
    }

    /** The value beside a key in the connection dialog. */
    private static String row(AlertDialog dialog, String key) {
        LinearLayout rows = dialog.findViewById(R.id.linearLayout);
        // Each dialog row is a group holding the key text and then the value text; keys end in ":
        // " and must match exactly.
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().equals(key)) {
                return ((TextView) row.getChildAt(1)).getText().toString();
            }
        }
        // A missing key fails the test instead of returning null.
        throw new AssertionError("no row " + key);
    }

    private static String text(ActivityMain activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> column(RecyclerView rows, int id) {
        List<String> texts = new ArrayList<>();
        // Reads only the rows the RecyclerView has laid out, which is why the class asks for a
        // 1000dp tall screen.
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }
}
