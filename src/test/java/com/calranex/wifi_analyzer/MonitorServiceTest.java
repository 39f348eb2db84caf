/*
 * Runs ServiceNetworkMonitor under Robolectric and checks what it writes to the ActivityLog table,
 * what it broadcasts and how it retries reassociation. Tests start the service through ViewHelper
 * or the event log menu, then rebuild it from the recorded start intent with startRecordedService
 * and drive it by calling its registered NetworkCallback or sending system broadcasts. Rows are
 * read back by id on the database thread, and each test relies on a fresh table whose ids start at
 * 1, so row numbers follow the order events were logged. Private static fields of the service,
 * namely the attempt counter and the in-progress flag, are read through reflection.
 */
package com.calranex.wifi_analyzer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.calranex.wifi_analyzer.data.ActivityLog;
import com.calranex.wifi_analyzer.data.AppDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A network object given to every callback call; the value 7 is only its id for the shadow.
     */
    private final Network network = ShadowNetwork.newInstance(7);

    @After
    public void tearDown() throws Exception {
        AppTestSupport.forgetProcessState();
    }

    @Test
    public void startedFromEventLogItNotifiesLogsAndBroadcasts() throws Exception {
        // Turns on logging of the service start, so row 1 is the start event.
        setPref(R.string.pref_key_log_service_startup, true);
        shadowOf(app).grantPermissions(ViewHelper.getServicePermissions());
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ActivityMain activity = AppTestSupport.launch();
        AppTestSupport.tapDrawerItem(activity, R.id.fragmentActivityLog);
        View startButton = activity.findViewById(R.id.eventLogServiceButton);

        shadowOf(activity).clickMenuItem(R.id.eventLogStartService);
        // The menu click only records the start intent; startRecordedService builds and starts the
        // service from it.
        ServiceNetworkMonitor service = startRecordedService().get();
        AppTestSupport.idle();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Event Log Service", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, notification.actions.length); // reset is offered below Android 10 only
        assertEquals("Stop event logging", notification.actions[0].title.toString());
        assertEquals(View.GONE, startButton.getVisibility()); // the state broadcast reached the screen
        assertTrue(lastStateBroadcast().getBooleanExtra("active", false));
        assertEquals(6, waitRow(1).getEvent_type()); // SERVICE_STARTED

        NetworkCallback callback = serviceCallback();
        callback.onAvailable(network);
        // The logged text is the SSID set above, quoted as WifiInfo hands it out.
        assertRow(2, 15, "\"Home\".");
        callback.onAvailable(network); // same text as the newest entry: suppressed
        callback.onLost(network);
        assertRow(3, 10, "A network has been disconnected. Home."); // row 3: the repeat was not logged
    }

    @Test
    public void eachEventIsLoggedPerItsSetting() throws Exception {
        startService();
        NetworkCallback callback = serviceCallback();
        // Capabilities with the internet capability and a signal strength of -60, used for the
        // capability log entry below.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        capabilities.setSignalStrength(-60);
        // One domain, two DNS servers and one /24 address, so the link-property entry numbers each
        // server and address.
        LinkProperties link = new LinkProperties();
        link.setDomains("home.lan");
        link.setDnsServers(Arrays.asList(InetAddress.getByName("192.168.1.1"), InetAddress.getByName("8.8.8.8")));
        link.addLinkAddress(new LinkAddress(InetAddress.getByName("192.168.1.20"), 24));

        // By default capabilities, link properties, blocking and Wi-Fi state are not logged.
        callback.onCapabilitiesChanged(network, capabilities);
        callback.onLinkPropertiesChanged(network, link);
        callback.onBlockedStatusChanged(network, true);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        // Idles the main looper so the Wi-Fi state receiver has run before the rows are checked.
        AppTestSupport.idle();
        callback.onUnavailable();
        callback.onUnavailable(); // never suppressed
        assertRow(1, 10, "No network found within the time allotted.");
        // Both no-network reports produce rows, the second as row 2, so that callback is exempt
        // from repeat suppression.
        assertEquals(10, waitRow(2).getEvent_type());

        // Turns off the available and disconnection entries and turns on the four that default to
        // off, so the next logged rows come only from the newly enabled kinds.
        setPref(R.string.pref_key_log_connection_available, false);
        setPref(R.string.pref_key_log_disconnection_from_network, false);
        for (int key : new int[]{R.string.pref_key_log_capability_changes, R.string.pref_key_log_link_property_changes,
                R.string.pref_key_log_connection_block, R.string.pref_key_log_wifi_state_change}) {
            setPref(key, true);
        }
        // None of these three calls adds a row: the first row after the switch is row 3, the
        // capability entry.
        callback.onAvailable(network);
        callback.onLost(network);
        callback.onLosing(network, 30000);
        callback.onCapabilitiesChanged(network, capabilities);
        callback.onLinkPropertiesChanged(network, link);
        callback.onBlockedStatusChanged(network, false);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        AppTestSupport.idle();

        assertRow(3, 13, "Signal Strength: -60 dBm. Internet NOT available. Network congested. Data transfer suspended.");
        assertRow(4, 12, "Domains: home.lan. DNS Server #1: 192.168.1.1, DNS Server #2: 8.8.8.8. Link Address #1: 192.168.1.20.");
        assertRow(5, 14, "Network unblocked.");
        assertRow(6, 1, "Wi-Fi Disabled.");
    }

    @Test
    public void destroyLogsHowItEndedAndBroadcasts() throws Exception {
        // Turns on logging of the service end, so destroying the service writes a row.
        setPref(R.string.pref_key_log_service_end, true);
        ServiceController<ServiceNetworkMonitor> service = startService();
        assertTrue(ServiceNetworkMonitor.isServiceRunning);
        // Marks the stop as the user's before destroy, so the end is logged as a normal stop.
        ViewHelper.stopMonitorService(app); // a stop by the user
        service.destroy();
        AppTestSupport.idle();
        // Destroy must remove every network callback it registered, leaving none on the
        // connectivity shadow.
        assertTrue(shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks().isEmpty());
        assertFalse(ServiceNetworkMonitor.isServiceRunning);
        assertFalse(lastStateBroadcast().getBooleanExtra("active", true));
        assertEquals(7, waitRow(1).getEvent_type()); // SERVICE_STOPPED
        // The user-stop flag is cleared once it has been used, so the next destroy without it
        // counts as unexpected.
        assertFalse(ServiceNetworkMonitor.isStopSetByUser());

        // This run is destroyed without stopMonitorService, so it logs the unexpected-stop type as
        // row 2.
        startService().destroy();
        assertEquals(11, waitRow(2).getEvent_type()); // SERVICE_STOPPED_UNEXPECTEDLY
    }

    @Test
    public void connectivityLossIsLoggedAndReassociationRetriedAsSet() throws Exception {
        // Both settings are stored as strings, allowing 2 reassociation attempts spaced 5 seconds
        // apart.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_reassociation_attempts), "2")
                .putString(app.getString(R.string.pref_key_seconds_between_reassociation_attempts), "5").commit();
        ServiceNetworkMonitor service = startService().get();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi active network makes the connectivity broadcast look like lost
        // access.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppTestSupport.idle();
        assertTrue(waitRow(1).getComment().startsWith("Disconnected. "));
        AppTestSupport.waitUntil(() -> attempts() == 1); // posted once the log entry is written, run within a second
        // A second broadcast while an attempt is running logs row 2 but must not start another
        // attempt.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // an attempt is in progress: none added
        AppTestSupport.idle();
        waitRow(2);
        Thread.sleep(100);
        // Advances the main looper clock by 2 seconds at a time, so the next attempt can be pinned
        // down to its set delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, attempts()); // 4 s after the first attempt
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, attempts()); // the second after the set 5 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(2, attempts()); // and no more than the set 2

        // Reporting working internet resets the attempt counter to 0 and clears the in-progress
        // flag.
        service.handleInternetStatus(true);
        assertEquals(0, attempts());
        assertEquals(false, field("isReassociationAttemptInProgress").get(null));
        // With reset of bad connections off, reporting lost internet starts no attempt and leaves
        // the flag false.
        setPref(R.string.pref_key_reset_bad_connection, false);
        service.handleInternetStatus(false);
        assertEquals(false, field("isReassociationAttemptInProgress").get(null));
    }

    @Test
    public void connectedWithoutValidatedInternetIsReassociatedUntilValidated() throws Exception {
        startService();
        // Adds a connected Wi-Fi network to the connectivity shadow, so the capability change is
        // judged against a live connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).addNetwork(network, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Internet capability without validated counts as connected with no working internet,
        // which starts an attempt.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        serviceCallback().onCapabilitiesChanged(network, capabilities);
        AppTestSupport.waitUntil(() -> attempts() == 1);

        // Adding validated marks the internet as working, which brings the counter back to 0.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        serviceCallback().onCapabilitiesChanged(network, capabilities);
        AppTestSupport.waitUntil(() -> attempts() == 0);
    }

    /**
     * Starts through ViewHelper as the app does, then turns the recorded intent into a running
     * service.
     */
    private ServiceController<ServiceNetworkMonitor> startService() {
        ViewHelper.startMonitorService(app);
        return startRecordedService();
    }

    private ServiceController<ServiceNetworkMonitor> startRecordedService() {
        Intent intent;
        // Other recorded service starts are skipped until one names the monitor class; if none
        // does, intent ends as null and the assertion fails.
        do { // skips Room's invalidation service
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !ServiceNetworkMonitor.class.getName().equals(intent.getComponent().getClassName()));
        assertNotNull("the monitor service was not started", intent);
        // Building from the recorded intent passes along whatever the app put in it; startCommand
        // is given flags 0 and start id 1.
        return Robolectric.buildService(ServiceNetworkMonitor.class, intent).create().startCommand(0, 1);
    }

    private NetworkCallback serviceCallback() {
        for (NetworkCallback callback : shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks()) {
            // Matching on a name prefix also catches nested or anonymous classes declared inside
            // the service; the first match is returned.
            if (callback.getClass().getName().startsWith(ServiceNetworkMonitor.class.getName())) {
                return callback;
            }
        }
        throw new AssertionError("the service registered no network callback");
    }

    private Intent lastStateBroadcast() {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Keeps the latest broadcast with the state action, so the result reflects the most
            // recent running state.
            last = app.getString(R.string.EVENT_LOG_SERVICE_CHANGE_ACTION).equals(intent.getAction()) ? intent : last;
        }
        assertNotNull("no service state broadcast", last);
        return last;
    }

    private void setPref(int key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(key), value).commit();
    }

    private void assertRow(int id, int event, String comment) throws Exception {
        assertEquals(event, waitRow(id).getEvent_type());
        // Comments are trimmed because an entry can end in a space, as one with an empty detail
        // part does.
        assertEquals(comment, row(id).getComment().trim());
    }

    private ActivityLog row(int id) throws Exception {
        // The DAO is read on the database thread, as the inserts are.
        return AppTestSupport.onDatabaseThread(() -> AppDatabase.getInstance(app).daoActivityLog().get(id));
    }

    private ActivityLog waitRow(int id) throws Exception {
        // Polls until the service's background write of this row is visible.
        AppTestSupport.waitFor(() -> AppDatabase.getInstance(app).daoActivityLog().get(id) != null);
        Thread.sleep(2); // the next entry gets a later timestamp
        return row(id);
    }

    private static int attempts() {
        try {
            // The counter is a private static of the service, read by reflection; checked
            // exceptions become AssertionError so the method works inside waitUntil lambdas.
            return (int) field("reassociationAttempts").get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) throws Exception {
        // AppTestSupport.staticField supplies the Field for the named static member of the
        // service.
        return AppTestSupport.staticField(ServiceNetworkMonitor.class, name);
    }
}
