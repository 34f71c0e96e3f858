/*
 * Implements the database for the single table renvinia_location_result_data on top of Room's
 * open-helper machinery. createOpenHelper wires a RoomOpenHelper delegate whose hooks create or
 * drop the table. The same delegate checks the live table against a fixed column list and passes
 * create and open events on to the registered mCallbacks. The invalidation tracker watches that
 * table and clearAllTables empties it. getLocationDao lazily builds one LocationDaoImpl that all
 * callers share.
 */
package com.pelnetro.locationsdk.storage;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import dao.LocationDao;
import dao.LocationDaoImpl;

public final class RenviniaLocationDatabase_Impl  extends RenviniaLocationDatabase {
    private volatile LocationDao _locationDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
        // Version 1 is the schema version Room compares with the one stored in the file. A
        // mismatch sends Room through migration, or through dropAllTables followed by
        // createAllTables when destructive migration applies.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(final SupportSQLiteDatabase _db) {
                // Column types and NOT NULL flags here must match the expectations built in onValidateSchema.
                // Otherwise onValidateSchema reports the table as invalid.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `renvinia_location_result_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sub` TEXT, `org_user_id` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `mocked` INTEGER NOT NULL, `custom_parameter` TEXT, `access_time` INTEGER NOT NULL, `request_id` TEXT)");
                // Room reads the single row written below when it opens the file, to check that
                // the file matches this schema.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This string is the same as the first string passed to the RoomOpenHelper constructor below.
                // Change both together.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0f225ea62566153906008966b2ace029')");
            }

            @Override
            public void dropAllTables(final SupportSQLiteDatabase _db) {
                // Drops the only table, and with it every stored location row, before each entry
                // of mCallbacks gets the database.
                _db.execSQL("DROP TABLE IF EXISTS `renvinia_location_result_data`");
                if (RenviniaLocationDatabase_Impl.this.mCallbacks != null) {
                    final int _size = RenviniaLocationDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        RenviniaLocationDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(final SupportSQLiteDatabase _db) {
                // Runs only when the file is first created, after createAllTables, so each
                // registered callback sees a database that already has its table.
                if (RenviniaLocationDatabase_Impl.this.mCallbacks != null) {
                    final int _size = RenviniaLocationDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        RenviniaLocationDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(final SupportSQLiteDatabase _db) {
                // The database is assigned to mDatabase before internalInitInvalidationTracker runs and before the entries of mCallbacks are
                // called.
                RenviniaLocationDatabase_Impl.this.mDatabase = _db;
                RenviniaLocationDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (RenviniaLocationDatabase_Impl.this.mCallbacks != null) {
                    final int _size = RenviniaLocationDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        RenviniaLocationDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPostMigrate(final SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPreMigrate(final SupportSQLiteDatabase _db) {
                // Removes Room's FTS sync triggers before any migration runs, so migrations start
                // without them.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase _db) {
                // Each Column gives the name, SQL type, not-null flag, primary-key position (1
                // only for id, 0 for the rest) and default value (none). For example, sub is TEXT
                // with the flag false, matching its lack of NOT NULL in createAllTables. Adding
                // NOT NULL there without changing it here would make validation fail.
                final HashMap<String, TableInfo.Column> _columnsRenviniaLocationResultData = new HashMap<String, TableInfo.Column>(9);
                _columnsRenviniaLocationResultData.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsRenviniaLocationResultData.put("sub", new TableInfo.Column("sub", "TEXT", false, 0, null, 1));
                _columnsRenviniaLocationResultData.put("org_user_id", new TableInfo.Column("org_user_id", "INTEGER", true, 0, null, 1));
                _columnsRenviniaLocationResultData.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, 1));
                _columnsRenviniaLocationResultData.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, 1));
                _columnsRenviniaLocationResultData.put("mocked", new TableInfo.Column("mocked", "INTEGER", true, 0, null, 1));
                _columnsRenviniaLocationResultData.put("custom_parameter", new TableInfo.Column("custom_parameter", "TEXT", false, 0, null, 1));
                _columnsRenviniaLocationResultData.put("access_time", new TableInfo.Column("access_time", "INTEGER", true, 0, null, 1));
                _columnsRenviniaLocationResultData.put("request_id", new TableInfo.Column("request_id", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysRenviniaLocationResultData = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesRenviniaLocationResultData = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoRenviniaLocationResultData = new TableInfo("renvinia_location_result_data", _columnsRenviniaLocationResultData, _foreignKeysRenviniaLocationResultData, _indicesRenviniaLocationResultData);
                // TableInfo.read builds the same structure from the live file, so equals compares
                // columns, foreign keys and indices; the expected sets of the last two are empty.
                final TableInfo _existingRenviniaLocationResultData = TableInfo.read(_db, "renvinia_location_result_data");
                if (!_infoRenviniaLocationResultData.equals(_existingRenviniaLocationResultData)) {
                    // A false result carries both descriptions, and Room then throws on open
                    // instead of using a table of the wrong shape.
                    return new RoomOpenHelper.ValidationResult(false, "renvinia_location_result_data(com.pelnetro.locationsdk.storage.RenviniaLocationResultData).\n"
                            + " Expected:\n" + _infoRenviniaLocationResultData + "\n"
                            + " Found:\n" + _existingRenviniaLocationResultData);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "0f225ea62566153906008966b2ace029", "e22a59d2f0a072c91b7078f0271a6d03");
        // The helper gets config.name, the name given to Room.databaseBuilder, and is built by the
        // configured factory, so the callback above receives every create, open and upgrade event
        // for that file.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Lists only renvinia_location_result_data, with no shadow tables and no views.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "renvinia_location_result_data");
    }

    /**
     * RoomDatabase requires it; it empties the only table.
     */
    @Override
    public void clearAllTables() {
        // Room rejects this call on the main thread before any SQL runs.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // If execSQL throws, setTransactionSuccessful is skipped and endTransaction in finally
            // rolls the delete back, leaving every row in place.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `renvinia_location_result_data`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public LocationDao getLocationDao() {
        // The volatile field lets the fast path skip the lock, and the re-check under the lock
        // makes concurrent first callers share one LocationDaoImpl.
        if (_locationDao != null) {
            return _locationDao;
        } else {
            synchronized(this) {
                if(_locationDao == null) {
                    _locationDao = new LocationDaoImpl(this);
                }
                return _locationDao;
            }
        }
    }
}
