/*
 * Sets up Bugly crash reporting when the application is created. A user strategy carries the
 * version name, package name and device model. The Bugly app id is chosen from a string resource
 * that holds either one id or four colon-separated ids. Bugly is started only when that choice
 * gives a non-empty id.
 */
package com.zalrevio.plugin.bugly;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zalrevio.core.base.AppInit;
import com.zalrevio.core.utils.BuildEnv;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;
import com.tencent.bugly.crashreport.CrashReport;

import timber.log.Timber;

public class AppInitImpl implements AppInit {

    @Override
    public void attachBaseContext(Context base) {

    }

    @Override
    public void onCreate(Application application) {
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(application);
        strategy.setAppVersion(SystemHelper.getVersionName(application));
        strategy.setAppPackageName(application.getPackageName());

        //设置设备标识
        strategy.setDeviceModel(Build.MODEL);

        // With four ids, BuildEnv.index() picks one and must be between 0 and 3, so "a:b:c:d" with
        // index 2 gives "c". Any other count leaves appid empty. An empty resource splits to one
        // empty element, so Bugly is skipped.
        String bugly = ResFinder.string(application, "bugly_appid");
        String[] apps = bugly.split(":");
        String appid = "";
        if (apps.length == 1) {
            appid = apps[0];
        } else if (apps.length == 4) {
            appid = apps[BuildEnv.index()];
        }
        if (!TextUtils.isEmpty(appid)) {
            // 初始化Bugly
            CrashReport.initCrashReport(application, appid, false, strategy);
            Timber.d("Bugly初始化成功");
        }
    }
}
