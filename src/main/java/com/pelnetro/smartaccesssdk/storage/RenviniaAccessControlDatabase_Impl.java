/*
 * Opens, creates, checks and clears a seven-table SQLite database through Room, and hands out one
 * lazily built DAO object for each getter. Room calls createOpenHelper and
 * createInvalidationTracker while it sets the database up. The open helper's delegate creates the
 * tables on a new file and validates each table's columns after migrations. On every open it
 * stores the connection and starts invalidation tracking before user callbacks run. The seven DAO
 * getters share the database instance as their lock and cache each built object in a volatile
 * field, and clearAllTables empties every table in one transaction, then checkpoints the
 * write-ahead log and compacts the file.
 */
package com.pelnetro.smartaccesssdk.storage;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.access2.AccessPointUserScheduleDao;
import app.access2.AccessPointUserSchedulesDaoImpl;
import app.access2.AccessPointUserScheduleDaoImpl;
import app.access2.AccessScheduleDao;
import app.access2.DoorStateEventDaoImpl;
import app.access2.EventLogDao;
import app.access2.EventLogDaoImpl;
import app.access2.NextChangeoverStateDao;
import app.access2.NextChangeoverStateDaoImpl;
import app.access2.BleAccessDataDao;
import app.access2.BleAccessDataDaoImpl;
import app.access2.BleAccessUpdateDao;
import app.access2.TimeSlotDao;
import app.access2.UserSchedulesTriggerPointsDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Final subclass that supplies the hooks and DAO getters overridden from
 * RenviniaAccessControlDatabase, with warnings suppressed for the whole class.
 */
@SuppressWarnings("ALL")
public final class RenviniaAccessControlDatabase_Impl extends RenviniaAccessControlDatabase {
  /**
   * Cache for getBleAccessDataDao, filled with an AccessPointUserScheduleDaoImpl on first call;
   * volatile lets a thread that skips the lock in the getter see a fully constructed object
   * written by another thread.
   */
  private volatile AccessPointUserScheduleDao accessDataDao;

  /**
   * Cache for getTriggerPointDao, filled with a UserSchedulesTriggerPointsDaoImpl on first call.
   */
  private volatile TimeSlotDao userSchedulesTriggerPointsDao;

  /**
   * Cache for getDoorStateEventDao; null until that getter first runs.
   */
  private volatile BleAccessUpdateDao doorStateEventDao;

  /**
   * Cache for getEventLogDao; null until that getter first runs.
   */
  private volatile BleAccessDataDao eventLogDao;

  /**
   * Cache for getUserScheduleDao, filled with an EventLogDaoImpl on first call.
   */
  private volatile EventLogDao nextChangeoverStateDao;

  /**
   * Cache for getAccessPointScheduleDao, filled with a NextChangeoverStateDaoImpl on first call.
   */
  private volatile NextChangeoverStateDao userSchedulesDao;

  /**
   * Cache for getNextChangeoverStateDao, filled with an AccessPointUserSchedulesDaoImpl on first
   * call.
   */
  private volatile AccessScheduleDao accessPointUserSchedulesDao;

