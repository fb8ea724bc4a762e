/*
 * The Application that starts the app's parts: it records itself as the static application, then
 * forwards attachBaseContext and onCreate to each AppInit in the array, in array order.
 */
package com.zalrevio.core;

import android.app.Application;
import android.content.Context;

import com.zalrevio.core.base.AppInit;

/**
 * The app's Application: it hands attachBaseContext and onCreate to each AppInit of the app.
 */
public class MysoftMgr extends Application {

    private static Application application;

    /**
     * The order here is the order in which each init runs.
     */
    private final AppInit[] appInits = {
            new com.zalrevio.plugin.white_screen_tracker.AppInitImpl(),
            new com.zalrevio.plugin.baidumobstat.AppInitImpl(),
            new com.zalrevio.plugin.bugly.AppInitImpl(),
            new com.zalrevio.plugin.applog.AppInitImpl(),
    };

    public static Application getApplication() {
        return application;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set before the AppInits run, so getApplication already works inside their
        // attachBaseContext.
        application = this;
        for (AppInit appInit : appInits) {
            appInit.attachBaseContext(base);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        for (AppInit appInit : appInits) {
            appInit.onCreate(this);
        }
    }
}
