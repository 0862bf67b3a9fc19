/*
 * Holds the location manager's configuration as process-wide static fields and mirrors them into
 * SharedPreferences. The settings list of SettingEntry descriptors drives a generic path.
 * loadFromJson reads each entry's key from a JSON object with parseSetting, may pass it through a
 * named method with coerceSetting, stores it in the static field of the same name with
 * assignField, and persists it with writeSetting. applyPreferences runs the same path with each
 * entry's default, while readSetting and toJson read persisted values back for logging. A separate
 * check compares a manifest meta-data value with a digest of the package name and posts a
 * SettingsFailureEvent on EventBus when they differ.
 */
package com.dorbefen.locationmanager.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Priority;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static and no method here synchronizes, so callers on several threads must
 * coordinate among themselves. Every method that reads or writes preferences needs that field to
 * be set first.
 */
public class SettingsManager {
    public static final boolean TRACKING_ENABLED = false;
    public static final int PRIORITY_HIGH = 1;
    public static final int NO_VALUE = -1;
    public static final boolean ALLOW_BACKGROUND = true;
    public static final boolean HEADLESS = false;
    public static final int INVALID_INDEX = -1;
    public static final boolean ENABLE_LOG = false;
    public static final boolean FORCE_SYNC = true;
    public static final boolean VERBOSE = false;
    public static final boolean OFFLINE_MODE = false;
    public static final int STATE_UNKNOWN = -1;
    public static final boolean QUEUE_ENABLED = false;
    public static final int MAX_RETRIES = 5;
    public static final int MIN_RETRIES = 3;
    public static final int MODE_NONE = 0;
    public static final long INTERVAL_MS = 1000L;
    public static final long TIMEOUT_MS = 10000L;
    public static final long DELAY_MS = 1000L;
    public static final boolean PERSIST_ENABLED = true;
    public static final boolean DEBUG_ENABLED = false;
    public static final long MIN_DISTANCE = 0L;
    public static final int MAX_BATCH = 25;
    public static final long MIN_TIME_SECONDS = 5L;
    public static final float PERCENT_FULL = 100.0f;
    public static final long LONG_TIMEOUT_MS = 10000L;
    public static final int DEFAULT_THRESHOLD = 75;
    public static final boolean BATCH_ENABLED = false;
    public static final int LEVEL_DEFAULT = 0;

    public static final String PRESET_TEXT = Application.decode("");
    public static final String PRESET_LABEL = Application.decode("");
    public static final String PRESET_NAME = Application.decode("");
    public static final String EMPTY = "";
    public static final String STORED_TEXT = Application.decode("");
    public static final String STORED_LABEL = Application.decode("");
    public static final String EMPTY_VALUE = "";
    public static final String EMPTY_LABEL = "";
    public static final String STORED_NAME = Application.decode("");
    public static final String EMPTY_STR = "";
    public static final String FIXED_TEXT = Application.decode("");
    private static final String FIXED_LABEL = Application.decode("");
    public static final String FIXED_NAME = Application.decode("");
    public static final String EMPTY_VAL = "";
    public static final String EMPTY_NAME = "";
    public static final Float HUNDRED = 100.0f;

    /**
     * Walked in list order by toJson, applyPreferences and loadFromJson. Each entry's key must
     * equal the name of a static field in this class for assignField to succeed, and its type code
     * (0 to 6) selects the preferences accessor used for it.
     */
    public static ArrayList<SettingEntry> settings = new ArrayList<>();
    /**
     * Cleared at the start of each loadFromJson call and refilled with every non-excluded key
     * found in that call's JSON. A key is added before parsing, so it stays listed even when
     * parsing it then throws.
     */
    public static ArrayList<String> changedKeys = new ArrayList<>();

    private static boolean syncing = false;
    /**
     * Set by markInitialized inside verifySignature once a digest algorithm is available, before
     * the comparison. loadSettings reads it together with pendingStart and packageSet.
     */
    private static boolean initialized = false;
    private static boolean pendingStart = false;
    private static boolean forceVerification = false;
    /**
     * Set only when readPackageSignature finds the meta-data value.
     */
    private static boolean packageSet = false;
    /**
     * Cached by verifySignature and read by notifyFailure to choose which text it reports.
     */
    private static boolean isDebuggable = false;
    /**
     * Becomes true only at the end of loadFromJson, even if some entries failed to parse, and
     * nothing here resets it.
     */
    private static boolean ready = false;

