/*
 * Reacts to a geofence transition from Play services. It logs the triggering fence ids, adds
 * odometer, battery and motion extras to the triggering location, and posts that location on the
 * EventBus. Then, for each fence found in the local geofence store, it builds a GeofenceEvent,
 * persists its location and posts the event. The work runs inside a background task identified by
 * taskId. Each path schedules a stop of that task one second later, either directly or from the
 * sync callback.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.b.a;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles a geofencing event inside the background task identified by taskId.
 */
public class GeofenceEventHandler {
    /**
     * Public and static; prepended to the debug line logged when the task is stopped.
     */
    public static String logPrefix = Application.decodeString("");

    /**
     * Kept so the delayed runnables can still reach the task after the constructor has returned.
     */
    private int taskId;
    private Context context;

    /**
     * The constructor does all the handling synchronously, so both fields must be set before
     * handleGeofenceEvent runs, because the delayed stop reads them.
     */
    public GeofenceEventHandler(Context context, GeofencingEvent event, int taskId) {
        this.taskId = taskId;
        this.context = context;

        handleGeofenceEvent(event);
    }

    private void stopBackgroundTaskDelayed(long ms) {
        // Posting to the main looper lets the stop fire after ms milliseconds whichever thread
        // called this. It can be scheduled more than once when several fences persist.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(logPrefix + Application.decodeString(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, ms);
    }

    /**
     * Merges into the location's existing extras, or into a new Bundle when there are none.
     */
    private void addLocationExtras(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);

        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.decodeString(""), Application.decodeString(""));
        extras.putFloat(Application.decodeString(""), config.getOdometer());

        // Extract battery level from battery manager
        Intent intent = context.registerReceiver(null, new IntentFilter(Application.decodeString("")));
        if (intent != null) {
            // Casting the first extra to float before dividing keeps the fraction, so 45 and 100
            // give 0.45 rather than the integer result 0.
            float batteryLevel = (float) intent.getIntExtra(Application.decodeString(""), -1) / intent.getIntExtra(Application.decodeString(""), -1);
            extras.putFloat(Application.decodeString(""), batteryLevel);
            int status = intent.getIntExtra(Application.decodeString(""), -1);
            // A full battery counts as charging, as well as one that is actively charging.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            extras.putBoolean(Application.decodeString(""), isCharging);
        }

        // Needed because a newly created Bundle is not attached to the location until it is set.
        location.setExtras(extras);
    }


    private void handleGeofenceEvent(GeofencingEvent event) {
        String method = Application.decodeString("");
        // An unmatched transition leaves locationEvent empty and method at its default label.
        String locationEvent = "";
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                locationEvent = Application.decodeString("");
                method = Application.decodeString("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                locationEvent = Application.decodeString("");
                method = Application.decodeString("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                locationEvent = Application.decodeString("");
                method = Application.decodeString("");
                break;
        }

        TSMediaPlayer.getInstance().debug(context, locationEvent);

        StringBuilder sb = new StringBuilder();
        sb.append(TSLog.header(Application.decodeString("") + method));
        List<Geofence> triggeredFences = event.getTriggeringGeofences();
        for (Geofence geofence : triggeredFences) {
            sb.append(TSLog.boxRow(geofence.getRequestId()));
        }
        sb.append(Application.decodeString(""));
        TSLog.logger.info(sb.toString());

        // After addLocationExtras the extras are non-null, so the puts below cannot fail on a
        // missing bundle.
        Location location = event.getTriggeringLocation();
        addLocationExtras(location);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(context);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);

        // Add [isMoving, odometer] props to the mix.
        Bundle extras = location.getExtras();
        extras.putBoolean(Application.decodeString(""), config.getIsMoving());
        extras.putFloat(Application.decodeString(""), config.getOdometer());

        // The location is broadcast once, with the current provider, before any per-fence
        // persistence.
        TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity(), locationManager.getCurrentLocationProvider());
        EventBus.getDefault().post(tsLocation);

        // Tracks whether any fence reached persistLocation. If none did, this method schedules the
        // stop itself.
        boolean persisted = false;
        for (Geofence fence : event.getTriggeringGeofences()) {
            // A zero maximum skips every fence, so no GeofenceEvent is posted and persisted stays
            // false.
            if (config.getMaxRecordsToPersist() == 0) { continue; }

            TSGeofence tsGeofence = geofenceDAO.find(fence.getRequestId());
            // Fences missing from the DAO are logged and skipped.
            if (tsGeofence == null) {
                TSLog.logger.error(Application.decodeString("") + fence.getRequestId());
                continue;
            }

            // Each fence gets its own TSLocation, built without the provider argument.
            tsLocation  = new TSLocation(context, location, ActivityRecognitionService.getLastActivity());
            GeofenceEvent geofenceEvent = new GeofenceEvent(event, tsGeofence, tsLocation);

            // From here on, persistLocation owns stopping the task for this fence.
            persisted = true;
            persistLocation(geofenceEvent.getLocation());

            EventBus.getDefault().post(geofenceEvent);
        }
        if (!persisted) {
            stopBackgroundTaskDelayed(1000);
        }
    }

    private void persistLocation(TSLocation location) {
        TSConfig config = TSConfig.getInstance(context);

        // Check disabling triggers.
        if (!config.shouldPersist(location)) {
            stopBackgroundTaskDelayed(1000);
            return;
        }

        // When PersistEvent has subscribers, they receive the location and no local storage
        // happens. Both inner branches fall through to the stop at the end.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            // Hand the location to PersistEvent subscribers.
            if (a.a().a(context)) {
                EventBus.getDefault().post(new PersistEvent(context, location, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.decodeString("")));
            }
        } else {
            // Local storage is off when the day limit is zero or persist is disabled.
            if ((config.getMaxDaysToPersist() == 0) || !config.getPersist()) {
                stopBackgroundTaskDelayed(1000);
                return;
            }

            // A failed persist is logged, then falls through to the final stop.
            if (BackgroundGeolocation.getLocationDAO(context).persist(location)) {
                // With autoSync on, the method returns early so the task is stopped only from the
                // sync callback, on success or failure alike.
                if (TSConfig.getInstance(context).getAutoSync()) {
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> locations) {
                            stopBackgroundTaskDelayed(1000);
                        }

                        @Override
                        public void onFailure(String response) {
                            stopBackgroundTaskDelayed(1000);
                        }
                    });
                    return;
                }
            } else {
                TSLog.logger.error(TSLog.error(Application.decodeString("") + location));
            }
        }
        stopBackgroundTaskDelayed(1000);
    }



}
