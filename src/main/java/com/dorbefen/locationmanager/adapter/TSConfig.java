/*
 * Reads and writes the library's settings in the app's default SharedPreferences, one key per
 * setting, each getter supplying its default when the key is unset. Every getter reads the
 * preferences afresh, so a value committed elsewhere (as the tests do) takes effect on the next
 * call.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's settings, each read from the app's stored setting of its name.
 */
public class TSConfig {
    private static TSConfig instance;

    private final Context context;
    private final SharedPreferences preferences;

    private TSConfig(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized TSConfig getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Replaced when the application context differs, so the preferences always belong to the
        // current application.
        if (instance == null || instance.context != appContext) {
            instance = new TSConfig(appContext);
        }
        return instance;
    }

    public void setPluginForEvent(int eventId, String plugin) {
        // The plugin name is the key and eventId its int value; apply writes to disk in the
        // background, but reads through these preferences see the value at once.
        preferences.edit().putInt(plugin, eventId).apply();
    }

    public int getPluginForEvent(String plugin) {
        // Returns 0 for a plugin never set.
        return preferences.getInt(plugin, 0);
    }

    public float getOdometer() {
        return preferences.getFloat("odometer", 0);
    }

    public boolean getIsMoving() {
        return preferences.getBoolean("isMoving", false);
    }

    public int getMaxRecordsToPersist() {
        // Defaults to -1 when unset; the tests set 0 to stop storing and -1 to restore it.
        return preferences.getInt("maxRecordsToPersist", -1);
    }

    public int getMaxDaysToPersist() {
        return preferences.getInt("maxDaysToPersist", 1);
    }

    public boolean getPersist() {
        return preferences.getBoolean("persist", true);
    }

    public boolean getAutoSync() {
        return preferences.getBoolean("autoSync", true);
    }

    public String getUrl() {
        return preferences.getString("url", "");
    }

    public JSONObject getParams() {
        try {
            // Unset gives the empty object from "{}"; text that isn't a JSON object is logged and
            // also gives an empty object, so callers never get null.
            return new JSONObject(preferences.getString("params", "{}"));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("params: " + e.getMessage()));
            return new JSONObject();
        }
    }

    public boolean shouldPersist(TSLocation location) {
        // Ignores the location and reads only the "enabled" key, true when unset.
        return preferences.getBoolean("enabled", true);
    }
}
