/*
 * Robolectric test of FragmentSettings. It opens the screen from the Wi-Fi status menu, goes back,
 * then opens it again from the event log menu. For each key in READ, it checks that the preference
 * shows the default listed there, then changes the preference and reads the stored value back from
 * default shared preferences with the same type.
 */
package com.calranex.wifi_analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import com.calranex.wifi_analyzer.fragments.FragmentSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings screen, reached from the Wi-Fi status and event log menus. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** Each preference the app reads, with the default its reader passes. */
    private static final Object[][] READ = {
            {R.string.pref_key_start_service_on_boot, true}, {R.string.pref_key_start_service_on_update, true},
            {R.string.pref_key_reset_bad_connection, true}, {R.string.pref_key_reassociation_attempts, "3"},
            {R.string.pref_key_seconds_between_reassociation_attempts, "3"},
            {R.string.pref_key_log_service_startup, false}, {R.string.pref_key_log_service_end, false},
            {R.string.pref_key_log_connection_available, true}, {R.string.pref_key_log_disconnection_from_network, true},
            {R.string.pref_key_log_capability_changes, false}, {R.string.pref_key_log_link_property_changes, false},
            {R.string.pref_key_log_connection_block, false}, {R.string.pref_key_log_wifi_state_change, false},
            {R.string.pref_key_log_reassociation_attempts, true}, {R.string.pref_key_log_reassociation_results, false},
            {R.string.pref_key_show_relative_time, true}, {R.string.pref_key_show_chart_animation, false},
            {R.string.pref_key_show_frequency_label, false}};

    @After
    public void tearDown() throws Exception {
        // Resets process state between tests through AppTestSupport.
        AppTestSupport.forgetProcessState();
    }

    @Test
    public void settingsOpenFromBothMenusWithThePreferencesTheAppReads() {
        ActivityMain activity = AppTestSupport.launch();
        shadowOf(activity).clickMenuItem(R.id.wifiAppSettings);
        AppTestSupport.idle();
        // Opening from the first screen's menu must show FragmentSettings.
        assertTrue(AppTestSupport.currentFragment(activity) instanceof FragmentSettings);

        // Goes back before the second route, so settings is then reached from the event log.
        activity.onBackPressed();
        AppTestSupport.idle();
        AppTestSupport.tapDrawerItem(activity, R.id.fragmentActivityLog);
        shadowOf(activity).clickMenuItem(R.id.eventLogSettings);
        AppTestSupport.idle();
        FragmentSettings settings = (FragmentSettings) AppTestSupport.currentFragment(activity);

        // Shown with the readers' defaults; a change is stored where, and as, its reader reads it.
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(activity);
        for (Object[] read : READ) {
            String key = activity.getString((Integer) read[0]);
            Preference preference = settings.findPreference(key);
            // Clicking a two-state preference flips it. Reading with byDefault as the fallback
            // means a missing write reads as unchanged and fails.
            if (read[1] instanceof Boolean) {
                boolean byDefault = (Boolean) read[1];
                assertEquals(key, byDefault, ((TwoStatePreference) preference).isChecked());
                preference.performClick();
                assertEquals(key, !byDefault, stored.getBoolean(key, byDefault));
            } else {
                // Each text default in READ is "3". Reading with "3" as the fallback means only a
                // stored "5" passes.
                assertEquals(key, read[1], ((EditTextPreference) preference).getText());
                ((EditTextPreference) preference).setText("5");
                assertEquals(key, "5", stored.getString(key, "3"));
            }
        }
    }
}
