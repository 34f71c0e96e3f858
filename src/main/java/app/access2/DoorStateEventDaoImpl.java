/*
 * Persists BleAccessUpdate records in the renvinia_ble_door_state_event_data table, using a Room
 * database handed in at construction. The constructor prepares an insert adapter that maps each
 * object field to one column, a delete-by-id adapter and a shared full-table delete statement. The
 * public methods use these or build SQL on the fly. Every write runs inside its own transaction,
 * so a batch lands whole or not at all. Reads turn each row back into a fresh BleAccessUpdate, and
 * debug info passes through JsonConverter in both directions.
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

public final class DoorStateEventDaoImpl implements BleAccessUpdateDao {
  /**
   * Room database that every statement here is compiled against and every transaction is opened
   * on.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<BleAccessUpdate> __insertionAdapterOfBleAccessUpdate;

  private final EntityDeletionOrUpdateAdapter<BleAccessUpdate> __deletionAdapterOfBleAccessUpdate;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public DoorStateEventDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Binds the 17 columns in the order the INSERT lists them. A change to that column list must
    // be mirrored in the bind indexes below, or values land in the wrong columns.
    this.__insertionAdapterOfBleAccessUpdate = new EntityInsertionAdapter<BleAccessUpdate>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an unsaved object is inserted without an
        // explicit id, while a nonzero id is written as given. OR ABORT makes a constraint clash
        // throw, which rolls back the whole batch in insertAll.
        return "INSERT OR ABORT INTO `renvinia_ble_door_state_event_data` (`id`,`sub`,`device_serial_number`,`mobile_id`,`credential_id`,`access_mobile_time`,`access_device_time`,`old_door_mode`,`new_door_mode`,`update_reason`,`ack_rx_rssi`,`ack_tx_rssi`,`response_time`,`debug_info`,`channel_no`,`ack_rssi_channel`,`data_version`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BleAccessUpdate value) {
        stmt.bindLong(1, value.getId());
        // Fields that may be null are checked first and bound as SQL NULL. Fields bound with no
        // check, such as mobileId and the two access times, are also read back in findBySub
        // without a null check.
        if (value.getSub() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSub());
        }
        if (value.getDeviceSerialNumber() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDeviceSerialNumber());
        }
        stmt.bindLong(4, value.getMobileId());
        if (value.getCredentialId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getCredentialId());
        }
        stmt.bindLong(6, value.getAccessMobileTime());
        stmt.bindLong(7, value.getAccessDeviceTime());
        stmt.bindLong(8, value.getOldDoorMode());
        stmt.bindLong(9, value.getNewDoorMode());
        stmt.bindLong(10, value.getUpdateReason());
        if (value.getAckRxRssi() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getAckRxRssi());
        }
        if (value.getAckTxRssi() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getAckTxRssi());
        }
        if (value.getResponseTime() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getResponseTime());
        }
        // Debug info is stored as a JSON string, and a null result from JsonConverter binds NULL.
        // findBySub parses the string back with JsonConverter.parseJson.
        final String _tmp = JsonConverter.toJsonString(value.getDebugInfo());
        if (_tmp == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, _tmp);
        }
        if (value.getChannelNo() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getChannelNo());
        }
        if (value.getAckRssiChannel() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, value.getAckRssiChannel());
        }
        // The version property is stored in the column named data_version, which findBySub reads
        // back through setVersion.
        stmt.bindLong(17, value.getVersion());
      }
    };
    // Matches rows by id alone, so only the id of each passed object decides what delete removes.
    this.__deletionAdapterOfBleAccessUpdate = new EntityDeletionOrUpdateAdapter<BleAccessUpdate>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `renvinia_ble_door_state_event_data` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BleAccessUpdate value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM renvinia_ble_door_state_event_data";
        return _query;
      }
    };
  }

  /**
   * Builds one DELETE with a placeholder per id. For example, ids {3, 8} give WHERE id IN (?,?),
   * with 3 bound at index 1 and 8 at index 2. An empty array yields IN (), which SQLite accepts
   * and which deletes nothing.
   */
  @Override
  public void deleteByIds(final long... ids) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM renvinia_ble_door_state_event_data WHERE id IN (");
    final int _inputSize = ids.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The statement is compiled on every call because the number of placeholders depends on the
    // input length.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (long _item : ids) {
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    // The statement is bound before the transaction opens, and only executeUpdateDelete runs
    // inside it. A failure skips setTransactionSuccessful, so endTransaction rolls the delete
    // back.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns every row whose sub equals userId as new objects, earliest access_device_time first,
   * or an empty list when nothing matches. A null userId binds NULL, and since sub = NULL is never
   * true in SQL, that also gives an empty list.
   */
  @Override
  public List<BleAccessUpdate> findBySub(final String userId) {
    final String _sql = "SELECT * FROM renvinia_ble_door_state_event_data WHERE sub = ? ORDER BY access_device_time";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    __db.assertNotSuspendingTransaction();
    // Runs the query on the database. The cursor must be closed and the pooled query released in
    // the finally block, even when mapping a row throws.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop, so a missing column throws
      // here rather than partway through a row.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSub = CursorUtil.getColumnIndexOrThrow(_cursor, "sub");
      final int _cursorIndexOfDeviceSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "device_serial_number");
      final int _cursorIndexOfMobileId = CursorUtil.getColumnIndexOrThrow(_cursor, "mobile_id");
      final int _cursorIndexOfCredentialId = CursorUtil.getColumnIndexOrThrow(_cursor, "credential_id");
      final int _cursorIndexOfAccessMobileTime = CursorUtil.getColumnIndexOrThrow(_cursor, "access_mobile_time");
      final int _cursorIndexOfAccessDeviceTime = CursorUtil.getColumnIndexOrThrow(_cursor, "access_device_time");
      final int _cursorIndexOfOldDoorMode = CursorUtil.getColumnIndexOrThrow(_cursor, "old_door_mode");
      final int _cursorIndexOfNewDoorMode = CursorUtil.getColumnIndexOrThrow(_cursor, "new_door_mode");
      final int _cursorIndexOfUpdateReason = CursorUtil.getColumnIndexOrThrow(_cursor, "update_reason");
      final int _cursorIndexOfAckRxRssi = CursorUtil.getColumnIndexOrThrow(_cursor, "ack_rx_rssi");
      final int _cursorIndexOfAckTxRssi = CursorUtil.getColumnIndexOrThrow(_cursor, "ack_tx_rssi");
      final int _cursorIndexOfResponseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "response_time");
      final int _cursorIndexOfDebugInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "debug_info");
      final int _cursorIndexOfChannelNo = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_no");
      final int _cursorIndexOfAckRssiChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "ack_rssi_channel");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "data_version");
      // Sized from the row count so the list holds every row without growing.
      final List<BleAccessUpdate> _result = new ArrayList<BleAccessUpdate>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final BleAccessUpdate _item;
        _item = new BleAccessUpdate();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpSub;
        // Nullable columns are tested with isNull first because getString, getLong and getInt
        // cannot yield null for the boxed fields. The remaining columns are read straight into
        // primitives.
        if (_cursor.isNull(_cursorIndexOfSub)) {
          _tmpSub = null;
        } else {
          _tmpSub = _cursor.getString(_cursorIndexOfSub);
        }
        _item.setSub(_tmpSub);
        final String _tmpDeviceSerialNumber;
        if (_cursor.isNull(_cursorIndexOfDeviceSerialNumber)) {
          _tmpDeviceSerialNumber = null;
        } else {
          _tmpDeviceSerialNumber = _cursor.getString(_cursorIndexOfDeviceSerialNumber);
        }
        _item.setDeviceSerialNumber(_tmpDeviceSerialNumber);
        final int _tmpMobileId;
        _tmpMobileId = _cursor.getInt(_cursorIndexOfMobileId);
        _item.setMobileId(_tmpMobileId);
        final Long _tmpCredentialId;
        if (_cursor.isNull(_cursorIndexOfCredentialId)) {
          _tmpCredentialId = null;
        } else {
          _tmpCredentialId = _cursor.getLong(_cursorIndexOfCredentialId);
        }
        _item.setCredentialId(_tmpCredentialId);
        final long _tmpAccessMobileTime;
        _tmpAccessMobileTime = _cursor.getLong(_cursorIndexOfAccessMobileTime);
        _item.setAccessMobileTime(_tmpAccessMobileTime);
        final long _tmpAccessDeviceTime;
        _tmpAccessDeviceTime = _cursor.getLong(_cursorIndexOfAccessDeviceTime);
        _item.setAccessDeviceTime(_tmpAccessDeviceTime);
        final int _tmpOldDoorMode;
        _tmpOldDoorMode = _cursor.getInt(_cursorIndexOfOldDoorMode);
        _item.setOldDoorMode(_tmpOldDoorMode);
        final int _tmpNewDoorMode;
        _tmpNewDoorMode = _cursor.getInt(_cursorIndexOfNewDoorMode);
        _item.setNewDoorMode(_tmpNewDoorMode);
        final int _tmpUpdateReason;
        _tmpUpdateReason = _cursor.getInt(_cursorIndexOfUpdateReason);
        _item.setUpdateReason(_tmpUpdateReason);
        final Integer _tmpAckRxRssi;
        if (_cursor.isNull(_cursorIndexOfAckRxRssi)) {
          _tmpAckRxRssi = null;
        } else {
          _tmpAckRxRssi = _cursor.getInt(_cursorIndexOfAckRxRssi);
        }
        _item.setAckRxRssi(_tmpAckRxRssi);
        final Integer _tmpAckTxRssi;
        if (_cursor.isNull(_cursorIndexOfAckTxRssi)) {
          _tmpAckTxRssi = null;
        } else {
          _tmpAckTxRssi = _cursor.getInt(_cursorIndexOfAckTxRssi);
        }
        _item.setAckTxRssi(_tmpAckTxRssi);
        final Long _tmpResponseTime;
        if (_cursor.isNull(_cursorIndexOfResponseTime)) {
          _tmpResponseTime = null;
        } else {
          _tmpResponseTime = _cursor.getLong(_cursorIndexOfResponseTime);
        }
        _item.setResponseTime(_tmpResponseTime);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfDebugInfo)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfDebugInfo);
        }
        // A NULL column passes null to parseJson, and what that yields is up to JsonConverter.
        _item.setDebugInfo(JsonConverter.parseJson(_tmp));
        final Integer _tmpChannelNo;
        if (_cursor.isNull(_cursorIndexOfChannelNo)) {
          _tmpChannelNo = null;
        } else {
          _tmpChannelNo = _cursor.getInt(_cursorIndexOfChannelNo);
        }
        _item.setChannelNo(_tmpChannelNo);
        final Integer _tmpAckRssiChannel;
        if (_cursor.isNull(_cursorIndexOfAckRssiChannel)) {
          _tmpAckRssiChannel = null;
        } else {
          _tmpAckRssiChannel = _cursor.getInt(_cursorIndexOfAckRssiChannel);
        }
        _item.setAckRssiChannel(_tmpAckRssiChannel);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        _item.setVersion(_tmpVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Inserts all updates in one transaction and returns the row id of each, in argument order. If
   * any insert aborts, none of them stay.
   */
  @Override
  public long[] insertAll(final BleAccessUpdate... updates) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long[] _result = __insertionAdapterOfBleAccessUpdate.insertAndReturnIdsArray(updates);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes each event by its id within one transaction. An object whose id matches no row is
   * passed over without error.
   */
  @Override
  public void delete(final BleAccessUpdate... events) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfBleAccessUpdate.handleMultiple(events);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
