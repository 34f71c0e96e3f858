/*
 * Uses a content provider only as an early start-up hook. Android creates providers before
 * Application.onCreate, so onCreate here builds the SmartAccessSdk singleton when the process
 * starts. The query, insert, update, delete and getType methods serve no data.
 */
package com.pelnetro.smartaccesssdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class RenviniaACServiceProviderInitializer extends ContentProvider {
    public RenviniaACServiceProviderInitializer() {
    }

    @Override
    public boolean onCreate() {
        // ensure early initialization of application level elements
        SmartAccessSdk.getInstance(getContext());
        // Returning true reports the provider as loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        return 0;
    }
}
