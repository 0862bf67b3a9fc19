/*
 * Entry point for geofence transitions: parses the broadcast and hands it on, keeping the device
 * awake for the handler.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives Google Play services' geofencing intents and handles each in a background task.
 */
public class GeofenceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // An error event is logged with its status text and dropped, so no wake lock is taken.
        if (event.hasError()) {
            TSLog.logger.error(TSLog.error("Geofencing error: " + GeofenceStatusCodes.getStatusCodeString(event.getErrorCode())));
            return;
        }
        // The wake lock is taken before handing over, and the handler gets the task id, which
        // stopBackgroundTask needs to release the lock early; otherwise the lock lapses after
        // three minutes.
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        new GeofenceEventHandler(context, event, taskId);
    }
}
