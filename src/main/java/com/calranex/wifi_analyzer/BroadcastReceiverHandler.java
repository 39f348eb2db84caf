/*
 * Handles the app's broadcasts by their action. Two app-defined actions come from notification
 * buttons: one asks for a connection reset and the other stops the network monitor service.
 * Package-replaced and boot-completed start that service again, but only when
 * ServiceNetworkMonitor.isServiceRunning is false and every required permission is granted; each
 * of these triggers also has its own preference, on by default. When the startup-logging
 * preference is on, an ActivityLog row is written before ViewHelper.startMonitorService runs, and
 * both happen on a new thread.
 */
package com.calranex.wifi_analyzer;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.calranex.wifi_analyzer.data.ActivityLog;
import com.calranex.wifi_analyzer.data.AppDatabase;

import java.util.Date;

public class BroadcastReceiverHandler extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent with no action is ignored, and an action that matches none of the branches
        // below does nothing.
        if(intent.getAction()!=null) {
            if (intent.getAction().equals(context.getString(R.string.reset_action))) {
                try {
                    //intent is from the button we call to reset internet
                    Toast.makeText(context, "Reset attempted", Toast.LENGTH_SHORT).show();
                    // Exceptions from the reset attempt are printed rather than thrown, so the
                    // receiver returns normally after the toast has already been shown.
                    ViewHelper.reassociateConnection(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getAction().equals(context.getString(R.string.stop_action))) {
                // Cancelling all notifications removes the one that carried the stop button, along
                // with any other notification the app has posted.
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                notificationManager.cancelAll();

                // The static flag is set first, so it already reads true by the time stopService
                // is requested.
                ServiceNetworkMonitor.setStopSetByUser(true);//marks the stop as requested by the user
                Context appContext = context.getApplicationContext();
                appContext.stopService(new Intent(context, ServiceNetworkMonitor.class));
            }else{
                if(!ServiceNetworkMonitor.isServiceRunning) {
                    //if service is running, don't bother with event below.
                    boolean hasPermissionToStart =
                            ContextCompat.checkSelfPermission(context, Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED &&
                                    ContextCompat.checkSelfPermission(context, Manifest.permission.CHANGE_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED &&
                                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED &&
                                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED &&
                                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || ContextCompat.checkSelfPermission(context, Manifest.permission.FOREGROUND_SERVICE) == PackageManager.PERMISSION_GRANTED);
                    //must have wifi and network state permissions (and foreground service on API 28+)

                    if (hasPermissionToStart) {
                        // Only package-replaced and boot-completed lead to a start; any other
                        // action falls through even when the permissions are granted.
                        if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                            // The preference defaults to true, so when no value has been stored
                            // the service starts after an update.
                            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_key_start_service_on_update), true)) {
                                //we should start the network monitor service on application update, after the application has been checked for permissions
                                new Thread(() -> {
                                    // The database write and the service start run on this new
                                    // thread, not on the thread that delivered the broadcast. The
                                    // log row is inserted first, and only when startup logging is
                                    // enabled, which defaults to false.
                                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_key_log_service_startup), false)) {
                                        AppDatabase.getInstance(context).daoActivityLog().insert(new ActivityLog(new Date().getTime(), ActivityLog.EVENT.SERVICE_STARTED_ON_APPLICATION_UPDATE, ""));
                                    }
                                    ViewHelper.startMonitorService(context);
                                }).start();
                            }
                        } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                            // Follows the same default-true rule as the update branch, but reads
                            // the boot preference and records the system-startup event type.
                            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_key_start_service_on_boot), true)) {
                                //we should start the network monitor service on system start, after the application has been checked for permissions
                                new Thread(() -> {
                                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_key_log_service_startup), false)) {
                                        AppDatabase.getInstance(context).daoActivityLog().insert(new ActivityLog(new Date().getTime(), ActivityLog.EVENT.SERVICE_STARTED_ON_SYSTEM_STARTUP, ""));
                                    }
                                    ViewHelper.startMonitorService(context);
                                }).start();
                            }
                        }
                    }
                }
            }
        }
    }
}
