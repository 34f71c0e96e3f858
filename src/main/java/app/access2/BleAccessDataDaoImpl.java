/*
 * Maps access records to the renvinia_ble_access_data table through a shared RoomDatabase. The
 * insertion adapter binds all sixteen columns and turns debug info into JSON text; findBySub
 * reverses that mapping with the no-arg constructor and setters. Every write runs in its own
 * transaction, marked successful only after the statement completes, so an exception leaves
 * nothing half applied. deleteByIds compiles a fresh statement sized to its argument list, while
 * the other statements are built once in the constructor.
 */
package app.access2;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import app.util.JsonConverter;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings("unchecked")
public final class BleAccessDataDaoImpl implements BleAccessDataDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<BleAccessData> __insertionAdapterOfBleAccessData;

  /**
   * Used by delete; it binds only the id, so the other fields of the passed objects have no say in
   * which row goes.
   */
  private final EntityDeletionOrUpdateAdapter<BleAccessData> __deletionAdapterOfBleAccessData;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public BleAccessDataDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBleAccessData = new EntityInsertionAdapter<BleAccessData>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) maps an id of 0 to NULL so SQLite assigns the key; the record's version
        // goes into the data_version column.
        return "INSERT OR ABORT INTO `renvinia_ble_access_data` (`id`,`sub`,`device_serial_number`,`mobile_id`,`credential_id`,`access_mobile_time`,`access_device_time`,`custom_parameter`,`mobile_access_mode`,`ack_rx_rssi`,`ack_tx_rssi`,`unlock_delay`,`debug_info`,`channel_no`,`ack_rssi_channel`,`data_version`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt,
          final BleAccessData value) {
        stmt.bindLong(1, value.getId());
        // Each boxed or reference field binds NULL when absent, since unboxing a null Long or
        // Integer for bindLong would throw.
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
        stmt.bindLong(8, value.getCustomParameter());
        if (value.getMobileAccessMode() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getMobileAccessMode());
        }
        if (value.getAckRxRssi() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getAckRxRssi());
        }
        if (value.getAckTxRssi() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getAckTxRssi());
        }
        if (value.getUnlockDelay() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getUnlockDelay());
        }
        // Debug info goes in as JSON text; when the converter returns null the column gets NULL.
        final String _tmp = JsonConverter.toJsonString(value.getDebugInfo());
        if (_tmp == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp);
        }
        if (value.getChannelNo() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getChannelNo());
        }
        if (value.getAckRssiChannel() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getAckRssiChannel());
        }
        // Position 16 is data_version, the last name in the column list.
        stmt.bindLong(16, value.getVersion());
      }
    };
    this.__deletionAdapterOfBleAccessData = new EntityDeletionOrUpdateAdapter<BleAccessData>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `renvinia_ble_access_data` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt,
          final BleAccessData value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM renvinia_ble_access_data";
      }
    };
  }

  /**
   * Returns one new row id per record in argument order; under OR ABORT a failing row throws and
   * the whole batch rolls back.
   */
  @Override
  public long[] insertAll(final BleAccessData... bleAccessData) {
    // Fails fast when called inside a suspending transaction, since this blocking call cannot join
    // one.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long[] _result = __insertionAdapterOfBleAccessData.insertAndReturnIdsArray(bleAccessData);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final BleAccessData... bleAccessData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the id-only DELETE once per record, all inside this transaction, so an exception
      // undoes the earlier deletions as well.
      __deletionAdapterOfBleAccessData.handleMultiple(bleAccessData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByIds(final long... bleAccessDataIds) {
    __db.assertNotSuspendingTransaction();
    // The IN list is built at call time because its length follows the argument; for ids 4, 9 and
    // 12 the SQL ends in IN (?,?,?).
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM renvinia_ble_access_data WHERE id IN (");
    final int _inputSize = bleAccessDataIds.length;
    // one placeholder per id
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled on each call rather than shared, since the SQL text changes with the number of ids.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    // SQLite parameters count from 1, so the first id binds at 1 and the n-th at n.
    int _argIndex = 1;
    for (long _item : bleAccessDataIds) {
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    __db.beginTransaction();
    try {
      // One statement removes every listed id at once; an id with no matching row simply deletes
      // nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<BleAccessData> findBySub(final String sub) {
    // Rows come back in ascending access_device_time order; a null sub binds NULL, and since sub =
    // NULL is never true in SQL, that call returns an empty list.
    final String _sql = "SELECT * FROM renvinia_ble_access_data WHERE sub = ? ORDER BY access_device_time";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (sub == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sub);
    }
    __db.assertNotSuspendingTransaction();
    // false returns the cursor as is, without copying it first.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved once by name before the loop; a missing column throws
      // instead of reading the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSub = CursorUtil.getColumnIndexOrThrow(_cursor, "sub");
      final int _cursorIndexOfDeviceSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "device_serial_number");
      final int _cursorIndexOfMobileId = CursorUtil.getColumnIndexOrThrow(_cursor, "mobile_id");
      final int _cursorIndexOfCredentialId = CursorUtil.getColumnIndexOrThrow(_cursor, "credential_id");
      final int _cursorIndexOfAccessMobileTime = CursorUtil.getColumnIndexOrThrow(_cursor, "access_mobile_time");
      final int _cursorIndexOfAccessDeviceTime = CursorUtil.getColumnIndexOrThrow(_cursor, "access_device_time");
      final int _cursorIndexOfCustomParameter = CursorUtil.getColumnIndexOrThrow(_cursor, "custom_parameter");
      final int _cursorIndexOfMobileAccessMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mobile_access_mode");
      final int _cursorIndexOfAckRxRssi = CursorUtil.getColumnIndexOrThrow(_cursor, "ack_rx_rssi");
      final int _cursorIndexOfAckTxRssi = CursorUtil.getColumnIndexOrThrow(_cursor, "ack_tx_rssi");
      final int _cursorIndexOfUnlockDelay = CursorUtil.getColumnIndexOrThrow(_cursor, "unlock_delay");
      final int _cursorIndexOfDebugInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "debug_info");
      final int _cursorIndexOfChannelNo = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_no");
      final int _cursorIndexOfAckRssiChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "ack_rssi_channel");
      // The version field is read from data_version, the same column name used on insert.
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "data_version");
      // Sized from the row count; no match gives an empty list.
      final List<BleAccessData> _result = new ArrayList<BleAccessData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final BleAccessData _item;
        final String _tmpSub;
        // Nullable columns are checked with isNull so a stored NULL stays null in the record
        // rather than turning into 0.
        if (_cursor.isNull(_cursorIndexOfSub)) {
          _tmpSub = null;
        } else {
          _tmpSub = _cursor.getString(_cursorIndexOfSub);
        }
        final String _tmpDeviceSerialNumber;
        if (_cursor.isNull(_cursorIndexOfDeviceSerialNumber)) {
          _tmpDeviceSerialNumber = null;
        } else {
          _tmpDeviceSerialNumber = _cursor.getString(_cursorIndexOfDeviceSerialNumber);
        }
        final Long _tmpCredentialId;
        if (_cursor.isNull(_cursorIndexOfCredentialId)) {
          _tmpCredentialId = null;
        } else {
          _tmpCredentialId = _cursor.getLong(_cursorIndexOfCredentialId);
        }
        final String _tmpMobileAccessMode;
        if (_cursor.isNull(_cursorIndexOfMobileAccessMode)) {
          _tmpMobileAccessMode = null;
        } else {
          _tmpMobileAccessMode = _cursor.getString(_cursorIndexOfMobileAccessMode);
        }
        final Integer _tmpAckRxRssi;
        if (_cursor.isNull(_cursorIndexOfAckRxRssi)) {
          _tmpAckRxRssi = null;
        } else {
          _tmpAckRxRssi = _cursor.getInt(_cursorIndexOfAckRxRssi);
        }
        final Integer _tmpAckTxRssi;
        if (_cursor.isNull(_cursorIndexOfAckTxRssi)) {
          _tmpAckTxRssi = null;
        } else {
          _tmpAckTxRssi = _cursor.getInt(_cursorIndexOfAckTxRssi);
        }
        final Long _tmpUnlockDelay;
        if (_cursor.isNull(_cursorIndexOfUnlockDelay)) {
          _tmpUnlockDelay = null;
        } else {
          _tmpUnlockDelay = _cursor.getLong(_cursorIndexOfUnlockDelay);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfDebugInfo)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfDebugInfo);
        }
        // Turns the stored JSON text back into an object, the reverse of the conversion on insert.
        final JsonObject _tmpDebugInfo = JsonConverter.parseJson(_tmp);
        final Integer _tmpChannelNo;
        if (_cursor.isNull(_cursorIndexOfChannelNo)) {
          _tmpChannelNo = null;
        } else {
          _tmpChannelNo = _cursor.getInt(_cursorIndexOfChannelNo);
        }
        final Integer _tmpAckRssiChannel;
        if (_cursor.isNull(_cursorIndexOfAckRssiChannel)) {
          _tmpAckRssiChannel = null;
        } else {
          _tmpAckRssiChannel = _cursor.getInt(_cursorIndexOfAckRssiChannel);
        }
        // Built through the no-arg constructor, so the version set below is the stored one and not
        // the public constructor's 5.
        _item = new BleAccessData();
        // Copying the row id makes the returned record usable with delete, which matches on id.
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        _item.setSub(_tmpSub);
        _item.setDeviceSerialNumber(_tmpDeviceSerialNumber);
        _item.setMobileId(_cursor.getInt(_cursorIndexOfMobileId));
        _item.setCredentialId(_tmpCredentialId);
        _item.setAccessMobileTime(_cursor.getLong(_cursorIndexOfAccessMobileTime));
        _item.setAccessDeviceTime(_cursor.getLong(_cursorIndexOfAccessDeviceTime));
        _item.setCustomParameter(_cursor.getInt(_cursorIndexOfCustomParameter));
        _item.setMobileAccessMode(_tmpMobileAccessMode);
        _item.setAckRxRssi(_tmpAckRxRssi);
        _item.setAckTxRssi(_tmpAckTxRssi);
        _item.setUnlockDelay(_tmpUnlockDelay);
        _item.setDebugInfo(_tmpDebugInfo);
        _item.setChannelNo(_tmpChannelNo);
        _item.setAckRssiChannel(_tmpAckRssiChannel);
        _item.setVersion(_cursor.getInt(_cursorIndexOfVersion));
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query returned even when reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
