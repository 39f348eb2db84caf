/*
 * Implements the ActivityLog data-access interface on top of a Room database. Two statement
 * adapters, built once in the constructor, handle inserts and deletes inside explicit
 * transactions. The query methods bind their parameters, run the SQL through DBUtil and copy the
 * four columns of each cursor row into a new ActivityLog. The single-row lookups run at once on
 * the calling thread, while the LiveData methods hand a Callable to the invalidation tracker,
 * which reruns it whenever the ActivityLog table changes.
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
public final class ActivityLogDaoActivityLog_Impl implements ActivityLog.DaoActivityLog {
  private final RoomDatabase db;

  // Reuses one compiled INSERT statement for every insert call, rebinding the four columns of each
  // entity.
  private final EntityInsertionAdapter<ActivityLog> insertionAdapter;

  // Used only for deletes, keyed on id alone.
  private final EntityDeletionOrUpdateAdapter<ActivityLog> deletionAdapter;

  public ActivityLogDaoActivityLog_Impl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapter = new EntityInsertionAdapter<ActivityLog>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so a new entity with id 0 is inserted without an
        // explicit id, while any other id is stored as given. Under OR ABORT a constraint
        // conflict, such as a repeated id, fails the statement and throws.
        return "INSERT OR ABORT INTO `ActivityLog` (`id`,`timestamp`,`event_type`,`comment`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ActivityLog value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getTimestamp());
        stmt.bindLong(3, value.getEvent_type());
        // A missing comment has to be bound as SQL NULL, because bindString does not take a null
        // value.
        if (value.getComment() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getComment());
        }
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<ActivityLog>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `ActivityLog` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ActivityLog value) {
        // Only the id is bound, so a log whose other fields are out of date still deletes the
        // stored row with the same id, and an id with no row deletes nothing.
        stmt.bindLong(1, value.getId());
      }
    };
  }

  @Override
  public void insert(final ActivityLog log) {
    // Room rejects this blocking call while a suspending transaction is active, before any
    // database work starts.
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      insertionAdapter.insert(log);
      // If the insert throws, this line is skipped, so the endTransaction in the finally block
      // rolls the transaction back and stores nothing.
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void delete(final List<ActivityLog> logs) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // Deletes every entry of the list in one transaction, so one failure undoes the deletes
      // already made for earlier entries.
      deletionAdapter.handleMultiple(logs);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public ActivityLog get(final int id) {
    final String _sql = "SELECT * FROM ActivityLog WHERE id = ? LIMIT 1";
    // The statement comes from a shared pool and is sized for one argument; the finally block
    // releases it back to the pool after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Looking up columns by name fails loudly if the table lacks any of the four expected
      // columns.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "event_type");
      final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
      final ActivityLog _result;
      // A missing id yields null rather than an exception, so callers must check the result.
      if(_cursor.moveToFirst()) {
        _result = new ActivityLog();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result.setTimestamp(_tmpTimestamp);
        final int _tmpEvent_type;
        _tmpEvent_type = _cursor.getInt(_cursorIndexOfEventType);
        _result.setEvent_type(_tmpEvent_type);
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
  public LiveData<Integer> getCountLive() {
    final String _sql = "SELECT COUNT(*) FROM ActivityLog";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The Callable runs each time an observer is active and the ActivityLog table is invalidated;
    // false means the query is not wrapped in a transaction.
    return db.getInvalidationTracker().createLiveData(new String[]{"ActivityLog"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always returns exactly one non-null row, so the result is the row count,
          // which is 0 for an empty table, and the null branches are only defensive.
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getInt(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement is reused on every rerun of call, so it can only go back to the pool once
      // the Callable itself is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public ActivityLog getLastEntry() {
    // Sorting by timestamp rather than id means the entry with the largest timestamp wins, even if
    // it was inserted earlier; ties return one of the tied rows with no guaranteed choice.
    final String _sql = "SELECT * FROM ActivityLog ORDER BY timestamp DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "event_type");
      final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
      final ActivityLog _result;
      if(_cursor.moveToFirst()) {
        _result = new ActivityLog();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result.setTimestamp(_tmpTimestamp);
        final int _tmpEvent_type;
        _tmpEvent_type = _cursor.getInt(_cursorIndexOfEventType);
        _result.setEvent_type(_tmpEvent_type);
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
    // Without ORDER BY the order of rows in the list is not guaranteed.
    final String _sql = "SELECT * FROM ActivityLog";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return db.getInvalidationTracker().createLiveData(new String[]{"ActivityLog"}, false, new Callable<List<ActivityLog>>() {
      @Override
      public List<ActivityLog> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "event_type");
          final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
          // The list is presized to the row count; an empty table yields an empty list, never
          // null.
          final List<ActivityLog> _result = new ArrayList<ActivityLog>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ActivityLog _item;
            _item = new ActivityLog();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _item.setTimestamp(_tmpTimestamp);
            final int _tmpEvent_type;
            _tmpEvent_type = _cursor.getInt(_cursorIndexOfEventType);
            _item.setEvent_type(_tmpEvent_type);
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

  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed, because every column maps straight to an int, a long or a
    // String.
    return Collections.emptyList();
  }
}
