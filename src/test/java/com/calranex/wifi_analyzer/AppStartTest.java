/*
 * Checks what the first start of the application sets up, and what ActivityMain shows once it
 * opens. The test reads the application Robolectric created and checks three things: night mode is
 * off by default, the notification channel exists, and the four room rows are seeded. It then runs
 * onCreate again with night mode saved and checks that one more Timber tree is planted, night mode
 * is on and there are still only four rooms. Last, it launches the activity and checks the start
 * screen, the title, the checked drawer item and that the navigation button opens the drawer.
 */
package com.calranex.wifi_analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.GravityCompat;
import androidx.preference.PreferenceManager;

import com.calranex.wifi_analyzer.data.AppDatabase;
import com.calranex.wifi_analyzer.fragments.FragmentWiFiStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() throws Exception {
        // Closes the shared database and resets static fields, so the next test's new application
        // does not inherit this test's rows or choices.
        AppTestSupport.forgetProcessState();
    }

    /** The room names stored, once the seeding thread has written all four (bounded wait). */
    private static List<String> rooms(ApplicationWifiManager app) throws InterruptedException {
        // Polls up to 100 times, 20 ms apart, which is about 2 s. It returns whatever was read
        // last, so a short list means seeding had not finished and the assertion using it fails.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 100 && names.size() < 4; i++) {
            Thread.sleep(20);
            // Each pass rereads the whole table, so a partial read from an earlier pass must not
            // be kept.
            names.clear();
            // Queries run here on the test thread through the open helper's raw database;
            // try-with-resources closes each cursor.
            try (Cursor cursor = AppDatabase.getInstance(app).getOpenHelper().getReadableDatabase()
                    .query("SELECT name FROM SignalTestResult ORDER BY id")) {
                while (cursor.moveToNext()) {
                    names.add(cursor.getString(0));
                }
            }
        }
        return names;
    }

    @Test
    public void startSetsUpAppAndShowsWifiStatusWithDrawer() throws Exception {
        ApplicationWifiManager app = (ApplicationWifiManager) RuntimeEnvironment.getApplication();
        // With no preference saved, the first start leaves night mode off.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        NotificationChannel channel = app.getSystemService(NotificationManager.class)
                .getNotificationChannel(app.getString(R.string.network_service_channel_id));
        assertNotNull(channel);
        assertEquals("WiFi Service Channel", channel.getName().toString());
        // Ordering by id gives the rows in the order the seeding wrote them.
        assertEquals(List.of("Office", "Kitchen", "Living Room", "Master Bedroom"), rooms(app));

        // A second start with night mode saved: no second seeding, one more Timber tree, night on.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // apply updates the in-memory preferences at once, so the onCreate call below already
        // reads true.
        preferences.edit().putBoolean(app.getString(R.string.pref_key_day_night_mode), true).apply();
        int trees = Timber.treeCount();
        app.onCreate();
        // The count is compared with the one before the call because trees from earlier starts
        // stay planted; each onCreate adds one.
        assertEquals(trees + 1, Timber.treeCount());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        Thread.sleep(300); // a second seeding, had it started, would have written by now
        // rooms() stops reading once it has at least four names, but one read returns every row,
        // so a second seeding would give eight here.
        assertEquals(4, rooms(app).size());

        ActivityMain activity = AppTestSupport.launch();
        // The night mode chosen by the second onCreate reaches the launched activity's
        // configuration.
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertTrue(AppTestSupport.currentFragment(activity) instanceof FragmentWiFiStatus);
        assertEquals(R.id.fragmentWifiStatus, activity.navController.getCurrentDestination().getId());
        assertEquals("Wi-Fi Status", activity.toolbar.getTitle().toString());
        assertTrue(activity.navigationView.getMenu().findItem(R.id.fragmentWifiStatus).isChecked());
        assertFalse(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
        // The toolbar's navigation button opens the drawer.
        for (int i = 0; i < activity.toolbar.getChildCount(); i++) {
            // The toolbar's navigation button is its ImageButton child; every such child is
            // clicked.
            if (activity.toolbar.getChildAt(i) instanceof ImageButton) {
                activity.toolbar.getChildAt(i).performClick();
            }
        }
        // No frames are drawn here, so the slide is stepped by hand: 60 steps of 16 ms, about 960
        // ms, each letting computeScroll advance the drawer.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.drawerLayout.computeScroll();
        }
        assertTrue(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
    }
}
