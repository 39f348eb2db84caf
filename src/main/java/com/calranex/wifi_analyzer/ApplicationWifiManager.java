package com.calranex.wifi_analyzer;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;

import androidx.appcompat.app.AppCompatDelegate;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.calranex.wifi_analyzer.data.AppDatabase;
import com.calranex.wifi_analyzer.data.SignalTestResult;

import timber.log.Timber;

/**
 * Application class that plants Timber and sets up the theme, the notification channel
 * and the initial default data used throughout execution.
 */
public class ApplicationWifiManager extends Application {
    /**
     * This function has been modified by SafeDK to intercept application startup
     */
    @Override
    public void onCreate() {
        // The SafeDK hook runs before the application's own startup body, which follows on the
        // next line.
        Logger.d("SafeDK|SafeDK: App> Lcom/calranex/wifi_analyzer/ApplicationWifiManager;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        safedk_ApplicationWifiManager_onCreate_bd0f721af80f8d6443d35a604026b716(this);
    }
    
/**
    * This function is called for managing set up of the system Services, Preferences, and other things
    */
    public static void safedk_ApplicationWifiManager_onCreate_bd0f721af80f8d6443d35a604026b716(ApplicationWifiManager application)
    {
        // Application.onCreate must run first, before Timber, preferences and the theme are set
        // up.
        application.super$onCreate();
        Timber.plant(new  Timber.DebugTree());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application);
        // Night mode is off unless the user turned it on. The mode is set here so every activity
        // starts in the saved theme.
        if(sharedPreferences.getBoolean(application.getString(R.string.pref_key_day_night_mode),false)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // The channel must exist before the monitoring service posts its first notification.
        application.createNotificationChannel();

        SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(application);
        // This runs only while the flag is missing or false, so on a fresh install the default
        // locations are created once.
        if(!preferences.getBoolean("pref_key_initial_setup_complete",false)){
            //run initial setup if it is not completed indicated by above false value
            Thread setUpThread = new Thread(() -> {
                // The inserts run on a worker thread to keep database work off the main thread. A
                // failing insert is only printed, and the remaining rows are skipped.
                try {
                    //build the default location entries
                    AppDatabase.getInstance(application)
                            .daoSignalTestResult().insert(new SignalTestResult("Office"));

                    AppDatabase.getInstance(application)
                            .daoSignalTestResult().insert(new SignalTestResult("Kitchen"));

                    AppDatabase.getInstance(application)
                            .daoSignalTestResult().insert(new SignalTestResult("Living Room"));

                    AppDatabase.getInstance(application)
                            .daoSignalTestResult().insert(new SignalTestResult("Master Bedroom"));
                }catch (Exception e){
                    e.printStackTrace();
                }
            });
            // The flag below is written as soon as the thread starts. It does not wait for the
            // inserts to finish.
            setUpThread.start();

            //mark the initial setup as done
            SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(application).edit();
            editor.putBoolean("pref_key_initial_setup_complete",true);
            editor.apply();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // These strings are what the user sees in the system notification settings.
            String name = "WiFi Service Channel";
            String description = "Used for the Wi-Fi event logging service";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            // The id comes from a string resource so that notifications posted elsewhere with the
            // same id land in this channel.
            NotificationChannel channel = new NotificationChannel(getString(R.string.network_service_channel_id), name, importance);
            channel.setDescription(description);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Creating a channel that already exists does not reset the importance the user chose.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Must run in attachBaseContext so the secondary dex files are loaded before any class in
        // them is used.
        MultiDex.install(this);
    }

    private void super$onCreate() {
        super.onCreate();
    }

}
