/*
 * Gives the app's version name through SystemHelper, which yields an empty string when the package
 * lookup fails.
 */
package com.zalrevio.core.util;

import android.content.Context;

import com.zalrevio.core.utils.SystemHelper;

public class PackageUtils {

    public static String getAppVersion(Context context) {
        return SystemHelper.getVersionName(context);
    }
}
