/*
 * Starts Baidu mobile statistics when the application is created. It takes the app key from a
 * string resource and passes a fixed third argument. Tracking stays off until the user's consent
 * flag is saved as true.
 */
package com.zalrevio.plugin.baidumobstat;

import android.app.Application;
import android.content.Context;

import com.baidu.mobstat.StatService;
import com.zalrevio.core.base.AppInit;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.plugin.MBaiduMobStat;

public class AppInitImpl implements AppInit {

    @Override
    public void attachBaseContext(Context base) {

    }

    @Override
    public void onCreate(Application application) {
        StatService.init(application, ResFinder.string(application, "MBAIDUSTAT_ANDROID_APPKEY"),"examplecorp");
        // The consent flag defaults to false when it was never saved, and it is passed to the SDK
        // on every launch.
        boolean allow = PrefsHelper.getSharePrefs(MBaiduMobStat.PREFS_NAME).getBoolean(MBaiduMobStat.KEY_ALLOW_INIT, false);
        StatService.setAuthorizedState(application, allow);

        if (allow) {
            // 用户授权同意即可启用百度统计
            StatService.autoTrace(application);
        }
    }


}
