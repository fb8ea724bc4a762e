/*
 * Bridges push SDK events to the web layer through one stored Cordova callback. initialize starts
 * the SDK and registers this plugin as PushReceiver's static listener, after which received,
 * clicked and transparent messages arrive through the three listener methods. Those methods
 * forward only once JavaScript has called addEventListener, which stores the callback context that
 * all later events reuse; events arriving before that are logged and dropped. The other actions
 * read the client id or cancel this app's notifications.
 */
package com.zalrevio.plugin;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import com.igexin.sdk.PushManager;
import com.zalrevio.core.L;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.exception.MArgumentException;
import com.zalrevio.core.util.PrefsUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MGtPush extends MCordovaPlugin implements GTMessageListener {
    /**
     * Event-type codes passed first to callback, letting the web side tell a received message (1),
     * a notification click (2) and a transparent message (3) apart.
     */
    private static final int MESSAGE = 3;
    private static final int ERROR = 4;
    private static final String TAG = "MGtPush";
    private static final String ACTION_ADDEVENTLISTENER = "addEventListener";
    private static final String ACTION_CLEAR = "clearPushBadgeNumber";
    private static final String ACTION_BIND_INFO = "getBindInfo";
    private static final int NOTIFICATION_CLICK = 2;
    private static final int ONRECEIVED = 1;
    /**
     * Set by addEventListener and shared by every listener method; a later addEventListener call
     * replaces it.
     */
    private CallbackContext mCallbackContext;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        PushManager.getInstance().initialize(this.getContext());
        // PushReceiver keeps its listener in a static field, so this plugin instance gets events
        // from every broadcast the receiver handles.
        PushReceiver.registerGTMessageListener(this);
        L.d(TAG, "个推初始化");
    }

    @Override
    public boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException, MArgumentException {
        boolean ret = true;
        L.d(TAG, "execute, action:" + action);
        if (ACTION_ADDEVENTLISTENER.equals(action)) {
            this.mCallbackContext = callbackContext;
            // A payload saved under the pushData preference is delivered as a click event once the
            // listener exists, then removed so a later addEventListener call does not replay it;
            // unlike live events it is sent as the raw string, not a parsed JSONObject.
            String pushData = PrefsUtils.getString(this.getContext(), "pushData");

            if (!TextUtils.isEmpty(pushData)) {
                this.callback(NOTIFICATION_CLICK, this.mCallbackContext, true, pushData);
                PrefsUtils.remove(this.getContext(), "pushData");
            }
        } else if(ACTION_BIND_INFO.equals(action)){
            String clientid = PushManager.getInstance().getClientid(this.getContext());
            JSONObject bindInfoObj = new JSONObject();
            bindInfoObj.put("clientId", clientid);
            PluginResult result  = new PluginResult(PluginResult.Status.OK, bindInfoObj);
            // Keeping the callback leaves the JavaScript callback open for further results instead
            // of closing it after this one.
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        } else if(ACTION_CLEAR.equals(action)){
            NotificationManager notificationManager = (NotificationManager) this.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels every notification this app has posted; no result is sent back to the
            // caller.
            notificationManager.cancelAll();
        }else {
            ret = false;
        }
        return ret;
    }

    @Override
    public void onNotificationClicked(String msg) {
        L.d(TAG, "onNotificationClicked:"+msg);
        if (this.mCallbackContext != null) {
            this.callback(NOTIFICATION_CLICK, this.mCallbackContext, true, this.getMessage(msg));
        }
    }

    @Override
    public void onTransparentMessage(String msg) {
        L.d(TAG, "onTransparentMessage:"+msg);
        if (this.mCallbackContext != null) {
            this.callback(MESSAGE, this.mCallbackContext, true, this.getMessage(msg));
        }
    }

    @Override
    public void onReceive(String msg) {
        L.d(TAG, "onReceive:"+msg);
        if (this.mCallbackContext != null) {
            this.callback(ONRECEIVED, this.mCallbackContext, true, this.getMessage(msg));
        }
    }

    /**
     * On malformed JSON it reports the error on the stored callback and returns null, and the
     * calling listener method still passes that null on to callback.
     */
    private JSONObject getMessage(String customContentString) {
        JSONObject obj = null;
        try {
            obj = new JSONObject(customContentString);
        } catch (JSONException e) {
            this.error(this.mCallbackContext, "解析推送数据异常," + e.getMessage());
        }
        return obj;
    }
}