  /**
   * Builds the tracker Room uses to tell observers which tables changed. All seven tables are
   * registered by name, so a write to any of them marks that name invalid and queries observing it
   * rerun. A table left out of this list would never trigger a refresh.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps stay empty because the schema created below has no FTS shadow tables and no views,
    // so no table name has to be translated to another before tracking.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "renvinia_ble_access_data","renvinia_event_log_data","renvinia_ble_door_state_event_data","next_changeover_state","user_schedules","access_point_user_schedules","user_schedules_trigger_points");
  }

  /**
   * Wraps the schema logic in a RoomOpenHelper and hands it to the configured factory, which
   * returns the open helper Room uses for its connections.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 11 is the schema version. On open, RoomOpenHelper compares the identity hash stored in
    // room_master_table with the first string passed after this delegate, and it accepts the
    // second string as an older form of the hash. A mismatch with no way to migrate stops the
    // open. The hash written in createAllTables must therefore equal the first string, or a
    // freshly created file would fail its own check.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(11) {
      // Called when the file is new, and again after dropAllTables when Room migrates
      // destructively.
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // IF NOT EXISTS makes each statement a no-op for a table already present, so a repeated
        // call leaves existing data in place. With AUTOINCREMENT an id is never reused after its
        // row is deleted, because SQLite keeps the highest issued id in sqlite_sequence.
        // data_version here has DEFAULT 0, so an insert that omits it stores 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS `renvinia_ble_access_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sub` TEXT, `device_serial_number` TEXT, `mobile_id` INTEGER NOT NULL, `credential_id` INTEGER, `access_mobile_time` INTEGER NOT NULL, `access_device_time` INTEGER NOT NULL, `custom_parameter` INTEGER NOT NULL, `mobile_access_mode` TEXT, `ack_rx_rssi` INTEGER, `ack_tx_rssi` INTEGER, `unlock_delay` INTEGER, `debug_info` TEXT, `channel_no` INTEGER, `ack_rssi_channel` INTEGER, `data_version` INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `renvinia_event_log_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `message_type` TEXT, `message_data_module` TEXT, `message_data_version` INTEGER, `message_data_mobile_id` INTEGER, `message_data_mobile_time` INTEGER, `message_data_data` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `renvinia_ble_door_state_event_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sub` TEXT, `device_serial_number` TEXT, `mobile_id` INTEGER NOT NULL, `credential_id` INTEGER, `access_mobile_time` INTEGER NOT NULL, `access_device_time` INTEGER NOT NULL, `old_door_mode` INTEGER NOT NULL, `new_door_mode` INTEGER NOT NULL, `update_reason` INTEGER NOT NULL, `ack_rx_rssi` INTEGER, `ack_tx_rssi` INTEGER, `response_time` INTEGER, `debug_info` TEXT, `channel_no` INTEGER, `ack_rssi_channel` INTEGER, `data_version` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `next_changeover_state` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `access_point_id` INTEGER NOT NULL, `current_state` INTEGER NOT NULL, `next_changeover_time` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `user_schedules` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sub_schedule_id` INTEGER NOT NULL, `repeat_type` TEXT NOT NULL, `filter_type` INTEGER NOT NULL, `days_of_week` INTEGER, `dates` INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `access_point_user_schedules` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `access_point_id` INTEGER NOT NULL, `sub_schedule_id` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `user_schedules_trigger_points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sub_schedule_id` INTEGER NOT NULL, `time` INTEGER NOT NULL, `state` INTEGER NOT NULL)");
        // room_master_table holds the identity hash that RoomOpenHelper reads back on later opens
        // to confirm the file matches this schema.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The row always uses key 42, so INSERT OR REPLACE overwrites the one row instead of
        // adding a second when the hash is written again.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a21928bc4e4cb24df0e6bbd369b378c6')");
      }

      // Drops the same seven tables that createAllTables builds, then tells each registered
      // callback that a destructive migration happened. The callbacks run after the drops, so they
      // see an empty schema. A table missing from this list would survive with its old layout and
      // could then fail validation.
      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `renvinia_ble_access_data`");
        db.execSQL("DROP TABLE IF EXISTS `renvinia_event_log_data`");
        db.execSQL("DROP TABLE IF EXISTS `renvinia_ble_door_state_event_data`");
        db.execSQL("DROP TABLE IF EXISTS `next_changeover_state`");
        db.execSQL("DROP TABLE IF EXISTS `user_schedules`");
        db.execSQL("DROP TABLE IF EXISTS `access_point_user_schedules`");
        db.execSQL("DROP TABLE IF EXISTS `user_schedules_trigger_points`");
        // Guarded because mCallbacks may be null; callbacks are notified in list order.
        if (mCallbacks != null) {
          final int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      // Runs after createAllTables on a new file and only forwards the event to the registered
      // callbacks.
      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          final int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      // Runs each time a connection opens, after any creation or migration.
      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // Stored first so the invalidation tracker and the callbacks below can reach the open
        // connection through this database object.
        mDatabase = db;
        // Prepares the tracker on this connection before any callback runs, so it is ready by the
        // time callback code touches the tables.
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          final int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      // Nothing needs preparing before migrations run.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
      }

      // Runs after migrations finish.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
        // Removes any Room FTS content-sync triggers that a migration may have left behind; this
        // schema declares no FTS table, so there are none to rebuild.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Compares the expected layout of each table with what SQLite reports, one table at a time,
      // and returns on the first mismatch. The failure message therefore names a single table even
      // when several differ. RoomOpenHelper calls this after migrating, and a false result stops
      // the open with the message built here.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // The initial capacity of 16 matches the sixteen columns put below. TableInfo.equals
        // compares names, types, NOT NULL flags, primary-key positions and defaults, so each entry
        // must agree with the CREATE statement in createAllTables.
        final HashMap<String, TableInfo.Column> _columnsRenviniaBleAccessData = new HashMap<String, TableInfo.Column>(16);
        // Primary-key position 1 marks id as the first and only key column; the 0 on every other
        // column means that column is not part of the key.
        _columnsRenviniaBleAccessData.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaBleAccessData.put("sub", new TableInfo.Column("sub", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaBleAccessData.put("device_serial_number", new TableInfo.Column("device_serial_number", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaBleAccessData.put("mobile_id", new TableInfo.Column("mobile_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaBleAccessData.put("credential_id", new TableInfo.Column("credential_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaBleAccessData.put("access_mobile_time", new TableInfo.Column("access_mobile_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaBleAccessData.put("access_device_time", new TableInfo.Column("access_device_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaBleAccessData.put("custom_parameter", new TableInfo.Column("custom_parameter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaBleAccessData.put("mobile_access_mode", new TableInfo.Column("mobile_access_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaBleAccessData.put("ack_rx_rssi", new TableInfo.Column("ack_rx_rssi", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaBleAccessData.put("ack_tx_rssi", new TableInfo.Column("ack_tx_rssi", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaBleAccessData.put("unlock_delay", new TableInfo.Column("unlock_delay", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaBleAccessData.put("debug_info", new TableInfo.Column("debug_info", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaBleAccessData.put("channel_no", new TableInfo.Column("channel_no", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaBleAccessData.put("ack_rssi_channel", new TableInfo.Column("ack_rssi_channel", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The default "0" mirrors DEFAULT 0 in the CREATE statement. If a migrated table lacks
        // that default, equality fails and the open stops, even when every other column matches.
        _columnsRenviniaBleAccessData.put("data_version", new TableInfo.Column("data_version", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRenviniaBleAccessData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRenviniaBleAccessData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRenviniaBleAccessData = new TableInfo("renvinia_ble_access_data", _columnsRenviniaBleAccessData, _foreignKeysRenviniaBleAccessData, _indicesRenviniaBleAccessData);
        // TableInfo.read asks SQLite for the table's current columns, foreign keys and indices.
        // For a missing table it reads no columns, which never equals the expected layout.
        final TableInfo _existingRenviniaBleAccessData = TableInfo.read(db, "renvinia_ble_access_data");
        if (! _infoRenviniaBleAccessData.equals(_existingRenviniaBleAccessData)) {
          // The message gives the table name, the entity class in parentheses, and both layouts
          // one after the other, so the differing column can be found by comparing them.
          return new RoomOpenHelper.ValidationResult(false, "renvinia_ble_access_data(com.pelnetro.smartaccesssdk.storage.RenviniaBleAccessData).\n"
                  + " Expected:\n" + _infoRenviniaBleAccessData + "\n"
                  + " Found:\n" + _existingRenviniaBleAccessData);
        }
        // Seven columns, all nullable except id; a migration that left any of them NOT NULL fails
        // the comparison.
        final HashMap<String, TableInfo.Column> _columnsRenviniaEventLogData = new HashMap<String, TableInfo.Column>(7);
        _columnsRenviniaEventLogData.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaEventLogData.put("message_type", new TableInfo.Column("message_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaEventLogData.put("message_data_module", new TableInfo.Column("message_data_module", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaEventLogData.put("message_data_version", new TableInfo.Column("message_data_version", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaEventLogData.put("message_data_mobile_id", new TableInfo.Column("message_data_mobile_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaEventLogData.put("message_data_mobile_time", new TableInfo.Column("message_data_mobile_time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaEventLogData.put("message_data_data", new TableInfo.Column("message_data_data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRenviniaEventLogData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRenviniaEventLogData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRenviniaEventLogData = new TableInfo("renvinia_event_log_data", _columnsRenviniaEventLogData, _foreignKeysRenviniaEventLogData, _indicesRenviniaEventLogData);
        final TableInfo _existingRenviniaEventLogData = TableInfo.read(db, "renvinia_event_log_data");
        if (! _infoRenviniaEventLogData.equals(_existingRenviniaEventLogData)) {
          return new RoomOpenHelper.ValidationResult(false, "renvinia_event_log_data(com.pelnetro.smartaccesssdk.storage.RenviniaEventLogData).\n"
                  + " Expected:\n" + _infoRenviniaEventLogData + "\n"
                  + " Found:\n" + _existingRenviniaEventLogData);
        }
        // Seventeen columns, the same set as renvinia_ble_access_data minus custom_parameter,
        // mobile_access_mode and unlock_delay, plus old_door_mode, new_door_mode, update_reason
        // and response_time (16 - 3 + 4 = 17).
        final HashMap<String, TableInfo.Column> _columnsRenviniaBleDoorStateEventData = new HashMap<String, TableInfo.Column>(17);
        _columnsRenviniaBleDoorStateEventData.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaBleDoorStateEventData.put("sub", new TableInfo.Column("sub", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaBleDoorStateEventData.put("device_serial_number", new TableInfo.Column("device_serial_number", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaBleDoorStateEventData.put("mobile_id", new TableInfo.Column("mobile_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaBleDoorStateEventData.put("credential_id", new TableInfo.Column("credential_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaBleDoorStateEventData.put("access_mobile_time", new TableInfo.Column("access_mobile_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaBleDoorStateEventData.put("access_device_time", new TableInfo.Column("access_device_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaBleDoorStateEventData.put("old_door_mode", new TableInfo.Column("old_door_mode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaBleDoorStateEventData.put("new_door_mode", new TableInfo.Column("new_door_mode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaBleDoorStateEventData.put("update_reason", new TableInfo.Column("update_reason", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaBleDoorStateEventData.put("ack_rx_rssi", new TableInfo.Column("ack_rx_rssi", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaBleDoorStateEventData.put("ack_tx_rssi", new TableInfo.Column("ack_tx_rssi", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaBleDoorStateEventData.put("response_time", new TableInfo.Column("response_time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaBleDoorStateEventData.put("debug_info", new TableInfo.Column("debug_info", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaBleDoorStateEventData.put("channel_no", new TableInfo.Column("channel_no", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaBleDoorStateEventData.put("ack_rssi_channel", new TableInfo.Column("ack_rssi_channel", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // This column has no default, unlike the same column in renvinia_ble_access_data. Every
        // insert must therefore supply it, or the NOT NULL constraint rejects the row.
        _columnsRenviniaBleDoorStateEventData.put("data_version", new TableInfo.Column("data_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRenviniaBleDoorStateEventData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRenviniaBleDoorStateEventData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRenviniaBleDoorStateEventData = new TableInfo("renvinia_ble_door_state_event_data", _columnsRenviniaBleDoorStateEventData, _foreignKeysRenviniaBleDoorStateEventData, _indicesRenviniaBleDoorStateEventData);
        final TableInfo _existingRenviniaBleDoorStateEventData = TableInfo.read(db, "renvinia_ble_door_state_event_data");
        if (! _infoRenviniaBleDoorStateEventData.equals(_existingRenviniaBleDoorStateEventData)) {
          return new RoomOpenHelper.ValidationResult(false, "renvinia_ble_door_state_event_data(com.pelnetro.smartaccesssdk.storage.RenviniaBleDoorStateEventData).\n"
                  + " Expected:\n" + _infoRenviniaBleDoorStateEventData + "\n"
                  + " Found:\n" + _existingRenviniaBleDoorStateEventData);
        }
        // Four columns, each of them NOT NULL; a migrated table in which any of them allows NULL
        // fails here.
        final HashMap<String, TableInfo.Column> _columnsRenviniaNextChangeoverStateData = new HashMap<String, TableInfo.Column>(4);
        _columnsRenviniaNextChangeoverStateData.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaNextChangeoverStateData.put("access_point_id", new TableInfo.Column("access_point_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaNextChangeoverStateData.put("current_state", new TableInfo.Column("current_state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaNextChangeoverStateData.put("next_changeover_time", new TableInfo.Column("next_changeover_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRenviniaNextChangeoverStateData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRenviniaNextChangeoverStateData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRenviniaNextChangeoverStateData = new TableInfo("next_changeover_state", _columnsRenviniaNextChangeoverStateData, _foreignKeysRenviniaNextChangeoverStateData, _indicesRenviniaNextChangeoverStateData);
        final TableInfo _existingRenviniaNextChangeoverStateData = TableInfo.read(db, "next_changeover_state");
        if (! _infoRenviniaNextChangeoverStateData.equals(_existingRenviniaNextChangeoverStateData)) {
          return new RoomOpenHelper.ValidationResult(false, "next_changeover_state(com.pelnetro.smartaccesssdk.storage.RenviniaNextChangeoverStateData).\n"
                  + " Expected:\n" + _infoRenviniaNextChangeoverStateData + "\n"
                  + " Found:\n" + _existingRenviniaNextChangeoverStateData);
        }
        // repeat_type is TEXT NOT NULL, while days_of_week and dates are nullable INTEGER columns;
        // flipping the nullability of any of them in a migration fails the check.
        final HashMap<String, TableInfo.Column> _columnsRenviniaUserSchedulesData = new HashMap<String, TableInfo.Column>(6);
        _columnsRenviniaUserSchedulesData.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaUserSchedulesData.put("sub_schedule_id", new TableInfo.Column("sub_schedule_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaUserSchedulesData.put("repeat_type", new TableInfo.Column("repeat_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaUserSchedulesData.put("filter_type", new TableInfo.Column("filter_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaUserSchedulesData.put("days_of_week", new TableInfo.Column("days_of_week", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaUserSchedulesData.put("dates", new TableInfo.Column("dates", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRenviniaUserSchedulesData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRenviniaUserSchedulesData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRenviniaUserSchedulesData = new TableInfo("user_schedules", _columnsRenviniaUserSchedulesData, _foreignKeysRenviniaUserSchedulesData, _indicesRenviniaUserSchedulesData);
        final TableInfo _existingRenviniaUserSchedulesData = TableInfo.read(db, "user_schedules");
        if (! _infoRenviniaUserSchedulesData.equals(_existingRenviniaUserSchedulesData)) {
          return new RoomOpenHelper.ValidationResult(false, "user_schedules(com.pelnetro.smartaccesssdk.storage.RenviniaUserSchedulesData).\n"
                  + " Expected:\n" + _infoRenviniaUserSchedulesData + "\n"
                  + " Found:\n" + _existingRenviniaUserSchedulesData);
        }
        // Three NOT NULL integer columns pair an access_point_id with a sub_schedule_id. The
        // expected index set is empty, so an index that exists only on disk also makes the
        // comparison fail.
        final HashMap<String, TableInfo.Column> _columnsRenviniaAccessPointUserSchedulesData = new HashMap<String, TableInfo.Column>(3);
        _columnsRenviniaAccessPointUserSchedulesData.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaAccessPointUserSchedulesData.put("access_point_id", new TableInfo.Column("access_point_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaAccessPointUserSchedulesData.put("sub_schedule_id", new TableInfo.Column("sub_schedule_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRenviniaAccessPointUserSchedulesData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRenviniaAccessPointUserSchedulesData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRenviniaAccessPointUserSchedulesData = new TableInfo("access_point_user_schedules", _columnsRenviniaAccessPointUserSchedulesData, _foreignKeysRenviniaAccessPointUserSchedulesData, _indicesRenviniaAccessPointUserSchedulesData);
        final TableInfo _existingRenviniaAccessPointUserSchedulesData = TableInfo.read(db, "access_point_user_schedules");
        if (! _infoRenviniaAccessPointUserSchedulesData.equals(_existingRenviniaAccessPointUserSchedulesData)) {
          return new RoomOpenHelper.ValidationResult(false, "access_point_user_schedules(com.pelnetro.smartaccesssdk.storage.RenviniaAccessPointUserSchedulesData).\n"
                  + " Expected:\n" + _infoRenviniaAccessPointUserSchedulesData + "\n"
                  + " Found:\n" + _existingRenviniaAccessPointUserSchedulesData);
        }
        // The last table checked: time and state are NOT NULL integers stored per sub_schedule_id,
        // with no index expected.
        final HashMap<String, TableInfo.Column> _columnsRenviniaUserSchedulesTriggerPointsData = new HashMap<String, TableInfo.Column>(4);
        _columnsRenviniaUserSchedulesTriggerPointsData.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaUserSchedulesTriggerPointsData.put("sub_schedule_id", new TableInfo.Column("sub_schedule_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaUserSchedulesTriggerPointsData.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenviniaUserSchedulesTriggerPointsData.put("state", new TableInfo.Column("state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRenviniaUserSchedulesTriggerPointsData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRenviniaUserSchedulesTriggerPointsData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRenviniaUserSchedulesTriggerPointsData = new TableInfo("user_schedules_trigger_points", _columnsRenviniaUserSchedulesTriggerPointsData, _foreignKeysRenviniaUserSchedulesTriggerPointsData, _indicesRenviniaUserSchedulesTriggerPointsData);
        final TableInfo _existingRenviniaUserSchedulesTriggerPointsData = TableInfo.read(db, "user_schedules_trigger_points");
        if (! _infoRenviniaUserSchedulesTriggerPointsData.equals(_existingRenviniaUserSchedulesTriggerPointsData)) {
          return new RoomOpenHelper.ValidationResult(false, "user_schedules_trigger_points(com.pelnetro.smartaccesssdk.storage.RenviniaUserSchedulesTriggerPointsData).\n"
                  + " Expected:\n" + _infoRenviniaUserSchedulesTriggerPointsData + "\n"
                  + " Found:\n" + _existingRenviniaUserSchedulesTriggerPointsData);
        }
        // Reached only when all seven tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "a21928bc4e4cb24df0e6bbd369b378c6", "ea382e9b89d4d7564a5c3e0aec2ede03");
    // The name is the database file name from the configuration; under SupportSQLiteOpenHelper's
    // rules, a null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration
        .builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the configuration, so the kind of helper can be swapped without
    // changing this class.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Returns the cached object built from AccessPointUserScheduleDaoImpl and creates it on the
   * first call.
   */
  @Override
  public AccessPointUserScheduleDao getBleAccessDataDao() {
    // Fast path: once the field is set, it is read without taking the lock.
    if (accessDataDao != null) {
      return accessDataDao;
    } else {
      // Locks the database object itself. Every DAO getter uses this same monitor, so first calls
      // for different DAOs on different threads briefly wait on each other.
      synchronized(this) {
        // Checked again inside the lock because another thread may have built the object between
        // the unlocked read and getting the lock. Without this check, two instances could be
        // created and the first one handed out would drop out of the cache.
        if(accessDataDao == null) {
          accessDataDao = new AccessPointUserScheduleDaoImpl(this);
        }
        return accessDataDao;
      }
    }
  }

