/*
 * Hooks the app's start-up. It does nothing when the base context is attached, and on creation
 * registers MAppLog with PluginServer on the WebSocket port that AppPrefs gives.
 */
package com.zalrevio.plugin.applog;

import android.app.Application;
import android.content.Context;

import com.zalrevio.core.base.AppInit;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.websocketlib.PluginServer;

/**
 * Starts the app's WebSocket bridge with MAppLog registered.
 */
public class AppInitImpl implements AppInit {

    @Override
    public void attachBaseContext(Context base) {
    }

    @Override
    public void onCreate(Application application) {
        // The port comes from the saved preferences, falling back to the websocket_port string
        // resource.
        PluginServer.register(PrefsHelper.getPrefs(AppPrefs.class).getWebSocketPort(), "MAppLog", new MAppLog(application));
    }
}
