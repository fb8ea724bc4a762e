/*
 * Helpers around the Cordova web view and the package. They pick a web view engine whose class can
 * load, set text zoom, and read the app's version name.
 */
package com.zalrevio.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

import timber.log.Timber;

public class SystemHelper {

    /**
     * Falls back to the system web view when the engine that the config names cannot be loaded.
     */
    public static void autoSetWebViewEngine(CordovaPreferences preferences) {
        // With no configured engine there is nothing to check, and the preferences are left as
        // they are.
        String engine = preferences.getString("webview", null);
        if (engine == null) {
            return;
        }
        try {
            // Only checks that the class can be loaded; it is not instantiated here.
            Class.forName(engine);
        } catch (ClassNotFoundException e) {
            Timber.w("web view engine %s not found, using the system one", engine);
            // Rewrites the preference in place, so anything that reads it afterwards gets the
            // system engine's class name.
            preferences.set("webview", SystemWebViewEngine.class.getCanonicalName());
        }
    }

    /**
     * The view must be an android.webkit.WebView, or the cast throws ClassCastException. textZoom
     * is a percentage, where 100 is normal size.
     */
    public static void setWebTextZoom(View webView, int textZoom) {
        ((WebView) webView).getSettings().setTextZoom(textZoom);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string, not null, when the package info cannot be found.
            return "";
        }
    }
}
