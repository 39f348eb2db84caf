/*
 * Draws nearby Wi-Fi access points as signal-strength curves over frequency, with one chart for
 * 2.4 GHz and one for 5 GHz. Once the view exists and scan permissions are held, either at once or
 * through the permission launcher, init sets up the colours, buttons and both charts. It then
 * starts a main-thread loop that rebuilds the charts from the latest scan results every 1.5
 * seconds while the fragment is resumed. Two dialogs decide what is drawn: a band picker and an
 * SSID picker. Their choices live in static fields, so they outlast re-creation of the fragment. A
 * banner ad sits under the charts unless the no-ads preference is set or no network is reachable.
 */
package com.calranex.wifi_analyzer.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.calranex.wifi_analyzer.R;
import com.calranex.wifi_analyzer.ViewHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class FragmentNearbyNetworkGraph extends Fragment {
    /**
     * Static, so the chosen band survives new instances of the fragment. It starts at both bands,
     * is written only by the band dialog's radio buttons and is read on every chart refresh.
     */
    private static ViewHelper.WIFI_BAND selectedWifiBand = ViewHelper.WIFI_BAND.GHZ_BOTH;

    Button selectNetworkButton;
    Button filterButton;

    View layout2GHz;
    View layout5GHz;

    /**
     * Bound to the main looper so the posted refresh runnable can touch views directly. Both init
     * and onDestroy clear it, which is what ends the self-reposting loop.
     */
    Handler rssiHandler = new Handler(Looper.getMainLooper());
    SharedPreferences sharedPreferences;
    WifiManager wifiManager;

    FrameLayout adViewLayout;
    MaxAdView adView;

    LineChart lineChart2_4;
    LineChart lineChart5_0;

    /**
     * The callback ignores the granted map and checks again with hasScanPermissions, so the
     * outcome depends only on the permissions actually held after the prompt.
     */
    private final ActivityResultLauncher<String[]> checkScanPermissionsLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), isGranted -> {
                if(getActivity() != null) {
                    if (ViewHelper.hasScanPermissions(getActivity())) {
                        init();
                    } else {
                        Toast.makeText(
                                getActivity(),
                                "Insufficient permissions granted.",
                                Toast.LENGTH_LONG
                        ).show();
                        // Without permission init never runs, and updateLineChart is the only
                        // other place that hides the progress view, so it is hidden here to keep
                        // it from showing indefinitely.
                        this.networkGraphProgress.setVisibility(View.GONE);
                    }
                }

    });

    /**
     * The SSIDs to draw, shared by all instances. init seeds it once and the select dialog's Ok
     * replaces it. Matching is by SSID string, so access points that share an SSID are shown or
     * hidden together.
     */
    private static final ArrayList<String> selectedNetworkSsidList = new ArrayList<>();
    /**
     * Keeps later init calls from re-adding SSIDs on top of the list or undoing what the user
     * picked in the dialog.
     */
    private static boolean isSelectedNetworkSsidListInitialized = false;

    View networkGraphProgress;

    /**
     * The palette that updateLineChart cycles through by the index of each drawn network.
     */
    private final ArrayList<Integer> colors = new ArrayList<>();

    /**
     * The loop redraws every 1.5 seconds, so this flag limits the animated draw to the first
     * refresh of each instance.
     */
    private boolean isFirstChartUpdateComplete = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Orientation picks the layout, and onViewCreated looks up the same ids in either one, so
        // both layouts must define all of them.
        int orientation = getResources().getConfiguration().orientation;

        return inflater.inflate(
                orientation == Configuration.ORIENTATION_LANDSCAPE ?
                        R.layout.fragment_nework_graph_landscape : R.layout.fragment_nework_graph_portrait,
                container,
                false
        );
    }

    @SuppressLint({"UseCompatLoadingForDrawables", "UseRequiresApi"})
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every step below needs the activity, for preferences, the Wi-Fi service and the ad view,
        // so nothing is set up without it.
        if(getActivity() == null) return;

        adViewLayout = view.findViewById(R.id.adViewNetworkGraph);

        lineChart2_4 = view.findViewById(R.id.lineChart2_4);
        lineChart5_0 = view.findViewById(R.id.lineChart5_0);

        layout2GHz = view.findViewById(R.id.layout2G);
        layout5GHz = view.findViewById(R.id.layout5G);

        selectNetworkButton = view.findViewById(R.id.selectNetwork);
        filterButton = view.findViewById(R.id.filterButton);
        networkGraphProgress = view.findViewById(R.id.networkGraphProgress);

        // Must be set before configAdView, which reads the no-ads preference from it.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Taken from the application context, so the Wi-Fi service handle is not tied to this
        // activity's lifetime.
        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The ad is set up before the permission check, so it appears whether or not scanning is
        // allowed.
        configAdView();

        boolean readPermissionGranted = ViewHelper.hasScanPermissions(getContext());

        if(readPermissionGranted) {
            init();
        } else {
            Toast.makeText(
                    getContext(),
                    "Permission required to perform Wi-Fi scans and get results",
                    Toast.LENGTH_LONG
            ).show();

            // The answer arrives later in the launcher's callback, which calls init only if the
            // permissions are then held.
            checkScanPermissionsLauncher.launch(ViewHelper.getScanPermissions());
        }
    }

    @SuppressLint("MissingPermission")
    private void init() {
        // Without a WifiManager there are no scan results to draw, so init returns and the charts
        // stay empty.
        if(wifiManager == null || getActivity() == null) return;

        // init runs again when the view is re-created, so the colours and the refresh loop start
        // afresh rather than being added a second time.
        colors.clear();
        rssiHandler.removeCallbacksAndMessages(null);
        colors.addAll(Arrays.asList(
                Color.parseColor("#F44336"),
                Color.parseColor("#E91E63"),
                Color.parseColor("#673AB7"),
                Color.parseColor("#3F51B5"),
                Color.parseColor("#009688"),
                Color.parseColor("#FF9800"),
                Color.parseColor("#795548"),
                Color.parseColor("#FF5722"),
                Color.parseColor("#9C27B0")
        ));

        configButtons();

        // Set `selectedNetworkSsidList` the first time
        if(!isSelectedNetworkSsidListInitialized) {
            isSelectedNetworkSsidListInitialized = true;

            // Seeds from the scan results the system already holds. If that list is empty the
            // selection stays empty, and every refresh draws nothing until networks are picked in
            // the dialog.
            for(ScanResult networkResult: wifiManager.getScanResults()) {
                selectedNetworkSsidList.add(networkResult.SSID);
            }
        }

        // Both band layouts start hidden; each refresh shows only those that end up with at least
        // one curve.
        layout2GHz.setVisibility(View.GONE);
        layout5GHz.setVisibility(View.GONE);

        configChart(lineChart2_4, false);
        configChart(lineChart5_0, true);

        // The first run is posted at once, so the charts fill immediately. The runnable reposts
        // itself every 1500 ms whether or not it drew, so the loop keeps ticking while paused and
        // stops only when the handler's callbacks are removed.
        rssiHandler.post(new Runnable() {
            @Override
            public void run() {
                if(isResumed()) {
                    // Only update the line chart while this fragment is resumed
                    updateLineChart();
                }

                rssiHandler.postDelayed(this, 1500);
            }
        });
    }

    /**
     * Applies the shared style to one chart; is5GHZ only changes the X label rotation. If
     * preferences or the activity are missing, only the transparent background is applied.
     */
    void configChart(LineChart lineChart, boolean is5GHZ) {
        lineChart.setBackgroundColor(Color.TRANSPARENT);

        if(sharedPreferences == null || getActivity() == null) return;

        if(sharedPreferences.getBoolean(
                        getString(R.string.pref_key_show_chart_animation),
                        false
                )
        ) {
            // This only animates the empty chart at setup; the first data draw gets its own
            // animation in updateLineChart.
            lineChart.animateY(750);
        }

        lineChart.getDescription().setEnabled(false);
        lineChart.setNoDataText("Start tracking to generate posture data");

        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lineChart.getXAxis().setDrawGridLines(false);
        lineChart.getXAxis().setDrawLabels(true);
        lineChart.getXAxis().setDrawAxisLine(true);
        lineChart.getXAxis().setGranularity(1f);
        lineChart.getXAxis().setLabelRotationAngle(is5GHZ ? 45 : 0);
        lineChart.getXAxis().setTextColor(
                ContextCompat.getColor(getActivity(), R.color.textColor)
        );

        // Raw frequency labels such as 2437 are wider than channel labels, so only 10 are allowed
        // in that mode against 50 for channel labels.
        int xAxisMaxLabelCount = sharedPreferences.getBoolean(
                getString(R.string.pref_key_show_frequency_label),
                false
        ) ? 10 : 50;

        lineChart.getXAxis().setLabelCount(xAxisMaxLabelCount);

        lineChart.getAxisLeft().setDrawGridLines(false);
        lineChart.getAxisLeft().setDrawLabels(true);
        lineChart.getAxisLeft().setDrawAxisLine(true);
        lineChart.getAxisLeft().setGranularity(1f);
        lineChart.getAxisLeft().setXOffset(7f);
        // The floor of -100 matches the Y value given to every curve's two end points, so each
        // curve rises from the bottom edge.
        lineChart.getAxisLeft().setAxisMinimum(-100f);
        lineChart.getAxisLeft().setTextColor(
                ContextCompat.getColor(getActivity(), R.color.textColor)
        );

        lineChart.getAxisRight().setEnabled(false);
        lineChart.setDrawGridBackground(false);

        lineChart.setDragEnabled(true);
        lineChart.setScaleEnabled(true);
        lineChart.setPinchZoom(true);

        lineChart.setHighlightPerTapEnabled(false);

        lineChart.getXAxis().setValueFormatter(new ValueFormatter() {
            @SuppressLint("DefaultLocale")
            @Override
            public String getFormattedValue(float value) {
                // The preference is read on every label draw, so changing the label mode shows up
                // on the next refresh without configuring the chart again.
                if(
                        sharedPreferences != null &&
                                sharedPreferences.getBoolean(
                                        getString(R.string.pref_key_show_frequency_label),
                                        false
                                )
                ) {
                    // Show raw frequency, do not change
                    return String.valueOf((int) value);
                } else {
                    int frequencyInInt = (int) value;

                    // A result equal to the input is taken to mean the frequency has no channel.
                    // For example, if ViewHelper maps 2437 to 6, that tick reads "Ch 6".
                    int channelNumber = ViewHelper.getFrequencyChannelNumber(frequencyInInt);

                    // If this frequency does not have a channel, just show an empty string
                    return channelNumber == frequencyInInt ?
                            "" :
                            String.format(Locale.getDefault(), "Ch %d", channelNumber);
                }
            }
        });

        lineChart.getLegend().setEnabled(false);
        lineChart.getLegend().setTextColor(
                ContextCompat.getColor(getActivity(), R.color.textColor)
        );

        lineChart.setHighlightPerDragEnabled(false);
    }

    /**
     * Picking a radio button stores the band and closes the dialog, and the loop applies the new
     * band within 1.5 seconds. The button labelled Cancel only closes the dialog.
     */
    private void showFilterOptionsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity(),
                R.style.DialogTheme
        );

        final View alertViewLayout = View.inflate(getActivity(), R.layout.dialog_list, null);

        LinearLayout linearLayout = alertViewLayout.findViewById(R.id.linearLayout);

        RadioGroup radioGroup = new RadioGroup(getActivity());
        linearLayout.addView(radioGroup);

        builder.setTitle("Select Wi-Fi Band");

        builder.setPositiveButton("Cancel", (dialogInterface, which) -> {
            dialogInterface.dismiss();
        });

        builder.setView(alertViewLayout);

        // The dialog is created before the radio buttons so that each button's listener can hold
        // it and dismiss it once a choice is made.
        final AlertDialog alertDialog = builder.create();

        radioGroup.addView(getRadioButton(alertDialog, ViewHelper.WIFI_BAND.GHZ_2_4));
        radioGroup.addView(getRadioButton(alertDialog, ViewHelper.WIFI_BAND.GHZ_5));
        radioGroup.addView(getRadioButton(alertDialog, ViewHelper.WIFI_BAND.GHZ_BOTH));


        if(!isDetached()) alertDialog.show();
    }

    private RadioButton getRadioButton(AlertDialog alertDialog, ViewHelper.WIFI_BAND value) {
        RadioButton rb = new RadioButton(getActivity());
        // Use tag to store band object
        rb.setTag(value);
        // Show text from band object
        rb.setText(ViewHelper.getTextFromWiFiBand(value));

        // Set checked if already in memory
        if (selectedWifiBand == value) {
            // The button is checked before its listener is attached, so marking the current band
            // does not store it again or close the dialog.
            rb.setChecked(true);
        }

        rb.setOnCheckedChangeListener((view, isChecked) -> {
            if (isChecked) {
                try {
                    // The band is read back from the tag set above, so each button carries its own
                    // value.
                    selectedWifiBand = (ViewHelper.WIFI_BAND) view.getTag();
                // Catch class cast exceptions
                } catch (Exception  e) {
                    Toast.makeText(getActivity(), "Could not channel filter", Toast.LENGTH_SHORT).show();
                }
                // Closes the dialog after any pick, even when the band could not be read from the
                // tag.
                alertDialog.dismiss();
            }
        });

        return rb;
    }

    @SuppressLint("MissingPermission")
    private void configButtons() {
        filterButton.setOnClickListener(v -> {
            showFilterOptionsDialog();
        });

        // The dialog is rebuilt on every click from the current scan results, so its list follows
        // what the device sees now and not the stored selection.
        selectNetworkButton.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity(),
                    R.style.DialogTheme
            );

            View alertViewLayout = View.inflate(getActivity(), R.layout.dialog_list, null);

            LinearLayout linearLayout = alertViewLayout.findViewById(R.id.linearLayout);
            builder.setTitle("Select Network To Graph");

            CheckBox selectAllCheckBox = new CheckBox(getActivity());
            selectAllCheckBox.setText(R.string.select_all);

            linearLayout.addView(selectAllCheckBox);

            // Checked only after the select-all box is added but before any result is read;
            // without permission the click does nothing and no dialog appears.
            if(!ViewHelper.hasScanPermissions(getActivity())) return;

            // Starts true and turns false on the first listed SSID that is not selected. With no
            // scan results it stays true.
            boolean selectAllCheckBoxMustChecked = true;

            for(ScanResult result: wifiManager.getScanResults()) {
                CheckBox checkBox = new CheckBox(getActivity());

                if(selectedNetworkSsidList.contains(result.SSID)) {
                    checkBox.setChecked(true);
                } else {
                    selectAllCheckBoxMustChecked = false;
                }

                checkBox.setText(result.SSID);
                // The tag holds the SSID so the Ok handler can read it back from the view. The
                // select-all box is given no tag.
                checkBox.setTag(result.SSID);

                linearLayout.addView(checkBox);
            }

            // Set before its listener is attached, so showing the initial state does not check or
            // uncheck every box.
            selectAllCheckBox.setChecked(selectAllCheckBoxMustChecked);

            selectAllCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                // The loop also reaches the select-all box itself, which is set to the value it
                // already has.
                for(int i = 0; i < linearLayout.getChildCount(); i++) {
                    View childView = linearLayout.getChildAt(i);

                    if(childView instanceof CheckBox) {
                        ((CheckBox) childView).setChecked(isChecked);
                    }
                }
            });

            builder.setPositiveButton("Ok", (dialogInterface, which) -> {
                // The selection is rebuilt from the boxes, so SSIDs that were selected but are
                // missing from the current scan results drop out of it.
                selectedNetworkSsidList.clear();

                for(int i = 0; i < linearLayout.getChildCount(); i++) {
                    View childView = linearLayout.getChildAt(i);

                    if(childView instanceof CheckBox && ((CheckBox) childView).isChecked()) {
                        selectedNetworkSsidList.add((String) childView.getTag());
                    }
                }
            });

            // Leaves the stored selection as it was.
            builder.setNegativeButton("Cancel", (dialogInterface, which) -> {
                dialogInterface.dismiss();
            });

            builder.setView(alertViewLayout);

            if(!isDetached()) builder.create().show();
        });
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void configAdView() {
        if(getActivity() == null) return;

        adView = new MaxAdView("YOUR_AD_UNIT_ID", getActivity());

        // Stretch to the width of the screen
        int width = FrameLayout.LayoutParams.MATCH_PARENT;

        // Get the adaptive banner height.
        int heightDp = MaxAdFormat.BANNER.getAdaptiveSize(getActivity()).getHeight();
        // The adaptive banner height comes in dp and is converted to pixels for the layout
        // parameters.
        int heightPx = AppLovinSdkUtils.dpToPx(getActivity(), heightDp);

        adView.setLayoutParams(new FrameLayout.LayoutParams(width, heightPx));
        adView.setExtraParameter("adaptive_banner", "true");

        adViewLayout.addView(adView);

        // Load the ad if needed
        boolean paidForNoAds = sharedPreferences.getBoolean(
                getString(R.string.paid_for_no_ads),
                false
        );

        // Load ads only when internet is available
        if(
                paidForNoAds ||
                !ViewHelper.isNetworkAccessAvailable(getActivity())
        ) {
            // With no-ads paid for or no network, the view stays in the layout but hidden and is
            // never loaded.
            adView.setVisibility(View.GONE);
        } else {
            adView.loadAd();
        }
    }

    /**
     * Stopping the handler here ends the refresh loop for good. Between onDestroyView and this
     * call the loop still runs, but it skips drawing because the fragment is not resumed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Remove callbacks
        rssiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new ad view is made with each view, so each one is destroyed with its view.
        if (adView != null) {
            // Each new view creates its own ad view in configAdView, so the one belonging to the
            // view being torn down is destroyed here.
            adView.destroy();
        }
    }

    /**
     * Rebuilds both charts from scratch on each tick. Each selected network in the chosen band
     * becomes a three-point filled cubic curve, from the bottom at one channel edge up to its
     * level and back down. For example, 2437 MHz with width code 0 and level -55 gives the points
     * (2427, -100), (2437, -55) and (2447, -100).
     */
    @SuppressLint({"DefaultLocale", "RestrictedApi", "MissingPermission"})
    private void updateLineChart() {
        if(getActivity() == null || !ViewHelper.hasScanPermissions(getActivity())) return;

        // Clearing first means networks that left the scan or were deselected disappear on this
        // tick.
        lineChart2_4.clear();
        lineChart5_0.clear();

        List<ILineDataSet> dataSets2_4 = new ArrayList<>();
        List<ILineDataSet> dataSets5_0 = new ArrayList<>();

        // Only drawn networks increase i, so colours go by position among the drawn curves and can
        // change between ticks if the scan order changes. With nine colours, the tenth curve
        // reuses the first.
        int i = 0;
        for(final ScanResult scanResult: wifiManager.getScanResults()) {
            // Results at or below 2484 MHz (channel 14) count as 2.4 GHz and anything higher as 5
            // GHz, the same split used when picking a chart below. GHZ_BOTH skips nothing here.
            if((selectedWifiBand == ViewHelper.WIFI_BAND.GHZ_2_4 && scanResult.frequency > ViewHelper.MAX_2_4_GHZ_FREQUENCY_IN_MHZ) ||
                    (selectedWifiBand == ViewHelper.WIFI_BAND.GHZ_5 && scanResult.frequency <= ViewHelper.MAX_2_4_GHZ_FREQUENCY_IN_MHZ)
            ) continue;

            if(!selectedNetworkSsidList.contains(scanResult.SSID)) {
                continue;
            }

            Entry startEntry;
            Entry endEntry;

            // channelWidth is only read on API 23 and above; older devices use the fixed width in
            // the else branch.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // channelWidth is a CHANNEL_WIDTH_* code (20, 40, 80, 160, 80+80, 320 MHz), not MHz.
                float halfWidth = new int[]{20, 40, 80, 160, 160, 320}[scanResult.channelWidth] / 2f;
                startEntry = new Entry(
                        scanResult.frequency - halfWidth,
                        -100f
                );

                endEntry = new Entry(
                        scanResult.frequency + halfWidth,
                        -100f
                );
            } else {
                // Use an average of 5Mhz
                startEntry = new Entry(scanResult.frequency - (5f / 2f), -100f);
                endEntry = new Entry(scanResult.frequency + (5f / 2f), -100f);
            }

            // The peak sits at the centre frequency, with the reported level in dBm as its height.
            Entry midEntry = new Entry(scanResult.frequency, scanResult.level);

            List<Entry> entries = new ArrayList<>(Arrays.asList(startEntry, midEntry, endEntry));

            LineDataSet dataSet = new LineDataSet(entries, scanResult.SSID);

            dataSet.setDrawFilled(false);
            dataSet.setDrawCircles(false);
            dataSet.setDrawValues(true);

            int color = colors.get(i % colors.size());

            dataSet.setColor(color);
            dataSet.setFillColor(color);
            dataSet.setValueTextColor(color);

            dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            dataSet.setDrawFilled(true);
            // The fill reaches down to the chart's lowest Y value, so the area under each curve is
            // shaded down to the axis floor.
            dataSet.setFillFormatter((iLineDataSet, dataProvider) ->
                    dataProvider.getYChartMin()
            );

            // End points sit at -100 and get a blank label, so only the peak is labelled. A peak
            // whose level is exactly -100 would also show no label.
            ValueFormatter valueFormatter = new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // Show the SSID, beside the mid point.
                    return (value == -100f) ? "" : scanResult.SSID;
                }
            };

            dataSet.setValueFormatter(valueFormatter);

            // Same 2484 MHz boundary as the band filter above, so a network always lands on the
            // chart its band filter allows.
            if(scanResult.frequency <= ViewHelper.MAX_2_4_GHZ_FREQUENCY_IN_MHZ) {
                dataSets2_4.add(dataSet);
            } else {
                dataSets5_0.add(dataSet);
            }

            i++;
        }

        // A band with no curves still gets empty data, and its layout is hidden just below.
        lineChart2_4.setData(new LineData(dataSets2_4));
        lineChart5_0.setData(new LineData(dataSets5_0));

        // A band also ends up empty when the band filter skipped all of its networks, so only the
        // chosen band's chart is shown.
        if(dataSets2_4.size() == 0) {
            layout2GHz.setVisibility(View.GONE);
        } else {
            layout2GHz.setVisibility(View.VISIBLE);
        }

        if(dataSets5_0.size() == 0) {
            layout5GHz.setVisibility(View.GONE);
        } else {
            layout5GHz.setVisibility(View.VISIBLE);
        }

        // With the animation preference on, only the first refresh of this instance animates. The
        // getActivity check guards getString, which needs an attached fragment.
        if(
                getActivity() != null &&
                sharedPreferences.getBoolean(
                        getString(R.string.pref_key_show_chart_animation),
                        false
                ) &&
                !isFirstChartUpdateComplete
        ) {
            lineChart2_4.animateY(750);
            lineChart5_0.animateY(750);

            isFirstChartUpdateComplete = true;
        } else {
            // On later ticks, invalidate redraws the new data without animation.
            lineChart2_4.invalidate();
            lineChart5_0.invalidate();
        }

        // The progress view is hidden after the first refresh that passes the permission check;
        // hiding it again on each later tick has no effect.
        networkGraphProgress.setVisibility(View.GONE);
    }
}
