/*
 * Hands out task ids, each tied to its own partial wake lock that keeps the CPU running with the
 * screen off. startBackgroundTask acquires the lock with a timeout, so it lapses by itself after
 * three minutes; stopBackgroundTask releases it earlier. Both methods are synchronized, which
 * guards the id counter and the map.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the device awake while a background task runs: each task holds a partial wake lock until it
 * is stopped or its time limit passes.
 */
public class BackgroundTaskManager {
    /**
     * 3 * 60 * 1000 = 180000 ms, three minutes.
     */
    private static final long TIME_LIMIT_MS = 3 * 60 * 1000;

    private static BackgroundTaskManager instance;

    private final Map<Integer, PowerManager.WakeLock> tasks = new HashMap<>();
    private int lastTaskId = 0;

    public static synchronized BackgroundTaskManager getInstance() {
        if (instance == null) {
            instance = new BackgroundTaskManager();
        }
        return instance;
    }

    public synchronized int startBackgroundTask(Context context) {
        // Ids start at 1 and never repeat within a process.
        int taskId = ++lastTaskId;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "locationmanager:task" + taskId);
        wakeLock.acquire(TIME_LIMIT_MS);
        tasks.put(taskId, wakeLock);
        return taskId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        PowerManager.WakeLock wakeLock = tasks.remove(taskId);
        // A lock that already lapsed is no longer held, and an unknown or already stopped id finds
        // nothing, so both cases are ignored.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
