/*
 * Connects the page to the Baidu Mobile Stats SDK. On initialize, on the UI thread, the first run
 * turns on auto tracing and authorization and saves a preference flag so that this happens only
 * once. Every run binds the SDK's JavaScript interface to the Cordova WebView. The "customConfig"
 * action sets the user id and optional user properties from the page.
 */
package com.zalrevio.plugin;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.WebView;

import com.baidu.mobstat.StatService;
import com.zalrevio.core.MysoftMgr;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.PrefsHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

public class MBaiduMobStat extends BaseCordovaPlugin {
    /**
     * SharedPreferences file that holds the one-time setup flag.
     */
    public static final String PREFS_NAME = "baidu_tj_config";
    public static final String KEY_ALLOW_INIT = "allow_init";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        SharedPreferences sharedPreferences = PrefsHelper.getSharePrefs(PREFS_NAME);
        // The flag check, the SDK calls and the JS binding all run on the UI thread; only the
        // binding repeats on every initialize.
        activity.runOnUiThread(() -> {
            if (!sharedPreferences.getBoolean(KEY_ALLOW_INIT, false)) {
                StatService.autoTrace(MysoftMgr.getApplication());
                StatService.setAuthorizedState(activity, true);
                sharedPreferences.edit().putBoolean(KEY_ALLOW_INIT, true).apply();
            }
            // JS 接管
            StatService.bindJSInterface(activity, (WebView) webView.getEngine().getView());
        });
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) {
        if (action.equals("customConfig")) {
            String userId = args.optString(0);
            // The literal string "null" is rejected along with an empty id, since optString turns
            // a JSON null into that text.
            if (!TextUtils.isEmpty(userId) && !userId.equals("null")) {
                StatService.setUserId(MysoftMgr.getApplication(), userId);
                JSONObject customProps = args.optJSONObject(1);
                if (customProps != null) {
                    Map<String, String> maps = jsonToMap(customProps);
                    StatService.setUserProperty(activity, maps);
                } else {
                    // With no properties object in the second argument, null is passed as the
                    // property map.
                    StatService.setUserProperty(activity, null);
                }
                callback.success();
            } else {
                callback.paramsError("userId必填参数");
            }
            return true;
        }
        // Any other action returns false, which leaves it unhandled.
        return false;
    }

    /**
     * Copies each top-level key with optString, so nested objects and numbers become their string
     * form; an empty object gives an empty map.
     */
    public Map<String, String> jsonToMap(JSONObject customProps) {
        Map<String, String> maps = new HashMap<>();
        Iterator<String> iterator = customProps.keys();
        String key;
        while (iterator.hasNext()) {
            key = iterator.next();
            maps.put(key, customProps.optString(key));
        }
        return maps;
    }
}
