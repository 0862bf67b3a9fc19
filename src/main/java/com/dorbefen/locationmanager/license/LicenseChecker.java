/*
 * Decides whether the host app may run by comparing a key from the app's manifest metadata with a
 * hex-encoded digest of a string built from the package name and a prefix chosen by which classes
 * can be loaded at runtime. isPermitted calls verifySignature only while checked is false and
 * caches the outcome in static flags. A debuggable build is permitted whatever the key. Failures
 * are logged with Log.e and posted to the main thread as an ErrorReporter. On failure, the helpers
 * return null or false instead of throwing.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorReporter;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;

public class LicenseChecker {

    private static Handler mainHandler;
    /**
     * Creates the handler on first use, bound to the main looper, so reporters posted from any
     * thread run on the UI thread.
     */
    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
    private static final String keyName1 = Application.lFlcFhif("");
    private static final String keyName2 = Application.lFlcFhif("");
    private static final String keyName3 = Application.lFlcFhif("");
    private static final String keyName4 = Application.lFlcFhif("");
    private static final String keyName5 = Application.lFlcFhif("");
    private static final String keyName6 = Application.lFlcFhif("");
    private static final String keyName7 = Application.lFlcFhif("");
    private static final String keyName8 = Application.lFlcFhif("");
    private static final String keyName9 = Application.lFlcFhif("");
    private static final String keyName10 = Application.lFlcFhif("");
    private static final String keyName11 = Application.lFlcFhif("");
    private static final String keyName12 = Application.lFlcFhif("");
    private static final String keyName13 = Application.lFlcFhif("");
    private static final String keyName14 = Application.lFlcFhif("");
    private static final String keyName15 = Application.lFlcFhif("");
    private static final String keyName16 = Application.lFlcFhif("");
    private static final String keyName17 = Application.lFlcFhif("");
    private static final String keyName18 = Application.lFlcFhif("");
    private static final String keyName19 = Application.lFlcFhif("");

    /**
     * Set by markChecked before the key is read, and cleared again after a failed check on a
     * non-debuggable build so that the next isPermitted call verifies again.
     */
    private static boolean checked = false;
    /**
     * Set only by readLicenseKey when it finds a value, and never cleared.
     */
    private static boolean hasLicenseKey = false;
    private static boolean licenseValid = false;

    /**
     * Discards the result and runs the check only for its side effects: the cached flags and any
     * error report.
     */
    public static void verify(Context ctx) {
        isPermitted(ctx);
    }

    /**
     * Builds a boxed message with TSLog helpers, adding one extra row on debuggable builds. It
     * logs the message at error level, then hands the same title and message to an ErrorReporter
     * on the main handler.
     */
    private static void reportError(Context ctx, String title, String message) {
        StringBuffer stringBuffer = new StringBuffer();
        String packageName = ctx.getPackageName();
        stringBuffer.append(TSLog.header(title + Application.lFlcFhif("") + packageName));
        stringBuffer.append(TSLog.boxRow(message));
        if (isDebuggable(ctx)) {
            stringBuffer.append(TSLog.boxRow(Application.lFlcFhif("")));
        }
        stringBuffer.append(Application.lFlcFhif(""));
        Log.e(Application.lFlcFhif(""), stringBuffer.toString());
        getMainHandler().post(new ErrorReporter(ctx, title, message));
    }

    /**
     * Class.forName also initializes a class it finds. Only ClassNotFoundException is caught, so
     * other linkage errors reach the caller.
     */
    private static boolean isClassPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Each probe returns true if either of its two class names loads. verifySignature uses the
     * results to pick the digest prefix.
     */
    private static boolean isKnownToolPresent() {
        return isClassPresent(Application.lFlcFhif(""))
                || isClassPresent(Application.lFlcFhif(""));
    }

    private static boolean isOtherToolPresent() {
        return isClassPresent(Application.lFlcFhif(""))
                || isClassPresent(Application.lFlcFhif(""));
    }

    private static boolean isThirdToolPresent() {
        return isClassPresent(Application.lFlcFhif(""))
                || isClassPresent(Application.lFlcFhif(""));
    }

    private static boolean hasEmulatorMarker() {
        return isClassPresent(Application.lFlcFhif(""));
    }

    /**
     * Looks up a factory class and two methods by name, gets an instance for a named algorithm,
     * and digests the input encoded with a named charset. Every failure is logged and yields null,
     * so callers must treat null as meaning no digest.
     */
    private static byte[] digestBytes(final String input) {
        try {
            Class<?> messageDigestFactory = Class.forName(Application.lFlcFhif(""));
            Method getInstance = messageDigestFactory
                    .getMethod(
                            Application.lFlcFhif(""),
                            new Class[] { String.class });
            Method getDigest = messageDigestFactory
                    .getMethod(
                            Application.lFlcFhif(""),
                            new Class[] { byte[].class });
            Object digestInstance = getInstance.invoke(messageDigestFactory, new Object[] {Application.lFlcFhif("")});
            return (byte[]) getDigest.invoke(
                    digestInstance,
                    new Object[] {input.getBytes(Application.lFlcFhif(""))});
        } catch (ClassNotFoundException e) {
            Log.e(Application.lFlcFhif(""), Application.lFlcFhif("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(Application.lFlcFhif(""), Application.lFlcFhif("") + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(Application.lFlcFhif(""), Application.lFlcFhif("") + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(Application.lFlcFhif(""), Application.lFlcFhif("") + e.getMessage());
        } catch (Exception e) {
            Log.e(Application.lFlcFhif(""), Application.lFlcFhif("") + e.getMessage());
        }
        return null;
    }

    /**
     * Reads an int constant from ApplicationInfo by name and tests it against the app's flags. It
     * returns false when the field is missing or inaccessible, or when the package is not found.
     */
    private static boolean isDebuggable(final Context ctx)
    {
        String packageName = ctx.getPackageName();
        try
        {
            ApplicationInfo appinfo = ctx.getPackageManager().getApplicationInfo(packageName, 0);
            int flags;
            int flagMask;
            try
            {
                // The flag constant is looked up by name on ApplicationInfo.
                Field flagField = ApplicationInfo.class
                        .getDeclaredField(Application.lFlcFhif(""));
                flagField.getInt(flagField);
                flags = appinfo.flags;
                flagMask = flagField.getInt(flagField);
            } catch (NoSuchFieldException e)
            {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            } catch (IllegalAccessException e)
            {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            }
            // For example, flags 0b0110 with mask 0b0010 gives 0b0010, so the method returns true;
            // with mask 0b1000 the AND is 0, so it returns false.
            return (flags & flagMask) != 0;
        } catch (PackageManager.NameNotFoundException e)
        {
        }
        return false;
    }

    private static boolean verifySignature(Context ctx) {
        // The first probe that matches wins, in the order known, third, other, emulator, with a
        // default after them. A different prefix changes the digest, so a key matches only in the
        // environment whose prefix produced it.
        String prefix = isKnownToolPresent() ? Application.lFlcFhif("") :
                isThirdToolPresent() ? Application.lFlcFhif("") :
                    isOtherToolPresent() ? Application.lFlcFhif("") :
                            hasEmulatorMarker() ? Application.lFlcFhif("") :
                    Application.lFlcFhif("");

        String packageName = ctx.getPackageName();
        String licenseKey = readLicenseKey(ctx);
        boolean debuggable = isDebuggable(ctx);

        // Marked before the early returns, so a debuggable build counts as checked even after a
        // failure and is not verified again.
        markChecked();

        if (licenseKey == null) {
            reportError(
                    ctx,
                    Application.lFlcFhif(""),
                    Application.lFlcFhif(""));
            // Only non-debuggable builds clear checked, so they retry and report again on every
            // isPermitted call.
            if (!debuggable) {
                checked = false;
            }
            return false;
        }

        try {
            byte[] decodedBytes = digestBytes(prefix + Application.lFlcFhif("") + packageName + Application.lFlcFhif("") + Application.lFlcFhif(""));
            if (decodedBytes != null) {
                // The width placed between the two format pieces is twice the byte count, for
                // example 64 for a 32-byte digest. BigInteger(1, ...) reads the bytes as a
                // non-negative magnitude.
                String hex = String.format(Application.lFlcFhif("") + (decodedBytes.length * 2) + Application.lFlcFhif(""), new BigInteger(1, decodedBytes));

                // The key may be written in upper or lower case.
                if (hex.equalsIgnoreCase(licenseKey)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(Application.lFlcFhif(""), TSLog.error(Application.lFlcFhif("") + e.getMessage()));
        }

        // Reached when the digest is null, differs from the key, or its computation threw. The
        // stored key is included in the report.
        reportError(
                ctx,
                Application.lFlcFhif(""),
                Application.lFlcFhif("") + licenseKey
        );
        if (!debuggable) {
            checked = false;
        }
        return false;
    }

    /**
     * isDebuggable is checked again on every call and wins outright. Otherwise the app is
     * permitted only when a check ran, the digest matched, and a key was found.
     */
    public static boolean isPermitted(Context ctx) {
        if (!checked) {
            licenseValid = verifySignature(ctx);
        }
        return isDebuggable(ctx) || (checked && licenseValid && hasLicenseKey);
    }

    private static void markChecked() {
        checked = true;
    }

    /**
     * Of the two metadata names, the first one present is used. Missing metadata returns null
     * without touching hasLicenseKey.
     */
    private static String readLicenseKey(Context ctx) {
        try {
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = ai.metaData;
            if (meta == null) return null;
            String value;
            if (meta.containsKey(Application.lFlcFhif(""))) {
                value = meta.getString(Application.lFlcFhif(""));
            } else if (meta.containsKey(Application.lFlcFhif(""))) {
                value = meta.getString(Application.lFlcFhif(""));
            } else {
                value = null;
            }
            if (value != null) {
                hasLicenseKey = true;
            }
            return value;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is reported and handled as if there were no key.
            reportError(ctx, Application.lFlcFhif(""), e.getMessage());
            return null;
        }
    }
}
