/*
 * Reads and writes the access_point_user_schedules table through a shared RoomDatabase. Insert and
 * delete-all each run in their own transaction, which is marked successful only after the
 * statement finishes, so an exception rolls the call back. The two finders each run one
 * parameterised SELECT, copy a single integer column into a list and close the cursor. Statements
 * are built once in the constructor, and the delete-all statement is borrowed and returned on each
 * call.
 */
package app.access2;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.List;

import androidx.room.util.DBUtil;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings("unchecked")
public final class AccessPointUserScheduleDaoImpl implements AccessPointUserScheduleDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AccessPointUserSchedule> __insertionAdapterOfAccessPointUserSchedule;

  private final EntityDeletionOrUpdateAdapter<AccessPointUserSchedule> __deletionAdapterOfAccessPointUserSchedule;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public AccessPointUserScheduleDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAccessPointUserSchedule = new EntityInsertionAdapter<AccessPointUserSchedule>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores NULL when the bound id is 0, so SQLite assigns a fresh key; a bound
        // id of 7 is stored as 7.
        return "INSERT OR ABORT INTO `access_point_user_schedules` (`id`,`access_point_id`,`sub_schedule_id`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt,
          final AccessPointUserSchedule value) {
        // Positions 1 to 3 follow the column list in the INSERT, so reordering either side means
        // changing both.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getAccessPointId());
        stmt.bindLong(3, value.getSubScheduleId());
      }
    };
    this.__deletionAdapterOfAccessPointUserSchedule = new EntityDeletionOrUpdateAdapter<AccessPointUserSchedule>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `access_point_user_schedules` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt,
          final AccessPointUserSchedule value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM access_point_user_schedules";
      }
    };
  }

  @Override
  public long[] insertAll(final AccessPointUserSchedule... accessPointUserSchedules) {
    // Fails fast when called inside a suspending transaction, since these blocking calls cannot
    // join one.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns one row id per input in the same order; under OR ABORT a failing row throws,
      // setTransactionSuccessful is skipped, and rows already inserted by this call roll back.
      final long[] _result = __insertionAdapterOfAccessPointUserSchedule.insertAndReturnIdsArray(accessPointUserSchedules);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is borrowed here and handed back in finally after the transaction ends,
    // so the next call can reuse it.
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

  @Override
  public List<Integer> findAccessPointIdsBySubSchedule(final int subScheduleId) {
    final String _sql = "SELECT access_point_id FROM access_point_user_schedules WHERE sub_schedule_id = ?";
    // Takes a pooled query object sized for one bound argument; the release in finally returns it
    // to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, subScheduleId);
    __db.assertNotSuspendingTransaction();
    // false returns the cursor as is rather than a copy; no cancellation signal is passed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Sized from the row count; when nothing matches the result is an empty list, not null.
      final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Integer _item;
        // A NULL in the column becomes a null element instead of 0.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getInt(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Integer> findSubScheduleIdsByAccessPoint(final int accessPointId) {
    // Same steps as the finder above with the columns swapped: an access point id goes in,
    // sub-schedule ids come out.
    final String _sql = "SELECT sub_schedule_id FROM access_point_user_schedules WHERE access_point_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, accessPointId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Integer _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getInt(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
