/*
 * Robolectric tests of the room test screen. @Before grants scan permissions, launches the
 * activity, opens the screen and waits for the four rooms seeded at first start. The tests use the
 * popup from addRoomButton to add, edit and delete rooms. Wi-Fi readings are fed by calling the
 * fragment's registered NetworkCallback from a separate thread. The tests then check the row
 * texts, the radar chart and the SignalTestResult rows read with raw SQL. Database work and
 * callbacks finish off the main thread, so each check waits with waitUntil.
 */
package com.calranex.wifi_analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.lifecycle.LifecycleRegistry;
import androidx.recyclerview.widget.RecyclerView;

import com.calranex.wifi_analyzer.data.AppDatabase;
import com.calranex.wifi_analyzer.fragments.FragmentRoomTest;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.data.RadarDataSet;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The room test screen: rooms from the database, add, rename, delete and test again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // every row laid out
public class RoomTestScreenTest {
    /**
     * Set again for every test by openScreen.
     */
    private ActivityMain activity;
    /**
     * Set in openScreen once the screen is shown.
     */
    private RecyclerView list;

    @Before
    public void openScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ViewHelper.getScanPermissions());
        activity = AppTestSupport.launch();
        AppTestSupport.tapDrawerItem(activity, R.id.fragmentRoomTest);
        list = activity.findViewById(R.id.signalTestRecyclerView);
        AppTestSupport.waitUntil(() -> list.getChildCount() == 4); // the rooms seeded at first start
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.forgetProcessState();
    }

    @Test
    public void addRenameDeleteAndTestRooms() throws Exception {
        assertEquals(Arrays.asList("Office", "Kitchen", "Living Room", "Master Bedroom"), shown(R.id.itemSignalTestRoomName));
        // Before any reading, the first room shows "Never" and an empty result.
        assertEquals(Arrays.asList("Last Checked: Never", "Last Result: "), Arrays.asList(
                shown(R.id.itemSignalTestLastChecked).get(0), shown(R.id.itemSignalTestResultSummary).get(0)));
        // The first room is selected: its Test button takes a new reading.
        list.getChildAt(0).findViewById(R.id.itemSignalTestButton).performClick();
        // A reading of -48 dBm at 433 Mbps shows as "-48 dBm and 433 Mbps" and is stored as
        // "Office|-48".
        deliverReading(-48, 433);
        AppTestSupport.waitUntil(() -> shown(R.id.itemSignalTestResultSummary).get(0).equals("Last Result: -48 dBm and 433 Mbps"));
        assertEquals("Office|-48", stored().get(0));

        // An empty name is refused with a toast.
        saveInDialog("Add", "");
        assertEquals("Must enter a valid room name", ShadowToast.getTextOfLatestToast());
        saveInDialog("Add", "Garage");
        // A new room waits for its first reading. Here -61 dBm brings it in as the fifth row,
        // fifth radar entry and stored row 4.
        deliverReading(-61, 144);
        AppTestSupport.waitUntil(() -> list.getChildCount() == 5);
        assertEquals("Last Result: -61 dBm and 144 Mbps", shown(R.id.itemSignalTestResultSummary).get(4));
        RadarDataSet radar = ((RadarChart) activity.findViewById(R.id.radarChart)).getData().getDataSetByIndex(0);
        assertEquals(5, radar.getEntryCount());
        assertEquals("Garage", radar.getValueFormatter().getRadarLabel(radar.getEntryForIndex(4)));

        // Tapping a row's background selects it, and the Test button then disappears from the
        // first row.
        list.getChildAt(4).findViewById(R.id.itemSignalTestBackground).performClick();
        AppTestSupport.idle();
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.itemSignalTestButton).getVisibility());
        // Edit acts on the selected room: its name changes while its stored RSSI of -61 stays.
        saveInDialog("Edit", "Workshop");
        AppTestSupport.waitUntil(() -> shown(R.id.itemSignalTestRoomName).get(4).equals("Workshop"));
        assertEquals("Workshop|-61", stored().get(4));

        // Delete asks for confirmation, quoting the room name; the positive button removes it.
        tapPopupItem("Delete");
        assertEquals("Are you sure you want to delete \"Workshop\"?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitUntil(() -> list.getChildCount() == 4);
        assertEquals(Arrays.asList("Office|-48", "Kitchen|0", "Living Room|0", "Master Bedroom|0"), stored());
        // The deleted room was the selected one: the first room is selected again.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.itemSignalTestButton).getVisibility());
    }

    @Test
    public void oneReadingPerRequest() throws Exception {
        // Capabilities without Wi-Fi info store nothing; the first reading stores the room once.
        saveInDialog("Add", "Attic");
        // An RSSI of 0 attaches no WifiInfo, so the room must not be stored yet, as the count of 4
        // below shows.
        deliverReading(0, 0); // no Wi-Fi info
        AppTestSupport.idle();
        assertEquals(4, stored().size());
        deliverReading(-70, 54);
        AppTestSupport.waitUntil(() -> list.getChildCount() == 5);
        // After the stored reading the fragment's callback is no longer registered, so a second
        // reading cannot store the room twice.
        assertTrue(pendingRequest() == null);
        assertEquals("Attic|-70", stored().get(4));
    }

    @Test
    public void leavingAndReturningKeepsOneObserverOfTheRooms() {
        // The activity's observer count before the round trip must equal the count after it, so
        // returning does not add a second observer.
        int observers = ((LifecycleRegistry) activity.getLifecycle()).getObserverCount();
        AppTestSupport.tapDrawerItem(activity, R.id.fragmentTerminology);
        AppTestSupport.tapDrawerItem(activity, R.id.fragmentRoomTest);
        assertEquals(observers, ((LifecycleRegistry) activity.getLifecycle()).getObserverCount());
    }

    private void tapPopupItem(String title) throws InterruptedException {
        // Captured so the wait below can tell a newly opened dialog from the old one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.addRoomButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                // Calls the popup's listener directly with the item whose title matches.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
            }
        }
        // Edit and delete look the room up on the database thread before their dialog opens.
        AppTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
    }

    /**
     * Opens the Add or Edit dialog, types the name into its TextInputLayout, then confirms with
     * the positive button.
     */
    private void saveInDialog(String action, String name) throws InterruptedException {
        tapPopupItem(action);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextInputLayout) shadowOf(dialog).getView()).getEditText().setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    private ConnectivityManager.NetworkCallback pendingRequest() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            // Matches the fragment's own class and any class nested in it. Returns null when no
            // such callback is registered.
            if (callback.getClass().getName().startsWith(FragmentRoomTest.class.getName())) {
                return callback;
            }
        }
        return null;
    }

    /** Delivered off the main thread, as the connectivity service's thread does. */
    private void deliverReading(int rssi, int linkSpeed) throws InterruptedException {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Transport info is attached only for a negative RSSI. Zero stands for capabilities
        // without Wi-Fi info.
        if (rssi < 0) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setRssi(rssi);
            shadowOf(info).setLinkSpeed(linkSpeed);
            shadowOf(capabilities).setTransportInfo(info);
        }
        // Waits until the fragment has registered its callback.
        AppTestSupport.waitUntil(() -> pendingRequest() != null);
        ConnectivityManager.NetworkCallback callback = pendingRequest();
        Thread thread = new Thread(() -> callback.onCapabilitiesChanged(ShadowNetwork.newInstance(7), capabilities));
        thread.start();
        // join makes sure the callback has returned. Work it posts may still be pending, so
        // callers idle or wait afterwards.
        thread.join();
    }

    /**
     * Reads only laid-out rows, which is why the class asks for a tall screen.
     */
    private List<String> shown(int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** name|rssi of each stored room, in id order. */
    private List<String> stored() {
        List<String> rooms = new ArrayList<>();
        // Queries on the calling thread through the open helper. The try block closes the cursor.
        try (Cursor cursor = AppDatabase.getInstance(activity).getOpenHelper().getReadableDatabase()
                .query("SELECT name, rssi FROM SignalTestResult ORDER BY id")) {
            while (cursor.moveToNext()) {
                rooms.add(cursor.getString(0) + "|" + cursor.getInt(1));
            }
        }
        return rooms;
    }
}
