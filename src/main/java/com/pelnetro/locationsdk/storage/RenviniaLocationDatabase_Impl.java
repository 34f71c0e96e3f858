package com.pelnetro.locationsdk.storage;

import androidx.room.e_2;
import androidx.room.h_2;
import androidx.room.i_2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import y0.f_2;
import y0.c_2;

import dao.LocationDao;
import dao.LocationDaoImpl;

/**
 * _locationDao is volatile so that the unlocked first check in getLocationDao sees a fully built
 * object.
 */
public final class RenviniaLocationDatabase_Impl  extends RenviniaLocationDatabase {
    private volatile LocationDao _locationDao;

    @Override
    protected z0.c_2 f(final androidx.room.a_2 config) {
        final i_2 _openCallback = new i_2(config, new i_2.a_2(1) {
            @Override
            public void a(final z0.b_2 _db) {
                // Column types and NOT NULL flags here must match the expectations built in g.
                // Otherwise g reports the table as invalid.
                _db.n("CREATE TABLE IF NOT EXISTS `renvinia_location_result_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sub` TEXT, `org_user_id` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `mocked` INTEGER NOT NULL, `custom_parameter` TEXT, `access_time` INTEGER NOT NULL, `request_id` TEXT)");
                _db.n("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This string is the same as the first string passed to the i_2 constructor below.
                // Change both together.
                _db.n("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0f225ea62566153906008966b2ace029')");
            }

            @Override
            public void b(final z0.b_2 _db) {
                // Drops the only table, and with it every stored location row, before each entry
                // of h gets the database.
                _db.n("DROP TABLE IF EXISTS `renvinia_location_result_data`");
                if (RenviniaLocationDatabase_Impl.this.h != null) {
                    final int _size = RenviniaLocationDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        RenviniaLocationDatabase_Impl.this.h.get(_i).b(_db);
                    }
                }
            }

            @Override
            public void c(final z0.b_2 _db) {
                if (RenviniaLocationDatabase_Impl.this.h != null) {
                    final int _size = RenviniaLocationDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        RenviniaLocationDatabase_Impl.this.h.get(_i).a(_db);
                    }
                }
            }

            @Override
            public void d(final z0.b_2 _db) {
                // The database is assigned to a before m runs and before the entries of h are
                // called.
                RenviniaLocationDatabase_Impl.this.a = _db;
                RenviniaLocationDatabase_Impl.this.m(_db);
                if (RenviniaLocationDatabase_Impl.this.h != null) {
                    final int _size = RenviniaLocationDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        RenviniaLocationDatabase_Impl.this.h.get(_i).c(_db);
                    }
                }
            }

            @Override
            public void e(final z0.b_2 _db) {
            }

            @Override
            public void f(final z0.b_2 _db) {
                c_2.a(_db);
            }

            @Override
            public i_2.b_2 g(final z0.b_2 _db) {
                // Nine columns, matching the CREATE statement. id is the key column, and only sub,
                // custom_parameter and request_id may hold null.
                final HashMap<String, f_2.a_2> _columnsRenviniaLocationResultData = new HashMap<String, f_2.a_2>(9);
                _columnsRenviniaLocationResultData.put("id", new f_2.a_2("id", "INTEGER", true, 1, null, 1));
                _columnsRenviniaLocationResultData.put("sub", new f_2.a_2("sub", "TEXT", false, 0, null, 1));
                _columnsRenviniaLocationResultData.put("org_user_id", new f_2.a_2("org_user_id", "INTEGER", true, 0, null, 1));
                _columnsRenviniaLocationResultData.put("latitude", new f_2.a_2("latitude", "REAL", true, 0, null, 1));
                _columnsRenviniaLocationResultData.put("longitude", new f_2.a_2("longitude", "REAL", true, 0, null, 1));
                _columnsRenviniaLocationResultData.put("mocked", new f_2.a_2("mocked", "INTEGER", true, 0, null, 1));
                _columnsRenviniaLocationResultData.put("custom_parameter", new f_2.a_2("custom_parameter", "TEXT", false, 0, null, 1));
                _columnsRenviniaLocationResultData.put("access_time", new f_2.a_2("access_time", "INTEGER", true, 0, null, 1));
                _columnsRenviniaLocationResultData.put("request_id", new f_2.a_2("request_id", "TEXT", false, 0, null, 1));
                final HashSet<f_2.b_2> _foreignKeysRenviniaLocationResultData = new HashSet<f_2.b_2>(0);
                final HashSet<f_2.d_2> _indicesRenviniaLocationResultData = new HashSet<f_2.d_2>(0);
                final f_2 _infoRenviniaLocationResultData = new f_2("renvinia_location_result_data", _columnsRenviniaLocationResultData, _foreignKeysRenviniaLocationResultData, _indicesRenviniaLocationResultData);
                final f_2 _existingRenviniaLocationResultData = f_2.a(_db, "renvinia_location_result_data");
                // Any difference fails the check, with a message listing both the expected and the
                // found table description.
                if (!_infoRenviniaLocationResultData.equals(_existingRenviniaLocationResultData)) {
                    return new i_2.b_2(false, "renvinia_location_result_data(com.pelnetro.locationsdk.storage.RenviniaLocationResultData).\n"
                            + " Expected:\n" + _infoRenviniaLocationResultData + "\n"
                            + " Found:\n" + _existingRenviniaLocationResultData);
                }
                return new i_2.b_2(true, null);
            }
        }, "0f225ea62566153906008966b2ace029", "e22a59d2f0a072c91b7078f0271a6d03");
        final z0.c_2.b_2 _sqliteConfig = z0.c_2.b_2.a(config.b).c(config.c).b(_openCallback).a();
        final z0.c_2 _helper = config.a.a(_sqliteConfig);
        return _helper;
    }

    @Override
    protected e_2 e() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Lists only renvinia_location_result_data, with no shadow tables and no views.
        return new e_2(this, _shadowTablesMap, _viewTables, "renvinia_location_result_data");
    }

    @Override
    public LocationDao getLocationDao() {
        // Same double-checked creation as getInstance: one LocationDaoImpl per database object.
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
