/*
 * Dispatches each Cordova action by reflection: execute scans the class's public methods for an
 * @Action whose value equals the action, invokes it with args and callbackContext, and reports the
 * action as handled. An exception thrown inside the method becomes an ERROR result carrying its
 * message. The success and error helpers wrap the CallbackContext so subclasses send a result in
 * one call.
 */
package com.zalrevio.core;

import android.content.Context;

import com.zalrevio.core.annotation.Action;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The older plugin base: an action reaches the public method annotated with @Action(action),
 * which takes (JSONArray args, CallbackContext callbackContext); an exception it throws answers
 * the page as an error.
 */
public abstract class BaseCordovaPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // getMethods lists public methods only, inherited ones included, so a non-public annotated
        // method is never found; with two methods for one action, which one runs depends on
        // getMethods' unspecified order.
        for (Method method : getClass().getMethods()) {
            Action annotation = method.getAnnotation(Action.class);
            if (annotation != null && annotation.value().equals(action)) {
                try {
                    // The method must take exactly (JSONArray, CallbackContext); any other
                    // signature makes invoke throw IllegalArgumentException out of execute.
                    method.invoke(this, args, callbackContext);
                } catch (InvocationTargetException e) {
                    // The cause is what the plugin method threw; String.valueOf turns a null
                    // message into the text null.
                    error(callbackContext, String.valueOf(e.getCause().getMessage()));
                } catch (IllegalAccessException e) {
                    error(callbackContext, e.getMessage());
                }
                return true;
            }
        }
        // false tells Cordova that no method answers this action.
        return false;
    }

    public Context getContext() {
        return cordova.getActivity();
    }

    protected void success(CallbackContext callbackContext) {
        callbackContext.success();
    }

    protected void success(CallbackContext callbackContext, String message) {
        callbackContext.success(message);
    }

    protected void success(CallbackContext callbackContext, int message) {
        callbackContext.success(message);
    }

    protected void success(CallbackContext callbackContext, JSONObject message) {
        callbackContext.success(message);
    }

    protected void error(CallbackContext callbackContext, String message) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }
}
