/*
 * Builds the Room open helper, schema checks and DAOs for the ActivityLog and SignalTestResult
 * tables. Room calls createOpenHelper, whose delegate creates both tables on a new file, checks
 * them against the expected schema on each open, and drops them on a destructive migration.
 * createInvalidationTracker names the two tables whose changes wake LiveData queries.
 * clearAllTables empties both in one transaction and then compacts the file. Each DAO getter
 * creates its instance lazily under the database object's lock and reuses it afterwards.
 */
package com.calranex.wifi_analyzer.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The AppDatabase that Room builds. Room looks this class up by name (AppDatabase + "_Impl"), so
 * the name must not change. It creates the ActivityLog and SignalTestResult tables at version 1
 * and hands out one DAO instance of each kind.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
    // Volatile, so a DAO assigned inside the synchronized block is seen fully built by threads
    // that read the field without taking the lock.
    private volatile ActivityLog.DaoActivityLog _daoActivityLog;

    private volatile SignalTestResult.DaoSignalTestResult _daoSignalTestResult;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 1 passed to the delegate is the schema version. The two strings after the delegate
        // are the expected identity hash and a legacy hash, which RoomOpenHelper compares with
        // what the file on disk records.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // The columns follow the entities' fields. Primitive fields are NOT NULL, while the
                // String fields may be NULL.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `ActivityLog` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `event_type` INTEGER NOT NULL, `comment` TEXT)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `SignalTestResult` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `rssi` INTEGER NOT NULL, `linkRate` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 records the identity hash that later opens compare against the first
                // string passed to RoomOpenHelper below, so the two values must stay identical.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3b8f1f0c2a6d4e5f9a7b1c2d3e4f5a6b')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `ActivityLog`");
                _db.execSQL("DROP TABLE IF EXISTS `SignalTestResult`");
                // The builder's callbacks are told only after both tables are dropped, so they see
                // the database already emptied by the destructive migration.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase is set first, so the tracker and the callbacks below work on the
                // database that has just been opened.
                mDatabase = _db;
                // The invalidation tracker sets up its triggers on the open database, which the
                // LiveData queries depend on.
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Each table found on disk must match the one createAllTables makes. A mismatch
                // fails the open with both descriptions in the message.
                final HashMap<String, TableInfo.Column> _columnsActivityLog = new HashMap<String, TableInfo.Column>(4);
                // The Column arguments are name, SQLite type, NOT NULL flag, primary-key position
                // (1 for id, 0 for the other columns) and default value. These must match the
                // CREATE TABLE statements exactly, or every open fails validation.
                _columnsActivityLog.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsActivityLog.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsActivityLog.put("event_type", new TableInfo.Column("event_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsActivityLog.put("comment", new TableInfo.Column("comment", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysActivityLog = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesActivityLog = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoActivityLog = new TableInfo("ActivityLog", _columnsActivityLog, _foreignKeysActivityLog, _indicesActivityLog);
                // Reads the columns, foreign keys and indices of the table as they actually exist
                // in the open database, for comparison with the expected description.
                final TableInfo _existingActivityLog = TableInfo.read(_db, "ActivityLog");
                if (! _infoActivityLog.equals(_existingActivityLog)) {
                    return new RoomOpenHelper.ValidationResult(false, "ActivityLog(com.calranex.wifi_analyzer.data.ActivityLog).\n"
                            + " Expected:\n" + _infoActivityLog + "\n"
                            + " Found:\n" + _existingActivityLog);
                }
                final HashMap<String, TableInfo.Column> _columnsSignalTestResult = new HashMap<String, TableInfo.Column>(5);
                _columnsSignalTestResult.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                // name is the only nullable column of SignalTestResult, matching its TEXT column
                // without NOT NULL. Changing this flag alone would make the check fail.
                _columnsSignalTestResult.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSignalTestResult.put("rssi", new TableInfo.Column("rssi", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSignalTestResult.put("linkRate", new TableInfo.Column("linkRate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSignalTestResult.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysSignalTestResult = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesSignalTestResult = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoSignalTestResult = new TableInfo("SignalTestResult", _columnsSignalTestResult, _foreignKeysSignalTestResult, _indicesSignalTestResult);
                final TableInfo _existingSignalTestResult = TableInfo.read(_db, "SignalTestResult");
                if (! _infoSignalTestResult.equals(_existingSignalTestResult)) {
                    return new RoomOpenHelper.ValidationResult(false, "SignalTestResult(com.calranex.wifi_analyzer.data.SignalTestResult).\n"
                            + " Expected:\n" + _infoSignalTestResult + "\n"
                            + " Found:\n" + _existingSignalTestResult);
                }
                // Both tables matched, so the open continues and onOpen runs.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "3b8f1f0c2a6d4e5f9a7b1c2d3e4f5a6b", "9c0d1e2f3a4b5c6d7e8f9a0b1c2d3e4f");
        // The file name and the callback above go into the factory's helper, so creation,
        // validation and the open hooks run when the database is first opened through it.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only the two tables are watched. There are no shadow tables or views, so both maps stay
        // empty.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ActivityLog", "SignalTestResult");
    }

    @Override
    public void clearAllTables() {
        // Fails on the main thread, because the deletes and the VACUUM below block the calling
        // thread.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both deletes share one transaction, so either both tables are emptied or neither is.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `ActivityLog`");
            _db.execSQL("DELETE FROM `SignalTestResult`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the transaction ends, a full WAL checkpoint writes the deletes into the main
            // file and VACUUM then shrinks it. SQLite cannot VACUUM inside a transaction, so it is
            // skipped while an outer transaction is still open.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Maps each DAO interface to the converter classes its implementation needs. For
        // SignalTestResult that list is empty.
        _typeConvertersMap.put(ActivityLog.DaoActivityLog.class, ActivityLog_DaoActivityLog_Impl.getRequiredConverters());
        _typeConvertersMap.put(SignalTestResult.DaoSignalTestResult.class, SignalTestResult_DaoSignalTestResult_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migrations are declared, so this set is empty and getAutoMigrations returns an
        // empty list.
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    public List<Migration> getAutoMigrations(@NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
        return Arrays.asList();
    }

    // Each DAO is created once, on first use, and then shared.
    @Override
    public ActivityLog.DaoActivityLog daoActivityLog() {
        // Once the DAO exists it is returned without locking. The second null check inside the
        // lock stops two threads that both saw null from creating two instances.
        if (_daoActivityLog != null) {
            return _daoActivityLog;
        } else {
            synchronized(this) {
                if(_daoActivityLog == null) {
                    _daoActivityLog = new ActivityLog_DaoActivityLog_Impl(this);
                }
                return _daoActivityLog;
            }
        }
    }

    @Override
    public SignalTestResult.DaoSignalTestResult daoSignalTestResult() {
        if (_daoSignalTestResult != null) {
            return _daoSignalTestResult;
        } else {
            synchronized(this) {
                if(_daoSignalTestResult == null) {
                    // The implementation runs its transactions and its LiveData invalidation
                    // through this database object.
                    _daoSignalTestResult = new SignalTestResult_DaoSignalTestResult_Impl(this);
                }
                return _daoSignalTestResult;
            }
        }
    }
}