    public static final Float TEN = 10.0f;
    public static final Integer SIXTY = 60;
    public static final Float ONE = 1.0f;
    public static final Integer BATCH_COUNT = 25;
    public static final Boolean DISABLED = false;
    public static final Integer ZERO_COUNT = 0;
    public static final Integer ONE_MINUTE_MS = 60000;
    public static final Integer ZERO_OFFSET = 0;
    public static final String NULL_VALUE = null;

    public static Boolean shutdownPending = false;
    /**
     * Handed to TSLog after every loadFromJson, so a value for either key in the same JSON takes
     * effect for that call.
     */
    public static Integer logLevel = 5;
    public static Integer logHistory = 3;

    /**
     * These boxed fields stay null until assigned. Each getter below that returns a primitive
     * unboxes its field, so calling one before the field is loaded throws NullPointerException.
     */
    public static Integer stopTimeout;
    public static String licenseKey;
    public static String apiEndpoint;
    public static Boolean autoStart;
    public static Integer batchSize;
    public static Boolean useWifiOnly;
    public static Integer priorityLevel;
    public static JSONObject defaultConfig;
    public static JSONObject userConfig;
    public static JSONObject remoteConfig;
    public static String primaryHost;
    public static String secondaryHost;
    public static String fallbackHost;
    public static String logTag;
    public static Integer activityType;
    public static Long lastLocationTime;
    public static Boolean geofenceEnabled;
    public static Boolean motionDetection;
    public static Boolean heartbeatEnabled;
    public static Integer accuracyThreshold;
    public static Boolean stopOnTerminate;
    public static Boolean startOnBoot;
    public static Boolean foregroundService;
    public static Boolean debugNotifications;
    public static Boolean batteryOptimized;
    public static Boolean providerAvailable;
    public static Boolean relaunchEnabled;
    public static Boolean wakeLockHeld;
    public static String activeProfile;
    public static Boolean locationEnabled;
    public static Float distanceFilter;
    public static Float baseDistance;
    public static Integer maxLocations;
    public static Float accuracyMeters;
    public static Long locationAge;
    public static Long maxAge;
    public static Integer desiredBatch;
    public static Long heartbeatInterval;
    public static Boolean fastPath;
    public static Float distanceMultiplier;
    public static Boolean debugMode;
    public static Long lastActivityTime;
    public static Integer retryCount;
    public static ArrayList<Integer> activityTypes;
    public static Boolean jobRunning;
    public static Integer scheduleCount;
    public static Long lastHeartbeat;
    public static Boolean stopped;
    public static Boolean limitEnabled;
    public static Integer scanInterval;
    public static Integer desiredAccuracy;
    public static Boolean oreoOrLater;
    public static Integer notificationPriority;
    public static String notificationTitle;
    public static String notificationText;
    public static String notificationChannel;
    public static String notificationDefault;
    public static String newlineValue;
    public static String notificationIcon;
    public static JSONArray geofenceList;
    public static String httpMethod;
    public static Boolean httpCompression;
    public static String httpHeaders;
    public static Integer httpTimeout;

    private static SharedPreferences preferences;

    public static boolean isReady() {
        return ready;
    }

    public static boolean checkServiceRunning(Context context) {
        return LicenseChecker.isPermitted(context);
    }

    public static void initLibrary(Context context) {
        LicenseChecker.verify(context);
    }

    private static String getPrimaryHost() {
        return primaryHost;
    }

    private static String getSecondaryHost() {
        // An empty host becomes null, so callers can test a single condition. A null field throws
        // here instead.
        return !secondaryHost.isEmpty() ? secondaryHost : null;
    }

    private static String getFallbackHost() {
        return !fallbackHost.isEmpty() ? fallbackHost : null;
    }

