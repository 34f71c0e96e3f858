/*
 * Keeps NextChangeoverState rows in the next_changeover_state table of a Room database passed to
 * the constructor. The boolean state is stored as 1 or 0, and any nonzero value reads back as
 * true. The single-access-point updates and the full clear reuse shared prepared statements, while
 * the multi-access-point update builds its SQL on each call to fit the list length. Every write
 * runs in its own transaction, and getByAccessPointId returns at most one object.
 */
package app.access2;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.List;

public final class NextChangeoverStateDaoImpl implements NextChangeoverStateDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<NextChangeoverState> __insertionAdapterOfNextChangeoverState;

  private final EntityDeletionOrUpdateAdapter<NextChangeoverState> __deletionAdapterOfNextChangeoverState;

  /**
   * Each shared statement is acquired per call and released in finally, so repeated calls reuse
   * one compiled statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateNextChangeoverTime;

  private final SharedSQLiteStatement __preparedStmtOfUpdateCurrentState;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public NextChangeoverStateDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNextChangeoverState = new EntityInsertionAdapter<NextChangeoverState>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores an id of 0 as NULL rather than 0. OR ABORT makes a conflicting row
        // throw, so insert rolls back the whole batch.
        return "INSERT OR ABORT INTO `next_changeover_state` (`id`,`access_point_id`,`current_state`,`next_changeover_time`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NextChangeoverState value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getAccessPointId());
        // SQLite has no boolean storage class, so true is bound as 1 and false as 0.
        // getByAccessPointId maps any nonzero value back to true.
        final int _tmp = value.isCurrentState() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        stmt.bindLong(4, value.getNextChangeoverTime());
      }
    };
    this.__deletionAdapterOfNextChangeoverState = new EntityDeletionOrUpdateAdapter<NextChangeoverState>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `next_changeover_state` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NextChangeoverState value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfUpdateNextChangeoverTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE next_changeover_state SET next_changeover_time = ? WHERE access_point_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateCurrentState = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE next_changeover_state SET current_state = ? WHERE access_point_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM next_changeover_state";
        return _query;
      }
    };
  }

  @Override
  public long[] insert(final NextChangeoverState... schedules) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long[] _result = __insertionAdapterOfNextChangeoverState.insertAndReturnIdsArray(schedules);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Sets the changeover time on every row with this access point id. When no such row exists,
   * nothing changes and no row is added.
   */
  @Override
  public void updateNextChangeoverTime(final int accessPointId, final long nextChangeoverTime) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateNextChangeoverTime.acquire();
    int _argIndex = 1;
    // Binding order follows the SQL: the time fills the first placeholder and the access point id
    // the second.
    _stmt.bindLong(_argIndex, nextChangeoverTime);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, accessPointId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after the transaction ends, including on failure, so the next call can reuse the
      // prepared statement.
      __preparedStmtOfUpdateNextChangeoverTime.release(_stmt);
    }
  }

  /**
   * Sets the state to 1 or 0 on every row with this access point id. With no matching row, it does
   * nothing.
   */
  @Override
  public void updateCurrentState(final int accessPointId, final boolean currentState) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateCurrentState.acquire();
    int _argIndex = 1;
    final int _tmp = currentState ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, accessPointId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateCurrentState.release(_stmt);
    }
  }

  /**
   * Sets both state and changeover time on all rows whose access point is in the list. For ids [4,
   * 7], true and 1000, the SQL ends in IN (?,?) and binds 1, 1000, 4, 7 in that order.
   * accessPointIds must not be null, since size() is called on it. A null element binds NULL,
   * which matches no row.
   */
  @Override
  public void updateStateForAccessPoints(final List<Integer> accessPointIds, final boolean currentState,
      final long nextChangeoverTime) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE next_changeover_state SET current_state = ");
    _stringBuilder.append("?");
    _stringBuilder.append(", next_changeover_time = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" WHERE access_point_id IN (");
    final int _inputSize = accessPointIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    final int _tmp = currentState ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, nextChangeoverTime);
    // The list placeholders come after the two fixed ones, so list binding starts at index 3.
    _argIndex = 3;
    for (Integer _item : accessPointIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the first row for this access point, or null when there is none. With no ORDER BY,
   * which row comes first is not defined if several rows share the access point.
   */
  @Override
  public NextChangeoverState getByAccessPointId(final int accessPointId) {
    final String _sql = "SELECT * FROM next_changeover_state WHERE access_point_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, accessPointId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAccessPointId = CursorUtil.getColumnIndexOrThrow(_cursor, "access_point_id");
      final int _cursorIndexOfCurrentState = CursorUtil.getColumnIndexOrThrow(_cursor, "current_state");
      final int _cursorIndexOfNextChangeoverTime = CursorUtil.getColumnIndexOrThrow(_cursor, "next_changeover_time");
      final NextChangeoverState _result;
      if (_cursor.moveToFirst()) {
        final int _tmpAccessPointId;
        _tmpAccessPointId = _cursor.getInt(_cursorIndexOfAccessPointId);
        final boolean _tmpCurrentState;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCurrentState);
        _tmpCurrentState = _tmp != 0;
        final long _tmpNextChangeoverTime;
        _tmpNextChangeoverTime = _cursor.getLong(_cursorIndexOfNextChangeoverTime);
        // The constructor has no id parameter, so the id is set on the result afterwards.
        _result = new NextChangeoverState(_tmpAccessPointId, _tmpCurrentState, _tmpNextChangeoverTime);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released whether or not mapping succeeded.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Removes every row in one transaction, reusing the shared DELETE statement.
   */
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }
}
