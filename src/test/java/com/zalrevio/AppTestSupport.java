package com.zalrevio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.lzy.okgo.OkGo;
import com.zalrevio.core.activity.LauncherActivity;
import com.zalrevio.core.activity.MysoftActivity;

import okhttp3.ConnectionPool;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android's launcher does and waits for what the web view shows.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** The app's HTTP connections that a response still holds, not back in the pool. */
    public static int busyConnections() {
        ConnectionPool pool = OkGo.getOkHttpClient().connectionPool();
        return pool.connectionCount() - pool.idleConnectionCount();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** LauncherActivity from the launcher's intent; returns the intent that it starts. */
    public static Intent launch() {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** The launcher's start, through MysoftActivity until its page is loaded. */
    public static ActivityController<MysoftActivity> startApp() {
        ActivityController<MysoftActivity> controller = Robolectric.buildActivity(MysoftActivity.class, launch()).setup();
        waitUntil(() -> loadedUrl(controller.get()) != null);
        return controller;
    }

    public static WebView webView(CordovaActivity activity) {
        return (WebView) appView(activity).getView();
    }

    /** The plugin as the page's exec reaches it. */
    @SuppressWarnings("unchecked")
    public static <T extends CordovaPlugin> T plugin(CordovaActivity activity, String service) {
        return (T) appView(activity).getPluginManager().getPlugin(service);
    }

    public static CordovaWebView appView(CordovaActivity activity) {
        try {
            Field field = CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            return (CordovaWebView) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static String loadedUrl(CordovaActivity activity) {
        CordovaWebView appView = appView(activity);
        return appView == null ? null : shadowOf((WebView) appView.getView()).getLastLoadedUrl();
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
