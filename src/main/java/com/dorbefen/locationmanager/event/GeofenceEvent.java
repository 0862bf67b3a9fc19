/*
 * Carries one transition of a known geofence: the Play services event, the stored TSGeofence and
 * the location where it happened. Only the location is readable from outside.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.google.android.gms.location.GeofencingEvent;

/**
 * A geofence transition of a known geofence, with the location where it happened.
 */
public class GeofenceEvent {
    private final GeofencingEvent event;
    private final TSGeofence geofence;
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.event = event;
        this.geofence = geofence;
        this.location = location;
    }

    public TSLocation getLocation() {
        return location;
    }
}
