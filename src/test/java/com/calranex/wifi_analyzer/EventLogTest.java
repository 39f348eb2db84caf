/*
 * Exercises the event log screen end to end under Robolectric by storing ActivityLog rows, opening
 * the screen from the drawer and reading the RecyclerView's rows. The helpers share the activity
 * and list fields set by openWith, so openWith must run first in every test. sortBy,
 * clickActionItem and the menu clicks each idle the main looper so the UI has caught up before
 * rows, checkboxes or dialogs are read. The tests cover order and insertion under every sort,
 * relative and absolute timestamps, selection and deletion with a confirm dialog, the start and
 * stop of the monitor service, and the observer count after a trip to settings.
 */
package com.calranex.wifi_analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleRegistry;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calranex.wifi_analyzer.data.ActivityLog;
import com.calranex.wifi_analyzer.data.AppDatabase;
import com.calranex.wifi_analyzer.fragments.FragmentEventLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Function;

/** The event log screen: events, sorting, selection, deletion, the monitor service. */
@RunWith(RobolectricTestRunner.class)
public class EventLogTest {
    /**
     * One hour in milliseconds, used to space event timestamps so each sort order gives a distinct
     * sequence.
     */
    private static final long HOUR = 3_600_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityMain activity;
    /**
     * Set by openWith; all row helpers read this list, so calling them before openWith fails with
     * a null list.
     */
    private RecyclerView list;

    @After
    public void tearDown() throws Exception {
        AppTestSupport.forgetProcessState();
    }

