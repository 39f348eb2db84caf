/*
 * Provides one process-wide Room database holding the ActivityLog and SignalTestResult tables and
 * exposes their data-access objects, creating the database lazily on the first getInstance call.
 */
package com.calranex.wifi_analyzer.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {ActivityLog.class, SignalTestResult.class}, version = 1)
public abstract class AppDatabase extends RoomDatabase
{
    private static final String DB_NAME = "WifiAnalyzerDatabase";
    private static AppDatabase appDatabase;

    public static synchronized AppDatabase getInstance(Context context) {

        if (appDatabase == null) {
            // The application context keeps the singleton from holding an Activity. A schema
            // version change without a migration wipes the data, and changes made by other
            // processes refresh LiveData queries here.
            appDatabase = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DB_NAME)
                    .fallbackToDestructiveMigration()
                    .enableMultiInstanceInvalidation()
                    .build();
        }
        return appDatabase;
    }

    public abstract ActivityLog.DaoActivityLog daoActivityLog();
    public abstract SignalTestResult.DaoSignalTestResult daoSignalTestResult();

}
