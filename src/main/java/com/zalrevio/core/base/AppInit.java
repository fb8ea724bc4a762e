package com.zalrevio.core.base;

import android.app.Application;
import android.content.Context;

/**
 * A part of the app that starts with it: MysoftMgr hands it the Application's calls.
 */
public interface AppInit {

    void attachBaseContext(Context base);

    void onCreate(Application application);
}
