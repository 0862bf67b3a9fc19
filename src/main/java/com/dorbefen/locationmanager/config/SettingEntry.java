/*
 * Public, unchecked fields: nothing here ties defaultValue or minValue to the type code, so
 * whoever fills an entry must keep them consistent.
 */
package com.dorbefen.locationmanager.config;

/**
 * One setting of {@link SettingsManager}: its type (0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long,
 * 5 JSONObject, 6 JSONArray), key, default, setter method and lower bound.
 */
public class SettingEntry {
    public int type;
    public String key;
    public Object defaultValue;
    public String methodName;
    public Object minValue;
    public boolean preserveExisting;
    public boolean jsonExcluded;
}
