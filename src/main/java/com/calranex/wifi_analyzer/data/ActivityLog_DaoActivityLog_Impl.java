/*
 * Implements DaoActivityLog against a RoomDatabase. Writes go through two reusable statement
 * adapters built in the constructor, and each write runs inside its own transaction. The
 * single-row reads query synchronously on the calling thread and map the first cursor row into a
 * new ActivityLog, or return null. The two LiveData reads register their query against the
 * ActivityLog table with the invalidation tracker so it reruns after changes. The column-to-field
 * mapping is repeated in get, getLastEntry and getAllLive and must match the entity's columns id,
 * timestamp, event_type and comment.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class ActivityLog_DaoActivityLog_Impl implements ActivityLog.DaoActivityLog {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<ActivityLog> __insertionAdapterOfActivityLog;

    private final EntityDeletionOrUpdateAdapter<ActivityLog> __deletionAdapterOfActivityLog;

    public ActivityLog_DaoActivityLog_Impl(RoomDatabase __db) {
        this.__db = __db;
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a fresh rowid; for example,
        // new ActivityLog(t, SERVICE_STARTED, null) gets the next free id. A nonzero id is
        // inserted as given, and under OR ABORT a clash with an existing id throws.
        this.__insertionAdapterOfActivityLog = new EntityInsertionAdapter<ActivityLog>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `ActivityLog` (`id`,`timestamp`,`event_type`,`comment`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ActivityLog value) {
                // Bind indexes 1 to 4 follow the column order in the INSERT above.
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getTimestamp());
                stmt.bindLong(3, value.getEvent_type());
                // A missing comment is bound with bindNull, so it is stored as SQL NULL.
                if (value.getComment() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getComment());
                }
            }
        };
        // The deletion matches on id alone.
        this.__deletionAdapterOfActivityLog = new EntityDeletionOrUpdateAdapter<ActivityLog>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `ActivityLog` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ActivityLog value) {
                stmt.bindLong(1, value.getId());
            }
        };
    }

    @Override
    public void insert(final ActivityLog activityLog) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfActivityLog.insert(activityLog);
            // Success is marked before endTransaction, which then commits. If insert throws, this
            // line is skipped and endTransaction rolls the insert back.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final List<ActivityLog> logs) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handleMultiple binds and runs the DELETE once per entry, all inside this one
            // transaction. An id with no matching row simply deletes nothing.
            __deletionAdapterOfActivityLog.handleMultiple(logs);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public ActivityLog get(final int id) {
        final String _sql = "SELECT * FROM ActivityLog WHERE id = ? LIMIT 1";
        // acquire takes a pooled statement sized for one argument, and the finally block releases
        // it back to the pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // getColumnIndexOrThrow throws if the result lacks the column instead of returning -1.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "event_type");
            final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
            final ActivityLog _result;
            // LIMIT 1 gives at most one row, and no match yields null rather than an exception.
            if (_cursor.moveToFirst()) {
                _result = new ActivityLog();
                _result.setId(_cursor.getInt(_cursorIndexOfId));
                _result.setTimestamp(_cursor.getLong(_cursorIndexOfTimestamp));
                _result.setEvent_type(_cursor.getInt(_cursorIndexOfEventType));
                final String _tmpComment;
                // comment is the only nullable column, so it is the only one checked for NULL.
                if (_cursor.isNull(_cursorIndexOfComment)) {
                    _tmpComment = null;
                } else {
                    _tmpComment = _cursor.getString(_cursorIndexOfComment);
                }
                _result.setComment(_tmpComment);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor and statement are released even if mapping throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public LiveData<Integer> getCountLive() {
        final String _sql = "SELECT COUNT(*) FROM ActivityLog";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // createLiveData runs the callable again whenever the tracker sees a write to the
        // ActivityLog table, and pushes each result into the LiveData; false runs the query
        // outside a transaction.
        return __db.getInvalidationTracker().createLiveData(new String[] {"ActivityLog"}, false, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final Integer _result;
                    // COUNT(*) returns one row even on an empty table, giving 0.
                    if (_cursor.moveToFirst()) {
                        final Integer _tmp;
                        if (_cursor.isNull(0)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getInt(0);
                        }
                        _result = _tmp;
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Each rerun reuses the statement, so it is released only when this callable is
                // finalized, not after each query.
                _statement.release();
            }
        });
    }

    @Override
    public ActivityLog getLastEntry() {
        // The mapping is the same as in get. When timestamps are equal, SQLite may return any one
        // of the tied rows.
        final String _sql = "SELECT * FROM ActivityLog ORDER BY timestamp DESC LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "event_type");
            final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
            final ActivityLog _result;
            if (_cursor.moveToFirst()) {
                _result = new ActivityLog();
                _result.setId(_cursor.getInt(_cursorIndexOfId));
                _result.setTimestamp(_cursor.getLong(_cursorIndexOfTimestamp));
                _result.setEvent_type(_cursor.getInt(_cursorIndexOfEventType));
                final String _tmpComment;
                if (_cursor.isNull(_cursorIndexOfComment)) {
                    _tmpComment = null;
                } else {
                    _tmpComment = _cursor.getString(_cursorIndexOfComment);
                }
                _result.setComment(_tmpComment);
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
    public LiveData<List<ActivityLog>> getAllLive() {
        final String _sql = "SELECT * FROM ActivityLog";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return __db.getInvalidationTracker().createLiveData(new String[] {"ActivityLog"}, false, new Callable<List<ActivityLog>>() {
            @Override
            public List<ActivityLog> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
                    final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "event_type");
                    final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
                    // The list is sized from the row count. moveToNext starts before the first
                    // row, so the loop visits each row once, and an empty table yields an empty
                    // list rather than null.
                    final List<ActivityLog> _result = new ArrayList<ActivityLog>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final ActivityLog _item;
                        _item = new ActivityLog();
                        _item.setId(_cursor.getInt(_cursorIndexOfId));
                        _item.setTimestamp(_cursor.getLong(_cursorIndexOfTimestamp));
                        _item.setEvent_type(_cursor.getInt(_cursorIndexOfEventType));
                        final String _tmpComment;
                        if (_cursor.isNull(_cursorIndexOfComment)) {
                            _tmpComment = null;
                        } else {
                            _tmpComment = _cursor.getString(_cursorIndexOfComment);
                        }
                        _item.setComment(_tmpComment);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    // No type converters are needed, because every column maps to an int, a long or a String.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
