/*
 * Checks whether the app may use a plugin by comparing a digest of the plugin id and package name
 * with a string stored under the plugin id in the app's manifest meta-data. It also invokes plugin
 * classes looked up by numeric id through reflection. a(Context) drives validation: it reads the
 * configured plugin id from TSConfig, maps it to an application id, runs the digest check, and
 * falls back to an ApplicationInfo flag test. The outcome is cached in the shared instance that
 * callers get from a().
 */
package com.dorbefen.locationmanager.b;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Validates the configured plugin against a hash stored in the app's meta-data
 * and loads plugin classes by reflection.
 */
public class a {
    /**
     * Lazily created shared instance; a() tests it without locking and createInstance() tests it
     * again under the class lock before creating it.
     */
    private static a instance;

    private static final String c = Application.lFlcFhif("");
    private static final String d = Application.lFlcFhif("");
    private static final String e = Application.lFlcFhif("");

    public static final int a = 1;

    /**
     * Maps numeric plugin ids to class names for invokePlugin; the static block fills it with one
     * entry, for id a (1).
     */
    private static final Map<Integer, String> pluginClassNames = new HashMap<>();

    static {
        pluginClassNames.put(a, Application.lFlcFhif(""));
    }

    /**
     * Cached validation result; once true, a(Context) returns at once, while false lets the whole
     * check run again on the next call.
     */
    private Boolean g = false;
    /**
     * Cached result of b(Context); null means it has not been computed yet.
     */
    private Boolean h = null;

    public static a a() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    private void a(String expectedAppId, String actualAppId) {
        TSLog.logger.error(TSLog.error(expectedAppId + Application.lFlcFhif("") + actualAppId));
    }

    /**
     * Returns true when the digest of pluginId, the package name and two fixed suffixes matches
     * the meta-data value under pluginId, ignoring case. A missing value, an unavailable digest
     * algorithm or an encoding failure each log and return false.
     */
    private boolean a(Context context, String pluginId) {
        String actualAppId = context.getPackageName();
        String expectedHash = b(context, pluginId);

        if (expectedHash == null) {
            String message = Application.lFlcFhif("") + pluginId + Application.lFlcFhif("");
            a(Application.lFlcFhif("") + pluginId, message);
            return false;
        }

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(Application.lFlcFhif(""));
        } catch (Exception e) {
            a(Application.lFlcFhif("") + pluginId, actualAppId);
            return false;
        }

        try {
            StringBuilder message = new StringBuilder();
            message.append(pluginId);
            message.append(Application.lFlcFhif(""));
            message.append(actualAppId);
            message.append(Application.lFlcFhif(""));
            message.append(Application.lFlcFhif(""));
            byte[] hashValue = digest.digest(message.toString().getBytes(Application.lFlcFhif("")));

            // BigInteger with signum 1 reads the digest as a non-negative number, so a first byte
            // of 0x80 or more does not give a negative value. The number spliced into the format
            // is twice the digest length, for example 64 for a 32-byte digest.
            String actualHash = String.format(Application.lFlcFhif("") + (hashValue.length * 2) + Application.lFlcFhif(""), new BigInteger(1, hashValue));
            if (actualHash.equalsIgnoreCase(expectedHash)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.lFlcFhif("")));
        }
        a(Application.lFlcFhif("") + pluginId, actualAppId);
        return false;
    }

    private static synchronized a createInstance() {
        if (instance == null) {
            instance = new a();
        }
        return instance;
    }

    /**
     * Returns the meta-data string for key, or null when the package lookup fails, the app has no
     * meta-data bundle, or the key is absent or not a string.
     */
    private String b(Context context, String key) {
        ApplicationInfo appInfo;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        Bundle metaData = appInfo.metaData;
        if (metaData == null) {
            return null;
        }
        String data = metaData.getString(key);
        if (data == null) {
            return null;
        }
        return data;
    }

    /**
     * Tests one bit of ApplicationInfo.flags whose mask is read by reflection from a static field.
     * The result is cached in h even after a reflection failure, so such a failure is remembered
     * as false.
     */
    private boolean b(Context context) {
        if (h != null) { return h;}
        boolean result = false;
        String packageName = context.getPackageName();
        try {
            Field flags = ApplicationInfo.class.getDeclaredField(Application.lFlcFhif(""));
            result = (((context.getPackageManager().getApplicationInfo(packageName, 0).flags & flags.getInt(flags)) != 0));
        } catch (NoSuchFieldException e) {
            Logger logger = TSLog.logger;
            logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
        }
        h = result;
        return result;
    }

    private void invokePlugin(Context context, String className) {
        try {
            Class pluginClass = Class.forName(className);
            Method m = pluginClass.getMethod(Application.lFlcFhif(""), Context.class);
            // The first method is called with the context and no receiver, since it is static; the
            // no-argument method is then called on the object it returns.
            pluginClass.getMethod(Application.lFlcFhif("")).invoke(m.invoke(pluginClass, context));
        } catch (ClassNotFoundException e) {
            Log.e(Application.lFlcFhif(""), e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(Application.lFlcFhif(""), e.toString());
        } catch (IllegalAccessException e) {
            Log.e(Application.lFlcFhif(""), e.toString());
        } catch (InvocationTargetException e) {
            Log.e(Application.lFlcFhif(""), e.toString());
        } catch (Exception e) {
            Log.e(Application.lFlcFhif(""), e.toString());
        }
    }

    /**
     * Stores the plugin name for the given event in TSConfig and re-runs validation.
     * @param context
     * @param eventId
     */
    public void a(Context context, int eventId) {
        String pluginName = null;
        switch(eventId) {
            case a:
                pluginName = Application.lFlcFhif("");
                break;
        }

        // Only a recognised eventId stores a plugin name and triggers validation; any other id
        // does nothing.
        if (pluginName != null) {
            TSConfig.getInstance(context).setPluginForEvent(a, pluginName);
            a(context);
        }
    }

    /**
     * Invokes the plugin class registered for each id in the supplied object.
     * @param context Application context
     * @param plugins Plugin ids keyed by name.
     */
    public void a(Context context, JSONObject plugins) {
        Iterator<String> keys = plugins.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                int pluginId = plugins.getInt(key);
                // An id with no entry passes null; Class.forName then throws, and invokePlugin
                // catches and logs the exception.
                invokePlugin(context, pluginClassNames.get(pluginId));
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    public boolean a(Context context) {
        if (!g) {
            int pluginId = TSConfig.getInstance(context).getPluginForEvent(Application.lFlcFhif(""));
            // A value of zero or less means no plugin is configured, so the digest check is
            // skipped.
            if (pluginId > 0) {
                String applicationId = null;
                switch (pluginId) {
                    case a:
                        applicationId = Application.lFlcFhif("");
                        break;
                }
                if (applicationId != null) {
                    g = a(context, applicationId);
                }
            }
            // Debuggable builds are always accepted
            if (!g && b(context)) {
                g = true;
            }
        }
        return g;
    }

}
