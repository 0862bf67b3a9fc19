/*
 * Stores and looks up geofences by identifier in the geofences table. persist writes a row,
 * replacing any with the same identifier, and find rebuilds a TSGeofence from it; both reach the
 * database through the shared DatabaseHelper.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;

/**
 * The known geofences.
 */
public class GeofenceDAO {
    private static GeofenceDAO instance;

    private final DatabaseHelper helper;

    private GeofenceDAO(DatabaseHelper helper) {
        this.helper = helper;
    }

    public static synchronized GeofenceDAO getInstance(Context context) {
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        // Rebuilt whenever DatabaseHelper.getInstance returns a new helper, so it never writes
        // through an old one.
        if (instance == null || instance.helper != helper) {
            instance = new GeofenceDAO(helper);
        }
        return instance;
    }

    public boolean persist(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("latitude", geofence.getLatitude());
        values.put("longitude", geofence.getLongitude());
        values.put("radius", geofence.getRadius());
        // CONFLICT_REPLACE removes the old row with that identifier and inserts the new one, so
        // persisting "home" twice leaves one row; the result is false only when the insert itself
        // fails.
        return helper.getWritableDatabase().insertWithOnConflict(DatabaseHelper.GEOFENCES, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public TSGeofence find(String identifier) {
        try (Cursor cursor = helper.getReadableDatabase().query(DatabaseHelper.GEOFENCES,
                new String[] {"latitude", "longitude", "radius"}, "identifier = ?", new String[] {identifier}, null, null, null)) {
            // An unknown identifier gives no row and null.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Column indexes follow the projection: 0 latitude, 1 longitude, 2 radius.
            return new TSGeofence(identifier, cursor.getDouble(0), cursor.getDouble(1), cursor.getFloat(2));
        }
    }
}
