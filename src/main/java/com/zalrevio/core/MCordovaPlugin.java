package com.zalrevio.core;

import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.exception.MArgumentException;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The older plugin base that answers each call in onExecute; an MArgumentException answers the
 * page as an error with its message. callback sends an event code and its values as one result.
 */
public abstract class MCordovaPlugin extends BaseCordovaPlugin {

    protected final String TAG = getClass().getSimpleName();

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        try {
            return onExecute(action, args, callbackContext);
        } catch (MArgumentException e) {
            error(callbackContext, e.getMessage());
            return true;
        }
    }

    public abstract boolean onExecute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException, MArgumentException;

    public void callback(int code, CallbackContext callbackContext, boolean keep, Object... data) {
        Object[] values = new Object[data.length + 1];
        values[0] = code;
        System.arraycopy(data, 0, values, 1, data.length);
        new CallbackWrapper(callbackContext).keep(keep).success(values);
    }

    protected void error(CallbackContext callbackContext, int code, String message) {
        new CallbackWrapper(callbackContext).error(code, message);
    }
}
