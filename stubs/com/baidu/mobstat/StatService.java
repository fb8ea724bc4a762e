/*
 * Stand-in for Baidu's statistics SDK (mtj-sdk): statistics is a service that is not rebuilt here.
 * It only keeps what the app told it, so that the app's calls can be seen; nothing is sent.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.webkit.WebView;

import java.util.Map;

public class StatService {

    public static String appKey;
    public static String channel;
    public static boolean authorized;
    public static boolean autoTrace;
    public static WebView jsInterfaceView;
    public static String userId;
    public static Map<String, String> userProperty;

    public static void init(Context context, String appKey, String channel) {
        StatService.appKey = appKey;
        StatService.channel = channel;
    }

    public static void setAuthorizedState(Context context, boolean authorized) {
        StatService.authorized = authorized;
    }

    public static void autoTrace(Context context) {
        autoTrace = true;
    }

    public static void bindJSInterface(Context context, WebView webView) {
        jsInterfaceView = webView;
    }

    public static void setUserId(Context context, String userId) {
        StatService.userId = userId;
    }

    public static void setUserProperty(Context context, Map<String, String> property) {
        userProperty = property;
    }
}
