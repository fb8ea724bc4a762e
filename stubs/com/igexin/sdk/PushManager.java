/*
 * Stand-in for GeTui's push SDK (not served; the push service is out of reach): initialize gives
 * the device a client id, made once and kept on the device; there is none before initialize.
 * Messages reach the app only as the broadcasts that PushReceiver takes.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    private boolean initialized;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains("clientid")) {
            prefs.edit().putString("clientid", UUID.randomUUID().toString().replace("-", "")).apply();
        }
        initialized = true;
    }

    public String getClientid(Context context) {
        return initialized ? prefs(context).getString("clientid", null) : null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("igexin", Context.MODE_PRIVATE);
    }
}
