/*
 * Remembers each call's action and CallbackContext in onExecute before handing on to the
 * two-argument onExecute, so subclasses can answer later through success and error without holding
 * the callback. onSaveInstanceState stores the action in a Bundle, and
 * onRestoreStateForActivityResult takes back that action together with the fresh callback Cordova
 * supplies. Subclasses add their own state through the two Bundle hooks.
 */
package com.zalrevio.core;

import android.os.Bundle;

import com.zalrevio.core.exception.MArgumentException;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The older plugin base for calls answered later, from another screen's result: it keeps the
 * call's callback and action, also across the activity's recreation behind that screen.
 */
public abstract class MResultCordovaPlugin extends MCordovaPlugin {

    private static final String KEY_ACTION = "MResultCordovaPlugin.action";

    private CallbackContext callbackContext;
    private String action;

    @Override
    public boolean onExecute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException, MArgumentException {
        // Each new call replaces the remembered one, so only the latest call can still be
        // answered.
        this.action = action;
        this.callbackContext = callbackContext;
        return onExecute(action, args);
    }

    public abstract boolean onExecute(String action, JSONArray args) throws JSONException, MArgumentException;

    public String getAction() {
        return action;
    }

    public CallbackContext getCallbackContext() {
        return callbackContext;
    }

    protected void success(String message) {
        success(callbackContext, message);
    }

    protected void error(String message) {
        error(callbackContext, message);
    }

    protected void error(int code, String message) {
        error(callbackContext, code, message);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putString(KEY_ACTION, action);
        // The subclass hook runs after the action is stored, into the same Bundle, so its keys
        // must not reuse KEY_ACTION.
        onSaveInstanceState(state);
        return state;
    }

    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        this.action = state.getString(KEY_ACTION);
        onRestoreInstanceState(state);
    }

    public void onSaveInstanceState(Bundle state) {
    }

    protected void onRestoreInstanceState(Bundle state) {
    }
}
