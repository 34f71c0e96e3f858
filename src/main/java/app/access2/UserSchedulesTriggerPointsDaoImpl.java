package app.access2;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class UserSchedulesTriggerPointsDaoImpl implements TimeSlotDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TimeSlotEntity> __insertionAdapterOfTimeSlotEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public UserSchedulesTriggerPointsDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTimeSlotEntity = new EntityInsertionAdapter<TimeSlotEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `user_schedules_trigger_points` (`id`,`sub_schedule_id`,`time`,`state`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TimeSlotEntity value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getScheduleId());
        stmt.bindLong(3, value.getTime());
        stmt.bindLong(4, value.isState() ? 1 : 0);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM user_schedules_trigger_points";
      }
    };
  }

  @Override
  public long[] insertAll(final TimeSlotEntity... timeSlots) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long[] _result = __insertionAdapterOfTimeSlotEntity.insertAndReturnIdsArray(timeSlots);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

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

  @Override
  public TimeSlotEntity findCurrentTimeSlot(final int scheduleId, final int time) {
    return findOne("SELECT * FROM user_schedules_trigger_points WHERE sub_schedule_id = ? AND time <= ? ORDER BY time DESC LIMIT 1", scheduleId, time);
  }

  @Override
  public TimeSlotEntity findNextTimeSlot(final int scheduleId, final int time) {
    return findOne("SELECT * FROM user_schedules_trigger_points WHERE sub_schedule_id = ? AND time > ? ORDER BY time ASC LIMIT 1", scheduleId, time);
  }

  private TimeSlotEntity findOne(final String _sql, final int scheduleId, final int time) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, scheduleId);
    _statement.bindLong(2, time);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final TimeSlotEntity _result;
      if (_cursor.moveToFirst()) {
        _result = new TimeSlotEntity(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "sub_schedule_id")),
            _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "time")),
            _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "state")) != 0);
        _result.setId(_cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "id")));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
