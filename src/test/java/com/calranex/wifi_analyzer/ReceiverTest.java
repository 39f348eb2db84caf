/*
 * Robolectric tests of BroadcastReceiverHandler. Boot, package-replaced and reset-action
 * broadcasts are sent to the application. Starts of ServiceNetworkMonitor are read from the shadow
 * application's started-service queue, which is polled in 20 ms steps because the receiver starts
 * the service from another thread. Startup log rows are read from the Room ActivityLog table. The
 * service's foreground notification is driven through its Stop action.
 */
package com.calranex.wifi_analyzer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.calranex.wifi_analyzer.data.ActivityLog;
import com.calranex.wifi_analyzer.data.AppDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        AppTestSupport.forgetProcessState();
    }

    @Test
    public void bootStartsTheServiceWhosStopActionStopsIt() throws Exception {
        // No service permissions are granted yet, so boot must not start the monitor.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNoMonitorStart(); // no permissions

        shadowOf(app).grantPermissions(ViewHelper.getServicePermissions());
        // Turns on startup logging, so the start writes log row 1.
        setPref(R.string.pref_key_log_service_startup, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppTestSupport.idle();
        // Keeps the start intent, so the service below is built from exactly what the receiver
        // sent.
        Intent started = waitForMonitorStart();
        assertEquals(8, waitFor(1).getEvent_type()); // SERVICE_STARTED_ON_SYSTEM_STARTUP

        // create() runs the service's onCreate, which posts the single foreground notification
        // counted next.
        ServiceNetworkMonitor service = Robolectric.buildService(ServiceNetworkMonitor.class, started).create().get();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send(); // the user taps Stop
        AppTestSupport.idle();

        // The Stop action sets the user-stop flag, clears the notification and records a stop of
        // the monitor class.
        assertTrue(ServiceNetworkMonitor.isStopSetByUser());
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(ServiceNetworkMonitor.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void updateAndBootStartOnlyWhenSetAndNotRunning() throws Exception {
        shadowOf(app).grantPermissions(ViewHelper.getServicePermissions());
        // Each guard is tested alone: update start off, then boot start off, then the service
        // already marked running. Each must block the start.
        setPref(R.string.pref_key_start_service_on_update, false);
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNoMonitorStart();
        setPref(R.string.pref_key_start_service_on_update, true);
        setPref(R.string.pref_key_start_service_on_boot, false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNoMonitorStart();
        setPref(R.string.pref_key_start_service_on_boot, true);
        ServiceNetworkMonitor.isServiceRunning = true;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNoMonitorStart();
        // The flag is static, so it is cleared here before the real start below.
        ServiceNetworkMonitor.isServiceRunning = false;

        setPref(R.string.pref_key_log_service_startup, true);
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        AppTestSupport.idle();
        waitForMonitorStart();
        assertEquals(9, waitFor(1).getEvent_type()); // SERVICE_STARTED_ON_APPLICATION_UPDATE
    }

    @Test
    public void resetActionShowsItsToast() {
        // An explicit intent aimed at the receiver class, with the action name taken from
        // resources.
        app.sendBroadcast(new Intent(app, BroadcastReceiverHandler.class).setAction(app.getString(R.string.reset_action)));
        AppTestSupport.idle();
        assertEquals("Reset attempted", ShadowToast.getTextOfLatestToast());
    }

    private void setPref(int key, boolean value) {
        // commit returns only once the value is written, before the broadcast is sent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(key), value).commit();
    }

    /** The next recorded start of the monitor service, skipping Room's own service. */
    private Intent nextMonitorStart() {
        Intent intent;
        do {
            // Each poll removes the intent from the queue, including skipped starts of other
            // services. The loop ends with null once the queue is empty.
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !ServiceNetworkMonitor.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** A start would come from a new thread: gives it 300 ms. */
    private void assertNoMonitorStart() throws Exception {
        AppTestSupport.idle();
        // 15 polls with 20 ms between them, so a late start from the receiver's thread still fails
        // the test.
        for (int i = 0; i < 15; i++) {
            assertNull("the monitor service was started", nextMonitorStart());
            Thread.sleep(20);
        }
    }

    /** The receiver starts the service from a new thread: waits up to 5 s. */
    private Intent waitForMonitorStart() throws Exception {
        Intent intent = nextMonitorStart();
        // Polls once before any sleep, then up to 250 more times at 20 ms each, and returns as
        // soon as a monitor start appears.
        for (int i = 0; i < 250 && intent == null; i++, intent = nextMonitorStart()) {
            Thread.sleep(20);
        }
        assertNotNull("the monitor service was not started", intent);
        return intent;
    }

    private ActivityLog waitFor(int id) throws Exception {
        // Waits until row id exists, then reads it again on the database thread to return it.
        AppTestSupport.waitFor(() -> AppDatabase.getInstance(app).daoActivityLog().get(id) != null);
        return AppTestSupport.onDatabaseThread(() -> AppDatabase.getInstance(app).daoActivityLog().get(id));
    }

}
