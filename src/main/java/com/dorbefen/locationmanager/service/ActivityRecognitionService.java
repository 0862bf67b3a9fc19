/*
 * Keeps the latest most probable activity in a static field that other code can read at any time;
 * until the first result it is UNKNOWN with confidence 100.
 */
package com.dorbefen.locationmanager.service;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives Google Play services' activity recognition results and keeps the most probable activity.
 */
public class ActivityRecognitionService extends IntentService {
    /**
     * Volatile because onHandleIntent writes it on the IntentService's worker thread while other
     * threads read it.
     */
    private static volatile DetectedActivity lastActivity = new DetectedActivity(DetectedActivity.UNKNOWN, 100);

    public ActivityRecognitionService() {
        super(ActivityRecognitionService.class.getSimpleName());
    }

    public static DetectedActivity getLastActivity() {
        return lastActivity;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without a result leave the last activity unchanged.
        if (ActivityRecognitionResult.hasResult(intent)) {
            lastActivity = ActivityRecognitionResult.extractResult(intent).getMostProbableActivity();
        }
    }
}
