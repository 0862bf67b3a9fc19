/*
 * Opens the single SQLite file shared by both DAOs and creates its two tables the first time the
 * file is opened.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's database: the stored locations and the known geofences.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    static final String LOCATIONS = "locations";
    static final String GEOFENCES = "geofences";

    private static DatabaseHelper instance;

    private final Context context;

    private DatabaseHelper(Context context) {
        super(context, "locationmanager.db", null, 1);
        this.context = context;
    }

    static synchronized DatabaseHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A new application context gets a new helper, which also makes LocationDAO and
        // GeofenceDAO build new instances, since they compare helpers.
        if (instance == null || instance.context != appContext) {
            instance = new DatabaseHelper(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT never reuses an id, so ids rise with insertion order and LocationDAO.all
        // can sort by id to return rows oldest first.
        db.execSQL("CREATE TABLE " + LOCATIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)");
        // identifier is the primary key, so there is one row per geofence; GeofenceDAO.persist
        // replaces the row on a repeated identifier.
        db.execSQL("CREATE TABLE " + GEOFENCES + " (identifier TEXT PRIMARY KEY, latitude REAL NOT NULL, longitude REAL NOT NULL, radius REAL NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
