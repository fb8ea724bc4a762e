/*
 * Gives the app log's private shared preferences file, named app_log, and an editor on it; callers
 * must commit or apply the editor's changes themselves.
 */
package com.zalrevio.apploglib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app log's settings (its level).
 */
public class LogPrefs {

    public static SharedPreferences getDefault(Context context) {
        return context.getSharedPreferences("app_log", Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor edit(Context context) {
        return getDefault(context).edit();
    }
}
