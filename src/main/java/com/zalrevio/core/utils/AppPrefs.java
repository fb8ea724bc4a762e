package com.zalrevio.core.utils;

import android.content.SharedPreferences;

/**
 * The app's own settings: the web app it shows and the version of the web files unpacked for it.
 */
public class AppPrefs {

    private final SharedPreferences prefs;

    public AppPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public void setIdentifier(String identifier) {
        prefs.edit().putString("identifier", identifier).apply();
    }

    public int getWebTextZoom() {
        return prefs.getInt("webTextZoom", 0);
    }

    public String getLocalWebVersion() {
        return prefs.getString("localWebVersion", null);
    }

    public void setLocalWebVersion(String version) {
        prefs.edit().putString("localWebVersion", version).apply();
    }
}
