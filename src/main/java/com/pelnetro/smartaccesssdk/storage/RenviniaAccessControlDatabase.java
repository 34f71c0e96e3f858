/*
 * Keeps one shared Room database for access-control data and moves an existing on-disk file up
 * through schema versions 1 to 11 by running SQL migrations. Callers get the database through
 * getInstance, which builds it once and then returns the same object. The abstract getters hand
 * out the DAO objects that read and write its tables. Each migration only changes the schema or
 * deletes rows, and several later steps rely on tables or columns added by earlier ones, so the
 * chain must stay ordered and unbroken.
 */
package com.pelnetro.smartaccesssdk.storage;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.access2.AccessPointUserScheduleDao;
import app.access2.AccessScheduleDao;
import app.access2.EventLogDao;
import app.access2.NextChangeoverStateDao;
import app.access2.BleAccessDataDao;
import app.access2.BleAccessUpdateDao;
import app.access2.TimeSlotDao;

/**
 * Room database for storing Renvinia Access Control related data.
 */
public abstract class RenviniaAccessControlDatabase extends RoomDatabase {

    /**
     * Volatile so that a thread passing the first, unsynchronized null check in getInstance sees a
     * fully built database once another thread has published it.
     */
    private static volatile RenviniaAccessControlDatabase instance = null;

    /**
     * Retrieves the instance of the AccessPointUserScheduleDao.
     *
     * @return The instance of the AccessPointUserScheduleDao.
     */
    public abstract AccessPointUserScheduleDao getBleAccessDataDao();

    /**
     * Retrieves the instance of the BleAccessDataDao.
     *
     * @return The instance of the BleAccessDataDao.
     */
    public abstract BleAccessDataDao getEventLogDao();

    /**
     * Retrieves the instance of the BleAccessUpdateDao.
     *
     * @return The instance of the BleAccessUpdateDao.
     */
    public abstract BleAccessUpdateDao getDoorStateEventDao();

    /**
     * Retrieves the instance of the EventLogDao.
     *
     * @return The instance of the EventLogDao.
     */
    public abstract EventLogDao getUserScheduleDao();

    /**
     * Retrieves the instance of the NextChangeoverStateDao.
     *
     * @return The instance of the NextChangeoverStateDao.
     */
    public abstract NextChangeoverStateDao getAccessPointScheduleDao();

    /**
     * Retrieves the instance of the AccessScheduleDao.
     *
     * @return The instance of the AccessScheduleDao.
     */
    public abstract AccessScheduleDao getNextChangeoverStateDao();

    /**
     * Retrieves the instance of the TimeSlotDao.
     *
     * @return The instance of the TimeSlotDao.
     */
    public abstract TimeSlotDao getTriggerPointDao();

