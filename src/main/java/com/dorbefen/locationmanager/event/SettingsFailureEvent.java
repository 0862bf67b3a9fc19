/*
 * Holds the failure reason and the package name it concerns, in private fields with no getters.
 */
package com.dorbefen.locationmanager.event;

/**
 * Posted when the settings' signature check fails.
 */
public class SettingsFailureEvent {
    private final String reason;
    private final String packageName;

    public SettingsFailureEvent(String reason, String packageName) {
        this.reason = reason;
        this.packageName = packageName;
    }
}
