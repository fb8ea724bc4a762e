/*
 * Opens private SharedPreferences files by name through the app context. It also builds typed
 * preference wrappers by reflection, handing each one the file named after its fully qualified
 * class.
 */
package com.zalrevio.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrevio.core.APPContext;

/**
 * Shared preferences by name, and typed preference classes, each kept under its class name.
 */
public class PrefsHelper {

    public static SharedPreferences getSharePrefs(String name) {
        return APPContext.get().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static <T> T getPrefs(Class<T> cls) {
        try {
            // For example, AppPrefs gets the file "com.zalrevio.core.utils.AppPrefs". Any
            // constructor failure, including a missing one, becomes IllegalArgumentException.
            return cls.getConstructor(SharedPreferences.class).newInstance(getSharePrefs(cls.getName()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(cls + " needs a public constructor with SharedPreferences", e);
        }
    }
}
