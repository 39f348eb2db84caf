/*
 * Turns connectivity and Wi-Fi state broadcasts into activity-log rows and drives automatic
 * reconnect attempts for the ServiceNetworkMonitor it is built with. Database writes and reconnect
 * logic run on new threads so onReceive returns quickly. The service decides which states are
 * worth logging and formats them. Static fields on ServiceNetworkMonitor hold the reconnect state:
 * an attempt counter and an in-progress flag, which a connected state clears and a disconnected
 * state sets.
 */
package com.calranex.wifi_analyzer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import androidx.preference.PreferenceManager;

import com.calranex.wifi_analyzer.data.ActivityLog;
import com.calranex.wifi_analyzer.data.AppDatabase;

import java.util.Date;

class NetworkStateReceiver extends BroadcastReceiver {
    final ServiceNetworkMonitor service;

    NetworkStateReceiver(ServiceNetworkMonitor service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Actions without a name are dropped here, so the equals calls below never run on null.
        if (intent.getAction() == null) return;

        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // The active network is read on the receiver thread, and the worker thread uses that
            // value.
            final NetworkInfo activeNetworkInfo = this.service.connectivityManager.getActiveNetworkInfo();

            new Thread(() -> {
                if (activeNetworkInfo != null) {
                    if (service.shouldSaveWifiDetailedState(activeNetworkInfo.getDetailedState()))
                        AppDatabase.getInstance(this.service.getApplicationContext()).daoActivityLog().insert(new ActivityLog(new Date().getTime(), ActivityLog.EVENT.CONNECTIVITY_CHANGED, String.format("%s. %s.", this.service.getDetailedState(activeNetworkInfo.getDetailedState()), wifiManager.getConnectionInfo().getSSID())));

                    if (activeNetworkInfo.isConnected()) {
                        // Callbacks are cleared and counters reset only when an attempt is counted
                        // or running; otherwise there is nothing to cancel.
                        if (ServiceNetworkMonitor.resetConnectionAttempts > 0 || ServiceNetworkMonitor.resetConnectionAttemptInProgress) {
                            this.service.resetConnectionHandler.removeCallbacksAndMessages(null);
                            ServiceNetworkMonitor.resetConnectionAttempts = 0;
                            ServiceNetworkMonitor.resetConnectionAttemptInProgress = false;
                        }
                    } else {
                        // When the preference has never been set, getBoolean returns true, so
                        // resetting bad connections is on by default.
                        if (PreferenceManager.getDefaultSharedPreferences(this.service.getApplicationContext()).getBoolean(service.getString(R.string.pref_key_reset_bad_connection), true)) {
                            // The flag lets only one reconnect chain be posted, even across
                            // repeated disconnect broadcasts.
                            if (!ServiceNetworkMonitor.resetConnectionAttemptInProgress) {
                                ServiceNetworkMonitor.resetConnectionAttemptInProgress = true;
                                this.service.resetConnectionHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Inside the anonymous class, this is the posted Runnable,
                                        // not the receiver, and the service receives it.
                                        new Thread(() -> service.reconnectAttemptInBroadcastListener(this)).start();
                                    }
                                });
                            }
                        }
                    }
                }
            }).start();
        } else {
            // Any action other than a Wi-Fi state change is ignored.
            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION) && service.shouldSaveWifiState(wifiManager.getWifiState()))
                new Thread(() -> AppDatabase.getInstance(service.getApplicationContext()).daoActivityLog().insert(new ActivityLog(new Date().getTime(), ActivityLog.EVENT.WIFI_STATE_CHANGED, String.format("%s.", service.getWiFiState(wifiManager.getWifiState()))))
                ).start();
        }
    }
}