    @Test
    public void listSortSelectAndDeleteEvents() throws Exception {
        long now = System.currentTimeMillis();
        openWith(new ActivityLog(now - 3 * HOUR, ActivityLog.EVENT.WIFI_STATE_CHANGED, "Wi-Fi enabled."),
                new ActivityLog(now - 2 * HOUR, ActivityLog.EVENT.SERVICE_STARTED, ""),
                new ActivityLog(now - HOUR, ActivityLog.EVENT.REASSOCIATION_FAILED, "Attempt 1/3."));
        // With no order chosen the newest event comes first; an empty comment still leaves the
        // trailing space after the event label.
        assertEquals(Arrays.asList("Reassociation Failed. Attempt 1/3.", "Event Logging Service Started. ",
                "Wi-Fi State Changed. Wi-Fi enabled."), rows(row -> text(row, R.id.itemEvent)));
        // The newest event was stored an hour before now, so by default the row reads as relative
        // time.
        assertEquals("1 hour ago", text(list.getChildAt(0), R.id.itemTimestamp));
        sortBy(R.id.eventDateASC);
        assertEquals("Wi-Fi State Changed. Wi-Fi enabled.", text(list.getChildAt(0), R.id.itemEvent));

        // A long press selects a row; back clears the selection and stays on the screen.
        list.getChildAt(1).findViewById(R.id.itemBackground).performLongClick();
        AppTestSupport.idle();
        // Only the long-pressed middle row is checked; checked counts a box only when it is both
        // ticked and on screen.
        assertEquals(Arrays.asList(false, true, false), checked());
        activity.onBackPressed();
        AppTestSupport.idle();
        // After back, the selection boxes are hidden again, while the screen stays the event log
        // rather than going back in the drawer history.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.itemActivityCheckBox).getVisibility());
        assertTrue(AppTestSupport.currentFragment(activity) instanceof FragmentEventLog);

        // The delete menu item enters selection mode without a row being long-pressed first.
        shadowOf(activity).clickMenuItem(R.id.eventLogDelete);
        AppTestSupport.idle();
        clickActionItem("Select all");
        assertEquals(Arrays.asList(true, true, true), checked());
        clickActionItem("Delete");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm message names how many rows are about to go, three here, so the user sees
        // the full scope.
        assertTrue(text(confirm.getWindow().getDecorView(), android.R.id.message).contains("all 3 selected"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitUntil(() -> list.getChildCount() == 0);
        // Counts the stored rows with a direct query, so the test proves the rows were deleted and
        // not just hidden from the list.
        try (Cursor stored = AppDatabase.getInstance(app).getOpenHelper().getReadableDatabase().query("SELECT * FROM ActivityLog")) {
            assertEquals(0, stored.getCount());
        }
        // Once the table is empty the list gives way to the no-events message.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noEventsLoggedText).getVisibility());
    }

    @Test
    public void everySortOrderAlsoHoldsForNewEvents() throws Exception {
        long now = System.currentTimeMillis();
        // Three events with distinct times and distinct types, so every sort order yields a
        // different sequence of comments.
        openWith(new ActivityLog(now - 3 * HOUR, ActivityLog.EVENT.SERVICE_STARTED, "a"),
                new ActivityLog(now - 2 * HOUR, ActivityLog.EVENT.WIFI_STATE_CHANGED, "b"),
                new ActivityLog(now - HOUR, ActivityLog.EVENT.NO_WIFI_NETWORK_ACCESS_DETECTED, "c"));
        sortBy(R.id.eventTypeASC);
        assertEquals(Arrays.asList("b", "c", "a"), comments());
        sortBy(R.id.eventTypeDESC);
        assertEquals(Arrays.asList("a", "c", "b"), comments());
        sortBy(R.id.eventDateASC);
        assertEquals(Arrays.asList("a", "b", "c"), comments());
        // The dialog opens with the current order ticked.
        shadowOf(activity).clickMenuItem(R.id.eventLogSortBy);
        // The sort dialog reflects the last choice made through sortBy.
        assertTrue(((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.eventDateASC)).isChecked());
        ShadowDialog.getLatestDialog().findViewById(R.id.eventDateDESC).performClick();
        AppTestSupport.idle();
        assertEquals(Arrays.asList("c", "b", "a"), comments());
        // An event logged while the screen is open lands where the chosen order puts it.
        insert(new ActivityLog(now - 5 * HOUR / 2, ActivityLog.EVENT.SERVICE_STOPPED, "d"));
        AppTestSupport.waitUntil(() -> list.getChildCount() == 4);
        assertEquals(Arrays.asList("c", "b", "d", "a"), comments());
    }

    @Test
    public void absoluteTimesWhenRelativeTimeIsOff() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_show_relative_time), false).commit();
        // GregorianCalendar counts months from zero, so the month argument 0 shows as 01; the
        // expected string uses month-day-year with a 12-hour clock.
        long time = new GregorianCalendar(2024, 0, 5, 14, 3, 9).getTimeInMillis();
        openWith(new ActivityLog(time, ActivityLog.EVENT.SERVICE_STARTED, ""));
        assertEquals("01-05-2024 2:03:09 PM", text(list.getChildAt(0), R.id.itemTimestamp));
    }

    @Test
    public void selectionEdgeCases() throws Exception {
        openWith(new ActivityLog(1000L, ActivityLog.EVENT.SERVICE_STARTED, "a"),
                new ActivityLog(2000L, ActivityLog.EVENT.SERVICE_STOPPED, "b"));
        ((FragmentEventLog) AppTestSupport.currentFragment(activity)).showActionMode(false); // nothing to hide
        AppTestSupport.idle();
        assertTrue(actionItems("Select all").isEmpty());
        shadowOf(activity).clickMenuItem(R.id.eventLogDelete);
        AppTestSupport.idle();
        // In selection mode a plain tap on a row toggles it; a long press is not needed.
        list.getChildAt(0).findViewById(R.id.itemBackground).performClick();
        assertEquals(Arrays.asList(true, false), checked());
        // Select all twice selects nothing; deleting nothing is refused.
        clickActionItem("Select all");
        // Select all toggles: the first tap checks both rows, the second clears them all.
        clickActionItem("Select all");
        assertEquals(Arrays.asList(false, false), checked());
        clickActionItem("Delete");
        assertEquals("No items selected", ShadowToast.getTextOfLatestToast());
        // getLatestDialog is null because no dialog at all was shown in this test, so the empty
        // delete opened no confirm dialog.
        assertTrue(ShadowDialog.getLatestDialog() == null);
    }

    @Test
    public void serviceButtonAndMenuStartAndStopTheMonitor() throws Exception {
        openWith();
        Button button = activity.findViewById(R.id.eventLogServiceButton);
        // Clears starts recorded earlier so the null check below sees only what this button tap
        // started.
        shadowOf(app).clearStartedServices();
        button.performClick();
        // Robolectric denies the permission request at once.
        assertEquals("Insufficient permissions granted", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getNextStartedService() == null);
        // Granting every permission from ViewHelper.getServicePermissions lets the same tap go
        // through.
        shadowOf(app).grantPermissions(ViewHelper.getServicePermissions());
        button.performClick();
        assertEquals(ServiceNetworkMonitor.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Once the service announces it runs, the button goes and the menu item stops it.
        ServiceNetworkMonitor.isServiceRunning = true;
        app.sendBroadcast(new Intent(app.getString(R.string.EVENT_LOG_SERVICE_CHANGE_ACTION)));
        AppTestSupport.idle();
        assertEquals(View.GONE, button.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.eventLogStartService);
        assertEquals(ServiceNetworkMonitor.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Stopping from the menu records the stop as the user's, so the service can later tell it
        // from an unexpected end.
        assertTrue(ServiceNetworkMonitor.isStopSetByUser());
    }

    @Test
    public void returningFromSettingsKeepsOneObserverOfTheEvents() throws Exception {
        openWith(new ActivityLog(1000L, ActivityLog.EVENT.SERVICE_STARTED, "a"));
        // The activity's observer count is taken with the screen open, as the baseline for after
        // the trip to settings.
        int observers = ((LifecycleRegistry) activity.getLifecycle()).getObserverCount();
        shadowOf(activity).clickMenuItem(R.id.eventLogSettings);
        AppTestSupport.idle();
        activity.onBackPressed();
        AppTestSupport.idle();
        assertTrue(AppTestSupport.currentFragment(activity) instanceof FragmentEventLog);
        // An equal count shows that coming back did not register another lifecycle observer of the
        // events on top of the old one.
        assertEquals(observers, ((LifecycleRegistry) activity.getLifecycle()).getObserverCount());
    }

    /**
     * Events are stored before launch, so the list shows them on its first load; with none, the
     * wait ends once the list shows no rows.
     */
    private void openWith(ActivityLog... events) throws Exception {
        insert(events);
        activity = AppTestSupport.launch();
        AppTestSupport.tapDrawerItem(activity, R.id.fragmentActivityLog);
        list = activity.findViewById(R.id.activityLogRecyclerView);
        AppTestSupport.waitUntil(() -> list.getChildCount() == events.length);
    }

    /** Off the main thread, as the monitor service stores events. */
    private void insert(ActivityLog... events) throws Exception {
        AppTestSupport.runOnDatabaseThread(() -> {
            for (ActivityLog event : events) {
                AppDatabase.getInstance(app).daoActivityLog().insert(event);
            }
        });
    }

    /**
     * Opens the sort dialog and taps the radio button with the given id; the tap alone applies the
     * order.
     */
    private void sortBy(int choice) {
        shadowOf(activity).clickMenuItem(R.id.eventLogSortBy);
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        AppTestSupport.idle();
    }

    /** Taps an item of the selection bar, found by its label as a user finds it. */
    private void clickActionItem(String label) {
        actionItems(label).get(0).performClick();
        AppTestSupport.idle();
    }

    private ArrayList<View> actionItems(String label) {
        ArrayList<View> views = new ArrayList<>();
        // Selection-bar items are found through their content description, so the result is empty
        // whenever the selection bar is not shown.
        activity.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return views;
    }

    /**
     * Reads one value from each row now attached to the list, in on-screen order.
     */
    private <T> List<T> rows(Function<View, T> read) {
        List<T> values = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            values.add(read.apply(list.getChildAt(i)));
        }
        return values;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private List<String> comments() {
        // The greedy pattern strips everything up to the last ". ", leaving the stored comment:
        // "Wi-Fi State Changed. Wi-Fi enabled." becomes "Wi-Fi enabled." Test comments are kept
        // free of ". " so nothing more is cut.
        return rows(row -> text(row, R.id.itemEvent).replaceAll(".*\\. ", ""));
    }

    private List<Boolean> checked() {
        // A box counts as selected only if it is both ticked and shown, so a ticked box hidden
        // after selection ends reads as false.
        return rows(row -> ((CheckBox) row.findViewById(R.id.itemActivityCheckBox)).isChecked()
                && row.findViewById(R.id.itemActivityCheckBox).isShown());
    }
}
