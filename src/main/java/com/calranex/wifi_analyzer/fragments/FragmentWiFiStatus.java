/*
 * Shows the current Wi-Fi connection and a per-channel summary of nearby networks, refreshing both
 * once a second below Android S and from network callbacks on S and later. onViewCreated finds the
 * views and system services, sets up the banner ad, then runs init once scan permissions are held,
 * asking for them first if not. updateChannelData scans, groups results into ChannelMetrics per
 * channel, ranks channels by average signal for the recommendation text and hands the list to the
 * adapter. updateSsid then reads that adapter list to show the current channel. The connection
 * dialog reads values through getters that query WifiManager directly below S and return cached
 * fields on S and later.
 */
package com.calranex.wifi_analyzer.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.calranex.wifi_analyzer.R;
import com.calranex.wifi_analyzer.ServiceNetworkMonitor;
import com.calranex.wifi_analyzer.ViewHelper;
import com.calranex.wifi_analyzer.adapters.AdapterChannel;

import java.net.Inet4Address;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

public class FragmentWiFiStatus extends Fragment {

    /**
     * Both handlers post to the main looper, so their runnables can touch views directly.
     * wifiInfoHandler drives the dialog refresh and, on S and later, the dialog callback's delayed
     * re-request; wifiPagerHandler drives the channel loop below S. Both are cleared in onDestroy.
     */
    Handler wifiInfoHandler = new Handler(Looper.getMainLooper());
    Handler wifiPagerHandler = new Handler(Looper.getMainLooper());

    WifiManager wifiManager;
    ConnectivityManager connectivityManager;
    ConnectivityManager.NetworkCallback networkCallback;
    ConnectivityManager.NetworkCallback dialogNetworkCallback;
    /**
     * These string fields are used on S and later: the updateConnectionInformation overloads fill
     * them and the getters return them. They stay null until the first callback, and getLineItem
     * shows a null value as the text "null".
     */
    String ipAddress;
    String gateway;
    String subnetMask;
    String dns1;
    String dns2;
    String macID;
    String signalStrength;
    String linkSpeed;
    String txLinkSpeed;
    String rxLinkSpeed;
    String maxTxLinkSpeed;
    /**
     * Starts empty, so on S and later getMaxRxLinkSpeed yields just "/" until a callback fills it.
     */
    String maxRxLinkSpeed = "";
    View wifiStatusProgress;

    private TextView connectedTo;
    private ImageView connectedToIcon;
    private TextView currentChannelNumber;
    private TextView networkChannelClarity;
    private TextView recommendedChannels;
    private RecyclerView recyclerView;
    private FrameLayout adViewLayout;
    private AdapterChannel adapterChannel;
    private MaxAdView adView;

