/*
 * Gives one process-wide Room database file, "renvinia_location_database", whose data is reached
 * only through getLocationDao. getInstance builds it lazily on the first call, and Room supplies
 * the concrete subclass RenviniaLocationDatabase_Impl.
 */
package com.pelnetro.locationsdk.storage;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import dao.LocationDao;

public abstract class RenviniaLocationDatabase extends RoomDatabase {

    /**
     * volatile, so a thread that sees this non-null outside the lock also sees a fully built
     * instance.
     */
    private static volatile RenviniaLocationDatabase instance;

    public abstract LocationDao getLocationDao() ;

    /**
     * Double-checked lock, so that concurrent first calls share one instance backed by
     * "renvinia_location_database".
     */
    public static RenviniaLocationDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (RenviniaLocationDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context, RenviniaLocationDatabase.class,
                            "renvinia_location_database").build();
                }
            }
        }
        return instance;
    }

}