  /**
   * Builds a BleAccessDataDaoImpl at most once, stored in eventLogDao. The same
   * double-checked pattern applies.
   */
  @Override
  public BleAccessDataDao getEventLogDao() {
    if (eventLogDao != null) {
      return eventLogDao;
    } else {
      synchronized(this) {
        if(eventLogDao == null) {
          eventLogDao = new BleAccessDataDaoImpl(this);
        }
        return eventLogDao;
      }
    }
  }

  /**
   * Builds a DoorStateEventDaoImpl at most once, typed as BleAccessUpdateDao.
   */
  @Override
  public BleAccessUpdateDao getDoorStateEventDao() {
    if (doorStateEventDao != null) {
      return doorStateEventDao;
    } else {
      synchronized(this) {
        if(doorStateEventDao == null) {
          doorStateEventDao = new DoorStateEventDaoImpl(this);
        }
        return doorStateEventDao;
      }
    }
  }

  /**
   * Returns the cached EventLogDaoImpl, typed as EventLogDao, built on the first call with the
   * same lazy pattern.
   */
  @Override
  public EventLogDao getUserScheduleDao() {
    if (nextChangeoverStateDao != null) {
      return nextChangeoverStateDao;
    } else {
      synchronized(this) {
        if(nextChangeoverStateDao == null) {
          nextChangeoverStateDao = new EventLogDaoImpl(this);
        }
        return nextChangeoverStateDao;
      }
    }
  }

