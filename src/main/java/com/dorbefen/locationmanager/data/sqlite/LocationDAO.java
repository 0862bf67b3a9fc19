/*
 * Keeps the locations waiting for upload in the locations table. persist adds each TSLocation's
 * JSON text as a new row, and all reads every row in id order for sync. destroyAll removes exactly
 * the rows sync uploaded, so rows added meanwhile survive.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * The locations stored until they are uploaded.
 */
public class LocationDAO {
    private static LocationDAO instance;

    private final DatabaseHelper helper;

    private LocationDAO(DatabaseHelper helper) {
        this.helper = helper;
    }

    public static synchronized LocationDAO getInstance(Context context) {
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        if (instance == null || instance.helper != helper) {
            instance = new LocationDAO(helper);
        }
        return instance;
    }

    public boolean persist(TSLocation location) {
        ContentValues values = new ContentValues();
        values.put("json", location.toJson().toString());
        // The id column is left to SQLite; false means the insert failed and nothing was stored.
        return helper.getWritableDatabase().insert(DatabaseHelper.LOCATIONS, null, values) != -1;
    }

    public List<LocationModel> all() {
        List<LocationModel> locations = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().query(DatabaseHelper.LOCATIONS,
                new String[] {"id", "json"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                locations.add(new LocationModel(cursor.getLong(0), cursor.getString(1)));
            }
        }
        return locations;
    }

    public void destroyAll(List<LocationModel> locations) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // One transaction for all deletes: either every listed row goes or, if a delete throws,
        // none does. Ids no longer in the table delete nothing, and an empty list commits an empty
        // transaction.
        db.beginTransaction();
        try {
            for (LocationModel location : locations) {
                db.delete(DatabaseHelper.LOCATIONS, "id = ?", new String[] {String.valueOf(location.getId())});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
