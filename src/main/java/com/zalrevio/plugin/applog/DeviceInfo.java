/*
 * Gathers device facts once per process in a lazily created singleton: device id, model,
 * manufacturer, OS release, platform, app version and package name. The first getInstance call
 * fixes every value.
 */
package com.zalrevio.plugin.applog;

import android.content.Context;
import android.os.Build;

import com.zalrevio.core.utils.DeviceIdentifier;
import com.zalrevio.core.utils.SystemHelper;

/**
 * The device facts sent with the logs, as __deviceInfo__.
 */
public class DeviceInfo {

    private static DeviceInfo instance;

    private final String deviceId;
    private final String model = Build.MODEL;
    private final String manufacturer = Build.MANUFACTURER;
    private final String osVersion = Build.VERSION.RELEASE;
    private final String platform = "android";
    private final String appVersion;
    private final String bundleId;

    private DeviceInfo(Context context) {
        // May create and store a random id on first use when ANDROID_ID is empty.
        deviceId = DeviceIdentifier.getDeviceId(context);
        appVersion = SystemHelper.getVersionName(context);
        bundleId = context.getPackageName();
    }

    /**
     * Synchronized so two threads cannot both build an instance. Only the application context is
     * passed on, and any Context given after the first call is ignored.
     */
    public static synchronized DeviceInfo getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfo(context.getApplicationContext());
        }
        return instance;
    }
}