    /**
     * Added to the activity in onResume and removed in onPause, so the menu is only there while
     * this fragment is resumed.
     */
    final MenuProvider menuProvider = new MenuProvider() {
        @Override
        public void onCreateMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.wifi_menu, menu);
        }

        @Override
        public void onPrepareMenu(Menu menu) {
            // Runs each time the menu is prepared, so titles track the current Wi-Fi state and the
            // static service flag rather than values fixed when the menu was inflated.
            MenuProvider.super.onPrepareMenu(menu);

            MenuItem enableWiFi = menu.findItem(R.id.wifiEnable);
            if (enableWiFi != null)
                enableWiFi.setTitle(wifiManager.isWifiEnabled() ? getString(R.string.disable_wifi)
                        : getString(R.string.enable_wifi));

            MenuItem serviceEnable = menu.findItem(R.id.wifiServiceEnable);
            if (serviceEnable != null) {
                serviceEnable.setTitle(ServiceNetworkMonitor.isServiceRunning ?
                        getString(R.string.stop_service) :
                        getString(R.string.start_service)
                );
            }

            MenuItem appSettings = menu.findItem(R.id.wifiAppSettings);
            if (appSettings != null)
                ViewHelper.setMenuItemColor(getResources(), appSettings);

            MenuItem sortBy = menu.findItem(R.id.wifiSortBy);
            if (sortBy != null)
                ViewHelper.setMenuItemColor(getResources(), sortBy);

            MenuItem reAssociate = menu.findItem(R.id.wifiReassociate);
            if (reAssociate != null) {
                // Hidden from Q on; below Q, it is shown only while Wi-Fi is on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    reAssociate.setVisible(false);
                else
                    reAssociate.setVisible(wifiManager.isWifiEnabled());
            }
        }

        @Override
        public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
            // Below Q, Wi-Fi is toggled directly when CHANGE_WIFI_STATE is held; otherwise the
            // permission is requested, and the launcher toggles Wi-Fi when it is granted. From Q
            // on, the internet connectivity panel is opened instead, with a toast if no activity
            // can handle it.
            int menuItemId = menuItem.getItemId();
            if (menuItemId == R.id.wifiEnable) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if (hasWifiControlPermission()) {
                        wifiManager.setWifiEnabled(!wifiManager.isWifiEnabled());
                    } else {
                        changeWifiStateLauncher.launch(Manifest.permission.CHANGE_WIFI_STATE);
                    }
                } else {
                    try {
                        Intent panel = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
                        startActivity(panel);
                    } catch (Exception exception) {
                        exception.printStackTrace();

                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "Could not perform this action", Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            } else if (menuItemId == R.id.wifiSettings) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                return true;
            } else if (menuItemId == R.id.wifiAppSettings) {
                if (getActivity() != null) {
                    try {
                        Navigation.findNavController(getActivity(), R.id.navController)
                                .navigate(R.id.action_fragmentWifiStatus_to_fragmentSettings);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                return true;
            } else if (menuItemId == R.id.wifiReassociate) {
                if (getActivity() != null) {
                    ViewHelper.reassociateConnection(getActivity());
                }
                return true;
            } else if (menuItemId == R.id.wifiServiceEnable) {
                // The static isServiceRunning flag decides whether this item stops or starts the
                // service. Starting it without permissions shows a toast and asks for them;
                // servicePermissionsLauncher then starts the service if they are granted.
                if (ServiceNetworkMonitor.isServiceRunning) {
                    ViewHelper.stopMonitorService(getActivity());

                } else if (ViewHelper.hasServicePermissions(getContext())) {
                    ViewHelper.startMonitorService(getActivity());

                } else {
                    Toast.makeText(getContext(), "Permission required to start network monitoring service", Toast.LENGTH_LONG).show();
                    servicePermissionsLauncher.launch(ViewHelper.getServicePermissions());
                }
                return true;
            } else if (menuItemId == R.id.wifiSortBy) {
                showSortByDialog();
            }
            return false;
        }

        @Override
        public void onMenuClosed(Menu menu) {
            MenuProvider.super.onMenuClosed(menu);
        }
    };

    /**
     * The launchers are registered as field initializers, so registration happens while the
     * fragment is being created, before it starts, as registerForActivityResult requires. The
     * callback checks the permissions again rather than reading the result map. If they are still
     * missing, it hides the spinner so the screen does not wait forever.
     */
    private final ActivityResultLauncher<String[]> scanPermissionsLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), permissionsResult -> {
                if (getActivity() == null)
                    return;

                if (ViewHelper.hasScanPermissions(getActivity())) {
                    init();

                } else {
                    Toast.makeText(getActivity(), "Insufficient permissions granted.",
                            Toast.LENGTH_LONG).show();
                    wifiStatusProgress.setVisibility(View.GONE);
                }
            }
    );

    /**
     * The Boolean result is unboxed in the if; true means the user granted the permission, and
     * Wi-Fi is then toggled the same way as the menu item does below Q.
     */
    private final ActivityResultLauncher<String> changeWifiStateLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean result) {
                    if (result) {
                        if (wifiManager != null)
                            wifiManager.setWifiEnabled(!wifiManager.isWifiEnabled());

                    } else {
                        Toast.makeText(getContext(),
                                "Insufficient permission granted.", Toast.LENGTH_LONG).show();
                    }
                }
            }
    );

    private final ActivityResultLauncher<String[]> servicePermissionsLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), permissionsResult -> {
                if (getActivity() != null) {
                    if (ViewHelper.hasServicePermissions(getActivity())) {
                        ViewHelper.startMonitorService(getActivity());

                    } else {
                        Toast.makeText(getContext(), "Insufficient permissions granted", Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
    );

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is chosen by orientation, so both layouts must contain every id that
        // onViewCreated looks up.
        return inflater.inflate(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? R.layout.fragment_wifi_status_landscape : R.layout.fragment_wifi_status_portrait, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() == null)
            return;

        connectedTo = view.findViewById(R.id.connectedTo);
        connectedToIcon = view.findViewById(R.id.connectedToIcon);
        currentChannelNumber = view.findViewById(R.id.currentChannelNumber);
        networkChannelClarity = view.findViewById(R.id.networkChannelClarity);
        recommendedChannels = view.findViewById(R.id.recommendedChannels);
        recyclerView = view.findViewById(R.id.wifiRecyclerView);
        adViewLayout = view.findViewById(R.id.adViewWifiStatus);
        wifiStatusProgress = view.findViewById(R.id.wifiStatusProgress);
        // Both managers come from the application context, not the activity.
        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        connectivityManager = (ConnectivityManager) getActivity().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // A new adapter and ad view are made each time the view is created. configAds runs after
        // this because it needs both adView and adViewLayout.
        adapterChannel = new AdapterChannel(getActivity());
        adView = new MaxAdView("YOUR_APPLOVIN_AD_UNIT_ID", getActivity());

        configAds();

        // init reads scan results, so it runs only once scan permissions are held; otherwise
        // scanPermissionsLauncher calls it after the user answers.
        if (ViewHelper.hasScanPermissions(getContext()))
            init();
        else
            scanPermissionsLauncher.launch(ViewHelper.getScanPermissions());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null)
            getActivity().addMenuProvider(menuProvider);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null)
            getActivity().removeMenuProvider(menuProvider);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        wifiInfoHandler.removeCallbacksAndMessages(null);
        wifiPagerHandler.removeCallbacksAndMessages(null);

        // Null below S, where init creates no callback. The info dialog's own callback is
        // unregistered when the dialog closes.
        if (networkCallback != null && connectivityManager != null)
            connectivityManager.unregisterNetworkCallback(networkCallback);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new ad view is made with each view, so each one is destroyed with its view.
        if (adView != null)
            adView.destroy();
    }

    @SuppressLint("MissingPermission")
    private void init() {
        // init may run from onViewCreated or from the permission callback, so both guards are
        // checked again here.
        if (wifiManager == null)
            return;

        if (getActivity() == null)
            return;

        // Each call works on the views of the current view, so they are set up again every time
        // init runs.
        configText();
        configRecyclerView();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // init runs again when the view is re-created, so an earlier loop is ended first.
            wifiPagerHandler.removeCallbacksAndMessages(null);
            // Reschedules itself every 1000 ms until the fragment is detached, but only updates
            // while resumed. A paused fragment keeps polling without touching the views.
            // updateChannelData runs first because updateSsid looks for the current channel in the
            // adapter items it fills.
            wifiPagerHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isDetached()) {
                        if (isResumed()) {
                            updateChannelData();

                            updateSsid(wifiManager.getConnectionInfo().getSSID(),
                                    wifiManager.getConnectionInfo().getRssi(),
                                    wifiManager.getConnectionInfo().getFrequency());
                        }

                        wifiPagerHandler.postDelayed(this, 1000);
                    }
                }
            });
        } else {
            NetworkRequest wifiNetwork = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();

            // init runs again when the view is re-created, so the callback it registered before
            // is unregistered first.
            if (networkCallback != null)
                connectivityManager.unregisterNetworkCallback(networkCallback);
            // On S and later, updates come from this callback instead of polling.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                }

                @Override
                public void onLinkPropertiesChanged(@NonNull Network network,
                                                    @NonNull LinkProperties linkProperties) {
                    super.onLinkPropertiesChanged(network, linkProperties);

                    updateConnectionInformation(linkProperties);
                }

                @Override
                public void onCapabilitiesChanged(@NonNull Network network,
                                                  @NonNull NetworkCapabilities networkCapabilities) {
                    // getTransportInfo yields the WifiInfo for a Wi-Fi network, and null
                    // otherwise. The callback does not run on the main thread, so view updates are
                    // posted with runOnUiThread. onLinkPropertiesChanged only assigns string
                    // fields, so it calls updateConnectionInformation without posting.
                    WifiInfo wifiInfo = (WifiInfo) networkCapabilities.getTransportInfo();
                    if (wifiInfo != null && isResumed() && getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            updateChannelData();

                            updateSsid(wifiInfo.getSSID(), wifiInfo.getRssi(),
                                    wifiInfo.getFrequency());

                            updateConnectionInformation(wifiInfo);
                        });
                    }

                    // Unregisters itself on the first capability change after detaching, in
                    // addition to the unregister in onDestroy.
                    if (isDetached())
                        connectivityManager.unregisterNetworkCallback(this);
                }
            };

            try {
                // If registration fails, the exception is only logged, and the channel list and
                // SSID are not updated on this path.
                connectivityManager.registerNetworkCallback(wifiNetwork, networkCallback);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Returns false when there is no activity, which leads the menu handler to request the
     * permission.
     */
    private boolean hasWifiControlPermission() {
        return getActivity() != null && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    private void configAds() {
        if (getActivity() == null)
            return;

        // The adaptive banner height is given in dp and is converted to pixels so the frame's
        // layout params match the size the ad will render.
        final int heightDp = MaxAdFormat.BANNER.getAdaptiveSize(getActivity()).getHeight();
        final int heightPx = AppLovinSdkUtils.dpToPx(getActivity(), heightDp);

        adView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx));
        adView.setExtraParameter("adaptive_banner", "true");
        adViewLayout.addView(adView);

        // The ad loads only when the no-ads preference is false (false when it is missing) and
        // network access is available; in every other case the view is hidden.
        if (!PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(getString(R.string.paid_for_no_ads), false)
                && ViewHelper.isNetworkAccessAvailable(getActivity())) {
            adView.loadAd();

        } else {
            adView.setVisibility(View.GONE);
        }
    }

    private void configText() {
        // Clicking the current channel line opens the connection dialog, but only while Wi-Fi is
        // enabled.
        networkChannelClarity.setText("");
        ViewHelper.linkifyText(getActivity(), currentChannelNumber);
        currentChannelNumber.setOnClickListener(v -> {
            if (wifiManager.isWifiEnabled()) {
                showNetworkInfoDialog();

            } else {
                Toast.makeText(getActivity(), "Wi-Fi not enabled",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void configRecyclerView() {
        if (getActivity() == null)
            return;

        // Each call adds a divider decoration to the current RecyclerView.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapterChannel);
    }

    @SuppressLint("MissingPermission")
    private void updateChannelData() {
        // The progress view is hidden on the first update, even when the code below returns early.
        wifiStatusProgress.setVisibility(View.GONE);

        Map<Integer, ChannelMetrics> channelMetricsMap = new HashMap<>();

        // When the scan request is refused and the adapter already has rows, the old rows are
        // kept. With an empty adapter, the method goes on with whatever getScanResults returns, so
        // the first screen still gets data.
        if (!wifiManager.startScan() && adapterChannel.getItemCount() > 0) {
            return;
        }

        if (!ViewHelper.hasScanPermissions(getActivity()))
            return;

        // Results are grouped by channel number. For example, two networks on channel 6 at -40 and
        // -60 dBm give networksOnChannel 2 and rssiSum -100.
        for (ScanResult scanResult : wifiManager.getScanResults()) {
            int channelNo = ViewHelper.getFrequencyChannelNumber(scanResult.frequency);
            // The null check after containsKey skips a key whose stored value is null.
            if (channelMetricsMap.containsKey(channelNo)) {
                ChannelMetrics channelMetrics = channelMetricsMap.get(channelNo);
                if (channelMetrics == null)
                    continue;

                channelMetrics.setNetworksOnChannel(channelMetrics.getNetworksOnChannel() + 1);
                channelMetrics.setRssiSum(channelMetrics.getRssiSum() + scanResult.level);
            } else {
                channelMetricsMap.put(channelNo, new ChannelMetrics(scanResult.level, channelNo));
            }
        }

        LinkedList<ChannelMetrics> recommendedChannelsList = new LinkedList<>(channelMetricsMap.values());

        // Sorts by average RSSI, rssiSum / networksOnChannel, from highest to lowest. Averages of
        // -50 and -70 compare as 1, which is negated to -1, so -50 comes first. Integer division
        // truncates toward zero: a sum of -101 over 2 gives -50.
        Collections.sort(recommendedChannelsList, (o1, o2) -> -Integer.compare((o1.rssiSum / o1.getNetworksOnChannel()),
                (o2.rssiSum / o2.getNetworksOnChannel())));

        StringBuilder recommendationSb = new StringBuilder();
        // Takes at most the first five channels, with a comma only between entries. For example,
        // three channels give "6,1,11" with no trailing comma.
        for (int i = 0; i < recommendedChannelsList.size() && i < 5; i++) {
            recommendationSb.append(recommendedChannelsList.get(i).getChannelNumber());

            if (i + 1 < recommendedChannelsList.size() && i + 1 < 5)
                recommendationSb.append(",");
        }

        // Colour only the channel list that follows the 22-character label
        final Spannable spannableString = new SpannableString(String.format(Locale.getDefault(), "%s%s",
                "Recommended Channels: ", recommendationSb));
        // Falls back to Color.GREEN when there is no context. SPAN_EXCLUSIVE_INCLUSIVE makes text
        // added at the end take the colour.
        spannableString.setSpan(new ForegroundColorSpan(getContext() == null ? Color.GREEN :
                ContextCompat.getColor(getContext(), R.color.best)), 22, spannableString.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        recommendedChannels.setText(spannableString);

        // The same list object is sorted again by ascending channel number after the text is
        // built, and that order is what the adapter receives.
        Collections.sort(recommendedChannelsList, (o1, o2) ->
                Integer.compare(o1.channelNumber, o2.channelNumber));

        adapterChannel.setData(recommendedChannelsList);
        adapterChannel.notifyDataSetChanged();
    }

    /**
     * The SSID from WifiInfo may be wrapped in double quotes, which are stripped from the text.
     * The channel and clarity text change only when the connected frequency's channel is among the
     * adapter's rows; otherwise they keep their previous values. %02d shows channel 6 as "06".
     */
    private void updateSsid(final String ssid, final int level, final int frequency) {
        if (getActivity() == null)
            return;

        LinkedList<ChannelMetrics> recommendedChannelsList = adapterChannel.getItems();
        if (ViewHelper.isWiFiNetworkAccessAvailable(getActivity(), wifiManager)) {
            connectedTo.setText(String.format(Locale.getDefault(), "Connected to: %s", ssid)
                    .replace("\"", ""));

            ViewHelper.setNetworkClarity(getActivity(), connectedToIcon, level);

            for (int i = 0; i < recommendedChannelsList.size(); i++) {
                if (recommendedChannelsList.get(i).getChannelNumber() == ViewHelper.getFrequencyChannelNumber(frequency)) {
                    currentChannelNumber.setText(String.format(Locale.getDefault(),
                            "Current Channel: %02d", ViewHelper.getFrequencyChannelNumber(frequency)));

                    ViewHelper.setNetworkClarity(getActivity(), networkChannelClarity, level);
                    break;
                }
            }
        } else {
            // When there is no Wi-Fi network access, the label resets to its default string and
            // the icon shows no bars.
            connectedTo.setText(R.string.connected_to);
            connectedToIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.no_bars));
        }
    }

    /**
     * Pre-checks the radio button whose id the adapter reports as its current sort, where -1 means
     * none. Picking any option closes the dialog. Choosing the already checked id does not sort
     * again; a different id sorts the adapter and refreshes it.
     */
    private void showSortByDialog() {
        if (getActivity() == null)
            return;

        AlertDialog.Builder sortDialog = new AlertDialog.Builder(getActivity());
        final View view = View.inflate(getActivity(), R.layout.dialog_sort_options_channel, null);
        final RadioGroup options = view.findViewById(R.id.radioGroup);

        sortDialog.setTitle(getString(R.string.sort_by));
        sortDialog.setPositiveButton("Cancel", (dialogInterface, i) -> {
            dialogInterface.dismiss();
        });

        sortDialog.setView(view);

        final int checkedId = adapterChannel.getSortById();
        if (checkedId != -1) {
            RadioButton radioButton = options.findViewById(checkedId);
            if (radioButton != null)
                radioButton.setChecked(true);
        }

        final AlertDialog dialog = sortDialog.create();
        options.setOnCheckedChangeListener((radioGroup, newCheckedId) -> {
            if (dialog == null)
                return;

            dialog.dismiss();
            if (checkedId == newCheckedId)
                return;

            adapterChannel.sort(newCheckedId);
            adapterChannel.notifyDataSetChanged();
        });

        if (!isDetached())
            dialog.show();
    }

    /**
     * Builds a key/value row for each value from the getters. The signal and link-speed rows are
     * kept as references, and the Tx/Rx rows are found again by tag. The runnable below refreshes
     * them every second while the dialog shows.
     */
    private void showNetworkInfoDialog() {
        if (getActivity() == null)
            return;

        AlertDialog.Builder networkInfoDialog = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        final View view = View.inflate(getActivity(), R.layout.dialog_list, null);
        final LinearLayout linearLayout = view.findViewById(R.id.linearLayout);

        linearLayout.addView(getLineItem("IP Address", getIpAddress()));
        linearLayout.addView(getLineItem("Subnet Mask", getSubnetMask()));
        linearLayout.addView(getLineItem("Gateway", getGateway()));
        linearLayout.addView(getLineItem("DNS 1", getDns1()));
        linearLayout.addView(getLineItem("DNS 2", getDns2()));
        linearLayout.addView(getLineItem("Mac ID", getMacId()));
        final LinearLayout signalStrengthLayout = getLineItem("Signal Strength",
                String.format(Locale.getDefault(), "%s dBm", getSignalStrength()));
        linearLayout.addView(signalStrengthLayout);
        final LinearLayout linkSpeedLayout = getLineItem("Link Speed",
                String.format(Locale.getDefault(), "%s %s", getLinkSpeed(), "Mbps"));
        linearLayout.addView(linkSpeedLayout);

        // The Tx/Rx rows exist only from Q on. From R on, the max getters add "/max", giving text
        // such as "433/866 Mbps"; on Q they return "", giving "433 Mbps".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final LinearLayout txLinkSpeedLayout = getLineItem("Tx Link Speed",
                    String.format(Locale.getDefault(), "%s%s %s", getTxLinkSpeed(), getMaxTxLinkSpeed(),
                            "Mbps"));
            txLinkSpeedLayout.setTag(getString(R.string.tx_link_speed_layout));

            final LinearLayout rxLinkSpeedLayout = getLineItem("Rx Link Speed",
                    String.format(Locale.getDefault(), "%s%s %s", getRxLinkSpeed(), getMaxRxLinkSpeed(),
                            "Mbps"));
            rxLinkSpeedLayout.setTag(getString(R.string.rx_link_speed_layout));

            linearLayout.addView(txLinkSpeedLayout);
            linearLayout.addView(rxLinkSpeedLayout);
        }

        networkInfoDialog.setTitle("Connection Information");
        networkInfoDialog.setView(view);
        networkInfoDialog.setPositiveButton("Close", (dialogInterface, i) -> {
            dialogInterface.dismiss();
        });
        // Closing the dialog stops the refresh loop. On S and later it also unregisters the
        // dialog's callback held in dialogNetworkCallback.
        networkInfoDialog.setOnDismissListener(dialogInterface -> {
            // Passing null removes every message on this handler, including a pending re-request
            // posted by the dialog's network callback.
            wifiInfoHandler.removeCallbacksAndMessages(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                connectivityManager.unregisterNetworkCallback(dialogNetworkCallback);
        });

        // The dialog is created before the callback and the runnable because both check
        // dialog.isShowing().
        final AlertDialog dialog = networkInfoDialog.create();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            NetworkRequest wifiNetwork = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();

            // Kept apart from the callback stored by init(), which stays registered. The dismiss
            // listener unregisters this one.
            dialogNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                }

                @Override
                public void onLinkPropertiesChanged(@NonNull Network network,
                                                    @NonNull LinkProperties linkProperties) {
                    super.onLinkPropertiesChanged(network, linkProperties);

                    updateConnectionInformation(linkProperties);
                }

                @Override
                public void onCapabilitiesChanged(@NonNull Network network,
                                                  @NonNull NetworkCapabilities networkCapabilities) {
                    // Like the callback in init, this one posts view updates to the UI thread.
                    // Each capability change also schedules a check one second later. While the
                    // dialog is showing, that check does nothing; once it is not, the network is
                    // requested again with this same callback.
                    WifiInfo wifiInfo = (WifiInfo) networkCapabilities.getTransportInfo();
                    if (wifiInfo != null && isResumed() && getActivity() != null) {
                        Timber.i("Capabilities updated");
                        getActivity().runOnUiThread(() ->
                                updateConnectionInformation(wifiInfo));
                    }

                    // Request the network again once the dialog is no longer showing
                    wifiInfoHandler.postDelayed(() -> {
                        if (!isDetached() && dialog != null && dialog.isShowing())
                            return;

                        try {
                            connectivityManager.requestNetwork(wifiNetwork, this);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }, 1000);
                }
            };

            try {
                // Uses requestNetwork rather than registerNetworkCallback. A failure is only
                // logged, and the cached fields then keep whatever init's callback last wrote.
                connectivityManager.requestNetwork(wifiNetwork, dialogNetworkCallback);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        // The first run comes after show() below has returned, so the dialog is already showing
        // and the loop starts. If the fragment is detached, show() is skipped, and the loop ends
        // on its first run.
        wifiInfoHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    if (signalStrengthLayout.getChildCount() > 1) {
                        // Index 1 is the value TextView, because getLineItem adds the key view
                        // first and the value view second.
                        View child = signalStrengthLayout.getChildAt(1);
                        if (child instanceof TextView)
                            ((TextView) child).setText(String.format(Locale.getDefault(),
                                    "%s dBm", getSignalStrength()));
                    }

                    if (linkSpeedLayout.getChildCount() > 1) {
                        View child = linkSpeedLayout.getChildAt(1);
                        if (child instanceof TextView)
                            ((TextView) child).setText(String.format(Locale.getDefault(), "%s %s",
                                    getLinkSpeed(), "Mbps"));
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        View view = linearLayout.findViewWithTag(getString(R.string.tx_link_speed_layout));
                        if (view instanceof LinearLayout) {
                            LinearLayout linearLayout = (LinearLayout) view;
                            if (linearLayout.getChildCount() > 1) {
                                View child = linearLayout.getChildAt(1);
                                if (child instanceof TextView)
                                    ((TextView) child).setText(String.format(Locale.getDefault(),
                                            "%s%s %s", getTxLinkSpeed(), getMaxTxLinkSpeed(), "Mbps"));
                            }
                        }

                        view = linearLayout.findViewWithTag(getString(R.string.rx_link_speed_layout));
                        if (view instanceof LinearLayout) {
                            LinearLayout linearLayout = (LinearLayout) view;
                            if (linearLayout.getChildCount() > 1) {
                                View child = linearLayout.getChildAt(1);
                                if (child instanceof TextView)
                                    ((TextView) child).setText(String.format(Locale.getDefault(),
                                            "%s%s %s", getRxLinkSpeed(), getMaxRxLinkSpeed(), "Mbps"));
                            }
                        }
                    }
                    wifiInfoHandler.postDelayed(this, 1000);
                }
            }
        });

        if (!isDetached())
            dialog.show();
    }

    private void updateConnectionInformation(@NonNull WifiInfo wifiInfo) {
        // Stores the BSSID as WifiInfo returns it, while getMacId upper-cases it below S. The
        // Tx/Rx speeds need Q and their maxima need R; below those levels the fields keep their
        // earlier values.
        macID = wifiInfo.getBSSID();
        ipAddress = ViewHelper.formatIpAddress(wifiInfo.getIpAddress());
        signalStrength = String.valueOf(wifiInfo.getRssi());
        linkSpeed = String.valueOf(wifiInfo.getLinkSpeed());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            txLinkSpeed = String.valueOf(wifiInfo.getTxLinkSpeedMbps());
            rxLinkSpeed = String.valueOf(wifiInfo.getRxLinkSpeedMbps());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            maxTxLinkSpeed = String.valueOf(wifiInfo.getMaxSupportedTxLinkSpeedMbps());
            maxRxLinkSpeed = String.valueOf(wifiInfo.getMaxSupportedRxLinkSpeedMbps());
        }
    }

    private void updateConnectionInformation(@NonNull LinkProperties linkProperties) {
        // The subnet mask comes from the IPv4 address's prefix length, and the gateway from the
        // default IPv4 route.
        for (LinkAddress linkAddress : linkProperties.getLinkAddresses())
            if (linkAddress.getAddress() instanceof Inet4Address)
                subnetMask = ViewHelper.formatIpAddress(Integer.reverseBytes(-1 << (32 - linkAddress.getPrefixLength())));
        // When there are several default IPv4 routes, the last one's gateway is kept.
        for (RouteInfo route : linkProperties.getRoutes())
            if (route.isDefaultRoute() && route.getGateway() instanceof Inet4Address)
                gateway = route.getGateway().getHostAddress();

        // Only the first two DNS servers are read. The fields are never cleared, so with a single
        // server dns2 keeps any earlier value.
        for (int i = 0; i < linkProperties.getDnsServers().size(); i++) {
            if (i == 0)
                dns1 = linkProperties.getDnsServers().get(i).getHostAddress();
            else if (i == 1)
                dns2 = linkProperties.getDnsServers().get(i).getHostAddress();
            else
                break;
        }
    }

    /**
     * Every getter here follows one pattern: below S it reads live from WifiManager or DhcpInfo,
     * and from S on it returns the field filled by the callbacks, which may still be null.
     */
    String getIpAddress() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            return ViewHelper.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
        else
            return ipAddress;
    }

    String getSubnetMask() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            return ViewHelper.formatIpAddress(wifiManager.getDhcpInfo().netmask);
        else
            return subnetMask;
    }

    String getGateway() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            return ViewHelper.formatIpAddress(wifiManager.getDhcpInfo().gateway);
        else
            return gateway;
    }

    String getDns1() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            return ViewHelper.formatIpAddress(wifiManager.getDhcpInfo().dns1);
        else
            return dns1;
    }

    String getDns2() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            return ViewHelper.formatIpAddress(wifiManager.getDhcpInfo().dns2);
        else
            return dns2;
    }

    /**
     * Below S, String.valueOf turns a null BSSID into "null" before upper-casing.
     */
    String getMacId() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            return String.valueOf(wifiManager.getConnectionInfo().getBSSID()).toUpperCase();
        else
            return macID;
    }

    String getSignalStrength() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            return String.valueOf(wifiManager.getConnectionInfo().getRssi());
        else
            return signalStrength;
    }

    String getLinkSpeed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            return String.valueOf(wifiManager.getConnectionInfo().getLinkSpeed());
        else
            return linkSpeed;
    }

    /**
     * Below Q, this returns the field, which only the S-and-later callbacks set; the dialog shows
     * the Tx row only from Q on.
     */
    String getTxLinkSpeed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                return String.valueOf(wifiManager.getConnectionInfo().getTxLinkSpeedMbps());
        } else {
            return txLinkSpeed;
        }
        return txLinkSpeed;
    }

    /**
     * The leading "/" lets the result be appended straight after the current speed, and the empty
     * string below R leaves the speed on its own.
     */
    String getMaxTxLinkSpeed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                return "/" + wifiManager.getConnectionInfo().getMaxSupportedTxLinkSpeedMbps();
        } else {
            return "/" + maxTxLinkSpeed;
        }
        return "";
    }

    /**
     * The same pattern as the Tx getter, using the Rx values.
     */
    String getRxLinkSpeed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                return String.valueOf(wifiManager.getConnectionInfo().getRxLinkSpeedMbps());
        } else {
            return rxLinkSpeed;
        }
        return rxLinkSpeed;
    }

    String getMaxRxLinkSpeed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                return "/" + wifiManager.getConnectionInfo().getMaxSupportedRxLinkSpeedMbps();
        } else {
            return "/" + maxRxLinkSpeed;
        }
        return "";
    }

    /**
     * Both views get width 0 with weight 1, so key and value split the row evenly, the key aligned
     * to the end and the value to the start. The refresh runnable depends on the value being child
     * 1.
     */
    private LinearLayout getLineItem(final String key, final String value) {
        LinearLayout parentLayout = new LinearLayout(getActivity());
        TextView keyTv = new TextView(getActivity());
        TextView valueTv = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

        keyTv.setText(String.format("%s: ", key));
        keyTv.setGravity(Gravity.END);
        valueTv.setGravity(Gravity.START);
        valueTv.setText(String.valueOf(value));

        parentLayout.setOrientation(LinearLayout.HORIZONTAL);
        parentLayout.addView(keyTv, layoutParams);
        parentLayout.addView(valueTv, layoutParams);
        return parentLayout;
    }

    /**
     * Each instance starts with the first network's level and a count of 1, so the average rssiSum
     * / networksOnChannel that updateChannelData uses never divides by zero.
     */
    public static class ChannelMetrics {
        private int networksOnChannel = 1;
        private int rssiSum;
        private final int channelNumber;

        public ChannelMetrics(int level, int channelNumber) {
            this.rssiSum = level;
            this.channelNumber = channelNumber;
        }

        public int getNetworksOnChannel() {
            return networksOnChannel;
        }

        public void setNetworksOnChannel(int networksOnChannel) {
            this.networksOnChannel = networksOnChannel;
        }

        public int getRssiSum() {
            return rssiSum;
        }

        public void setRssiSum(int rssiSum) {
            this.rssiSum = rssiSum;
        }

        public int getChannelNumber() {
            return channelNumber;
        }
    }
}