  /**
   * Returns the cached NextChangeoverStateDaoImpl, typed as NextChangeoverStateDao, built on the
   * first call.
   */
  @Override
  public NextChangeoverStateDao getAccessPointScheduleDao() {
    if (userSchedulesDao != null) {
      return userSchedulesDao;
    } else {
      synchronized(this) {
        if(userSchedulesDao == null) {
          userSchedulesDao = new NextChangeoverStateDaoImpl(this);
        }
        return userSchedulesDao;
      }
    }
  }

  /**
   * Returns the cached AccessPointUserSchedulesDaoImpl, typed as AccessScheduleDao, built on the
   * first call.
   */
  @Override
  public AccessScheduleDao getNextChangeoverStateDao() {
    if (accessPointUserSchedulesDao != null) {
      return accessPointUserSchedulesDao;
    } else {
      synchronized(this) {
        if(accessPointUserSchedulesDao == null) {
          accessPointUserSchedulesDao = new AccessPointUserSchedulesDaoImpl(this);
        }
        return accessPointUserSchedulesDao;
      }
    }
  }

  /**
   * Returns the cached UserSchedulesTriggerPointsDaoImpl, typed as TimeSlotDao, built on the first
   * call.
   */
  @Override
  public TimeSlotDao getTriggerPointDao() {
    if (userSchedulesTriggerPointsDao != null) {
      return userSchedulesTriggerPointsDao;
    } else {
      synchronized(this) {
        if(userSchedulesTriggerPointsDao == null) {
          userSchedulesTriggerPointsDao = new UserSchedulesTriggerPointsDaoImpl(this);
        }
        return userSchedulesTriggerPointsDao;
      }
    }
  }

