/*
 * Records Wi-Fi signal readings for named rooms, stores each one in the app database, and shows
 * them both as a list and as a radar chart. Once the view exists, views are wired and a banner ad
 * is set up, and then init runs either at once or from the permission callback. All database work
 * is submitted to one single-thread executor, and results come back to the UI through
 * runOnUiThread. Readings come from WifiManager below Android 12 (S) and from a Wi-Fi network
 * callback's transport info on 12 and later. The edit and delete paths read the adapter's selected
 * room id, which is -1 when no room is selected.
 */
package com.calranex.wifi_analyzer.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.calranex.wifi_analyzer.R;
import com.calranex.wifi_analyzer.ViewHelper;
import com.calranex.wifi_analyzer.adapters.AdapterRoomTest;
import com.calranex.wifi_analyzer.data.AppDatabase;
import com.calranex.wifi_analyzer.data.SignalTestResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Passed to the adapter as its callback target; the adapter reaches this fragment through
 * updateRoomTest, which re-measures a stored room.
 */
public class FragmentRoomTest extends Fragment implements AdapterRoomTest.InterfaceAdapterRoomTest {

    WifiManager wifiManager;
    ConnectivityManager connectivityManager;
    AdapterRoomTest adapterRoomTest;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment; here its
     * queue is only cleared, in onDestroy.
     */
    Handler rssiHandler = new Handler();
    /**
     * Runs database tasks one at a time, in the order they are submitted, off the main thread. It
     * lives as long as the fragment instance rather than its view, and is shut down in onDestroy.
     */
    ExecutorService databaseExecutorService = Executors.newSingleThreadExecutor();
    FrameLayout adViewLayout;
    MaxAdView adView;
    RecyclerView recyclerView;
    RadarChart radarChart;
    FloatingActionButton addRoomButton;
    /**
     * Registered as a field initializer because the launcher must exist before the fragment
     * starts. The callback checks the permission set again instead of reading the result map, so
     * init runs only when every scan permission is held.
     */
    private final ActivityResultLauncher<String[]> requestScanPermissionsLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                if (getActivity() == null) {
                    return;
                }
                if (ViewHelper.hasScanPermissions(getActivity())) {
                    init();
                } else {
                    Toast.makeText(getContext(), "Insufficient permissions granted.", Toast.LENGTH_LONG).show();
                }
            });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is chosen by orientation, so both layouts must contain every id that
        // onViewCreated looks up.
        int mode = getResources().getConfiguration().orientation;
        int layoutId = (mode == Configuration.ORIENTATION_LANDSCAPE) ? R.layout.fragment_room_test_landscape : R.layout.fragment_room_test_portrait;
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() == null) {
            return;
        }
        addRoomButton = view.findViewById(R.id.addRoomButton);
        adViewLayout = view.findViewById(R.id.adViewRoomTest);
        radarChart = view.findViewById(R.id.radarChart);
        recyclerView = view.findViewById(R.id.signalTestRecyclerView);
        adapterRoomTest = new AdapterRoomTest(this);
        // Taken from the application context, so the manager is not tied to this activity
        // instance.
        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = ViewHelper.getConnectivityManager(getActivity());
        // The ad is set up before the permission check, so the banner appears even if scan
        // permissions are refused.
        configAdView();
        if (ViewHelper.hasScanPermissions(getContext())) {
            init();
        } else {
            // On this path, init runs later from the launcher callback if the grant succeeds.
            requestScanPermissionsLauncher.launch(ViewHelper.getScanPermissions());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message on this handler.
        rssiHandler.removeCallbacksAndMessages(null);
        try {
            // After shutdown, tasks already queued still run, but the executor accepts no new
            // submissions.
            databaseExecutorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new ad view is made with each view, so each one is destroyed with its view.
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Without a WifiManager no readings can be taken, so the chart, list and menu button are left
     * unconfigured.
     */
    private void init() {
        if (wifiManager == null) {
            return;
        }
        configRadarChart();
        configRecyclerView();
        configButtons();
    }

    private void configRadarChart() {
        if (getActivity() == null) {
            return;
        }
        // Spokes are labelled by the value formatter with room names, so the X axis labels are
        // hidden.
        radarChart.getXAxis().setEnabled(false);
        radarChart.getYAxis().setTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));
        radarChart.setDrawWeb(true);
        radarChart.getDescription().setEnabled(false);
        radarChart.getLegend().setEnabled(false);
        radarChart.getLegend().setTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));
        radarChart.setTouchEnabled(true);
        // Forcing 11 labels across -100 to 0 dBm gives a label every 10 dBm: -100, -90, and so on
        // up to 0.
        radarChart.getYAxis().setLabelCount(11, true);
        radarChart.getYAxis().setAxisMinimum(-100);
        radarChart.getYAxis().setAxisMaximum(0);
    }

    private void configAdView() {

        if (getActivity() == null) {
            return;
        }

        adView = new MaxAdView("YOUR_AD_UNIT_ID", getActivity());
        // The adaptive banner height comes back in dp and is converted to pixels; for example, 50
        // dp at a density of 2.0 gives 100 px.
        int height = MaxAdFormat.BANNER.getAdaptiveSize(getActivity()).getHeight();
        int heightPx = AppLovinSdkUtils.dpToPx(getActivity(), height);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                heightPx
        );
        adView.setLayoutParams(params);
        adView.setExtraParameter("adaptive_banner", "true");
        adViewLayout.addView(adView);

        // The view is still added to the layout, but it is hidden and never loaded when the no-ads
        // preference is set or no network access is available.
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.paid_for_no_ads), false) ||
                !ViewHelper.isNetworkAccessAvailable(getActivity())) {
            // Set visibility to gone
            adView.setVisibility(View.GONE);
        } else {
            adView.loadAd();
        }
    }

    private void configButtons() {
        // The menu is rebuilt on every tap. Its item ids are local constants checked in the click
        // listener, and the order argument of 0, 1 or 2 makes the items appear as Add, Edit,
        // Delete.
        addRoomButton.setOnClickListener(view -> {
            PopupMenu popupMenu = new PopupMenu(getActivity(), addRoomButton);
            int addId = 65665;
            popupMenu.getMenu().add(0, addId, 0, "Add"); //Format is (group, itemId, order, title);
            int editId = 2155050;
            popupMenu.getMenu().add(0, editId, 1, "Edit"); //Format is (group, itemId, order, title);
            int deleteId = 2043376075;
            popupMenu.getMenu().add(0, deleteId, 2, "Delete"); //Format is (group, itemId, order, title);
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                if (menuItem.getItemId() == addId) {
                    //Add Room
                    showAddRoomDialog();
                } else if (menuItem.getItemId() == editId) {
                    //Edit Room
                    if(adapterRoomTest.getSelectedRoomId() == -1) {
                        Toast.makeText(getContext(), "No Room Selected", Toast.LENGTH_SHORT).show();
                    } else {
                        // The lookup runs on the executor, and the selected id is read again
                        // inside the task, so the id used is the one current when the task runs.
                        // The dialog is then built on the UI thread.
                        if(databaseExecutorService != null) {
                            databaseExecutorService.submit(() -> {
                                SignalTestResult signalTestResult = AppDatabase.getInstance(getContext())
                                        .daoSignalTestResult().get(adapterRoomTest.getSelectedRoomId());
                                // The fragment may have left its activity while the task was
                                // waiting in the queue, so no UI work is posted then.
                                if(getActivity() == null) {
                                    return;
                                }
                                if(signalTestResult == null) {
                                    getActivity().runOnUiThread(() -> Toast.makeText(getContext(), "Cannot find a room by that name", Toast.LENGTH_LONG).show());
                                } else {
                                    getActivity().runOnUiThread(() -> showEditRoomDialog(signalTestResult));
                                }
                            });
                        }
                    }
                } else if (menuItem.getItemId() == deleteId) {
                    //Delete Room
                    if(adapterRoomTest.getSelectedRoomId() == -1) {
                        Toast.makeText(getContext(), "No Room Selected", Toast.LENGTH_SHORT).show();
                    } else {
                        if(databaseExecutorService != null) {
                            // Works like the Edit path, except that a record that is found opens
                            // the delete confirmation.
                            databaseExecutorService.submit(() -> {
                                SignalTestResult signalTestResult = AppDatabase.getInstance(getContext())
                                        .daoSignalTestResult().get(adapterRoomTest.getSelectedRoomId());
                                if(getActivity() == null) {
                                    return;
                                }
                                if(signalTestResult == null) {
                                    getActivity().runOnUiThread(() -> Toast.makeText(getContext(), "Cannot find a room by that name", Toast.LENGTH_LONG).show());
                                } else {
                                    getActivity().runOnUiThread(() -> showDeleteRoomDialog(signalTestResult));
                                }
                            });
                        }
                    }
                }
                // Returning true marks the click as handled.
                return true;
            });
            // No popup is shown once the fragment has been detached.
            if (!isDetached()) {
                popupMenu.show();
            }
        });
    }

    private void configRecyclerView() {
        if (getActivity() == null) {
            return;
        }
        // This one live query drives both the list and the radar chart, so the add, edit and
        // delete paths get their refresh from it. It is observed with the view's lifecycle, so it
        // ends with the view.
        AppDatabase.getInstance(getActivity())
                .daoSignalTestResult().getAllLive()
                .observe(getViewLifecycleOwner(), signalTestResults -> {
                    // Each emission replaces the whole adapter list and redraws the chart from the
                    // same rows, so the list and the chart always show the same set.
                    if (adapterRoomTest != null) {
                        adapterRoomTest.setData(signalTestResults);
                        adapterRoomTest.notifyDataSetChanged();
                        updateRadarChart(signalTestResults);
                    }
                });
        // The divider, the layout manager and the adapter are attached after the observer is
        // registered. The observer only touches the adapter, so the order of these steps does not
        // affect the first delivery.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapterRoomTest);
    }


    /**
     * Each stored result becomes one spoke, with its RSSI as the value and its name as the entry
     * data. For example, Kitchen at -45 and Office at -70 give two spokes at those radii on the
     * -100 to 0 axis.
     */
    private void updateRadarChart(List<SignalTestResult> signalTestResults){
        // Clearing first drops the previous data set, so deleted rooms do not linger on the chart.
        radarChart.clear();

// Initialize the list of values
        List<RadarEntry> yVals = new ArrayList<>();
        for(SignalTestResult signalTestResult : signalTestResults){
            yVals.add(new RadarEntry(signalTestResult.getRssi(), signalTestResult.getName()));
        }

// Use the list to create the dataset for your radar chart
        RadarDataSet radarDataSet = new RadarDataSet(yVals, "RSSI");

// Add some visual elements to the dataset
        int color = Color.parseColor("#6002ee");
        // The colour lookup is guarded so that, while the fragment is detaching, the values simply
        // keep the library's default text colour.
        try {
            if(getContext() != null) {
                radarDataSet.setValueTextColor(ContextCompat.getColor(getContext(), R.color.textColor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        radarDataSet.setColor(color);
        radarDataSet.setLineWidth(4f);
        radarDataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getRadarLabel(RadarEntry radarEntry) {
                // Returns the entry data, which is the room name, so each label shows the name
                // instead of the RSSI number. String.valueOf turns a null name into "null".
                return String.valueOf(radarEntry.getData());
            }
        });

        RadarData radarData = new RadarData(radarDataSet);

// Update the radar chart
        radarChart.setData(radarData);
    }

    /**
     * Save rejects an empty name, then inserts a new record on the executor. Which record is
     * inserted depends on the path: a name-only record when Wi-Fi is off, a record built from the
     * connection info below S, and a record built from the network callback on S and later.
     */
    private void showAddRoomDialog() {
        if(getActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setTitle("Add Room");

        // Set up the input
        TextInputLayout textInputLayout = new TextInputLayout(getActivity());
        TextInputEditText textInputEditText = new TextInputEditText(getActivity());
        textInputEditText.setHint("Room Name");
        textInputLayout.addView(textInputEditText);
        builder.setView(textInputLayout);

        // Set up the buttons
        builder.setPositiveButton("Save", (dialog, which) -> {
            // Only zero length is rejected, so a name made only of spaces is accepted.
            if(textInputEditText.length() == 0) {
                Toast.makeText(getContext(), "Must enter a valid room name", Toast.LENGTH_SHORT).show();
            } else {
                if(databaseExecutorService != null) {
                    databaseExecutorService.submit(() -> {
                        if(textInputEditText.getText() == null) {
                            return;
                        }
                        // When Wi-Fi is disabled there is nothing to measure, so only the name is
                        // saved, through the one-argument constructor.
                        if(wifiManager.isWifiEnabled()) {
                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                                //noinspection deprecation
                                AppDatabase.getInstance(getContext()).daoSignalTestResult().insert(
                                        new SignalTestResult(
                                                textInputEditText.getText().toString(),
                                                wifiManager.getConnectionInfo().getRssi(),
                                                wifiManager.getConnectionInfo().getLinkSpeed(),
                                                new Date().getTime()
                                        )
                                );
                            } else {
                                // On S and later, the Wi-Fi details are read from the transport
                                // info of a network that matches this Wi-Fi-only request.
                                NetworkRequest networkRequest = new NetworkRequest.Builder()
                                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                                        .build();
                                ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                                    @Override
                                    public void onAvailable(@NonNull Network network) {
                                        // do nothing
                                    }

                                    @Override
                                    public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                                        // Callbacks arrive on the connectivity callback thread,
                                        // not on the executor, so this insert falls outside the
                                        // executor's ordering. Each call that carries WifiInfo
                                        // inserts one row.
                                        WifiInfo wifiInfo = (WifiInfo) networkCapabilities.getTransportInfo();
                                        if (wifiInfo != null) {
                                            AppDatabase.getInstance(getContext()).daoSignalTestResult().insert(
                                                    new SignalTestResult(
                                                            textInputEditText.getText().toString(),
                                                            wifiInfo.getRssi(),
                                                            wifiInfo.getLinkSpeed(),
                                                            new Date().getTime()
                                                    )
                                            );
                                        }
                                        // The callback is unregistered after the first reading, or
                                        // once the fragment is detached, so later capability
                                        // changes add no more rows.
                                        if (wifiInfo != null || isDetached()) {
                                            if (connectivityManager != null) {
                                                connectivityManager.unregisterNetworkCallback(this);
                                            }
                                        }
                                    }
                                };
                                try {
                                    // If the request throws, the room is still saved, but with its
                                    // name only.
                                    connectivityManager.requestNetwork(networkRequest, networkCallback);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    AppDatabase.getInstance(getContext()).daoSignalTestResult().insert(
                                            new SignalTestResult(
                                                    textInputEditText.getText().toString()
                                            )
                                    );
                                }
                            }
                        } else {
                            AppDatabase.getInstance(getContext()).daoSignalTestResult().insert(
                                    new SignalTestResult(
                                            textInputEditText.getText().toString()
                                    )
                            );
                        }
                    });
                }
            }
            // The dialog closes at once, while the insert finishes in the background. The live
            // query then brings the new row into the list and the chart.
            dialog.dismiss();
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        // No dialog is shown once the fragment has been detached.
        if (!isDetached()) {
            builder.create().show();
        }
    }

    /**
     * The input is prefilled with the current name and fully selected, so typing replaces it. Save
     * changes only the name of the fetched record and writes that same object back, so its id,
     * readings and timestamp stay as they were.
     */
    private void showEditRoomDialog(SignalTestResult signalTestResult) {
        if(getActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setTitle("Edit Room");

        // Set up the input
        TextInputLayout textInputLayout = new TextInputLayout(getActivity());
        TextInputEditText textInputEditText = new TextInputEditText(getActivity());
        textInputEditText.setHint("Room Name");
        textInputEditText.setText(signalTestResult.getName());
        // Plain text input class, which gives a single-line field.
        textInputEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        textInputEditText.requestFocus();
        textInputEditText.selectAll();
        textInputLayout.addView(textInputEditText);
        builder.setView(textInputLayout);

        // Set up the buttons
        builder.setPositiveButton("Save", (dialog, which) -> {
            if(textInputEditText.length() == 0) {
                Toast.makeText(getContext(), "Must enter a valid room name", Toast.LENGTH_SHORT).show();
            } else {
                if(textInputEditText.getText() == null) {
                    return;
                }
                if(databaseExecutorService == null) {
                    return;
                }
                // The name is set on the executor thread. The record object was produced by the
                // earlier lookup task and is used only by this dialog.
                databaseExecutorService.submit(() -> {
                    signalTestResult.setName(textInputEditText.getText().toString());
                    AppDatabase.getInstance(getContext()).daoSignalTestResult().update(signalTestResult);
                    // This refresh runs alongside the one from the live query; both redraw from
                    // the adapter's data.
                    getActivity().runOnUiThread(() -> {
                        adapterRoomTest.notifyDataSetChanged();
                    });
                });
            }
            dialog.dismiss();
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        try {
            if (dialog.getWindow() != null) {
                // SOFT_INPUT_STATE_VISIBLE opens the keyboard when the dialog window gains focus,
                // so the selected name can be typed over at once.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (!isDetached()) {
            dialog.show();
        }
    }

    /**
     * The confirmation names the room. OK deletes it on the executor, and Cancel only closes the
     * dialog.
     */
    private void showDeleteRoomDialog(SignalTestResult signalTestResult) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setTitle("Delete Room");
        builder.setMessage(String.format("Are you sure you want to delete \"%s\"?", signalTestResult.getName()));
        builder.setPositiveButton("Ok", (dialog, which) -> {
            if(databaseExecutorService != null) {
                databaseExecutorService.submit(() -> {
                    // The selection is cleared before the delete, so Edit or Delete afterwards
                    // reports that no room is selected instead of looking up a removed id.
                    if(adapterRoomTest.getSelectedRoomId() == signalTestResult.getId()) {
                        adapterRoomTest.setSelectedRoomId(-1); //Not selected
                    }
                    AppDatabase.getInstance(getContext()).daoSignalTestResult().delete(signalTestResult);
                    if(getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(() -> {
                        // No redraw is posted into a detached fragment; the live query still
                        // carries the deletion to any view that is observing.
                        if(isDetached()) {
                            return;
                        }
                        adapterRoomTest.notifyDataSetChanged();
                    });
                });
            }
            dialog.dismiss();
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        if (!isDetached()) {
            builder.create().show();
        }
    }

    /**
     * Re-measures an existing record in place, keeping its id and name. The timestamp is set right
     * away on the caller's thread, and the readings are taken later on the executor along the same
     * two paths as Add.
     */
    @Override
    public void updateRoomTest(SignalTestResult signalTestResult) {

        if(wifiManager == null) {
            return;
        }

        if(databaseExecutorService == null) {
            return;
        }

        // The new timestamp is stored in memory only. On S and later it reaches the database only
        // with the update made when a reading arrives.
        signalTestResult.setTimestamp(new Date().getTime());

        databaseExecutorService.submit(() -> {
            // Below S, RSSI and link speed come from two separate getConnectionInfo calls and are
            // then written with one update.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                //noinspection deprecation
                signalTestResult.setRssi(wifiManager.getConnectionInfo().getRssi());
                //noinspection deprecation
                signalTestResult.setLinkRate(wifiManager.getConnectionInfo().getLinkSpeed());
                AppDatabase.getInstance(getActivity()).daoSignalTestResult().update(signalTestResult);

            } else {
                NetworkRequest networkRequest = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .build();
                ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(@NonNull Network network) {
                        // do nothing
                    }

                    @Override
                    public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                        // As with Add, this runs on the connectivity callback thread. Each call
                        // that carries WifiInfo overwrites both readings and writes the record.
                        WifiInfo wifiInfo = (WifiInfo) networkCapabilities.getTransportInfo();
                        if(wifiInfo != null) {
                            signalTestResult.setRssi(wifiInfo.getRssi());
                            signalTestResult.setLinkRate(wifiInfo.getLinkSpeed());
                            AppDatabase.getInstance(getActivity()).daoSignalTestResult().update(signalTestResult);
                        }
                        // Unregistering after the first reading, or once the fragment is detached,
                        // stops any further updates from this request.
                        if (wifiInfo != null || isDetached()) {
                            connectivityManager.unregisterNetworkCallback(this);
                        }
                    }
                };
                try {
                    connectivityManager.requestNetwork(networkRequest, networkCallback);
                } catch (Exception e) {
                    // On this path nothing is written to the database; the user only sees a toast,
                    // shown on the UI thread because the failure happens inside an executor task.
                    e.printStackTrace();
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), "Could not retrieve network information", Toast.LENGTH_LONG).show());
                    }
                }
            }
        });
    }
}
