/*
 * Caches up to 20 preference values in memory, keyed by name, in front of getter and setter
 * functions supplied by the caller. A read hits the cache first and falls back to the getter, then
 * caches what the getter returned. A write goes through the setter and caches the setter's result.
 */
package com.selvelor.esoftlink.android.utils.preferences;

import android.content.Context;
import android.util.LruCache;

public class PreferenceManager<T> extends LruCache<String, T> {

    private TriFunction<Context, String, T, T> preferenceGetterMethod;
    private TriFunction<Context, String, T, T> preferenceSetterMethod;

    private static final int MAX_NUMBER_ITEM_IN_CACHE = 20;


    public PreferenceManager(TriFunction<Context, String, T, T> preferenceGetterMethod,
                             TriFunction<Context, String, T, T> preferenceSetterMethod) {
        // LruCache counts each entry as size 1 by default, so the 21st distinct key evicts the
        // least recently used one.
        super(MAX_NUMBER_ITEM_IN_CACHE);
        this.preferenceGetterMethod = preferenceGetterMethod;
        this.preferenceSetterMethod = preferenceSetterMethod;
    }


    public T getPreference(Context context, String key, T defaultValue) {
        T preference = get(key);
        if (preference == null) {
            preference = preferenceGetterMethod.apply(context, key, defaultValue);
            insertPreference(key, preference);
        }
        return preference;
    }


    public void putPreference(Context context, String key, T value) {
        T finalValue = preferenceSetterMethod.apply(context, key, value);
        insertPreference(key, finalValue);
    }


    private void insertPreference(String key, T value) {
        // LruCache rejects null values, so a null result drops the key instead, and the next read
        // goes to the getter again.
        if (value == null) {
            remove(key);
        } else {
            put(key, value);
        }
    }

}
