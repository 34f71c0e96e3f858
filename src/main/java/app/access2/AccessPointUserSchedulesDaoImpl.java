package app.access2;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class AccessPointUserSchedulesDaoImpl implements AccessScheduleDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AccessSchedule> __insertionAdapterOfAccessSchedule;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public AccessPointUserSchedulesDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAccessSchedule = new EntityInsertionAdapter<AccessSchedule>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `user_schedules` (`id`,`sub_schedule_id`,`repeat_type`,`filter_type`,`days_of_week`,`dates`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AccessSchedule value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getScheduleId());
        if (value.getRepeatType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getRepeatType());
        }
        stmt.bindLong(4, value.getFilterType());
        if (value.getDaysOfWeek() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getDaysOfWeek());
        }
        if (value.getDates() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getDates());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM user_schedules";
      }
    };
  }

  @Override
  public long[] insert(final AccessSchedule... schedules) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long[] _result = __insertionAdapterOfAccessSchedule.insertAndReturnIdsArray(schedules);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /** Sub-schedule ids among subScheduleIds whose rule of filterType names this date (YYYYMMDD). */
  @Override
  public List<Integer> getDaysForFilter(final int filterType, final int date, final List<Integer> subScheduleIds) {
    return findSubSchedules("dates", filterType, date, subScheduleIds);
  }

  /** Sub-schedule ids among subScheduleIds whose rule of filterType names this day of week. */
  @Override
  public List<Integer> getDatesForFilter(final int filterType, final int dayOfWeek, final List<Integer> subScheduleIds) {
    return findSubSchedules("days_of_week", filterType, dayOfWeek, subScheduleIds);
  }

  private List<Integer> findSubSchedules(final String column, final int filterType, final int value, final List<Integer> subScheduleIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT sub_schedule_id FROM user_schedules WHERE filter_type = ? AND ");
    _stringBuilder.append(column);
    _stringBuilder.append(" = ? AND sub_schedule_id IN (");
    StringUtil.appendPlaceholders(_stringBuilder, subScheduleIds.size());
    _stringBuilder.append(")");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), 2 + subScheduleIds.size());
    _statement.bindLong(1, filterType);
    _statement.bindLong(2, value);
    int _argIndex = 3;
    for (Integer _item : subScheduleIds) {
      _statement.bindLong(_argIndex++, _item);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Integer> _result = new ArrayList<>();
      while (_cursor.moveToNext()) {
        _result.add(_cursor.getInt(0));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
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
}