    private static boolean getSyncing() {
        return syncing;
    }

    private static boolean shouldAutoStart() {
        // Example: autoStart true with a sync in progress gives false. A null autoStart throws on
        // unboxing.
        return autoStart && !syncing;
    }

    private static Integer getBatchSize() {
        return batchSize;
    }

    private static boolean getUseWifiOnly() {
        return useWifiOnly;
    }

    private static int getPriorityLevel() {
        return priorityLevel;
    }

    private static String getLogTag() {
        // Only two fixed values are accepted, compared without case. Any other value is logged and
        // overwritten in the field itself, so later calls see the corrected tag, but the
        // correction is not written to preferences.
        if (!logTag.equalsIgnoreCase(Application.decode("")) && !logTag.equalsIgnoreCase(Application.decode(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + logTag));
            logTag = Application.decode("");
        }
        return logTag;
    }

    private static Integer getActivityType() {
        return activityType;
    }

    private static int getScanInterval() {
        return scanInterval;
    }

    private static boolean getWakeLockHeld() {
        return wakeLockHeld;
    }

    private static boolean isOreoOrLater() {
        // On API 26 or later the field is forced to true. Below that, the stored value is returned
        // unchanged and must not be null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            oreoOrLater = true;
        }
        return oreoOrLater;
    }

    private static boolean getMotionDetection() {
        return motionDetection;
    }

    private static long getLastHeartbeat() {
        return lastHeartbeat;
    }

    private static long getHeartbeatInterval() {
        return heartbeatInterval;
    }

    private static long getLocationAge() {
        return locationAge;
    }

    private static long getMaxAge() {
        return maxAge;
    }

    private static Integer getDesiredBatch() {
        return desiredBatch;
    }

    private static Integer getScheduleCount() {
        return scheduleCount;
    }

    private static boolean getHeartbeatEnabled() {
        return heartbeatEnabled;
    }

    private static boolean getStopOnTerminate() {
        return stopOnTerminate;
    }

    private static boolean getStartOnBoot() {
        return startOnBoot;
    }

    private static boolean getForegroundService() {
        return foregroundService;
    }

    private static boolean getDebugNotifications() {
        return debugNotifications;
    }

    private static boolean getBatteryOptimized() {
        return batteryOptimized;
    }

    private static boolean getProviderAvailable() {
        return providerAvailable;
    }

    private static Integer getDesiredAccuracy() {
        return desiredAccuracy;
    }

    private static Integer getRetryCount() {
        return retryCount;
    }

    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }

    private static JSONArray getGeofenceList() {
        return geofenceList;
    }

    private static long getLastActivityTime() {
        return lastActivityTime;
    }

    private static boolean getJobRunning() {
        return jobRunning;
    }

    private static Integer getNotificationPriority() {
        return notificationPriority;
    }

    private static String getNotificationTitle() {
        return notificationTitle;
    }

    private static String getNotificationText() {
        return notificationText;
    }

    private static String getNotificationChannel() {
        return notificationChannel;
    }

    private static String getNotificationDefault() {
        return notificationDefault;
    }

    private static String getNotificationOrDefault() {
        // An empty newlineValue falls back to notificationDefault. A null newlineValue throws.
        return !newlineValue.isEmpty() ? newlineValue : notificationDefault;
    }

    private static String getNotificationIcon() {
        return notificationIcon;
    }

    private static boolean getShutdownPending() {
        return shutdownPending;
    }

    private static Integer getStopTimeout() {
        return stopTimeout;
    }

    private static boolean isLimited() {
        // Both parts must hold. Example: limitEnabled true with stopTimeout 0 gives false, and a
        // null stopTimeout throws on unboxing.
        return limitEnabled && stopTimeout != 0;
    }

    private static Integer getAccuracyThreshold() {
        return accuracyThreshold;
    }

    private static boolean getHttpCompression() {
        return httpCompression;
    }

    private static String getHttpMethod() {
        return httpMethod;
    }

    private static String getHttpHeaders() {
        return httpHeaders;
    }

    private static Integer getHttpTimeout() {
        return httpTimeout;
    }

    private static void markInitialized() {
        initialized = true;
    }

    // Compares a digest of the package name with the value stored in the manifest meta-data.
    private static boolean verifySignature(Context context) {
        // Computed first because notifyFailure reads it on every failure path below.
        isDebuggable = isDebuggableApp(context);
        String packageName = context.getPackageName();
        String signature = readPackageSignature(context);
        // A missing package, meta-data bundle or key fails here, before any digest work and
        // without setting initialized.
        if (signature == null) {
            notifyFailure(Application.decode(""), Application.decode(""));
            return false;
        }

        MessageDigest digester;
        try {
            // The algorithm is chosen by name. If it is unavailable, the failure is reported with
            // the package name.
            digester = MessageDigest.getInstance(Application.decode(""));
        } catch (Exception e) {
            notifyFailure(Application.decode(""), packageName);
            return false;
        }

        // Marked before the comparison, so initialized becomes true whether the digest later
        // matches or not.
        markInitialized();
        try {
            // The digest input is the package name followed by two fixed strings, converted to
            // bytes with a named charset.
            byte[] digest = digester.digest((packageName + Application.decode("") + Application.decode("")).getBytes(Application.decode("")));
            // The digest is read as a non-negative BigInteger. The width inserted into the format
            // string is two characters per digest byte, for example 64 for a 32-byte digest.
            String sig = String.format(Application.decode("") + (digest.length * 2) + Application.decode(""), new BigInteger(1, digest));

            // Case is ignored when comparing with the manifest value.
            if (sig.equalsIgnoreCase(signature)) { return true; }
        } catch (Exception e) {
            // An encoding or formatting error is logged and then falls through to the same failure
            // report as a mismatch.
            TSLog.logger.error(TSLog.error(Application.decode("")));
        }

        notifyFailure(Application.decode(""), packageName);
        return false;
    }

    private static Float getDistanceFilter() {
        return distanceFilter;
    }

    private static void clearState() {
    }

    private static boolean verifySignatureInternal(Context context) {
        return verifySignature(context);
    }

    private static Boolean isChanged(String key) {
        return changedKeys.contains(key);
    }

    /**
     * Returns null when the package is not found, when there is no meta-data bundle, or when the
     * key is absent. packageSet is set only when a value is actually returned.
     */
    private static String readPackageSignature(Context context) {
        try {
            android.content.pm.ApplicationInfo appInfo =
                    context.getPackageManager().getApplicationInfo(
                            context.getPackageName(), PackageManager.GET_META_DATA);

            if (appInfo.metaData == null) { return null; }

            String signature = appInfo.metaData.getString(Application.decode(""));
            if (signature == null) { return null; }

            packageSet = true;
            return signature;
        } catch (PackageManager.NameNotFoundException exception) {
            return null;
        }
    }

    /**
     * On a debuggable app both arguments are replaced by fixed strings before anything is
     * reported, so the log line and the posted event carry the replacements. Otherwise the
     * caller's reason and package are used. The message goes to logcat at info level and then to
     * subscribers of the default EventBus.
     */
    private static void notifyFailure(String reason, String packageName) {
        if (isDebuggable) {
            reason = Application.decode("");
            packageName = Application.decode("");
        }

        StringBuffer message = new StringBuffer();
        message.append(TSLog.header(reason));
        message.append(TSLog.boxRow(packageName));

        Log.i(Application.decode(""), message.toString());

        EventBus.getDefault().post(new SettingsFailureEvent(reason, packageName));
    }

    private static Integer getMaxLocations() { return maxLocations; }

    /**
     * Looks up a named static constant of ApplicationInfo by reflection and tests its bit against
     * the installed app's flags. Passing flagField as the receiver to getInt works because the
     * object argument is ignored for a static field. A missing field, an access error or an
     * unknown package all give false.
     */
    private static boolean isDebuggableApp(Context context) {
        String packageName = context.getPackageName();

        try {
            Field flagField;
            int applicationFlags;
            int flagBit;

            try {
                flagField = android.content.pm.ApplicationInfo.class
                        .getDeclaredField(Application.decode(""));
                applicationFlags = context.getPackageManager()
                        .getApplicationInfo(packageName, 0).flags;
                flagBit = flagField.getInt(flagField);
            } catch(NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            } catch(IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            }
            return (applicationFlags & flagBit) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static float getAccuracyMeters() {
        return accuracyMeters;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getLogHistory() {
        return logHistory;
    }

    private static long getLastLocationTime() {
        return lastLocationTime;
    }

    private static boolean getGeofenceEnabled() {
        return geofenceEnabled;
    }

    private static boolean getStopped() {
        return stopped;
    }

    private static boolean getRelaunchEnabled() {
        return relaunchEnabled;
    }

    private static boolean getLocationEnabled() {
        return locationEnabled;
    }

    private static String getActiveProfile() {
        return activeProfile;
    }

    private static boolean matchesProfileConstant() {
        return activeProfile.equalsIgnoreCase(Application.decode(""));
    }

    private static boolean getFastPath() {
        return fastPath;
    }

    private static float getBaseDistance() {
        return baseDistance;
    }

    private static float getDistanceMultiplier() {
        return distanceMultiplier;
    }

    private static boolean getDebugMode() {
        return debugMode;
    }

    private static String getLicenseKey() {
        return licenseKey;
    }

    private static JSONObject getDefaultConfig() {
        return defaultConfig;
    }

    private static JSONObject getUserConfig() {
        return userConfig;
    }

    private static JSONObject getRemoteConfig() {
        return remoteConfig;
    }

    private static String getApiEndpoint() {
        if (apiEndpoint == null) {
            return Application.decode("");
        }
        return apiEndpoint;
    }

    private static Integer toLocationPriority(Integer desiredAccuracy) {
        // Unboxing a null argument throws. Examples: 0, -1 or -2 give high accuracy, 10 gives
        // balanced, 100 gives low power, 1000 or 3000 give passive. Any unlisted value, such as
        // 50, falls to balanced.
        switch (desiredAccuracy) {
            case -1:
            case -2:
            case 0:
                return Priority.PRIORITY_HIGH_ACCURACY;
            case 10:
                return Priority.PRIORITY_BALANCED_POWER_ACCURACY;
            case 100:
                return Priority.PRIORITY_LOW_POWER;
            case 3000:
            case 1000:
                return Priority.PRIORITY_PASSIVE;
            default:
                return Priority.PRIORITY_BALANCED_POWER_ACCURACY;
        }
    }

    // Scales the base distance by the given value rounded to the nearest multiple of 5.
    private static float scaleDistance(float distance) {
        // A non-positive distance, or fastPath being on, returns the base distance unscaled.
        if (distance <= 0 || getFastPath()) { return baseDistance; }
        double base = 5;
        double bucket = distance / base;
        // Adding 0.5 before floor rounds half up. Multiplying and then dividing by the same base
        // cancels out, so the result is the bucket count. Example: distance 12 gives bucket 2.4,
        // floor(2.9) gives 2.
        float rounded = (float) (Math.floor(bucket + 0.5) * base / base);
        if (rounded < 0) { rounded = 0; }
        // Example: baseDistance 10, multiplier 0.5 and rounded 2 give 10 + 10 × 0.5 × 2 = 20.
        return baseDistance + (baseDistance * distanceMultiplier * rounded);
    }

    private static void setBaseDistance(float baseDistance) {
        SettingsManager.baseDistance = baseDistance;
    }

    private static void setActiveProfile(String activeProfile) {
        SettingsManager.activeProfile = activeProfile;
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        preferences.edit().putString(Application.decode(""), SettingsManager.activeProfile).apply();
    }

    // Entry types: 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray.
    private static Object readSetting(SettingEntry entry) {
        try {
            switch (entry.type) {
                case 1:
                    // Integer, float, boolean and long entries must carry a non-null default of
                    // the matching boxed class. A default of the wrong class is caught below, but
                    // a null default throws NullPointerException on unboxing, which is not caught.
                    return preferences.getInt(entry.key, (Integer)entry.defaultValue);
                case 2:
                    return preferences.getFloat(entry.key, (Float)entry.defaultValue);
                case 0:
                    // A non-string default is stored through toString, and a null default stays
                    // null.
                    return preferences.getString(entry.key, entry.defaultValue != null ? entry.defaultValue.toString() : null);
                case 3:
                    return preferences.getBoolean(entry.key, (Boolean)entry.defaultValue);
                case 4:
                    return preferences.getLong(entry.key, (Long)entry.defaultValue);
                case 5:
                    try {
                        // The stored text is parsed again on every call, so each call returns a
                        // new object. Unparseable text is logged and replaced by an empty object
                        // rather than the default.
                        return new JSONObject(preferences.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
                        e.printStackTrace();
                        return new JSONObject();
                    }
                case 6:
                    try {
                        return new JSONArray(preferences.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
                        e.printStackTrace();
                        return new JSONArray();
                    }
            }
            // Type codes outside 0 to 6 read nothing and give null.
            return null;
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + entry.key + Application.decode("")));
        }
        return entry.defaultValue;
    }

    private static void setLocationEnabled(boolean locationEnabled) {
        SettingsManager.locationEnabled = locationEnabled;
        preferences.edit().putBoolean(Application.decode(""), SettingsManager.locationEnabled).apply();
    }

    /**
     * Every branch returns its argument, so the result always equals the input. A null input
     * throws on unboxing.
     */
    private static Integer normalizePriority(Integer status) {
        switch (status) {
            case -2:
                return -2;
            case -1:
                return -1;
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return status;
        }
    }

    private static void setLicenseKey(String licenseKey) {
        SettingsManager.licenseKey = licenseKey;
    }

    private static void setSyncing(boolean syncing) {
        SettingsManager.syncing = syncing;
    }

    /**
     * Characters matching the first pattern are removed before splitting on the second. Each item
     * is matched without case against five names mapped to DetectedActivity constants. Unknown
     * items are logged and skipped, and input order and duplicates are kept. Example: two known
     * names and one unknown give a two-element list.
     */
    private static ArrayList<Integer> parseActivityTypes(String string) {
        ArrayList<Integer> arr = new ArrayList<>();
        String strippedString = string.replaceAll(Application.decode(""), "");
        List<String> items = Arrays.asList(strippedString.split(Application.decode("")));
        for (String item : items) {
            Integer state;
            if (item.equalsIgnoreCase(Application.decode(""))) {
                state = DetectedActivity.IN_VEHICLE;
            } else if (item.equalsIgnoreCase(Application.decode(""))) {
                state = DetectedActivity.ON_BICYCLE;
            } else if (item.equalsIgnoreCase(Application.decode(""))) {
                state = DetectedActivity.ON_FOOT;
            } else if (item.equalsIgnoreCase(Application.decode(""))) {
                state = DetectedActivity.RUNNING;
            } else if (item.equalsIgnoreCase(Application.decode(""))) {
                state = DetectedActivity.WALKING;
            } else {
                TSLog.logger.warn(TSLog.error(Application.decode("") + item));
                continue;
            }
            arr.add(state);
        }
        return arr;
    }

    private static void logSettings() {
        // A JSON formatting error is printed, and the header and trailer are still logged without
        // the settings body.
        StringBuffer message = new StringBuffer(4096);
        message.append(TSLog.header(Application.decode("")));
        try {
            // Indented by two spaces. Only keys already present in preferences appear.
            message.append(toJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        message.append(Application.decode(""));
        TSLog.logger.info(message.toString());
    }

    private static Object coerceSetting(Object value, SettingEntry entry) {
        // A null value falls back to the entry's default before any method sees it.
        Object defaultVal = value == null ? entry.defaultValue : value;

        // Without a methodName the value passes through untouched.
        if (entry.methodName == null) { return defaultVal; }
        Method method = null;
        try {
            // Only string, integer, float and long entries (codes 0, 1, 2, 4) look up a
            // one-argument method taking the boxed type. Boolean, JSON object and JSON array
            // entries pass their value through even when a methodName is set.
            switch (entry.type) {
                case 1:
                    method = SettingsManager.class.getDeclaredMethod(entry.methodName, Integer.class);
                    break;
                case 2:
                    method = SettingsManager.class.getDeclaredMethod(entry.methodName, Float.class);
                    break;
                case 0:
                    method = SettingsManager.class.getDeclaredMethod(entry.methodName, String.class);
                    break;
                case 4:
                    method = SettingsManager.class.getDeclaredMethod(entry.methodName, Long.class);
                    break;
            }
            if (method == null) { return defaultVal; }
            // The receiver argument is ignored for a static method. Private methods resolve
            // because the call is made from inside this class.
            Object result = method.invoke(SettingsManager.class, defaultVal);
            // A void method such as setDistanceFilter(Float) acts only as a side effect, such as
            // also persisting the value, and the input value is returned for the field. A method
            // with a result replaces the value.
            return method.getReturnType() == void.class ? defaultVal : result;
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }
        // Any reflection failure yields null, which assignField then stores into the field.
        return null;
    }

    // Sets the static field whose name equals the entry key.
    private static void assignField(Object value, SettingEntry entry) {
        try {
            Field declaredField = SettingsManager.class.getDeclaredField(entry.key);
            // The receiver is ignored for a static field. A value whose class does not fit the
            // field raises IllegalArgumentException, which these handlers do not catch, so it
            // propagates to the caller.
            declaredField.set(declaredField, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
            e.printStackTrace();
        }
    }

    private static Object parseSetting(JSONObject params, SettingEntry entry) throws JSONException {
        // Throws JSONException when the key is absent, so callers must check has() first, as
        // loadFromJson does.
        Object value = params.get(entry.key);
        // True for JSON null (JSONObject.NULL), which maps to the entry's default.
        if (value.equals(null)) { return entry.defaultValue; }

        try {
            // Numeric and boolean entries are re-read with typed getters that also accept
            // convertible strings. Example: "12" for an integer entry gives 12, while "abc" throws
            // and the default is returned. String and JSON entries keep the raw object.
            switch (entry.type) {
                case 1:
                    value = params.getInt(entry.key);
                    break;
                case 2:
                    // Read as a double and narrowed to float, so precision beyond float is lost.
                    value = (float) params.getDouble(entry.key);
                    break;
                case 3:
                    value = params.getBoolean(entry.key);
                    break;
                case 4:
                    value = params.getLong(entry.key);
                    break;
            }
        } catch (NumberFormatException | JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + entry.key + Application.decode("") + value + Application.decode("") + entry.defaultValue + Application.decode("")));
            return entry.defaultValue;
        }

        // Only entries with a minValue are clamped, and boolean entries never are. Example:
        // minimum 10 and parsed value 3 give 10, with a warning.
        if (entry.minValue == null) { return value; }

        Object result = null;
        switch (entry.type) {
            case 1:
                if ((Integer)value < (Integer)entry.minValue) {
                    result = entry.minValue;
                }
                break;
            case 2:
                if ((Float)value < (Float)entry.minValue) {
                    result = entry.minValue;
                }
                break;
            case 4:
                if ((Long)value < (Long)entry.minValue) {
                    result = entry.minValue;
                }
                break;
        }
        if (result != null) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + entry.key + Application.decode("") + value + Application.decode("") + result));
            return result;
        }
        return value;
    }

    /**
     * Only keys that already exist in preferences are emitted, so settings never written are
     * absent from the result.
     */
    private static JSONObject toJson() {
        JSONObject config = new JSONObject();
        for (int i = 0, len = settings.size(); i < len; i++) {
            SettingEntry entry = settings.get(i);
            if (preferences.contains(entry.key)) {
                Object value = readSetting(entry);
                if (entry.type == 2) {
                    // Goes through the float's decimal text so JSON shows 0.1 for 0.1f instead of
                    // the widened double 0.10000000149011612.
                    value = Double.valueOf(value.toString());
                }
                try {
                    config.put(entry.key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    TSLog.logger.error(TSLog.error(Application.decode("") + entry.key + Application.decode("")), e);
                }
            }
        }
        return config;
    }

    private static void loadSettings(Context context) {
        // With forceVerification set, only the verification runs. Otherwise, on a non-debuggable
        // app, defaults are applied unless initialized, pendingStart and packageSet are all true.
        // A debuggable app without forced verification changes nothing.
        if (forceVerification) {
            verifySignature(context);
        } else if (!isDebuggableApp(context) && (!initialized || !pendingStart || !packageSet)) {
            applyPreferences();
        }
    }

    /**
     * An entry is kept only when its key already exists in preferences and it has preserveExisting
     * set. Every other entry has its field and stored value reset to the default, including keys
     * that already hold a value. All writes share one editor applied once at the end.
     */
    private static void applyPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0, len = settings.size(); i < len; i++) {
            SettingEntry entry = settings.get(i);
            if (preferences.contains(entry.key)) {
                if (entry.preserveExisting) {
                    continue;
                }
            }
            assignField(coerceSetting(entry.defaultValue, entry), entry);
            writeSetting(entry.defaultValue, entry, editor);
        }
        editor.apply();
    }

    private static void loadFromJson(JSONObject params) {
        changedKeys.clear();
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0, len = settings.size(); i < len; i++) {
            SettingEntry entry = settings.get(i);
            // Excluded entries, and keys missing from params, leave their field and stored value
            // untouched.
            if (entry.jsonExcluded) { continue; }
            if (params.has(entry.key)) {
                try {
                    changedKeys.add(entry.key);
                    Object value = parseSetting(params, entry);
                    assignField(coerceSetting(value, entry), entry);
                    // The parsed value is persisted, not the result of coerceSetting, so a
                    // method's return value affects only the in-memory field.
                    writeSetting(value, entry, editor);
                } catch (JSONException e) {
                    // Only JSONException is handled per entry. The loop continues with the next
                    // entry, and the failed key stays in changedKeys.
                    e.printStackTrace();
                }
            }
        }

        // Applied after the loop so that log settings in the same JSON are used.
        TSLog.setLogLevel(SettingsManager.getLogLevel());
        TSLog.setMaxHistory(SettingsManager.getLogHistory());
        editor.apply();

        ready = true;
    }

    private static void setWakeLockHeld(Boolean wakeLockHeld) {
        SharedPreferences.Editor editor = preferences.edit();
        SettingsManager.wakeLockHeld = wakeLockHeld;
        // Unboxing a null argument throws before apply runs, after the field has already been set.
        editor.putBoolean(Application.decode(""), wakeLockHeld);
        editor.apply();
    }

    private static void setDistanceFilter(Float distanceFilter) {
        SettingsManager.distanceFilter = distanceFilter;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(Application.decode(""), SettingsManager.distanceFilter);
        editor.apply();
    }

    /**
     * Held in memory only. Unlike the neighbouring setters, nothing is written to preferences.
     */
    private static void setScheduleCount(Integer value) {
        scheduleCount = value;
    }

    private static void setRelaunchEnabled(boolean enabled) {
        relaunchEnabled = enabled;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Application.decode(""), enabled);
        editor.apply();
    }

    private static void setLastLocationTime(long lastLocationTime) {
        SettingsManager.lastLocationTime = lastLocationTime;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(Application.decode(""), SettingsManager.lastLocationTime);
        editor.apply();
    }

    private static void writeSetting(Object value, SettingEntry entry, SharedPreferences.Editor editor) {
        // Each type code mirrors the accessor used in readSetting. Codes outside 0 to 6 write
        // nothing.
        switch (entry.type) {
            case 1:
                editor.putInt(entry.key, (Integer)value);
                break;
            case 2:
                editor.putFloat(entry.key, (Float)value);
                break;
            case 0:
                editor.putString(entry.key, value != null ? value.toString() : null);
                break;
            case 3:
                editor.putBoolean(entry.key, (Boolean)value);
                break;
            case 4:
                editor.putLong(entry.key, (Long)value);
                break;
            case 5:
            case 6:
                // JSON objects and arrays are stored as their text, which readSetting parses back
                // on each read.
                editor.putString(entry.key, value.toString());
                break;
        }
    }
}
