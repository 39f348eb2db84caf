/*
 * Shows nearby Wi-Fi access points in a list and lets the user sort them, filter them by band,
 * change how often they are rescanned, and connect to one with a password. After onViewCreated
 * sets up services, the banner and an empty adapter, init starts a scan, binds the RecyclerView
 * and starts two refresh paths into the adapter: a repeating Handler loop and a receiver for
 * scan-result broadcasts. A tap on a row comes back through handleScanResultSelected, which opens
 * a confirmation dialog, then the password dialog, then connectToNetwork. That method adds a
 * network suggestion on Android 10 and later, and a WifiConfiguration below that. The scan
 * interval is shared by the loop and the interval dialog, and it is saved to preferences in
 * onDestroy.
 */
package com.calranex.wifi_analyzer.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.calranex.wifi_analyzer.R;
import com.calranex.wifi_analyzer.ViewHelper;
import com.calranex.wifi_analyzer.adapters.AdapterNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The adapter calls back into this fragment through handleScanResultSelected, because
 * onViewCreated passes this fragment to the adapter's constructor.
 */
public class FragmentNearbyNetworkStatus extends Fragment implements AdapterNetwork.InterfaceWifiNetwork  {

    RecyclerView recyclerView;
    AdapterNetwork adapterNetwork;
    FrameLayout adViewLayout;
    MaxAdView adView;
    WifiManager wifiManager;
    ConnectivityManager connectivityManager;
    SharedPreferences sharedPreferences;
    /**
     * Holds the network whose legacy connect was stopped by a missing permission, so the
     * permission callback can reopen its password dialog. It is not cleared after use.
     */
    ScanResult selectedScanResult = null;
    /**
     * Shared by the auto-scan loop; onDestroy removes every callback on it, which ends the loop.
     */
    Handler autoScanHandler = new Handler();
    /**
     * Seconds between loop scans; -1 is the "none" choice and skips scanning. onViewCreated
     * replaces this initial value with the stored preference, and onDestroy writes it back.
     */
    private int autoScanIntervalInSecs = 3;

    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the fragment is created. The result map is ignored and permissions are checked again through
     * ViewHelper, so the scan starts only if that check passes.
     */
    private final ActivityResultLauncher<String[]> requestScanPermissionsLauncher =
        registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    if (ViewHelper.hasScanPermissions(getActivity())) {
                        init();
                    } else {
                        Toast.makeText(getContext(), "Insufficient permissions granted.", Toast.LENGTH_LONG).show();
                    }
                }
        );

    /**
     * Resumes a legacy connect that needed permission: on success the password dialog for
     * selectedScanResult opens again, so the connect runs again with a newly typed password.
     */
    private final ActivityResultLauncher<String[]> requestConfiguredNetworksPermission =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        if (ViewHelper.hasScanPermissions(getActivity())) {
                            if (selectedScanResult != null) {
                                showPasswordDialog(selectedScanResult);
                            }
                        } else {
                            Toast.makeText(getContext(), "Insufficient permissions granted.", Toast.LENGTH_LONG).show();
                        }
                    }
            );

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return layoutInflater.inflate(R.layout.fragment_network_status, viewGroup, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() == null) {
            return;
        }

        recyclerView = view.findViewById(R.id.networkRecyclerView);
        adViewLayout = view.findViewById(R.id.adViewNetworkStatus);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // WifiManager is fetched through the application context, as Android's lint check for this
        // service requires, so the activity context is not held.
        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = ViewHelper.getConnectivityManager(getActivity());
        // With no stored value the default is 1, so on first run the loop scans every second and
        // the field's initial 3 is never used.
        autoScanIntervalInSecs = sharedPreferences.getInt(getString(R.string.pref_key_auto_scan_interval_in_secs), 1);//default is 1-sec
        // The adapter exists before any permission result arrives, so init, the dialogs and the
        // receiver always find a non-null adapter.
        adapterNetwork = new AdapterNetwork(this, new ArrayList<>());

        // The banner is set up before the permission check, so it is shown even when scan
        // permission is refused.
        configAdView();

        if (ViewHelper.hasScanPermissions(getContext())) {
            init();
        } else {
            // If permission is missing, init runs later from the first launcher's callback instead
            // of here.
            requestScanPermissionsLauncher.launch(ViewHelper.getScanPermissions());
        }

    }

   @Override
    public void onResume() {
       super.onResume();

       if (getActivity() != null) {
           // The menu provider is added on resume and removed on pause, so this fragment's items
           // appear only while it is visible and are not added twice when it resumes.
           getActivity().addMenuProvider(menuProvider);
       }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getActivity() != null) {
            getActivity().removeMenuProvider(menuProvider);
        }
    }

    MenuProvider menuProvider = new MenuProvider() {
        @Override
        public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
            menuInflater.inflate(R.menu.network_status_menu, menu);
        }

        @Override
        public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
            int id = menuItem.getItemId();

            // Returning true marks the item as handled here; an unknown id returns false so other
            // providers can handle it.
            if (id == R.id.networkSort) {
                showSortOptionsDialog();
                return true;
            } else if (id == R.id.networkFilter) {
                showFilterOptionsDialog();
                return true;
            } else if (id == R.id.networkScanningTime) {
                showScanningTimeDialog();
                return true;
            }

            return false;
        }

        @Override
        public void onPrepareMenu(@NonNull Menu menu) {
            MenuProvider.super.onPrepareMenu(menu);

            // Only the sort item is tinted; the other two items keep their default color.
            MenuItem menuItem = menu.findItem(R.id.networkSort);

            if (menuItem != null) {
                ViewHelper.setMenuItemColor(getResources(), menuItem);
            }
        }
    };

    @Override
    public void handleScanResultSelected(ScanResult scanResult) {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setMessage(String.format("Connect to %s?", scanResult.SSID));
        builder.setNegativeButton("Cancel", (dialog, id) -> dialog.dismiss());
        builder.setPositiveButton("Ok", (dialogInterface, i) -> {
            // The password is asked for on every version before connecting.
            showPasswordDialog(scanResult);
            dialogInterface.dismiss();
        });

        // The dialog is shown only while the fragment is attached; otherwise it is built and
        // dropped.
        if (!isDetached()) {
            builder.create().show();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Saves the chosen interval, including -1, so the next instance starts with the same
        // choice.
        sharedPreferences.edit().putInt(getString(R.string.pref_key_auto_scan_interval_in_secs), autoScanIntervalInSecs).apply();
        // A null token removes every pending callback and message, which stops the self-posting
        // scan runnable.
        autoScanHandler.removeCallbacksAndMessages(null);
        // The receiver is registered only if init ran. Unregistering a receiver that was never
        // registered throws IllegalArgumentException, which is caught here.
        try {
            if (getActivity() != null && wifiScanReceiver != null) {
                getActivity().unregisterReceiver(wifiScanReceiver);
            }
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

    private void init() {

        // init can be reached from onViewCreated or from the permission callback, so it checks its
        // preconditions again.
        if (getActivity() == null || wifiManager == null) {
            return;
        }

        if (!ViewHelper.hasScanPermissions(getActivity())) {
            return;
        }

        // startScan only requests a scan. getScanResults returns the last cached results at once,
        // and fresh results arrive later through the loop or the receiver.
        wifiManager.startScan();
        adapterNetwork.setData(wifiManager.getScanResults());
        adapterNetwork.notifyDataSetChanged();
        configRecyclerView();

        // post runs the first pass right away; each pass then schedules the next one.
        autoScanHandler.post(new Runnable() {
            @Override
            public void run() {
                // The interval is checked first, so with -1 startScan is never called. If
                // startScan returns false, for example when scans are throttled, the list is not
                // refreshed on that pass.
                if (autoScanIntervalInSecs > -1 && wifiManager.startScan() && ViewHelper.hasScanPermissions(getActivity()) && adapterNetwork != null) {
                    adapterNetwork.setData(wifiManager.getScanResults());
                    adapterNetwork.notifyDataSetChanged();
                }
                if (!isDetached()) {
                    // The delay is the interval in milliseconds, for example 5 becomes 5000 ms.
                    // Zero or -1 falls back to 3000 ms, so with "none" the loop still wakes every
                    // 3 seconds and scans again within 3 seconds once a positive interval is
                    // chosen.
                    autoScanHandler.postDelayed(this, autoScanIntervalInSecs > 0 ? autoScanIntervalInSecs * 1000L : 3000);
                }
            }
        });

        try {

            // The receiver delivers results that finish after a scan request, so the list updates
            // between loop passes.
            getActivity().registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void configRecyclerView() {
        if (getActivity() == null) {
            return;
        }

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter is bound here, after init has loaded the first scan results into it.
        recyclerView.setAdapter(adapterNetwork);

    }

    private void configAdView() {
        if (getActivity() == null) {
            return;
        }

        adView = new MaxAdView("YOUR_MAX_AD_UNIT_ID", getActivity());
        int width = ViewGroup.LayoutParams.MATCH_PARENT;

        // Get the adaptive banner height.
        int heightDp = MaxAdFormat.BANNER.getAdaptiveSize(getActivity()).getHeight();
        // The adaptive banner height is given in dp and converted to pixels; for example, 50 dp on
        // a density-2 screen gives 100 px.
        int heightPx = AppLovinSdkUtils.dpToPx(getActivity(), heightDp);

        adView.setLayoutParams(new FrameLayout.LayoutParams(width, heightPx));

        adView.setExtraParameter("adaptive_banner", "true");
        adViewLayout.addView(adView);

        // The banner loads only if the no-ads preference is false and network access is available;
        // otherwise it stays in the layout but is hidden.
        if (!sharedPreferences.getBoolean(getString(R.string.paid_for_no_ads), false) && ViewHelper.isNetworkAccessAvailable(getActivity())) {
            adView.loadAd();
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * New connect implementation only works from Android 10 onward, then for older versions, we opt to use old implementation.
     */
    private void connectToNetwork(ScanResult scanResult, String password) {
        if (getActivity() == null) {
            return;
        }

        // From Android 10 (API 29) a network suggestion is submitted; older versions add and
        // enable a WifiConfiguration directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder();

            // The match is case-insensitive on the capabilities text. A suggestion takes one
            // security type, so a network offering SAE gets the WPA3 passphrase and any other
            // "WPA" tag the WPA2 one.
            if (scanResult.capabilities.toUpperCase().contains("SAE")) {
                builder.setWpa3Passphrase(password);
            } else if (scanResult.capabilities.toUpperCase().contains("WPA")) {
                builder.setWpa2Passphrase(password);
            }

            // WAPI passphrases exist in the builder only from API 30; this check runs after the
            // SAE/WPA choice and is separate from it.
            if (scanResult.capabilities.toUpperCase().contains("WAPI") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setWapiPassphrase(password);
            }

            //Hidden Network
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 a null WifiSsid marks the suggestion as hidden. Earlier versions
                // always pass the plain SSID string.
                if (scanResult.getWifiSsid() == null) {
                    builder.setIsHiddenSsid(true);
                } else {
                    builder.setWifiSsid(scanResult.getWifiSsid());
                }
            } else {
                builder.setSsid(scanResult.SSID);
            }

            try {
                // A BSSID that fails to parse is logged and skipped, so the suggestion is still
                // built without a BSSID.
                builder.setBssid(MacAddress.fromString(scanResult.BSSID));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The suggestion is submitted as a one-element list; a thrown exception shows the
                // failure toast.
                wifiManager.addNetworkSuggestions(Collections.singletonList(builder.build()));
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Could not connect to the selected network", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }

        } else {

            WifiConfiguration wifiConfig = new WifiConfiguration();
            // WifiConfiguration expects a text SSID wrapped in double quotes, for example MyNet
            // becomes "MyNet".
            wifiConfig.SSID = String.format("\"%s\"", scanResult.SSID);
            if (scanResult.capabilities.toUpperCase().contains("WEP")) {
                // A quoted WEP key is read as ASCII; it goes in slot 0, which is also set as the
                // transmit key.
                wifiConfig.wepKeys[0] = "\"" + password + "\"";
                wifiConfig.wepTxKeyIndex = 0;
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            } else if (scanResult.capabilities.toUpperCase().contains("WPA")) {
                wifiConfig.preSharedKey = "\"" + password + "\"";
            } else {
                // With neither WEP nor WPA in the capabilities text the network is treated as
                // open, with no key management.
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }
            wifiManager.addNetwork(wifiConfig);

            if (ViewHelper.hasScanPermissions(getActivity())) {
                // The network is found again by its quoted SSID in the configured list.
                // enableNetwork with true disables the other networks, and reconnect then joins
                // the first match.
                List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                for( WifiConfiguration configuration : list ) {
                    if (configuration.SSID != null && configuration.SSID.equals("\"" + scanResult.SSID + "\"")) {
                        wifiManager.disconnect();
                        wifiManager.enableNetwork(configuration.networkId, true);
                        wifiManager.reconnect();
                        break;
                    }
                }
            } else {
                // Without permission the network is stored and permission is requested; the
                // callback reopens the password dialog.
                selectedScanResult = scanResult;
                requestConfiguredNetworksPermission.launch(ViewHelper.getScanPermissions());
                Toast.makeText(getActivity(), "Permission required", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showScanningTimeDialog() {

        if (getActivity() == null) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        @SuppressLint("InflateParams") View contentView = View.inflate(getActivity(), R.layout.dialog_list, null);
        LinearLayout linearLayout = contentView.findViewById(R.id.linearLayout);

        RadioGroup radioGroup = new RadioGroup(getActivity());
        linearLayout.addView(radioGroup);

        builder.setTitle("Select automatic scanning time");
        builder.setView(contentView);
        builder.setPositiveButton("Cancel", (dialog, id) -> dialog.dismiss());

        // The dialog is created before the buttons so each button can dismiss it once chosen.
        final AlertDialog alertDialog = builder.create();

        // The choices are -1 (none), 1, 2, 5 and 10 seconds. A stored interval outside this set
        // leaves no button checked.
        radioGroup.addView(getRadioButton(alertDialog, -1));
        radioGroup.addView(getRadioButton(alertDialog, 1));
        radioGroup.addView(getRadioButton(alertDialog, 2));
        radioGroup.addView(getRadioButton(alertDialog, 5));
        radioGroup.addView(getRadioButton(alertDialog, 10));

        if (!isDetached()) {
            alertDialog.show();
        }

    }

    private void showFilterOptionsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        @SuppressLint("InflateParams") View contentView = View.inflate(getActivity(), R.layout.dialog_list, null);
        LinearLayout linearLayout = contentView.findViewById(R.id.linearLayout);

        RadioGroup radioGroup = new RadioGroup(getActivity());
        linearLayout.addView(radioGroup);
        builder.setTitle("Select Wi-Fi Band");
        builder.setPositiveButton("Cancel", (dialog, id) -> dialog.dismiss());
        builder.setView(contentView);

        final AlertDialog alertDialog = builder.create();

        // The button for the adapter's current band is pre-checked; picking another one filters
        // the list and closes the dialog.
        radioGroup.addView(getRadioButton(alertDialog, ViewHelper.WIFI_BAND.GHZ_2_4));
        radioGroup.addView(getRadioButton(alertDialog, ViewHelper.WIFI_BAND.GHZ_5));
        radioGroup.addView(getRadioButton(alertDialog, ViewHelper.WIFI_BAND.GHZ_BOTH));

        if (!isDetached()) {
            alertDialog.show();
        }
    }

    private void showPasswordDialog(ScanResult scanResult) {
        if (getActivity() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setTitle(scanResult.SSID);

        TextInputLayout editTextLayout = new TextInputLayout(getActivity());
        final TextInputEditText editText = new TextInputEditText(getActivity());
        editText.setHint("Password");
        editTextLayout.addView(editText);
        builder.setView(editTextLayout);

        builder.setPositiveButton("Cancel", (dialog, id) -> dialog.dismiss());
        // The Connect action sits in the negative-button slot and Cancel in the positive slot,
        // which sets where each button appears.
        builder.setNegativeButton("Connect", (dialog, id) -> {

            // An empty field still gives a non-null Editable, so an empty password goes on to
            // connectToNetwork.
            if (editText.getText() != null) {
                String password = editText.getText().toString();
                connectToNetwork(scanResult, password);
            } else {
                Toast.makeText(getActivity(), "Invalid password", Toast.LENGTH_LONG).show();
            }

            dialog.dismiss();
        });

        if (!isDetached()) {
            builder.create().show();
        }
    }

    private void showSortOptionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        @SuppressLint("InflateParams") View contentView = View.inflate(getActivity(), R.layout.dialog_sort_options_networks, null);
        RadioGroup radioGroup = contentView.findViewById(R.id.radioGroup);

        // The adapter's sort id is a radio button view id from the layout. The matching button is
        // checked before the listener is set below, so opening the dialog does not re-sort.
        final int sortById = adapterNetwork.getSortById();
        //check radio button
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            View child = radioGroup.getChildAt(i);
            if (child.getId() == sortById && child instanceof RadioButton) {
                ((RadioButton) child).setChecked(true);
                break;
            }
        }

        builder.setTitle(getString(R.string.sort_by));
        builder.setView(contentView);
        builder.setPositiveButton("Cancel", (dialog, id) -> dialog.dismiss());

        final AlertDialog alertDialog = builder.create();

        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {

            if (adapterNetwork != null) {
                // The checked radio id is passed as the sort key, the same kind of id getSortById
                // returns.
                adapterNetwork.sort(checkedId);
                adapterNetwork.notifyDataSetChanged();
            }

            alertDialog.dismiss();
        });

        if (!isDetached()) {
            alertDialog.show();
        }
    }

    private RadioButton getRadioButton(AlertDialog alertDialog, int scanningIntervalInSecs) {

        RadioButton radioButton = new RadioButton(getActivity());
        // The tag carries the interval so the listener can read it back; for example, tag 5 is
        // read back as 5 and labelled "5 seconds", while 1 gets "1 second".
        radioButton.setTag(scanningIntervalInSecs);
        if (scanningIntervalInSecs > 0) {
            radioButton.setText(String.format(Locale.getDefault(), "%d %s", scanningIntervalInSecs, scanningIntervalInSecs > 1 ? "seconds" : "second"));
        } else {
            radioButton.setText(R.string.none);
        }
        // The current interval is checked before the listener is attached, so building the dialog
        // does not dismiss it or change the interval.
        if (autoScanIntervalInSecs == scanningIntervalInSecs) {
            radioButton.setChecked(true);
        }

        radioButton.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // A listener runs on both check and uncheck; only the newly checked button acts. The
            // loop reads the new value on its next pass.
            if (isChecked) {
                try {
                    autoScanIntervalInSecs = Integer.parseInt(String.valueOf(compoundButton.getTag()));
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Could not change scan interval", Toast.LENGTH_SHORT).show();
                }
                alertDialog.dismiss();
            }
        });

        return radioButton;
    }

    private RadioButton getRadioButton(AlertDialog alertDialog, ViewHelper.WIFI_BAND wifiBand) {

        RadioButton radioButton = new RadioButton(getActivity());
        // The tag holds the enum itself, so the listener casts it back without parsing.
        radioButton.setTag(wifiBand);
        radioButton.setText(ViewHelper.getTextFromWiFiBand(wifiBand));
        // The enum is compared by identity, and this happens before the listener is set, so
        // pre-checking does not trigger filtering.
        if (adapterNetwork.getWifiBand() == wifiBand) {
            radioButton.setChecked(true);
        }

        radioButton.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                try {
                    if (adapterNetwork != null) {
                        adapterNetwork.filter((ViewHelper.WIFI_BAND) compoundButton.getTag());
                        adapterNetwork.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Could not filter channels", Toast.LENGTH_SHORT).show();
                }
                alertDialog.dismiss();
            }
        });

        return radioButton;
    }

    BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            // Below Android 6.0 every results broadcast refreshes the list. From 6.0 only
            // broadcasts with EXTRA_RESULTS_UPDATED true do, so a failed scan does not reload the
            // old cached results.
            if (Objects.equals(action, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false))) {
                // Permission is checked again because getScanResults needs scan permission.
                if (ViewHelper.hasScanPermissions(context)) {
                    adapterNetwork.setData(wifiManager.getScanResults());
                    adapterNetwork.notifyDataSetChanged();
                }
            }

        }
    };
}
