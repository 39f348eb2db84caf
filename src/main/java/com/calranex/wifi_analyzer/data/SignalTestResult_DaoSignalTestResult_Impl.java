/*
 * Carries out the DAO's SQL for the SignalTestResult table. The constructor builds three statement
 * adapters, for insert, delete and update, each pairing its SQL with a bind method that copies the
 * entity's fields into numbered parameters. insert, update and delete each run their adapter
 * inside a transaction that is committed only if the adapter returns without throwing. get and
 * getAllLive find the five columns by name and copy each row into a new SignalTestResult through
 * its setters. getAllLive's LiveData re-runs its query after writes to the table, including those
 * made through the three write methods here.
 */
package com.calranex.wifi_analyzer.data;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements DaoSignalTestResult on the given RoomDatabase. Each query statement is bound and
 * released here.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SignalTestResult_DaoSignalTestResult_Impl implements SignalTestResult.DaoSignalTestResult {
    // Every statement and transaction goes through this database, and each operation first checks
    // that it is not called inside a suspending transaction.
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<SignalTestResult> __insertionAdapterOfSignalTestResult;

    private final EntityDeletionOrUpdateAdapter<SignalTestResult> __deletionAdapterOfSignalTestResult;

    private final EntityDeletionOrUpdateAdapter<SignalTestResult> __updateAdapterOfSignalTestResult;

    public SignalTestResult_DaoSignalTestResult_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfSignalTestResult = new EntityInsertionAdapter<SignalTestResult>(__db) {
            @Override
            public String createQuery() {
                // nullif turns an id of 0, the default for a new object such as new
                // SignalTestResult("Kitchen"), into NULL so SQLite assigns the next rowid. Any
                // other id is inserted as given, and OR ABORT makes an id already in the table
                // fail the insert.
                return "INSERT OR ABORT INTO `SignalTestResult` (`id`,`name`,`rssi`,`linkRate`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SignalTestResult value) {
                // Parameters 1 to 5 follow the column list of the SQL above: id, name, rssi,
                // linkRate, timestamp.
                stmt.bindLong(1, value.getId());
                // A null name is stored as SQL NULL, because bindString does not take null.
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                stmt.bindLong(3, value.getRssi());
                stmt.bindLong(4, value.getLinkRate());
                stmt.bindLong(5, value.getTimestamp());
            }
        };
        this.__deletionAdapterOfSignalTestResult = new EntityDeletionOrUpdateAdapter<SignalTestResult>(__db) {
            @Override
            public String createQuery() {
                // Rows are matched on id alone; the other fields of the passed object are ignored.
                return "DELETE FROM `SignalTestResult` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SignalTestResult value) {
                // Only the id is bound, so an object whose id has no row deletes nothing.
                stmt.bindLong(1, value.getId());
            }
        };
        this.__updateAdapterOfSignalTestResult = new EntityDeletionOrUpdateAdapter<SignalTestResult>(__db) {
            @Override
            public String createQuery() {
                // Every column is rewritten from the object, and the row is found by its id. An id
                // with no row updates nothing.
                return "UPDATE OR ABORT `SignalTestResult` SET `id` = ?,`name` = ?,`rssi` = ?,`linkRate` = ?,`timestamp` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SignalTestResult value) {
                // Parameter 1 sets the id column and parameter 6 selects the row. Both take getId,
                // so the row keeps its id.
                stmt.bindLong(1, value.getId());
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                stmt.bindLong(3, value.getRssi());
                stmt.bindLong(4, value.getLinkRate());
                stmt.bindLong(5, value.getTimestamp());
                stmt.bindLong(6, value.getId());
            }
        };
    }

    @Override
    public void insert(final SignalTestResult signalTestResult) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // If the insert throws, for example on a duplicate id, setTransactionSuccessful is
            // skipped and endTransaction rolls the transaction back.
            __insertionAdapterOfSignalTestResult.insert(signalTestResult);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(final SignalTestResult signalTestResult) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle returns the number of rows changed, which is dropped here, so the caller
            // cannot tell whether any row matched.
            __updateAdapterOfSignalTestResult.handle(signalTestResult);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final SignalTestResult signalTestResult) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfSignalTestResult.handle(signalTestResult);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public SignalTestResult get(final int id) {
        final String _sql = "SELECT * FROM SignalTestResult WHERE id = ? LIMIT 1";
        // Takes a pooled query with one argument slot. The finally block releases it, so it
        // returns to the pool even when reading fails.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        __db.assertNotSuspendingTransaction();
        // The cursor is not copied and no cancellation signal is given.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Columns are looked up by name, so their order in the table does not matter, but a
            // missing column throws.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfRssi = CursorUtil.getColumnIndexOrThrow(_cursor, "rssi");
            final int _cursorIndexOfLinkRate = CursorUtil.getColumnIndexOrThrow(_cursor, "linkRate");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final SignalTestResult _result;
            // id is the primary key, so at most one row comes back. No row gives null rather than
            // an empty object.
            if (_cursor.moveToFirst()) {
                _result = new SignalTestResult();
                _result.setId(_cursor.getInt(_cursorIndexOfId));
                final String _tmpName;
                // A NULL name comes back as null, mirroring how the adapters store a null name.
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                _result.setName(_tmpName);
                _result.setRssi(_cursor.getInt(_cursorIndexOfRssi));
                _result.setLinkRate(_cursor.getInt(_cursorIndexOfLinkRate));
                _result.setTimestamp(_cursor.getLong(_cursorIndexOfTimestamp));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public LiveData<List<SignalTestResult>> getAllLive() {
        final String _sql = "SELECT * FROM SignalTestResult";
        // This statement is acquired once and shared by every run of the callable below. It is
        // released in finalize rather than after each run, because the callable runs again on
        // every change.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The LiveData watches the SignalTestResult table and re-runs the callable on each change
        // while it is observed.
        return __db.getInvalidationTracker().createLiveData(new String[] {"SignalTestResult"}, false, new Callable<List<SignalTestResult>>() {
            @Override
            public List<SignalTestResult> call() throws Exception {
                // Each run re-reads the whole table, so every change delivers a complete new list
                // rather than just the changed rows.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfRssi = CursorUtil.getColumnIndexOrThrow(_cursor, "rssi");
                    final int _cursorIndexOfLinkRate = CursorUtil.getColumnIndexOrThrow(_cursor, "linkRate");
                    final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
                    // An empty table gives an empty list, not null.
                    final List<SignalTestResult> _result = new ArrayList<SignalTestResult>(_cursor.getCount());
                    // Rows come in the order SQLite returns them, because the query has no ORDER
                    // BY.
                    while(_cursor.moveToNext()) {
                        final SignalTestResult _item;
                        _item = new SignalTestResult();
                        _item.setId(_cursor.getInt(_cursorIndexOfId));
                        final String _tmpName;
                        if (_cursor.isNull(_cursorIndexOfName)) {
                            _tmpName = null;
                        } else {
                            _tmpName = _cursor.getString(_cursorIndexOfName);
                        }
                        _item.setName(_tmpName);
                        _item.setRssi(_cursor.getInt(_cursorIndexOfRssi));
                        _item.setLinkRate(_cursor.getInt(_cursorIndexOfLinkRate));
                        _item.setTimestamp(_cursor.getLong(_cursorIndexOfTimestamp));
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Releasing in finalize ties the statement's life to the callable, which lives as
                // long as the LiveData that holds it.
                _statement.release();
            }
        });
    }

    // The entity has only primitive and String fields, so no type converters are needed.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
