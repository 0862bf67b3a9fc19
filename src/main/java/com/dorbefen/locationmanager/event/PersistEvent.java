/*
 * Holds the context, the location and the params to hand over, all in private fields with no
 * getters.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONObject;

/**
 * Hands a location to the app's own storage instead of the library's.
 */
public class PersistEvent {
    private final Context context;
    private final TSLocation location;
    private final JSONObject params;

    public PersistEvent(Context context, TSLocation location, JSONObject params) {
        this.context = context;
        this.location = location;
        this.params = params;
    }
}
