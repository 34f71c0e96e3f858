/*
 * Stores EventLog objects in renvinia_event_log_data. The nested MessageData is flattened into
 * message_data_* columns on write and rebuilt on read. The constructor prepares an insert adapter,
 * a delete-by-id adapter and a shared full-table delete statement over the given Room database.
 * insert and deleteByIds each run in one transaction, and getByMobileIds selects by the mobile id
 * inside MessageData and returns rows in id order. Only the module, version, mobile id, mobile
 * time and data of MessageData are written, so apiCalledMobileTime and delayed come back as 0 and
 * false.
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

import app.util.JsonConverter;

import java.util.ArrayList;
import java.util.List;

public final class EventLogDaoImpl implements EventLogDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<EventLog> __insertionAdapterOfEventLog;

  private final EntityDeletionOrUpdateAdapter<EventLog> __deletionAdapterOfEventLog;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public EventLogDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Binds seven columns in the INSERT's order: id, then message type, then the five MessageData
    // columns.
    this.__insertionAdapterOfEventLog = new EntityInsertionAdapter<EventLog>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores an id of 0 as NULL instead of 0. OR ABORT makes a constraint clash
        // throw out of insert, which then rolls back the whole batch.
        return "INSERT OR ABORT INTO `renvinia_event_log_data` (`id`,`message_type`,`message_data_module`,`message_data_version`,`message_data_mobile_id`,`message_data_mobile_time`,`message_data_data`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventLog value) {
        stmt.bindLong(1, value.getId());
        if (value.getMessageType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMessageType());
        }
        final EventLog.MessageData _tmpMessageData = value.getMessageData();
        // When MessageData is present, its version, mobile id and mobile time are always bound as
        // numbers, so the row never has all five message columns NULL. That is how getByMobileIds
        // tells a present MessageData from an absent one.
        if (_tmpMessageData != null) {
          if (_tmpMessageData.getModule() == null) {
            stmt.bindNull(3);
          } else {
            stmt.bindString(3, _tmpMessageData.getModule());
          }
          stmt.bindLong(4, _tmpMessageData.getVersion());
          stmt.bindLong(5, _tmpMessageData.getMobileId());
          stmt.bindLong(6, _tmpMessageData.getMobileTime());
          // The JSON object is stored as text, and a null result from JsonConverter binds NULL.
          final String _tmp = JsonConverter.toJsonString(_tmpMessageData.getData());
          if (_tmp == null) {
            stmt.bindNull(7);
          } else {
            stmt.bindString(7, _tmp);
          }
        } else {
          // A null MessageData is stored as NULL in all five columns, which getByMobileIds reads
          // back as a null MessageData.
          stmt.bindNull(3);
          stmt.bindNull(4);
          stmt.bindNull(5);
          stmt.bindNull(6);
          stmt.bindNull(7);
        }
      }
    };
    // Matches on id only, so the other fields of the passed events do not affect which rows are
    // deleted.
    this.__deletionAdapterOfEventLog = new EntityDeletionOrUpdateAdapter<EventLog>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `renvinia_event_log_data` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventLog value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM `renvinia_event_log_data`";
        return _query;
      }
    };
  }

  @Override
  public long[] insert(final EventLog... events) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long[] _result = __insertionAdapterOfEventLog.insertAndReturnIdsArray(events);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes the rows whose id is in the array with one statement. For example, ids {2, 6} produce
   * WHERE id IN (?,?), bound to 2 and then 6. An empty array gives IN (), which SQLite accepts and
   * which matches no row.
   */
  @Override
  public void deleteByIds(final long... ids) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM `renvinia_event_log_data` WHERE id IN (");
    final int _inputSize = ids.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled on each call, since the placeholder count follows the array length.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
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

  /**
   * Returns the rows whose stored MessageData mobile id is any of mobileIds, ordered by ascending
   * id. An empty array yields IN () and so an empty list.
   */
  @Override
  public List<EventLog> getByMobileIds(final long... mobileIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM `renvinia_event_log_data` WHERE `message_data_mobile_id` IN (");
    final int _inputSize = mobileIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY `id`");
    final String _sql = _stringBuilder.toString();
    // No fixed parameters come before the list, so the argument count is just the number of mobile
    // ids. For example, {5, 9} acquires a query with two slots, bound to 5 and 9.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (long _item : mobileIds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    // The cursor and the pooled query are both given back in the finally block, even if mapping a
    // row throws.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "message_type");
      final int _cursorIndexOfMessageDataModule = CursorUtil.getColumnIndexOrThrow(_cursor, "message_data_module");
      final int _cursorIndexOfMessageDataVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "message_data_version");
      final int _cursorIndexOfMessageDataMobileId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_data_mobile_id");
      final int _cursorIndexOfMessageDataMobileTime = CursorUtil.getColumnIndexOrThrow(_cursor, "message_data_mobile_time");
      final int _cursorIndexOfMessageDataData = CursorUtil.getColumnIndexOrThrow(_cursor, "message_data_data");
      final List<EventLog> _result = new ArrayList<EventLog>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final EventLog _item_1;
        final EventLog.MessageData _tmpMessageData;
        // The embedded message data is absent only when all of its columns are null
        if (_cursor.isNull(_cursorIndexOfMessageDataModule) && _cursor.isNull(_cursorIndexOfMessageDataVersion) && _cursor.isNull(_cursorIndexOfMessageDataMobileId) && _cursor.isNull(_cursorIndexOfMessageDataMobileTime) && _cursor.isNull(_cursorIndexOfMessageDataData)) {
          _tmpMessageData = null;
        } else {
          // Reached whenever any of the five columns is non-null. Every row written with a
          // MessageData lands here, even if its module and data were null, because the three
          // numeric columns were bound.
          _tmpMessageData = new EventLog.MessageData();
          final String _tmpModule;
          if (_cursor.isNull(_cursorIndexOfMessageDataModule)) {
            _tmpModule = null;
          } else {
            _tmpModule = _cursor.getString(_cursorIndexOfMessageDataModule);
          }
          _tmpMessageData.setModule(_tmpModule);
          final int _tmpVersion;
          _tmpVersion = _cursor.getInt(_cursorIndexOfMessageDataVersion);
          _tmpMessageData.setVersion(_tmpVersion);
          final long _tmpMobileId;
          _tmpMobileId = _cursor.getLong(_cursorIndexOfMessageDataMobileId);
          _tmpMessageData.setMobileId(_tmpMobileId);
          final long _tmpMobileTime;
          _tmpMobileTime = _cursor.getLong(_cursorIndexOfMessageDataMobileTime);
          _tmpMessageData.setMobileTime(_tmpMobileTime);
          final String _tmp;
          if (_cursor.isNull(_cursorIndexOfMessageDataData)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getString(_cursorIndexOfMessageDataData);
          }
          // The text column is parsed back into a JSON object, and a NULL column passes null to
          // parseJson.
          _tmpMessageData.setData(JsonConverter.parseJson(_tmp));
        }
        _item_1 = new EventLog();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item_1.setId(_tmpId);
        final String _tmpMessageType;
        if (_cursor.isNull(_cursorIndexOfMessageType)) {
          _tmpMessageType = null;
        } else {
          _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
        }
        _item_1.setMessageType(_tmpMessageType);
        // Attaches the rebuilt MessageData, or null when all five message columns were NULL.
        _item_1.setMessageData(_tmpMessageData);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
