package dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelnetro.locationsdk.storage.RenviniaLocationResultData;

import java.util.ArrayList;
import java.util.List;

/**
 * Room data access for the stored location fixes. Each write runs in its own transaction.
 */
public final class LocationDaoImpl implements LocationDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<RenviniaLocationResultData> __insertionAdapterOfRenviniaLocationResultData;

  private final EntityDeletionOrUpdateAdapter<RenviniaLocationResultData> __deletionAdapterOfRenviniaLocationResultData;

  public LocationDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRenviniaLocationResultData = new EntityInsertionAdapter<RenviniaLocationResultData>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new row id.
        return "INSERT OR ABORT INTO `renvinia_location_result_data` (`id`,`sub`,`org_user_id`,`latitude`,`longitude`,`mocked`,`custom_parameter`,`access_time`,`request_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RenviniaLocationResultData value) {
        stmt.bindLong(1, value.getId());
        bindText(stmt, 2, value.getSub());
        stmt.bindLong(3, value.getOrgUserId());
        stmt.bindDouble(4, value.getLatitude());
        stmt.bindDouble(5, value.getLongitude());
        stmt.bindLong(6, value.isMocked() ? 1 : 0);
        bindText(stmt, 7, value.getCustomParameter());
        stmt.bindLong(8, value.getAccessTime());
        bindText(stmt, 9, value.getRequestId());
      }
    };
    this.__deletionAdapterOfRenviniaLocationResultData = new EntityDeletionOrUpdateAdapter<RenviniaLocationResultData>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `renvinia_location_result_data` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RenviniaLocationResultData value) {
        stmt.bindLong(1, value.getId());
      }
    };
  }

  private static void bindText(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  @Override
  public long[] insert(final RenviniaLocationResultData... records) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The returned row ids follow the order of the arguments.
      final long[] _result = __insertionAdapterOfRenviniaLocationResultData.insertAndReturnIdsArray(records);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void markSubmitted(final RenviniaLocationResultData... records) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfRenviniaLocationResultData.handleMultiple(records);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<String> findDuplicateIds(final int code, final String sub) {
    final String _sql = "SELECT id FROM renvinia_location_result_data WHERE org_user_id = ? AND sub = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, code);
    if (sub == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, sub);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(_cursor.isNull(0) ? null : _cursor.getString(0));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Removes the listed rows of one subject in one statement: ids 3 and 9 build "IN (?,?)".
   */
  @Override
  public void deleteDuplicates(final String sub, final List<String> ids) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM renvinia_location_result_data WHERE sub = ? AND id IN (");
    StringUtil.appendPlaceholders(_stringBuilder, ids.size());
    _stringBuilder.append(")");
    final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
    bindText(_stmt, 1, sub);
    int _argIndex = 2;
    for (String _item : ids) {
      bindText(_stmt, _argIndex, _item);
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

  @Override
  public void markSent(final long[] ids) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM renvinia_location_result_data WHERE id IN (");
    StringUtil.appendPlaceholders(_stringBuilder, ids.length);
    _stringBuilder.append(")");
    final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
    int _argIndex = 1;
    for (long _item : ids) {
      _stmt.bindLong(_argIndex, _item);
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

  @Override
  public List<RenviniaLocationResultData> getPending(final String sub) {
    final String _sql = "SELECT * FROM renvinia_location_result_data WHERE sub = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (sub == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, sub);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSub = CursorUtil.getColumnIndexOrThrow(_cursor, "sub");
      final int _cursorIndexOfOrgUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "org_user_id");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfMocked = CursorUtil.getColumnIndexOrThrow(_cursor, "mocked");
      final int _cursorIndexOfCustomParameter = CursorUtil.getColumnIndexOrThrow(_cursor, "custom_parameter");
      final int _cursorIndexOfAccessTime = CursorUtil.getColumnIndexOrThrow(_cursor, "access_time");
      final int _cursorIndexOfRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "request_id");
      final List<RenviniaLocationResultData> _result = new ArrayList<RenviniaLocationResultData>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final RenviniaLocationResultData _item = new RenviniaLocationResultData(
            _cursor.isNull(_cursorIndexOfSub) ? null : _cursor.getString(_cursorIndexOfSub),
            _cursor.getInt(_cursorIndexOfOrgUserId),
            _cursor.getDouble(_cursorIndexOfLongitude),
            _cursor.getInt(_cursorIndexOfMocked) != 0,
            _cursor.getLong(_cursorIndexOfAccessTime),
            _cursor.isNull(_cursorIndexOfCustomParameter) ? null : _cursor.getString(_cursorIndexOfCustomParameter),
            _cursor.getDouble(_cursorIndexOfLatitude),
            _cursor.isNull(_cursorIndexOfRequestId) ? null : _cursor.getString(_cursorIndexOfRequestId));
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
