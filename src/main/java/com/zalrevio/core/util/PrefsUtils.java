/*
 * Reads, writes and removes strings in one private preferences file, which prefs opens afresh on
 * each call. Writes and removals use apply, so they are queued to disk in the background rather
 * than written at once.
 */
package com.zalrevio.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The older plugins' preferences.
 */
public class PrefsUtils {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mysoft_prefs", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        // Returns null when the key is absent.
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