  /**
   * Deletes every row from all seven tables; the schema and room_master_table stay in place.
   */
  @Override
  public void clearAllTables() {
    // Room's check against running on the main thread unless the configuration allows main-thread
    // queries; the deletes and the VACUUM below can block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All seven DELETEs share one transaction, so a failure on any of them rolls back the ones
      // before it and no table is left half cleared.
      super.beginTransaction();
      // DELETE does not reset sqlite_sequence, so ids keep counting. For example, if the last row
      // here had id 57, the next insert after clearing gets 58.
      _db.execSQL("DELETE FROM `renvinia_ble_access_data`");
      _db.execSQL("DELETE FROM `renvinia_event_log_data`");
      _db.execSQL("DELETE FROM `renvinia_ble_door_state_event_data`");
      _db.execSQL("DELETE FROM `next_changeover_state`");
      _db.execSQL("DELETE FROM `user_schedules`");
      _db.execSQL("DELETE FROM `access_point_user_schedules`");
      _db.execSQL("DELETE FROM `user_schedules_trigger_points`");
      // Marks the work for commit. endTransaction in the finally block then commits, or rolls back
      // if an exception skipped this line.
      super.setTransactionSuccessful();
    } finally {
      // Placed in the finally block so the transaction always ends, even when a DELETE throws.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so the file is compacted only when this call
      // was not nested in a caller's transaction; VACUUM rebuilds the file to give back the space
      // the deletes freed.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }
}
