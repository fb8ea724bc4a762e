package com.zalrevio.core;

import android.content.Context;

/**
 * The application context, for code that has none at hand.
 */
public class APPContext {

    public static Context get() {
        return MysoftMgr.getApplication();
    }
}