    /**
     * Retrieves the instance of RenviniaAccessControlDatabase.
     *
     * @param context The application context.
     * @return The instance of RenviniaAccessControlDatabase.
     */
    public static RenviniaAccessControlDatabase getInstance(Context context) {
        // Fast path: after the first build, calls return here without taking the class lock.
        if (instance == null) {
            synchronized (RenviniaAccessControlDatabase.class) {
                // Checked again inside the lock, because two threads can both pass the first
                // check; without this each would build its own database.
                if (instance == null) {
                    // Only the context from the first successful call is used; contexts passed on
                    // later calls are ignored. Room applies the registered migrations one after
                    // another from the stored version, so a version-1 file runs all ten steps in
                    // order, while a version-9 file runs only 9→10 and 10→11.
                    instance = Room.databaseBuilder(context,
                            RenviniaAccessControlDatabase.class, "renvinia_access_control_database")
                            .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4,
                                    MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7,
                                    MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10,
                                    MIGRATION_10_11).build();
                }
            }
        }
        // The migration constants are static fields set when the class is loaded, before any call
        // here can run, so it does not matter that they are declared below this method.
        return instance;
    }

    /**
     * Migration from version 1 to version 2.
     */
    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {

        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Rows already in the table get NULL in both new columns, since no default is given.
            database.execSQL("ALTER TABLE `renvinia_ble_access_data` ADD COLUMN `ack_rx_rssi` " +
                    "INTEGER");
            database.execSQL("ALTER TABLE `renvinia_ble_access_data` ADD COLUMN `ack_tx_rssi` " +
                    "INTEGER");
        }
    };

    /**
     * Migration from version 2 to version 3.
     */
    private static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // SQLite only accepts a NOT NULL column added by ALTER TABLE if it has a non-null
            // default. Here the default is 0, so existing rows read data_version 0.
            database.execSQL("ALTER TABLE `renvinia_ble_access_data` ADD COLUMN `data_version` " +
                    "INTEGER DEFAULT 0 NOT NULL");
        }
    };

    /**
     * Migration from version 3 to version 4.
     */
    private static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // With IF NOT EXISTS, a table already present under this name is left as it is and no
            // columns are changed.
            database.execSQL("CREATE TABLE IF NOT EXISTS `renvinia_event_log_data` (`message_type` " +
                    "TEXT, `message_data_module` TEXT, `message_data_version` INTEGER, " +
                    "`message_data_mobile_id` INTEGER, `message_data_mobile_time` INTEGER, " +
                    "`message_data_data` TEXT, `id` INTEGER NOT NULL PRIMARY KEY)");
        }
    };

    /**
     * Migration from version 4 to version 5.
     */
    private static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // credential_id is nullable, so rows written before this version keep NULL.
            database.execSQL("ALTER TABLE `renvinia_ble_access_data` ADD COLUMN `credential_id` " +
                    "INTEGER");
        }
    };

    /**
     * Migration from version 5 to version 6.
     */
    private static final Migration MIGRATION_5_6 = new Migration(5, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE `renvinia_ble_access_data` ADD COLUMN `unlock_delay` " +
                    "INTEGER");
        }
    };

    /**
     * Migration from version 6 to version 7.
     */
    private static final Migration MIGRATION_6_7 = new Migration(6, 7) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Stored as TEXT, with NULL for earlier rows.
            database.execSQL("ALTER TABLE `renvinia_ble_access_data` ADD COLUMN `debug_info` TEXT");
        }
    };

    /**
     * Migration from version 7 to version 8.
     */
    private static final Migration MIGRATION_7_8 = new Migration(7, 8) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Empties the event log table created in 3→4 but keeps its schema. Once this step has
            // run, events stored before version 8 are gone.
            database.execSQL("DELETE FROM `renvinia_event_log_data`");
        }
    };

    /**
     * Migration from version 8 to version 9.
     */
    private static final Migration MIGRATION_8_9 = new Migration(8, 9) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Creates a second event table that reuses the RSSI, debug_info and data_version
            // columns from renvinia_ble_access_data, but here data_version is NOT NULL with no
            // default. It also adds door-mode columns that must be non-null.
            database.execSQL("CREATE TABLE IF NOT EXISTS `renvinia_ble_door_state_event_data` " +
                    "(`id` INTEGER NOT NULL PRIMARY KEY, `sub` TEXT, " +
                    "`device_serial_number` TEXT, `mobile_id` INTEGER NOT NULL, `credential_id` " +
                    "INTEGER, `access_mobile_time` INTEGER NOT NULL, `access_device_time` " +
                    "INTEGER NOT NULL, `old_door_mode` INTEGER NOT NULL, `new_door_mode` INTEGER " +
                    "NOT NULL, `update_reason` INTEGER NOT NULL, `ack_rx_rssi` INTEGER, " +
                    "`ack_tx_rssi` INTEGER, `response_time` INTEGER, `debug_info` TEXT, " +
                    "`data_version` INTEGER NOT NULL)");
        }
    };

    /**
     * Migration from version 9 to version 10.
     */
    private static final Migration MIGRATION_9_10 = new Migration(9, 10) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // The four tables below are created in one step, so a database at version 10 has all
            // of them. They link through sub_schedule_id and access_point_id only by value; no
            // foreign keys are declared.
            database.execSQL("CREATE TABLE IF NOT EXISTS `user_schedules` (`sub_schedule_id` " +
                    "INTEGER NOT NULL, `repeat_type` TEXT NOT NULL, `filter_type` INTEGER NOT " +
                    "NULL, `days_of_week` INTEGER, `dates` INTEGER, `id` INTEGER NOT NULL " +
                    "PRIMARY KEY)");

            database.execSQL("CREATE TABLE IF NOT EXISTS `access_point_user_schedules` " +
                    "(`access_point_id` INTEGER NOT NULL, `sub_schedule_id` INTEGER NOT NULL, " +
                    "`id` INTEGER NOT NULL PRIMARY KEY)");

            // Each row pairs an access point with its current state and the time of its next
            // change of state.
            database.execSQL("CREATE TABLE IF NOT EXISTS `next_changeover_state` " +
                    "(`access_point_id` INTEGER NOT NULL, `current_state` INTEGER NOT NULL, " +
                    "`next_changeover_time` INTEGER NOT NULL, `id` INTEGER NOT NULL PRIMARY KEY)");

            // Trigger points belong to a sub-schedule through sub_schedule_id. Each holds a time
            // and the state that takes effect at that time.
            database.execSQL("CREATE TABLE IF NOT EXISTS `user_schedules_trigger_points` " +
                    "(`sub_schedule_id` INTEGER NOT NULL, `time` INTEGER NOT NULL, `state` " +
                    "INTEGER NOT NULL, `id` INTEGER NOT NULL PRIMARY KEY)");
        }
    };

    /**
     * Migration from version 10 to version 11.
     */
    private static final Migration MIGRATION_10_11 = new Migration(10, 11) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // channel_no and ack_rssi_channel are added as nullable columns to both event tables,
            // so older rows read NULL in them.
            database.execSQL("ALTER TABLE `renvinia_ble_access_data` ADD COLUMN `channel_no` " +
                    "INTEGER");
            database.execSQL("ALTER TABLE `renvinia_ble_access_data` ADD COLUMN " +
                    "`ack_rssi_channel` INTEGER");
            // This ALTER needs renvinia_ble_door_state_event_data, which only exists after 8→9.
            // That is one reason the migrations must run in version order.
            database.execSQL("ALTER TABLE `renvinia_ble_door_state_event_data` ADD COLUMN " +
                    "`channel_no` INTEGER");
            database.execSQL("ALTER TABLE `renvinia_ble_door_state_event_data` ADD COLUMN " +
                    "`ack_rssi_channel` INTEGER");
        }
    };

}
