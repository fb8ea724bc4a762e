package com.zalrevio.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrevio.core.APPContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared preferences by name, and typed preference classes, each kept under its class name.
 */
public class PrefsHelper {

    private static final Map<Class<?>, Object> PREFS = new HashMap<>();

    public static SharedPreferences getSharePrefs(String name) {
        return APPContext.get().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T getPrefs(Class<T> cls) {
        Object prefs = PREFS.get(cls);
        if (prefs == null) {
            try {
                prefs = cls.getConstructor(SharedPreferences.class).newInstance(getSharePrefs(cls.getName()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(cls + " needs a public constructor with SharedPreferences", e);
            }
            PREFS.put(cls, prefs);
        }
        return (T) prefs;
    }
}
