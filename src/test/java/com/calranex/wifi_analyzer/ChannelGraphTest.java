/*
 * Tests the channel graph screen, reached through the drawer. It checks which selected networks
 * become curves on which band's chart, the band filter, the toasts shown when scan permission is
 * refused, and the x-axis labels with and without the frequency-label preference. openGraph sets
 * up four scan results, optionally grants scan permission, launches ActivityMain and taps the
 * graph item. Two results are on 2.4 GHz, and two on 5 GHz with 40 and 80 MHz widths. Dialog
 * choices are made by clicking the view whose text matches exactly, and refresh lets the periodic
 * chart rebuild run.
 */
package com.calranex.wifi_analyzer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The channel graph of the selected networks, per band. */
@RunWith(RobolectricTestRunner.class)
public class ChannelGraphTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        AppTestSupport.forgetProcessState();
    }

    @Test
    public void selectedNetworksBecomeCurvesOnTheirBandChart() {
        ActivityMain activity = openGraph(true);
        activity.findViewById(R.id.selectNetwork).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog, "Select all"); // every network starts selected: this clears them all
        // After the clear, ticking the four names selects all four networks again.
        click(dialog, "Home");
        click(dialog, "Cafe");
        click(dialog, "Office");
        click(dialog, "Lab");
        // The positive button applies the selection; the charts show it after the next rebuild.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        refresh();

        LineChart chart24 = activity.findViewById(R.id.lineChart2_4);
        LineChart chart5 = activity.findViewById(R.id.lineChart5_0);
        // 2.4 GHz channels lie at 2407 + 5 × channel MHz, so Home at 2437 is channel 6 and Cafe at
        // 2472 is channel 13.
        assertEquals(asList("Home", "Cafe"), labels(chart24)); // Cafe on channel 13
        assertEquals(asList("Office", "Lab"), labels(chart5));
        ILineDataSet office = chart5.getData().getDataSetByIndex(0);
        // Office is centred on 5180 with 40 MHz width, so its curve runs from 5180 − 20 = 5160 to
        // 5180 + 20 = 5200, and its middle entry holds its level of −60.
        assertEquals(5160f, office.getEntryForIndex(0).getX(), 0f); // spans its 40 MHz channel
        assertEquals(-60f, office.getEntryForIndex(1).getY(), 0f);
        assertEquals(5200f, office.getEntryForIndex(2).getX(), 0f);
        // The default filter, reset to both bands after each test, shows the 2.4 GHz layout beside
        // the 5 GHz one.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout2G).getVisibility());

        activity.findViewById(R.id.filterButton).performClick();
        // Choosing 5 GHz in the filter dialog hides the 2.4 GHz layout after the next rebuild; the
        // 5 GHz curves are unchanged.
        click(ShadowAlertDialog.getLatestAlertDialog(), "5 GHz");
        refresh();
        assertEquals(View.GONE, activity.findViewById(R.id.layout2G).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout5G).getVisibility());
        assertEquals(asList("Office", "Lab"), labels(chart5));
    }

    @Test
    public void refusedScanPermissionsShowToastAndEndProgress() {
        // openGraph has already refused the start screen's request, so the toast below comes from
        // the graph screen's own request.
        ActivityMain activity = openGraph(false);
        assertEquals("Permission required to perform Wi-Fi scans and get results", ShadowToast.getTextOfLatestToast());
        AppTestSupport.refusePermissions(activity);
        // Refusing the graph's request shows a second toast and hides the progress indicator.
        assertEquals("Insufficient permissions granted.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.networkGraphProgress).getVisibility());
    }

    @Test
    public void axisShowsChannelsOrFrequenciesAsSet() {
        ActivityMain activity = openGraph(true);
        XAxis axis = ((LineChart) activity.findViewById(R.id.lineChart2_4)).getXAxis();
        // In channel mode the axis uses 50 labels. A value is named only when it falls on a
        // channel centre, so 2437 gives "Ch 6".
        assertEquals(50, axis.getLabelCount());
        assertEquals("Ch 6", axis.getValueFormatter().getFormattedValue(2437f));
        assertEquals("", axis.getValueFormatter().getFormattedValue(2430f)); // between two channels

        // commit writes synchronously, so the preference is stored before the graph screen is
        // opened again.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_show_frequency_label), true).commit();
        // Leaving the graph and returning builds it anew, and the rebuilt graph reads the
        // preference; in frequency mode it uses 10 labels showing the raw MHz.
        AppTestSupport.tapDrawerItem(activity, R.id.fragmentWifiStatus);
        AppTestSupport.tapDrawerItem(activity, R.id.fragmentWifiChannelGraph);
        axis = ((LineChart) activity.findViewById(R.id.lineChart2_4)).getXAxis();
        assertEquals(10, axis.getLabelCount());
        assertEquals("2437", axis.getValueFormatter().getFormattedValue(2437f));
    }

    private ActivityMain openGraph(boolean permitted) {
        if (permitted) {
            // Granting before launch keeps the start screen from asking for permission.
            shadowOf(app).grantPermissions(ViewHelper.getScanPermissions());
        }
        // The fake scan results are set before launch, so the first scan already reports them.
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(asList(
                result("Home", 2437, -50, ScanResult.CHANNEL_WIDTH_20MHZ),
                result("Cafe", 2472, -70, ScanResult.CHANNEL_WIDTH_20MHZ),
                result("Office", 5180, -60, ScanResult.CHANNEL_WIDTH_40MHZ),
                result("Lab", 5745, -80, ScanResult.CHANNEL_WIDTH_80MHZ)));
        ActivityMain activity = AppTestSupport.launch();
        if (!permitted) {
            AppTestSupport.refusePermissions(activity); // the start screen asks first
        }
        AppTestSupport.tapDrawerItem(activity, R.id.fragmentWifiChannelGraph);
        return activity;
    }

    /** The charts are rebuilt every 1.5 s. */
    private static void refresh() {
        // Each idle advances the main looper by 1 s, so two calls pass 2 s, which is more than one
        // 1.5 s rebuild period.
        AppTestSupport.idle();
        AppTestSupport.idle();
    }

    private static ScanResult result(String ssid, int frequency, int level, int width) {
        // Every result shares the BSSID set by AppTestSupport.scanResult; only SSID, frequency,
        // level and width differ.
        ScanResult result = AppTestSupport.scanResult(ssid, frequency, level);
        result.channelWidth = width;
        return result;
    }

    private static List<String> labels(LineChart chart) {
        List<String> labels = new ArrayList<>();
        // The data sets are listed in chart order, one label per curve.
        for (int i = 0; i < chart.getData().getDataSetCount(); i++) {
            labels.add(chart.getData().getDataSetByIndex(i).getLabel());
        }
        return labels;
    }

    private static void click(AlertDialog dialog, String text) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the string, ignoring case. The
        // equality check below keeps only the view whose text is exactly the string, and each
        // match is assumed to be a TextView.
        dialog.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (((TextView) view).getText().toString().equals(text)) {
                view.performClick();
            }
        }
    }
}
