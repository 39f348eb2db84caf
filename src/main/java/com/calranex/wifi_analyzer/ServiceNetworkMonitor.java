/*
 * Runs as a foreground service that records Wi-Fi connectivity events into the activity log
 * database and tries to recover a Wi-Fi link that has lost internet access. Events arrive from a
 * Wi-Fi-only network callback and from a broadcast receiver for Wi-Fi state and connectivity
 * changes. Each handler builds a text comment and hands the database work to a single-thread
 * executor, so inserts run off the main thread in the order they were submitted. Lost internet is
 * routed to handleInternetStatus, which starts a chain of delayed attemptReassociation calls on a
 * main-thread handler; preferences bound and pace the chain, and static counters track it.
 * onCreate registers everything and onDestroy undoes it, queueing its last log entry before the
 * executor is shut down.
 */
package com.calranex.wifi_analyzer;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.calranex.wifi_analyzer.data.ActivityLog;
import com.calranex.wifi_analyzer.data.AppDatabase;

import java.net.InetAddress;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServiceNetworkMonitor extends Service
{
    /**
     * Read by onDestroy to choose between the stopped and stopped-unexpectedly events. It is
     * cleared again after that entry is logged, and only when service-end logging is enabled.
     */
    private static boolean stopSetByUser = false;
    /**
     * Number of reassociation attempts made since internet was last seen. attemptReassociation
     * raises it and handleInternetStatus resets it to 0 when internet returns. Being static, it
     * outlives a single service instance.
     */
    private static int reassociationAttempts = 0;
    /**
     * True from the moment a reassociation chain is scheduled until internet returns or the
     * service is destroyed. It stays true after the last attempt, so further no-internet reports
     * start no new chain until then.
     */
    private static boolean isReassociationAttemptInProgress = false;
    /**
     * Set true in onCreate and false in onDestroy, so other code can check whether the service is
     * alive.
     */
    public static boolean isServiceRunning = false;

    private SharedPreferences sharedPreferences;
    private ConnectivityManager connectivityManager ;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Runs attemptReassociation on the main thread. Every post on this handler is a reassociation
     * attempt, so clearing it with a null token cancels only those.
     */
    private final Handler reassociationHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so queued log tasks run one at a time in submission order. A last-entry
     * check is therefore never interleaved with another task's insert.
     */
    private final ExecutorService databaseExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();
        isServiceRunning = true;
        // The service is put into the foreground before any monitoring is set up.
        showServiceForegroundNotification(this);

        connectivityManager  = ViewHelper.getConnectivityManager(getApplicationContext());
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // Limits callbacks to networks using Wi-Fi transport, so changes on mobile data never
        // reach the callback below.
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

        networkCallback = new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(Network network)  {
                super.onAvailable(network);
                // The preference is read on the callback thread. When connection logging is off
                // (it defaults to on), nothing is queued.
                if(!sharedPreferences.getBoolean(getApplicationContext().getString(R.string.pref_key_log_connection_available),true)) {
                    return;
                }

                submitDatabaseTask(()->{ // Create database insert runnable

                    String logComment = "";
                    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    if (wifiManager != null && wifiManager.isWifiEnabled()) {
                        // getSSID returns the name wrapped in double quotes when it decodes as
                        // UTF-8, and the quotes are kept here. A network named Home gives a
                        // comment of a space, then Home in quotes, then a period.
                        logComment += String.format(Locale.getDefault(), " %s", wifiManager.getConnectionInfo().getSSID() + ".");
                    }

                    ActivityLog activityLog = AppDatabase.getInstance(getApplicationContext()).daoActivityLog().getLastEntry();
                    // Duplicate guard used by most handlers: the newest log entry is fetched, and
                    // the insert happens only if its trimmed comment differs. Only the comment is
                    // compared, so the same text under a different event type, or after any amount
                    // of time, is also skipped.
                    if (activityLog == null || !logComment.trim().equals(activityLog.getComment().trim())) {
                        AppDatabase.getInstance(getApplicationContext())
                                .daoActivityLog()
                                .insert(new ActivityLog(new Date().getTime(), ActivityLog.EVENT.CONNECTIVITY_CHANGED_NETWORK_AVAILABLE, logComment));
                    }
                });
            }

            @Override
            public void onLosing(Network network, int maxMsToLive) {
                super.onLosing(network, maxMsToLive);
                if (!sharedPreferences.getBoolean(getApplicationContext().getString(R.string.pref_key_log_disconnection_from_network), true)) {
                    return;
                }

                submitDatabaseTask(()->{ // Create database insert runnable

                    // With maxMsToLive 3000 the comment reads: Network about to be lost. Max time
                    // to live 3000 milliseconds.
                    String logComment = String.format(Locale.getDefault(),
                            "Network about to be lost. Max time to live %d milliseconds.", maxMsToLive);

                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    // The network's extra info is appended as a space, the value and a period, but
                    // only when it is present and non-empty.
                    if (networkInfo != null && networkInfo.getExtraInfo() != null && networkInfo.getExtraInfo().length() > 0) {
                        logComment += String.format(Locale.getDefault(), " %s.", networkInfo.getExtraInfo());
                    }

                    ActivityLog activityLog = AppDatabase.getInstance(getApplicationContext()).daoActivityLog().getLastEntry();
                    if (activityLog == null || !logComment.trim().equals(activityLog.getComment().trim())) {
                        AppDatabase.getInstance( getApplicationContext() )
                                .daoActivityLog()
                                .insert(new ActivityLog(new Date().getTime(), ActivityLog.EVENT.CONNECTIVITY_CHANGED, logComment ));
                    }
                });
            }

            @Override
            public void onLost(Network network)  {
                super.onLost(network);
                // Losing and lost events share the disconnection preference, so one switch
                // controls both.
                if(!sharedPreferences.getBoolean(getApplicationContext().getString(R.string.pref_key_log_disconnection_from_network),true)) {
                    return;
                }

                submitDatabaseTask(()-> { // Create database insert runnable

                    String logComment = "A network has been disconnected.";
                    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    if (wifiManager != null && wifiManager.isWifiEnabled()) {
                        // Unlike onAvailable, this removes the quotes around the SSID: network
                        // Home gives "A network has been disconnected. Home." The SSID comes from
                        // the current connection info, not from the network argument.
                        logComment += String.format(Locale.getDefault(), " %s", wifiManager.getConnectionInfo().getSSID().replace("\"", "") + ".");
                    }

                    ActivityLog activityLog = AppDatabase.getInstance(getApplicationContext()).daoActivityLog().getLastEntry();
                    if (activityLog == null || !logComment.trim().equals(activityLog.getComment().trim())) {
                        AppDatabase.getInstance(getApplicationContext())
                                .daoActivityLog()
                                .insert(new ActivityLog(new Date().getTime(), ActivityLog.EVENT.CONNECTIVITY_CHANGED, logComment));
                    }
                });
            }

            @Override
            public void onUnavailable()
            {
                super.onUnavailable();
                // This handler checks no preference and no previous entry, so every call adds a
                // row.
                submitDatabaseTask(()-> {
                    AppDatabase.getInstance(getApplicationContext())
                            .daoActivityLog()
                            .insert(new ActivityLog(new Date().getTime(), ActivityLog.EVENT.CONNECTIVITY_CHANGED, "No network found within the time allotted."));
                });
            }


            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);

                submitDatabaseTask(()-> { // Create database insert runnable

                    // On Android 10 and later the comment starts with the signal strength, such as
                    // a space followed by "Signal Strength: -60 dBm. "; on older versions it is
                    // just a space.
                    String logComment = String.format(Locale.getDefault(), " %s",  addSignalStrength(networkCapabilities));

                    boolean isInternetAvailable = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    // From Android 6 the network must also be validated. A Wi-Fi link that is
                    // connected but failed the platform's internet check then counts as having no
                    // internet. Before Android 6 the internet capability alone decides.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
                        isInternetAvailable = isInternetAvailable && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                    }
                    // Each missing capability appends a sentence. A validated, uncongested,
                    // unsuspended network at -60 dBm logs only the signal-strength part.
                    logComment += String.format("%s", isInternetAvailable ? "" : "Internet NOT available. ");
                    logComment += String.format("%s", networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED) ? "" : "Network congested. ");
                    logComment += String.format("%s", networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED) ? "" : "Data transfer suspended. ");

                    // Unlike most handlers, this one builds the comment before the preference
                    // check. The internet status below is needed even when capability logging is
                    // off, which is its default.
                    if (sharedPreferences.getBoolean(getApplicationContext().getString(R.string.pref_key_log_capability_changes), false)) {

                        ActivityLog activityLog = AppDatabase.getInstance(getApplicationContext()).daoActivityLog().getLastEntry();
                        if (activityLog == null || !logComment.trim().equals(activityLog.getComment().trim())) {
                            AppDatabase.getInstance(getApplicationContext())
                                    .daoActivityLog()
                                    .insert(new ActivityLog(new Date().getTime(), ActivityLog.EVENT.CONNECTIVITY_CHANGED_CAPABILITIES, logComment));
                        }
                    }

                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    if (networkInfo != null) {
                        // The internet status computed above is passed on, so a network that stays
                        // connected without working internet is caught. A missing NetworkInfo skips
                        // the check.
                        handleInternetStatus(isInternetAvailable);
                    }
                });
            }


            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties)
            {
                super.onLinkPropertiesChanged(network, linkProperties);
                // Link-property logging is off unless the user enables it.
                if (!sharedPreferences.getBoolean(getApplicationContext().getString(R.string.pref_key_log_link_property_changes), false)) {
                    return;
                }

                submitDatabaseTask(()-> { // Create database insert runnable

                    String logComment = "";
                    try {
                        // Parts are joined in the order domains, DHCP server, DNS servers, link
                        // addresses. Each part ends with a period and a space or is empty, so
                        // absent data leaves no gap.
                        logComment += String.format(Locale.getDefault(), " %s%s%s%s",
                                addDomains(linkProperties),
                                addDHCPAddress(linkProperties),
                                addDNSServers(linkProperties),
                                addLinkAddresses(linkProperties));
                    } catch (Exception ex) {
                        // If any helper throws, the whole += is skipped and the comment stays
                        // empty. It still goes through the duplicate guard and may be inserted.
                        ex.printStackTrace();
                    }

                    ActivityLog activityLog = AppDatabase.getInstance(getApplicationContext()).daoActivityLog().getLastEntry();
                    if (activityLog == null || !logComment.trim().equals(activityLog.getComment().trim())) {
                        AppDatabase.getInstance(getApplicationContext())
                                .daoActivityLog()
                                .insert(new ActivityLog(new Date().getTime(), ActivityLog.EVENT.CONNECTIVITY_CHANGED_LINK_PROPERTIES, logComment));
                    }
                });
            }

            @Override
            public void onBlockedStatusChanged(Network network, boolean blocked)
            {
                super.onBlockedStatusChanged(network, blocked);

                submitDatabaseTask(()->{ // Create database insert runnable

                    // The comment is built before the preference check. Unlike onLosing, extra
                    // info is appended whenever it is non-null, even if it is empty.
                    String logComment = String.format("Network %s.", blocked ? "blocked" : "unblocked");
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    if (networkInfo != null && networkInfo.getExtraInfo() != null) {
                        logComment += String.format(Locale.getDefault(), " %s.", networkInfo.getExtraInfo());
                    }

                    // This path treats an unset block-logging preference as off, while
                    // shouldSaveWifiDetailedState reads the same key with a default of on.
                    if (sharedPreferences.getBoolean(getApplicationContext().getString(R.string.pref_key_log_connection_block), false))
                    {
                        ActivityLog activityLog = AppDatabase.getInstance(getApplicationContext()).daoActivityLog().getLastEntry();
                        if (activityLog == null || !logComment.trim().equals(activityLog.getComment().trim())) {
                            AppDatabase.getInstance(getApplicationContext())
                                    .daoActivityLog()
                                    .insert(new ActivityLog(new Date().getTime(), ActivityLog.EVENT.CONNECTIVITY_CHANGED_BLOCKED, logComment));
                        }
                    }
                });
            }
        };

        // Registration comes after the callback is fully built. From here callbacks arrive on a
        // platform thread and only enqueue work.
        connectivityManager.registerNetworkCallback(builder.build(), networkCallback);

        // The broadcasts add to the callback: they report the Wi-Fi radio state and changes on
        // whatever network is active, including non-Wi-Fi ones.
        IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // monitorNetworkReceiver is an instance field initialised at construction, so it is
        // non-null here even though it is declared further down.
        registerReceiver(monitorNetworkReceiver, intentFilter);

        // Startup logging is off by default. When enabled, the entry has an empty comment and
        // bypasses the duplicate guard.
        if(sharedPreferences.getBoolean(getApplicationContext().getString(R.string.pref_key_log_service_startup),false)) {
            submitDatabaseTask(()-> { // Create database insert runnable
                AppDatabase.getInstance( getApplicationContext() ).daoActivityLog().insert(new ActivityLog(new Date().getTime(), ActivityLog.EVENT.SERVICE_STARTED,""));
            });
        }

        // Broadcast event service started
        Intent intent = new Intent();
        // Listeners get this action with the extra active set to true; onDestroy sends the same
        // action with false.
        intent.setAction(getString(R.string.EVENT_LOG_SERVICE_CHANGE_ACTION));
        intent.putExtra("active", true);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service runs only when started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isServiceRunning = false;

        // Broadcast event service stopped
        Intent intent = new Intent();
        intent.setAction( getString( R.string.EVENT_LOG_SERVICE_CHANGE_ACTION ) );
        intent.putExtra( "active", false );
        sendBroadcast( intent );

        // Pending reassociation attempts are removed so none run after the service is destroyed,
        // and a service created later in this process may schedule its own.
        reassociationHandler.removeCallbacksAndMessages(null);
        isReassociationAttemptInProgress = false;
        // Unregistering stops new callbacks, but tasks they already queued still run on the
        // executor.
        connectivityManager.unregisterNetworkCallback(networkCallback);

        try {
            // The exception thrown for an unregistered receiver is caught and printed, so the
            // remaining teardown still runs.
            unregisterReceiver(monitorNetworkReceiver);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }

        // The stop entry is queued before shutdown because submitDatabaseTask drops anything
        // offered after the executor is shut down. shutdown still lets queued tasks finish.
        submitDatabaseTask(()-> {
            if(sharedPreferences.getBoolean(getApplicationContext().getString(R.string.pref_key_log_service_end),false)) {
                AppDatabase.getInstance( getApplicationContext() )
                        .daoActivityLog()
                        .insert(new ActivityLog(new Date().getTime(),
                                isStopSetByUser() ? ActivityLog.EVENT.SERVICE_STOPPED : ActivityLog.EVENT.SERVICE_STOPPED_UNEXPECTEDLY,""));
                // The flag is cleared only inside this preference branch. With end logging off it
                // stays set, and being static it carries over to the next service instance.
                setStopSetByUser( false );
            }
        });

        try{
            // After this call, submitDatabaseTask silently ignores callbacks that arrive late.
            databaseExecutor.shutdown();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private final BroadcastReceiver monitorNetworkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // An intent without an action is ignored before any lookup.
            if (intent.getAction() == null) {
                return;
            }

            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(WIFI_SERVICE);

            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                // The active network may be mobile data or another non-Wi-Fi transport. When there
                // is none, the broadcast is ignored and handleInternetStatus is not called.
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();  // current active network
                if (networkInfo == null){
                    return;
                }

                submitDatabaseTask(()->{ // Create database insert runnable

                    // The task captures networkInfo and reads it later on the executor thread.
                    // There is no duplicate guard here, so every matching broadcast inserts a row,
                    // for example: Connecting. Obtaining IP Address., then the SSID in quotes as
                    // returned.
                    if (shouldSaveWifiDetailedState(networkInfo.getDetailedState()))
                    {
                        AppDatabase.getInstance( getApplicationContext() ).daoActivityLog()
                                .insert( new ActivityLog( new Date().getTime(), ActivityLog.EVENT.CONNECTIVITY_CHANGED,
                                        String.format("%s. %s.", getDetailedState(networkInfo.getDetailedState()), wifiManager.getConnectionInfo().getSSID())));
                    }

                    // A connected network may still lack internet, which only the network callback's
                    // validated capability tells, so this broadcast reports only a lost connection.
                    if (!networkInfo.isConnected()) {
                        handleInternetStatus(false);
                    }
                });
            }
            else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
            {
                // The Wi-Fi state is read from WifiManager rather than from the intent, once here
                // and again when the task builds the text. The text therefore shows the state at
                // the time the task runs.
                if (shouldSaveWifiState(wifiManager.getWifiState()))
                {
                    submitDatabaseTask(()->{ // Create database insert runnable
                         AppDatabase.getInstance( getApplicationContext() )
                                .daoActivityLog()
                                .insert(new ActivityLog(new Date().getTime(), ActivityLog.EVENT.WIFI_STATE_CHANGED,
                                        String.format("%s.",getWiFiState(wifiManager.getWifiState()))));
                    });
                }
            }
        }
    };

    /**
     * Runs on the database executor thread and is synchronized on the service, as
     * attemptReassociation is on the main thread, so the counter and flag change under one lock. A
     * missing-internet report starts at most one chain. An available report cancels pending
     * attempts and clears the state, and does nothing if no chain had started.
     */
    synchronized void handleInternetStatus(boolean isInternetAvailable) {

        if (!isInternetAvailable) {

            if (!isReassociationAttemptInProgress) {

                // Resetting a bad connection defaults to on.
                if(sharedPreferences.getBoolean(getString(R.string.pref_key_reset_bad_connection), true)) {

                    isReassociationAttemptInProgress = true;
                    // When the counter is 0, as after internet returns, the delay is 0, so the
                    // first attempt runs on the next pass of the main looper.
                    reassociationHandler.postDelayed(this::attemptReassociation, getReassociationRetryDelayInMillis());
                }
            }

        } else if (reassociationAttempts > 0 || isReassociationAttemptInProgress) {

            // Internet connectivity detected. No reassociation required.
            reassociationHandler.removeCallbacksAndMessages(null);
            reassociationAttempts = 0;
            isReassociationAttemptInProgress = false;
        }
    }

    // Adds a Runnable to the executor task queue.
    synchronized void submitDatabaseTask(Runnable runnable) {
        // Tasks offered after shutdown, such as those from callbacks arriving during onDestroy,
        // are dropped without a log entry. The catch covers the executor rejecting a task.
        if (databaseExecutor != null && !databaseExecutor.isShutdown()) {
            try {
                databaseExecutor.submit(runnable);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Called on the executor thread with the active network's detailed state. Each group of states
     * maps to the preference that governs that kind of event. States not listed, such as FAILED,
     * IDLE or SCANNING, are always logged.
     */
    public boolean shouldSaveWifiDetailedState(NetworkInfo.DetailedState detailedState)  {

        switch (detailedState){
            case BLOCKED: return   sharedPreferences.getBoolean( getString( R.string.pref_key_log_connection_block ),true );
            case CONNECTED:
            case CONNECTING:
            case AUTHENTICATING:
            case CAPTIVE_PORTAL_CHECK:
            case OBTAINING_IPADDR:
            case VERIFYING_POOR_LINK:  return sharedPreferences.getBoolean( getString( R.string.pref_key_log_connection_available ),true );
            // SUSPENDED follows the capability-change key, which is off when unset.
            case SUSPENDED: return sharedPreferences.getBoolean( getApplicationContext().getString( R.string.pref_key_log_capability_changes ),false);
            case DISCONNECTED:
            case DISCONNECTING: return sharedPreferences.getBoolean( getString( R.string.pref_key_log_disconnection_from_network ),true );
            default: return true;
        }
    }

    /**
     * Labels start with the broader phase, so sub-steps read like "Connecting. Authenticating". A
     * value not in the switch yields an empty string.
     */
    public String getDetailedState(NetworkInfo.DetailedState detailedState) {

        String state = "";
        switch (detailedState){
            case CONNECTED: state = "Connected"; break;
            case CONNECTING:  state = "Connecting"; break;
            case AUTHENTICATING:  state = "Connecting. Authenticating"; break;
            case CAPTIVE_PORTAL_CHECK: state = "Connecting. Captive Portal Check"; break;
            case OBTAINING_IPADDR: state = "Connecting. Obtaining IP Address"; break;
            case VERIFYING_POOR_LINK: state = "Connecting. Verifying Poor Link"; break;
            case SUSPENDED: state = "Suspended"; break;
            case DISCONNECTED: state = "Disconnected"; break;
            case DISCONNECTING:  state = "Disconnecting"; break;
            case BLOCKED: state = "Disconnected. Blocked"; break;
            case FAILED:  state = "Disconnected. Failed"; break;
            case IDLE:  state = "Disconnected. Idle"; break;
            case SCANNING: state = "Disconnected. Scanning"; break;
        }

        return state;
    }

    /**
     * Maps a WifiManager state constant to a label; any other integer gives an empty string.
     */
    public String getWiFiState(int wifiState)
    {
        String state = "";

        switch (wifiState)
        {
            case WifiManager.WIFI_STATE_DISABLING:  state = "Wi-Fi Disabling"; break;
            case WifiManager.WIFI_STATE_DISABLED:   state = "Wi-Fi Disabled"; break;
            case WifiManager.WIFI_STATE_ENABLING:  state = "Wi-Fi Enabling"; break;
            case WifiManager.WIFI_STATE_ENABLED:   state = "Wi-Fi Enabled"; break;
            case WifiManager.WIFI_STATE_UNKNOWN: state = "Wi-Fi State Unknown"; break;
        }

        return state;
    }

    public boolean shouldSaveWifiState(int wifiState) {

        // Only the settled states are logged, and only when Wi-Fi state logging is enabled, which
        // is off by default. The enabling and disabling transitions are never logged.
        if (wifiState == WifiManager.WIFI_STATE_DISABLED || wifiState == WifiManager.WIFI_STATE_ENABLED) {
            return  sharedPreferences.getBoolean( getString( R.string.pref_key_log_wifi_state_change ), false );
        }
        return false;
    }

    /**
     * Each call counts one attempt and, if the limit is not yet reached, schedules the next
     * attempt before acting, so the chain keeps its pace even when this attempt does nothing. With
     * limit 3 and a 5 second delay: the first call raises the counter to 1 and posts the second
     * 5000 ms later. The second raises it to 2 and posts the third. The third raises it to 3 and
     * posts nothing.
     */
    private synchronized void attemptReassociation()
    {
        // The limit is read on every call, so a changed preference applies to the chain in
        // progress.
        int reassociationAttemptsOption = getReassociationAttempts();

        // Stops any call that arrives at or past the limit, including when the limit is 0 or
        // negative. The in-progress flag is left set.
        if (reassociationAttempts >= reassociationAttemptsOption) {
            return;
        }
        reassociationAttempts++;
        // The next attempt follows after the configured delay while the limit allows one.
        if (reassociationAttempts < reassociationAttemptsOption) {
            reassociationHandler.postDelayed(this::attemptReassociation, getReassociationRetryDelayInMillis());
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // Reassociation is only available below Android 10
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
            // With Wi-Fi off there is nothing to reassociate, so the attempt is only logged as
            // aborted. The counter has already been raised, and later attempts still run.
            if (wifiManager.isWifiEnabled())
            {
                if(sharedPreferences.getBoolean(getApplicationContext().getString(R.string.pref_key_log_reassociation_attempts), true))
                {
                    submitDatabaseTask(() -> {
                        // The attempt number is read from the static counter when the task runs.
                        // It may show a later value if another attempt or a reset happened first.
                        AppDatabase.getInstance(getApplicationContext()).daoActivityLog().insert(new ActivityLog(new Date().getTime(), ActivityLog.EVENT.REASSOCIATION_ATTEMPTED, String.format(Locale.getDefault(),"No internet detected. Attempt %d/%d.", reassociationAttempts, reassociationAttemptsOption)));
                    });
                }

                // The result says whether WifiManager accepted the request, not whether internet
                // came back. Recovery shows up only through later capability callbacks.
                boolean reassociated = wifiManager.reassociate();
                // Result logging is off by default, while attempt logging is on by default.
                if(sharedPreferences.getBoolean(getApplicationContext().getString(R.string.pref_key_log_reassociation_results), false))
                {
                    submitDatabaseTask(() -> {
                        AppDatabase.getInstance(getApplicationContext()).daoActivityLog().insert(new ActivityLog(new Date().getTime(),
                                reassociated ? ActivityLog.EVENT.REASSOCIATION_SUCCEEDED : ActivityLog.EVENT.REASSOCIATION_FAILED,
                                String.format(Locale.getDefault(),"Attempt %d/%d.", reassociationAttempts, reassociationAttemptsOption)));
                    });
                }

            }
            else
                {
                if(sharedPreferences.getBoolean(getApplicationContext().getString(R.string.pref_key_log_reassociation_attempts), true)) {
                    submitDatabaseTask(() -> {
                        AppDatabase.getInstance(getApplicationContext()).daoActivityLog().insert(
                                new ActivityLog(new Date().getTime(), ActivityLog.EVENT.REASSOCIATION_ATTEMPTED,
                                        String.format(Locale.getDefault(),"No internet detected. Wi-Fi disabled. Aborting attempt %d/%d.", reassociationAttempts, reassociationAttemptsOption)));
                    });
                }
            }
        }
    }

    // Number of times to attempt to reassociate when a connection is lost
    private int getReassociationAttempts()
    {
        // Falls back to 3 when the stored string is not a number or the key holds another type.
        // For example, "5" gives 5 and "five" gives 3.
        int result = 3;

        try {
            String attempts = sharedPreferences.getString(getString(R.string.pref_key_reassociation_attempts),"3");
            result = Integer.parseInt(attempts);
        } catch (Exception ex){
            ex.printStackTrace();
        }

        return result;
    }

    // How often to retry re-association when the initial attempt fails
    private int getReassociationRetryDelayInMillis()
    {
        // Returns 0 only before the first attempt of a chain, which makes that attempt immediate.
        if (reassociationAttempts == 0) {
            return 0;
        }

        int result = 3;
        try{
            String delay = sharedPreferences.getString(getString(R.string.pref_key_seconds_between_reassociation_attempts),"3");
            // The preference holds seconds as a string: "10" becomes 10000 ms, and an unparsable
            // value uses 3 seconds. Values above 2147483 seconds overflow when multiplied by 1000.
            result = Integer.parseInt(delay);
        } catch (Exception ex){
            ex.printStackTrace();
        }

        return result * 1000;
    }


    private String addDomains(LinkProperties linkProperties) {
        String str = "";
        // getDomains may return null or an empty string; either one yields no part.
        if (linkProperties.getDomains() != null && linkProperties.getDomains().length() > 0) {
            str = "Domains: " + linkProperties.getDomains() + ". ";
        }
        return str;
    }

    private String addDNSServers(LinkProperties linkProperties)
    {   String str = "";

        // Only servers with a non-empty host address are numbered, and a separator goes before
        // every one but the first written. Two servers give "DNS Server #1: a, DNS Server #2: b.
        // ". A non-empty list in which no server has an address gives just a period and a space.
        int dnsCount = linkProperties.getDnsServers().size();
        if(dnsCount > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            int count = 1;
            for (InetAddress dnsAddress : linkProperties.getDnsServers()) {
                if (dnsAddress.getHostAddress() != null && dnsAddress.getHostAddress().length() != 0) {
                    stringBuilder.append((count > 1 && stringBuilder.length() > 0) ? ", " : "");
                    stringBuilder.append("DNS Server #").append(count++).append(": ").append(dnsAddress.getHostAddress());
                }
            }
            stringBuilder.append(". ");
            str = stringBuilder.toString();
        }
        return str;
    }

    private String addLinkAddresses(LinkProperties linkProperties)
    {
        String str = "";

        // Uses the same numbering and separator scheme as addDNSServers, taking each link
        // address's IP without its prefix length.
        int linkAddressCount = linkProperties.getLinkAddresses().size();
        if(linkAddressCount > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            int count = 1;
            for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                if (linkAddress.getAddress() != null && linkAddress.getAddress().getHostAddress() != null
                        && linkAddress.getAddress().getHostAddress().length() != 0) {
                    stringBuilder.append((count > 1 && stringBuilder.length() > 0) ? ", " : "");
                    stringBuilder.append("Link Address #").append(count++).append(": ").append(linkAddress.getAddress().getHostAddress());
                }
            }

            stringBuilder.append(". ");
            str = stringBuilder.toString();
        }
        return str;
    }

    private String addDHCPAddress(LinkProperties linkProperties)
    {
        String str = "";
        // getDhcpServerAddress exists only from Android 11, so older versions contribute nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (linkProperties.getDhcpServerAddress() != null) {
                str = "DHCP Address: " + linkProperties.getDhcpServerAddress().getHostAddress() + ". ";
            }
        }
        return str;
    }

    private String addSignalStrength(NetworkCapabilities networkCapabilities)
    {
       String str = "";
       // getSignalStrength exists only from Android 10; older versions contribute nothing.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
           str = "Signal Strength: " + networkCapabilities.getSignalStrength() + " dBm. ";
       }
       return str;
    }

    private int getImmutableFlag()
    {
        // FLAG_IMMUTABLE exists from Android 6; before that no mutability flag is passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return PendingIntent.FLAG_IMMUTABLE;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Builds the ongoing notification and calls startForeground. The reset and stop PendingIntents
     * target the same receiver with the same request code, but their different actions keep them
     * distinct, and FLAG_CANCEL_CURRENT replaces any earlier instance. Below Android 10 the
     * notification offers open, reassociate and stop; from Android 10 only open and stop. If
     * building or starting fails, the catch repeats the steps without the small icon, using the
     * same notification id.
     */
    private synchronized void showServiceForegroundNotification(Context context)
    {
        // PendingIntent object to open the activity.
        Intent intent = new Intent(context, ActivityMain.class);
        PendingIntent contentPendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                getImmutableFlag());

        // PendingIntent for reassociation; its action is only shown below Android 10.
        Intent intentReset = new Intent(context, BroadcastReceiverHandler.class);
        intentReset.setAction(context.getString(R.string.reset_action));
        PendingIntent pendingIntentReset = PendingIntent.getBroadcast(
                context,
                0,
                intentReset,
                getImmutableFlag() | PendingIntent.FLAG_CANCEL_CURRENT);

        // PendingIntent to call broadcast receiver and then stop service.
        Intent intentStopService = new Intent(context, BroadcastReceiverHandler.class);
        intentStopService.setAction( context.getString(R.string.stop_action) );
        PendingIntent pendingIntentStopService = PendingIntent.getBroadcast(
                context,
                0,
                intentStopService,
                PendingIntent.FLAG_CANCEL_CURRENT | getImmutableFlag());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
            try {
                NotificationCompat.Builder builderLowerVersion =
                        new NotificationCompat.Builder(context, context.getString(R.string.network_service_channel_id))
                                .setContentTitle("Event Log Service")
                                .setContentIntent(contentPendingIntent)
                                .setShowWhen(false)
                                .setOngoing(true)
                                .setAutoCancel(false);

                builderLowerVersion.addAction(R.drawable.ic_baseline_refresh_24, getString(R.string.reassociate_wifi), pendingIntentReset);
                builderLowerVersion.addAction(R.drawable.ic_baseline_stop_24, getString(R.string.stop_event_logging_service), pendingIntentStopService);
                builderLowerVersion.setSmallIcon(R.drawable.ic_foreground_notification_icon);
                startForeground(20169, builderLowerVersion.build());

            } catch (Exception ex) {

                NotificationCompat.Builder builderLowerVersion =
                        new NotificationCompat.Builder(context, context.getString(R.string.network_service_channel_id))
                                .setContentTitle("Event Log Service")
                                .setContentIntent(contentPendingIntent)
                                .setShowWhen(false)
                                .setOngoing(true)
                                .setAutoCancel(false);


                builderLowerVersion.addAction(R.drawable.ic_baseline_refresh_24, getString(R.string.reassociate_wifi), pendingIntentReset);
                builderLowerVersion.addAction(R.drawable.ic_baseline_stop_24, getString(R.string.stop_event_logging_service), pendingIntentStopService);
                startForeground(20169, builderLowerVersion.build());
            }
        }
        else
        {
            try {
                NotificationCompat.Builder builderHigherVersion =
                        new NotificationCompat.Builder(context, context.getString(R.string.network_service_channel_id))
                                .setContentTitle("Event Log Service")
                                .setContentIntent(contentPendingIntent)
                                .setShowWhen(false)
                                .setOngoing(true)
                                .setAutoCancel(false);

                builderHigherVersion.addAction(R.drawable.ic_baseline_stop_24, getString(R.string.stop_event_logging_service), pendingIntentStopService);
                builderHigherVersion.setSmallIcon(R.drawable.ic_foreground_notification_icon);
                startForeground(20169, builderHigherVersion.build());

            } catch (Exception ex) {

                NotificationCompat.Builder builderHigherVersion =
                        new NotificationCompat.Builder(context, context.getString(R.string.network_service_channel_id))
                                .setContentTitle("Event Log Service")
                                .setContentIntent(contentPendingIntent)
                                .setShowWhen(false)
                                .setOngoing(true)
                                .setAutoCancel(false);

                builderHigherVersion.addAction(R.drawable.ic_baseline_stop_24, getString(R.string.stop_event_logging_service), pendingIntentStopService);
                startForeground(20169, builderHigherVersion.build());
            }
        }
    }

    /**
     * Static, so it can be set before the service is destroyed and read in onDestroy.
     */
    public static boolean isStopSetByUser() {
        return stopSetByUser;
    }

    /**
     * onDestroy calls this with false after logging the stop entry.
     */
    public static void setStopSetByUser(boolean stopSetByUser) {
        ServiceNetworkMonitor.stopSetByUser = stopSetByUser;
    }
}
