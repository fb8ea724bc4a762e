package com.zalrevio.core.utils;

import android.content.SharedPreferences;

import com.zalrevio.core.APPContext;

/**
 * The app's own settings: the web app it shows, the version of the web files unpacked for it, and
 * the servers it talks to (a resource gives the default).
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

    public String getSlsConfigUrl() {
        return prefs.getString("slsConfigUrl", ResFinder.string(APPContext.get(), "sls_config_url"));
    }

    public int getWebSocketPort() {
        return prefs.getInt("webSocketPort", Integer.parseInt(ResFinder.string(APPContext.get(), "websocket_port")));
    }
}
