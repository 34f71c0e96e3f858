package com.pelnetro.locationsdk.storage;

import android.content.Context;

import androidx.room.g_2;
import androidx.room.h_2;

import dao.LocationDao;

public abstract class RenviniaLocationDatabase extends h_2 {

    private static RenviniaLocationDatabase instance;

    public abstract LocationDao getLocationDao() ;

    /**
     * Double-checked lock, so that concurrent first calls share one instance backed by
     * "renvinia_location_database".
     */
    public static RenviniaLocationDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (RenviniaLocationDatabase.class) {
                if (instance == null) {
                    instance = g_2.a(context, RenviniaLocationDatabase.class,
                            "renvinia_location_database").b();
                }
            }
        }
        return instance;
    }

}
