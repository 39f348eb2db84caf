/*
 * Tests the app's Room data layer: ActivityLog event numbering and display names, and the queries
 * of the activity-log and signal-test-result DAOs. DAO calls go through AppTestSupport's single
 * database thread, because Room refuses queries on the main thread. The live row count is observed
 * forever and polled while the main looper idles. The signal-result test first waits for the four
 * rooms seeded at first start, so its new row gets id 5.
 */
package com.calranex.wifi_analyzer;

import static com.calranex.wifi_analyzer.data.ActivityLog.EVENT.*;
import static org.junit.Assert.*;

import android.app.Application;

import com.calranex.wifi_analyzer.data.ActivityLog;
import com.calranex.wifi_analyzer.data.ActivityLog.EVENT;
import com.calranex.wifi_analyzer.data.AppDatabase;
import com.calranex.wifi_analyzer.data.SignalTestResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        AppTestSupport.forgetProcessState();
    }

    @Test
    public void eventNumbersAndNames() {
        // The stored numbers 1 to 15, in order, and the names shown for them.
        EVENT[] events = {WIFI_STATE_CHANGED, REASSOCIATION_FAILED, REASSOCIATION_ATTEMPTED,
                REASSOCIATION_SUCCEEDED, NO_WIFI_NETWORK_ACCESS_DETECTED, SERVICE_STARTED, SERVICE_STOPPED,
                SERVICE_STARTED_ON_SYSTEM_STARTUP, SERVICE_STARTED_ON_APPLICATION_UPDATE, CONNECTIVITY_CHANGED,
                SERVICE_STOPPED_UNEXPECTEDLY, CONNECTIVITY_CHANGED_LINK_PROPERTIES,
                CONNECTIVITY_CHANGED_CAPABILITIES, CONNECTIVITY_CHANGED_BLOCKED, CONNECTIVITY_CHANGED_NETWORK_AVAILABLE};
        String[] names = {"Wi-Fi State Changed", "Reassociation Failed", "Reassociation Attempted",
                "Reassociation Succeeded", "No WiFi Network Access Detected", "Event Logging Service Started",
                "Event Logging Service Stopped", "Service Starting On Startup Trigger",
                "Service Starting On Application Update", "Connectivity Changed",
                "Event Logging Service Stopped Unexpectedly", "Link Properties Changed",
                "Network Capabilities Changed", "Connection Blocked Status", "Network Available"};
        // The one member left out of the list is UNKNOWN, checked below with number −1.
        assertEquals(EVENT.values().length, events.length + 1);
        for (int number = 1; number <= events.length; number++) {
            // Numbers run from 1, so the event at index i is stored as i + 1; the event name
            // labels a failing check.
            assertEquals(events[number - 1].name(), number, new ActivityLog(0, events[number - 1], "").getEvent_type());
            assertEquals(names[number - 1], ActivityLog.getEventString(number));
        }
        assertEquals(-1, new ActivityLog(0, UNKNOWN, "").getEvent_type());
        assertEquals("Unknown", ActivityLog.getEventString(-1));
        // 16 lies past the last number, 15, so it falls to "Unknown" just as −1 does.
        assertEquals("Unknown", ActivityLog.getEventString(16));
    }

    @Test
    public void activityLogQueries() throws Exception {
        Integer[] counted = new Integer[1];
        // The observer writes into a one-element array so the lambda can change it; the value
        // arrives posted to the main looper.
        logs().getCountLive().observeForever(value -> counted[0] = value);
        // On an empty table the last-entry query returns null.
        assertNull(db(() -> logs().getLastEntry()));
        // Inserted with timestamps 100, 300, 200, the rows get ids 1, 2, 3. getLastEntry returning
        // "newest" (id 2, timestamp 300) rather than id 3 shows it picks the largest timestamp.
        AppTestSupport.runOnDatabaseThread(() -> {
            logs().insert(new ActivityLog(100, SERVICE_STARTED, "first"));
            logs().insert(new ActivityLog(300, CONNECTIVITY_CHANGED, "newest"));
            logs().insert(new ActivityLog(200, SERVICE_STOPPED, null));
        });
        ActivityLog newest = db(() -> logs().getLastEntry());
        assertEquals("newest", newest.getComment());
        // CONNECTIVITY_CHANGED is number 10 in the list checked above.
        assertEquals(10, newest.getEvent_type());
        // Id 3 is the third insert, the one made with a null comment.
        assertNull(db(() -> logs().get(3)).getComment());
        awaitCount(counted, 3);

        // Delete matches rows by primary key, so entities holding only ids 1 and 3 remove those
        // rows and leave id 2, bringing the count to 1.
        ActivityLog first = new ActivityLog();
        first.setId(1);
        ActivityLog third = new ActivityLog();
        third.setId(3);
        AppTestSupport.runOnDatabaseThread(() -> logs().delete(Arrays.asList(first, third)));
        assertNull(db(() -> logs().get(1)));
        assertNotNull(db(() -> logs().get(2)));
        awaitCount(counted, 1);
    }

    @Test
    public void signalTestResultQueries() throws Exception {
        // Waits for the seeded rows 1 to 4 before inserting, so the new row's id is known.
        AppTestSupport.waitFor(() -> rooms().get(4) != null);
        assertNull(db(() -> rooms().get(99)));
        // The new row takes the next id after the four seeded rooms, 5.
        AppTestSupport.runOnDatabaseThread(() -> rooms().insert(new SignalTestResult("Garage")));
        SignalTestResult garage = db(() -> rooms().get(5));
        assertEquals("Garage", garage.getName());

        garage.setRssi(-55);
        garage.setLinkRate(433);
        garage.setTimestamp(1000);
        SignalTestResult missing = new SignalTestResult("Attic", -40, 866, 2000);
        missing.setId(99); // no such row: the update changes nothing
        AppTestSupport.runOnDatabaseThread(() -> {
            // Update matches by primary key; the garage row changes, while missing changes no row
            // and inserts none.
            rooms().update(garage);
            rooms().update(missing);
        });
        SignalTestResult updated = db(() -> rooms().get(5));
        assertEquals(-55, updated.getRssi());
        assertEquals(433, updated.getLinkRate());
        assertEquals(1000, updated.getTimestamp());
        assertNull(db(() -> rooms().get(99)));

        AppTestSupport.runOnDatabaseThread(() -> rooms().delete(garage));
        assertNull(db(() -> rooms().get(5)));
        // Deleting row 5 leaves the seeded rows untouched.
        assertEquals("Master Bedroom", db(() -> rooms().get(4)).getName());
    }

    private ActivityLog.DaoActivityLog logs() {
        return AppDatabase.getInstance(app).daoActivityLog();
    }

    private SignalTestResult.DaoSignalTestResult rooms() {
        return AppDatabase.getInstance(app).daoSignalTestResult();
    }

    private static <T> T db(Callable<T> work) throws Exception {
        return AppTestSupport.onDatabaseThread(work);
    }


    /** The count is computed off the main thread and posted to it. */
    private static void awaitCount(Integer[] counted, int expected) throws Exception {
        // Up to 100 rounds of a 1 s looper idle and a 20 ms sleep. The null check comes first
        // because comparing a null Integer with an int would throw while unboxing.
        for (int i = 0; i < 100 && (counted[0] == null || counted[0] != expected); i++) {
            AppTestSupport.idle();
            Thread.sleep(20);
        }
        assertEquals(Integer.valueOf(expected), counted[0]);
    }
}
