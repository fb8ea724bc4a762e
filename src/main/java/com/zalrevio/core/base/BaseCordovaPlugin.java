/*
 * The app's Cordova plugin base: initialize keeps the activity, and execute logs the incoming call
 * with MAppLog.pluginLog, then passes onExecute a CallbackWrapper set to log every answer under
 * the same class, action and callback id.
 */
package com.zalrevio.core.base;

import android.app.Activity;

import com.zalrevio.plugin.applog.MAppLog;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The app's plugin base: each call reaches onExecute with its callback wrapped; the call and its
 * answers are logged with MAppLog.pluginLog under the callback's id.
 */
public abstract class BaseCordovaPlugin extends CordovaPlugin {

    protected Activity activity;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // execute and runOnUiThread both use this activity, so initialize must have run first.
        activity = cordova.getActivity();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        String className = getClass().getSimpleName();
        // true marks the incoming call; the wrapper logs the answers with false.
        MAppLog.pluginLog(activity, true, className, action, args.toString(), callbackContext.getCallbackId());
        return onExecute(action, args, new CallbackWrapper(callbackContext).log(activity, className, action));
    }

    protected abstract boolean onExecute(String action, JSONArray args, CallbackWrapper callbackWrapper) throws JSONException;

    protected void runOnUiThread(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }
}
