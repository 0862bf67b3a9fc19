/*
 * Per-application access to the system LocationManager, used to name the best enabled location
 * provider.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;

/**
 * The device's location providers.
 */
public class TSLocationManager {
    private static TSLocationManager instance;

    private final Context context;

    private TSLocationManager(Context context) {
        this.context = context;
    }

    public static synchronized TSLocationManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context replaces the instance, so the system service is looked
        // up through the current one.
        if (instance == null || instance.context != appContext) {
            instance = new TSLocationManager(appContext);
        }
        return instance;
    }

    /** The best enabled provider, or null when none is enabled. */
    public String getCurrentLocationProvider() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // An empty Criteria puts no requirement on accuracy or power, so any enabled provider can
        // win; true restricts the choice to enabled ones.
        return locationManager.getBestProvider(new Criteria(), true);
    }
}
